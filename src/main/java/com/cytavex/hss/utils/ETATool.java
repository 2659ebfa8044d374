/*
 * Estimates the time left for each download id from a window of timestamped progress samples.
 * initializeForId opens the window, addEntryForId appends to it, and getETAForId extrapolates from
 * its oldest and newest samples. Samples for an id that was never initialized are dropped.
 */
package com.cytavex.hss.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * THis class holds helper functions for download time estimation
 *
 */
public class ETATool {

	private HashMap<Integer, List<Sample>> samplesById = new HashMap<Integer, List<Sample>>();
	
	
	
	public synchronized void initializeForId(int id){
		samplesById.put(id, new ArrayList<Sample>());
	}
	
	public synchronized void addEntryForId(int id, long done, long total){
		List<Sample> samples = samplesById.get(Integer.valueOf(id));
		if(samples==null)
			return;
		
		// Trimming before the add keeps the window at no more than 31 samples.
		if(samples.size()>30)
			samples.remove(0);
		samples.add(new Sample(done, total));
		samplesById.put(id, samples);
	}
	
	public long getETAForId(int id){
		List<Sample> samples = samplesById.get(Integer.valueOf(id));
		if(samples==null || samples.size()<2)
			return -1000;
	
		long eta = -1000;
	
		Sample s1 = samples.get(0);
		Sample s2 = samples.get(samples.size()-1);
		
		if(s1!=null && s2!=null){
			
			if(s2.bytesDone!=s1.bytesDone){
				// Remaining bytes times elapsed ms over bytes gained: done 1000 at 0 ms and 3000
				// at 2000 ms with a total of 5000 gives 2000 ms. With no progress the result stays
				// -1000.
				eta = (Math.max(0, s2.totalBytes-s2.bytesDone)*(s2.timestamp-s1.timestamp))/(s2.bytesDone-s1.bytesDone);
			}
			
		}else{
			eta = -1;
		}
		
		return eta;
		
	}


	final class Sample {
		public long timestamp = System.currentTimeMillis();
		public long bytesDone = 0;
		public long totalBytes = 0;
		public Sample(long done, long total){
			bytesDone = done;
			totalBytes = total;
		}
	}

}
