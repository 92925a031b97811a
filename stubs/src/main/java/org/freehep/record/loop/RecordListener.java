// Stand-in for the FreeHEP record loop: a listener that is handed every record.
package org.freehep.record.loop;

public interface RecordListener {

    void recordSupplied(RecordEvent event);
}
