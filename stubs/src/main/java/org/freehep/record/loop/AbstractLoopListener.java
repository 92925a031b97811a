// Stand-in for the FreeHEP record loop: turns loop events into hooks that do nothing unless
// overridden.
package org.freehep.record.loop;

public abstract class AbstractLoopListener implements LoopListener {

    public void process(LoopEvent event) {
        switch (event.getType()) {
            case START: start(event); break;
            case SUSPEND: suspend(event); break;
            case RESUME: resume(event); break;
            case FINISH: finish(event); break;
            case RESET: reset(event); break;
        }
    }

    protected void start(LoopEvent event) {
    }

    protected void suspend(LoopEvent event) {
    }

    protected void resume(LoopEvent event) {
    }

    protected void finish(LoopEvent event) {
    }

    protected void reset(LoopEvent event) {
    }
}
