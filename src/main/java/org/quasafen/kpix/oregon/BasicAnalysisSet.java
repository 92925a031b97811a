/*
 * Books kpix sample data into AIDA clouds. setup builds every cloud under /Basic in the given
 * tree. fill walks one data record's samples and fills per-sample ADC clouds, plus per-record sums
 * of ADC and of two energy estimates. Samples are filtered, low-gain ADC values are rescaled, and
 * a window around time 752 selects what goes into the time-cut sums. eventReset clears only the
 * per-event clouds, while reset clears all of them and the low-gain counter, so the total clouds
 * accumulate across records until reset. setup must run before any other call, since every cloud
 * field starts null.
 */
package org.quasafen.kpix.oregon;

import hep.aida.IAnalysisFactory;
import hep.aida.ICloud1D;
import hep.aida.IHistogramFactory;
import hep.aida.ITree;

import org.quasafen.io.kpixreader.KpixSample;
import org.quasafen.io.kpixreader.calibration.KpixCalibration;

public class BasicAnalysisSet extends KpixAnalysisSet {

    /**
     * Half-width of the time cut: a sample passes when the absolute value of time minus 752 is at
     * most this value, so the default 0 keeps only time 752. Cloud titles read it once in setup,
     * while fill reads it for every sample.
     */
    public static int TIME_CUT_WINDOW = 0;
    /**
     * Multiplier applied to low-gain ADC values before any filling; the product is truncated to
     * int, e.g. 10 * 26.449416 = 264.49416 becomes 264.
     */
    public static double LOW_GAIN_SCALE = 26.449416;
    public static String setName = "Basic";

    /**
     * Counts low-gain samples over all fill calls until reset.
     */
    private int lowGainCount = 0;

    //basic histograms
    private ICloud1D _energyByLayerTotal;
    private ICloud1D _energyByLayerTotalIntercept;

    /**
     * Filled with the same per-record sums as the total clouds; the only difference is that
     * eventReset clears these and leaves the totals.
     */
    private ICloud1D _energyByLayerEvent;
    private ICloud1D _energyByLayerEventIntercept;

    /**
     * Every per-layer array holds 9 clouds indexed by sample address, so fill needs addresses 0-8
     * or it throws ArrayIndexOutOfBoundsException.
     */
    private ICloud1D[] _energyPerLayer;
    private ICloud1D[] _energyPerLayerTotal;

    private ICloud1D[] _adcPerLayer;
    private ICloud1D[] _adcPerLayerTotal;
    private ICloud1D[] _adcPerLayerTimeCut;
    private ICloud1D[] _adcPerLayerTotalTimeCut;

    private ICloud1D _energyTotalTimeCut;
    private ICloud1D _energyTotalTimeCutIntercept;
    private ICloud1D _adcTotal;
    private ICloud1D _adcTotalTimeCut;

    private ICloud1D _adcByPixel;
    private ICloud1D _adcByPixelLowGain;
    private ICloud1D _adcByPixelNormalGain;

    private ICloud1D _lowGainPerLayer;

    public BasicAnalysisSet() {
	super("basic analysis pack.");
    }

