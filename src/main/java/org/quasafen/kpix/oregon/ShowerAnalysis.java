/*
 * Estimates the number of electrons in each KPiX data record from peaks found by a PeakCounter,
 * then fills AIDA clouds with peak positions, pairwise peak distances, summed amplitudes per layer
 * and per count, and how often front-layer channels near a peak fire. setup must run first,
 * because it builds the folder tree and every cloud and zeroes the running counters. fill then
 * handles one record at a time, using Geometry for channel positions and updating averages kept
 * across records. eventReset clears the per-record peak lists, reset zeroes the counters and
 * clears the clouds that build up across records, and finished derives mean-based summary plots
 * and reference Poisson curves.
 */
package org.quasafen.kpix.oregon;

import hep.aida.IAnalysisFactory;
import hep.aida.ICloud1D;
import hep.aida.ICloud2D;
import hep.aida.IHistogramFactory;
import hep.aida.ITree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixSample;
import org.quasafen.io.kpixreader.geom.Geometry;

public class ShowerAnalysis extends KpixAnalysisSet {
    
    /**
     * Peak positions indexed by electron count minus one; slot 8 collects records counting 9 or
     * more.
     */
    private ICloud2D[] _peakPlots;
    /**
     * Summed pairwise peak distance against total energy, indexed by peak count minus two; slot 8
     * collects 10 or more peaks.
     */
    private ICloud2D[] _rmsSpread;
    /**
     * Fraction of records per estimated electron count, refilled on every record and rebuilt once
     * in finished.
     */
    private ICloud2D _distPlot;
    /**
     * Reference Poisson curves: means 0.86 to 1.14 and 4.86 to 5.14 in steps of 0.07, and 1.5 to
     * 4.5 in steps of 0.5.
     */
    private ICloud2D[] _poissonOne;
    private ICloud2D[] _poissonFive;
    private ICloud2D[] _poissonMore;
    /**
     * Per-layer ADC maps redrawn from scratch on every record, so they show only the latest one.
     */
    private ICloud2D[] _layerADC;
    private ICloud2D _energyVsCount;
    /**
     * ADC map of the current record, cleared by eventReset.
     */
    private ICloud2D adcMap;
    /**
     * Summed amplitude indexed by [peak count][sensor address], filled only when every peak has
     * front-layer coverage.
     */
    private ICloud1D[][] _energyByCountByLayer;
    private ICloud2D[] _energyDevelByCount;
    private ICloud1D[] _summedEnergies;
    /**
     * Channel centres of the current record's peaks; fill appends and eventReset clears.
     */
    private ArrayList<double[]> peakCoords;
    private ArrayList<Integer> peakChannels;
    
    /**
     * Records seen since the last reset; zeroRecords counts those with no positive-ADC sample in
     * the time window.
     */
    int records;
    int zeroRecords;
    
    private boolean timeStamped;
    private int timeStamp;

    /**
     * Running mean, over every peak seen, of 8 minus the deepest sensor address its channel
     * reached; esCounted is the number of peaks averaged so far.
     */
    private double aveLayersPassed;
    private int esCounted;
    
    private double aveFrontsPassed;
    private int frontsPassed;
    private int frontHitters;
    
    /**
     * Running mean, over records with a hit, of the fraction of peaks covered on sensor 8.
     */
    private double aveFNH;
    private int nonZeroRecords;
    
    private int totalEs;
    
    private double zW;
    private double rlWA;
    private double thickW;
    private double rlCu;
    private double eC;
    private double eBeam;
    private double eOpal;
    private double opalMIPMax;
    private double MIPTofC;
    private double thickSi;
    @SuppressWarnings("unused")
    private double thickOpal;
    private double growthRate;
    private double thickWa;
    private double thickCu;
    private double qError;
    private double qCorr;
    
    private Geometry geometry;
    
    public ShowerAnalysis() {
        super("Shower Analysis");
    }
    
