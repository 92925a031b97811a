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

/**
 * This analysis set tracks peaks in KpixData records using the PeakCounter class. It attempts to determine
 * the effective e count of events using the rms spread in peaks and total beam energy, builds up peak detection efficiency
 * maps, and generates ambiguity plots for peak maps.
 *
 */
public class PeakTest extends KpixAnalysisSet {
	private int totalEs;
	private Geometry geometry;
	private ICloud2D _peakPlots[];
	private ICloud2D _rmsSpread[];
	private ArrayList<double[]>peakCoords;
	private ArrayList<Integer>peakChannels;
	private boolean timeStamped;
	private int timeStamp;
	private ICloud2D _distPlot;
	
	// efficiency tracking variables
	int records;
	int zeroRecords;
	private ICloud2D _poissonOne[]; // poisson distribution with mean = 1
	private ICloud2D _poissonFive[]; // poisson distribution with mean = 5
	private ICloud1D _summedEnergies[]; //energy distributions by e count
	private ICloud2D _poissonMore[];
	
	// necessary for efficiency calc
	private ICloud2D _energyVsCount;
	
	private double aveLayersPassed;
	private int esCounted;
	private double aveFrontsPassed;
	private int frontsPassed;
	private int frontHitters;
	private double aveFNH;
	private int nonZeroRecords;
	
	// heat maps
	private ICloud2D adcMap;
	private ICloud2D _layerADC[];
		
	// histogram
	private ICloud1D _energyByCountByLayer[][]; // for 1 index, there is no 0 energy count
	private ICloud2D _energyDevelByCount[];
	private ICloud2D energyDevelopment1E;
	private ICloud2D energyDevelopment1EAvg;
	private ICloud2D energyDevelopmentAllE;
	private ICloud2D energyDevelopmentAllEAvg;
	private ICloud1D energyPerLayerByE[];
	
	// testing WP and DK vals
	private PeakCounter testCounters[][];
	private ICloud1D energyByDKByWPByECount[][][];
	private ICloud2D _multiplicityDistributions[][];
	
	/**
	 * Main constructor.  Calls super() with appropriate arguments.
	 */
	public PeakTest(){
		super("Peak Test");
	}
	
