/*
 * Checks that the user plug-in, set up in a new Studio over a loop on the standard run, registers
 * itself, builds its toolbar, and loads an analysis set and a histogram handler only when the user
 * confirms. The click helper drives the plug-in's modal option panes: a Swing timer polls the open
 * windows every 50 ms and answers each showing dialog from a list of answers. The helper returns
 * how many panes appeared. The loop is created before the plug-in so the handler has a loop to
 * attach to, and GO then shows that only the EnergySums set was filled.
 */
package org.quasafen.kpix.common;

import static org.junit.jupiter.api.Assertions.*;

import hep.aida.ITree;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.freehep.application.studio.Studio;
import org.freehep.record.loop.DefaultRecordLoop;
import org.freehep.record.loop.RecordLoop;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quasafen.io.kpixreader.KpixTestFiles;
import org.quasafen.kpix.KpixTestLoop;
import org.quasafen.kpix.oregon.EnergySums;
import org.quasafen.kpix.oregon.UOHistogramHandler;

class KpixUserPluginTest {

    @TempDir
    File dir;

    /** The plug-in's toolbar button loads the picked set and the handler onto the studio's loop. */
    @Test
    void toolbarLoadsAnalysisSet() throws Throwable {
        File[] f = KpixTestFiles.standardRun(dir);
        // Trees are cleared first so that allTrees().get(0) after GO is a tree made during this
        // test.
        ITree.clearAllTrees();
        DefaultRecordLoop loop = KpixTestLoop.create(f[0], f[1]);
        Studio studio = new Studio();
        KpixUserPlugin plugin = new KpixUserPlugin();
        plugin.initialize(studio);
        assertSame(plugin, KpixUserPlugin.getPlugin());
        assertSame(plugin, studio.getLookup().lookup(KpixUserPlugin.class));
        JToolBar toolbar = studio.getXMLMenuBuilder().getToolBar("kpixUserToolbar");
        assertSame(toolbar, studio.getToolBar(toolbar.getName()));
        AbstractButton button = (AbstractButton) toolbar.getComponentAtIndex(0);

        String set = EnergySums.class.getName();
        // Cancel on the choice pane ends the click after one pane. Picking the set and then NO
        // shows a second pane and leaves no handler. The same pick with YES installs one.
        assertEquals(1, click(button, JOptionPane.CANCEL_OPTION));
        assertEquals(2, click(button, set, JOptionPane.NO_OPTION));
        assertNull(UOHistogramHandler.getHandler());
        assertEquals(2, click(button, set, JOptionPane.YES_OPTION));
        assertNotNull(UOHistogramHandler.getHandler());

        KpixTestLoop.execute(loop, RecordLoop.Command.GO);
        ITree tree = ITree.allTrees().get(0);
        // The standard run has four DATA records, so one entry per event means four; the Basic set
        // was never picked, so its path is absent.
        assertEquals(4, tree.find("/EnergySums/summed ADC for whole detector per event").entries());
        assertNull(tree.find("/Basic/Energies/total deposited energies"));
    }

    /**
     * Clicks the button while a timer answers each option pane it shows, in turn: a String is
     * picked from the choices, an Integer is the button pressed. Returns how many panes showed.
     */
    private static int click(AbstractButton button, Object... answers) throws Exception {
        // Counts panes across timer ticks; the timer's listener and the caller's read are on
        // different threads, so an atomic counter carries the value.
        AtomicInteger shown = new AtomicInteger();
        Timer timer = new Timer(50, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    // Assumes the dialog's first content component is the option pane, as
                    // JOptionPane builds its dialogs.
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    int n = shown.getAndIncrement();
                    // Panes beyond the given answers are closed so an unexpected extra dialog
                    // cannot block the test forever.
                    Object answer = n < answers.length ? answers[n] : JOptionPane.CLOSED_OPTION;
                    if (answer instanceof String) {
                        // A String answers a choice pane: the input value is set first and then OK
                        // is pressed, since the pane reports the pick only together with a button
                        // value.
                        pane.setInputValue(answer);
                        answer = JOptionPane.OK_OPTION;
                    }
                    pane.setValue(answer);
                }
            }
        });
        timer.start();
        try {
            // doClick runs on the event thread, and invokeAndWait returns only after the modal
            // panes close. The timer still fires meanwhile because a modal dialog keeps pumping
            // events.
            SwingUtilities.invokeAndWait(button::doClick);
        } finally {
            timer.stop();
        }
        return shown.get();
    }
}
