/*
 * Collects, for each KPiX data record, how many samples fire on each of nine sensors and how much
 * amplitude they carry, and turns the per-record tallies into per-sensor distributions and then
 * into mean-versus-layer profiles. setup builds every AIDA cloud under /MeanHits in the given tree
 * and has to run before fill, reset or finished, because those methods dereference the cloud
 * fields it assigns. fill runs once per record. It tallies hits and summed amplitude per sensor
 * into local arrays, splitting them by sign, by six charge floors and by whether the sample time
 * falls in the in-time window, and then pushes the non-zero tallies into the 1D clouds. finished
 * reads each 1D cloud's mean into the matching 2D cloud and prints the record counters. reset
 * empties every cloud and both counters.
 */
package org.quasafen.kpix.oregon;

import hep.aida.IAnalysisFactory;
import hep.aida.ICloud1D;
import hep.aida.ICloud2D;
import hep.aida.IHistogramFactory;
import hep.aida.ITree;

import java.util.List;

import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixSample;

/**
 * Overrides the setup, fill, eventReset, reset and finished hooks of KpixAnalysisSet; the label
 * passed to super is the only state set at construction.
 */
public class MeanHits extends KpixAnalysisSet {

        /**
         * All-time per-sensor 1D clouds, indexed by sample address 0..8. Each receives at most one
         * entry per record per sensor, holding that record's tally, and only when the tally is
         * non-zero. The floor variants count only samples whose amplitude is strictly above their
         * floor.
         */
        private ICloud1D[] _hitsPerLayer;
        private ICloud1D[] _negHitsPerLayer;
        private ICloud1D[] _posHitsPerLayer;
        private ICloud1D[] _negToPosHitsPerLayer;
        private ICloud1D[] _energyPerRecordByLayer;
        private ICloud1D[] _negPerRecordByLayer;
        private ICloud1D[] _posPerRecordByLayer;
        private ICloud1D[] _negToPosPerRecordByLayer;
        private ICloud1D[] _floorqfCHitsPerLayer;
        private ICloud1D[] _floorqfCEnergyPerRecordByLayer;
        private ICloud1D[] _floorhfCHitsPerLayer;
        private ICloud1D[] _floorhfCEnergyPerRecordByLayer;
        private ICloud1D[] _floor1fCHitsPerLayer;
        private ICloud1D[] _floor1fCEnergyPerRecordByLayer;
        private ICloud1D[] _floor2fCHitsPerLayer;
        private ICloud1D[] _floor2fCEnergyPerRecordByLayer;
        private ICloud1D[] _floor3fCHitsPerLayer;
        private ICloud1D[] _floor3fCEnergyPerRecordByLayer;
        private ICloud1D[] _floor4fCHitsPerLayer;
        private ICloud1D[] _floor4fCEnergyPerRecordByLayer;
        
        /**
         * In-time counterparts of the arrays above, fed only from samples whose time is 751, 752
         * or 753. setup, fill and reset handle each all-time/in-time pair side by side, so a new
         * quantity needs a field here, a creation loop in setup, a fill branch and a reset call,
         * or reset and finished will hit a null.
         */
        private ICloud1D[] _hitsPerLayerInTime;
        private ICloud1D[] _negHitsPerLayerInTime;
        private ICloud1D[] _posHitsPerLayerInTime;
        private ICloud1D[] _negToPosHitsPerLayerInTime;
        private ICloud1D[] _energyPerRecordByLayerInTime;
        private ICloud1D[] _negPerRecordByLayerInTime;
        private ICloud1D[] _posPerRecordByLayerInTime;
        private ICloud1D[] _negToPosPerRecordByLayerInTime;
        private ICloud1D[] _floorqfCHitsPerLayerInTime;
        private ICloud1D[] _floorqfCEnergyPerRecordByLayerInTime;
        private ICloud1D[] _floorhfCHitsPerLayerInTime;
        private ICloud1D[] _floorhfCEnergyPerRecordByLayerInTime;
        private ICloud1D[] _floor1fCHitsPerLayerInTime;
        private ICloud1D[] _floor1fCEnergyPerRecordByLayerInTime;
        private ICloud1D[] _floor2fCHitsPerLayerInTime;
        private ICloud1D[] _floor2fCEnergyPerRecordByLayerInTime;
        private ICloud1D[] _floor3fCHitsPerLayerInTime;
        private ICloud1D[] _floor3fCEnergyPerRecordByLayerInTime;
        private ICloud1D[] _floor4fCHitsPerLayerInTime;
        private ICloud1D[] _floor4fCEnergyPerRecordByLayerInTime;
        
        /**
         * 2D clouds filled only in finished: x is the plot position 0..8 and y is the mean of the
         * matching 1D cloud for sensor 8 - x. They stay empty until finished runs.
         */
        private ICloud2D _hitsVsLayer;
        private ICloud2D _energyVsLayer;
        private ICloud2D _floorqfCHitsVsLayer;
        private ICloud2D _floorqfCEnergyVsLayer;
        private ICloud2D _floorhfCHitsVsLayer;
        private ICloud2D _floorhfCEnergyVsLayer;
        private ICloud2D _floor1fCHitsVsLayer;
        private ICloud2D _floor1fCEnergyVsLayer;
        private ICloud2D _floor2fCHitsVsLayer;
        private ICloud2D _floor2fCEnergyVsLayer;
        private ICloud2D _floor3fCHitsVsLayer;
        private ICloud2D _floor3fCEnergyVsLayer;
        private ICloud2D _floor4fCHitsVsLayer;
        private ICloud2D _floor4fCEnergyVsLayer;
                
        /**
         * In-time counterparts of the 2D clouds above, filled the same way from the in-time 1D
         * clouds.
         */
        private ICloud2D _hitsVsLayerInTime;
        private ICloud2D _energyVsLayerInTime;
        private ICloud2D _floorqfCHitsVsLayerInTime;
        private ICloud2D _floorqfCEnergyVsLayerInTime;
        private ICloud2D _floorhfCHitsVsLayerInTime;
        private ICloud2D _floorhfCEnergyVsLayerInTime;
        private ICloud2D _floor1fCHitsVsLayerInTime;
        private ICloud2D _floor1fCEnergyVsLayerInTime;
        private ICloud2D _floor2fCHitsVsLayerInTime;
        private ICloud2D _floor2fCEnergyVsLayerInTime;
        private ICloud2D _floor3fCHitsVsLayerInTime;
        private ICloud2D _floor3fCEnergyVsLayerInTime;
        private ICloud2D _floor4fCHitsVsLayerInTime;
        private ICloud2D _floor4fCEnergyVsLayerInTime;
        
        /**
         * Largest amplitude seen so far across all records. It starts at 0, so non-positive
         * amplitudes never update it, and reset leaves it as it is; after a reset only values
         * above the earlier maximum get printed.
         */
        private double mega_max = 0;
        
        /**
         * Whole-record ratios of summed negative to summed positive amplitude over all sensors,
         * one from all kept samples and one from in-time samples only.
         */
        private ICloud1D _negToPosPerRecordAll;
        private ICloud1D _negToPosPerRecordInTime;
        
