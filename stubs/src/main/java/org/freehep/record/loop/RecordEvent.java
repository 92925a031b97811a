// Stand-in for the FreeHEP record loop: the event that hands one record to a RecordListener.
package org.freehep.record.loop;

public class RecordEvent {

    private final RecordLoop source;
    private final Object record;

    public RecordEvent(RecordLoop source, Object record) {
        this.source = source;
        this.record = record;
    }

    public RecordLoop getSource() {
        return source;
    }

    public Object getRecord() {
        return record;
    }
}