	@Override
	public void setup(ITree tree){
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
		IAnalysisFactory af = IAnalysisFactory.create();
		IHistogramFactory hf = af.createHistogramFactory(tree);
		
		energyDevelopment1E = hf.createCloud2D("energy development for current event");
		energyDevelopment1EAvg = hf.createCloud2D("energy development for all events");
		energyDevelopmentAllE = hf.createCloud2D("energy development All E for current event");
		tree.mkdir("/PeakPlots");
		tree.mkdir("/PeakPlots/wpdkTest");
		tree.cd("/PeakPlots/wpdkTest");
		
		// Grids are indexed [wp][dk]. Row j uses wp = 0.70 - 0.05*j (0.70 down to 0.30) and column
		// k uses dk = 1.2 - 0.05*k (1.2 down to 0.8); finished() rebuilds the same values.
		testCounters = new PeakCounter[9][9];
		energyByDKByWPByECount = new ICloud1D[9][9][9];
		_multiplicityDistributions = new ICloud2D[9][9];
		
		for(int j=0; j<9; ++j){
			double wp = 0.70-0.05*j;
			// Folder names come from the raw double, so they can carry floating-point digits, and
			// finished() prints the same values.
			tree.mkdir("/PeakPlots/wpdkTest/wp"+wp);
			tree.cd("/PeakPlots/wpdkTest/wp"+wp);
			for(int k=0; k<9; ++k){
				double dk = 1.2-0.05*k;
				tree.mkdir("/PeakPlots/wpdkTest/wp"+wp+"/dk"+dk);	
				tree.cd("/PeakPlots/wpdkTest/wp"+wp+"/dk"+dk);
				
				testCounters[j][k] = new PeakCounter(wp,dk);
				_multiplicityDistributions[j][k] = hf.createCloud2D("multiplicity distribution for wp: "+wp+", and dk: "+dk);
				for(int l=0; l<9; ++l){
					// l is the electron count that a test counter reports for a record, from 0 to
					// 8.
					energyByDKByWPByECount[j][k][l] = hf.createCloud1D("full sensor summed energy for "+l+" electrons");
				}
			}
		}
		
		tree.cd("/PeakPlots");
		
		// heat maps
		tree.mkdir("/PeakPlots/maps");
		tree.cd("/PeakPlots/maps");
		tree.mkdir("/PeakPlots/maps/byLayer");
		tree.cd("/PeakPlots/maps/byLayer");
		_layerADC = new ICloud2D[9];
		for(int j=0; j<9; ++j){
			_layerADC[j] = hf.createCloud2D("heat map for layer "+j);
		}
		tree.cd("/PeakPlots/maps");
		_peakPlots = new ICloud2D[9]; // for up to 9 electron peak plotting...
		for(int j=0; j<9; ++j){
			int e = j+1;
			_peakPlots[j] = hf.createCloud2D("peak map for "+e+" electrons");
		}
		// Index 8 collects every event with 9 or more electrons, not just 9.
		_peakPlots[8].setTitle("peak map for 9 or more electrons");
		adcMap = hf.createCloud2D("ADC Map");
		
		// rms peak spread
		tree.cd("/PeakPlots");
		tree.mkdir("/PeakPlots/rmsSpreadVSEnergy");
		tree.cd("/PeakPlots/rmsSpreadVSEnergy");
		_rmsSpread = new ICloud2D[9];
		for(int j=0; j<9; ++j){
			// Plot j holds events with j+2 peaks, since a spread needs at least two peaks.
			int e = j+2;
			_rmsSpread[j] = hf.createCloud2D("rms peak seperation for "+e+" electrons vs energy");
		}
		
		tree.cd("/PeakPlots");
		tree.mkdir("/PeakPlots/Energies");
		tree.cd("/PeakPlots/Energies");
		tree.mkdir("/PeakPlots/Energies/ByCount");
		tree.cd("/PeakPlots/Energies/ByCount");
		_energyByCountByLayer = new ICloud1D[9][9];
		_energyDevelByCount = new ICloud2D[9];
		for(int j=0; j<9; ++j){
			for(int k=0; k<9; ++k){
				_energyByCountByLayer[j][k] = hf.createCloud1D("energy for e count: "+j+", layer: "+k);
			}
			_energyDevelByCount[j] = hf.createCloud2D("energy development by e count: "+j);
		}
		tree.cd("/PeakPlots/Energies");
		_summedEnergies = new ICloud1D[9]; // summed over layers and events for each E count
		for(int j=0; j<9; ++j){
			_summedEnergies[j] = hf.createCloud1D("Summed energy for "+j+" electrons");
		}
		// Index 8 collects totalEs of 8 or more; see the fill after the energy loop.
		_summedEnergies[8].setTitle("Summed energy for 8 or more electrons");
		_energyVsCount = hf.createCloud2D("Energy vs e count"); // for efficiency plotting
		
		// poisson dist generation
		tree.cd("/PeakPlots");
		tree.mkdir("/PeakPlots/distributions");
		tree.cd("/PeakPlots/distributions");
		_poissonOne = new ICloud2D[5];
		for(int j=0; j<5; ++j){
			double bottom = 0.86;
			_poissonOne[j] = hf.createCloud2D("poisson dist with mean = "+(bottom+0.07*j));
		}
		_poissonFive = new ICloud2D[5];
		for(int j=0; j<5; ++j){
			double bottom = 4.86;
			_poissonFive[j] = hf.createCloud2D("poisson dist with mean = "+(bottom+0.07*j));
		}
		_poissonMore = new ICloud2D[7];
		for(int j=0; j<7; ++j){
			double bottom = 1.5;
			_poissonMore[j] = hf.createCloud2D("poisson dist with mean = "+(bottom+0.5*j));
		}
		peakCoords = new ArrayList<double[]>();
		peakChannels = new ArrayList<Integer>();
		timeStamped = false;
		
		_distPlot = hf.createCloud2D("distribution of e count estimate");
	}

