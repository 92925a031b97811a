// Stand-in for the JAS3 plugin base class: the host hands in the Studio, then init() runs.
package org.freehep.application.studio;

public abstract class Plugin {

    private Studio app;

    protected void init() throws Throwable {
    }

    public Studio getApplication() {
        return app;
    }

    /** Called by the host: sets the application and runs init(). */
    public void initialize(Studio app) throws Throwable {
        this.app = app;
        init();
    }
}
