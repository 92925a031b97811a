/*
 * Finds local maxima in one record's pixel samples. inputData filters the samples and sums ADC and
 * amplitude per channel, both over all sensors and per sensor. processData compares each channel
 * with its hit neighbours and keeps the channels that stand out, then drops the low ones.
 * inputData must run before processData, and getPeaks(data) runs both. Results live in instance
 * lists that the getters return directly and that the next record clears in place.
 */
package org.quasafen.kpix.oregon;

import java.util.ArrayList;
import java.util.List;

import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixSample;
import org.quasafen.io.kpixreader.geom.Geometry;

public class PeakCounter
{
	
	/**
	 * channels, adcs, adcsEven, adcsOdd, amps and neighbors are parallel: index i in each
	 * describes the same channel, in first-seen order.
	 */
	private ArrayList <Integer> channels;
	private ArrayList <Integer> adcs;
	private ArrayList <Integer> adcsEven;
	private ArrayList <Integer> adcsOdd;
	private ArrayList <Double> amps;
	private ArrayList <int []> neighbors;
	private ArrayList <Integer> peaks;
	private ArrayList <Integer> peakHeights;
	private int peakCount;
	private List <KpixSample> samples;
	/**
	 * Per-sensor count of samples with amplitude at or below zero, indexed by address 0 to 8; an
	 * address outside that range throws.
	 */
	private ArrayList <Integer> negCounts;
	private int numHits;
	/**
	 * Per-sensor parallel lists: entry k of layerChannel, layerADC and layerAmp belong to the same
	 * channel on that sensor.
	 */
	private ArrayList <ArrayList<Integer>> layerChannel;
	private ArrayList <ArrayList<Integer>> layerADC;
	private ArrayList <ArrayList<Double>> layerAmp;
	private int adcMax, evenMax, oddMax;
	private double ampMax;
	private double [] layerAmpSums;
	/**
	 * Neighbour factor: a neighbour at or above dk times the centre value vetoes that view.
	 */
	private double dk;
	/**
	 * Fraction of adcMax that a peak height must reach to be kept.
	 */
	private double wp;
	private Geometry geometry;
	private ArrayList <ArrayList<Integer>> layerPeakChannels;
	
	
	/**
	 * pw becomes the height fraction wp and kd the neighbour factor dk.
	 */
	public PeakCounter(double pw, double kd)
	{
		peakCount = 0;
		channels = new ArrayList<Integer>();
		adcs = new ArrayList<Integer>();
		adcsEven = new ArrayList<Integer>();
		adcsOdd = new ArrayList<Integer>();
		amps = new ArrayList<Double>();
		neighbors = new ArrayList<int []>();
		peaks = new ArrayList<Integer>();
		peakHeights = new ArrayList<Integer>();
		geometry = new Geometry();
		negCounts = new ArrayList <Integer>();
		for(int j = 0; j < 9; j++) negCounts.add(0);
		numHits = 0;
		adcMax = 0;
		oddMax=0;
		evenMax = 0;
		layerChannel = new ArrayList <ArrayList<Integer>>();
		layerADC = new ArrayList <ArrayList<Integer>>();
		layerAmp = new ArrayList <ArrayList<Double>>();
		ampMax = 0.0;
		layerAmpSums = new double [9];
		dk = kd;
		wp = pw;
		layerPeakChannels = new ArrayList <ArrayList<Integer>>();
		for(int j = 0; j < 9; j++)
		{
			ArrayList <Integer> tempChan = new ArrayList <Integer> ();
			ArrayList <Integer> tempADC = new ArrayList <Integer> ();
			ArrayList <Double> tempAmp = new ArrayList <Double> ();
			layerChannel.add(tempChan);
			layerADC.add(tempADC);
			layerAmp.add(tempAmp);
		}
		
	}
	
	/**
	 * Defaults to dk 1.0 and wp 0.35.
	 */
	public PeakCounter()
	{
		peakCount = 0;
		dk = 1.0;
		wp = 0.35;
		channels = new ArrayList<Integer>();
		adcs = new ArrayList<Integer>();
		adcsEven = new ArrayList<Integer>();
		adcsOdd = new ArrayList<Integer>();
		amps = new ArrayList<Double>();
		neighbors = new ArrayList<int []>();
		peaks = new ArrayList<Integer>();
		peakHeights = new ArrayList<Integer>();
		negCounts = new ArrayList <Integer>();
		for(int j = 0; j < 9; j++) negCounts.add(0);
		numHits = 0;
		adcMax = 0;
		oddMax=0;
		evenMax = 0;
		layerChannel = new ArrayList <ArrayList<Integer>>();
		layerADC = new ArrayList <ArrayList<Integer>>();
		layerAmp = new ArrayList <ArrayList<Double>>();
		ampMax = 0.0;
		layerAmpSums = new double [9];
		layerPeakChannels = new ArrayList <ArrayList<Integer>>();
		for(int j = 0; j < 9; j++)
		{
			ArrayList <Integer> tempChan = new ArrayList <Integer> ();
			ArrayList <Integer> tempADC = new ArrayList <Integer> ();
			ArrayList <Double> tempAmp = new ArrayList <Double> ();
			layerChannel.add(tempChan);
			layerADC.add(tempADC);
			layerAmp.add(tempAmp);
		}
		
	}
	