	@Override
	public void fill(KpixDataRecord data){
		double energySumsByLayer1E[] = new double[9];
		double summedAmpByLayerAllE[] = new double[9];
		
		ArrayList<Integer>passedLayers = new ArrayList<Integer>();
		ArrayList<Integer>frontHits = new ArrayList<Integer>();
		int nabesHit = 0;
		int frontsHit = 0;
		PeakCounter counter = new PeakCounter(); // default wp and dk values
		counter.inputData(data);
		counter.processData(); // counter has processing finished by this point
		totalEs = counter.getCount();
		
		
		int testECount[][] = new int[9][9];
		for(int j=0; j<9; ++j){
			for(int k=0; k<9; ++k){
				// Test counters live for the whole run, so each one is cleared before it takes the
				// next record.
				testCounters[j][k].clearAll();
				testCounters[j][k].inputData(data);
				testCounters[j][k].processData(); // counter has processing finished by this point
				testECount[j][k] = testCounters[j][k].getPeaks().size();
			}
		}
		
		records++;
		
		peakChannels = counter.getPeaks();
		frontsPassed = frontsPassed + peakChannels.size();
		
		ArrayList<int []>peakNabes = new ArrayList<int []>();
		int frontNabeHit = 0;
		// generate list of nabes
		for(int j=0; j<peakChannels.size(); ++j){
			peakNabes.add(geometry.getNeighbors(peakChannels.get(j)));
			passedLayers.add(0);
			peakCoords.add(geometry.getChannelCenter(peakChannels.get(j)));
		}
		boolean beenHit = false;
		// Counts 1 to 8 go to plot totalEs-1; 9 or more, or no peaks, go to plot 8.
		if((totalEs < 9) && (peakChannels.size() != 0)){ // for less than 9 electrons	
			if(totalEs != 0){ // less than 9, greater than 0
				int index = totalEs - 1;
				for(double[] coords : peakCoords){
					_peakPlots[index].fill(coords[0], coords[1]);
				}
			}
		}
		else{ // 9 or more electrons, or no peaks
			for(double[] coords : peakCoords){
				_peakPlots[8].fill(coords[0], coords[1]);
			}
		}
		
		double totalEnergy = 0;
		List<KpixSample>samples = data.getSamples();
		for(KpixSample s : samples){
			if(s != null && !s.isEmpty() && !s.isBadEvent() && !s.isBadChannel()){
				KpixSample.KpixSampleType type = s.getType();
				if(type == KpixSample.KpixSampleType.TEMPERATURE || type == KpixSample.KpixSampleType.TRIGGER){
					continue;
				}
				int channel = s.getChannel();
				if(channel == 54 || channel == 41 || channel == 983 || channel == 55 || channel == 982){
					continue;
				}
				else{
				int time = s.getTime();
				// Only samples with time 751, 752 or 753 count toward energy.
				if(time != 751 && time != 752 && time != 753){
					continue;
				}
				double energy = s.getAmplitude();
				if(energy <= 0){ // skip if the amplitude is zero
					continue;
				}
				else{
					if(!Double.isNaN(energy)){ // don't add nan values
						totalEnergy += energy;
					}
					if(type == KpixSample.KpixSampleType.KPIX && energy > 0){ // channels that were hit
						beenHit = true;
					}
					// The address indexes the 9-entry layer arrays, so it must lie in 0..8 or an
					// ArrayIndexOutOfBoundsException is thrown.
					int sensor = s.getAddress();
					if(!Double.isNaN(energy)){
						// single electron case
						if(totalEs == 1){
							energySumsByLayer1E[sensor] += energy;
						}
						summedAmpByLayerAllE[sensor] += energy;
					}
					
					// Layer 8 is treated as the front layer for the neighbour check below.
					if(sensor == 8){
						frontHits.add(channel);
					}
					// passedLayers keeps the highest layer in which a peak channel had a sample.
					// indexOf returns the first match, so with repeated peak channels only the
					// first is updated.
					if(peakChannels.contains(channel)){
						int index = peakChannels.indexOf(channel);
						if(sensor > passedLayers.get(index)){
							passedLayers.set(index, sensor);
						}
						if(sensor == 8){
							frontsHit++;
						}
					}
				}
			}
		}
		}
		
		for(int j=0; j<9; ++j){
	    	for(int k=0; k<9; ++k){
	    		// count energy for each electron count
	    		int tempECount = testECount[j][k];
				// Counts above 8 have no plot and are dropped.
				if(tempECount >=0 && tempECount <= 8){ // allow for a maximum of 8 electrons to be counted
					energyByDKByWPByECount[j][k][tempECount].fill(totalEnergy);
				}
	    	}
		}
		
		for(int j=0; j<9; ++j){
			energyDevelopment1E.fill(j, energySumsByLayer1E[j]);
			energyDevelopment1EAvg.fill(j, energySumsByLayer1E[j]);
			energyDevelopmentAllE.fill(j, summedAmpByLayerAllE[j]);
		}
		
		// calc rms sep and add to plot corresponding to e count
		double peakSpreadRMS = 0;
		// Sums the Euclidean distance over each pair. k starts at j, so self-pairs add zero.
		// Example: peaks at (0,0) and (3,4) give 5.
		if(peakChannels.size() > 1){
			for(int j=0; j<peakChannels.size(); ++j){
				int[] jCoord = geometry.getRealCenter(peakChannels.get(j));
				for(int k=j; k<peakChannels.size(); ++k){
					int[] kCoord = geometry.getRealCenter(peakChannels.get(k));
					peakSpreadRMS += Math.pow(Math.pow(jCoord[0]-kCoord[0], 2)+Math.pow(jCoord[1]-kCoord[1], 2), 0.5);
				}
			}
		}
		// Two peaks map to plot 0; ten or more all go to plot 8.
		int rmsIndex = peakChannels.size()-2; // subtract to allow > 2 e's to be counted in rms spread plots
		if(rmsIndex >= 0 && rmsIndex < 8){
			_rmsSpread[rmsIndex].fill(peakSpreadRMS, totalEnergy);
		}
		if(rmsIndex >=8){
			_rmsSpread[8].fill(peakSpreadRMS, totalEnergy); // set the max peaksprd rms
		}
		
		if(beenHit){
			nonZeroRecords++;
		}
		
		// how many front nabes were hit?
		for(int j=0; j<peakNabes.size(); ++j){
			int nabeHit = 0; // set equal to one if one or more nabe is hit
			for(int nabe : peakNabes.get(j)){
				Integer NABE = nabe;
				if(frontHits.contains(NABE)){
					nabeHit++;
				}
			}
			if(frontHits.contains(peakChannels.get(j))){
				nabeHit++;
			}
			if(nabeHit > 1){
				nabeHit = 1;
			}
			frontNabeHit += nabeHit;
		}
		double currEff;
		if(peakChannels.size() == 0){
			currEff = 0;
		}
		else{
			currEff = frontNabeHit;
			currEff = currEff/peakChannels.size();
		}
		if(nonZeroRecords == 0){
			double normFNH = 0;
			aveFNH = 0;
		}
		else if(beenHit){
			// Running mean over hit records: new = old*(n-1)/n + x/n. Example: old 0.5, n = 2, x =
			// 1 gives 0.75.
			double normFNH = (double)(nonZeroRecords-1)/(double)nonZeroRecords;
			aveFNH = normFNH*aveFNH + currEff/(double)nonZeroRecords;
		}
		
		// The peak count indexes the first dimension, so more than 8 peaks have no plot.
		if(currEff == 1 && peakChannels.size() < 9){
			for(int j=0; j<9; ++j){
				_energyByCountByLayer[peakChannels.size()][j].fill(summedAmpByLayerAllE[j]);
			}
		}
		
		// average number of layers each e has passed
		for(int j=0; j<passedLayers.size(); ++j){
			esCounted++;
			double normalization = (double)(esCounted-1)/(double)esCounted;
			aveLayersPassed = normalization*aveLayersPassed + (double)(8-passedLayers.get(j))/(double)esCounted;
		}
		// Double division, so an average of 0 gives Infinity rather than an exception.
		double efficiency = 1/aveLayersPassed;
		
		// plot energies
		for(int j=0; j<8; ++j){
			if(totalEs == j){
				_summedEnergies[j].fill(totalEnergy);
			}
		}
		
		if(totalEs >= 8){
			_summedEnergies[8].fill(totalEnergy);
		}
		
		if(!beenHit){
			zeroRecords++;
		}
		
		// distribution plot...
		for(int j=0; j<_peakPlots.length; ++j){ // last peak plot contains all events with 9 or more
			int entries = _peakPlots[j].entries();
			double count = (double)entries/(double)(j+1); // eliminate overcounting
			double percent = count/records;
			// when all events are only counted once in peak, we should have that, if there are N peaks
			// representing energies from 1-N, that perCent and N are the same
			_distPlot.fill(j+1, percent);
		}
		// Bin 0 holds the fraction of records with no KPIX hit.
		_distPlot.fill(0,(double)(records-nonZeroRecords)/records);
		
		ArrayList<Integer>channels = counter.getChannels();
		ArrayList<Integer>adcs = counter.getADCs();
		for(int j=0; j<channels.size(); ++j){
			int channel = channels.get(j);
			int height = adcs.get(j);
			int coords[] = geometry.getRealCenter(channel);
			// Fills once per ADC count, so the map is weighted by ADC value. Zero or negative
			// values add nothing.
			for(int k=0; k<height; ++k){
				adcMap.fill(coords[0], coords[1]);
			}
		}
		
		ArrayList<ArrayList<Integer>>layerChannels = counter.getLayerChannels();
		ArrayList<ArrayList<Integer>>layerADC = counter.getLayerADC();
		for(int j=0; j<9; ++j){
			// Layer maps are cleared every record, so they show only the current record.
			_layerADC[j].reset();
			ArrayList<Integer>chans = layerChannels.get(j);
			ArrayList<Integer>ADCs = layerADC.get(j);
			for(int k=0; k<chans.size(); ++k){
				int adc = ADCs.get(k);
				int coords[] = geometry.getRealCenter(chans.get(k));
				for(int l=0; l<adc; ++l){
					_layerADC[j].fill(coords[0], coords[1]);
				}
			}
		}
	}
	