    @Override
    public void setup(ITree tree){
        // The same counters are zeroed again by reset, so a later run starts from zero too.
        nonZeroRecords = 0;
        aveFNH = 0.;
        aveLayersPassed = 0.;
        esCounted = 0;
        aveFrontsPassed = 0.;
        frontsPassed = 0;
        frontHitters = 0;
        totalEs = 0;
        records = 0;
        zeroRecords=0;
        
        geometry = new Geometry();
        
        IAnalysisFactory af = IAnalysisFactory.create();
        IHistogramFactory hf = af.createHistogramFactory(tree);
        
        // AIDA creates each cloud in the tree's current directory, so every cd below decides which
        // folder the following clouds land in.
        tree.mkdir("/PeakPlots");
                
            tree.mkdir("/PeakPlots/maps");
            tree.cd("/PeakPlots/maps");
            
                tree.mkdir("/PeakPlots/maps/byLayer");
                tree.cd("/PeakPlots/maps/byLayer");
            
                _layerADC=new ICloud2D[9];
                for(int j = 0;j<9;j++){
                    _layerADC[j] = hf.createCloud2D("heat map for layer "+j);
                }
            
            tree.cd("/PeakPlots/maps");
            
            
            _peakPlots = new ICloud2D[9];
            int e;
                for(int j = 0; j<9; j++) {
                    e = j+1;
                    _peakPlots[j] = hf.createCloud2D("peak map for "+ e + " electrons");
                }
            
            // fill routes counts of 9 or more into this last slot, hence the new title.
            _peakPlots[8].setTitle("peak map for 9 or more electrons");
            
            adcMap = hf.createCloud2D("ADC Map");
        
        tree.cd("/PeakPlots");
            
            tree.mkdir("/PeakPlots/rmsSpreadVSEnergy");
            tree.cd("/PeakPlots/rmsSpreadVSEnergy");
            
            _rmsSpread = new ICloud2D[9];
                for(int j=0;j<9;j++){
                    // Titles are offset by 2 because slot j holds records with j+2 peaks.
                    e=j+2;
                    _rmsSpread[j] = hf.createCloud2D("rms peak seperation for "+e+" electrons vs energy");
                }
        
        tree.cd("/PeakPlots");
            
            tree.mkdir("/PeakPlots/Energies");
            tree.cd("/PeakPlots/Energies");
                tree.mkdir("/PeakPlots/Energies/ByCount");
                tree.cd("/PeakPlots/Energies/ByCount");
                
                _energyByCountByLayer = new ICloud1D[9][9];
                _energyDevelByCount = new ICloud2D[9];
                
                for(int j=0;j<9;j++){
                    for(int k=0;k<9;k++){
                        // Both indices start at 0: j is the peak count and k is the sensor
                        // address.
                        _energyByCountByLayer[j][k]=hf.createCloud1D("energy for e count: "+j+", layer: "+k);
                        }
                        _energyDevelByCount[j] = hf.createCloud2D("energy development by e count: "+j);
                }
            
            tree.cd("/PeakPlots/Energies");
            
            _summedEnergies = new ICloud1D[9];
            
            
            for(int j = 0;j<9;j++){
                _summedEnergies[j] = hf.createCloud1D("Summed energy for "+j+" electrons");
            }
            // Unlike _peakPlots, slots here are titled by the count itself, and fill sends 8 or
            // more to slot 8.
            _summedEnergies[8].setTitle("Summed energy for 8 or more electrons");
            
            _energyVsCount = hf.createCloud2D("Energy vs e count");
        
        tree.cd("/PeakPlots");
        
            tree.mkdir("/PeakPlots/distributions");
            tree.cd("/PeakPlots/distributions");
            
                _poissonOne = new ICloud2D[5];
                for(int j=0;j<5;j++){
                    // Slot j has mean 0.86 + 0.07j, so slot 4 is 1.14; finished fills these with
                    // the same means.
                    double bottom = .86;
                    _poissonOne[j] = hf.createCloud2D("poisson dist with mean = "+(bottom + .07*j));
                }
                _poissonFive = new ICloud2D[5];
                for(int j=0;j<5;j++){
                    double bottom = 4.86;
                    _poissonFive[j] = hf.createCloud2D("poisson dist with mean = "+(bottom + .07*j));
                }
                _poissonMore = new ICloud2D[7];
                for(int j=0;j<7;j++){
                    double bottom = 1.5;
                    _poissonMore[j] = hf.createCloud2D("poisson dist with mean = "+(bottom + .5*j));
                    
                }
                
            peakCoords = new ArrayList<double[]>();
            
        _distPlot = hf.createCloud2D("distribution of e count estimate");
        
        peakChannels = new ArrayList<Integer>();
        timeStamped = false;
        
    }
    
