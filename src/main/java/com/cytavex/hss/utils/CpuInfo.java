/*
 * Reads CPU properties once, at construction, from the JVM's os.arch property, /proc/cpuinfo,
 * /sys/devices/system/cpu/possible and cpu0's cpuinfo_max_freq, and keeps them as strings for the
 * getters. retrieveData scans cpuinfo line by line, picks each line by its prefix and takes the
 * value with extractValue. countPossibleCpus and readMaxFrequency each read one sysfs file. Read
 * and parse failures are swallowed, so a value the device does not expose keeps its default: null
 * for the strings and 1 for the core count.
 */
package com.cytavex.hss.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/***
 * Non-intrusive method to query CPU properties
 *
 */
public class CpuInfo {
	
	
	private String instructionSet = null; 
	private String cpuName = null;
	private String frequency = null;
	private String bogoMips = null;
	private String features = null;
	private String manufacturer = null;
	private String cpuArchitecture = null;
	private String cpuVariant = null;
	private String cpuRevision = null;
	private String hardware = null;
	private String serial = null;
	private String revision = null;
	/**
	 * Stays 1 unless countPossibleCpus finds at least one CPU number.
	 */
	private int cpuCores = 1;
	
	/**
	 * All fields are filled here, so every getter returns a value fixed at construction time.
	 */
	public CpuInfo(){
		super();
		retrieveData();
	}
	
	
	 /**
	  * Builds a compact summary such as arm_1512.0MHz_swp,half,thumb)_cores=4, with features made
	  * comma-separated; a missing instruction set or frequency prints as null.
	  */
	 @Override
	 public String toString(){
			StringBuffer sb = new StringBuffer();
			sb.append(instructionSet).append("_");
			sb.append(frequency).append("MHz_");
			sb.append(features!=null?features.replace(' ', ','):"");
			sb.append(")_cores=").append(cpuCores);
	    	return sb.toString();	    	    			
	    }
	
	
	protected void retrieveData(){
	
		
		BufferedReader br = null;
		
			
			// A value equal to the literal OS_ARCH is not used as the instruction set.
			String abi = System.getProperty("os.arch");
			
			if(abi!=null){
				try{
					if(abi.length()>0 && !"OS_ARCH".equals(abi))
						instructionSet = abi;
				}catch(Exception e){
				}
			}
			
			
			try {
		        br = new BufferedReader(new FileReader("/proc/cpuinfo"));
	
		        
		        String l = null;
		        
		        
		        // Prefix tests are case-sensitive and each line matches at most one branch; a key
		        // that appears on several lines (one block per core) leaves the value of its last
		        // line.
		        while((l=br.readLine())!=null){
		        	
		        	if(l.startsWith("Processor")){
		        		try{
		        			String name = extractValue(l, ":");
		        			if(name!=null)
		        				cpuName = name;
		        		}catch(Exception e){}	
		        	}
		        	else if(l.startsWith("BogoMIPS")){
		        		try{
		        			String bogo = extractValue(l, ":");
		        			// Parsing through Double rewrites the value, e.g. 38 becomes 38.0; a
		        			// non-numeric value throws and leaves bogoMips null.
		        			if(bogo!=null)
		        				bogoMips = String.valueOf(new Double(bogo).doubleValue());
		        		}catch(Exception e){}	
		        	}
		        	else if(l.startsWith("Features")){
		        		try{
		        			String f = extractValue(l, ":");
		        			if(f!=null)
		        				features = f;
		        		}catch(Exception e){}	
		        	}
		        	else if(l.startsWith("CPU implementer")){
		        		try{
		        			// The multi-character separator splits on each of ':', space, tab and
		        			// 'x', so "CPU implementer\t: 0x41" yields the last token 41, which is
		        			// then read as hex.
		        			String m = extractValue(l, ": \tx");
		        			if(m!=null){
		        				if(m!=null && m.length()>0){
		    	    	    		// 0x41 becomes ARM Limited. A code with no case keeps the raw
		    	    	    		// token, and a token that is not hex throws, so manufacturer
		    	    	    		// stays unset.
		    	    	    		int code= Integer.parseInt(m, 16);
		    	    	    		// unknown implementer codes keep the raw value
		    	    	    		switch(code){
		    	    	    		case 0x41:
		    	    	    			m = "ARM Limited";
		    	    	    			break;
		    	    	    		case 0x44:
		    	    	    			m = "Digital Equipment Corporation";
		    	    	    			break;
		    	    	    		case 0x4d:
		    	    	    			m = "Motorola, Freescale Semiconductor Inc.";
		    	    	    			break;
		    	    	    		case 0x51:
		    	    	    			m = "QUALCOMM Inc.";
		    	    	    			break;
		    	    	    		case 0x56:
		    	    	    			m = "Marvell Semiconductor Inc.";
		    	    	    			break;
		    	    	    		case 0x69:
		    	    	    			m= "Intel Corporation";
		    	    	    			break;
		    	    	    		}
		        				}
		        				else{
		        					m=null;
		        				}
		        				if(m!=null)
		        					manufacturer = m;
		        			}
		        				
		        		}catch(Exception e){}	
		        	}
		        	else if(l.startsWith("CPU Architecture")){
		        		try{
		        			String a = extractValue(l, ":");
		        			if(a!=null)
		        				cpuArchitecture = String.valueOf(new Integer(a).intValue());
		        		}catch(Exception e){}	
		        	}
		        	else if(l.startsWith("CPU variant")){
		        		try{
		        			String v = extractValue(l, ": \tx");
		        			if(v!=null)
		        				cpuVariant = String.valueOf(Integer.parseInt(v, 10));
		        		}catch(Exception e){}	
		        	}
		        	else if(l.startsWith("CPU revision")){
		        		try{
		        			String r = extractValue(l, ":");
		        			if(r!=null)
		        				cpuRevision = String.valueOf(Integer.parseInt(r));
		        		}catch(Exception e){}	
		        	}
		        	else if(l.startsWith("Hardware")){
		        		try{
		        			String h = extractValue(l, ":");
		        			if(h!=null)
		        				hardware= h;
		        		}catch(Exception e){}	
		        	}
		        	else if(l.startsWith("Revision")){
		        		try{
		        			String r = extractValue(l, ":");
		        			if(r!=null)
		        				revision= r;
		        		}catch(Exception e){}	
		        	}
		        	else if(l.startsWith("Serial #")){
		        		try{
		        			String reg = extractValue(l, ":");
		        			if(reg!=null)
		        				serial= reg;
		        		}catch(Exception e){}	
		        	}
		        	
		        	
		        	
		        }
		        
		        // Runs after the cpuinfo scan but inside the same try, so an I/O error on cpuinfo
		        // also skips the core count.
		        int cpus = countPossibleCpus();
		        if(cpus > 0 )
		        	cpuCores = cpus;
		        
		        // Setting br to null after closing stops the finally block from closing it a
		        // second time.
		        br.close();
		        br = null;
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
			    if (br != null) {
			    	try {
						br.close();
					} catch (IOException e) {
					}
			    }
			}
			
			try{
				
				// Accepted only if it parses as a number; a null result makes parseDouble throw,
				// which leaves isNum false.
				String freq = readMaxFrequency();
				boolean isNum = false;
				try{
					Double.valueOf(Double.parseDouble(freq));
					isNum = true;
				}catch(Exception nfe){
					// not a double
				}
				if(freq!=null && freq.length()>0 && isNum)
					frequency = freq;
				
				
				
			}catch(Exception e){
				
			}
		
		
	}
	
	
	/**
	 * With a one-character separator the line is split on it and the trimmed second piece is
	 * returned, e.g. "BogoMIPS : 38.40" gives 38.40. With a longer one, every character is a
	 * delimiter and the last token wins. Returns null for an empty line or when nothing follows
	 * the separator.
	 */
	private static String extractValue(String line, String sep){
		String value = null;
		
		if(line!=null && line.length()>0 && sep.length()>0){
			if(sep.length()>1){
				StringTokenizer st = new StringTokenizer(line, sep);
			
				while (st.hasMoreTokens()){
					value = st.nextToken();
				}
			}
			else{
				String[] nbs = line.split(sep);				
				if(nbs!=null && nbs.length>=2){
					value = nbs[1].trim();
				}
			}
			
		}
		
		return value;
	}
	
	
	
	
	/**
	 * Returns 0 when the file is missing or has no numeric token, which makes the caller keep the
	 * default of 1.
	 */
	private static int countPossibleCpus(){
		BufferedReader br = null;
		int cpus = 0;
		try {
			
			br = new BufferedReader(new FileReader("/sys/devices/system/cpu/possible"));
			String s = br.readLine();
			
			if(s!=null && s.length()>0){				
				// Counts the integer tokens around '-', so a single value such as 0 yields 1 and a
				// range such as 0-3 yields 2.
				if(s.indexOf("-")!=-1){
					
					StringTokenizer st = new StringTokenizer(s, "-", false);
					List<String> strings = new ArrayList<String>();
					while(st.hasMoreTokens())
					{
						strings.add(st.nextToken());
					}
					for (String string : strings) {
						try{
							Integer.parseInt(string);
							cpus++;
						}catch(NumberFormatException nfe){
							//do nothing
						}
					}
				}
				else{
					
					try{
						Integer.parseInt(s);
						cpus++;
					}catch(NumberFormatException nfe){
						//do nothing
					}
					
					
				}
			}
		} catch (IOException e) { 
		} finally {
		    if (br != null) {
		    	try {
					br.close();
				} catch (IOException e) {
				}
		    }
		}
		return cpus;
	}
	
	
	