	/**
	 * Poisson distribution estimate used in efficiency calc.
	 * 
	 * @param lambda poisson mean value
	 * @param k variable to plot, in this case e count
	 * @return probability of k for mean lambda
	 */
	private double poisson(double lambda, int k){
		// Computes lambda^k * e^-lambda / k!. Example: poisson(1, 2) = e^-1 / 2 ≈ 0.184. For k = 0
		// the loop is skipped and the result is e^-lambda.
		double lambdaPow = Math.pow(lambda, k);
		double expNeg = Math.exp(-1*lambda);
		double factorial = 1;
		for(int j=1; j<k+1; ++j){
			factorial = factorial*j;
		}
		double out = lambdaPow*expNeg/factorial;
		return out;
	}
	
	/**
	 * Clears all timestamp data per event.
	 */
	@Override
	public void eventReset(){
		// Only per-event plots and lists are cleared; run totals and running means carry on until
		// reset().
		totalEs = 0;
		peakCoords.clear();
		peakChannels.clear();
		adcMap.reset();
		energyDevelopment1E.reset();
		energyDevelopmentAllE.reset();
	}
	
	/**
	 * Clears all data at the end of a run.
	 */
	@Override
	public void reset(){
		energyDevelopment1EAvg.reset();
		energyDevelopmentAllE.reset();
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
		for(int j=0; j<9; ++j){
			for(int k=0; k<9; ++k){
				_energyByCountByLayer[j][k].reset();
				_multiplicityDistributions[j][k].reset();
			}
			_energyDevelByCount[j].reset();
		}
		for(ICloud2D plot : _peakPlots){
			plot.reset();
		}
		for(ICloud1D plot : _summedEnergies){
			plot.reset();
		}
		for(ICloud2D plot : _rmsSpread){ // reset rms spread plots
			plot.reset();
		}
		peakCoords.clear();
		peakChannels.clear();
		
		for(int j=0; j<5; ++j){
			_poissonFive[j].reset();
			_poissonOne[j].reset();
		}
		for(ICloud2D plot : _poissonMore){
			plot.reset();
		}
		_distPlot.reset();
		_energyVsCount.reset();
		for(int j=0; j<9; ++j){
			for(int k=0; k<9; ++k){
				_multiplicityDistributions[j][k].reset();
				for(int l=0; l<9; ++l){
					energyByDKByWPByECount[j][k][l].reset();
				}
			}
		}
	}