    @Override
    public void fill(KpixDataRecord data) {
        // Indexed by the sample address, so each address must lie in 0 to 8.
        double[] summedAmpByLayer = new double[9];
        // One entry per peak, holding the deepest sensor address at which that peak's channel had
        // positive amplitude; it starts at 0.
        ArrayList<Integer> passedLayers = new ArrayList<Integer>();
        ArrayList<Integer> frontHits = new ArrayList<Integer>();
        
        int nabesHit = 0;
        int frontsHit = 0;
        // A fresh counter per record; inputData and processData must run before the count and peak
        // list are read.
        PeakCounter counter = new PeakCounter();
        counter.inputData(data);
        counter.processData();
        totalEs = counter.getCount();
        records++;
        
        // Replaces the previous list; frontsPassed keeps a total of peaks across records.
        peakChannels = counter.getPeaks();
        frontsPassed+=peakChannels.size();
        ArrayList<int[]> peakNabes = new ArrayList<int[]>();
        int frontNabeHit=0;
        // Neighbours are looked up once per peak for the front-layer coverage check further down.
        for(int j=0;j<peakChannels.size();j++){
            peakNabes.add(geometry.getNeighbors(peakChannels.get(j)));
        }
        
        for(int j=0;j<peakChannels.size();j++){
            passedLayers.add(0);
        }
            boolean beenHit = false;
        
        for(int j=0;j<peakChannels.size();j++){
            peakCoords.add(geometry.getChannelCenter(peakChannels.get(j)));
        }
        // A count of 1 to 8 with peaks sends every coordinate to slot count-1 (count 3 goes to
        // _peakPlots[2]); with no peaks the else branch has no coordinates to plot.
        if(totalEs<9&&peakChannels.size()!=0){
        if(totalEs!=0){ //a zero count with peaks present is not plotted
            int index = totalEs-1;
            for(double[] coords : peakCoords){
                _peakPlots[index].fill(coords[0],coords[1]);
            }
        }
        }else{
            for(double[] coords : peakCoords){
                _peakPlots[8].fill(coords[0],coords[1]);
            }
        }
        
        
        double totalEnergy = 0;
        List<KpixSample> samples = data.getSamples();
        KpixSample s;
        
        for (Iterator<KpixSample> si = samples.iterator(); si.hasNext();) {
            s = si.next();
            // Null, empty, bad-event and bad-channel samples are skipped, as are temperature and
            // trigger samples.
            if(s!=null&&!s.isEmpty()&&!s.isBadEvent()&&!s.isBadChannel()) {
                if(s.getType() == KpixSample.KpixSampleType.TEMPERATURE||s.getType() == KpixSample.KpixSampleType.TRIGGER){
                    continue;
                } else {
                        int chan = s.getChannel();
                    if(chan == 54||chan == 41 || chan ==983 || chan == 55 || chan == 982){ //excluded channels
                        continue;   
                    }
                    int t =s.getTime();
                    
                    // Only samples at these three time values contribute to any sum.
                    if(t==751||t==752||t==753){
                        double energy = s.getAmplitude();
                        // Negative amplitudes still lower totalEnergy here, but the next line
                        // drops them from the per-layer and peak bookkeeping.
                        if(!Double.isNaN(energy)) totalEnergy+=energy;
                        if(energy <= 0) continue;
                        // A positive ADC anywhere in the window marks the record as non-empty for
                        // the zero-record and efficiency counts.
                        if(s.getAdc() > 0) beenHit = true;
                        int sensor = s.getAddress();
                        if(!Double.isNaN(energy)) summedAmpByLayer[sensor]+=energy;
                        if(sensor==8) frontHits.add(chan);
                        
                        if(peakChannels.contains(chan)){
                            int index = peakChannels.indexOf(chan);
                            // Keeps the deepest address seen for this peak channel.
                            if(sensor > passedLayers.get(index)) passedLayers.set(index,sensor);
                            if(sensor==8) frontsHit++;
                        }
                    }
                }
            }
        }
        
        // Sum of Euclidean distances over the pairs j ≤ k of the peaks' real centres, where
        // self-pairs add zero; two peaks at (0,0) and (3,4) give 5.
        double peakSpreadRMS=0;
        if(peakChannels.size()>1){
        int[] jCoord;
        int[] kCoord;
        for(int j=0;j<peakChannels.size();j++){
            jCoord = geometry.getRealCenter(peakChannels.get(j));
            for(int k=j;k<peakChannels.size();k++){
                kCoord = geometry.getRealCenter(peakChannels.get(k));
                peakSpreadRMS+=Math.pow(Math.pow(jCoord[0]-kCoord[0],2)+Math.pow(jCoord[1]-kCoord[1],2),.5); //f(n)=sum(j=1..n)(sum(k=j..n)(sqrt((x_j-x_k)^2+(y_j-y_k)^2))
            }
        }
        }
        // With 2 to 9 peaks the slot is 0 to 7, 10 or more share slot 8, and fewer than 2 peaks
        // are not plotted.
        int rmsIndex = peakChannels.size()-2;
        if(rmsIndex>=0&&rmsIndex<8)
        _rmsSpread[rmsIndex].fill(peakSpreadRMS,totalEnergy);
        if(rmsIndex>=8)
        _rmsSpread[8].fill(peakSpreadRMS,totalEnergy);
        
        
        
        if(beenHit) nonZeroRecords++;
        
        // A peak counts once if its own channel or any neighbour fired on sensor 8, so
        // frontNabeHit is the number of covered peaks.
        for(int j=0;j<peakNabes.size();j++){
            int nabeHit = 0;
            for(int nabe : peakNabes.get(j)){
                Integer NABE = nabe;
                if(frontHits.contains(NABE)) nabeHit++;
            }
            if(frontHits.contains(peakChannels.get(j))) nabeHit++;
            if(nabeHit>1) nabeHit = 1;
            frontNabeHit+=nabeHit;
        }
        for(int j=0;j<peakChannels.size();j++){
            System.out.println("peak at channel "+peakChannels.get(j));
        }
        double currEff;
        if(peakChannels.size()==0) currEff = 0;
        else currEff = (double)frontNabeHit/(double)peakChannels.size();
        System.out.println("current eff = "+currEff);
        double normFNH;
        // Incremental mean over nonZeroRecords: new = (n-1)/n·old + x/n; old 0.5, n=2, x=1 gives
        // 0.75. Records without a hit leave it unchanged.
        if(nonZeroRecords==0){
            normFNH = 0;
            aveFNH=0;
        }
        else if(beenHit){
            normFNH = (double)(nonZeroRecords-1)/nonZeroRecords;
            aveFNH = normFNH*aveFNH+currEff/(double)(nonZeroRecords);
        }
        
        // Only reached with at least one peak, since no peaks gives currEff 0. The peak count is
        // the row index, so 9 or more peaks have no plot.
        if(currEff==1 && peakChannels.size() < 9){
            for(int j=0;j<9;j++){
                _energyByCountByLayer[peakChannels.size()][j].fill(summedAmpByLayer[j]);
            }
        }
        
        System.out.println("good eff "+aveFNH);
        
        // A peak reaching sensor 8 adds 0 and one stopping at sensor 5 adds 3 before averaging.
        for(int j=0;j<passedLayers.size();j++){
            esCounted++;
            double normalization = (double)(esCounted-1)/(double)(esCounted);
            aveLayersPassed = normalization*aveLayersPassed+(double)(8-passedLayers.get(j))/(double)(esCounted);
        }
        // A mean of zero yields positive infinity in double arithmetic.
        double efficiency = 1./aveLayersPassed;
        
        
        // Slots 0 to 7 take their exact count; the block below collects 8 or more in slot 8.
        for(int j=0;j<8;j++){
            
            if(totalEs == j) _summedEnergies[j].fill(totalEnergy);
        }
        
        if(totalEs >= 8){
            _summedEnergies[8].fill(totalEnergy);
        }
        System.out.println("peaks "+peakChannels.size());
        System.out.println("energy "+totalEnergy);
        if(beenHit == false) {
            zeroRecords++;
            System.out.println("zero records ++");
        }
        
        // Each slot's entries are divided by j+1 and then by the number of records; 30 entries in
        // slot 2 over 100 records give 0.1 at x=3.
        for(int j=0;j<_peakPlots.length;j++){
            int entries = _peakPlots[j].entries();
            double count = (double)entries/(j+1);
            double percent = count/records;
            _distPlot.fill(j+1,percent);
        }
        // x=0 holds the fraction of zero records.
        _distPlot.fill(0,(double)zeroRecords/(double)records);
        
        ArrayList<Integer> channels = counter.getChannels();
        ArrayList<Integer> adcs = counter.getADCs();
        // Each channel is filled once per ADC count, so an ADC of 5 adds five entries at its
        // centre and zero adds none.
        for(int j=0;j<channels.size();j++){
            int channel = channels.get(j);
            int height = adcs.get(j);
            int[] coords = geometry.getRealCenter(channel);
            for(int k=0;k<height;k++){
                adcMap.fill(coords[0],coords[1]);
            }
        }
        
        ArrayList<ArrayList<Integer>> layerChannels = counter.getLayerChannels();
        ArrayList<ArrayList<Integer>> layerADC = counter.getLayerADC();
        
        // Expects the counter to return 9 per-layer lists; each map is cleared before being
        // redrawn.
        for(int j=0;j<9;j++){
            _layerADC[j].reset();
            ArrayList<Integer> chans = layerChannels.get(j);
            ArrayList<Integer> ADCs = layerADC.get(j);
            for(int k=0;k<chans.size();k++){
                int adc = ADCs.get(k);
                int[] coords = geometry.getRealCenter(chans.get(k));
                for(int l=0;l<adc;l++){
                    _layerADC[j].fill(coords[0],coords[1]);
                }
            }
        }
    }
    
