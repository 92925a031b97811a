// Stand-in for the FreeHEP record loop: a listener told when the loop starts, pauses, resumes,
// finishes or is reset.
package org.freehep.record.loop;

public interface LoopListener {

    void process(LoopEvent event);
}
