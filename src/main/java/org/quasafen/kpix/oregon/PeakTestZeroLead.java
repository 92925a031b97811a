/*
 * Estimates how many electrons each KPIX record holds by counting first amplitude peaks, and fills
 * AIDA clouds with peak positions, peak spread, summed energy, ADC maps and Poisson reference
 * curves. setup must run first, because it builds the tree folders and every cloud and list the
 * other methods use. Each fill call runs a PeakCounter on the record and filters the record's
 * samples to add up energy and find hits on sensor address 0 and on peak channels. It then updates
 * running averages and prints progress. eventReset clears the peak coordinates and ADC map, reset
 * clears the counters and most clouds, and finished fills the energy-versus-count and Poisson
 * plots and rewrites the count distribution.
 */
package org.quasafen.kpix.oregon;

import hep.aida.IAnalysisFactory;
import hep.aida.ICloud1D;
import hep.aida.ICloud2D;
import hep.aida.IHistogramFactory;
import hep.aida.ITree;

import java.util.ArrayList;
import java.util.List;

import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixSample;
import org.quasafen.io.kpixreader.geom.Geometry;

//counting algo: find the number of first amplitude peaks in a kpix

public class PeakTestZeroLead extends KpixAnalysisSet
{
    /**
     * Count reported by the counter for the latest record; it picks which peak map and
     * summed-energy cloud the record goes to.
     */
    private int totalEs;
    private Geometry geometry;

    private ICloud2D[] _peakPlots;
    private ICloud2D[] _rmsSpread;
    /**
     * Centers of peak channels. fill appends to this list and only eventReset or reset empties it,
     * so the peak maps get every coordinate gathered since the last clear.
     */
    private ArrayList<double[]> peakCoords;
    /**
     * Peak channels of the latest record, replaced by the counter's list in each fill; positions
     * here line up with passedLayers and the neighbor arrays.
     */
    private ArrayList<Integer> peakChannels;
    private boolean timeStamped;
    private int timeStamp;

    private ICloud2D _distPlot;
    /**
     * Number of fill calls since setup or reset, used as the denominator of the count
     * distribution.
     */
    int records;
    /**
     * Records in which no kept sample had a positive amplitude together with an ADC above zero.
     */
    int zeroRecords;

    private ICloud2D[] _poissonOne;
    private ICloud2D[] _poissonFive;

    private ICloud1D[] _summedEnergies;
    private ICloud2D[] _poissonMore;

    private ICloud2D _energyVsCount;
    
    /**
     * Running mean, over every peak seen, of 8 minus the deepest sensor address hit on that peak's
     * channel.
     */
    private double aveLayersPassed;
    private int esCounted;
    private double aveFrontsPassed;
    /**
     * Running total of peaks over all records.
     */
    private int frontsPassed;
    private int frontHitters;
    /**
     * Running mean of each record's front-neighbor fraction, averaged only over records with a
     * hit.
     */
    private double aveFNH;
    private int nonZeroRecords;
    
    private ICloud2D adcMap;
    private ICloud2D[] _layerADC;

    // Constructor
    public PeakTestZeroLead()
    {
        super("Peak Test");
    }

