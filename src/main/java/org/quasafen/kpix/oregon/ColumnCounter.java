/*
 * Fills AIDA clouds and histograms from KPiX data records. It keeps only records in which
 * PeakCounter finds exactly one peak. setup must run before anything else, because it builds the
 * nine-entry per-sensor plot arrays under /EnergySums, and fill indexes those arrays by each
 * sample's address. For each kept record, fill sorts accepted hits into time windows, sums
 * amplitudes per sensor, counts hits that share a column key and measures a per-sensor spread of
 * hit positions, then plots these against the in-time energy. The hit counters and the
 * energy-center accumulator persist across records until reset; finished prints them.
 */
package org.quasafen.kpix.oregon;

import hep.aida.IAnalysisFactory;
import hep.aida.ICloud1D;
import hep.aida.ICloud2D;
import hep.aida.IHistogram1D;
import hep.aida.IHistogramFactory;
import hep.aida.ITree;

import java.util.ArrayList;
import java.util.List;

import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixSample;
import org.quasafen.io.kpixreader.geom.Geometry;
import org.quasafen.io.kpixreader.heprep.EnergyCenter;

public class ColumnCounter extends KpixAnalysisSet
{

  public static String setName = "Sums";
  private ICloud1D _negativeTimes;
  private IHistogram1D _negativeTimesHist;
  private IHistogram1D _negativeTimesHistCut;
  private ICloud1D _negativeEventTimes;
  private ICloud1D _ratios;
  private ICloud1D _neg;
  private ICloud1D _pos;
  /**
   * Per-sensor arrays of nine clouds, indexed by sample address; they stay null until setup
   * assigns them.
   */
  private ICloud1D[] _negTimesPerLayer;
  private ICloud1D[] _posTimesPerLayer;
  private ICloud1D[] _allTimesPerLayer;
  private ICloud1D[] _negInTimesPerLayer;
  private ICloud1D[] _posInTimesPerLayer;
  private ICloud1D[] _allInTimesPerLayer;
  /**
   * Running tallies across every fill call, cleared only by reset and printed by finished.
   * NaNCount is checked on every KPIX sample before any of the quality filters are applied.
   */
  private int NaNCount = 0;
  private int TotalHits = 0;
  private int TotalNegHits = 0;
  /**
   * geom maps a channel to its real center {x, y}. cumulative collects negative hits at time 752
   * from all records until reset clears it.
   */
  private Geometry geom = new Geometry();
  private EnergyCenter cumulative = new EnergyCenter();
  private ICloud1D _adcSum;
  private ICloud1D _ampSum;
  /**
   * Two-dimensional per-sensor plots filled after the sample loop in fill. All, In and Out mean
   * every time, times 751 to 753, and all other times.
   */
  private ICloud2D[] _colCountsVsEAll;
  private ICloud2D[] _colCountsVsEIn;
  private ICloud2D[] _colCountsVsEOut;
  private ICloud2D[] _colCountsVsRMSAll;
  private ICloud2D[] _colCountsVsRMSIn;
  private ICloud2D[] _colCountsVsRMSOut;
  private ICloud2D[] _colRMSVsEAll;
  private ICloud2D[] _colRMSVsEIn;
  private ICloud2D[] _colRMSVsEOut;
  private ICloud2D[] _colChipVsEAll;
  private ICloud2D[] _colChipVsEIn;
  private ICloud2D[] _colChipVsEOut;
  private ICloud2D[] _rowChipVsEAll;
  private ICloud2D[] _rowChipVsEIn;
  private ICloud2D[] _rowChipVsEOut;
  
  public ColumnCounter()
  {
    super("energy summing pack.");
  }
  
