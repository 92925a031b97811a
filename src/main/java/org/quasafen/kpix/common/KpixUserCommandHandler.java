/*
 * Handles the user command that loads an analysis set. It lists the class names in
 * UOHistogramHandler.AVAILABLE_SETS in a dialog and makes sure a UOHistogramHandler exists,
 * offering to create it if not. It then builds the chosen class with its no-argument constructor.
 * The new instance is not kept, so any effect comes from that constructor.
 */
package org.quasafen.kpix.common;

import javax.swing.JOptionPane;

import org.freehep.util.commanddispatcher.CommandProcessor;
import org.quasafen.kpix.oregon.UOHistogramHandler;

public class KpixUserCommandHandler extends CommandProcessor {

    private final KpixUserPlugin _plugin;

    /**
     * The plugin gives access to the application window that parents both dialogs.
     */
    public KpixUserCommandHandler(KpixUserPlugin plugin) {
    	_plugin = plugin;
    }
    
    public void onLoadAnalysisSet() {
        //
        //  Get a list of all available implementing classes
        //
        String[] values = new String[UOHistogramHandler.AVAILABLE_SETS.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = UOHistogramHandler.AVAILABLE_SETS[i].getName();
        }
        // AVAILABLE_SETS must hold at least one class, because values[0] is read without a length
        // check.
        String defaultValue = values[0];
        //
        //  offer the selection
        //
        String selection = (String) JOptionPane.showInputDialog(_plugin.getApplication().getTopLevelAncestor(), 
                        "Load which analysis set?", "Load set...", JOptionPane.QUESTION_MESSAGE, 
                        null, values, defaultValue);
        // A null selection means the dialog was cancelled or closed, so nothing is created.
        if (selection == null) {
            return;
        }
        //
        //  Test if the handler is built
        //
        UOHistogramHandler handler = UOHistogramHandler.getHandler();
        if (handler == null) {
            int answer = JOptionPane.showConfirmDialog(_plugin.getApplication().getTopLevelAncestor(), 
                    "UOHistogramHandler not loaded. Load now?", "Load Handler", 
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
            // Building the handler here, before the set class is instantiated, means the set's
            // constructor runs with a handler already present.
            UOHistogramHandler.create();
        }
        //
        //  figure out which selection is made
        //
        int i = 0;
        // This takes the first name that contains the selection as a substring, and the index it
        // finds selects the class at 58.
        while ((i < values.length) && (!values[i].contains(selection))) {
            i++;
        }
        //
        //  instantiate the selected set
        //
        Class setClass = UOHistogramHandler.AVAILABLE_SETS[i];
        // Only the two reflective failures are caught; each is printed and the command then
        // returns normally.
        try {
            setClass.newInstance();
        } catch (InstantiationException x) {
            System.out.println("Invalid set object.");
            x.printStackTrace();
        } catch (IllegalAccessException x) {
            System.out.println("Invalid set object access.");
            x.printStackTrace();
        }
    }
}