    /**
     * Returns λ^k·e^-λ/k!, with the factorial kept as a double; λ=1, k=2 gives about 0.184, and
     * k=0 gives e^-λ.
     */
    private double poisson(double lambda, int k){
        double lambdaPow = Math.pow(lambda,k);
        double expTerm = Math.exp(-1*lambda);
        double factorial=1;
        for(int j=1;j<k+1;j++){
            factorial*=j;
        }
        double out = lambdaPow*expTerm/factorial;
        return out;
    }
    
    /**
     * x[0] is the depth t; par[0] scales log(eBeam/eC) to the maximum depth and par[1] scales the
     * height.
     */
    private double spf(double[] x, double[] par){
        double t = x[0];
        
        double tMax = par[0]*Math.log(eBeam/eC)-0.5; //depth of the shower maximum
        // A gamma shape of tMax·growthRate+1 puts the peak of t^(a-1)·e^(-growthRate·t) exactly at
        // t = tMax.
        double shapeParam = tMax*growthRate+1;
        double func = par[1]*qCorr*opalMIPMax*MIPTofC*Math.pow(growthRate*t,(shapeParam-1))*Math.exp(-growthRate*t); //gamma-distribution longitudinal shower profile
        // Below depth 2 the profile is held at least at MIPTofC.
        if(t< 2 && func<MIPTofC) func = MIPTofC;
        return func;
    }