    @Override
    public void setup(ITree tree)
    {
        nonZeroRecords = 0;
        aveFNH = 0;
        
        aveLayersPassed = 0;
        esCounted = 0;
    
        aveFrontsPassed = 0;
        frontsPassed = 0;
        frontHitters = 0;
        totalEs = 0;
        records = 0;
        zeroRecords = 0;
        
        geometry = new Geometry();

        // analysis factory
        IAnalysisFactory af = IAnalysisFactory.create();

        // histogram factory
        IHistogramFactory hf = af.createHistogramFactory(tree);
        
        tree.mkdir("/PeakPlots");

        tree.mkdir("/PeakPlots/maps");
        tree.cd("/PeakPlots/maps");
        tree.mkdir("/PeakPlots/maps/byLayer");
        tree.cd("/PeakPlots/maps/byLayer");
        
        // One map per layer, 0 to 8; fill clears each map before refilling it, so these show only
        // the latest record.
        _layerADC = new ICloud2D[9];
        for(int j = 0; j < 9; j++)
        {
            _layerADC[j] = hf.createCloud2D("heat map for layer " + j);
        }

        
        tree.cd("/PeakPlots/maps");
        
        // Index j holds records counted as j+1 electrons; index 8 also takes 9 or more, so its
        // title is replaced below.
        _peakPlots = new ICloud2D[9];
        for(int j = 0; j < 9; j++)
        {
            int e = j + 1;
            _peakPlots[j] = hf.createCloud2D("peak map for " + e + " electrons");
        }
        _peakPlots[8].setTitle("peak map for 9 or more electrons");
        
        adcMap = hf.createCloud2D("ADC Map");

        
        tree.cd("/PeakPlots");

        tree.mkdir("/PeakPlots/rmsSpreadVSEnergy");
        tree.cd("/PeakPlots/rmsSpreadVSEnergy");
        // Index j is for j+2 peaks, since a spread needs at least two peaks; index 8 also takes
        // ten or more.
        _rmsSpread = new ICloud2D[9];
        for(int j = 0; j < 9; j++)
        {
            int e = j + 2;
            _rmsSpread[j] = hf.createCloud2D("rms peak seperation for " + e + " electrons vs energy");
        }
        
        tree.cd("/PeakPlots");
        
        tree.mkdir("/PeakPlots/Energies");        
        tree.cd("/PeakPlots/Energies");
        
        // Index j is for a count of j, 0 through 7; index 8 takes 8 or more, hence the new title.
        _summedEnergies = new ICloud1D[9];
        for(int j = 0; j < 9; j++)
        {
            _summedEnergies[j] = hf.createCloud1D("Summed energy for " + j + " electrons");
        }
        _summedEnergies[8].setTitle("Summed energy for 8 or more electrons");
        
        _energyVsCount = hf.createCloud2D("Energy vs e count");
        

        tree.cd("/PeakPlots");
        
        tree.mkdir("/PeakPlots/distributions");
        tree.cd("/PeakPlots/distributions");

        
        // Five means from 0.86 upward in steps of 0.07.
        _poissonOne = new ICloud2D[5];
        for(int j = 0; j < 5; j++)
        {
            double bottom = 0.86;
            _poissonOne[j] = hf.createCloud2D("poisson dist with mean = " + (bottom + .07 * j) );
        }
        
        // Same steps as above, starting at 4.86.
        _poissonFive = new ICloud2D[5];
        for(int j = 0; j < 5; j++)
        {
            double bottom = 4.86;
            _poissonFive[j] = hf.createCloud2D("poisson dist with mean = " + (bottom + .07 * j) );
        }
        
        // Seven means from 1.5 to 4.5 in steps of 0.5.
        _poissonMore = new ICloud2D[7];
        for(int j = 0; j < 7; j++)
        {
            double bottom = 1.5;
            _poissonMore[j] = hf.createCloud2D("poisson dist with mean = " + (bottom + .5 * j) );
        }
        

        peakCoords = new ArrayList<double[]>();
        peakChannels = new ArrayList<Integer>();
        timeStamped = false;
        
        _distPlot = hf.createCloud2D("distribution of e count estimate");
    }

