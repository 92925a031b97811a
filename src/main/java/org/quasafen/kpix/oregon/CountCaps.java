package org.quasafen.kpix.oregon;

/**
 * Groups hits into columns by pixel x coordinate, then counts groups of time-coincident hits in
 * each column by group size.
 */
public class CountCaps {

	private int window;
	private int colCoinc;
	
	/**
	 * Coords, times and columnIDs are parallel: index i in each refers to the same column. addHit
	 * always appends to all three together.
	 */
	private java.util.ArrayList<Double> Coords = new java.util.ArrayList<Double>();
	private java.util.ArrayList<java.util.ArrayList<Integer>> times = new java.util.ArrayList<java.util.ArrayList<Integer>>();
	/**
	 * Index is the group size and value is the number of groups. Sizes below colCoinc stay 0.
	 */
	private java.util.ArrayList<Integer> counts = new java.util.ArrayList<Integer>();
	private org.quasafen.io.kpixreader.geom.Geometry geom = new org.quasafen.io.kpixreader.geom.Geometry();
	/**
	 * Indexed by channel; [0] is x and [1] is y.
	 */
	private double[][] centers = geom.getPixelCenters();
	private java.util.ArrayList<java.util.ArrayList<int[]>> columnIDs = new java.util.ArrayList<java.util.ArrayList<int[]>>();
	private java.util.ArrayList<int[]> finalIDs= new java.util.ArrayList<int[]>();
	private java.util.ArrayList<Integer> finalTimes = new java.util.ArrayList<Integer>();

	/*
	 * columnCoincidence is the minimum number of hits in one column that need to be coincident in order to get counted
	 * timeWindow is how close in time the hits have to be in order to be grouped as a coincidence
	 */
	public CountCaps(int columnCoincidence, int timeWindow){
		window = timeWindow;
		colCoinc = columnCoincidence;
	}
	public void reset(){
		Coords.clear();
		times.clear();
		counts.clear();
		columnIDs.clear();
		finalIDs.clear();
		finalTimes.clear();
	}
	public void addHit(org.quasafen.io.kpixreader.KpixSample sample){
		// group the hit times and IDs by the x coordinate of their column
		int kpix = sample.getAddress();
		int channel = sample.getChannel();
		int bucket = sample.getBucket();
		int time = sample.getTime();
		int[] id = new int[2]; id[0] = channel; id[1] = bucket;
		double yCoord = centers[channel][1];
		double xCoord;
		
		// pixels in the lower half are shifted so they form their own columns
		if(yCoord >= 0){
			xCoord = centers[channel][0];
		}else{
			// Shifting lower-half x keeps upper and lower pixels with equal x in separate columns.
			// y equal to 0 counts as upper.
			xCoord = centers[channel][0] + (1360.0/7.0);
		}
		
		// contains compares Double values exactly, so x values that differ only by rounding form
		// separate columns.
		if(Coords.contains(xCoord)){
			int index = Coords.indexOf(xCoord);
			times.get(index).add(time);
			columnIDs.get(index).add(id);
		}else{
			Coords.add(xCoord);
			int index = Coords.indexOf(xCoord);
			java.util.ArrayList<Integer> newColumn = new java.util.ArrayList<Integer>();
			newColumn.add(time);
			times.add(newColumn);
			java.util.ArrayList<int[]> newIDs = new java.util.ArrayList<int[]>();
			newIDs.add(id);
			columnIDs.add(newIDs);
		}
		
	}
	/**
	 * Consumes times and columnIDs: afterwards every column is empty. Hits in qualifying groups
	 * are moved to finalTimes and finalIDs.
	 */
	public void calcCounts(){
		// go through each column and group the hits that are coincident in time
		for(java.util.ArrayList<Integer> column: times){
			java.util.ArrayList<int[]> iD = columnIDs.get(times.indexOf(column));
			while(column.size() >0){
				
				java.util.ArrayList<Integer> tempTimes = new java.util.ArrayList<Integer>();
				java.util.ArrayList<int[]> tempIDs = new java.util.ArrayList<int[]>();
				// Coincidence is measured against this first remaining hit, without chaining. With
				// window 1 and times 5,6,7, the group is 5,6 and 7 is left for the next round.
				int time = column.get(0);
				int coincidenceCount = 1;
				
				tempTimes.add(time);
				tempIDs.add(columnIDs.get(times.indexOf(column)).get(0));
				
				for(int k = 1; k< column.size(); k++){
					if(Math.abs(time - column.get(k)) <= window){
						coincidenceCount++;
						tempTimes.add(column.get(k));
						tempIDs.add(columnIDs.get(times.indexOf(column)).get(k));
					}
					
				}
				// Groups smaller than colCoinc are dropped: they are neither counted nor kept.
				if(coincidenceCount < colCoinc){
					// The seed is always removed, so the loop ends. Every time equal to the seed
					// lies within the window and is already in the group. int arrays compare by
					// identity, so only the grouped IDs leave iD.
					column.removeAll(tempTimes);
					tempTimes.clear();
					iD.removeAll(tempIDs);
					tempIDs.clear();
					continue;
				}					
				
				// make sure there is a slot for this coincidence count
				while(counts.size() <= coincidenceCount){
					counts.add(0);
				}
				int newCount = counts.get(coincidenceCount)+1;
				counts.set(coincidenceCount, newCount);
				
				//this next part is so we can keep track of IDs and whatnot after they have been removed from the above column lists
				for(int t: tempTimes){
					finalTimes.add(t);
				}
				
				column.removeAll(tempTimes);
				tempTimes.clear();
				finalIDs.addAll(tempIDs);
				iD.removeAll(tempIDs);
				tempIDs.clear();
							
			}
		}
		
		
	}
	/**
	 * Returns the internal list; reset clears it.
	 */
	public java.util.ArrayList<int[]> getIDs(){
		return finalIDs;
	}
	public java.util.ArrayList<Integer> getCounts(){
		for(int j=0; j<counts.size(); j++){
			if(counts.get(j) == null){
				counts.add(j,0);
			}
		}
		
		return counts;
	}
	public java.util.ArrayList<Integer> getTimes(){
		return finalTimes;
	}
	
	
}