	/**
	 * Joins all lines of the file, so a single-line value such as 1512000 is read whole.
	 */
	private static String readMaxFrequency() {
	    BufferedReader br = null;
	    StringBuffer freqBuf = new StringBuffer();
	    try {
	        br = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
	        String l = null;
	        while((l = br.readLine())!=null){
	        	freqBuf.append(l);
	        }
	        br.close();
	        br = null;
	        
	    } catch (IOException e) {
		} finally {
		    if (br != null) {
		    	try {
					br.close();
				} catch (IOException e) {
				}
		    }
		}
		
		
		try{
			// A missing or unreadable file leaves the buffer empty, so parsing throws and null is
			// returned; 1512000 kHz gives 1512.0.
			Double freqNum = new Double(Double.valueOf(freqBuf.toString()));
			
			// value is read in kHz, returned in MHz
			return Double.valueOf(freqNum / 1000.0).toString();

		}catch(Exception e){
			return null;
		}
		
	}

	/**
	 * @return the instructionSet
	 */
	public String getInstructionSet() {
		return instructionSet;
	}


	/**
	 * @return the cpuName
	 */
	public String getCpuName() {
		return cpuName;
	}


	/**
	 * @return the frequency
	 */
	public String getFrequency() {
		return frequency;
	}


	/**
	 * @return the bogoMips
	 */
	public String getBogoMips() {
		return bogoMips;
	}


	/**
	 * @return the features
	 */
	public String getFeatures() {
		return features;
	}


	/**
	 * @return the manufacturer
	 */
	public String getManufacturer() {
		return manufacturer;
	}


	/**
	 * @return the cpuArchitecture
	 */
	public String getCpuArchitecture() {
		return cpuArchitecture;
	}


	/**
	 * @return the cpuVariant
	 */
	public String getCpuVariant() {
		return cpuVariant;
	}


	/**
	 * @return the cpuRevision
	 */
	public String getCpuRevision() {
		return cpuRevision;
	}


	/**
	 * @return the hardware
	 */
	public String getHardware() {
		return hardware;
	}


	/**
	 * @return the serial
	 */
	public String getSerial() {
		return serial;
	}


	/**
	 * @return the revision
	 */
	public String getRevision() {
		return revision;
	}


	/**
	 * @return the cpuCores
	 */
	public int getCpuCores() {
		return cpuCores;
	}

}
