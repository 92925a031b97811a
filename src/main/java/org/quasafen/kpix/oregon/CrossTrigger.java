/*
 * Counts hits and negative-amplitude hits per sensor across a run of records, histograms when
 * negative hits occur, and prints per-sensor ratios at the end. setup builds four groups of nine
 * clouds under /CrossTrigger, nine zeroed running totals and nine CountCaps counters. fill sorts
 * each record's samples, feeds the negative ones to the counter for their sensor, and folds the
 * record's tallies into the totals. finished turns the totals into ratios. setup must run before
 * fill, reset, eventReset or finished, since it creates every list and cloud they use.
 */
package org.quasafen.kpix.oregon;

import hep.aida.IAnalysisFactory;
import hep.aida.ICloud1D;
import hep.aida.IHistogramFactory;
import hep.aida.ITree;

import java.util.ArrayList;
import java.util.List;

import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixSample;

public class CrossTrigger extends KpixAnalysisSet {
    
    /**
     * Each array holds one cloud per sensor, indexed by the sample address 0 to 8.
     */
    private ICloud1D[] _negsPerRecordBySensor;
    private ICloud1D[] _timeOfNegsBySensor;
    private ICloud1D[] _timeOfColNegsBySensor;
    private ICloud1D[] _capCountsPerRecordBySensor;
    /**
     * Number of records passed to fill since setup or the last reset.
     */
    private int numberRecords;
    /**
     * Running per-sensor totals, each a list of nine counts. fill adds to them, reset zeroes them
     * and finished divides them.
     */
    private ArrayList<Integer> totalHits;
    private ArrayList<Integer> totalNegs;
    private ArrayList<Integer> inTimeNegs;
    private ArrayList<Integer> outTimeNegs;
    private ArrayList<Integer> columnWiseNegs;
    /**
     * One hit counter per sensor. fill adds negative hits to it, and only eventReset clears it.
     */
    private ArrayList<CountCaps> capCounts;

    public CrossTrigger() {
        super("Negative hit and capacitance investigator");
    }

    public void setup(ITree tree) {

        IAnalysisFactory af = IAnalysisFactory.create();
        IHistogramFactory hf = af.createHistogramFactory(tree);
        this._negsPerRecordBySensor = new ICloud1D[9];
        this._timeOfNegsBySensor = new ICloud1D[9];
        this._timeOfColNegsBySensor = new ICloud1D[9];
        this._capCountsPerRecordBySensor = new ICloud1D[9];
        // Each group of clouds gets its own subdirectory. The cd before each loop makes
        // createCloud1D place those clouds there, and the final cd returns to /CrossTrigger.
        tree.mkdir("/CrossTrigger");
        tree.cd("/CrossTrigger");
        tree.mkdir("/CrossTrigger/ColumnFilterNegs");
        tree.cd("/CrossTrigger/ColumnFilterNegs");
        for(int j = 0; j < 9; j++) {
            _negsPerRecordBySensor[j] = hf.createCloud1D("column filtered cross triggers per record: sensor " +
                    Integer.toString(j));
        }
        tree.cd("/CrossTrigger");
        tree.mkdir("/CrossTrigger/TimeOfNegs");
        tree.cd("/CrossTrigger/TimeOfNegs");
        for(int j = 0; j < 9; j++) {
            _timeOfNegsBySensor[j] = hf.createCloud1D("time of negative hits per record: sensor " + j);
        }
        tree.cd("/CrossTrigger");
        tree.mkdir("/CrossTrigger/TimeOfColumnFilterNegs");
        tree.cd("/CrossTrigger/TimeOfColumnFilterNegs");
        for(int j = 0; j < 9; j++) {
            _timeOfColNegsBySensor[j] = hf.createCloud1D("time of column filtered negative hits per record: sensor "
                    + j);
        }
        tree.cd("/CrossTrigger");
        tree.mkdir("/CrossTrigger/HitsPerCap");
        tree.cd("/CrossTrigger/HitsPerCap");
        for(int j = 0; j < 9; j++) {
            _capCountsPerRecordBySensor[j] = hf.createCloud1D("number of hits per capacitave event: sensor " + j);
        }
        tree.cd("/CrossTrigger");
        this.numberRecords = 0;
        this.totalHits = new ArrayList<Integer>();
        this.totalNegs = new ArrayList<Integer>();
        this.inTimeNegs = new ArrayList<Integer>();
        this.outTimeNegs = new ArrayList<Integer>();
        this.columnWiseNegs = new ArrayList<Integer>();
        this.capCounts = new ArrayList<CountCaps>();
        // Totals start as nine zeros, so fill and reset can get and set them by index without
        // going out of bounds.
        for(int j = 0; j < 9; j++) {
            totalHits.add(0);
            totalNegs.add(0);
            inTimeNegs.add(0);
            outTimeNegs.add(0);
            columnWiseNegs.add(0);
        }
        this.capCounts.ensureCapacity(9);
        for(int j = 0; j < 9; j++) {
            // One counter per sensor, so capCounts index j matches sensor address j.
            CountCaps capCounter = new CountCaps(3, 0);
            if(capCounter != null) {
                this.capCounts.add(capCounter);
            }
        }
    }

