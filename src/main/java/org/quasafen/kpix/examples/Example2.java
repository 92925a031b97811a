/*
 * Fills a cloud with the number of samples in each data record. Whenever a record has more than 10
 * samples, it pauses the record loop it finds through FreeHEPLookup. Start clears the cloud for
 * each run.
 */
package org.quasafen.kpix.examples;

import hep.aida.IAnalysisFactory;
import hep.aida.ICloud1D;
import hep.aida.IHistogramFactory;
import hep.aida.ITree;

import org.freehep.record.loop.AbstractLoopListener;
import org.freehep.record.loop.DefaultRecordLoop;
import org.freehep.record.loop.LoopEvent;
import org.freehep.record.loop.RecordEvent;
import org.freehep.record.loop.RecordListener;
import org.freehep.record.loop.RecordLoop;
import org.freehep.util.FreeHEPLookup;
import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixRecord;

public class Example2 extends AbstractLoopListener implements RecordListener {

    ICloud1D samples;

    public Example2() {
        IAnalysisFactory af = IAnalysisFactory.create();        
        ITree tree = af.createTreeFactory().create();
        IHistogramFactory hf = af.createHistogramFactory(tree);
        samples = hf.createCloud1D("Samples");
    }

    public void recordSupplied(RecordEvent re) {
        Object record = re.getRecord();
        if (!(record instanceof KpixRecord))
                return;

        KpixRecord event = (KpixRecord) record;
        if (!(record instanceof KpixDataRecord))
                return;

        KpixDataRecord data = (KpixDataRecord) event;

        samples.fill(data.getSamples().size());
        // The test is strict: a record with 11 samples pauses the loop and one with 10 does not.
        // Each such record pauses it again after a resume.
        if(data.getSamples().size() > 10) {
            FreeHEPLookup lookup = FreeHEPLookup.instance();            
            // The cast requires the loop registered in the lookup to be a DefaultRecordLoop.
            DefaultRecordLoop loop = (DefaultRecordLoop) lookup.lookup(DefaultRecordLoop.class);
            loop.execute(RecordLoop.Command.PAUSE);
        }
    }

    protected void start(LoopEvent event) {
        samples.reset();
    }

    protected void finish(LoopEvent event) {
            System.out.println("Finished analysis");
    }

}
