// Stand-in for the FreeHEP record loop interface.
package org.freehep.record.loop;

import org.freehep.record.source.RecordSource;

public interface RecordLoop {

    enum Command { GO, PAUSE, REWIND }

    RecordSource getRecordSource();

    void execute(Command command);
}
