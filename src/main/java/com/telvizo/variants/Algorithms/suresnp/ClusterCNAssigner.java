/*
 * Reads a tab-separated cluster table into regions, gives each cluster a copy number and each
 * region a mixture-weighted average copy number, then merges neighbouring regions of similar copy
 * number. The constructor parses every row through the inner ClusterOutputParser and sorts the
 * regions into four public lists, split by autosome versus X/Y and by the SPACING flag.
 * AssignInitialCNToClusters takes ClusterStats built from one list and labels the clusters around
 * a base cluster set to 2. It refines those labels in perturb, writes a cluster table and stores
 * each region's avgCN. It writes only to the list held in regions, so callers swap lists with
 * setRegions before each call, as main does, and calculateIntervals then merges that list.
 */
package com.telvizo.variants.Algorithms.suresnp;

import com.telvizo.variants.common.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class ClusterCNAssigner {

	/**
	 * Each parsed row goes to regions or regions1 when its chromosome is not chrX or chrY
	 * (case-insensitive), and to XYregions or XYregions1 otherwise; flag 0 selects the unsuffixed
	 * list. An unreadable file or an invalid first row raises an IOException that the catch below
	 * only prints, leaving every list empty.
	 */
	public ClusterCNAssigner(String clusterOutFile, int num_clusters)
	{
		//read in clusterOutFile
		this.num_clusters=num_clusters;
		try {
			
			ClusterOutputParser cp=new ClusterOutputParser(clusterOutFile);
			Region current=cp.next(num_clusters);
			if(current!=null && current.isValid())
			{
				if(!(current.getChr().equalsIgnoreCase("chrX") || current.getChr().equalsIgnoreCase("chry")))
				{
					if(current.getFlag()==0)
					{
						regions.add(current);
					}
					else
					{
						regions1.add(current);
					}
				}
				else{
					if(current.getFlag()==0)
					{
						XYregions.add(current);
					}
					else
					{
						XYregions1.add(current);
					}
					
				}
			}
			else throw new IOException("invalid first region");
			
			// hasNext is true only while the last read produced a row, so reading stops at the
			// first line that is missing, malformed or lacks a required column. A parsed row that
			// fails isValid is skipped without stopping the loop.
			while(cp.hasNext())
			{
				current=cp.next(num_clusters);
				if(current!=null && current.isValid())
				{
					if(!(current.getChr().equalsIgnoreCase("chrX") || current.getChr().equalsIgnoreCase("chry")))
					{
						if(current.getFlag()==0)
						{
							regions.add(current);
						}
						else
						{
							regions1.add(current);
						}
					}
					else{
						if(current.getFlag()==0)
						{
							XYregions.add(current);
						}
						else
						{
							XYregions1.add(current);
						}
						
					}
				}
			}
			cp.Close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
    public List<Region> getXYregions() {
		return XYregions;
	}
	public void setXYregions(List<Region> xYregions) {
		XYregions = xYregions;
	}


	public List<Region> getRegions() {
		return regions;
	}
	public void setRegions(List<Region> regions) {
		this.regions = regions;
	}


	/**
	 * Returns one copy number per cluster. cStats must hold at least one cluster, or the index
	 * search below stays at -1 and the lookup fails. factor times threshold sets how far a cluster
	 * must sit from the base to be called 1 or 3. If perturb or a later step throws, the exception
	 * is printed and cns is returned as it stands, with no plot and no region CNs.
	 */
	public float[] AssignInitialCNToClusters(ClusterStats cStats, float factor, float threshold, String cnPlotFile)
	{

		float[] medians=cStats.getMedians();
		float[] counts=cStats.getCounts();
		float[] sds=cStats.getSDs();

		float[] cns=new float[medians.length];

		//initialize the cns
		for(int i=0; i<cns.length;i++)
		{
			// -1 marks a cluster with no call; perturb drops these.
			cns[i]=-1;
		}



		//find cluster with smallest absolute median
		float minmedian=Float.POSITIVE_INFINITY;
		float maxcount=Float.NEGATIVE_INFINITY;
		int indexminmedian=-1;
		int indexmaxcount=-1;

		for(int i=0; i<medians.length; i++)
		{
			if (Math.abs(medians[i])<minmedian){
				minmedian=Math.abs(medians[i]);
				indexminmedian=i;
			}

			if (counts[i]>maxcount){
				maxcount=counts[i];
				indexmaxcount=i;
			}

		}



		// In both branches the base ends as the largest-count cluster, since the two indices are
		// either equal or the count winner replaces the median winner.
		float base=medians[indexminmedian];
		int indexbase=indexminmedian;

		if(indexminmedian!=indexmaxcount){
			base=medians[indexmaxcount];
			indexbase=indexmaxcount;

		}

		//subtract base from medians
		for (int i =0; i<medians.length; i++)
		{
			// After this shift the base median is 0, so each difference
			// medians[i]-medians[indexbase] below equals medians[i].
			medians[i]=medians[i]-base;
		}

		//initialize base cn to 2
		cns[indexbase]=2;

		//assign rest of the cns
		float lowerbound=Utils.log2((2-(factor*threshold))/2);
		float upperbound=Utils.log2((2+(factor*threshold))/2);

		float maxcount1=0;
		float maxcount3=0;

		int indexmaxcount1=-1;
		int indexmaxcount3=-1;
		
		int numCN1=0;
		int numCN3=0;

		for(int i =0; i<cns.length; i++)
		{
			// A shift below -1 gives CN 0, below lowerbound gives 1 and above upperbound gives 3.
			// Any cluster between the bounds other than the base keeps -1. The highest-count
			// cluster in the 1 group and in the 3 group is tracked for the spacing estimate.
			if((medians[i]-medians[indexbase])<-1)
				cns[i]=0;
			else{


				if((medians[i]-medians[indexbase])<lowerbound){
					if(counts[i]>maxcount1)
					{
						maxcount1=counts[i];
						indexmaxcount1=i;
					}
					cns[i]=1;
					numCN1++;
				}
				else{

					if((medians[i]-medians[indexbase])>upperbound)
					{
						if(counts[i]>maxcount3)
						{
							maxcount3=counts[i];
							indexmaxcount3=i;
						}
						cns[i]=3;
						numCN3++;
					}
				}
			}

		}

        ArrayList<Float> uniqueLevels=new ArrayList<Float>();
        ArrayList<Float> uniqueCNs=new ArrayList<Float>();

		
		// Levels are linear ratios 2^median, paired with cn/2-1, which is -0.5, 0 and 0.5 for CNs
		// 1, 2 and 3.
		if(numCN1>0){
			cns[indexmaxcount1]=1;
			uniqueLevels.add((float)Math.pow(2, medians[indexmaxcount1]));
			uniqueCNs.add((cns[indexmaxcount1]/2)-1);
		}
		uniqueLevels.add((float)Math.pow(2, medians[indexbase]));
		uniqueCNs.add((cns[indexbase]/2)-1);

		if(numCN3>0){
			cns[indexmaxcount3]=3;
			uniqueLevels.add((float)Math.pow(2, medians[indexmaxcount3]));
			uniqueCNs.add((cns[indexmaxcount3]/2)-1);
		}

		// spacing is the change in ratio per unit of cn/2-1. For levels 0.5 and 1.0 it is
		// 0.5/0.5=1; with three levels the summed gaps are divided by 1. With a single level it
		// stays at threshold. perturb only tests whether it is positive.
		float spacing=threshold;
		float spacingConf=1;
        
		Collections.sort(uniqueLevels);
		Collections.sort(uniqueCNs);
		

		if(uniqueLevels.size() > 1){
			if(uniqueLevels.size()==2)
			{
				spacing=Math.abs(uniqueLevels.get(1) - uniqueLevels.get(0))/Math.abs(uniqueCNs.get(1) - uniqueCNs.get(0));
				spacingConf=1;
			}
			else{
				if(uniqueLevels.size()==3)
				{
					float delta1=Math.abs(uniqueLevels.get(1) - uniqueLevels.get(0)) + Math.abs(uniqueLevels.get(2) - uniqueLevels.get(1));
					float delta2=Math.abs(uniqueCNs.get(1) - uniqueCNs.get(0)) + Math.abs(uniqueCNs.get(2) - uniqueCNs.get(1));
					spacing=delta1/delta2;
					spacingConf=1;

				}
			}			
		}
		try {
			cns=perturb(cns,counts, medians, spacing);
			DumpCNPlot(cns,medians,counts,sds,cnPlotFile);
			// Weights are each cluster's share of the total count and serve as mixture weights; a
			// zero total gives NaN weights.
			float sumcounts=0;
			for(int i=0; i<counts.length; i++)
			{
				sumcounts+=counts[i];
			}
			float[] weights=new float[counts.length];
			for(int i=0; i<counts.length; i++)
			{
				weights[i]=counts[i]/sumcounts;
			}
			AssignCNtoRegions(medians,sds,weights,cns);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return cns;

	}

	
	/**
	 * Sets each region's avgCN in regions to the posterior-weighted mean CN under a Gaussian
	 * mixture. The mixture has per-cluster medians, sds and count weights. The denominator is 1
	 * unless the densities were NaN.
	 */
	private void AssignCNtoRegions(float[] medians, float[] sds, float[] weights, float[] cns) {
		
		for(int i=0; i< regions.size(); i++)
		{
			Region r=regions.get(i);
			float logratio=r.getAvlogRatio();

			float sum=0;
			float num;
			// A cluster still at -1 enters the mixture like any other and pulls the mean down by
			// its posterior share. If every density is 0, sum is 0 and avgCN becomes NaN, which
			// calculateIntervals tests for.
			for(int j=0; j< cns.length; j++)
			{
				float val=Gaussian(logratio,medians[j], sds[j], weights[j]);
				sum+=val;
			}
			
			float[] normalizeddensities=new float[cns.length];
			
			
			for(int j=0; j< cns.length; j++)
			{
				float val=Gaussian(logratio,medians[j], sds[j], weights[j]);
				normalizeddensities[j]=val/sum;
			}
			
			num=0;
			float denominator=0;
			
			// For two clusters with densities 0.3 and 0.1, the normalized values are 0.75 and
			// 0.25; with CNs 2 and 3 the region gets 2*0.75+3*0.25=2.25.
			for(int j=0; j< normalizeddensities.length; j++)
			{
				num=num+cns[j]*normalizeddensities[j];
				denominator=denominator+normalizeddensities[j];
			}
			
			r.setAvgCN(num/denominator);
			regions.set(i, r);
		}
		
	}

	/**
	 * Weighted normal density a/(s*sqrt(2pi))*exp(-((x-u)/s)^2/2). At x=u with s=1 and a=0.5 it
	 * gives about 0.1995. A zero s gives NaN.
	 */
	private float Gaussian(float x, float u, float s, float a)
	{
		float val,coeff,exponent;
		float c=(float)Math.sqrt(2*Math.PI);
		coeff=a/(c*s);
		exponent=(x-u)/s;
		exponent=exponent*exponent;
		val=coeff*(float)Math.exp(-0.5f*exponent);
		return val;
	}


	/**
	 * Writes one row per cluster after Utils.order: cn/2-1, 2^median, median, 2^sd and count
	 * share. The file is overwritten on each call, so main's four calls with one path leave only
	 * the last table.
	 */
	public void DumpCNPlot(float[] cns, float[] medians, float[] counts, float[] sds, String cnPlotFile) throws IOException {

		Utils.order(cns, medians, counts, sds);
		float sumcounts=0;
		for(int i=0; i<counts.length; i++)
		{
			sumcounts+=counts[i];
		}

		final File File = new File(cnPlotFile);
		try (BufferedWriter br = new BufferedWriter(new FileWriter(
				File))) {

			for(int i=0; i < cns.length; i++)
			{
				br.write(((cns[i]/2.0)-1) +"\t"+ Math.pow(2, medians[i]) + "\t" + medians[i]+ "\t" + Math.pow(2, sds[i]) + "\t" + counts[i]/sumcounts +"\n");
			}
		}	        
	}


	/**
	 * An empty list returns before the file is opened, so an earlier file at that path is left as
	 * it was. Each row holds chromosome, start, end, average log ratio, avgCN, cluster id and
	 * flag.
	 */
	public void DumpRegionsPlot(String regionsPlotFile, List<Region> collection) throws IOException {
		if(collection.isEmpty()) return;
		final File File = new File(regionsPlotFile);
		try (BufferedWriter br = new BufferedWriter(new FileWriter(File))) 
		{
			for(int i=0; i<collection.size(); i++)
			{
				Region r=collection.get(i);
				if(!Float.isNaN(r.getAvgCN()) || Float.isNaN(r.getAvgCN()))
				{
					br.write(r.getChr() + "\t" + r.getStart() + "\t" + r.getEnd() + "\t" + r.getAvlogRatio() + "\t" + r.getAvgCN() + "\t" + r.getClusterid() + "\t" + r.getFlag() + "\n");
				}
			}
		}	        
	}


	/**
	 * Refits copy numbers by rescaling around the heaviest labelled cluster, and keeps a rescaling
	 * only when its robust-regression error beats the fit of the initial labels. factor acts only
	 * as a switch: nothing changes unless it is positive and more than two clusters are labelled.
	 * It throws when no cluster is labelled, when none is labelled 2, or when a regression returns
	 * null or a result of the wrong length. validInPerturb is rebuilt on each call with the
	 * original indices of the labelled clusters.
	 */
	public float[] perturb(float[] cns, float[] counts, float[] medians, float factor) throws Exception {

		float sumcounts=0;
		for(int i=0; i<counts.length; i++)
		{
			sumcounts+=counts[i];
		}

		float[] weights=new float[counts.length];
		for(int i=0; i<counts.length; i++)
		{
			weights[i]=counts[i]/sumcounts;
		}

		List<Float> filteredcns;
		List<Float> filteredmedians;
		List<Float> filteredweights;
		int indexmaxweight=-1;
		float maxweight=Float.NEGATIVE_INFINITY;
		
		filteredcns = new ArrayList<Float>();
		filteredmedians = new ArrayList<Float>();
		filteredweights = new ArrayList<Float>();
		
		validInPerturb=new ArrayList<Integer>();

		for(int i=0; i<cns.length; i++)
		{
			if(cns[i]!=-1){
				filteredcns.add(cns[i]);
				filteredmedians.add(medians[i]);
				filteredweights.add(weights[i]);
				
				if (weights[i]>maxweight)
				{
					// The size is read after add, so one is taken off to give the heavy
					// cluster's filtered position. The checks below index with this value as it
					// stands.
					indexmaxweight=filteredweights.size()-1;
					maxweight=weights[i];
				}
				
				//add valid index
				validInPerturb.add(i);
				
			}

		}
		
		
		if(filteredcns.isEmpty())
			throw new Exception("no valid assignments");
		
	
		Float[] filteredcns1 = filteredcns.toArray(new Float[0]);
		Float[] filteredmedians1 = filteredmedians.toArray(new Float[0]);
		Float[] filteredweights1 = filteredweights.toArray(new Float[0]);
		
		List<Integer> positions;
		
		//check for cn 2
		positions = Utils.findIndices(filteredcns, 2f, Utils.CompareCondition.Equal);
		float minCi=0.1f;
		if((positions==null) ||(positions.size()==0))
			throw new Exception("No Copy Number 2 Peak found");
		
		if((factor>0) && (filteredcns1.length>2))
		{

			
			// tmpcns1 holds the best labels so far and starts as the input. tmpcns2 keeps the
			// input unchanged for the neighbour tests, because each candidate overwrites cns.
			float[] tmpcns1=new float[cns.length];
			
			float[] tmpcns2=new float[cns.length];
			
			
			for (int i=0; i<tmpcns1.length; i++)
			{
				tmpcns1[i]=cns[i];
				tmpcns2[i]=cns[i];
			}
			
			
			float[] ratios=Utils.getRatios(filteredmedians1);

			float meansqerrorbase;
			
			float[] cns_by_2_minus1=Utils.cn_by_2_minus1(filteredcns1);
			RobustRegression r=new RobustRegression();
			// The baseline regresses the ratios from Utils.getRatios of the labelled medians on
			// cn/2-1. Its third error estimate is the bar each candidate must beat.
			float[] fitted=r.doRegression(cns_by_2_minus1, ratios, minCi, 3, 4.685f, 1);
			if((fitted==null) || (!(fitted.length==ratios.length)))
				throw new Exception("Regression failed!!");
			meansqerrorbase=r.getErrorEstimates()[2];

			
			//multiply all cns above/below by some factor such that one falls on stationary
			float dist;
			
			// First candidate: when the entry just before the heaviest position is 1 and the
			// heaviest label exceeds 1, scale is twice the ratio gap between them, so that
			// neighbour maps to 1 and the heavy cluster to 2.
			if((indexmaxweight>0) && (tmpcns2[indexmaxweight-1]==1) &&  (filteredcns1[indexmaxweight]>1))
			{
				
				float scale=2*(float)(Math.pow(2, filteredmedians1[indexmaxweight])-Math.pow(2, filteredmedians1[indexmaxweight-1]));
				
				// Only scales from 0.1 to 1 are tried. With ratios 0.75 and 1.0 the scale is 0.5,
				// and a cluster at ratio 1.25 becomes round(2*(1+0.25/0.5))=3.
				if((scale<=1) && (scale>=.1)){

				for(int i=0; i<cns.length; i++)
					cns[i]=Math.round(2*(1+ ((float)(Math.pow(2, medians[i])-Math.pow(2, filteredmedians1[indexmaxweight]))/scale)));
			
				float[] cns_by_2_minus1_1=Utils.cn_by_2_minus1(cns);
				float[] powersOfTwoMedians=Utils.pow(2,Utils.scalarSubtract(medians, filteredmedians1[indexmaxweight]));
				RobustRegression r1=new RobustRegression();
				fitted=r1.doRegression(cns_by_2_minus1_1, powersOfTwoMedians, minCi, 3, 4.685f, 1);
				
				if((fitted==null) || (!(fitted.length == powersOfTwoMedians.length)))
					throw new Exception("Regression failed!!");

				dist=r1.getErrorEstimates()[2];
				
				// The baseline is not lowered after a candidate is accepted, so a later candidate
				// that also beats it replaces this one.
				if(dist < meansqerrorbase) 
					System.arraycopy(cns, 0, tmpcns1, 0, tmpcns1.length);
			
				}
			}
			
			//multiply all cns above/below by some factor such that one falls on stationary
			//if not at end of list
			if(indexmaxweight<medians.length-1){
					// Second candidate: when the next entry is 3, the gap from the heavy cluster
					// to the one two places up sets scale, which puts that cluster at 3. This
					// needs two entries after the heavy position.
					if((tmpcns2[indexmaxweight+1]==3) && (indexmaxweight<medians.length-2))
					{					
						float scale=2*(float)(Math.pow(2, medians[indexmaxweight+2])-Math.pow(2, medians[indexmaxweight]));
						
						if((scale<=1) && (scale>=.1)){

						for(int i=0; i<cns.length; i++)
							cns[i]=Math.round(2*(1+ ((float)(Math.pow(2, medians[i])-Math.pow(2, medians[indexmaxweight]))/scale)));
					
						float[] cns_by_2_minus1_1=Utils.cn_by_2_minus1(cns);
						float[] powersOfTwoMedians=Utils.pow(2,Utils.scalarSubtract(medians, filteredmedians1[indexmaxweight]));
						RobustRegression r1=new RobustRegression();
						fitted=r1.doRegression(cns_by_2_minus1_1, powersOfTwoMedians, minCi, 3, 4.685f, 1);
						
						if((fitted==null) || (!(fitted.length == powersOfTwoMedians.length)))
							throw new Exception("Regression failed!!");

						dist=r1.getErrorEstimates()[2];
						
						if(dist < meansqerrorbase) 
							System.arraycopy(cns, 0, tmpcns1, 0, tmpcns1.length);
						
						}
					}	
					
					// Third candidate: when the next entry is 2, its gap to the heavy cluster sets
					// scale, which moves that neighbour to 3. Only the lower limit of 0.1 applies
					// here.
					if(tmpcns2[indexmaxweight+1]==2)
					{
						float scale=2*(float)(Math.pow(2, medians[indexmaxweight+1])-Math.pow(2, medians[indexmaxweight]));
						
						if((scale>=.1)){

						for(int i=0; i<cns.length; i++)
							cns[i]=Math.round(2*(1+ ((float)(Math.pow(2, medians[i])-Math.pow(2, medians[indexmaxweight]))/scale)));
					
						float[] cns_by_2_minus1_1=Utils.cn_by_2_minus1(cns);
						float[] powersOfTwoMedians=Utils.pow(2,Utils.scalarSubtract(medians, filteredmedians1[indexmaxweight]));
						RobustRegression r1=new RobustRegression();
						fitted=r1.doRegression(cns_by_2_minus1_1, powersOfTwoMedians, minCi, 3, 4.685f, 1);
						
						if((fitted==null) || (!(fitted.length == powersOfTwoMedians.length)))
							throw new Exception("Regression failed!!");

						dist=r1.getErrorEstimates()[2];
						
						if(dist < meansqerrorbase) 
							System.arraycopy(cns, 0, tmpcns1, 0, tmpcns1.length);
						
						}
					}	
					
			}
			
			
			
			// The winner is copied back into the caller's array as well as returned, replacing the
			// candidate values left in cns.
			System.arraycopy(tmpcns1, 0, cns, 0, cns.length);
			return tmpcns1;
		}
		else{
			return cns;
		}

	}
	

	/**
	 * Builds ClusterStats from the current regions list and num_clusters and returns its table.
	 */
	public float[][] GetStats() {
		ClusterStats c=new ClusterStats(num_clusters,regions);
		return c.getStats();
	}

	
	public ClusterStats getClusterStats() {
		return new ClusterStats(num_clusters,regions);
	};


	// regions: the regions for which stats are to be returned for 
	public ClusterStats getClusterStats(float minMedian, float minCount, List<Region> regions) {
		ClusterStats c;
		
		if (regions.isEmpty()) return null; 
		c=new ClusterStats(num_clusters,regions,minMedian, minCount);
		return c;
	}


	/**
	 * Reads the cluster table one row at a time; current holds the last row read, or null once a
	 * read fails.
	 */
	class ClusterOutputParser {

		private String file=null;
		private BufferedReader reader;
		private Region current=null;
		private HashMap<String, Integer> headerMap=new LinkedHashMap<String,Integer>();
		@SuppressWarnings("unused")
		private int num_clusters=0;
		private int linesRead;


		public ClusterOutputParser(String file) throws IOException
		{
			this.file=file;
			this.linesRead=0;
			reader = new BufferedReader(new FileReader(new File(file)));
			headerMap=new LinkedHashMap<String, Integer>();
			parseHeader();
		}

		public void Close() throws IOException{
			reader.close();
		}

		/**
		 * Column names are stored upper-cased with their positions, so later lookups ignore case;
		 * a repeated name keeps its last position. The file must start with a header line, because
		 * a missing one leaves line null.
		 */
		public void parseHeader() throws IOException
		{
			String line=reader.readLine();

			String[] headers=line.split("\t");
			for(int i=0; i<headers.length;i++)
			{
				headerMap.put(headers[i].toUpperCase(), i);
			}

			linesRead++;

		}


		public boolean hasNext()
		{
			return current != null;
		}


		/**
		 * Reads the following row and returns it, so the first call returns the first data row.
		 */
		public Region next(int num_clusters) throws IOException
		{
			Region next=current;
			read(num_clusters);
			return current;
		}


		/**
		 * column picks the cluster labels for the requested cluster count, for example CLUSTER_6
		 * when main passes 6. Any failure, such as end of file, a missing column or a bad number,
		 * is caught and leaves current null.
		 */
		public void read(int num_clusters) throws IOException
		{
			Region val=null;
			String column="CLUSTER_"+num_clusters; 

			try
			{
				String line=reader.readLine();
				String[] fields=line.split("\t");

				String chr=fields[headerMap.get("chr".toUpperCase())];
				int s1=Integer.parseInt(fields[headerMap.get("s1".toUpperCase())]);
				int s2=Integer.parseInt(fields[headerMap.get("s2".toUpperCase())]);
				float ratio=Float.parseFloat(fields[headerMap.get("myRatio".toUpperCase())]);
				int clus=Integer.parseInt(fields[headerMap.get(column)]);
				int flag=Integer.parseInt(fields[headerMap.get("SPACING")]);
				val=new Region(chr,s1,s2,ratio,clus);
				val.setFlag(flag);
				linesRead++;			
			}

			catch(Exception e)
			{
				val=null;
			}

			current=val;

		}



	}

	/**
	 * Autosomal regions with flag 0. AssignCNtoRegions and calculateIntervals work on the regions
	 * list until setRegions replaces it.
	 */
	public List<Region> regions=new LinkedList<Region>();
	public List<Region> XYregions=new LinkedList<Region>();

	/**
	 * Regions whose SPACING flag is non-zero, split by chromosome in the same way.
	 */
	public List<Region> regions1=new LinkedList<Region>();
	public List<Region> XYregions1=new LinkedList<Region>();
	
	/**
	 * Original cluster indices kept by the last perturb call; null before any call.
	 */
	public List<Integer> validInPerturb=null;
	/**
	 * Replaced by the constructor argument.
	 */
	private int num_clusters=3;


	/**
	 * Runs the pipeline on fixed local files with 6 clusters. Each non-empty list is swapped into
	 * regions before AssignInitialCNToClusters so that its regions receive avgCN. The autosomal
	 * list is then restored, dumped, merged by calculateIntervals and dumped again over the same
	 * files.
	 */
	public static void main(String[] args)
	{
		//test
		String clusterOutFile="C://Users//user1//kmeans_NA03997_clusout_Spacing.txt";
		String cnPlotFile="C://Users//user1//Cnplot.txt";
		String regionsFile="C://Users//user1//regions1.txt";
		String regionsXYFile="C://Users//user1//regionsXY1.txt";
		String regionsFile2="C://Users//user1//regions2.txt";
		String regionsXYFile2="C://Users//user1//regionsXY2.txt";
		String regionsFile3=null;
				
		//read in cluster out file
		ClusterCNAssigner c=new ClusterCNAssigner(clusterOutFile,6);
		
		//get cluster stats
		ClusterStats stats0=c.getClusterStats(-4, 10, c.regions);
		ClusterStats stats1=c.getClusterStats(-4, 10, c.XYregions);
		
		ClusterStats stats3=c.getClusterStats(-4, 10, c.regions1);
		ClusterStats stats4=c.getClusterStats(-4, 10, c.XYregions1);
		
		if(stats0!=null)
		{
			c.AssignInitialCNToClusters(stats0,0.3f,0.91f,cnPlotFile);
		}
		
		List<Region> autosomal=c.getRegions();
		if(stats1!=null)
		{
			c.setRegions(c.XYregions);
			c.AssignInitialCNToClusters(stats1,0.3f,0.91f,cnPlotFile);
		}
		
		if(stats3!=null)
		{
			c.setRegions(c.regions1);
			c.AssignInitialCNToClusters(stats3,0.3f,0.91f,cnPlotFile);
		}
		
		if(stats4!=null)
		{
			c.setRegions(c.XYregions1);
			c.AssignInitialCNToClusters(stats4,0.3f,0.91f,cnPlotFile);
		}
		c.setRegions(autosomal);

		
		try {
			c.DumpRegionsPlot(regionsFile, c.regions);
			c.DumpRegionsPlot(regionsXYFile, c.XYregions);
			c.DumpRegionsPlot(regionsXYFile2, c.XYregions1);
			c.DumpRegionsPlot(regionsFile2, c.regions1);
		}
		catch (IOException e) {
			e.printStackTrace();
		}   	 

		
		List<Region> rc=c.calculateIntervals();
		c.setRegions(rc);
		try {
			c.DumpRegionsPlot(regionsFile, c.regions);
			c.DumpRegionsPlot(regionsXYFile, c.XYregions);
			c.DumpRegionsPlot(regionsXYFile2, c.XYregions1);
			c.DumpRegionsPlot(regionsFile2, c.regions1);

		}
		catch (IOException e) {
			e.printStackTrace();
		}   	 

	}
	
	
	/**
	 * Walks regions in order and merges each run of neighbours on one chromosome whose avgCN
	 * values differ by less than 0.15. A merged region spans the outermost start and end and takes
	 * the later region's avgCN and cluster id. For example, 2.05 followed by 2.15 differ by 0.10,
	 * so they merge with CN 2.15, and the next region is compared with that value. A region with
	 * NaN avgCN that follows a defined one is skipped.
	 */
	public List<Region> calculateIntervals() {

		List<Region> newregions=new ArrayList<Region>();
		float thresh=0.15f;

		
		boolean isfirst=true;
		
		Region prev = null;
		Region current = null;


		for(Iterator<Region> iter=regions.iterator(); iter.hasNext();)
		{
			current=iter.next();
			
			if(!isfirst)
			{
				// On a chromosome change, prev is added and current becomes the new prev. The
				// final prev is added after the loop.
				if(current.getChr().equalsIgnoreCase(prev.getChr()))
				{
					if(Float.isNaN(prev.getAvgCN()))
					{
						if(!Float.isNaN(current.getAvgCN())){
							prev=current;
						}
						else if(iter.hasNext()){
							// both undefined: restart from the region after this one
							prev=iter.next();
						}
					}
					else{
						 if(!Float.isNaN(current.getAvgCN())){
							 float diff=Math.abs(prev.getAvgCN()- current.getAvgCN());
							 if(diff < thresh){
								 Region tmp=new Region(current.getChr(), Math.min(prev.getStart(),current.getStart()), Math.max(prev.getEnd(),current.getEnd()),current.getClusterid());
								 tmp.setAvgCN(current.getAvgCN());
								 prev=tmp;
							 }
							 else{
								 newregions.add(prev);
								 prev=current;
							 }
						 }
					}
				}
				else{			
					newregions.add(prev);
					prev=current;
				}
			}
			else{
				prev=current;
				isfirst=false;
			}
					
		}
			
		if(prev!=null)
			newregions.add(prev);
		return newregions;

	}

}
