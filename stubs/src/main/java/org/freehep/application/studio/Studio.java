// Stand-in for the JAS3 Studio application: a Swing panel with lookup, menu builder, commands and
// toolbars; its main() stands in for the JAS3 studio itself, as a plain host for plug-ins and
// record-loop listeners.
package org.freehep.application.studio;

import hep.aida.IBaseHistogram;
import hep.aida.ICloud1D;
import hep.aida.IHistogram1D;
import hep.aida.ITree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.freehep.record.loop.DefaultRecordLoop;
import org.freehep.record.loop.LoopEvent;
import org.freehep.record.loop.LoopListener;
import org.freehep.record.loop.RecordListener;
import org.freehep.record.loop.RecordLoop;
import org.freehep.util.FreeHEPLookup;
import org.freehep.util.commanddispatcher.CommandProcessor;
import org.freehep.util.commanddispatcher.CommandTargetManager;
import org.freehep.xml.menus.XMLMenuBuilder;
import org.quasafen.io.kpixreader.KpixPreferences;
import org.quasafen.io.kpixreader.record.KpixRecordSource;
import org.xml.sax.SAXException;

public class Studio extends JPanel {

    private static final long serialVersionUID = 1L;
    private final XMLMenuBuilder menuBuilder = new XMLMenuBuilder() {
        /** No icons here: a toolbar button shows its name. */
        @Override
        protected AbstractButton createToolBarItem(String c, String name, String type, String command) throws SAXException {
            AbstractButton button = super.createToolBarItem(c, name, type, command);
            button.setText(name);
            return button;
        }
    };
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

    /**
     * Adds the toolbar to the panel; one of the same name is replaced. A button's action command X
     * is dispatched to the command processor that has onX().
     */
    public void addToolBar(JToolBar toolBar, String name) {
        for (Component c : toolBar.getComponents()) {
            if (c instanceof AbstractButton) {
                ((AbstractButton) c).addActionListener(e -> {
                    if (!commandTargetManager.dispatch(e.getActionCommand())) {
                        System.err.println("No command " + e.getActionCommand());
                    }
                });
            }
        }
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

    /**
     * Starts the studio with its command line as the session: a *.bin file is the record loop's
     * source, *.xml files are its calibration files, and every other argument is a class, created
     * in the order given: a Plugin is initialized, a RecordListener or LoopListener is added to
     * the loop. Go, Pause and Rewind run the loop on one background thread; when it finishes,
     * every AIDA tree is printed.
     */
    public static void main(String[] args) throws Throwable {
        Studio studio = new Studio();
        DefaultRecordLoop loop = new DefaultRecordLoop();
        studio.getLookup().add(loop);
        ExecutorService loopThread = Executors.newSingleThreadExecutor();
        studio.getCommandTargetManager().add(new CommandProcessor() {
            public void onGo() {
                loopThread.execute(() -> loop.execute(RecordLoop.Command.GO));
            }

            public void onPause() {
                loop.execute(RecordLoop.Command.PAUSE);
            }

            public void onRewind() {
                loopThread.execute(() -> loop.execute(RecordLoop.Command.REWIND));
            }
        });
        JToolBar loopBar = new JToolBar("Record loop");
        for (String command : new String[] { "Go", "Pause", "Rewind" }) {
            loopBar.add(new JButton(command));
        }
        studio.addToolBar(loopBar, loopBar.getName());
        // Queued behind the running GO, so it prints after every listener has finished.
        loop.addLoopListener(e -> {
            if (e.getType() == LoopEvent.Type.FINISH) {
                loopThread.execute(Studio::printTrees);
            }
        });

        KpixPreferences prefs = new KpixPreferences();
        prefs.setCalibFiles(Arrays.stream(args).filter(a -> a.endsWith(".xml")).toArray(String[]::new));
        for (String arg : args) {
            if (arg.endsWith(".bin")) {
                loop.setRecordSource(new KpixRecordSource(new File(arg), prefs));
            }
        }
        for (String arg : args) {
            if (!arg.endsWith(".bin") && !arg.endsWith(".xml")) {
                Object o = Class.forName(arg).getDeclaredConstructor().newInstance();
                if (o instanceof Plugin) {
                    ((Plugin) o).initialize(studio);
                }
                if (o instanceof RecordListener) {
                    loop.addRecordListener((RecordListener) o);
                }
                if (o instanceof LoopListener) {
                    loop.addLoopListener((LoopListener) o);
                }
            }
        }

        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("JAS3 studio stand-in");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(studio);
            frame.setSize(700, 200);
            frame.setVisible(true);
        });
    }

    /** One line per plot: path, entries and, where it has one, mean. */
    private static void printTrees() {
        for (ITree tree : ITree.allTrees()) {
            System.out.println("AIDA tree:");
            for (String path : tree.listObjectNames()) {
                IBaseHistogram h = tree.find(path);
                String mean = h instanceof ICloud1D ? "  mean " + ((ICloud1D) h).mean()
                        : h instanceof IHistogram1D ? "  mean " + ((IHistogram1D) h).mean() : "";
                System.out.println(path + "  entries " + h.entries() + mean);
            }
        }
    }
}
