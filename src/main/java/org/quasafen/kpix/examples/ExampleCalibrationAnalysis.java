/*
 * Makes histograms of gain, base and the extra double parameters of a calibration set, per chip
 * serial and bucket. As a loop listener, start makes "/calib/" and arms a one-shot flag. The first
 * KpixRecord after that sends its configuration's calibration set to analyzeCalibration, and reset
 * removes "/calib/" again. The main method uses the same tree and factory without a loop. It
 * analyzes two calibration files under folders named after them, then histograms their base
 * differences.
 */
package org.quasafen.kpix.examples;

import hep.aida.IAnalysisFactory;
import hep.aida.ICloud1D;
import hep.aida.IHistogram1D;
import hep.aida.IHistogramFactory;
import hep.aida.ITree;

import java.util.HashMap;

import org.freehep.record.loop.AbstractLoopListener;
import org.freehep.record.loop.LoopEvent;
import org.freehep.record.loop.RecordEvent;
import org.freehep.record.loop.RecordListener;
import org.quasafen.io.kpixreader.KpixRecord;
import org.quasafen.io.kpixreader.KpixSample;
import org.quasafen.io.kpixreader.calibration.KpixCalibration;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationException;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationReader;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationSet;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationSource;

/**
 * This is an example use of a calibration set. It reads a set from the run file and  builds histograms from all the calibration values.
 * Rest of the  class allows one also to read in a calibration set from a source and compare it to any calibration set.
 */

public class ExampleCalibrationAnalysis extends AbstractLoopListener implements RecordListener {

    /**
     * The tree and factory are shared by the listener callbacks and by main; every folder and
     * cloud lives in _tree.
     */
    private IAnalysisFactory _af = IAnalysisFactory.create();        
    private ITree _tree = _af.createTreeFactory().create();
    private IHistogramFactory _hf = _af.createHistogramFactory(_tree);
    /**
     * This is false until start runs, so records before any start never trigger the analysis.
     */
    private boolean isFirstDataRecord;

    @Override
    public void recordSupplied(RecordEvent re) {
        Object record = re.getRecord();
        if (!(record instanceof KpixRecord)) {
            return;
        }

        KpixRecord event = (KpixRecord) record;
        
        // Any KpixRecord type counts here, not only data records, and the flag is cleared before
        // the analysis so it runs once per start.
        if(isFirstDataRecord){ 
            isFirstDataRecord = false;
            analyzeCalibration(event.getConfig().getCalibrationSet(),null);
        }
    }

    @Override
    protected void reset(LoopEvent event) {
        try{
            // Removing "/calib/" drops the previous run's histograms, so the next start can make
            // it again.
            _tree.rmdir("/calib/");
        } catch (IllegalArgumentException x) {     //Exception will be thrown if the path doesn't exist
        }
    }

    @Override
    protected void start(LoopEvent event) {
        isFirstDataRecord = true;
        _tree.mkdir("/calib/");
    }

    @Override
    protected void finish(LoopEvent event) {
        System.out.println("Finished analysis");
    }


