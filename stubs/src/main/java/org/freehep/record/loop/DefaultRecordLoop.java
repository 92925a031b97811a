// Stand-in for the FreeHEP record loop: hands every record of its source to each record listener,
// in order, and tells its loop listeners when it starts, pauses, resumes, finishes or is reset.
package org.freehep.record.loop;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.freehep.record.source.RecordSource;

public class DefaultRecordLoop implements RecordLoop {

    private final List<RecordListener> recordListeners = new CopyOnWriteArrayList<RecordListener>();
    private final List<LoopListener> loopListeners = new CopyOnWriteArrayList<LoopListener>();
    private RecordSource source;
    private boolean started;
    private volatile boolean running;
    private volatile boolean pauseRequested;

    public void setRecordSource(RecordSource source) {
        this.source = source;
    }

    public RecordSource getRecordSource() {
        return source;
    }

    public void addRecordListener(RecordListener listener) {
        recordListeners.add(listener);
    }

    public void addLoopListener(LoopListener listener) {
        loopListeners.add(listener);
    }

    public List<RecordListener> getRecordListeners() {
        return recordListeners;
    }

    /**
     * GO runs until the source is exhausted or PAUSE is executed, also from a record listener:
     * then the loop stops after the current record. REWIND starts the source again.
     */
    public void execute(Command command) {
        switch (command) {
            case GO:
                go();
                break;
            case PAUSE:
                if (running) {
                    pauseRequested = true;
                }
                break;
            case REWIND:
                try {
                    source.rewind();
                } catch (IOException x) {
                    System.err.println("Cannot rewind the record source: " + x);
                }
                started = false;
                fire(LoopEvent.Type.RESET);
                break;
        }
    }

    private synchronized void go() {
        fire(started ? LoopEvent.Type.RESUME : LoopEvent.Type.START);
        started = true;
        running = true;
        pauseRequested = false;
        try {
            while (!pauseRequested && source.hasNext()) {
                RecordEvent event = new RecordEvent(source.next());
                for (RecordListener listener : recordListeners) {
                    listener.recordSupplied(event);
                }
            }
        } catch (IOException x) {
            System.err.println("Cannot read the next record: " + x);
        } finally {
            running = false;
        }
        fire(pauseRequested ? LoopEvent.Type.SUSPEND : LoopEvent.Type.FINISH);
    }

    private void fire(LoopEvent.Type type) {
        LoopEvent event = new LoopEvent(this, type);
        for (LoopListener listener : loopListeners) {
            listener.process(event);
        }
    }
}
