/*
 * Measures how often the pixel nearest to an estimated hit position actually fired, using
 * calibrated samples with time 752. For each record, fill feeds the amplitude and pixel center of
 * each such hit into one EnergyCenter per address plus a cumulative one at index 9. pixelLookup
 * then turns the centers into channel numbers, and distance clouds record how far the nearest hit
 * on address 8 or 7 lay from the estimate. Records whose cumulative estimate is channel 366 also
 * tally which of 366 and a fixed set of nearby channels fired, and finished prints these tallies
 * as fractions. setup must run first, since it builds the geometry, the pixel centers and all
 * histograms.
 */
package org.quasafen.kpix.oregon;

import hep.aida.IAnalysisFactory;
import hep.aida.ICloud1D;
import hep.aida.IHistogram1D;
import hep.aida.IHistogramFactory;
import hep.aida.ITree;

import java.util.ArrayList;
import java.util.List;

import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixSample;
import org.quasafen.io.kpixreader.geom.Geometry;
import org.quasafen.io.kpixreader.heprep.EnergyCenter;

public class EfficiencyTestSet extends KpixAnalysisSet {

    public static int TIME_CUT_WINDOW = 0;
    public static int LAYER_TWO_THRESHOLD = 3;
    public static String setName = "Efficiency";
//private variables-------------------
    private ICloud1D _distanceFromEstimate;

    /**
     * Number of records whose cumulative estimate fell on channel 366; it is the denominator of
     * every fraction printed by finished.
     */
    private int totalEst366 = 0;
    /**
     * Per-channel tallies: each rises by at most one per record, only in records counted by
     * totalEst366 and only for hits on address 8 or 7; the neighbor fields form the first printed
     * group and the xneighbor fields the second.
     */
    private float channel366 = 0;
    private float neighbor331 = 0;
    private float neighbor332 = 0;
    private float neighbor353 = 0;
    private float neighbor352 = 0;
    private float neighbor365 = 0;
    private float neighbor367 = 0;
    private float xneighbor297 = 0;
    private float xneighbor298 = 0;
    private float xneighbor299 = 0;
    private float xneighbor320 = 0;
    private float xneighbor330 = 0;
    private float xneighbor333 = 0;
    private float xneighbor354 = 0;
    private float xneighbor364 = 0;
    private float xneighbor388 = 0;
    private float xneighbor389 = 0;
    private float xneighbor390 = 0;
    private float xneighbor399 = 0;
    private IHistogram1D _distanceFromEstimatePixel;
    private IHistogram1D _hitsHist;
    private ICloud1D _distanceFromEstimateCumulative;
    private ICloud1D _distanceFromEstimateLayerOne;
    private ICloud1D _distanceFromEstimateLayerTwo;
    private ICloud1D _oneCountHitsByLayer;
    /**
     * Indexed by channel, with x at [0] and y at [1]; fill reads hit positions from here, while
     * pixelLookup queries geometry.getRealCenter per channel.
     */
    private int[][] pixelCenters;
    private Geometry geometry;
    /**
     * ArrayList containing EnergyCenter objects, one per layer. The last
     * EnergyCenter is the 'cumulative' center.
     */
    private ArrayList<EnergyCenter> energyCenters;

    public EfficiencyTestSet() {
        super("efficiency analysis set.");
    }

    /**
     * Finds the channel among 0..1023 whose real center is nearest to (x, y) by a linear scan over
     * squared distance; it returns -1 if no truncated squared distance is below the starting
     * value.
     */
    public int pixelLookup(double x, double y) {
        // Pair of {best squared distance so far, channel}, started at a large sentinel distance
        // with no channel.
        int[] match = new int[]{1251635200, -1};
        for (int i = 0; i < 1024; i++) {
            //compare against the real pixel center
            int[] testXY = geometry.getRealCenter(i);
            // The cast truncates toward zero, and a value beyond int range becomes
            // Integer.MAX_VALUE; e.g. center (10, 20) and point (13, 24) give 9 + 16 = 25.
            int dist = (int) (Math.pow(testXY[0] - x, 2) + Math.pow(testXY[1] - y, 2));
            // Strict comparison keeps the lowest channel when two centers tie.
            if (dist < match[0]) {
                match = new int[]{dist, i};
            }
        }
        return match[1];
    }