    private void analyzeCalibration(KpixCalibrationSet calset, String rootpath){
        System.out.println("Starting calibration analysis");

        // A null rootpath falls back to the folder that start creates. Any other rootpath must end
        // in "/" and already exist, as main makes sure.
        if(rootpath==null)rootpath="/calib/";
        int[] serials = calset.getSerialNumbers();
        for(int serial: serials) {
            
            //create folder
            String chipPath = rootpath + serial + "/";
            // Each serial gets its own folder, for example "/calib/1011/", with a "bucket_n/"
            // folder below it for each bucket.
            _tree.mkdir(chipPath);
                
            //make histograms for buckets
            HashMap<String,ICloud1D> parClouds = new HashMap<>();
            for (int bucket = 0; bucket < KpixSample.N_BUCKETS; bucket++) {
                String path = chipPath + "bucket_" + bucket + "/";
                _tree.mkdir(path);
                // The path includes the bucket folder, and the title carries serial and bucket,
                // for example "Gain (1011-0)".
                ICloud1D cloudGain = _hf.createCloud1D(path + "Gain", "Gain (" + serial + "-" + bucket + ")");                
                ICloud1D cloudBase = _hf.createCloud1D(path + "Base", "Base (" + serial + "-" + bucket + ")");                

                //add channels
                for (int channel = 0; channel < KpixSample.N_CHANNELS; channel++) {
                    try {
                        // Only the NORMAL ADC range is read. A channel whose lookup throws
                        // KpixCalibrationException is skipped silently by the empty catch.
                        KpixCalibration calib = calset.getCalibrationBySerial(serial, channel, KpixSample.ADCRange.NORMAL, bucket);
                        // Gain and base are each filtered by their own flag, while the double
                        // parameters need the whole calibration to be good.
                        if (!calib.isFlagSet(KpixCalibration.Flag.BAD_GAIN))cloudGain.fill(calib.getGain());
                        if (!calib.isFlagSet(KpixCalibration.Flag.BAD_BASE))cloudBase.fill(calib.getBase());
                        //Fill out double parameters
                        if (!calib.isBad()) {
                            for (String parName : calib.getDoubleParameterNames()) {
                                String cloudName = serial + "-" + bucket + " " + parName;                                
                                ICloud1D cloud = parClouds.get(cloudName);                                
                                if(cloud == null){
                                    cloud = _hf.createCloud1D(path + cloudName,cloudName);
                                    parClouds.put(cloudName, cloud);
                                }
                                cloud.fill(calib.getDoubleParameter(parName));
                            }
                        }
                    } catch (KpixCalibrationException x) {
                    }
                }
            }
            
        }
        System.out.println("Finished calibration analysis");
    }


/**
 * this method is for comparison of base values
 * reads in two calibration sets needed for comparisons. In current state compares base values of chip 1011 in two calibration sets.
 * 
 * @param args No arguments supported.
 */
    public static void main(String... args) {

        // main never calls start, so isFirstDataRecord plays no part here; only the tree and
        // factory are used.
        ExampleCalibrationAnalysis driver = new ExampleCalibrationAnalysis();

        KpixCalibrationReader reader = new KpixCalibrationReader();

        //Read two calibration sets
        String calDir = "d:\\Physics\\KPIX\\Data\\Calibration\\";
        
        String file = "2013_04_04_18_07_56";        
        KpixCalibrationSource source = new KpixCalibrationSource(KpixCalibrationSource.Type.XML_FILE, calDir + file + ".bin.xml", "overwrite");
        KpixCalibrationSet calSet1 = reader.readSource(new KpixCalibrationSet(), source);
        
        String path = "/" + file + "/";
        driver._tree.mkdir(path);
        driver.analyzeCalibration(calSet1, path);
        
        file = "2013_04_17_16_04_51";
        source = new KpixCalibrationSource(KpixCalibrationSource.Type.XML_FILE, calDir + file + ".bin.xml", "overwrite");
        KpixCalibrationSet calSet2 = reader.readSource(new KpixCalibrationSet(), source);
        
        path = "/" + file + "/";
        driver._tree.mkdir(path);
        driver.analyzeCalibration(calSet2, path);
        
        driver._tree.mkdir("/comparison/");
        for (int bucket = 0; bucket < KpixSample.N_BUCKETS; bucket++) {
                // There are 100 bins from -100 to 100, each 2 base units wide, filled with set 1
                // minus set 2.
                IHistogram1D deltaBase = driver._hf.createHistogram1D("/comparison/Delta Base, bucket " + bucket, 100,-100.,100.);                
                for(int channel = 0; channel < KpixSample.N_CHANNELS; channel ++){
                    try {
                        //compare base values of both sets
                        KpixCalibration calib1 = calSet1.getCalibrationBySerial(1011, channel, KpixSample.ADCRange.NORMAL, bucket);
                        // A channel missing from either set throws and is skipped by the catch
                        // below.
                        KpixCalibration calib2 = calSet2.getCalibrationBySerial(1011, channel, KpixSample.ADCRange.NORMAL, bucket);
                        // A difference is filled only when neither base is flagged bad.
                        if(!calib1.isFlagSet(KpixCalibration.Flag.BAD_BASE) && !calib2.isFlagSet(KpixCalibration.Flag.BAD_BASE)) deltaBase.fill(calib1.getBase()-calib2.getBase());
                    } catch (KpixCalibrationException x) {
                    }
                }
        }
    }

}