        /**
         * Number of fill calls since setup or the last reset. It is incremented at the top of
         * fill, before the running average divides by it, so it is at least 1 there and that
         * division never sees zero.
         */
        private int recordCount;
        /**
         * Records whose total amplitude over all kept samples is below 500e-15, which includes
         * records whose total is zero or negative.
         */
        private int lowChargeRecCount;
        /**
         * Running mean of each record's total amplitude, updated in fill. reset does not clear it,
         * but the next fill then runs with recordCount 1, which multiplies the old value by zero,
         * so the mean restarts from that record.
         */
        private double averageCharge;

        /**
         * Passes the display label to the base class; the clouds are built later in setup, not
         * here.
         */
        public MeanHits() {
                super("Mean Hits Per Layer");
        }
        
        /**
         * Creates every cloud in the given tree. Each createCloud call lands in the tree's current
         * directory, so every group is preceded by a mkdir and a cd into its folder, and moving a
         * create call past the next cd would put the cloud in the wrong folder. The three counters
         * are zeroed here; reset later zeroes only two of them.
         */
        @Override
        public void setup(ITree tree) {
        
                recordCount = 0;
                lowChargeRecCount = 0;
                averageCharge = 0.0d;
        
                // A fresh analysis factory supplies a histogram factory bound to this tree, so
                // every cloud it creates is stored in tree.
                IAnalysisFactory af = IAnalysisFactory.create();
                IHistogramFactory hf = af.createHistogramFactory(tree);

                //First trees and 2D clouds
                tree.mkdir("/MeanHits");
                // Both directory levels are made before the cd into plots. The 14 all-time and 14
                // in-time 2D clouds below all sit together in /MeanHits/plots.
                tree.mkdir("/MeanHits/plots");        
                tree.cd("/MeanHits/plots");
        
                // The plot clouds are only named here; finished is the one method that fills them.
                _hitsVsLayer = hf.createCloud2D("mean hits vs layer");
                _energyVsLayer = hf.createCloud2D("mean energy vs layer");
                _floorqfCHitsVsLayer = hf.createCloud2D("floorqfC mean hits vs layer");
                _floorqfCEnergyVsLayer = hf.createCloud2D("floorqfC mean energy vs layer");
                _floorhfCHitsVsLayer = hf.createCloud2D("floorhfC mean hits vs layer");
                _floorhfCEnergyVsLayer = hf.createCloud2D("floorhfC mean energy vs layer");
                _floor1fCHitsVsLayer = hf.createCloud2D("floor1fC mean hits vs layer");
                _floor1fCEnergyVsLayer = hf.createCloud2D("floor1fC mean energy vs layer");
                _floor2fCHitsVsLayer = hf.createCloud2D("floor2fC mean hits vs layer");
                _floor2fCEnergyVsLayer = hf.createCloud2D("floor2fC mean energy vs layer");
                _floor3fCHitsVsLayer = hf.createCloud2D("floor3fC mean hits vs layer");
                _floor3fCEnergyVsLayer = hf.createCloud2D("floor3fC mean energy vs layer");
                _floor4fCHitsVsLayer = hf.createCloud2D("floor4fC mean hits vs layer");
                _floor4fCEnergyVsLayer = hf.createCloud2D("floor4fC mean energy vs layer");
                
                _hitsVsLayerInTime = hf.createCloud2D("in time mean hits vs layer");
                _energyVsLayerInTime = hf.createCloud2D("in time mean energy vs layer");
                _floorqfCHitsVsLayerInTime = hf.createCloud2D("in time 2 fC floorqfC mean hits vs layer");
                _floorqfCEnergyVsLayerInTime = hf.createCloud2D("in time 2 fC floorqfC mean energy vs layer");
                _floorhfCHitsVsLayerInTime = hf.createCloud2D("in time 2 fC floorhfC mean hits vs layer");
                _floorhfCEnergyVsLayerInTime = hf.createCloud2D("in time 2 fC floorhfC mean energy vs layer");
                _floor1fCHitsVsLayerInTime = hf.createCloud2D("in time 2 fC floor1fC mean hits vs layer");
                _floor1fCEnergyVsLayerInTime = hf.createCloud2D("in time 2 fC floor1fC mean energy vs layer");
                _floor2fCHitsVsLayerInTime = hf.createCloud2D("in time 2 fC floor2fC mean hits vs layer");
                _floor2fCEnergyVsLayerInTime = hf.createCloud2D("in time 2 fC floor2fC mean energy vs layer");
                _floor3fCHitsVsLayerInTime = hf.createCloud2D("in time 2 fC floor3fC mean hits vs layer");
                _floor3fCEnergyVsLayerInTime = hf.createCloud2D("in time 2 fC floor3fC mean energy vs layer");
                _floor4fCHitsVsLayerInTime = hf.createCloud2D("in time 2 fC floor4fC mean hits vs layer");
                _floor4fCEnergyVsLayerInTime = hf.createCloud2D("in time 2 fC floor4fC mean energy vs layer");
                
                //1D clouds created here
                tree.cd("/MeanHits");
                // Per-sensor clouds built from all samples go under MeanHitsAll, one subfolder per
                // quantity. Each loop creates nine clouds whose names end with the array index, so
                // array index j and "sensor: j" in the name always match.
                tree.mkdir("/MeanHits/MeanHitsAll");
                tree.mkdir("/MeanHits/MeanHitsAll/HitsPerLayer");        
                tree.cd("/MeanHits/MeanHitsAll/HitsPerLayer");
                
                // The size 9 fixes the sensor range. fill indexes 9-element arrays with the sample
                // address, so any address outside 0..8 throws ArrayIndexOutOfBoundsException
                // during that record.
                _hitsPerLayer = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _hitsPerLayer[j] = hf.createCloud1D("hits per layer. sensor: "+j);
                }
                
                // Each group begins by returning to the MeanHitsAll folder. Because mkdir and cd
                // use absolute paths, the folder each group lands in comes from those paths, not
                // from the preceding cd.
                tree.cd("/MeanHits/MeanHitsAll");
                tree.mkdir("/MeanHits/MeanHitsAll/FloorHitsPerLayer");        
                tree.cd("/MeanHits/MeanHitsAll/FloorHitsPerLayer");
                