    public void fill(KpixDataRecord record) {

        // Per-record tallies by sensor. They are added to the running totals only after every
        // sample has been processed.
        int[] hits = new int[9];
        int[] negs = new int[9];
        int[] inTime = new int[9];
        int[] outTime = new int[9];
        this.numberRecords = this.numberRecords + 1;
        List<KpixSample> samples = record.getSamples();
        ArrayList<ArrayList<Integer>> negTimes = new ArrayList<ArrayList<Integer>>();
        negTimes.ensureCapacity(9);
        // one slot per sensor, filled lazily
        for(int j = 0; j < 9; j++) {
            negTimes.add(null);
        }
        for(KpixSample sample : samples) {
            // Samples that are null, empty, or flagged as bad event or bad channel are skipped.
            // Temperature and trigger samples are also skipped, and everything else counts as a
            // hit.
            if(sample != null && !sample.isEmpty() && !sample.isBadEvent() && !sample.isBadChannel()) {
                KpixSample.KpixSampleType type = sample.getType();
                if(type != KpixSample.KpixSampleType.TEMPERATURE && type != KpixSample.KpixSampleType.TRIGGER) {
                    // The address is used directly as the sensor index, so it must be 0 to 8 or
                    // the array accesses throw.
                    int sensor = sample.getAddress();
                    hits[sensor]++;
                    if(sample.getAmplitude() < 0){
                        ArrayList<Integer> tempNegs;
                        // A sensor's time list is created on its first negative hit in this record
                        // and stored back with set.
                        if(negTimes.get(sensor) != null) {
                            tempNegs = negTimes.get(sensor);
                        }
                        else {
                            tempNegs = new ArrayList<Integer>();
                        }
                        negs[sensor]++;
                        tempNegs.add(sample.getTime());
                        negTimes.set(sensor, tempNegs);
                        capCounts.get(sensor).addHit(sample);
                        // Negative hits at time 751, 752 or 753 count as in time, and any other
                        // time counts as out of time. For example, a hit at 760 adds to outTime.
                        if(sample.getTime() == 751 || sample.getTime() == 752 || sample.getTime() == 753){
                            inTime[sensor]++;
                        }
                        else {
                            outTime[sensor]++;
                        }
                    }
                }
            }
        }
        // After the sample loop, each sensor's counter computes its counts. Their sum becomes this
        // record's column-filtered negative count for that sensor.
        for(int j = 0; j < 9; j++) {
            capCounts.get(j).calcCounts();
            ArrayList<Integer> tempCounts = capCounts.get(j).getCounts();
            ArrayList<Integer> tempTimes = capCounts.get(j).getTimes();
            int cwn;
            int colNeg = 0;
            for(int tempCount : tempCounts) {
                colNeg = colNeg + tempCount;
            }
            // The totals are set to zero in setup, so the null branch would only take the record's
            // own sum.
            if(columnWiseNegs.get(j) != null) {
                cwn = columnWiseNegs.get(j) + colNeg;
            }
            else {
                cwn = colNeg;
            }
            columnWiseNegs.set(j, cwn);
            // One entry per record per sensor, including zero when no counts were found.
            this._negsPerRecordBySensor[j].fill(colNeg);
            for(int time : tempTimes) {
                this._timeOfColNegsBySensor[j].fill(time);
            }
            // Sensors with no negative hit in this record keep a null slot and add nothing.
            if(negTimes.get(j) != null) {
                for(int time : negTimes.get(j)) {
                    this._timeOfNegsBySensor[j].fill(time);
                }
            }
            // Fills the value k once per count stored at index k. For example, counts [0, 2, 1]
            // fill 1 twice and 2 once.
            for(int k = 0; k < tempCounts.size(); k++){
                for(int l = 0; l < tempCounts.get(k); l++){
                    this._capCountsPerRecordBySensor[j].fill(k);
                }
            }
        }
        // Folds this record's per-sensor tallies into the running totals.
        for(int j = 0; j < 9; j++) {
            this.totalHits.set(j, this.totalHits.get(j) + hits[j]);
            this.totalNegs.set(j, this.totalNegs.get(j) + negs[j]);
            this.inTimeNegs.set(j, this.inTimeNegs.get(j) + inTime[j]);
            this.outTimeNegs.set(j, this.outTimeNegs.get(j) + outTime[j]);
        }
    }
    
