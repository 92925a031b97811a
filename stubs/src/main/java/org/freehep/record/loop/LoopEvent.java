// Stand-in for the FreeHEP record loop: a change of the loop's state.
package org.freehep.record.loop;

public class LoopEvent {

    public enum Type { START, SUSPEND, RESUME, FINISH, RESET }

    private final RecordLoop source;
    private final Type type;

    public LoopEvent(RecordLoop source, Type type) {
        this.source = source;
        this.type = type;
    }

    public RecordLoop getSource() {
        return source;
    }

    public Type getType() {
        return type;
    }
}