  @Override
  public void setup(ITree tree)
  {
    // The histogram factory is bound to this tree, so each cloud is created in whatever directory
    // the tree is in at that moment.
    IAnalysisFactory af = IAnalysisFactory.create();
    IHistogramFactory hf = af.createHistogramFactory(tree);
    
    // Each mkdir/cd pair sets the folder for the plots built right after it. The return to
    // /EnergySums between groups keeps the folders as siblings.
    tree.mkdir("/EnergySums");
    tree.cd("/EnergySums");
    
    tree.mkdir("/EnergySums/colChipCount");
    tree.cd("/EnergySums/colChipCount");
    
    _colChipVsEAll = new ICloud2D[9];
    _colChipVsEIn = new ICloud2D[9];
    _colChipVsEOut = new ICloud2D[9];
    // The loop index j becomes the sensor number in each title, matching the address used to index
    // these arrays in fill.
    for(int j = 0; j < 9; j++){
        _colChipVsEAll[j] = hf.createCloud2D("all times chip colomnwise ntuplets vs Energy. sensor: "+j);
        _colChipVsEIn[j] = hf.createCloud2D("in times chip colomnwise ntuplets vs Energy. sensor: "+j);
        _colChipVsEOut[j] = hf.createCloud2D("out times chip colomnwise ntuplets vs Energy. sensor: "+j);  
    }
    tree.cd("/EnergySums");
    tree.mkdir("/EnergySums/rowChipCount");
    tree.cd("/EnergySums/rowChipCount");
    
    _rowChipVsEAll = new ICloud2D[9];
    _rowChipVsEIn = new ICloud2D[9];
    _rowChipVsEOut = new ICloud2D[9];
    for(int j = 0; j < 9; j++){
        _rowChipVsEAll[j] = hf.createCloud2D("all times chip rowwise ntuplets vs Energy. sensor: "+j);
        _rowChipVsEIn[j] = hf.createCloud2D("in times chip rowwise ntuplets vs Energy. sensor: "+j);
        _rowChipVsEOut[j] = hf.createCloud2D("out times chip rowwise ntuplets vs Energy. sensor: "+j);  
    }
    tree.cd("/EnergySums");
    tree.mkdir("/EnergySums/colCount");
    tree.cd("/EnergySums/colCount");
    
    _colCountsVsEAll = new ICloud2D[9];
    _colCountsVsEIn = new ICloud2D[9];
    _colCountsVsEOut = new ICloud2D[9];
    _colCountsVsRMSAll = new ICloud2D[9];
    _colCountsVsRMSIn = new ICloud2D[9];
    _colCountsVsRMSOut = new ICloud2D[9];
    _colRMSVsEAll = new ICloud2D[9];
    _colRMSVsEIn = new ICloud2D[9];
    _colRMSVsEOut = new ICloud2D[9];
    
    // CvE, RMSvE and CvRMS each receive one of the three triplets of per-sensor arrays allocated
    // above.
    tree.mkdir("/EnergySums/colCount/CvE");
    tree.cd("/EnergySums/colCount/CvE");
    for(int j = 0; j < 9; j++){
        _colCountsVsEAll[j] = hf.createCloud2D("all times colomnwise ntuplets vs Energy. sensor: "+j);
        _colCountsVsEIn[j] = hf.createCloud2D("in times colomnwise ntuplets vs Energy. sensor: "+j);
        _colCountsVsEOut[j] = hf.createCloud2D("out times colomnwise ntuplets vs Energy. sensor: "+j);  
    }
    
    tree.cd("/EnergySums/colCount");
    tree.mkdir("/EnergySums/colCount/RMSvE");
    tree.cd("/EnergySums/colCount/RMSvE");
    for(int j = 0; j < 9; j++){
        _colRMSVsEAll[j] = hf.createCloud2D("all times RMS vs Energy. sensor: "+j);
        _colRMSVsEIn[j] = hf.createCloud2D("in times RMS vs Energy. sensor: "+j);
        _colRMSVsEOut[j] = hf.createCloud2D("out times RMS vs Energy. sensor: "+j); 
    } 
    tree.cd("/EnergySums/colCount");
    tree.mkdir("/EnergySums/colCount/CvRMS");
    tree.cd("/EnergySums/colCount/CvRMS");
    for(int j = 0; j < 9; j++){
        _colCountsVsRMSAll[j] = hf.createCloud2D("all times colomnwise ntuplets vs RMS. sensor: "+j);
        _colCountsVsRMSIn[j] = hf.createCloud2D("in times colomnwise ntuplets vs RMS. sensor: "+j);
        _colCountsVsRMSOut[j] = hf.createCloud2D("out times colomnwise ntuplets vs RMS. sensor: "+j);  
    }

    tree.cd("/EnergySums");
    _adcSum = hf.createCloud1D("summed ADC for whole detector per event");
    _ampSum = hf.createCloud1D("summed energy for whole detector per event");
    _negativeTimes = hf.createCloud1D("negative hit times -- all layers");
    // 20 bins across 745 to 765 gives each bin a width of 1, so each integer time from 745 to 764
    // has its own bin.
    _negativeTimesHistCut = hf.createHistogram1D("histogram - negative hit times -- all layers, time 745-765", 20, 745, 765);
    // 701 bins over the 700 units from 500 to 1200 makes each bin slightly narrower than one time
    // unit.
    _negativeTimesHist = hf.createHistogram1D("histogram - negative hit times -- all layers", 701, 500, 1200);
    _negativeEventTimes = hf.createCloud1D("negative hit times by events -- all layers");
    _pos = hf.createCloud1D("positive energy sums per layer");
    _neg = hf.createCloud1D("negative energy sums per layer");
    _ratios = hf.createCloud1D("ratio of positive to negative energy sums per event per layer");

    tree.mkdir("/EnergySums/negTimesByLayer");
    tree.cd("/EnergySums/negTimesByLayer");
    
    _negTimesPerLayer = new ICloud1D[9];
    for (int j = 0; j < 9; j++)
    {
      _negTimesPerLayer[j] = hf.createCloud1D("neg times per layer. sensor: " + j);
    }
    
    tree.cd("/EnergySums");
    tree.mkdir("/EnergySums/posTimesByLayer");
    tree.cd("/EnergySums/posTimesByLayer");
    
    _posTimesPerLayer = new ICloud1D[9];
    for(int j = 0; j<9; j++){
        _posTimesPerLayer[j]= hf.createCloud1D("pos times per layer. sensor: "+j);
    }
    
    tree.cd("/EnergySums");
    tree.mkdir("/EnergySums/allTimesByLayer");
    tree.cd("/EnergySums/allTimesByLayer");
    
    _allTimesPerLayer = new ICloud1D[9];
    for(int j =0; j<9; j++){
        _allTimesPerLayer[j]= hf.createCloud1D("all times per layer. sensor: "+j);
    }
    
    tree.cd("/EnergySums");
    tree.mkdir("/EnergySums/negInTimesByLayer");
    tree.cd("/EnergySums/negInTimesByLayer");
    
    _negInTimesPerLayer = new ICloud1D[9];
    for (int j = 0; j < 9; j++)
    {
      _negInTimesPerLayer[j] = hf.createCloud1D("neg in times per layer. sensor: " + j);
    }

    tree.cd("/EnergySums");
    tree.mkdir("/EnergySums/posInTimesByLayer");
    tree.cd("/EnergySums/posInTimesByLayer");
    
    _posInTimesPerLayer = new ICloud1D[9];
    for(int j = 0; j<9; j++){
        _posInTimesPerLayer[j]= hf.createCloud1D("pos in times per layer. sensor: "+j);
    }
    
    tree.cd("/EnergySums");
    tree.mkdir("/EnergySums/allInTimesByLayer");
    tree.cd("/EnergySums/allInTimesByLayer");
    
    _allInTimesPerLayer = new ICloud1D[9];
    for(int j =0; j<9; j++){
        _allInTimesPerLayer[j]= hf.createCloud1D("all in times per layer. sensor: "+j);
    }

    tree.cd("/EnergySums");
    // Leaves the tree at /EnergySums.
    System.out.println("finished setup");
  }
  
