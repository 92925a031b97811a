// Stand-in for the FreeHEP command processor: command "X" runs the public no-arg method onX().
package org.freehep.util.commanddispatcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CommandProcessor {

    /** True if this processor has a public no-arg method "on" + command. */
    public boolean handles(String command) {
        return method(command) != null;
    }

    /** Runs "on" + command; exceptions it throws come out unchecked. */
    public void invoke(String command) {
        Method m = method(command);
        if (m == null) {
            throw new IllegalArgumentException("No command " + command + " in " + getClass().getName());
        }
        try {
            m.setAccessible(true);
            m.invoke(this);
        } catch (IllegalAccessException x) {
            throw new RuntimeException(x);
        } catch (InvocationTargetException x) {
            Throwable cause = x.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    private Method method(String command) {
        try {
            return getClass().getMethod("on" + command);
        } catch (NoSuchMethodException x) {
            return null;
        }
    }
}
