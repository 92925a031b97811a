/*
 * Connects a FreeHEP record loop to a list of KpixAnalysisSet objects that share one AIDA tree.
 * create builds a handler and adds it to the loop as both record and loop listener; register then
 * appends a set and runs its setup against the tree. For each supplied record, every set first
 * gets eventReset, then data records go to each set's fill in registration order, while a
 * configuration XML record sets the static data-file name once. Loop reset and finish events are
 * forwarded to each set's reset and finished.
 */
package org.quasafen.kpix.oregon;

import hep.aida.IAnalysisFactory;
import hep.aida.ITree;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.freehep.record.loop.AbstractLoopListener;
import org.freehep.record.loop.DefaultRecordLoop;
import org.freehep.record.loop.LoopEvent;
import org.freehep.record.loop.RecordEvent;
import org.freehep.record.loop.RecordListener;
import org.freehep.util.FreeHEPLookup;
import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixRecord;
import org.quasafen.io.kpixreader.KpixXMLRecord;
import org.quasafen.io.kpixreader.geom.Geometry;

public class UOHistogramHandler extends AbstractLoopListener implements RecordListener {
    
    public static final Class[] AVAILABLE_SETS = { BasicAnalysisSet.class,
            BehaviorTestSet.class, EfficiencyTestSet.class,
            DACInvestigator.class, EnergySums.class, CrossTrigger.class,
            MeanHits.class, CustomAnalysisSet.class,
            PeakTest.class
    };

    /**
     * Static and null until the first CONFIG XML record supplies the data-file name.
     */
    public static String FILE_NAME;
    public static final int SENSOR_NUMBER = 9;
    IAnalysisFactory af;
    ITree tree;
    public static Geometry geometry;
    private ArrayList<KpixAnalysisSet> setList;
    
    /**
     * Scans the loop's record listeners and returns the first handler found, or null if there is
     * none.
     */
    public static UOHistogramHandler getHandler() {
       UOHistogramHandler out = null;
       DefaultRecordLoop loop = (DefaultRecordLoop) FreeHEPLookup.instance().lookup(DefaultRecordLoop.class);

       List<RecordListener> listeners = loop.getRecordListeners();

       RecordListener l;
       for(int i = 0; i<listeners.size(); i++) {
           l = listeners.get(i);
           if(l instanceof UOHistogramHandler) {
               out = (UOHistogramHandler) l;
               break;
           }
       }

       return out;
   }

    /**
     * Builds a single shared Geometry on first use.
     */
    public static Geometry getGeometry() {
        if (geometry == null) {
            geometry = new Geometry();
        }
        return geometry;
    }

    public UOHistogramHandler() {
        setupHistograms();
        setList = new ArrayList<KpixAnalysisSet>();
    }
    /**
     * Creates a handler and registers it with the record loop
     */
    public static UOHistogramHandler create() {
        DefaultRecordLoop loop = (DefaultRecordLoop) FreeHEPLookup.instance()
                .lookup(DefaultRecordLoop.class);
        final UOHistogramHandler handler = new UOHistogramHandler();

        loop.addRecordListener(handler);
        loop.addLoopListener(handler);
        return handler;
    }

    /**
     * When no handler is registered yet, it creates one and returns a placeholder message instead;
     * later calls return FILE_NAME, which stays null until a config record arrives.
     */
    public static String getFileName() {
        if (getHandler() == null) {
            create();
            return "Loading UOHistogramHandler, call getFileName() again...";
        }

        return FILE_NAME;
    }

    /**
     * setup runs immediately so the set's clouds exist before any record reaches fill;
     * registration order is fill order.
     */
    public void register(KpixAnalysisSet set) {
        setList.add(set);
        set.setup(tree);
    }

    /**
     * One tree is shared by every registered set, and each set builds its folders into it.
     */
    private void setupHistograms() {
        af = IAnalysisFactory.create();
        tree = af.createTreeFactory().create();
    }

    /**
     * Each line reads "sensor pixel", separated by a single space; "* 17" marks pixel 17 on all
     * nine sensors, while "3 17" marks only sensor 3. If the resource is missing, it prints a
     * message and returns an all-false table, and a pixel must be below 1024.
     */
    public static boolean[][] getMeanHitsPerLayerBadPixels(String path) {
        boolean[][] out = new boolean[SENSOR_NUMBER][1024];
        for (boolean[] row : out) {
            Arrays.fill(row, false);
        }

        try (InputStream stream = UOHistogramHandler.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new FileNotFoundException(path);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line = reader.readLine();
            while (line != null) {
                String[] read = line.split(" ");
                int pix = Integer.parseInt(read[1]);
                if (read[0].contains("*")) {
                    for (int i = 0; i < SENSOR_NUMBER; i++) {
                        out[i][pix] = true;
                    }
                } else {
                    int sensor = Integer.parseInt(read[0]);
                    out[sensor][pix] = true;
                }

                line = reader.readLine();
            }
        } catch (FileNotFoundException e) {
            System.out.printf("Could not read file '%s', file not found.\n", path);
            e.printStackTrace();
        } catch (IOException e) {
            System.out.printf("Could not read file '%s', IOException encountered.\n",
                    path);
            e.printStackTrace();
        }

        return out;
    }

    @Override
    public void recordSupplied(RecordEvent re) {

        // Runs for every record, including non-KPiX ones, before any type check.
        resetHistograms();

        // When a handler is already among the loop's listeners, this call changes nothing.
        if(FILE_NAME==null) getFileName();

        if(!(re.getRecord() instanceof KpixRecord)) return;

        KpixRecord event = (KpixRecord) re.getRecord();

        if (re.getRecord() instanceof KpixDataRecord) {
            KpixDataRecord data = (KpixDataRecord) event;
            fillHistograms(data);
        } else if (re.getRecord() instanceof KpixXMLRecord) {
            // Takes the text between the DataFile tags, where 10 skips the length of the opening
            // tag; later config records are ignored once a name is set.
            if (FILE_NAME == null && ((KpixRecord)re.getRecord()).getRecordType() == KpixRecord.KpixRecordType.CONFIG) {
                KpixXMLRecord xml = (KpixXMLRecord) re.getRecord();
                String raw = xml.getRawXML();
                FILE_NAME = raw.substring(raw.indexOf("<DataFile>") + 10,
                        raw.indexOf("</DataFile>"));
            }
            return;
        }
    }

    private void fillHistograms(KpixDataRecord data) {


        // Every set sees the record in registration order.
        for (int i = 0; i < setList.size(); i++) {
            setList.get(i).fill(data);
        }


        return;
    }

    private void resetHistograms() {
        for(int i = 0; i < setList.size(); i++) {
            setList.get(i).eventReset();     
        }
    }

    @Override
    protected void reset(LoopEvent event) {
        for(int i = 0; i < setList.size(); i++) {
            setList.get(i).reset();     
        }
    }
    
    public void resetAll() {
        reset(null);
    }

    @Override
    protected void finish(LoopEvent event){
        for(int i = 0; i < setList.size(); i++) {
            setList.get(i).finished();
        }
        System.out.println("Finished analysis.");
    }

}