	public void clearAll()
	{
		for(ArrayList<Integer> chans: layerChannel)
		{
			chans.clear();
		}
		for(ArrayList<Integer> chans: layerADC)
		{
			chans.clear();
		}
		for(ArrayList<Double> chans: layerAmp)
		{
			chans.clear();
		}
		channels.clear();
		adcs.clear();
		adcsEven.clear();
		adcsOdd.clear();
		amps.clear();
		neighbors.clear();
		peaks.clear();
		peakHeights.clear();
		peakCount = 0;
		negCounts.clear();
		for(int j = 0; j < 9; j++) negCounts.add(0);
		numHits = 0;
		adcMax = 0;
		oddMax=0;
		evenMax = 0;
		ampMax = 0.0;
		// The sums array is replaced rather than zeroed, so an array returned earlier by
		// getLayerAmpSums keeps the previous record's sums, while every returned list is emptied.
		layerAmpSums = new double [9];
	}
	
	
	public void inputData(KpixDataRecord data)
	{
		// Each record replaces the previous one; nothing accumulates across calls.
		clearAll();
		numHits = 0;
		samples = data.getSamples();
		//count non-positive samples per sensor to reject negative only events
		for(KpixSample sample: samples)
		{
			if(sample.getAmplitude() <= 0.0)
			{
				int sensor = sample.getAddress();
				int tempCount = negCounts.get(sensor);
				negCounts.set(sensor, ++tempCount);
			}
		}
		for(KpixSample sample: samples)
		{
			if(sample.isEmpty()) continue;
			if(sample.isBadEvent()) continue;
			if(sample.isBadChannel()) continue;
			if(sample == null) continue;
			KpixSample.KpixSampleType type = sample.getType();
			if(type == KpixSample.KpixSampleType.TEMPERATURE) continue;
			if(type == KpixSample.KpixSampleType.TRIGGER) continue;
			int time = sample.getTime();
			// Only these three fixed time values pass.
			if(time != 751 && time != 752 && time != 753) continue;
			int channel = sample.getChannel();
			if(channel == 54 || channel == 41 || channel == 983 || channel == 55 || channel == 982) continue;
			int sensor = sample.getAddress();
			// A sensor with more than 50 non-positive samples contributes nothing to this record.
			if(negCounts.get(sensor) > 50) continue;
			boolean isEven = false;
			if(sensor % 2 == 0) isEven = true;
			else isEven = false;
			int adc = sample.getAdc();
			double amp = sample.getAmplitude();
			if(amp <= 0.0) continue;
			numHits++;
			layerAmpSums[sensor] += amp;
			// A repeat of a channel on the same sensor is summed: amplitudes 2.0 and 3.0 for one
			// channel give a single entry of 5.0.
			if(!layerChannel.get(sensor).contains(channel))
			{
				ArrayList <Integer> tempChan = layerChannel.get(sensor);
				ArrayList <Integer> tempADC = layerADC.get(sensor);
				ArrayList <Double> tempAmp = layerAmp.get(sensor);
				tempChan.add(channel);
				tempADC.add(adc);
				tempAmp.add(amp);
				layerChannel.set(sensor,tempChan);
				layerADC.set(sensor, tempADC);
				layerAmp.set(sensor, tempAmp);
			}
			else
			{
				int index = layerChannel.get(sensor).indexOf(channel);
				ArrayList <Integer> tempADCs = layerADC.get(sensor);
				ArrayList <Double> tempAmps = layerAmp.get(sensor);
				int tempADC = tempADCs.get(index);
				double tempAmp = tempAmps.get(index);
				tempADC += adc;
				tempAmp += amp;
				tempADCs.set(index, tempADC);
				tempAmps.set(index, tempAmp);
				layerADC.set(sensor, tempADCs);
				layerAmp.set(sensor, tempAmps);
			}
			//set gain weighting here if desired
			//have to populate everything to preserve indeces between all ArrayLists
			if(!channels.contains(channel))
			{
				channels.add(channel);
				int weight = 1;
				adcs.add(adc*weight);
				if(adc*weight > adcMax) adcMax = adc*weight;
				amps.add(amp);
				if(amp > ampMax) ampMax = amp;
				// On first sight from sensor 8 the ADC seeds both the even and odd views; for
				// other sensors the view that does not match the sensor's parity gets 0.
				if(sensor == 8)
				{
					adcsEven.add(adc*weight);
					adcsOdd.add(adc*weight);
					if(adc*weight > evenMax) evenMax = adc*weight;
					if(adc*weight > oddMax) oddMax = adc*weight;
				}
				else if(isEven)
				{
					adcsEven.add(adc*weight);
					if(adc*weight > evenMax) evenMax = adc*weight;
					adcsOdd.add(0);
				}
				else
				{
					adcsOdd.add(adc*weight);
					if(adc*weight > oddMax) oddMax = adc*weight;
					adcsEven.add(0);
				}
				// Neighbours come from UOHistogramHandler.getGeometry(), not from the geometry
				// field.
				int [] nabes = UOHistogramHandler.getGeometry().getNeighbors(channel);
				neighbors.add(nabes);
			}
			else
			{
				int index = channels.indexOf(channel);
				int weight = 1;
				int tempADC = adcs.get(index);
				tempADC += adc*weight;
				// adcMax tracks the largest summed value, so processData's height cut scales with
				// the strongest channel after summing.
				if(tempADC > adcMax) adcMax = tempADC;
				adcs.set(index, tempADC);
				double tempAmp = amps.get(index);
				tempAmp += amp;
				if(tempAmp > ampMax) ampMax = tempAmp;
				amps.set(index, tempAmp);
				if(isEven)
				{
					int tempADCEven = adcsEven.get(index);
					tempADCEven += adc*weight;
					if(tempADCEven > evenMax) evenMax = tempADCEven;
					adcsEven.set(index, tempADCEven);
				}
				else
				{
					int tempADCOdd = adcsOdd.get(index);
					tempADCOdd += adc*weight;
					if(tempADCOdd > oddMax) oddMax = tempADCOdd;
					adcsOdd.set(index, tempADCOdd);
				}

			}
		}
	}
	/**
	 * Holder for one layer's peak channels, amplitudes, positions and amplitude sum; setters store
	 * the given lists by reference, and layer stays -1 until setAddress is called.
	 */
	private class simplePeaks
	{
		private ArrayList<Integer> peakChans;
		private ArrayList<Double> peakAmps;
		private double layerAmpSum;
		private ArrayList <double []> peakPos;
		private int layer;
		public simplePeaks()
		{
			peakChans = new ArrayList <Integer> ();
			peakAmps = new ArrayList <Double> ();
			layerAmpSum = 0.0;
			peakPos = new ArrayList <double[]> ();
			layer = -1;
		}
		public void setChannels(ArrayList<Integer> chans)
		{
			peakChans = chans;
		}
		public ArrayList<Integer> getChannels()
		{
			return peakChans;
		}
		public void setAmps(ArrayList<Double> amps)
		{
			peakAmps = amps;
		}
		public ArrayList<Double> getAmps()
		{
			return peakAmps;
		}
		public void setLayerAmp(double sum)
		{
			layerAmpSum = sum;
		}
		public double getLayerAmp()
		{
			return layerAmpSum;
		}
		public void setPeakCoordinates(ArrayList<double []> coords)
		{
			peakPos = coords;
		}
		public ArrayList<double []> getPeakCoordinates()
		{
			return peakPos;
		}
		public void setAddress(int addr)
		{
			layer = addr;
		}
		public int getAddress()
		{
			return layer;
		}
	}
	
