/*
 * Fills histograms from KPIX data records in a record loop: temperature ADC values, raw KPIX ADC
 * values, the largest KPIX ADC in each record, and the calibrated bucket-0 amplitude of each
 * channel. All histograms are created once in the constructor inside a private AIDA tree, and
 * start clears them at the beginning of each loop run.
 */
package org.quasafen.kpix.examples;

import hep.aida.IAnalysisFactory;
import hep.aida.ICloud1D;
import hep.aida.IHistogram1D;
import hep.aida.IHistogramFactory;
import hep.aida.ITree;

import org.freehep.record.loop.AbstractLoopListener;
import org.freehep.record.loop.LoopEvent;
import org.freehep.record.loop.RecordEvent;
import org.freehep.record.loop.RecordListener;
import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixRecord;
import org.quasafen.io.kpixreader.KpixSample;

public class Example extends AbstractLoopListener implements RecordListener {
	
    ICloud1D _temperatureHist;
    IHistogram1D _amplitudeHist;
    ICloud1D _highestAmplitudeHist;
    ICloud1D[] _calibratedAmplitudeHist;

    public Example() {
        IAnalysisFactory af = IAnalysisFactory.create();        
        ITree tree = af.createTreeFactory().create();
        IHistogramFactory hf = af.createHistogramFactory(tree);
        _temperatureHist = hf.createCloud1D("Temperature");
        // There are 100 bins over 0 to 2000, so each bin spans 20 ADC counts.
        _amplitudeHist = hf.createHistogram1D("ADC",100,0,2000);
        _highestAmplitudeHist = hf.createCloud1D("Highest ADC");
        // This holds one cloud per channel, indexed directly by sample channel, so channels must
        // lie in 0 to 1023.
        _calibratedAmplitudeHist = new ICloud1D[1024];
        tree.mkdir("/calibrated amplitude");
        // The channel clouds are created after the cd, so they land in "/calibrated amplitude",
        // while the three clouds above stay at the root.
        tree.cd("/calibrated amplitude");
        for(int i=0; i<1024; i++) {
            _calibratedAmplitudeHist[i] = hf.createCloud1D("Channel " + i);
        }
    }

	public void recordSupplied(RecordEvent re) {
		Object record = re.getRecord();
		if (!(record instanceof KpixRecord))
			return;
		
		KpixRecord event = (KpixRecord) record;
		if (!(record instanceof KpixDataRecord))
			return;
		
		KpixDataRecord data = (KpixDataRecord) event;
		
                // Because this starts at 0, a record whose KPIX samples all read 0 fills nothing
                // at 176.
                int highestAmplitude=0;
		for(KpixSample sample: data.getSamples()) {
			// Bad, empty and low-gain samples are skipped for every histogram, including the
			// calibrated one.
			if(sample.isBadEvent()||sample.isEmpty()||sample.getAdcRange()==KpixSample.ADCRange.LOWGAIN) continue;
                        int amplitude = sample.getAdc();
			if(sample.getType()==KpixSample.KpixSampleType.TEMPERATURE) {
				_temperatureHist.fill(amplitude);
			} else if(sample.getType()==KpixSample.KpixSampleType.KPIX) {

				_amplitudeHist.fill(amplitude);
                                if(amplitude>highestAmplitude) {
                                    highestAmplitude=amplitude;
                                }
                        }
			// The calibrated fill is checked apart from the raw branch above and uses only bucket
			// 0.
			if(sample.isCalibrationValid() && sample.getType()==KpixSample.KpixSampleType.KPIX && sample.getBucket()==0) {
                            double amp = sample.getAmplitude();
                            // A NaN amplitude is dropped rather than filled.
                            if(!Double.isNaN(amp)) _calibratedAmplitudeHist[sample.getChannel()].fill(amp);
			}
		}
                if(highestAmplitude>0) _highestAmplitudeHist.fill(highestAmplitude);
	}

	protected void start(LoopEvent event) {
            _temperatureHist.reset();
            _amplitudeHist.reset();
            _highestAmplitudeHist.reset();
            // The loop bound matches the 1024 clouds made in the constructor.
            for(int i=0; i<1024; i++) {
                 _calibratedAmplitudeHist[i].reset();
            }
	}

	protected void finish(LoopEvent event) {
		System.out.println("Finished analysis");
	}
	
}