    /**
     * The handler calls this before every record, so peak lists and the ADC map hold only one
     * record at a time.
     */
    @Override
    public void eventReset(){
        totalEs = 0;
        peakCoords.clear();
        peakChannels.clear();
        adcMap.reset();
    }
    
    /**
     * The per-layer ADC maps and adcMap are not reset here, since fill and eventReset already
     * clear them per record.
     */
    @Override
    public void reset() {
        nonZeroRecords = 0;
        aveFNH = 0.;
        aveLayersPassed = 0.;
        esCounted = 0;
        aveFrontsPassed = 0.;
        frontsPassed = 0;
        frontHitters = 0;
        totalEs = 0;
        records = 0;
        zeroRecords=0;
        
        records = 0;
        totalEs = 0;
        zeroRecords=0;
        
        for(int j=0;j<9;j++){
            for(int k=0;k<9;k++){
                _energyByCountByLayer[j][k].reset();
            }
            _energyDevelByCount[j].reset();
        }
        
        for(ICloud2D plot : _peakPlots) {
            plot.reset();
        }
        
        for(ICloud1D plot : _summedEnergies) {
            plot.reset();
        }
        
        for(ICloud2D plot : _rmsSpread) {
            plot.reset();
        }
        
        peakCoords.clear();
        peakChannels.clear();
        
        for(int j=0;j<5;j++){
            _poissonFive[j].reset();
            _poissonOne[j].reset();
        }
        for(ICloud2D plot : _poissonMore){
            plot.reset();
        }
        _distPlot.reset();
        _energyVsCount.reset();
    }
    