	public void processData()
	{
		ArrayList <Integer> nabeADCs = new ArrayList <Integer> ();
		ArrayList <Integer> nabeADCsE = new ArrayList <Integer> ();
		ArrayList <Integer> nabeADCsO = new ArrayList <Integer> ();
		ArrayList <Double> nabeAmps = new ArrayList <Double> ();

		 
		// j walks the combined channel list; only hit neighbours count, since values exist only
		// for channels seen in this record.
		for(int j = 0; j < channels.size(); j++)
		{
			int [] nabes = neighbors.get(j);
			ArrayList <Integer> nabeIndices = new ArrayList <Integer> ();
			
			for(int nabe: nabes)
			{
				Integer chan = new Integer(nabe);
				if(channels.contains(chan))
				{
					// Indices found here stay valid because channels is not changed during this
					// loop.
					int nabeIndex = channels.indexOf(nabe);
					nabeIndices.add(nabeIndex);
				}
			}
			
			//require enough hit neighbours; corner tiles have fewer neighbours than others
			Geometry.tileType type = UOHistogramHandler.getGeometry().getType(channels.get(j));
			// Tile types other than CENTER and the four corner types need 3 hit neighbours.
			if(type == Geometry.tileType.CENTER)
			{
				if(nabeIndices.size() < 4) continue;
			}
			else if(type == Geometry.tileType.UL_EDGE || type == Geometry.tileType.UR_EDGE || type == Geometry.tileType.LL_EDGE || type == Geometry.tileType.LR_EDGE)
			{
				if(nabeIndices.size() < 2) continue;
			}
			else
			{
				if(nabeIndices.size() < 3) continue;
			}
				
			nabeADCs.clear();
			nabeADCsE.clear();
			nabeADCsO.clear();
			nabeAmps.clear();
			// Four views are tested: summed ADC, even-sensor ADC, odd-sensor ADC and summed
			// amplitude.
			boolean adcPeak = true, evenPeak = true, oddPeak = true, ampPeak = true;
			int currentADC = adcs.get(j);
			int evenADC = adcsEven.get(j);
			int oddADC = adcsOdd.get(j);
			double curAmp = amps.get(j);
			for(int i: nabeIndices)
			{
				int nabeADC = adcs.get(i);
				int nabeADCEven = adcsEven.get(i);
				int nabeADCOdd = adcsOdd.get(i);
				double nabeAmp = amps.get(i);
				// A view survives only if every hit neighbour is strictly below dk times the
				// centre. With dk 1.0, a centre of 100 and a neighbour of 100 fails the view. A
				// centre whose even value is 0 fails the even view against any neighbour at 0 or
				// more, so it must pass the other three.
				if(nabeADC >= dk*currentADC) adcPeak = false;
				if(nabeADCEven >= dk*evenADC) evenPeak = false;
				if(nabeADCOdd >= dk*oddADC) oddPeak = false;
				if(nabeAmp >= dk*curAmp) ampPeak = false;
			}
			int agree = 0;
			if(adcPeak) agree++;
			if(evenPeak) agree++;
			if(oddPeak) agree++;
			if(ampPeak) agree++;
			if(agree>=3) //at least 3 of the 4 criteria must agree
			{
				// A peak's height is its summed ADC, not its amplitude.
				peaks.add(channels.get(j));
				peakHeights.add(currentADC);
			}
		}
		ArrayList <Integer> temp_chans = new ArrayList <Integer> ();
		ArrayList <Integer> temp_adcs = new ArrayList <Integer> ();
		//chop out peaks with heights below a fraction of the maximum
		for(int peakHeight: peakHeights)
		{
			// With wp 0.35 and adcMax 200 the cut is 70, so a peak of 69 is removed and one of 70
			// stays.
			if(peakHeight < wp*adcMax)
			{
				int index = peakHeights.indexOf(peakHeight);
				// Entries are marked -1 during the loop instead of removed, because removing from
				// peakHeights while iterating it would throw.
				peakHeights.set(index, -1);
				peaks.set(index, -1);
			}
		}
		ArrayList <Integer> filter = new ArrayList <Integer> ();
		filter.add(-1);
		// removeAll drops every -1 entry, keeping the two lists aligned.
		peaks.removeAll(filter);
		peakHeights.removeAll(filter);
		
		// With no channels, no peaks can have been found, so both branches give the same count.
		if(channels.size() == 0) //if no channels on the tile, then no peaks
		{
			peakCount = 0;
		}
		else peakCount = peaks.size();
	}

	public ArrayList<Integer> getPeakHeights()
	{
		return peakHeights;
	}
	
	public ArrayList <ArrayList<Integer>> getLayerChannels()
	{
		return layerChannel;
	}
	
	public ArrayList <ArrayList<Integer>> getLayerADC()
	{
		return layerADC;
	}
	
	public ArrayList <ArrayList<Double>> getLayerAmp()
	{
		return layerAmp;
	}
	
	public ArrayList<Integer> getChannels()
	{
		return channels;
	}
	
	public ArrayList<Integer> getADCs()
	{
		return adcs;
	}
	
	public int getCount()
	{
		return peakCount;
	}
	
	public ArrayList<Integer> getPeaks()
	{
		return peaks;
	}
	
	/**
	 * Indexed by sensor address 0 to 8, summing positive amplitudes of the samples that pass all
	 * filters.
	 */
	public double [] getLayerAmpSums()
	{
		return layerAmpSums;
	}
	
	/**
	 * Returns the live peaks list, which the next inputData call clears.
	 */
	public ArrayList<Integer> getPeaks(KpixDataRecord data)
	{
		inputData(data);
		processData(); //default to 3 out of 4
		return peaks;
	}

}