    /**
     * Each directory is made before cd moves into it, and each cloud is created in the current
     * directory, so the mkdir/cd order decides where each cloud lives.
     */
    public void setup(ITree tree) {

	IAnalysisFactory af = IAnalysisFactory.create();
	IHistogramFactory hf = af.createHistogramFactory(tree);

	// create the stuff for energy by layer
	tree.mkdir("/Basic");
	tree.mkdir("/Basic/Energies");
	tree.cd("/Basic/Energies");

	_energyByLayerTotal = hf.createCloud1D("total deposited energies");
	_energyByLayerEvent = hf.createCloud1D("event deposited energies");
	_energyTotalTimeCut = hf.createCloud1D("total deposited energies, time " + (752 - TIME_CUT_WINDOW) + "-" + (752 + TIME_CUT_WINDOW));
	_energyByLayerTotalIntercept = hf.createCloud1D("total deposited energies (intercept)");
	_energyByLayerEventIntercept = hf.createCloud1D("event deposited energies (intercept)");
	_energyTotalTimeCutIntercept = hf.createCloud1D("total deposited energies (intercept), time " + (752 - TIME_CUT_WINDOW) + "-" + (752 + TIME_CUT_WINDOW));

	tree.mkdir("/Basic/Energies/layers_time_cut");
	tree.cd("/Basic/Energies/layers_time_cut");
	_energyPerLayer = new ICloud1D[9];
	_energyPerLayerTotal = new ICloud1D[9];
	for (int i = 0; i < 9; i++) {
	    _energyPerLayer[i] = hf.createCloud1D("event deposited energy - layer " + i + ", time " + (752 - TIME_CUT_WINDOW) + "-" + (752 + TIME_CUT_WINDOW));
	    _energyPerLayerTotal[i] = hf.createCloud1D("total deposited energy - layer " + i + ", time " + (752 - TIME_CUT_WINDOW) + "-" + (752 + TIME_CUT_WINDOW));
	}

	tree.mkdir("/Basic/ADC");
	tree.cd("/Basic/ADC");
	_lowGainPerLayer = hf.createCloud1D("low gain per layer");
	_adcTotal = hf.createCloud1D("total adc");
	_adcTotalTimeCut = hf.createCloud1D("total  adc, time " + (752 - TIME_CUT_WINDOW) + "-" + (752 + TIME_CUT_WINDOW));
	_adcByPixel = hf.createCloud1D("pixel adc counts");
	_adcByPixelLowGain = hf.createCloud1D("pixel adc counts - low gain");
	_adcByPixelNormalGain = hf.createCloud1D("pixel adc counts - normal gain");

	tree.mkdir("/Basic/ADC/layers");
	tree.mkdir("/Basic/ADC/layers/totals");
	tree.mkdir("/Basic/ADC/layers/totals_time_cut");
	tree.mkdir("/Basic/ADC/layers/event_time_cut");
	_adcPerLayer = new ICloud1D[9];
	_adcPerLayerTotal = new ICloud1D[9];
	_adcPerLayerTimeCut = new ICloud1D[9];
	_adcPerLayerTotalTimeCut = new ICloud1D[9];

	// cd is repeated inside the loop because each layer gets a cloud in four different
	// directories, and two of them share the same title.
	for (int i = 0; i < 9; i++) {
	    tree.cd("/Basic/ADC/layers");
	    _adcPerLayer[i] = hf.createCloud1D("layer " + i);
	    tree.cd("/Basic/ADC/layers/totals");
	    _adcPerLayerTotal[i] = hf.createCloud1D("layer " + i);
	    tree.cd("/Basic/ADC/layers/totals_time_cut");
	    _adcPerLayerTotalTimeCut[i] = hf.createCloud1D("layer " + i + " -- time " + (752 - TIME_CUT_WINDOW) + "-" + (752 + TIME_CUT_WINDOW));
	    tree.cd("/Basic/ADC/layers/event_time_cut");
	    _adcPerLayerTimeCut[i] = hf.createCloud1D("layer " + i + " -- time " + (752 - TIME_CUT_WINDOW) + "-" + (752 + TIME_CUT_WINDOW));
	}


    }