  @Override
  public void fill(KpixDataRecord data)
  {
    /*Arrays for column and row counts*/
    int[][] chipColAll = new int[9][32];
    // Indexed [sensor][chip column or row], with 32 slots each. channel / 32 must therefore stay
    // below 32, which holds for channels 0 to 1023.
    int[][] chipColIn = new int[9][32];
    int[][] chipColOut = new int[9][32];
    int[][] chipRowAll = new int[9][32];
    int[][] chipRowIn = new int[9][32];
    int[][] chipRowOut = new int[9][32];
    /*tracks if events are a single peak*/
    PeakCounter counter= new PeakCounter();
    // inputData must come before processData, and getPeaks is read after both. A record with zero
    // peaks or with several peaks returns here, before any counter or plot changes.
    counter.inputData(data);
    counter.processData();
    ArrayList<Integer> peakChannels = counter.getPeaks();
    if(peakChannels.size()!=1){
        return;
    }

    /*tracks RMS, is defined in xy scale*/
    double[] rmsAll = new double[9];
    double[] rmsIn = new double[9];
    double[] rmsOut = new double[9];
    /*tracks x and y for RMS*/
    ArrayList<ArrayList<int[]>> positionsAll = new ArrayList<ArrayList<int[]>>();
    // One list per sensor of the real centers of accepted hits. These lists are the input to the
    // RMS spread computed after the loop.
    ArrayList<ArrayList<int[]>> positionsIn = new ArrayList<ArrayList<int[]>>();
    ArrayList<ArrayList<int[]>> positionsOut = new ArrayList<ArrayList<int[]>>();
    positionsAll.ensureCapacity(9);
    // Nine empty lists are added so that get(sensor) and set(sensor, ...) work for every address
    // from 0 to 8; set alone would fail on an index that does not exist yet.
    for (int j = 0; j < 9; j++) {
        ArrayList<int[]> temp = new ArrayList<int[]>();
        positionsAll.add(temp);
    }
    positionsIn.ensureCapacity(9);
    for(int j =0; j< 9; j++){
        ArrayList<int[]> temp = new ArrayList<int[]>();
        positionsIn.add(temp);
    }
    positionsOut.ensureCapacity(9);
    for (int j = 0; j < 9; j++) {
        ArrayList<int[]> temp = new ArrayList<int[]>();
        positionsOut.add(temp);
    }
/*each element in sums is associated with the layer index*/
    double[] posTotals = {0,0,0,0,0,0,0,0,0};
    double[] negTotals = {0,0,0,0,0,0,0,0,0};
    int adcSum = 0;
    double ampSum = 0;
    // Per-sensor sum of in-time amplitudes of either sign. It is the energy axis of most of the
    // two-dimensional plots.
    double[] inTimeE = new double[9];
    for(int j =0; j<9; j++){
        inTimeE[j]=0;
    }
  
    // Parallel lists. colIndex at position j holds a {sensor, x, time} key, and colCounts at the
    // same j holds how many accepted hits share it. AT covers all times, IT in-time and OT
    // out-of-time.
    ArrayList<Integer> colCountsAT = new ArrayList<Integer>();
    ArrayList<int[]> colIndexAT = new ArrayList<int[]>();
    ArrayList<Integer> colCountsOT = new ArrayList<Integer>();
    ArrayList<int[]> colIndexOT = new ArrayList<int[]>();
    ArrayList<Integer> colCountsIT = new ArrayList<Integer>();
    ArrayList<int[]> colIndexIT = new ArrayList<int[]>();
    List<KpixSample> samples = data.getSamples();
    for (int index = 0; index < samples.size(); index++) {
      KpixSample s = samples.get(index);
      KpixSample.KpixSampleType type = s.getType();

      /*only take kpix samples*/
      if (type == KpixSample.KpixSampleType.KPIX) {
        double amp = s.getAmplitude();

        // The comparison is false only for NaN, so this counts every KPIX sample with a NaN
        // amplitude, including ones the filters below reject.
        if (amp != amp) {
          NaNCount++;
        }

        // TotalHits counts every sample that passes these checks, even if its calibration then
        // turns out to be invalid.
        if (s != null && !s.isEmpty() && !s.isBadEvent() && !s.isBadChannel()) {
          TotalHits++;

          // Samples without valid calibration are counted above but get no further processing.
          if (!s.isCalibrationValid()) {
          }
          else {
              /*placement dimensions*/
            int channel = s.getChannel();
            // For channel 70, chipCol = 102 % 32 = 6 and chipRow = 70 / 32 = 2.
            int chipCol = (channel + 32) % 32;
            int chipRow = channel / 32;
            if(channel ==54||channel==41||channel==983||channel==55||channel==982){
                /*these are cuts for "bad" channels*/
            }
            else {
                int time = s.getTime();
                /*fills total peaks per layer*/
                int sensor = s.getAddress();
                // The address indexes the nine-entry arrays, so an address outside 0 to 8 throws
                // ArrayIndexOutOfBoundsException.
                chipColAll[sensor][chipCol] += 1;
                chipRowAll[sensor][chipRow] +=1;
                int[] posish = geom.getRealCenter(channel);

                ArrayList<int[]> tempPosList;
                // In both branches the sensor's list ends with posish appended. The else branch
                // only replaces an empty list with a new one.
                if(positionsAll.size()!=0 && positionsAll.get(sensor).size()!=0){
                   tempPosList = positionsAll.get(sensor);
                   tempPosList.add(posish);
                   positionsAll.set(sensor, tempPosList);
               }
               else{
                   tempPosList= new ArrayList<int[]>();
                   tempPosList.add(posish);
                   positionsAll.set(sensor,tempPosList);
               }
                int adc = s.getAdc();

                /*column key: sensor, X position, time*/
                /*first array entry is sensor*/
                int[] cent = geom.getRealCenter(channel);
                // The key groups hits on the same sensor, at the same x and in the same time
                // sample, into one column.
                int[] col = new int[3];
                col[0]= sensor;
                col[2] = time;

                /*Y < 0 means it is the lower chip*/
                if(cent[1]>=0){
                    /*current X position*/
                    col[1]= cent[0];
                }
                else{
                    // A hit at x = 500 with negative y gets key x 140500, while one at x = 500
                    // with y of 0 or more keeps 500. This keeps the two chip halves in separate
                    // columns.
                    col[1] = cent[0]+140000;
                }
                boolean isInAT = false;
                boolean isInOT = false;
                boolean isInIT = false;
                int indyAT = -1;
                int indyOT = -1;
                int indyIT = -1;
                // Linear search comparing all three key entries. A key is added only when no match
                // exists, so at most one entry matches, and indyAT points to it.
                for(int j =0; j<colIndexAT.size(); j++){
                    if(Integer.compare(col[0], colIndexAT.get(j)[0])==0
                            && Integer.compare(col[1], colIndexAT.get(j)[1])==0
                            &&Integer.compare(col[2], colIndexAT.get(j)[2])==0){
                        isInAT = true;
                        indyAT = j;
                    }

                }
                for(int j =0; j<colIndexOT.size(); j++){
                    if(Integer.compare(col[0], colIndexOT.get(j)[0])==0
                            && Integer.compare(col[1], colIndexOT.get(j)[1])==0
                            &&Integer.compare(col[2], colIndexOT.get(j)[2])==0){
                        isInOT = true;
                        indyOT = j;
                    }

                }
                for(int j =0; j<colIndexIT.size(); j++){
                    if(Integer.compare(col[0], colIndexIT.get(j)[0])==0
                            && Integer.compare(col[1], colIndexIT.get(j)[1])==0
                            &&Integer.compare(col[2], colIndexIT.get(j)[2])==0){
                        isInIT = true;
                        indyIT = j;
                    }

                }
                // A known key has its count raised by one. A new key starts at 1 and is appended
                // at the same index in both lists.
                if(isInAT){
                    colIndexAT.indexOf(col);
                   int tempColCount = colCountsAT.get(indyAT);
                   tempColCount ++;
                   colCountsAT.set(indyAT, tempColCount);
                }
                else{
                    colCountsAT.add(1);
                    colIndexAT.add(col);
                }

                // Strict bounds make the in-time window times 751, 752 and 753. The in-time lists
                // and arrays are filled in this branch and the out-of-time ones in the else
                // branch, so each accepted hit lands in exactly one of them.
                if(time>750 && time<754){
                    chipColIn[sensor][chipCol] +=1;
                    chipRowIn[sensor][chipRow] +=1;
                    if(positionsIn.size()!=0  && positionsIn.get(sensor).size()!=0){
                       tempPosList = positionsIn.get(sensor);
                       tempPosList.add(posish);
                       positionsIn.set(sensor,tempPosList);
                    }
                    else{
                       tempPosList = new ArrayList<int[]>();
                       tempPosList.add(posish);
                       positionsIn.set(sensor, tempPosList);
                    }
                    // Negative amplitudes reduce the sensor's in-time energy here.
                    inTimeE[sensor] += amp;
                    if(isInIT){
                        colIndexIT.indexOf(col);
                        int tempColCount = colCountsIT.get(indyIT);
                        tempColCount ++;
                        colCountsIT.set(indyIT, tempColCount);
                    }
                    else{
                        colCountsIT.add(1);
                        colIndexIT.add(col);
                    }
                }
                else{
                    chipColOut[sensor][chipCol]+=1;
                    chipRowOut[sensor][chipRow] += 1;
                    if(positionsOut.size()!=0 && positionsOut.get(sensor).size()!=0 ){
                       tempPosList = positionsOut.get(sensor);
                       tempPosList.add(posish);
                       positionsOut.set(sensor, tempPosList);
                    }
                    else{
                       tempPosList = new ArrayList<int[]>();
                       tempPosList.add(posish);
                       positionsOut.set(sensor, tempPosList);
                    }
                    if(isInOT){
                        colIndexOT.indexOf(col);
                        int tempColCount = colCountsOT.get(indyOT);
                        tempColCount++;
                        colCountsOT.set(indyOT, tempColCount);
                    }
                    else{
                        colCountsOT.add(1);
                        colIndexOT.add(col);
                    }
                }

                /*in-time positive hits for adc and amplitude sums*/
                if (time > 750 && time < 754 && amp>0) {
                  // Only in-time hits with positive amplitude feed the detector-wide ADC and
                  // energy sums, unlike inTimeE, which also takes negative ones.
                  adcSum += adc;
                  ampSum += amp;
                }

                _allTimesPerLayer[sensor].fill(time);
                // This per-layer window is wider, covering times 751 to 799.
                if(time>750&&time<800){
                    _allInTimesPerLayer[sensor].fill(time);
                }

                // An amplitude of exactly zero takes the positive branch and adds nothing to
                // posTotals.
                if(amp < 0){
                  TotalNegHits++;
                  _negativeTimes.fill(time);
                  _negativeTimesHist.fill(time);
                  _negativeTimesHistCut.fill(time);
                  // _negativeEventTimes is cleared by eventReset and finished, while the other
                  // negative-time plots accumulate until reset.
                  _negativeEventTimes.fill(time);
                  negTotals[sensor] += amp;
                  _negTimesPerLayer[sensor].fill(time);
                  if(time>750&&time<800){
                      _negInTimesPerLayer[sensor].fill(time);
                  }
                  int[] center = geom.getRealCenter(channel);
                  // Only negative hits at exactly time 752 reach the energy center. Each is passed
                  // as {amp, x, y, 0}.
                  if(time==752){
                      cumulative.addHit(new double[]{amp, (double) center[0], (double) center[1],0});
                  }
                }
                else{
                  posTotals[sensor] += amp;
                  _posTimesPerLayer[sensor].fill(time);
                  if(time>750&&time<800){
                      _posInTimesPerLayer[sensor].fill(time);
                  }
                }
            }
          }
        }
      }
    }
    // Each chip column or row with at least one hit adds one point (inTimeE, count). A sensor with
    // hits in three chip columns therefore adds three points that share the same energy.
    for(int j=0; j<9; j++){
        for(int k =0; k<32; k++){
            /*fill chip vs energy plots*/
            if(chipColAll[j][k]>0){
                _colChipVsEAll[j].fill(inTimeE[j], chipColAll[j][k]);
            }
            if(chipRowAll[j][k]>0){
                _rowChipVsEAll[j].fill(inTimeE[j], chipRowAll[j][k]);
            }
            /*fill chip vs energy for in times*/
            if(chipColIn[j][k]>0){
                _colChipVsEIn[j].fill(inTimeE[j],chipColIn[j][k]);
            }
            if(chipRowIn[j][k]>0){
                _rowChipVsEIn[j].fill(inTimeE[j],chipRowIn[j][k]);
            }
            /*fill chip vs energy for out times*/
            if(chipColOut[j][k]>0){
                _colChipVsEOut[j].fill(inTimeE[j],chipColOut[j][k]);
            }
            if(chipRowOut[j][k]>0){
                _rowChipVsEOut[j].fill(inTimeE[j],chipRowOut[j][k]);
            }  
        }
    }

    // Sums the squared distance between every pair of the sensor's positions: each pass measures
    // the first entry against itself and all later entries, then removes it. For (0,0) and (3,4)
    // the sum is 25, n is 2, and the RMS is sqrt(12.5), about 3.54.
    for(int j = 0; j<9; j++){
        int n = positionsAll.get(j).size();
        double tempRMS = 0;
        // The loop empties the position lists, so they hold nothing after this point.
        while(positionsAll.get(j).size() > 0){
            int[] XY = positionsAll.get(j).get(0);
            for(int[] xy : positionsAll.get(j)){
                tempRMS = tempRMS + Math.pow(XY[0] - xy[0],2) + Math.pow(XY[1] - xy[1],2);
            }
            positionsAll.get(j).remove(0);
            positionsAll.get(j).trimToSize();
        }
        // With no hits on a sensor, n is 0 and 0.0 / 0 yields NaN, which is then plotted as that
        // sensor's RMS.
        rmsAll[j] = Math.pow(tempRMS / (double) n,0.5);
    }
    for(int j=0; j<9; j++){
        int n = positionsIn.get(j).size();
        double tempRMS = 0;
        while(positionsIn.get(j).size()>0){
            int[] XY = positionsIn.get(j).get(0);
            for(int[] xy:positionsIn.get(j)){
                tempRMS = tempRMS + Math.pow(XY[0] - xy[0],2) + Math.pow(XY[1] - xy[1],2);
            }
            positionsIn.get(j).remove(0);
            positionsIn.get(j).trimToSize();
        }
        rmsIn[j] = Math.pow(tempRMS/(double) n, 0.5);
    }
    for(int j=0; j<9; j++){
        int n = positionsOut.get(j).size();
        double tempRMS = 0;
        while(positionsOut.get(j).size()>0){
            int[] XY = positionsOut.get(j).get(0);
            for(int[] xy:positionsOut.get(j)){
                tempRMS = tempRMS+ Math.pow(XY[0] - xy[0],2) + Math.pow(XY[1] - xy[1],2);
            }
            positionsOut.get(j).remove(0);
            positionsOut.get(j).trimToSize();
        }
        rmsOut[j] = Math.pow(tempRMS/(double) n, 0.5);
    }

    // _pos and _neg get nine entries per kept record, including zeros for sensors with no hits of
    // that sign.
    for(int i=0; i<9; i++){
        _pos.fill(posTotals[i]);
        _neg.fill(negTotals[i]);
        // The ratio is taken only when both sums are nonzero, which avoids dividing by zero.
        if(posTotals[i] != 0 && negTotals[i] != 0){
          _ratios.fill(posTotals[i]/negTotals[i]);
        }
        _colRMSVsEAll[i].fill(inTimeE[i], rmsAll[i]);
        _colRMSVsEIn[i].fill(inTimeE[i], rmsIn[i]);
        _colRMSVsEOut[i].fill(inTimeE[i], rmsOut[i]);
    }
    // Records with no positive in-time hit leave the sums at 0 and add nothing to these clouds.
    if(adcSum>0){
      _adcSum.fill(adcSum);
    }
    if(ampSum>0){
      _ampSum.fill(ampSum);
    }
    // Only columns holding two or more hits are plotted. Each such column fills the same point
    // count times, so a column of 3 hits adds three entries (E, 3), weighting the plot by hit.
    for(int j =0; j< colCountsAT.size(); j++){
        int count = colCountsAT.get(j);
        if(count>1){
            int[] posish= colIndexAT.get(j);
            for(int k =0; k<count; k++){
                // posish[0] is the sensor part of the key, so it selects both the plot and the
                // energy and RMS values for that sensor.
                _colCountsVsEAll[posish[0]].fill(inTimeE[posish[0]],count);
                _colCountsVsRMSAll[posish[0]].fill(rmsAll[posish[0]],count);
            }
        }
    }
    for(int j =0; j< colCountsOT.size(); j++){
        int count = colCountsOT.get(j);
        if(count>1){
            int[] posish= colIndexOT.get(j);
            for(int k =0; k<count; k++){
                _colCountsVsEOut[posish[0]].fill(inTimeE[posish[0]],count);
                _colCountsVsRMSOut[posish[0]].fill(rmsOut[posish[0]],count);
            }
        }
    }
    for(int j =0; j< colCountsIT.size(); j++){
        int count = colCountsIT.get(j);
        if(count>1){
            int[] posish= colIndexIT.get(j);
            for(int k =0; k<count; k++){
                _colCountsVsEIn[posish[0]].fill(inTimeE[posish[0]],count);
                _colCountsVsRMSIn[posish[0]].fill(rmsIn[posish[0]],count);
            }
        }
    }
  }

