package org.quasafen.kpix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.freehep.record.loop.DefaultRecordLoop;
import org.freehep.record.loop.RecordLoop;
import org.freehep.util.FreeHEPLookup;
import org.quasafen.io.kpixreader.KpixPreferences;
import org.quasafen.io.kpixreader.record.KpixRecordSource;

/**
 * A record loop over a run file, joined as the studio joins it: a KpixRecordSource on a
 * DefaultRecordLoop that is the one registered in FreeHEPLookup.
 */
public class KpixTestLoop {

    private static DefaultRecordLoop registered;

    public static DefaultRecordLoop create(File run, File... calibFiles) throws IOException {
        KpixPreferences pref = new KpixPreferences();
        String[] names = new String[calibFiles.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = calibFiles[i].getPath();
        }
        pref.setCalibFiles(names);
        DefaultRecordLoop loop = new DefaultRecordLoop();
        loop.setRecordSource(new KpixRecordSource(run, pref));
        if (registered != null) {
            FreeHEPLookup.instance().remove(registered);
        }
        FreeHEPLookup.instance().add(loop);
        registered = loop;
        return loop;
    }

    /** Executes the command and returns what it printed on System.out. */
    public static String execute(DefaultRecordLoop loop, RecordLoop.Command command) {
        return printedBy(() -> loop.execute(command));
    }

    public static String printedBy(Runnable job) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            job.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }
}