                // The six floor arrays share one folder and one loop. All six get clouds for the
                // same nine indices, which fill and reset rely on when they walk j from 0 to 8.
                _floorqfCHitsPerLayer = new ICloud1D[9];
                _floorhfCHitsPerLayer = new ICloud1D[9];
                _floor1fCHitsPerLayer = new ICloud1D[9];
                _floor2fCHitsPerLayer = new ICloud1D[9];
                _floor3fCHitsPerLayer = new ICloud1D[9];
                _floor4fCHitsPerLayer = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _floorqfCHitsPerLayer[j] = hf.createCloud1D("floor of qfC hits per layer. sensor: "+j);
                        _floorhfCHitsPerLayer[j] = hf.createCloud1D("floor of hfC hits per layer. sensor: "+j);
                        _floor1fCHitsPerLayer[j] = hf.createCloud1D("floor of 1fC hits per layer. sensor: "+j);
                        _floor2fCHitsPerLayer[j] = hf.createCloud1D("floor of 2fC hits per layer. sensor: "+j);
                        _floor3fCHitsPerLayer[j] = hf.createCloud1D("floor of 3fC hits per layer. sensor: "+j);
                        _floor4fCHitsPerLayer[j] = hf.createCloud1D("floor of 4fC hits per layer. sensor: "+j);
                }
                
                tree.cd("/MeanHits/MeanHitsAll");
                tree.mkdir("/MeanHits/MeanHitsAll/NegHitsPerLayer");        
                tree.cd("/MeanHits/MeanHitsAll/NegHitsPerLayer");
                
                // Count of samples per record with amplitude below zero on that sensor;
                // zero-amplitude samples are counted neither here nor in the positive clouds.
                _negHitsPerLayer = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _negHitsPerLayer[j] = hf.createCloud1D("neg hits per layer. sensor: "+j);
                }
                
                tree.cd("/MeanHits/MeanHitsAll");
                tree.mkdir("/MeanHits/MeanHitsAll/PosHitsPerLayer");        
                tree.cd("/MeanHits/MeanHitsAll/PosHitsPerLayer");

                // Count of samples per record with amplitude above zero on that sensor.
                _posHitsPerLayer = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _posHitsPerLayer[j] = hf.createCloud1D("pos hits per layer. sensor: "+j);
                }
                
                tree.cd("/MeanHits/MeanHitsAll");
                tree.mkdir("/MeanHits/MeanHitsAll/NegToPosHitsPerLayer");        
                tree.cd("/MeanHits/MeanHitsAll/NegToPosHitsPerLayer");

                // Per-record ratio of negative to positive hit counts for that sensor. For
                // example, 3 negative and 6 positive hits give 0.5.
                _negToPosHitsPerLayer = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _negToPosHitsPerLayer[j] = hf.createCloud1D("neg to pos hits per layer. sensor: "+j);
                }
                
                
                tree.cd("/MeanHits/MeanHitsAll");
                tree.mkdir("/MeanHits/MeanHitsAll/EnergyPerRecordByLayer");        
                tree.cd("/MeanHits/MeanHitsAll/EnergyPerRecordByLayer");

                // These energy clouds hold one summed amplitude per sensor per record, not
                // single-sample amplitudes, so their spread is the spread of record sums.
                _energyPerRecordByLayer = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _energyPerRecordByLayer[j] = hf.createCloud1D("energy per record. sensor: "+j);
                }
                
                tree.cd("/MeanHits/MeanHitsAll");
                tree.mkdir("/MeanHits/MeanHitsAll/FloorEnergyPerRecordByLayer");        
                tree.cd("/MeanHits/MeanHitsAll/FloorEnergyPerRecordByLayer");

                // Floor energy sums include only the amplitudes of samples above each floor, so
                // for a sensor the 4fC sum covers a subset of the samples in the 3fC sum, and so
                // on down.
                _floorqfCEnergyPerRecordByLayer = new ICloud1D[9];
                _floorhfCEnergyPerRecordByLayer = new ICloud1D[9];
                _floor1fCEnergyPerRecordByLayer = new ICloud1D[9];
                _floor2fCEnergyPerRecordByLayer = new ICloud1D[9];
                _floor3fCEnergyPerRecordByLayer = new ICloud1D[9];
                _floor4fCEnergyPerRecordByLayer = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _floorqfCEnergyPerRecordByLayer[j] = hf.createCloud1D("floor of qfC energy per record. sensor: "+j);
                        _floorhfCEnergyPerRecordByLayer[j] = hf.createCloud1D("floor of hfC energy per record. sensor: "+j);
                        _floor1fCEnergyPerRecordByLayer[j] = hf.createCloud1D("floor of 1fC energy per record. sensor: "+j);
                        _floor2fCEnergyPerRecordByLayer[j] = hf.createCloud1D("floor of 2fC energy per record. sensor: "+j);
                        _floor3fCEnergyPerRecordByLayer[j] = hf.createCloud1D("floor of 3fC energy per record. sensor: "+j);
                        _floor4fCEnergyPerRecordByLayer[j] = hf.createCloud1D("floor of 4fC energy per record. sensor: "+j);
                }
                
                tree.cd("/MeanHits/MeanHitsAll");
                tree.mkdir("/MeanHits/MeanHitsAll/NegPerRecordByLayer");        
                tree.cd("/MeanHits/MeanHitsAll/NegPerRecordByLayer");

                // Negative sums are stored as magnitudes, because fill passes Math.abs of the
                // summed negative amplitude.
                _negPerRecordByLayer = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _negPerRecordByLayer[j] = hf.createCloud1D("neg energy per record. sensor: "+j);
                }
                
                tree.cd("/MeanHits/MeanHitsAll");
                tree.mkdir("/MeanHits/MeanHitsAll/PosPerRecordByLayer");        
                tree.cd("/MeanHits/MeanHitsAll/PosPerRecordByLayer");

                _posPerRecordByLayer = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _posPerRecordByLayer[j] = hf.createCloud1D("pos energy per record. sensor: "+j);
                }
                
                tree.cd("/MeanHits/MeanHitsAll");
                tree.mkdir("/MeanHits/MeanHitsAll/NegToPosPerRecordByLayer");        
                tree.cd("/MeanHits/MeanHitsAll/NegToPosPerRecordByLayer");

                // Per-record ratio of the magnitude of the summed negative amplitude to the summed
                // positive amplitude for one sensor. fill adds an entry only when both sums are
                // non-zero.
                _negToPosPerRecordByLayer = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _negToPosPerRecordByLayer[j] = hf.createCloud1D("neg to pos energy ratio per record. sensor: "+j);
                }
                
                // The whole-record all-time ratio cloud sits directly in MeanHitsAll, beside the
                // per-quantity folders.
                tree.cd("/MeanHits/MeanHitsAll");
                _negToPosPerRecordAll = hf.createCloud1D("all layers neg to pos, all times");
                
                
                tree.cd("/MeanHits");
                // The in-time branch repeats the MeanHitsAll layout folder by folder, so each
                // all-time cloud has an in-time twin at the matching path.
                tree.mkdir("/MeanHits/MeanHitsInTime");
                tree.mkdir("/MeanHits/MeanHitsInTime/HitsPerLayer");        
                tree.cd("/MeanHits/MeanHitsInTime/HitsPerLayer");
                
                // Same nine-cloud layout as the all-time hit counts, filled only from samples
                // inside the time window.
                _hitsPerLayerInTime = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _hitsPerLayerInTime[j] = hf.createCloud1D("hitsInTime per layer. sensor: "+j);
                }
                
                tree.cd("/MeanHits/MeanHitsInTime");
                tree.mkdir("/MeanHits/MeanHitsInTime/FloorHitsPerLayer");        
                tree.cd("/MeanHits/MeanHitsInTime/FloorHitsPerLayer");
                
                // In-time floor counts, with the same nested floors as the all-time ones.
                _floorqfCHitsPerLayerInTime = new ICloud1D[9];
                _floorhfCHitsPerLayerInTime = new ICloud1D[9];
                _floor1fCHitsPerLayerInTime = new ICloud1D[9];
                _floor2fCHitsPerLayerInTime = new ICloud1D[9];
                _floor3fCHitsPerLayerInTime = new ICloud1D[9];
                _floor4fCHitsPerLayerInTime = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _floorqfCHitsPerLayerInTime[j] = hf.createCloud1D("floor of qfC hitsInTime per layer. sensor: "+j);
                        _floorhfCHitsPerLayerInTime[j] = hf.createCloud1D("floor of hfC hitsInTime per layer. sensor: "+j);
                        _floor1fCHitsPerLayerInTime[j] = hf.createCloud1D("floor of 1fC hitsInTime per layer. sensor: "+j);
                        _floor2fCHitsPerLayerInTime[j] = hf.createCloud1D("floor of 2fC hitsInTime per layer. sensor: "+j);
                        _floor3fCHitsPerLayerInTime[j] = hf.createCloud1D("floor of 3fC hitsInTime per layer. sensor: "+j);
                        _floor4fCHitsPerLayerInTime[j] = hf.createCloud1D("floor of 4fC hitsInTime per layer. sensor: "+j);
                }
                
                // The absolute paths passed to mkdir and cd decide where these clouds are stored,
                // so they end up under MeanHitsInTime/NegHitsPerLayer.
                tree.cd("/MeanHits/MeanHitsAll");
                tree.mkdir("/MeanHits/MeanHitsInTime/NegHitsPerLayer");        
                tree.cd("/MeanHits/MeanHitsInTime/NegHitsPerLayer");
                
                _negHitsPerLayerInTime = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _negHitsPerLayerInTime[j] = hf.createCloud1D("neg hitsInTime per layer. sensor: "+j);
                }
                
                tree.cd("/MeanHits/MeanHitsInTime");
                tree.mkdir("/MeanHits/MeanHitsInTime/PosHitsPerLayer");        
                tree.cd("/MeanHits/MeanHitsInTime/PosHitsPerLayer");
        
                _posHitsPerLayerInTime = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _posHitsPerLayerInTime[j] = hf.createCloud1D("pos hitsInTime per layer. sensor: "+j);
                }
                
                tree.cd("/MeanHits/MeanHitsInTime");
                tree.mkdir("/MeanHits/MeanHitsInTime/NegToPosHitsPerLayer");        
                tree.cd("/MeanHits/MeanHitsInTime/NegToPosHitsPerLayer");

                _negToPosHitsPerLayerInTime = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _negToPosHitsPerLayerInTime[j] = hf.createCloud1D("neg to pos hitsInTime per layer. sensor: "+j);
                }
                
                tree.cd("/MeanHits/MeanHitsInTime");
                tree.mkdir("/MeanHits/MeanHitsInTime/EnergyPerRecordByLayer");        
                tree.cd("/MeanHits/MeanHitsInTime/EnergyPerRecordByLayer");

                // In-time summed amplitude per sensor per record.
                _energyPerRecordByLayerInTime = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _energyPerRecordByLayerInTime[j] = hf.createCloud1D("energyInTime per record. sensor: "+j);
                }
                
                tree.cd("/MeanHits/MeanHitsInTime");
                tree.mkdir("/MeanHits/MeanHitsInTime/FloorEnergyPerRecordByLayer");        
                tree.cd("/MeanHits/MeanHitsInTime/FloorEnergyPerRecordByLayer");

                // In-time floor energy sums, nested in the same way as the all-time floor sums.
                _floorqfCEnergyPerRecordByLayerInTime = new ICloud1D[9];
                _floorhfCEnergyPerRecordByLayerInTime = new ICloud1D[9];
                _floor1fCEnergyPerRecordByLayerInTime = new ICloud1D[9];
                _floor2fCEnergyPerRecordByLayerInTime = new ICloud1D[9];
                _floor3fCEnergyPerRecordByLayerInTime = new ICloud1D[9];
                _floor4fCEnergyPerRecordByLayerInTime = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _floorqfCEnergyPerRecordByLayerInTime[j] = hf.createCloud1D("floor of qfC energyInTime per record. sensor: "+j);
                        _floorhfCEnergyPerRecordByLayerInTime[j] = hf.createCloud1D("floor of hfC energyInTime per record. sensor: "+j);
                        _floor1fCEnergyPerRecordByLayerInTime[j] = hf.createCloud1D("floor of 1fC energyInTime per record. sensor: "+j);
                        _floor2fCEnergyPerRecordByLayerInTime[j] = hf.createCloud1D("floor of 2fC energyInTime per record. sensor: "+j);
                        _floor3fCEnergyPerRecordByLayerInTime[j] = hf.createCloud1D("floor of 3fC energyInTime per record. sensor: "+j);
                        _floor4fCEnergyPerRecordByLayerInTime[j] = hf.createCloud1D("floor of 4fC energyInTime per record. sensor: "+j);
                }
                
                tree.cd("/MeanHits/MeanHitsInTime");
                tree.mkdir("/MeanHits/MeanHitsInTime/NegPerRecordByLayer");        
                tree.cd("/MeanHits/MeanHitsInTime/NegPerRecordByLayer");

                // In-time negative sums, stored as magnitudes like their all-time counterparts.
                _negPerRecordByLayerInTime = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _negPerRecordByLayerInTime[j] = hf.createCloud1D("neg energyInTime per record. sensor: "+j);
                }
                
                tree.cd("/MeanHits/MeanHitsInTime");
                tree.mkdir("/MeanHits/MeanHitsInTime/PosPerRecordByLayer");        
                tree.cd("/MeanHits/MeanHitsInTime/PosPerRecordByLayer");

                _posPerRecordByLayerInTime = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _posPerRecordByLayerInTime[j] = hf.createCloud1D("pos energyInTime per record. sensor: "+j);
                }
                
                tree.cd("/MeanHits/MeanHitsInTime");
                tree.mkdir("/MeanHits/MeanHitsInTime/NegToPosPerRecordByLayer");        
                tree.cd("/MeanHits/MeanHitsInTime/NegToPosPerRecordByLayer");

                // In-time per-sensor amplitude ratios; like the all-time ones, they get an entry
                // only when both sums are non-zero.
                _negToPosPerRecordByLayerInTime = new ICloud1D[9];
                for (int j=0; j<9; j++) {
                        _negToPosPerRecordByLayerInTime[j] = hf.createCloud1D("neg to pos energyInTime ratio per record. sensor: "+j);
                }
                
                tree.cd("/MeanHits/MeanHitsInTime");
                // The whole-record in-time ratio cloud sits directly in MeanHitsInTime.
                _negToPosPerRecordInTime = hf.createCloud1D("full sensor neg to pos energy, in time");

        }

        /**
         * Handles one record in three passes. The sample loop tallies into fresh local arrays, the
         * record total then updates the running average and the low-charge count, and finally the
         * per-sensor and whole-record tallies are pushed into the clouds. The locals are allocated
         * on every call, so nothing carries over from one record to the next, and eventReset has
         * nothing to clear.
         */
        @Override
        public void fill(KpixDataRecord data) {
                
                //increment the counter
                recordCount++;
                // allocate element arrays to keep track of the fired elements either in time or not
                // in time meaning within the threshold timestamps
                int[] hitsBySensor = new int[9];
                // Floor tallies are cumulative. A sample counted at a higher floor is also counted
                // at every lower one, so for each sensor the 4fC count is never above the 3fC
                // count, and so on down to qfC, which in turn never exceeds hitsBySensor.
                int[] floorqfCHitsBySensor = new int[9];
                int[] floorhfCHitsBySensor = new int[9];
                int[] floor1fCHitsBySensor = new int[9];
                int[] floor2fCHitsBySensor = new int[9];
                int[] floor3fCHitsBySensor = new int[9];
                int[] floor4fCHitsBySensor = new int[9];
                // Sign split: amplitude below zero goes to neg, above zero goes to pos, and
                // exactly zero goes to neither, though it still counts in hitsBySensor and the
                // floor-free totals.
                int[] negHitsBySensor = new int[9];
                int[] posHitsBySensor = new int[9];
                double[] energyByLayer = new double[9];
                double[] floorqfCEnergyByLayer = new double[9];
                double[] floorhfCEnergyByLayer = new double[9];
                double[] floor1fCEnergyByLayer = new double[9];
                double[] floor2fCEnergyByLayer = new double[9];
                double[] floor3fCEnergyByLayer = new double[9];
                double[] floor4fCEnergyByLayer = new double[9];
                double[] negEnergyByLayer = new double[9];
                double[] posEnergyByLayer = new double[9];
                // Sum of amplitude over every kept sample on all sensors, used for the running
                // average and the low-charge test.
                double totalCharge = 0.0d;
                // The in-time tallies mirror the arrays above but take only samples whose time is
                // 751, 752 or 753. Each in-time count is therefore at most its all-time count.
                int[] hitsBySensorInTime = new int[9];
                int[] floorqfCHitsBySensorInTime = new int[9];
                int[] floorhfCHitsBySensorInTime = new int[9];
                int[] floor1fCHitsBySensorInTime = new int[9];
                int[] floor2fCHitsBySensorInTime = new int[9];
                int[] floor3fCHitsBySensorInTime = new int[9];
                int[] floor4fCHitsBySensorInTime = new int[9];
                int[] negHitsBySensorInTime = new int[9];
                int[] posHitsBySensorInTime = new int[9];
                double[] energyByLayerInTime = new double[9];
                double[] floorqfCEnergyByLayerInTime = new double[9];
                double[] floorhfCEnergyByLayerInTime = new double[9];
                double[] floor1fCEnergyByLayerInTime = new double[9];
                double[] floor2fCEnergyByLayerInTime = new double[9];
                double[] floor3fCEnergyByLayerInTime = new double[9];
                double[] floor4fCEnergyByLayerInTime = new double[9];
                double[] negEnergyByLayerInTime = new double[9];
                double[] posEnergyByLayerInTime = new double[9];
                double totalChargeInTime = 0.0d;

                
                //setup the data stream
                List<KpixSample> samples = data.getSamples();
        
                //loop over all the samples in the record
                for (int index = 0; index < samples.size(); index++) {
                        
                        //just to make this easier read
                        KpixSample s = samples.get(index);
                
                        //(samples can be null)
                        if (s != null && !s.isEmpty() && !s.isBadEvent() && !s.isBadChannel()) {
                                // Samples that reach here are non-null and not flagged empty, bad
                                // event or bad channel; the null check comes first because the
                                // sample list can hold null entries.
                                KpixSample.KpixSampleType type = s.getType();
                             
                                // Temperature and trigger samples are skipped before the channel
                                // test and never enter any tally or total.
                                if (type == KpixSample.KpixSampleType.TEMPERATURE || type == KpixSample.KpixSampleType.TRIGGER) {
                                   continue;
                                }  
                     
                                //ignore these channels
                                int channel = s.getChannel();
                                // Samples on these five channel numbers are dropped from every
                                // tally, including the total used for the average and the
                                // low-charge count.
                                if (channel == 54 || channel == 41 || channel == 983 || channel == 55 || channel == 982) {
                                        continue;
                                } else {
                     
                                        //sample data
                                        int sensor = s.getAddress();  //get the layer#
                                        
                                        // The address read just above selects the slot in every
                                        // 9-element array below. A value outside 0..8 throws
                                        // ArrayIndexOutOfBoundsException on the first increment
                                        // and aborts this record.
                                        double energy = s.getAmplitude();  //in kpix the 'amplitude' is charge
                     
                                        // Prints each new running maximum of amplitude to standard
                                        // output. Because mega_max starts at 0, the first positive
                                        // amplitude always prints; a value equal to the current
                                        // maximum does not.
                                        if (energy > mega_max) {
                                                mega_max = energy;
                                                System.out.println(mega_max);
                                        }
                                        
                                        //********
                                        //all files
                                        //********
                                        hitsBySensor[sensor]++;  //population of the hitsBySensor array
                                        // The total includes every kept sample, negative
                                        // amplitudes among them, so it can end up below zero, and
                                        // such a record counts as low-charge.
                                        totalCharge = totalCharge + energy;
                                        energyByLayer[sensor] += energy; //population of the energyByLayer array
                                        // Six independent ifs rather than an else-if chain, so a
                                        // sample passes every floor below its amplitude. For
                                        // example, an amplitude of 2.5e-15 is added to the qfC,
                                        // hfC, 1fC and 2fC tallies but not to 3fC or 4fC. The
                                        // tests are strict, so an amplitude exactly equal to a
                                        // floor is left out of that floor, and negative amplitudes
                                        // pass none.
                                        if (energy > (0.25 * Math.pow(10,-15))) {
                                                floorqfCHitsBySensor[sensor]++; 
                                                floorqfCEnergyByLayer[sensor] += energy;
                                        }
                                        if (energy > (0.5 * Math.pow(10,-15))) {
                                                floorhfCHitsBySensor[sensor]++; 
                                                floorhfCEnergyByLayer[sensor] += energy;
                                        }
                                        if (energy > Math.pow(10,-15)) {
                                                floor1fCHitsBySensor[sensor]++; 
                                                floor1fCEnergyByLayer[sensor] += energy;
                                        }
                                        if (energy > (2.0 * Math.pow(10,-15))) {
                                                floor2fCHitsBySensor[sensor]++; 
                                                floor2fCEnergyByLayer[sensor] += energy;
                                        }
                                        if (energy > (3.0 * Math.pow(10,-15))) {
                                                floor3fCHitsBySensor[sensor]++; 
                                                floor3fCEnergyByLayer[sensor] += energy;
                                        }
                                        if (energy > (4.0 * Math.pow(10,-15))) {
                                                floor4fCHitsBySensor[sensor]++; 
                                                floor4fCEnergyByLayer[sensor] += energy;
                                        }
                                        
                                        // In-time means the sample time is exactly 751, 752 or
                                        // 753. This block repeats the all-time hit, energy, total
                                        // and floor tallies for those samples only, using the same
                                        // strict nested floors.
                                        if (s.getTime() == 751 || s.getTime() == 752 || s.getTime() == 753) {
                                                energyByLayerInTime[sensor] += energy; //population of the energyByLayer array
                                                hitsBySensorInTime[sensor]++;  //population of the hitsBySensor array
                                                totalChargeInTime += energy;
                                                if (energy > (0.25 * Math.pow(10,-15))) {
                                                        floorqfCHitsBySensorInTime[sensor]++; 
                                                        floorqfCEnergyByLayerInTime[sensor] += energy;
                                                }
                                                if (energy > (0.5 * Math.pow(10,-15))) {
                                                        floorhfCHitsBySensorInTime[sensor]++; 
                                                        floorhfCEnergyByLayerInTime[sensor] += energy;
                                                }
                                                if (energy > Math.pow(10,-15)) {
                                                        floor1fCHitsBySensorInTime[sensor]++; 
                                                        floor1fCEnergyByLayerInTime[sensor] += energy;
                                                }
                                                if (energy > (2.0 * Math.pow(10,-15))) {
                                                        floor2fCHitsBySensorInTime[sensor]++; 
                                                        floor2fCEnergyByLayerInTime[sensor] += energy;
                                                }
                                                if (energy > (3.0 * Math.pow(10,-15))) {
                                                        floor3fCHitsBySensorInTime[sensor]++; 
                                                        floor3fCEnergyByLayerInTime[sensor] += energy;
                                                }
                                                if (energy > (4.0 * Math.pow(10,-15))) {
                                                        floor4fCHitsBySensorInTime[sensor]++; 
                                                        floor4fCEnergyByLayerInTime[sensor] += energy;
                                                } 
                                        }
                                        // The sign split is done for all samples and then, inside
                                        // each branch, again for in-time samples using the same
                                        // three time values. Amplitude zero takes neither branch.
                                        if (energy < 0) {
                                                negHitsBySensor[sensor]++;
                                                negEnergyByLayer[sensor] += energy;
                                                if (s.getTime() == 751 || s.getTime() == 752 || s.getTime() == 753) {
                                                        negHitsBySensorInTime[sensor]++;
                                                        negEnergyByLayerInTime[sensor] += energy;
                                                } 
                                                
                                        } else if (energy > 0) {
                                                posHitsBySensor[sensor]++;
                                                posEnergyByLayer[sensor] += energy;
                                                if (s.getTime() == 751 || s.getTime() == 752 || s.getTime() == 753) {
                                                        posHitsBySensorInTime[sensor]++;
                                                        posEnergyByLayerInTime[sensor] += energy;
                                                } 
                                        }
                                        
                                } //end of filling histograms
                        } // end of !s.isempty()

                        
                }  //end of the sample loop
                
                
                // Running mean kept without storing a sum: new = old*(n-1)/n + total/n, where n
                // already counts this record. With record totals 2 and then 4, it goes 0*0/1 + 2/1
                // = 2, then 2*1/2 + 4/2 = 3.
                averageCharge = (averageCharge * (recordCount-1) / recordCount) + totalCharge / recordCount;
                // 500e-15 is the cutoff the final report labels 500fC. The test is strict, so a
                // total of exactly 500e-15 is not counted as low-charge.
                if (totalCharge < 500e-15) {
                        lowChargeRecCount++;
                }
                        
                        //Fill the 1D clouds
                        for (int j=0; j<9; j++) {
                        
                                //Total and floor hits, interaction energy all time (no conditions)
                                if (hitsBySensor[j] != 0) {
                                        // Zero tallies are skipped for every cloud, so each mean
                                        // taken in finished covers only the records in which that
                                        // sensor had at least one counted sample, not all records.
                                        _hitsPerLayer[j].fill(hitsBySensor[j]);
                                }
                                // Energy sums are skipped when exactly zero, which also drops a
                                // record where a sensor's positive and negative amplitudes cancel
                                // out.
                                if (energyByLayer[j] != 0) {
                                        _energyPerRecordByLayer[j].fill(energyByLayer[j]);
                                }
                                //Neg, pos, ratio, all time
                                if (negHitsBySensor[j] != 0) {
                                        _negHitsPerLayer[j].fill(negHitsBySensor[j]);
                                }
                                if (posHitsBySensor[j] != 0) {
                                        _posHitsPerLayer[j].fill(posHitsBySensor[j]);
                                }
                                // The all-time hit ratio needs only positive hits, so a sensor
                                // with positive but no negative hits records 0 here; the in-time
                                // ratio further down requires both counts to be non-zero.
                                if (posHitsBySensor[j] != 0) {
                                        _negToPosHitsPerLayer[j].fill((double)negHitsBySensor[j] / (double)posHitsBySensor[j]);
                                }
                                // Negative sums go in as magnitudes so these clouds hold positive
                                // values, as the closing printout states.
                                if (negEnergyByLayer[j] != 0) {
                                        _negPerRecordByLayer[j].fill(Math.abs(negEnergyByLayer[j]));
                                }
                                if (posEnergyByLayer[j] != 0) {
                                        _posPerRecordByLayer[j].fill(posEnergyByLayer[j]);
                                }
                                // Both sums must be non-zero. For example, a negative sum of
                                // -1e-15 and a positive sum of 4e-15 give 1e-15 / 4e-15 = 0.25.
                                if (posEnergyByLayer[j] != 0 && negEnergyByLayer[j] != 0) {
                                        _negToPosPerRecordByLayer[j].fill(Math.abs(negEnergyByLayer[j]) / posEnergyByLayer[j]);
                                }
                                
                                
                                //Total and floor hits, interaction energy in time record
                                if (hitsBySensorInTime[j] != 0) {
                                        // The in-time hit and energy clouds follow the same
                                        // non-zero rule as the all-time ones.
                                        _hitsPerLayerInTime[j].fill(hitsBySensorInTime[j]);
                                }
                                if (energyByLayerInTime[j] != 0) {
                                        _energyPerRecordByLayerInTime[j].fill(energyByLayerInTime[j]);
                                }
                                //Neg, pos, ratio, in time
                                if (negHitsBySensorInTime[j] != 0) {
                                        _negHitsPerLayerInTime[j].fill(negHitsBySensorInTime[j]);
                                }
                                if (posHitsBySensorInTime[j] != 0) {
                                        _posHitsPerLayerInTime[j].fill(posHitsBySensorInTime[j]);
                                }
                                // Both in-time counts must be non-zero, so an in-time hit ratio is
                                // never 0.
                                if (posHitsBySensorInTime[j] != 0 && negHitsBySensorInTime[j] != 0) { 
                                        _negToPosHitsPerLayerInTime[j].fill((double)negHitsBySensorInTime[j] / (double)posHitsBySensorInTime[j]);
                                }
                                // The in-time negative sum is also stored as a magnitude.
                                if (negEnergyByLayerInTime[j] != 0) {
                                        _negPerRecordByLayerInTime[j].fill(Math.abs(negEnergyByLayerInTime[j]));
                                }
                                if (posEnergyByLayerInTime[j] != 0) {
                                        _posPerRecordByLayerInTime[j].fill(posEnergyByLayerInTime[j]);
                                }
                                if (posEnergyByLayerInTime[j] != 0 && negEnergyByLayerInTime[j] != 0) {
                                        _negToPosPerRecordByLayerInTime[j].fill(Math.abs(negEnergyByLayerInTime[j]) / posEnergyByLayerInTime[j]);
                                }
                                
                                // Floor clouds follow the same rule, taking an entry only when
                                // that floor's tally for the sensor is non-zero, with all-time
                                // then in-time for each floor in turn.
                                if (floorqfCHitsBySensor[j] != 0) {
                                        _floorqfCHitsPerLayer[j].fill(floorqfCHitsBySensor[j]);
                                }
                                if (floorqfCEnergyByLayer[j] != 0) {
                                        _floorqfCEnergyPerRecordByLayer[j].fill(floorqfCEnergyByLayer[j]);
                                }
                                
                                if (floorqfCHitsBySensorInTime[j] != 0) {
                                        _floorqfCHitsPerLayerInTime[j].fill(floorqfCHitsBySensorInTime[j]);
                                }
                                if (floorqfCEnergyByLayerInTime[j] != 0) {
                                        _floorqfCEnergyPerRecordByLayerInTime[j].fill(floorqfCEnergyByLayerInTime[j]);
                                }
                                
                                if (floorhfCHitsBySensor[j] != 0) {
                                        _floorhfCHitsPerLayer[j].fill(floorhfCHitsBySensor[j]);
                                }
                                if (floorhfCEnergyByLayer[j] != 0) {
                                        _floorhfCEnergyPerRecordByLayer[j].fill(floorhfCEnergyByLayer[j]);
                                }
                                
                                if (floorhfCHitsBySensorInTime[j] != 0) {
                                        _floorhfCHitsPerLayerInTime[j].fill(floorhfCHitsBySensorInTime[j]);
                                }
                                if (floorhfCEnergyByLayerInTime[j] != 0) {
                                        _floorhfCEnergyPerRecordByLayerInTime[j].fill(floorhfCEnergyByLayerInTime[j]);
                                }
                                
                                if (floor1fCHitsBySensor[j] != 0) {
                                        _floor1fCHitsPerLayer[j].fill(floor1fCHitsBySensor[j]);
                                }
                                if (floor1fCEnergyByLayer[j] != 0) {
                                        _floor1fCEnergyPerRecordByLayer[j].fill(floor1fCEnergyByLayer[j]);
                                }
                                
                                if (floor1fCHitsBySensorInTime[j] != 0) {
                                        _floor1fCHitsPerLayerInTime[j].fill(floor1fCHitsBySensorInTime[j]);
                                }
                                if (floor1fCEnergyByLayerInTime[j] != 0) {
                                        _floor1fCEnergyPerRecordByLayerInTime[j].fill(floor1fCEnergyByLayerInTime[j]);
                                }
                                
                                if (floor2fCHitsBySensor[j] != 0) {
                                        _floor2fCHitsPerLayer[j].fill(floor2fCHitsBySensor[j]);
                                }
                                if (floor2fCEnergyByLayer[j] != 0) {
                                        _floor2fCEnergyPerRecordByLayer[j].fill(floor2fCEnergyByLayer[j]);
                                }
                                
                                if (floor2fCHitsBySensorInTime[j] != 0) {
                                        _floor2fCHitsPerLayerInTime[j].fill(floor2fCHitsBySensorInTime[j]);
                                }
                                if (floor2fCEnergyByLayerInTime[j] != 0) {
                                        _floor2fCEnergyPerRecordByLayerInTime[j].fill(floor2fCEnergyByLayerInTime[j]);
                                }
                                
                                if (floor3fCHitsBySensor[j] != 0) {
                                        _floor3fCHitsPerLayer[j].fill(floor3fCHitsBySensor[j]);
                                }
                                if (floor3fCEnergyByLayer[j] != 0) {
                                        _floor3fCEnergyPerRecordByLayer[j].fill(floor3fCEnergyByLayer[j]);
                                }
                                
                                if (floor3fCHitsBySensorInTime[j] != 0) {
                                        _floor3fCHitsPerLayerInTime[j].fill(floor3fCHitsBySensorInTime[j]);
                                }
                                if (floor3fCEnergyByLayerInTime[j] != 0) {
                                        _floor3fCEnergyPerRecordByLayerInTime[j].fill(floor3fCEnergyByLayerInTime[j]);
                                }
                                
                                if (floor4fCHitsBySensor[j] != 0) {
                                        _floor4fCHitsPerLayer[j].fill(floor4fCHitsBySensor[j]);
                                }
                                if (floor4fCEnergyByLayer[j] != 0) {
                                        _floor4fCEnergyPerRecordByLayer[j].fill(floor4fCEnergyByLayer[j]);
                                }
                                
                                if (floor4fCHitsBySensorInTime[j] != 0) {
                                        _floor4fCHitsPerLayerInTime[j].fill(floor4fCHitsBySensorInTime[j]);
                                }
                                if (floor4fCEnergyByLayerInTime[j] != 0) {
                                        _floor4fCEnergyPerRecordByLayerInTime[j].fill(floor4fCEnergyByLayerInTime[j]);
                                }
                        }
       
                        // Record-wide sums over all nine sensors. allNeg and inTimeNeg are zero or
                        // negative, while allPos and inTimePos are zero or positive, because each
                        // sums only amplitudes of one sign.
                        double allNeg = 0;
                        double allPos = 0;
                        double inTimeNeg = 0;
                        double inTimePos = 0;
                        
                        for (int j=0; j<9; j++) {
                                allPos += posEnergyByLayer[j];
                                allNeg += negEnergyByLayer[j];
                                inTimePos += posEnergyByLayerInTime[j];
                                inTimeNeg += negEnergyByLayerInTime[j];
                        }
                        
                        // Math.abs turns the negative-over-positive quotient into a magnitude.
                        // Unlike the per-sensor amplitude ratios, a record with positive but no
                        // negative amplitude enters here as 0; only a zero positive sum skips the
                        // fill.
                        if (allPos != 0) {
                                _negToPosPerRecordAll.fill(Math.abs(allNeg / allPos));
                        }
                        // Same rule for in-time samples: no entry unless some in-time amplitude
                        // was positive.
                        if (inTimePos != 0) {
                                _negToPosPerRecordInTime.fill(Math.abs(inTimeNeg / inTimePos));
                        }
                
                
        }  //end of the fill method

                
        /**
         * Nothing to clear between events, since fill keeps its per-record tallies in locals.
         */
        @Override
        public void eventReset() {
                //empty
        
        }
        
        /**
         * Empties every cloud and zeroes the two record counters so a new run starts from nothing;
         * averageCharge and mega_max are left as they are. Every cloud field is dereferenced, so
         * setup must have run first or this throws NullPointerException.
         */
        @Override
        public void reset() {
                _negToPosPerRecordAll.reset();
                _negToPosPerRecordInTime.reset();
                recordCount = 0;
                lowChargeRecCount = 0;
        
                // The 2D plot clouds are cleared too. Otherwise a later finished would add a
                // second set of nine points next to the earlier ones.
                _hitsVsLayer.reset();
                _energyVsLayer.reset();
                _floorqfCHitsVsLayer.reset();
                _floorqfCEnergyVsLayer.reset();
                _floorhfCHitsVsLayer.reset();
                _floorhfCEnergyVsLayer.reset();
                _floor1fCHitsVsLayer.reset();
                _floor1fCEnergyVsLayer.reset();
                _floor2fCHitsVsLayer.reset();
                _floor2fCEnergyVsLayer.reset();
                _floor3fCHitsVsLayer.reset();
                _floor3fCEnergyVsLayer.reset();
                _floor4fCHitsVsLayer.reset();
                _floor4fCEnergyVsLayer.reset();
                
                _hitsVsLayerInTime.reset();
                _energyVsLayerInTime.reset();
                _floorqfCHitsVsLayerInTime.reset();
                _floorqfCEnergyVsLayerInTime.reset();
                _floorhfCHitsVsLayerInTime.reset();
                _floorhfCEnergyVsLayerInTime.reset();
                _floor1fCHitsVsLayerInTime.reset();
                _floor1fCEnergyVsLayerInTime.reset();
                _floor2fCHitsVsLayerInTime.reset();
                _floor2fCEnergyVsLayerInTime.reset();
                _floor3fCHitsVsLayerInTime.reset();
                _floor3fCEnergyVsLayerInTime.reset();
                _floor4fCHitsVsLayerInTime.reset();
                _floor4fCEnergyVsLayerInTime.reset();
                
                
                // One loop clears all 40 per-sensor cloud arrays at each index 0..8, which matches
                // the array sizes created in setup.
                for (int j=0; j<9; j++) {
                        _hitsPerLayer[j].reset();
                        _negHitsPerLayer[j].reset();
                        _posHitsPerLayer[j].reset();
                        _negToPosHitsPerLayer[j].reset();
                        _negPerRecordByLayer[j].reset();
                        _posPerRecordByLayer[j].reset();
                        _negToPosPerRecordByLayer[j].reset();
                        _energyPerRecordByLayer[j].reset();
                        
                        _floorqfCHitsPerLayer[j].reset();
                        _floorqfCEnergyPerRecordByLayer[j].reset();
                        _floorhfCHitsPerLayer[j].reset();
                        _floorhfCEnergyPerRecordByLayer[j].reset();
                        _floor1fCHitsPerLayer[j].reset();
                        _floor1fCEnergyPerRecordByLayer[j].reset();
                        _floor2fCHitsPerLayer[j].reset();
                        _floor2fCEnergyPerRecordByLayer[j].reset();
                        _floor3fCHitsPerLayer[j].reset();
                        _floor3fCEnergyPerRecordByLayer[j].reset();
                        _floor4fCHitsPerLayer[j].reset();
                        _floor4fCEnergyPerRecordByLayer[j].reset();
                        
                        _hitsPerLayerInTime[j].reset();
                        _negHitsPerLayerInTime[j].reset();
                        _posHitsPerLayerInTime[j].reset();
                        _negToPosHitsPerLayerInTime[j].reset();
                        _negPerRecordByLayerInTime[j].reset();
                        _posPerRecordByLayerInTime[j].reset();
                        _negToPosPerRecordByLayerInTime[j].reset();
                        _energyPerRecordByLayerInTime[j].reset();
                        _floorqfCHitsPerLayerInTime[j].reset();
                        _floorqfCEnergyPerRecordByLayerInTime[j].reset();
                        _floorhfCHitsPerLayerInTime[j].reset();
                        _floorhfCEnergyPerRecordByLayerInTime[j].reset();
                        _floor1fCHitsPerLayerInTime[j].reset();
                        _floor1fCEnergyPerRecordByLayerInTime[j].reset();
                        _floor2fCHitsPerLayerInTime[j].reset();
                        _floor2fCEnergyPerRecordByLayerInTime[j].reset();
                        _floor3fCHitsPerLayerInTime[j].reset();
                        _floor3fCEnergyPerRecordByLayerInTime[j].reset();
                        _floor4fCHitsPerLayerInTime[j].reset();
                        _floor4fCEnergyPerRecordByLayerInTime[j].reset();
                }
        
        }

        /**
         * Summarises the run by filling each 2D cloud with one point per sensor from the 1D cloud
         * means and then printing the record counts. If fill never ran, recordCount is 0 and the
         * double division yields NaN for the ratio instead of throwing.
         */
        @Override
        public void finished() {
                //add the stats lines
                double lowRecRatio = (double)lowChargeRecCount / (double)recordCount;
                
                // x runs 0..8 while the cloud index is 8 - j, so the plots show sensors in reverse
                // order: x = 0 shows sensor 8 and x = 8 shows sensor 0. Each mean covers only the
                // records that filled that cloud under fill's non-zero rule.
                for (int j=0; j<9; j++) {
        
                        //Fill the means for the 2D plots
                        _hitsVsLayer.fill(j, _hitsPerLayer[8-j].mean());
                        _energyVsLayer.fill(j, _energyPerRecordByLayer[8-j].mean());

                        _floorqfCHitsVsLayer.fill(j, _floorqfCHitsPerLayer[8-j].mean());
                        _floorqfCEnergyVsLayer.fill(j, _floorqfCEnergyPerRecordByLayer[8-j].mean());
                        _floorhfCHitsVsLayer.fill(j, _floorhfCHitsPerLayer[8-j].mean());
                        _floorhfCEnergyVsLayer.fill(j, _floorhfCEnergyPerRecordByLayer[8-j].mean());
                        _floor1fCHitsVsLayer.fill(j, _floor1fCHitsPerLayer[8-j].mean());
                        _floor1fCEnergyVsLayer.fill(j, _floor1fCEnergyPerRecordByLayer[8-j].mean());
                        _floor2fCHitsVsLayer.fill(j, _floor2fCHitsPerLayer[8-j].mean());
                        _floor2fCEnergyVsLayer.fill(j, _floor2fCEnergyPerRecordByLayer[8-j].mean());
                        _floor3fCHitsVsLayer.fill(j, _floor3fCHitsPerLayer[8-j].mean());
                        _floor3fCEnergyVsLayer.fill(j, _floor3fCEnergyPerRecordByLayer[8-j].mean());
                        _floor4fCHitsVsLayer.fill(j, _floor4fCHitsPerLayer[8-j].mean());
                        _floor4fCEnergyVsLayer.fill(j, _floor4fCEnergyPerRecordByLayer[8-j].mean());
                        
                        // The in-time plots read the in-time clouds with the same reversed index.
                        _hitsVsLayerInTime.fill(j, _hitsPerLayerInTime[8-j].mean());
                        _energyVsLayerInTime.fill(j, _energyPerRecordByLayerInTime[8-j].mean());
                        _floorqfCHitsVsLayerInTime.fill(j, _floorqfCHitsPerLayerInTime[8-j].mean());
                        _floorqfCEnergyVsLayerInTime.fill(j, _floorqfCEnergyPerRecordByLayerInTime[8-j].mean());
                        _floorhfCHitsVsLayerInTime.fill(j, _floorhfCHitsPerLayerInTime[8-j].mean());
                        _floorhfCEnergyVsLayerInTime.fill(j, _floorhfCEnergyPerRecordByLayerInTime[8-j].mean());
                        _floor1fCHitsVsLayerInTime.fill(j, _floor1fCHitsPerLayerInTime[8-j].mean());
                        _floor1fCEnergyVsLayerInTime.fill(j, _floor1fCEnergyPerRecordByLayerInTime[8-j].mean());
                        _floor2fCHitsVsLayerInTime.fill(j, _floor2fCHitsPerLayerInTime[8-j].mean());
                        _floor2fCEnergyVsLayerInTime.fill(j, _floor2fCEnergyPerRecordByLayerInTime[8-j].mean());
                        _floor3fCHitsVsLayerInTime.fill(j, _floor3fCHitsPerLayerInTime[8-j].mean());
                        _floor3fCEnergyVsLayerInTime.fill(j, _floor3fCEnergyPerRecordByLayerInTime[8-j].mean());
                        _floor4fCHitsVsLayerInTime.fill(j, _floor4fCHitsPerLayerInTime[8-j].mean());
                        _floor4fCEnergyVsLayerInTime.fill(j, _floor4fCEnergyPerRecordByLayerInTime[8-j].mean());
                }
                
                // The printed ratio is lowChargeRecCount / recordCount; for example, 25 low-charge
                // records out of 200 prints 0.125.
                System.out.println("total records processed = " + recordCount);
                System.out.println("records with total charge < 500fC = " + lowChargeRecCount);
                System.out.println("low charge / total = " + lowRecRatio);
                // These two notes restate fill's rules: zero amplitudes take neither sign branch,
                // and negative sums are filled as magnitudes.
                System.out.println("amplitudes of zero not counted as pos or neg. ignored");
                System.out.println("neg amplitude presented as absolute value for visual consistancy");
        } //end of the finished() method
}
