package org.quasafen.kpix.mib;

import hep.aida.IAnalysisFactory;
import hep.aida.IHistogram1D;
import hep.aida.IHistogramFactory;
import hep.aida.ITree;

import org.freehep.record.loop.AbstractLoopListener;
import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixSample;
import org.quasafen.io.kpixreader.calibration.KpixCalibration;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationException;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationSet;

/**
 * Analysis subclass for producing plots of various calibration parameters.
 */
public class CalibrationAnalysis extends AbstractLoopListener {
	IHistogram1D[] _CalibBaseChi2Hist;
	IHistogram1D[] _CalibBaseFitSigma;
	IHistogram1D[] _CalibGainChi2Hist;
	IHistogram1D[] _CalibGainErrHist;
	IHistogram1D[] _CalibGainHist;

	IHistogram1D[] _CalibInterceptBaseDifferenceHist;
	IHistogram1D[] _CalibInterceptHist;

	/**
	 * bad_pixels is sized from this when the object is built, so the loops below rely on the same
	 * count.
	 */
	int n_Sensors = 9;

	/**
	 * The dimensions are sensor, pixel (0 to 1023) and bucket (0 to 3), matching the loop bounds
	 * below.
	 */
	boolean[/* sensor */][/* pixel */][/* KPiX_bucket */] bad_pixels = new boolean[n_Sensors][1024][4];

	IHistogram1D[] _BaseHist;
	IHistogram1D[] _Cut_CalibGainHist;
	IHistogram1D[] _isBad_Calibration_Hist;

	/*** Tree Stuff ****/
	IAnalysisFactory af = IAnalysisFactory.create();
	ITree tree = af.createTreeFactory().create();
	IHistogramFactory hf = af.createHistogramFactory(tree);

