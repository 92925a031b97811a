/*
 * Counts, per data record, groups of hits that are close in time within one pixel column and books
 * the group sizes into a single cloud. fill passes each usable non-temperature sample to a
 * CountCaps, asks it to group the hits, and then fills the cloud once per group with that group's
 * size. eventReset must clear the counter between records, since calcCounts adds to counts kept
 * from earlier calls.
 */
package org.quasafen.kpix.oregon;

import hep.aida.IAnalysisFactory;
import hep.aida.ICloud1D;
import hep.aida.IHistogramFactory;
import hep.aida.ITree;

/**
 * Counts hits that coincide in time within a pixel column,
 * to look for capacitive crosstalk through a simple analysis.
 */

public class BehaviorTestSet extends KpixAnalysisSet {

    public static String setName = "Behavior";
    private CountCaps capCounter;
    
    //capacitive crosstalk test plots
    private ICloud1D _capEventsByNumber;
	
	
	public BehaviorTestSet(){
		super(  "behavior testing package.");
	}
	
	public void setup(ITree tree){
		
		IAnalysisFactory af = IAnalysisFactory.create();
		IHistogramFactory hf = af.createHistogramFactory(tree);
		
		//event-based counts of capacitive crosstalk
		tree.mkdir("/Behavior");
		tree.mkdir("/Behavior/Capacitive Events");
		
		tree.cd("/Behavior/Capacitive Events");
		
		_capEventsByNumber = hf.createCloud1D("Total Capacitive Counts by Event");
		
		// A group is counted when at least 3 hits in one column have times within 1 of the group's
		// first hit.
		capCounter = new CountCaps(3, 1);
		
	}
	public void fill(org.quasafen.io.kpixreader.KpixDataRecord data){
		
		java.util.List<org.quasafen.io.kpixreader.KpixSample> samples = data.getSamples();
		
		for(int index = 0; index < samples.size(); index++){
			org.quasafen.io.kpixreader.KpixSample s = samples.get(index);
			
			if(s == null || s.isEmpty() || s.isBadEvent() || s.isBadChannel()){
				continue;
			}
			
			org.quasafen.io.kpixreader.KpixSample.KpixSampleType type = s.getType();
			
			if(type == org.quasafen.io.kpixreader.KpixSample.KpixSampleType.TEMPERATURE){
				continue;
			}
	
			capCounter.addHit(s);
			
		}
		
		capCounter.calcCounts();
		java.util.ArrayList<Integer> capCounts = capCounter.getCounts();
		// Index i is a group size and its value is the number of such groups, e.g. counts
		// [0,0,0,2] fills the value 3 twice; slots below the minimum size hold 0 and add nothing.
		for(int i = 0; i<capCounts.size(); i++){
			if(capCounts.get(i) == null){
				_capEventsByNumber.fill(0);
			}else{
				for(int c = 0; c < capCounts.get(i); c++){
					_capEventsByNumber.fill(i);
				}
			}
		}
	}	
	public void eventReset(){
		capCounter.reset();
	}
	public void reset(){
		_capEventsByNumber.reset();
	}
	public void finished(){
		
	}

}
