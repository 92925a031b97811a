/*
 * Accumulates AIDA clouds and histograms from KPiX samples. For each record, fill walks the
 * samples and keeps only valid, calibrated KPIX hits outside a short list of channels. It sorts
 * their times by amplitude sign and by sensor, and builds per-sensor positive and negative
 * amplitude totals plus detector-wide ADC and amplitude sums within a narrow time window. After
 * the loop it fills the per-event and per-layer summaries. setup must run first, since it creates
 * every plot that fill and reset touch; eventReset clears only the per-event plots, reset clears
 * everything including the counters, and finished prints the counters and the energy center built
 * from hits at time 752.
 */
package org.quasafen.kpix.oregon;

import hep.aida.IAnalysisFactory;
import hep.aida.ICloud1D;
import hep.aida.ICloud2D;
import hep.aida.IHistogram1D;
import hep.aida.IHistogramFactory;
import hep.aida.ITree;

import java.util.List;

import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixSample;
import org.quasafen.io.kpixreader.geom.Geometry;
import org.quasafen.io.kpixreader.heprep.EnergyCenter;

public class EnergySums extends KpixAnalysisSet {

	public static String setName = "Sums";

	private ICloud1D _negativeTimes;
	private IHistogram1D _negativeTimesHist,_negativeTimesHistCut;
	private ICloud1D _negativeEventTimes;
	private ICloud1D _ratios, _neg, _pos;

	private ICloud1D[] _negTimesPerLayer;
	private ICloud1D[] _posTimesPerLayer;
	private ICloud1D[] _allTimesPerLayer;
	private ICloud1D[] _negInTimesPerLayer;
	private ICloud1D[] _posInTimesPerLayer;
	private ICloud1D[] _allInTimesPerLayer;


	/**
	 * Counts KPIX samples whose amplitude is NaN, checked before any validity filter, so it can
	 * include samples that are later rejected.
	 */
	private int NaNCount = 0;

	/**
	 * TotalHits counts samples passing the empty and bad checks, including those later dropped as
	 * uncalibrated or as excluded channels; TotalNegHits counts only kept hits with negative
	 * amplitude.
	 */
	private int TotalHits = 0;
	private int TotalNegHits = 0;

	private Geometry geom = new Geometry();
	/**
	 * Receives amplitude, x, y and 0 for every kept hit at time 752, across all records until
	 * reset.
	 */
	private EnergyCenter cumulative = new EnergyCenter();

	private ICloud1D _adcSum;
	private ICloud1D _ampSum;

	/**
	 * Per-event plot of layer index against that layer's in-window positive amplitude sum, cleared
	 * by eventReset.
	 */
	private ICloud2D energyDevelopment;

	public EnergySums() {
		super( "energy summing pack." );
	}