    public void setup(ITree tree) {
        geometry = new Geometry();

        IAnalysisFactory af = IAnalysisFactory.create();
        IHistogramFactory hf = af.createHistogramFactory(tree);

        tree.mkdir("/Efficiency");
        tree.cd("/Efficiency");

        // Ten centers at indices 0..9; index 9 is fed every valid hit, and the others receive hits
        // by sample address.
        energyCenters = new ArrayList<EnergyCenter>();
        for (int i = 0; i <= 9; i++) {
            energyCenters.add(new EnergyCenter());
        }
        pixelCenters = geometry.getRealCenters();
        _distanceFromEstimate = hf.createCloud1D("distance from estimate");
        _distanceFromEstimateCumulative = hf.createCloud1D("cumulative coe distance from estimate");
        _distanceFromEstimatePixel = hf.createHistogram1D("distance from estimate in pixels", 20, 0, 10);
        _distanceFromEstimateLayerOne = hf.createCloud1D("distance from estimate -- layer one only");
        _distanceFromEstimateLayerTwo = hf.createCloud1D("distance from estimate -- layer two only");
        _oneCountHitsByLayer = hf.createCloud1D("one-electron hits by layer");
        _hitsHist = hf.createHistogram1D("hits by channel", 1024, 0, 1024);
    }

