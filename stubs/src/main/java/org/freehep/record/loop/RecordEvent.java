// Stand-in for the FreeHEP record loop: the event that hands one record to a RecordListener.
package org.freehep.record.loop;

public class RecordEvent {

    private final Object record;

    public RecordEvent(Object record) {
        this.record = record;
    }

    public Object getRecord() {
        return record;
    }
}
