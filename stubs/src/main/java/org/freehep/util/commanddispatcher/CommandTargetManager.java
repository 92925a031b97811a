// Stand-in for the FreeHEP command target manager: holds processors and dispatches commands to them.
package org.freehep.util.commanddispatcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandTargetManager {

    private final List<CommandProcessor> processors = new CopyOnWriteArrayList<>();

    public void add(CommandProcessor processor) {
        processors.add(processor);
    }

    /** Runs the command on the first added processor that handles it; false if none does. */
    public boolean dispatch(String command) {
        for (CommandProcessor p : processors) {
            if (p.invoke(command)) {
                return true;
            }
        }
        return false;
    }
}