	/**
	 * Each per-layer family of nine clouds gets its own subdirectory, and each loop changes back
	 * to /EnergySums so the next objects land in the parent; fill and reset dereference these
	 * fields, so this must run before them.
	 */
	public void setup( ITree tree ) {
		IAnalysisFactory af = IAnalysisFactory.create();
		IHistogramFactory hf = af.createHistogramFactory( tree );
		tree.mkdir("/EnergySums");
		tree.cd("/EnergySums");

		_adcSum = hf.createCloud1D("summed ADC for whole detector per event");
		_ampSum = hf.createCloud1D("summed energy for whole detector per event");
		energyDevelopment = hf.createCloud2D("energy development for current event");

		_negativeTimes = hf.createCloud1D( "negative hit times -- all layers" );
		// Twenty one-unit bins from 745 to 765, while the full histogram below spreads 701 bins
		// over 700 time units.
		_negativeTimesHistCut = hf.createHistogram1D( "histogram - negative hit times -- all layers, time 745-765", 20, 745., 765. );
		_negativeTimesHist = hf.createHistogram1D( "histogram - negative hit times -- all layers", 701, 500., 1200. );
		_negativeEventTimes = hf.createCloud1D( "negative hit times by events -- all layers" );
		_pos = hf.createCloud1D("positive energy sums per layer");
		_neg = hf.createCloud1D("negative energy sums per layer");
		_ratios = hf.createCloud1D("ratio of positive to negative energy sums per event per layer");

		tree.mkdir("/EnergySums/negTimesByLayer");
		tree.cd("/EnergySums/negTimesByLayer");
		// Nine entries per family, indexed by sensor address, so fill needs every address to be 0
		// to 8 or it throws.
		_negTimesPerLayer = new ICloud1D[9];
		for(int j = 0; j < 9; j++){
			_negTimesPerLayer[j] = hf.createCloud1D("neg times per layer. sensor: "+j);
		}
		tree.cd("/EnergySums");

		tree.mkdir("/EnergySums/posTimesByLayer");
		tree.cd("/EnergySums/posTimesByLayer");
		_posTimesPerLayer = new ICloud1D[9];
		for(int j = 0; j < 9; j++){
			_posTimesPerLayer[j] = hf.createCloud1D("pos times per layer. sensor: "+j);
		}
		tree.cd("/EnergySums");

		tree.mkdir("/EnergySums/allTimesByLayer");
		tree.cd("/EnergySums/allTimesByLayer");
		_allTimesPerLayer = new ICloud1D[9];
		for(int j = 0; j < 9; j++){
			_allTimesPerLayer[j] = hf.createCloud1D("all times per layer. sensor: "+j);
		}
		tree.cd("/EnergySums");

		tree.mkdir("/EnergySums/negInTimesByLayer");
		tree.cd("/EnergySums/negInTimesByLayer");
		_negInTimesPerLayer = new ICloud1D[9];
		for(int j = 0; j < 9; j++){
			_negInTimesPerLayer[j] = hf.createCloud1D("neg in times per layer. sensor: "+j);
		}
		tree.cd("/EnergySums");

		tree.mkdir("/EnergySums/posInTimesByLayer");
		tree.cd("/EnergySums/posInTimesByLayer");
		_posInTimesPerLayer = new ICloud1D[9];
		for(int j = 0; j < 9; j++){
			_posInTimesPerLayer[j] = hf.createCloud1D("pos in times per layer. sensor: "+j);
		}
		tree.cd("/EnergySums");

		tree.mkdir("/EnergySums/allInTimesByLayer");
		tree.cd("/EnergySums/allInTimesByLayer");
		_allInTimesPerLayer = new ICloud1D[9];
		for(int j = 0; j < 9; j++){
			_allInTimesPerLayer[j] = hf.createCloud1D("all in times per layer. sensor: "+j);
		}
		tree.cd("/EnergySums");		
		
	}