  @Override
  public void eventReset()
  {
    // Clears only the per-event negative-time cloud; every other plot and counter keeps
    // accumulating.
    _negativeEventTimes.reset();
  }

  @Override
  public void reset(){
    // Clears every plot, the three counters and the energy center. It uses the arrays built in
    // setup, so calling it before setup throws NullPointerException.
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
    for(int j=0; j<9; j++){
    	_colChipVsEAll[j].reset();
        _rowChipVsEAll[j].reset();
        _colChipVsEIn[j].reset();
        _rowChipVsEIn[j].reset();
        _colChipVsEOut[j].reset();
        _rowChipVsEOut[j].reset();
        _colCountsVsEAll[j].reset();
        _colCountsVsEOut[j].reset();
        _colCountsVsEIn[j].reset();
        _colCountsVsRMSAll[j].reset();
        _colCountsVsRMSOut[j].reset();
        _colCountsVsRMSIn[j].reset();
        _colRMSVsEAll[j].reset();
        _colRMSVsEIn[j].reset();
        _colRMSVsEOut[j].reset();
        _negTimesPerLayer[j].reset();
        _posTimesPerLayer[j].reset();
        _allTimesPerLayer[j].reset();
        _negInTimesPerLayer[j].reset();
        _posInTimesPerLayer[j].reset();
        _allInTimesPerLayer[j].reset();
    }
  }

  @Override
  public void finished()
  {
    // Clears the per-event cloud, then prints the NaN count, the negative-hit count and the total
    // hit count.
    _negativeEventTimes.reset();
    System.out.println("NaN hits: " + Integer.toString(NaNCount) + ", out of " + 
            Integer.toString(TotalNegHits) + " negative hits, " + Integer.toString(TotalHits) + " total hits.");
    // Prints elements 1 and 2 of the array that getEnergyCenter returns.
    double[] exyz = cumulative.getEnergyCenter();
    System.out.println("Center of energy in microns: " + exyz[1] + ", " + exyz[2]);
  }
}