    public void fill(KpixDataRecord data) {
        double[] exyz;
        double[] c_exyz;
        // The centers are rebuilt for every record, so estimates use only this record's hits and
        // nothing carries over between records.
        energyCenters.clear();
        for (int i = 0; i <= 9; i++) {
            energyCenters.add(new EnergyCenter());
        }
        // Each entry is {address, channel}, in sample order, for calibrated samples at time 752.
        ArrayList<int[]> hits = new ArrayList<int[]>();  //{sensor, pixel}
        int oneCount = 0, twoCount = 0;
        List<KpixSample> samples = data.getSamples();
        for (int index = 0; index < samples.size(); index++) {
            KpixSample s = samples.get(index);
            if (s == null || s.isEmpty() || s.isBadEvent() || s.isBadChannel()) {
                continue;
            } else {
                KpixSample.KpixSampleType type = s.getType();
                if (type == KpixSample.KpixSampleType.TEMPERATURE) {
                    // temperature samples are skipped
                } else {

                    int time = s.getTime();
                    // Only samples with time exactly 752 are used; all other times are ignored
                    // silently.
                    if (time == 752) {
                        int channel = s.getChannel();
                        // The address picks the center; addresses 8 and 7 are the two layers
                        // examined later.
                        int sensor = s.getAddress();
                        if (sensor == 8) {
                            oneCount++;
                        } else if (sensor == 7) {
                            twoCount++;
                        }
                        s.getAdc();
                        double calibratedAmplitude = s.getAmplitude();

                        // Samples that fail isCalibrationValid add no hit and touch no center.
                        if (s.isCalibrationValid()) {
                            // Layout {amplitude, x, y, address}; later code reads elements 1 and 2
                            // of a center result as x and y.
                            double[] exyz0 = new double[]{calibratedAmplitude, pixelCenters[channel][0], pixelCenters[channel][1], sensor};
                            // The pair is recorded before the centers are updated, so a hit whose
                            // address has no center still stays in hits.
                            hits.add(new int[]{sensor, channel});
                            try {
                                // An address outside 0..9 throws here before the cumulative add,
                                // so that hit is also missing from center 9; the trace is printed
                                // and the loop goes on.
                                energyCenters.get(sensor).addHit(exyz0);
                                energyCenters.get(9).addHit(exyz0);
                            } catch (IndexOutOfBoundsException x) {
                                x.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        // A record with no valid hit fills nothing and changes no tally.
        if (hits.size() == 0) {
            return;
        }
        // The per-record estimate comes from center 2 and the cumulative one from center 9.
        exyz = energyCenters.get(2).getEnergyCenter();
        c_exyz = energyCenters.get(9).getEnergyCenter();
        int estimate = pixelLookup(exyz[1], exyz[2]);
        int c_estimate = pixelLookup(c_exyz[1], c_exyz[2]);
        // Each flag is set when some hit on address 8 (first) or 7 (second) sits on the per-record
        // estimate channel; the loop stops once both are set.
        boolean hitFirstLayer = false, hitSecondLayer = false;
        for (int[] hit : hits) {
            if (hitFirstLayer && hitSecondLayer) {
                break;
            } else if (estimate == hit[1]) {
                if (hit[0] == 8) {
                    hitFirstLayer = true;
                } else if (hit[0] == 7) {
                    hitSecondLayer = true;
                }
            }
        }


        // Only records whose cumulative estimate is exactly channel 366 enter the efficiency
        // tally.
        if (c_estimate == 366) {
            totalEst366++;
            // Per-record flags ensure a channel fired on both layers, or more than once, raises
            // its tally only once; e.g. 331 hit on both 8 and 7 adds 1 to neighbor331.
            boolean hit366 = false,
                    hit331 = false,
                    hit332 = false,
                    hit352 = false,
                    hit353 = false,
                    hit365 = false,
                    hit367 = false,
                    hit297 = false,
                    hit298 = false,
                    hit299 = false,
                    hit320 = false,
                    hit330 = false,
                    hit333 = false,
                    hit354 = false,
                    hit364 = false,
                    hit388 = false,
                    hit389 = false,
                    hit390 = false,
                    hit399 = false;

            for (int[] hit : hits) {
                if (hit[0] == 8 || hit[0] == 7) {
                    // The channel histogram takes every hit on address 8 or 7, repeats included,
                    // so a channel hit on both layers adds two entries; channels outside the
                    // switch appear only here.
                    _hitsHist.fill(hit[1]);
                    switch (hit[1]) {
                        case 297:
                            if (!hit297) {
                                xneighbor297++;
                            }
                            hit297 = true;
                            break;
                        case 298:
                            if (!hit298) {
                                xneighbor298++;
                            }
                            hit298 = true;
                            break;
                        case 299:
                            if (!hit299) {
                                xneighbor299++;
                            }
                            hit299 = true;
                            break;
                        case 320:
                            if (!hit320) {
                                xneighbor320++;
                            }
                            hit320 = true;
                            break;
                        case 330:
                            if (!hit330) {
                                xneighbor330++;
                            }
                            hit330 = true;
                            break;
                        case 331:
                            if (!hit331) {
                                neighbor331++;
                            }
                            hit331 = true;
                            break;
                        case 332:
                            if (!hit332) {
                                neighbor332++;
                            }
                            hit332 = true;
                            break;
                        case 333:
                            if (!hit333) {
                                xneighbor333++;
                            }
                            hit333 = true;
                            break;
                        case 352:
                            if (!hit352) {
                                neighbor352++;
                            }
                            hit352 = true;
                            break;
                        case 353:
                            if (!hit353) {
                                neighbor353++;
                            }
                            hit353 = true;
                            break;
                        case 354:
                            if (!hit354) {
                                xneighbor354++;
                            }
                            hit354 = true;
                            break;
                        case 364:
                            if (!hit364) {
                                xneighbor364++;
                            }
                            hit364 = true;
                            break;
                        case 365:
                            if (!hit365) {
                                neighbor365++;
                            }
                            hit365 = true;
                            break;
                        case 366:
                            if (!hit366) {
                                channel366++;
                            }
                            hit366 = true;
                            break;
                        case 367:
                            if (!hit367) {
                                neighbor367++;
                            }
                            hit367 = true;
                            break;
                        case 388:
                            if (!hit388) {
                                xneighbor388++;
                            }
                            hit388 = true;
                            break;
                        case 389:
                            if (!hit389) {
                                xneighbor389++;
                            }
                            hit389 = true;
                            break;
                        case 390:
                            if (!hit390) {
                                xneighbor390++;
                            }
                            hit390 = true;
                            break;
                        case 399:
                            if (!hit399) {
                                xneighbor399++;
                            }
                            hit399 = true;
                            break;
                    }
                }
            }
        }
        // Distances are recorded only when the estimate channel itself fired on address 8 or 7.
        if (hitFirstLayer || hitSecondLayer) {
            // Each pair is {squared distance, channel} with the same sentinel as pixelLookup; a
            // layer with no hits keeps the sentinel, so Math.min picks the other layer.
            int[] match1 = new int[]{1251635200, -1}, match2 = new int[]{1251635200, -1}, c_match1 = new int[]{1251635200, -1}, c_match2 = new int[]{1251635200, -1};
            for (int[] hit : hits) {
                // Every hit fills this cloud with its address, whatever the address, but only for
                // records that reach this block.
                _oneCountHitsByLayer.fill(hit[0]);
                if (hit[0] == 8) {

                    int[] testXY = geometry.getRealCenter(hit[1]);
                    // Squared distance to the per-record estimate, truncated to int; the c_ values
                    // repeat this against the cumulative estimate.
                    int dist2 = (int) (Math.pow(exyz[1] - testXY[0], 2) + Math.pow(exyz[2] - testXY[1], 2));
                    if (dist2 < match1[0]) {
                        match1 = new int[]{dist2, hit[1]};
                    }
                    int c_dist2 = (int) (Math.pow(c_exyz[1] - testXY[0], 2) + Math.pow(c_exyz[2] - testXY[1], 2));
                    if (c_dist2 < c_match1[0]) {
                        c_match1 = new int[]{c_dist2, hit[1]};
                    }

                } else if (hit[0] == 7) {

                    int[] testXY = geometry.getRealCenter(hit[1]);
                    int dist2 = (int) (Math.pow(exyz[1] - testXY[0], 2) + Math.pow(exyz[2] - testXY[1], 2));
                    if (dist2 < match2[0]) {
                        match2 = new int[]{dist2, hit[1]};
                    }
                    int c_dist2 = (int) (Math.pow(c_exyz[1] - testXY[0], 2) + Math.pow(c_exyz[2] - testXY[1], 2));
                    if (c_dist2 < c_match2[0]) {
                        c_match2 = new int[]{c_dist2, hit[1]};
                    }

                }
            }
            // Square root of the smaller per-layer minimum; e.g. match1 400 and match2 900 give
            // 20.
            _distanceFromEstimate.fill(Math.pow(Math.min(match1[0], match2[0]), 0.5));
            _distanceFromEstimateCumulative.fill(Math.pow(Math.min(c_match1[0], c_match2[0]), 0.5));
            // The same distance divided by 1300 goes into a histogram of 20 bins over 0 to 10, so
            // 2600 lands at 2.0 and results of 10 or more fall outside the axis.
            _distanceFromEstimatePixel.fill(Math.pow(Math.min(match1[0], match2[0]), 0.5) / 1300.0);
            if (hitFirstLayer) {
                // hitFirstLayer means an address-8 hit lay on the estimate channel, so match1
                // holds a real hit here rather than the sentinel.
                _distanceFromEstimateLayerOne.fill(Math.pow(match1[0], 0.5));
            }
            if (hitSecondLayer) {
                _distanceFromEstimateLayerTwo.fill(Math.pow(match2[0], 0.5));
            }

        }
    }

    public void eventReset() {
    }

    /**
     * Clears every tally and histogram; the energy centers need no reset because fill rebuilds
     * them per record.
     */
    public void reset() {
        totalEst366 = 0;
        channel366 = neighbor331 = neighbor332 = neighbor353 = neighbor352 = neighbor365 = neighbor367 = 0;
        xneighbor297 = xneighbor298 = xneighbor299 = xneighbor320 = xneighbor330 = xneighbor333 = 0;
        xneighbor354 = xneighbor364 = xneighbor388 = xneighbor389 = xneighbor390 = xneighbor399 = 0;
        _hitsHist.reset();
        _distanceFromEstimate.reset();
        _distanceFromEstimateCumulative.reset();
        _distanceFromEstimatePixel.reset();
        _distanceFromEstimateLayerOne.reset();
        _distanceFromEstimateLayerTwo.reset();
        _oneCountHitsByLayer.reset();
    }

    /**
     * Fractions use float division; if no record was counted since setup or reset, every fraction
     * prints NaN (0 / 0f). The summed lines print raw hit counts, not fractions.
     */
    public void finished() {
        System.out.println("Total 366 estimates: " + totalEst366 + ", 366 hits: " + channel366 + ", est. efficiency: " + channel366 / (float) totalEst366);
        System.out.println("=====First tier neighbors===========================================");
        System.out.println("Neighbor 331 hits: " + neighbor331 + ", est. efficiency: " + neighbor331 / (float) totalEst366);
        System.out.println("Neighbor 332 hits: " + neighbor332 + ", est. efficiency: " + neighbor332 / (float) totalEst366);
        System.out.println("Neighbor 352 hits: " + neighbor352 + ", est. efficiency: " + neighbor352 / (float) totalEst366);
        System.out.println("Neighbor 353 hits: " + neighbor353 + ", est. efficiency: " + neighbor353 / (float) totalEst366);
        System.out.println("Neighbor 365 hits: " + neighbor365 + ", est. efficiency: " + neighbor365 / (float) totalEst366);
        System.out.println("Neighbor 367 hits: " + neighbor367 + ", est. efficiency: " + neighbor367 / (float) totalEst366);
        System.out.println("channel 336+neighbor hits: " + (channel366 + neighbor331 + neighbor332 + neighbor352 + neighbor353 + neighbor365 + neighbor367));
        System.out.println("=====Second tier neighbors==========================================");
        System.out.println("Neighbor 297 hits: " + xneighbor297 + ", est.efficiency: " + xneighbor297 / (float) totalEst366);
        System.out.println("Neighbor 298 hits: " + xneighbor298 + ", est.efficiency: " + xneighbor298 / (float) totalEst366);
        System.out.println("Neighbor 299 hits: " + xneighbor299 + ", est.efficiency: " + xneighbor299 / (float) totalEst366);
        System.out.println("Neighbor 320 hits: " + xneighbor320 + ", est.efficiency: " + xneighbor320 / (float) totalEst366);
        System.out.println("Neighbor 330 hits: " + xneighbor330 + ", est.efficiency: " + xneighbor330 / (float) totalEst366);
        System.out.println("Neighbor 333 hits: " + xneighbor333 + ", est.efficiency: " + xneighbor333 / (float) totalEst366);
        System.out.println("Neighbor 354 hits: " + xneighbor354 + ", est.efficiency: " + xneighbor354 / (float) totalEst366);
        System.out.println("Neighbor 364 hits: " + xneighbor364 + ", est.efficiency: " + xneighbor364 / (float) totalEst366);
        System.out.println("Neighbor 388 hits: " + xneighbor388 + ", est.efficiency: " + xneighbor388 / (float) totalEst366);
        System.out.println("Neighbor 389 hits: " + xneighbor389 + ", est.efficiency: " + xneighbor389 / (float) totalEst366);
        System.out.println("Neighbor 390 hits: " + xneighbor390 + ", est.efficiency: " + xneighbor390 / (float) totalEst366);
        System.out.println("Neighbor 399 hits: " + xneighbor399 + ", est.efficiency: " + xneighbor399 / (float) totalEst366);
        System.out.println("channel 336+neighbor+2nd tier neighbor hits: " + (channel366 + neighbor331 + neighbor332 + neighbor352 + neighbor353 + neighbor365 + neighbor367
                + xneighbor297 + xneighbor298 + xneighbor299 + xneighbor320 + xneighbor330 + xneighbor333 + xneighbor354 + xneighbor364 + xneighbor388 + xneighbor389 + xneighbor390 + xneighbor399));
    }
}