	/**
	 * Calibration Analysis
	 * 
	 * @param data
	 */
	protected void calibrationAnalysis(KpixDataRecord data) {
		// -----------------------------------------------------------------------------
		// Calibration analysis
		// Histogram initialization:
		_isBad_Calibration_Hist = new IHistogram1D[4]; // Calibration is bad enough that we want to mask the pixel
		_Cut_CalibGainHist = new IHistogram1D[n_Sensors];
		_CalibGainHist = new IHistogram1D[n_Sensors];
		_CalibGainChi2Hist = new IHistogram1D[n_Sensors];
		_CalibBaseChi2Hist = new IHistogram1D[n_Sensors];
		_CalibInterceptHist = new IHistogram1D[n_Sensors];
		_BaseHist = new IHistogram1D[n_Sensors];
		_CalibBaseFitSigma = new IHistogram1D[n_Sensors];
		_CalibGainErrHist = new IHistogram1D[n_Sensors];
		_CalibInterceptBaseDifferenceHist = new IHistogram1D[n_Sensors];

		IHistogramFactory hf = af.createHistogramFactory(tree);

		tree.mkdir("/Calibrations");
		// Histograms land in the tree's current directory, so the cd must come before the creation
		// calls.
		tree.cd("/Calibrations");

		for (int i = 0; i < n_Sensors; i++) {
			_CalibGainHist[i] = hf.createHistogram1D("Calib Gain Sensor " + i, 200, 1e15, 1e16);
			_CalibInterceptHist[i] = hf.createHistogram1D("Calibration Intercept Sensor " + i, 100, 0, 500);
			_CalibGainErrHist[i] = hf.createHistogram1D("Calibrated Gain Error Sensor " + i, 100, 0, 1e14);
			_CalibInterceptBaseDifferenceHist[i] = hf.createHistogram1D("Calibration Intercept - Base Difference Sensor "
					+ i, 100, -10, 90);
			_BaseHist[i] = hf.createHistogram1D("Base Fit Mean Sensor " + i, 100, 0, 500);
			_Cut_CalibGainHist[i] = hf.createHistogram1D("Cut Calibration Gain Sensor " + i, 200, 1e15, 1e16);
			_CalibGainChi2Hist[i] = hf.createHistogram1D("Gain Chi sq Sensor " + i, 100, 0, 500);
			_CalibBaseChi2Hist[i] = hf.createHistogram1D("Base Chi sq Sensor " + i, 100, 0, 100);
			_CalibBaseFitSigma[i] = hf.createHistogram1D("Base Fit Sigma " + i, 100, 0, 10);
		}

		tree.mkdir("/Buckets");
		tree.cd("/Buckets");

		for (int k = 0; k < 4; k++) {
			// Each fill uses the sensor index as x, so every entry counts one flagged pixel-bucket
			// on that sensor.
			_isBad_Calibration_Hist[k] = hf.createHistogram1D("Count of isBad Calibration Pixels - Bucket " + k, 32, 0, 31);
		}

		// Variables for detecting bad calibration

		// Set these for each sensor, in the order they appear in the npxy
		double[] gain_low_cut = new double[n_Sensors];

		for (int j = 0; j < n_Sensors; j++) { // Constant for now. It may turn out that we do want individual gain_low_cuts
			gain_low_cut[j] = 2.5e15;
		}

		double[] gain_err_cut = new double[n_Sensors]; // It's sometimes possible to get very small gain errors which seem wrong. But
														// the upper error seems pretty real and based on only 10 calibration points.
		gain_err_cut[0] = 2.0e13;
		// These entries are indexed by sensor_index. Changing n_Sensors needs a matching entry for
		// every index, or the array is left with zero cuts.
		gain_err_cut[1] = 1.5e13;
		gain_err_cut[2] = 1.6e13;
		gain_err_cut[3] = 2.5e13;
		gain_err_cut[4] = 2.5e13;
		gain_err_cut[5] = 2.0e13;
		gain_err_cut[6] = 3.0e13;
		gain_err_cut[7] = 2.0e13;
		gain_err_cut[8] = 2.5e13;
		// Reset the bad pixel flags, then loop over each sensor, each pixel, and each bucket to determine if the calibrations are
		// bad and mark them accordingly
		for (int j = 0; j < n_Sensors; j++) {
			// Clearing every flag first means only this record's calibration set decides which
			// pixels are masked.
			for (int k = 0; k < 1024; k++) {
				for (int l = 0; l < 4; l++) {
					bad_pixels[j][k][l] = false;
				}
			}
		}
		KpixCalibrationSet calSet = data.getCalibration();
		for (int sensor_index = 0; sensor_index < n_Sensors; sensor_index++) {
			for (int calIndex = 0; calIndex < 1024; calIndex++) {
				// If calibration is missing, don't take into account that pixel
				for (int KPiX_Bucket = 0; KPiX_Bucket < 4; KPiX_Bucket++) {
					try {
						KpixCalibration cal = calSet.getCalibration(sensor_index, calIndex, KpixSample.ADCRange.NORMAL,
								KPiX_Bucket);
						if (cal == null) {
							throw new KpixCalibrationException("No calibration for sensor " + sensor_index + ", channel " + calIndex);
						}
						double mean = cal.getBase();
						double gain = cal.getGain();
						// NOTE: I don't think that we're capturing all of the possible cases for bad calibrations.
						// Since there seems to be some overlap, would make sense to store this in a single bit:
						double gainErr = cal.getDoubleParameter("CalibGainErr");
						double calibIntercept = cal.getDoubleParameter("CalibIntercept");
						double gainChi2 = cal.getDoubleParameter("CalibChisquare");
						double baseChi2 = cal.getDoubleParameter("BaseFitChisquare");
						double BaseFitSigma = cal.getBaseFitSigma();

						// Check bad (cal = null, which can happen in the case of sbus not retrieving cal properly, goes to the catch
						// below, while isBad means that it didn't pass specific criteria.
						if (cal.isBad()) {
							bad_pixels[sensor_index][calIndex][KPiX_Bucket] = true;
							_isBad_Calibration_Hist[KPiX_Bucket].fill(sensor_index);
						} else {
							
							// Add one last check for particularly large gain errors or small gains
							if (gainErr > gain_err_cut[sensor_index] || gain < gain_low_cut[sensor_index]) {
								// A calibration that passed isBad is still flagged when its gain
								// error is above the sensor's cut or its gain is below 2.5e15. For
								// example, sensor 2 with a gain error of 1.7e13 exceeds 1.6e13.
								// Here only bucket 0 adds to the count histogram.
								bad_pixels[sensor_index][calIndex][KPiX_Bucket] = true;
								if (KPiX_Bucket == 0) {
									_isBad_Calibration_Hist[KPiX_Bucket].fill(sensor_index);
								}
							}

								// Fill the histograms for lowest bucket holding values interesting for
								// calibrations.
								if (KPiX_Bucket == 0) {
									// Parameter histograms take bucket 0 only, and every
									// calibration not marked isBad, including those that fail the
									// gain cuts.
									_BaseHist[sensor_index].fill(mean);
									_CalibGainHist[sensor_index].fill(gain);
									_CalibGainErrHist[sensor_index].fill(gainErr);
									_CalibInterceptHist[sensor_index].fill(calibIntercept);
									_CalibInterceptBaseDifferenceHist[sensor_index].fill(mean - calibIntercept);
									_CalibGainChi2Hist[sensor_index].fill(gainChi2);
									_CalibBaseChi2Hist[sensor_index].fill(baseChi2);
									_CalibBaseFitSigma[sensor_index].fill(BaseFitSigma);

									// Cut based on Gain error
									if (!bad_pixels[sensor_index][calIndex][KPiX_Bucket]) {
										_Cut_CalibGainHist[sensor_index].fill(gain);
									}
								}
						}
					} catch (KpixCalibrationException e) {
						// A failed lookup is treated like isBad: the pixel is flagged and counted
						// for every bucket.
						bad_pixels[sensor_index][calIndex][KPiX_Bucket] = true;
						_isBad_Calibration_Hist[KPiX_Bucket].fill(sensor_index);
					}

				}
			}
		}

	}

}