    @Override
    public void fill(KpixDataRecord data)
    {

        ArrayList<Integer> passedLayers = new ArrayList<Integer>();
        ArrayList<Integer> frontHits = new ArrayList<Integer>();
        int nabesHit = 0;
        int frontsHit = 0;
        
        // A new counter for each record; the count, peaks, channels and ADC lists used below are
        // all read from it after processData.
        PeakCounter counter = new PeakCounter();
        counter.inputData(data);
        counter.processData();
        totalEs = counter.getCount();
        
        records++;
        
        peakChannels = counter.getPeaks();
        frontsPassed += peakChannels.size();
        
        ArrayList<int[]> peakNabes = new ArrayList<int[]>();
        
        int frontNabeHit = 0;
        
        //looks at neighbors for front plane efficiency measurement
        for(int j = 0; j < peakChannels.size(); j++)
        {
            // Neighbor arrays are kept in peak order, so index j here matches peakChannels index j
            // in the neighbor check below.
            peakNabes.add(geometry.getNeighbors(peakChannels.get(j)));
        }
        
        //put a zero into passedLayers for every peak
        for(int j = 0; j < peakChannels.size(); j++)
        {
            // One slot per peak, raised to the deepest sensor address found on that peak's
            // channel; a peak with no matching sample stays at 0.
            passedLayers.add(0);
        }
        
        boolean beenHit = false;
        
        //fill peak coordinates for heat map and get some starting info
        for(int j = 0; j < peakChannels.size(); j++)
        { 
            peakCoords.add(geometry.getChannelCenter(peakChannels.get(j)));
        }
        //fill peak maps
        if(totalEs < 9 && peakChannels.size() != 0)
        {
            if(totalEs != 0)
            {
               int index = totalEs - 1;
               for(double[] coords : peakCoords)
               {
                  _peakPlots[index].fill(coords[0], coords[1]);
               }
            }
        }
        else
        { 
            for(double[] coords : peakCoords)
            {
               _peakPlots[8].fill(coords[0], coords[1]);
            }
        }
       //end filling peak plots
       //calculate the energy of the event and filter bad channels and triggers
       double totalEnergy = 0;
       // Each sample that survives the filters below adds to the record's energy; positive ones
       // also feed the hit flags and layer tracking.
       List<KpixSample> samples = data.getSamples();
       for(KpixSample s : samples)
               {
           // Filter samples
           if (s == null || s.isEmpty() || s.isBadEvent() || s.isBadChannel())
               continue;

           KpixSample.KpixSampleType type = s.getType();
           if ( (type == KpixSample.KpixSampleType.TEMPERATURE) || (type == KpixSample.KpixSampleType.TRIGGER))
               continue;

           // Get the sample channel number
           int channel = s.getChannel();
           if (channel == 54 || channel == 41 || channel == 983 || channel == 55 || channel == 982)
               continue;
           
           int time = s.getTime();
           // Only samples in time slots 751 to 753 are kept.
           if (time != 751 && time != 752 && time != 753)
           {
               continue;
           }
           
           double energy = s.getAmplitude();
           // NaN amplitudes are left out of the sum but still enter the block below, because NaN
           // <= 0 is false.
           if(!Double.isNaN(energy))
           {
               totalEnergy += energy;
           }
           
           if(!(energy <= 0)) //filters out all the non-positive energies
           {
               if(s.getAdc() > 0)
               {
                   beenHit = true;
               }
               
               // The address is used as the layer index: 0 marks a front hit, and larger values
               // mean deeper layers.
               int sensor = s.getAddress();
               if(sensor == 0)
               {
                   frontHits.add(channel);
               }
               if(peakChannels.contains(channel))
               {
                   // indexOf returns the first match, so if a channel appears twice among the
                   // peaks only its first slot is updated.
                   int index = peakChannels.indexOf(channel);
                   if(sensor > passedLayers.get(index))
                   passedLayers.set(index, sensor);
                   
                   if(sensor == 0)
                   {
                       frontsHit++;
                   }
               }

           }
       }
       //fill rms spread plots
       double peakSpreadRMS = 0;
       // Adds the Euclidean distance for every pair j <= k; self pairs add zero. For peaks at
       // (0,0) and (3,4) the total is 0 + 5 + 0 = 5.
       if(peakChannels.size() > 1)
       {
           
           for(int j = 0; j < peakChannels.size(); j++)
           {
              int[] jCoord = geometry.getRealCenter(peakChannels.get(j));
              for(int k = j; k < peakChannels.size(); k++)
              {
                  int[] kCoord = geometry.getRealCenter(peakChannels.get(k));
                  peakSpreadRMS += Math.pow(Math.pow((jCoord[0] - kCoord[0] ), 2) + Math.pow((jCoord[1] - kCoord[1]), 2), .5);
              }
           }
       }
       
       
       
       // Two peaks map to index 0. Ten or more go to index 8. Zero or one peak gives a negative
       // index, and no plot is filled.
       int rmsIndex = peakChannels.size() - 2;
       if(rmsIndex >= 0 && rmsIndex < 8)
       {
           _rmsSpread[rmsIndex].fill(peakSpreadRMS, totalEnergy);
       }
       if(rmsIndex >= 8)
       {
           _rmsSpread[8].fill(peakSpreadRMS, totalEnergy);
       }
       //end filling rms spread plots

       //check zero record status
    
       if(beenHit)
       {
           System.out.println("beenHit = " + beenHit);
           nonZeroRecords++;
       }
       
       //check for neighbor hits very effy style
       for(int j = 0; j < peakNabes.size(); j++)
       {
           int nabeHit = 0;
           
           for(int nabe : peakNabes.get(j))
           {
               Integer NABE = nabe;
               if(frontHits.contains(NABE))
               {
                   nabeHit++;
               }
           }
           if(frontHits.contains(peakChannels.get(j)))
           {
               nabeHit++;
           }
           if(nabeHit > 1)
           {
               nabeHit = 1;
           }
           frontNabeHit += nabeHit;
       }
       
       for(int j = 0; j < peakChannels.size(); j++)
       {
           System.out.println("peak at channel " + peakChannels.get(j));
       }
       
       for(int j = 0; j < frontHits.size(); j++)
       {
           System.out.println("front hit at channel " + frontHits.get(j));
       }

       
       
       double currEff;
       // Fraction of peaks with a nearby front hit, for example 2 of 3 peaks gives 0.667; with no
       // peaks it is set to 0 to avoid dividing by zero.
       if(peakChannels.size() == 0)
           currEff = 0;
       else
           currEff = (double) frontNabeHit / peakChannels.size();
       System.out.println("current eff = " + currEff);
       
       // Incremental mean over records with a hit: new = (n-1)/n * old + curr/n. With n = 2, old =
       // 0.5 and curr = 1 the result is 0.25 + 0.5 = 0.75.
       if(nonZeroRecords == 0)
       {
           double normFNH = 0;
           aveFNH = 0;
       }
       else
       {
           if(beenHit)
           {
               double normFNH = (double) (nonZeroRecords - 1) / (double) nonZeroRecords;
              
               aveFNH = normFNH * aveFNH + ( currEff / nonZeroRecords);
           }
       }
       System.out.println("good eff " + aveFNH);
       
       
       //filling layers passed
       for(int j = 0; j < passedLayers.size(); j++)
       {
           esCounted++;
           double normalization = ( (double)esCounted - 1) / (double)esCounted;
           aveLayersPassed = normalization * aveLayersPassed + ( ( (8 - passedLayers.get(j)) / (double)esCounted));
       }
       // Floating-point division, so this prints Infinity while the average is still 0, for
       // example before any peak is seen.
       double efficiency = 1 / aveLayersPassed;
       System.out.println("messy efficiency = " + efficiency);
      
       //end filling layers passed
       //fill summed energies
       for(int j = 0; j < 8; j++)
       {
           if(totalEs == j)
           {
               _summedEnergies[j].fill(totalEnergy);
           }
       }
       if(totalEs >= 8)
       {
           _summedEnergies[8].fill(totalEnergy);
       }
       //end summed energies
       System.out.println("peaks " + peakChannels.size());
       System.out.println("energy " + totalEnergy);
       if(!beenHit)
       {
           zeroRecords++;
           System.out.println("zero records ++");
       }
        //peak count estimation
       for(int j = 0; j < _peakPlots.length; j++)
       {
          int entries = _peakPlots[j].entries();
          double count = (double)entries / (j + 1);
          double percent = count / records;
          _distPlot.fill(j + 1, percent);
       }
       _distPlot.fill(0, (double) zeroRecords / records);
       //end peak counting estimation
       
       //fill adcMap
        ArrayList<Integer> channels = counter.getChannels();
        ArrayList<Integer> adcs = counter.getADCs();
        
        // Each channel's ADC value is drawn as that many unit fills at the channel's center, so
        // the map shows ADC height as a weight; eventReset clears it.
        for(int j = 0; j < channels.size(); j++)
        {
            int channel = channels.get(j);
            int height = adcs.get(j);
            int[] coords = geometry.getRealCenter(channel);
            for(int k = 0; k < height; k++)
            {
                adcMap.fill(coords[0], coords[1]);
            }
        }
       //end filling adcMap
       
       
       //fill heat maps for channels and adc for layers
        ArrayList<ArrayList<Integer>> layerChannels = counter.getLayerChannels();
        ArrayList<ArrayList<Integer>> layerADC = counter.getLayerADC();
       
        // Reads layer lists 0 to 8 from the counter, so the counter must supply at least nine.
        for(int j = 0; j < 9; j++)
        {
            _layerADC[j].reset();
            ArrayList<Integer> chans = layerChannels.get(j);
            ArrayList<Integer> ADCs = layerADC.get(j);
            for(int k = 0; k < chans.size(); k++)
            {
                int adc = ADCs.get(k);
                int[] coords = geometry.getRealCenter(chans.get(k));
                for(int l = 0; l < adc; l++ )
                {
                   _layerADC[j].fill(coords[0], coords[1]);
                }
            }
        }
       //end filling heat maps for channels and adc for layers
    }

