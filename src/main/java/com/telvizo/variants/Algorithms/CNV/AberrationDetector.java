/*
 * Fork/join task that counts, for each index of a denoised signal, how often the value lies at or
 * below a lower bound (delFreq) or at or above an upper bound (ampFreq). compute halves the range
 * [start, end) until a piece is shorter than JOB_SIZE, then scans that piece in computeCN. All
 * subtasks write into the same two maps. A caller that runs new tasks on several signals of the
 * same length, as main does, therefore accumulates counts for each index across them.
 */
package com.telvizo.variants.Algorithms.CNV;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.stat.StatUtils;

public class AberrationDetector extends RecursiveAction {

	private static final long serialVersionUID = 1L;
	/**
	 * Ranges shorter than this are scanned directly; for example, 25 indices split into 12 and 13,
	 * then into 6, 6, 6 and 7.
	 */
	private static final int JOB_SIZE=10;
	private final double sLB; //smooth lower bound
	private final double sUB;
	private final double[] smoothX;
	private final ConcurrentHashMap delFreq;
	private final ConcurrentHashMap ampFreq;
	/**
	 * Index range of smoothX that this task covers, start inclusive and end exclusive.
	 */
	private final int start;
	private final int end;
	
	public AberrationDetector(double[] smoothX,ConcurrentHashMap ampFreq, ConcurrentHashMap delFreq, double sLB, double sUB){
        this(smoothX, ampFreq, delFreq, sLB, sUB, 0, smoothX.length);
	}
	
	public AberrationDetector(double[] smoothX,ConcurrentHashMap<Integer, Integer> ampFreq,ConcurrentHashMap<Integer, Integer> delFreq, double sLB, double sUB, int start, int end) {
		super();
		this.smoothX = smoothX;
		this.start=start;
		this.end=end;
		this.sLB = sLB;
		this.sUB = sUB;
		this.ampFreq=ampFreq;
		this.delFreq=delFreq;
	}
	
	@Override
	protected void compute(){
		
		int length=this.end-this.start;
		
		if(length<this.JOB_SIZE){
			computeCN();
		}else{
			int midpoint = length/2;
			
			AberrationDetector left = new AberrationDetector(smoothX, ampFreq,delFreq,sLB,sUB,start, start+midpoint);
			AberrationDetector right = new AberrationDetector(smoothX,ampFreq, delFreq, sLB, sUB,start+midpoint, end);
			invokeAll(left,right);
		}		
	}

	/**
	 * With sLB below sUB, an index is counted in at most one map per call; an absent key is stored
	 * as 1 and a present one is raised by one.
	 */
	private void computeCN(){
		int start = this.start;
		//find the CN state
		while(start<this.end){
			
			if(smoothX[start]<=this.sLB){
				if(this.delFreq.containsKey(start)==false){
					this.delFreq.put(start,1);
				}else{
					int prevFreq = (int)this.delFreq.get(start);
					prevFreq++;
					this.delFreq.put(start, prevFreq);
				}		
			}
			
			if(smoothX[start]>=this.sUB){
				//count this location as amplification
				if(this.ampFreq.containsKey(start)==false){
					this.ampFreq.put(start,1);
				}else{
					int prevFreq = (int)this.ampFreq.get(start);
					prevFreq++;
					this.ampFreq.put(start, prevFreq);//increment the amp freq
				}
			}
			
			start++;
		}
	}
	
	
	public static void main(String[] args) {
		
		final ConcurrentHashMap ampMap=new ConcurrentHashMap<Integer, Integer>();
		final ConcurrentHashMap delMap=new ConcurrentHashMap<Integer, Integer>();
		double[] X = null;
		String fileName="ExomeCNVlogR.txt";
		try {
			LineNumberReader lnr = new LineNumberReader(new FileReader("C:/DemoProjects/Data/CNV/"+fileName));
           
		    // Skipping to the end makes the reader count every line, and that count sizes the
		    // array.
		    lnr.skip(Long.MAX_VALUE);
           
		    int lineCount = lnr.getLineNumber()+1; 
		    lnr.close();
		    String sCurrentLine="";
		    BufferedReader br = new BufferedReader(new FileReader("C:/DemoProjects/Data/CNV/"+fileName));
			X = new double[lineCount];
			int index=0;
			while((sCurrentLine =br.readLine())!=null){
				X[index]=Double.parseDouble(sCurrentLine.split("\t")[1]);
				index++;
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		
		}
		
		//run TV denoising
		
		DenoiseTV dTV = new DenoiseTV(X,20d,1000);
		dTV.PreProcess();
		double SIC = 2d;
		double searchStepSize= 0.2;
		double[] smoothX=null;

		ForkJoinPool pool = new ForkJoinPool();
		// Each pass denoises with a smaller parameter and adds its hits to the same maps.
		while(SIC>0.2){
			long start = System.currentTimeMillis();
			smoothX = dTV.generateDenoised(SIC);
			// Compute the upper and lower bounds
	        double q1 = StatUtils.percentile(smoothX,25);
	        double q3 = StatUtils.percentile(smoothX, 75);

	        // The bounds are the Tukey fences: with q1 = -0.1 and q3 = 0.1 the spread is 0.2, so
	        // sLB = -0.4 and sUB = 0.4.
	        pool.invoke(new AberrationDetector(smoothX,ampMap,delMap,q1 - 1.5 * (q3 - q1), q3 + 1.5 * (q3 - q1)));
			SIC=SIC-searchStepSize;
			
			long end = System.currentTimeMillis();
			
			System.out.println("Elapsed time "+(end-start)*1.0f/1000f+"s "+SIC);
		}
		
	   pool.shutdown();
	   try
	   {
	       pool.awaitTermination(5, TimeUnit.SECONDS);
	   } catch (InterruptedException e)
	   {
	       e.printStackTrace();
	   }
	   int count=1;
	   System.out.println("AmpFreq\n"+ampMap.toString());
	   System.out.println("DelFreq\n"+delMap.toString());
		
	}
}
