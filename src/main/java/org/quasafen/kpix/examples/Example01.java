/*
 * Sums calibrated amplitude by chip address into one histogram. The histogram is booked the first
 * time a data record arrives, with its range taken from that record's configuration. The other
 * loop callbacks only print progress, except reset, which clears the histogram once it exists. The
 * AIDA tree and factory are built per instance when the listener is constructed.
 */
package org.quasafen.kpix.examples;

import hep.aida.IAnalysisFactory;
import hep.aida.IHistogram1D;
import hep.aida.IHistogramFactory;
import hep.aida.ITree;

import org.freehep.record.loop.AbstractLoopListener;
import org.freehep.record.loop.LoopEvent;
import org.freehep.record.loop.RecordEvent;
import org.freehep.record.loop.RecordListener;
import org.quasafen.io.kpixreader.KpixConfig;
import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixRecord;
import org.quasafen.io.kpixreader.KpixSample;

public class Example01 extends AbstractLoopListener implements RecordListener {

    IHistogram1D _totalAmpBySensorHist;
    
    IAnalysisFactory af = IAnalysisFactory.create();        
    ITree tree = af.createTreeFactory().create();
    IHistogramFactory hf = af.createHistogramFactory(tree);

    @Override
    public void recordSupplied(RecordEvent re) {
        Object record = re.getRecord();
        if (!(record instanceof KpixRecord))
                return;

        KpixRecord event = (KpixRecord) record;
        if (!(record instanceof KpixDataRecord))
                return;

        KpixDataRecord data = (KpixDataRecord) event;
        
        // The null check books the histogram and prints the chip list only for the first data
        // record.
        if(_totalAmpBySensorHist == null){
            //print chip addresses in configuration (once)
            KpixConfig config = data.getConfig();
            int[] chips = config.getChipAddresses();
            System.out.println("Chip addresses in the config:");
            for(int chip : chips)System.out.print(" " +  chip);
            System.out.println("");

            //book histogram
            int min=chips[0];
            int max=chips[chips.length-1];
            _totalAmpBySensorHist = hf.createHistogram1D("Total amplitude VS Sensor address",max-min+1,min-0.5,max+0.5);
        }

        for(KpixSample sample : data.getSamples()) {
            double amp = sample.getAmplitude();
            if(!Double.isNaN(amp)){
                // The amplitude is the weight, so a bin holds the summed amplitude of its address,
                // not a count of samples.
                _totalAmpBySensorHist.fill(sample.getAddress(), amp);
            }
        }	
    }


    @Override
    protected void start(LoopEvent event) {
        System.out.println( "Starting analysis session.");
    }

    @Override
    protected void finish(LoopEvent event) {
          System.out.println( "Finished analysis session.");
    }

    @Override
    protected void resume(LoopEvent event) {
        System.out.println( "Resuming analysis session...");
    }

    @Override
    protected void suspend(LoopEvent event) {
      System.out.println( "Pausing analysis session...");
    }

    @Override
    protected void reset(LoopEvent event) {
        // Reset clears the contents but keeps the histogram, so its first binning is reused by
        // later runs.
        if(_totalAmpBySensorHist != null)_totalAmpBySensorHist.reset();
    }
	
}