    /**
     * Poisson probability lambda^k e^-lambda / k!, with the factorial built as a double. For
     * lambda = 1 and k = 2 this gives 0.3679 / 2 = 0.184.
     */
    private double poisson(double lambda, int k)
    {
        double lambdaPow = Math.pow(lambda, k);
        double expNeg = Math.exp( -1 * lambda);
        double factorial = 1;
        for(int j = 1; j < k + 1; j++)
        {
            factorial *= j;
        }
        double out = lambdaPow * expNeg / factorial;
        return out;
    }
    
    @Override
    public void eventReset()
    {
        // Clears the peak coordinates that fill would otherwise keep adding to, and the per-event
        // ADC map.
        totalEs = 0;
        if(peakCoords.size() > 0)
        {
            peakCoords.clear();
        }
        peakChannels.clear();
        adcMap.reset();
    }
    
    @Override
    public void reset()
    {
        // Zeroes the counters and clears the peak, energy, spread, Poisson, distribution and
        // energy-versus-count clouds. adcMap and the per-layer maps are left as they are.
        nonZeroRecords = 0;
        aveFNH = 0;
        
        aveLayersPassed = 0;
        esCounted = 0;
    
        aveFrontsPassed = 0;
        frontsPassed = 0;
        frontHitters = 0;
        totalEs = 0;
        records = 0;
        zeroRecords = 0;
        records = 0;
        totalEs = 0;
        zeroRecords = 0;
        
        for(ICloud2D plot : _peakPlots)
        {
            plot.reset();
        }
        
        for(ICloud1D plot : _summedEnergies)
        {
            plot.reset();
        }
        
        for(ICloud2D plot : _rmsSpread)
        {
            plot.reset();
        }

        if(peakCoords.size() > 0)
        {
            peakCoords.clear();
        }
        peakChannels.clear();
        
        for(int j = 0; j < 5; j++)
        {
            _poissonFive[j].reset();
            _poissonOne[j].reset();
        }

        for(ICloud2D plot : _poissonMore)
        {
            plot.reset();
        }
        
        _distPlot.reset();
        
        _energyVsCount.reset();
    }
    