    public void eventReset(){
        // fill never clears the counters; this loop is the only place they are reset.
        for(int j = 0; j < 9; j++) {
            capCounts.get(j).reset();
        }
    }

    /**
     * Clears the clouds, the running totals and numberRecords.
     */
    public void reset() {
        // The per-sensor counters are left as they are; eventReset clears those.
        this.numberRecords = 0;
        for(int j = 0; j < 9; j++) {
            this._negsPerRecordBySensor[j].reset();
            this._timeOfNegsBySensor[j].reset();
            this._timeOfColNegsBySensor[j].reset();
            this._capCountsPerRecordBySensor[j].reset();
            this.totalHits.set(j, 0);
            this.totalNegs.set(j, 0);
            this.inTimeNegs.set(j, 0);
            this.outTimeNegs.set(j, 0);
            this.columnWiseNegs.set(j, 0);
        }
    }

    public void finished() {
        double[] negsPerHits = new double[9];
        double[] colNegsPerNegs = new double[9];
        double[] inTimeNegsPerNegs = new double[9];
        double[] outTimeNegsPerNegs = new double[9];
        System.out.println("\tnegs/hits,\tcolNegs/negs,\tinTimeNegs/negs,\toutTimeNegs/negs");
        for(int j = 0; j < 9; j++) {
            // Each ratio uses floating-point division, so 30 negatives out of 600 hits gives 0.05.
            // A sensor with a zero divisor prints NaN or infinity instead of throwing.
            negsPerHits[j] = (double) totalNegs.get(j) / totalHits.get(j);
            colNegsPerNegs[j] = (double) columnWiseNegs.get(j) / totalNegs.get(j);
            inTimeNegsPerNegs[j] = (double) inTimeNegs.get(j) / totalNegs.get(j);
            outTimeNegsPerNegs[j] = (double) outTimeNegs.get(j) / totalNegs.get(j);
            System.out.println("sensor:" + j + " :" + negsPerHits[j] + ", " + colNegsPerNegs[j] + ", " +
                    inTimeNegsPerNegs[j] + ", " + outTimeNegsPerNegs[j]);
        }
    }
}