	@Override
	public void finished() {
		
		double p1[] = new double[9];
		for(int j=0; j<9; ++j){
			p1[j] = poisson(1,j);
		}
		
		for(int j=0; j<9; ++j){ // for each wp
			double wp = 0.7-0.05*j;
			System.out.print("wp = " + wp+",");
			for(int k=0; k<9; ++k){ // for each dk
				double dk = 1.2-0.05*k;
				System.out.print("dk = " + dk+",");
				
				// determine rms error from poisson
				double error = 0;
				double entries[] = new double[9];
				int total_entries = 0;
				for(int l=0; l<9; ++l){ // each current e count
					int current_entries = energyByDKByWPByECount[j][k][l].entries();
					entries[l] = current_entries;
					total_entries += current_entries;
				}
				// normalize
				for(int l=0; l<9; ++l){
					// With no entries at all, 0/0 gives NaN in every bin.
					entries[l] = entries[l]/total_entries;
					_multiplicityDistributions[j][k].fill(l, entries[l]);
					error += Math.pow(p1[l]-entries[l], 2)*Math.pow(p1[l], 2);
				}
				error = Math.pow(error, 0.5);
				System.out.println("total rms error from poisson is: " +error);
			}
		}
		
		for(int j=0; j<9; ++j){
			_energyVsCount.fill(j, _summedEnergies[j].mean());
			for(int k=0; k<9; ++k){
				_energyDevelByCount[j].fill(k, _energyByCountByLayer[j][k].mean());
			}
		}
		
		// fill poisson plots, i.e. model plots
		for(int j=0; j<9; ++j){
			for(int k=0; k<5; ++k){
				// varying k rates
				double bottom = 0.86;
				_poissonOne[k].fill(j,poisson(bottom+k*0.07, j));
				// Adding 4 gives means 4.86 to 5.14, matching the titles set in setup().
				_poissonFive[k].fill(j,poisson(bottom+4+k*0.07, j));
			}
			for(int k=0; k<7; ++k){
				// varying mean parameter
				double bottom = 1.5;
				_poissonMore[k].fill(j,poisson(bottom+k*0.5, j));
			}
		}
		
		// The per-record distribution is discarded and rebuilt once from the run totals.
		_distPlot.reset();

		double meanECount = 0;
		
		for(int j=0; j<_peakPlots.length; ++j){ // last peak plot contains all events with 9 or more
			int entries = _peakPlots[j].entries();
			double count = (double)entries/(double)(j+1); // eliminate overcounting
			double percent = count/records;
			// Sums (j+1) times the fraction of events, giving the mean electron count. Events of 9
			// or more count as 9.
			meanECount += (j+1)*percent;
			_distPlot.fill(j+1,percent);
		}
		// The zero bin uses zeroRecords here; with no records the fractions become NaN.
		_distPlot.fill(0.,(double)zeroRecords/records);
		System.out.println("mean E count "+meanECount);
		System.out.println("finished Peak Test");
	}
}