    /**
     * Sums are local to this call, so each record adds one entry to each sum cloud, while
     * per-sample clouds get one entry per accepted sample.
     */
    public void fill(org.quasafen.io.kpixreader.KpixDataRecord data) {

	// These flags record whether any accepted sample had a zero value, so that a zero time-cut sum
	// is booked only when zero-valued hits were seen.
	boolean zeroHit = false;
	boolean zeroInt = false;
	boolean zeroAmp = false;

	boolean calib = false;

	double ampTotal = 0;
	double adcTotal = 0;
	double adcTotalTimeCut = 0;
	double intAmpTotal = 0;
	double timeCutAmpTotal = 0;
	double timeCutAmpIntTotal = 0;
	double[] layerTotalsImpTimeCut = new double[9];

	int[] adcPerLayerTotal = new int[9];
	int[] adcPerLayerTotalTimeCut = new int[9];

	java.util.Arrays.fill(layerTotalsImpTimeCut, 0);
	java.util.Arrays.fill(adcPerLayerTotal, 0);
	java.util.Arrays.fill(adcPerLayerTotalTimeCut, 0);

	java.util.List<org.quasafen.io.kpixreader.KpixSample> samples = data.getSamples();

	for ( int index = 0; index < samples.size(); index++) {

            org.quasafen.io.kpixreader.KpixSample s = samples.get(index);

            // just a little sanity checking
            if (s == null || s.isEmpty() || s.isBadEvent() || s.isBadChannel()) {
        	continue;
            }

            org.quasafen.io.kpixreader.KpixSample.KpixSampleType type = s.getType();

            // skip if it is a temperature sample
            if (type == org.quasafen.io.kpixreader.KpixSample.KpixSampleType.TEMPERATURE) {
        	continue;
            }

            int time = s.getTime();
            int chan = s.getChannel();
            int sensor = s.getAddress();

            int adc = s.getAdc();

            // if we got the low gain, then scale it
            if (s.getAdcRange() == KpixSample.ADCRange.LOWGAIN) {
                adc = (int)(adc * LOW_GAIN_SCALE);
                lowGainCount++;
                _lowGainPerLayer.fill(sensor);
                _adcByPixelLowGain.fill(adc);
            } else {
                _adcByPixelNormalGain.fill(adc);
            }

            _adcByPixel.fill(adc);
            _adcPerLayer[sensor].fill(adc);

            if(adc == 0){
            	zeroHit = true;
            }

            adcTotal += adc;
            adcPerLayerTotal[sensor] += adc;

            if (Math.abs(time - 752) <= TIME_CUT_WINDOW) {
                adcTotalTimeCut += adc;
            }

            // calib is reassigned for every sample. Only samples with valid calibration feed the
            // energy sums and the time-cut per-layer clouds, while the ADC sums take every
            // accepted sample.
            calib = s.isCalibrationValid();

            if (calib) {
                //control no.1 -- calculate energy
                double calibratedAmplitude = s.getAmplitude();
                if(calibratedAmplitude == 0){
                	zeroAmp = true;
                }
                //control no. 2 -- subtract the intercept and scale by the gain
                KpixCalibration calibration = s.getCalibration();
                // Uses the already rescaled adc, e.g. adc 500, intercept 100 and gain 4 give (500
                // - 100) / 4 = 100.
                double interceptAmplitude = (adc - calibration.getDoubleParameter("CalibIntercept")) / calibration.getGain();
                if(interceptAmplitude == 0){
                	zeroInt = true;
                }

                ampTotal += calibratedAmplitude;
                intAmpTotal += interceptAmplitude;

                if (Math.abs(time - 752) <= TIME_CUT_WINDOW) {
                    timeCutAmpTotal += calibratedAmplitude;
                    timeCutAmpIntTotal += interceptAmplitude;
                    _adcPerLayerTimeCut[sensor].fill(adc);
                    adcPerLayerTotalTimeCut[sensor] += adc;
                    layerTotalsImpTimeCut[sensor] += interceptAmplitude;
                }
            }
        } // end for samples

	_energyByLayerTotal.fill(ampTotal);
	_energyByLayerEvent.fill(ampTotal);
	// A zero time-cut sum is booked only if some calibrated sample, inside the window or not, had
	// zero amplitude. A record with no calibrated samples in the window and no zero amplitude
	// books nothing here.
	if(timeCutAmpTotal == 0 && zeroAmp){
		_energyTotalTimeCut.fill(timeCutAmpTotal);
    }else if(timeCutAmpTotal != 0){
		_energyTotalTimeCut.fill(timeCutAmpTotal);
    }

	_energyByLayerTotalIntercept.fill(intAmpTotal);
	_energyByLayerEventIntercept.fill(intAmpTotal);

	if(timeCutAmpIntTotal == 0 && zeroInt){
    	_energyTotalTimeCutIntercept.fill(timeCutAmpIntTotal);
    }else if(timeCutAmpIntTotal != 0){
		_energyTotalTimeCutIntercept.fill(timeCutAmpIntTotal);
    }

	_adcTotal.fill(adcTotal);
	if(adcTotalTimeCut == 0 && zeroHit){
		_adcTotalTimeCut.fill(adcTotalTimeCut);
    }else if(adcTotalTimeCut != 0){
		_adcTotalTimeCut.fill(adcTotalTimeCut);
    }

	// Per-layer sums are booked for every record, zeros included, unlike the guarded totals above;
	// both energy clouds take the intercept-based time-cut sum.
	for (int i = 0; i < 9; i++) {
	    _energyPerLayer[i].fill(layerTotalsImpTimeCut[i]);
	    _energyPerLayerTotal[i].fill(layerTotalsImpTimeCut[i]);
	    _adcPerLayerTotal[i].fill(adcPerLayerTotal[i]);
	    _adcPerLayerTotalTimeCut[i].fill(adcPerLayerTotalTimeCut[i]);
	}

    }

    /**
     * Clears the event-level energy clouds and the per-layer clouds that eventReset lists; the
     * totals and lowGainCount keep accumulating.
     */
    public void eventReset() {
	_energyByLayerEvent.reset();
	_energyByLayerEventIntercept.reset();
	for (int i = 0; i < 9; i++) {
	    _energyPerLayer[i].reset();
	    _adcPerLayer[i].reset();
	    _adcPerLayerTimeCut[i].reset();
	}
    }

    /**
     * Clears every cloud and lowGainCount.
     */
    public void reset() {

	lowGainCount = 0;

	_energyByLayerTotal.reset();
	_energyByLayerEvent.reset();
	_energyTotalTimeCut.reset();
	_energyByLayerTotalIntercept.reset();
	_energyByLayerEventIntercept.reset();
	_energyTotalTimeCutIntercept.reset();

	for (int i = 0; i < 9; i++) {
	    _energyPerLayer[i].reset();
	    _energyPerLayerTotal[i].reset();
	    _adcPerLayer[i].reset();
	    _adcPerLayerTimeCut[i].reset();
	    _adcPerLayerTotal[i].reset();
	    _adcPerLayerTotalTimeCut[i].reset();
	}

	_adcTotal.reset();
	_adcTotalTimeCut.reset();
	_adcByPixel.reset();
    _adcByPixelLowGain.reset();
    _adcByPixelNormalGain.reset();
    _lowGainPerLayer.reset();
    }

    /**
     * Each accepted sample fills exactly one of the low- and normal-gain clouds and also
     * _adcByPixel, so the printed sum matches _adcByPixel's entries. lowGainCount matches the
     * low-gain entries because reset clears both together.
     */
    public void finished() {
        int low = _adcByPixelLowGain.entries();
        int norm = _adcByPixelNormalGain.entries();
        System.out.println(lowGainCount);
        System.out.println("Low gain pixels: " + low);
        System.out.println("Normal gain pixels: " + norm);
        System.out.println("Sanity check: " + (low + norm) + " == " + _adcByPixel.entries());
    }
}
