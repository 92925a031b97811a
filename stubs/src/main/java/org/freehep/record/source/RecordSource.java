// Stand-in for the FreeHEP record source interface: what a record loop reads its records from.
package org.freehep.record.source;

import java.io.IOException;

public interface RecordSource {

    /** True while another record can be read. */
    boolean hasNext();

    /** Reads the next record. */
    Object next() throws IOException;

    /** Starts again at the first record. */
    void rewind() throws IOException;
}
