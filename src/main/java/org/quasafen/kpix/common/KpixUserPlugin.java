/*
 * On init the plugin registers itself in the Studio lookup and builds menus and a toolbar from the
 * "Kpix.menus" resource next to this class. It also installs a KpixUserCommandHandler as a command
 * target, then stores itself for getPlugin.
 */
package org.quasafen.kpix.common;

import java.net.URL;

import javax.swing.JToolBar;

import org.freehep.application.studio.Plugin;
import org.freehep.application.studio.Studio;
import org.freehep.xml.menus.XMLMenuBuilder;

public class KpixUserPlugin extends Plugin {
    
    private static KpixUserPlugin plugin;
    
    @Override
    protected void init() throws Throwable {
        super.init();            
        Studio app = getApplication();            

        app.getLookup().add(this);
        
        XMLMenuBuilder builder = app.getXMLMenuBuilder();
        URL xml = getClass().getResource("Kpix.menus");
        builder.build(xml);

        app.getCommandTargetManager().add(new KpixUserCommandHandler(this));
        
        JToolBar toolbar = builder.getToolBar("kpixUserToolbar");
        // The toolbar is registered under its own name as returned by the builder.
        app.addToolBar(toolbar,toolbar.getName());

        plugin = this;
    }
    
    /**
     * This returns null until init has finished.
     */
    public static KpixUserPlugin getPlugin() {
        return plugin;
    }
}