	public void fill( KpixDataRecord data ) {
		// Per-sensor totals for this record; a zero amplitude is added to the positive side, since
		// only amp < 0 counts as negative.
		double[] posTotals = {0.,0.,0.,0.,0.,0.,0.,0.,0.};
		double[] negTotals = {0.,0.,0.,0.,0.,0.,0.,0.,0.};

		double[] energySumsByLayer = new double[9];

		int adcSum = 0;
		double ampSum = 0.;

		List<KpixSample> samples = data.getSamples();
		for ( int index = 0; index < samples.size(); index++) {
			KpixSample s = samples.get(index);
			KpixSample.KpixSampleType type = s.getType();
			if ( type == KpixSample.KpixSampleType.KPIX ) {
				double amp = s.getAmplitude();
				// amp != amp holds only when amp is NaN.
				if(amp != amp) NaNCount++;
				if ( s != null && !s.isEmpty() && !s.isBadEvent() && !s.isBadChannel() ) {
					TotalHits++;
					if ( s.isCalibrationValid() ){
						int channel = s.getChannel();
						// these channels are excluded from the sums
						if(channel == 54 || 
								channel == 41 || channel == 983 || 
								channel == 55 || channel == 982) continue;
						int time = s.getTime();
						int sensor = s.getAddress();
						int adc = s.getAdc();

						// Only times 751 to 753 with positive amplitude enter the detector-wide
						// sums and the per-layer energy development.
						if(time > 750 && time < 754){
							if(amp > 0){
								adcSum += adc;
								ampSum += amp;
								if(amp > 0. ){
									energySumsByLayer[sensor] += amp;
								}
							}
						}
						
						// The all-times clouds take every kept hit regardless of sign; the in-time
						// clouds take times 751 to 799, wider than the 751 to 753 window used for
						// the sums.
						_allTimesPerLayer[sensor].fill(time);
						if(time > 750 && time < 800){
							_allInTimesPerLayer[sensor].fill(time);
						}

						if(amp < 0) {
							TotalNegHits++;
							_negativeTimes.fill(time);
							_negativeTimesHist.fill(time);
							_negativeTimesHistCut.fill(time);
							_negativeEventTimes.fill(time);
							negTotals[sensor] = negTotals[sensor] + amp;
							_negTimesPerLayer[sensor].fill(time);
							if(time > 750 && time < 800){
								_negInTimesPerLayer[sensor].fill(time);
							}
							
						}else{
							posTotals[sensor] = posTotals[sensor]+amp;
							_posTimesPerLayer[sensor].fill(time);
							if(time > 750 && time < 800){
								_posInTimesPerLayer[sensor].fill(time);
							}
						}

						// Hits at exactly time 752 add their amplitude at the channel's center
						// coordinates to the cumulative energy center.
						int coords[] = geom.getRealCenter(channel);
						if(time == 752)
						cumulative.addHit(new double[]{ amp, coords[0], coords[1], 0 });					
					}					
				}
			}
		}

		// Each of the nine layers fills _pos and _neg once per record, zeros included; the ratio
		// is skipped when either side is zero and is positive over negative, so it comes out
		// negative, e.g. 6 / -2 gives -3.
		for(int i = 0; i < 9; i++){
			_pos.fill(posTotals[i]);
			_neg.fill(negTotals[i]);
			if(posTotals[i] != 0 && negTotals[i] != 0)
				_ratios.fill(posTotals[i]/negTotals[i]);
		}
		// Records with no positive in-window sum leave _adcSum and _ampSum untouched.
		if(adcSum > 0){
			_adcSum.fill(adcSum); 
		}if(ampSum > 0.){
			_ampSum.fill(ampSum);
		}

		// All nine layer points are filled on every record, even when a layer's sum is zero.
		for(int j = 0; j < 9; j++){
			energyDevelopment.fill(j, energySumsByLayer[j]);
		}		
	}

	/**
	 * Clears only the per-event clouds and keeps the cumulative plots, counters and energy center.
	 */
	public void eventReset() {
		_negativeEventTimes.reset();
		energyDevelopment.reset();
	}

	/**
	 * Clears every plot, the three counters and the energy center, so later fills start from
	 * empty.
	 */
	public void reset() {
		_adcSum.reset();
		_ampSum.reset();

		cumulative.reset();

		_negativeTimes.reset();
		_negativeTimesHist.reset();
		_negativeTimesHistCut.reset();
		_negativeEventTimes.reset();
		_pos.reset();
		_neg.reset();
		_ratios.reset();
		NaNCount = 0;
		TotalHits = 0;
		TotalNegHits = 0;

		for(int j = 0; j < 9; j++){
			_negTimesPerLayer[j].reset();
			_posTimesPerLayer[j].reset();
			_allTimesPerLayer[j].reset();
			_negInTimesPerLayer[j].reset();
			_posInTimesPerLayer[j].reset();
			_allInTimesPerLayer[j].reset();
		}
	}

	/**
	 * Reports indices 1 and 2 of the energy center array as the x and y position.
	 */
	public void finished() {
		_negativeEventTimes.reset();

		System.out.println("NaN hits: " + Integer.toString(NaNCount) + ", out of " + Integer.toString(TotalNegHits) + " negative hits, " + Integer.toString(TotalHits) + " total hits.");
		double[] exyz = cumulative.getEnergyCenter();
		System.out.println("Center of energy in microns: " + exyz[1] +", "+exyz[2]);
	}

}
