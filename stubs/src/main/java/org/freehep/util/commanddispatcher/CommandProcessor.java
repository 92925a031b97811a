// Stand-in for the FreeHEP command processor: command "X" runs the public no-arg method onX().
package org.freehep.util.commanddispatcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CommandProcessor {

    /**
     * Runs the public no-arg method "on" + command; false if this processor has none. Exceptions it
     * throws come out unchecked.
     */
    public boolean invoke(String command) {
        Method m;
        try {
            m = getClass().getMethod("on" + command);
        } catch (NoSuchMethodException x) {
            return false;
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
        return true;
    }
}