    @Override
    public void finished()
    {
        
        // Plots the mean summed energy against the count index 0 to 8.
        for(int j = 0; j < 9; j ++)
        {
            _energyVsCount.fill(j, _summedEnergies[j].mean());
        }
        
        // Fills each reference curve at k = 0 to 8; bottom + 4 gives the 4.86-based means named in
        // the _poissonFive titles.
        for(int j = 0; j < 9; j++)
        {
            for(int k = 0; k < 5; k++)
            {
                double bottom = 0.86;
                _poissonOne[k].fill(j, poisson(bottom + (.07 * k), j ) );
                _poissonFive[k].fill(j, this.poisson(bottom + 4 + (.07 * k), j));
            }
            
            for(int k = 0; k < 7; k++)
            {
                double bottom = 1.5;
                _poissonMore[k].fill(j, this.poisson( bottom + (.5 * k), j));
            }
        }

        // Rebuilds the distribution once from the final map entries. With zero records the ratios
        // come out as NaN or Infinity, since the division is floating point.
        _distPlot.reset();
        for(int j = 0; j < _peakPlots.length; j++)
        {
            int entries = _peakPlots[j].entries();
            double count = (double)entries / (j + 1);
            double percent = count / records;
            _distPlot.fill(j + 1, percent);
        }
        _distPlot.fill(0, (double) zeroRecords / records);
        
        System.out.println("and zero records " + zeroRecords);

        System.out.println("finished Peak Test");
    }
}