    /**
     * Summary clouds are filled from the means accumulated over the whole run.
     */
    @Override
    public void finished() {
        for(int j=0;j<9;j++){
            _energyVsCount.fill(j, _summedEnergies[j].mean());
            for(int k=0;k<9;k++){
                _energyDevelByCount[j].fill(k, _energyByCountByLayer[j][k].mean());
            }
        }
        
        for(int j =0;j<9;j++){ //poisson distributions
            for(int k=0;k<5;k++){
                double bottom = .86;
                _poissonOne[k].fill(j,poisson(bottom+k*.07,j));
                // Adding 4 gives means 4.86 to 5.14, matching the titles set in setup.
                _poissonFive[k].fill(j,poisson(bottom+4+k*.07,j));
            }
            for(int k=0;k<7;k++){
                double bottom = 1.5;
                _poissonMore[k].fill(j, poisson(bottom+k*.5,j));
            }
        }
        
        // fill has stacked one snapshot per record here, so the cloud is cleared and rebuilt once
        // from the final totals.
        _distPlot.reset();
        double meanECount=0;
        for(int j=0;j<_peakPlots.length;j++){
            int entries = _peakPlots[j].entries();
            double count = (double)entries/(j+1);
            double percent = count/records;
            // Mean count is the sum of (j+1)·fraction over the nine slots; zero records yields
            // NaN.
            meanECount+=(j+1)*percent;
            _distPlot.fill(j+1,percent);
        }
        _distPlot.fill(0,(double)zeroRecords/(double)records);
        
        System.out.println("mean E count "+meanECount);
        
        System.out.println("finished Peak Test");
    }
    
}
