// Stand-in for the JAS3 Studio application: a Swing panel with lookup, menu builder, commands and toolbars.
package org.freehep.application.studio;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.freehep.util.FreeHEPLookup;
import org.freehep.util.commanddispatcher.CommandTargetManager;
import org.freehep.xml.menus.XMLMenuBuilder;

public class Studio extends JPanel {

    private static final long serialVersionUID = 1L;
    private final XMLMenuBuilder menuBuilder = new XMLMenuBuilder();
    private final CommandTargetManager commandTargetManager = new CommandTargetManager();
    private final JPanel toolBarArea = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    private final Map<String, JToolBar> toolBars = new LinkedHashMap<>();

    /** Toolbars go along the top; the centre is free for content. */
    public Studio() {
        super(new BorderLayout());
        add(toolBarArea, BorderLayout.NORTH);
    }

    public FreeHEPLookup getLookup() {
        return FreeHEPLookup.instance();
    }

    public XMLMenuBuilder getXMLMenuBuilder() {
        return menuBuilder;
    }

    public CommandTargetManager getCommandTargetManager() {
        return commandTargetManager;
    }

    /** Adds the toolbar to the panel; one of the same name is replaced. */
    public void addToolBar(JToolBar toolBar, String name) {
        JToolBar old = toolBars.put(name, toolBar);
        if (old != null) {
            toolBarArea.remove(old);
        }
        toolBarArea.add(toolBar);
        toolBarArea.revalidate();
    }

    public JToolBar getToolBar(String name) {
        return toolBars.get(name);
    }
}
