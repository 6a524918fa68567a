/*
 * Summarizes log-ratio values per cluster: regions are grouped by their 1-based cluster id, and
 * each cluster gets a row of {median, standard deviation, count} in stats. The constructors that
 * take regions fill stats through getStatsFromRegions, and the four-argument one then runs
 * FilterStats. FilterStats drops rows, so after it a row index no longer maps to a cluster id.
 * getMedians, getSDs and getCounts each read one column of whatever rows stats holds at the time.
 */
package com.telvizo.variants.Algorithms.suresnp;

import com.telvizo.variants.common.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ClusterStats {
	public int num_clusters=3;
	public float[][] getStats() {
		return stats;
	}

	
	
	public void setStats(float[][] stats) {
		this.stats = stats;
	}

	/**
	 * Built with the default num_clusters of 3; every constructor replaces it with an array sized
	 * to its own argument.
	 */
	float[][] stats=new float[num_clusters][];
	public LinkedHashMap<Integer, List<Float>> lrs=new LinkedHashMap<Integer,List<Float>> ();
	/**
	 * One zero-filled slot per cluster, allocated by each constructor and not written anywhere in
	 * this class.
	 */
	public float[] clusterCN=null;


	public ClusterStats(int num_clusters)
	{
		// Rows start as three zeros, so the getters return zeros until stats is replaced.
		this.num_clusters=num_clusters;
		this.stats=new float[this.num_clusters][];
		for(int i=0;i<num_clusters;i++)
		{
			stats[i]=new float[3];

		}
		clusterCN=new float[num_clusters];
	}
	public ClusterStats(int num_clusters,List<Region> regions)
	{
		this.num_clusters=num_clusters;
		this.stats=new float[this.num_clusters][];
		LinkedHashMap<Integer,List<Integer>> region_map=new LinkedHashMap<Integer,List<Integer>>();
		// The rows allocated below go into this local array, not the field; the field's rows are
		// assigned by getStatsFromRegions.
		float[][] stats=new float[this.num_clusters][];
		for(int i=0;i<num_clusters;i++)
		{
			stats[i]=new float[3];

		}
		clusterCN=new float[num_clusters];
		getStatsFromRegions(regions);

	}

	public ClusterStats(int num_clusters,List<Region> regions,float minMedian,float minCount)
	{
		this.num_clusters=num_clusters;
		this.stats=new float[this.num_clusters][];
		LinkedHashMap<Integer,List<Integer>> region_map=new LinkedHashMap<Integer,List<Integer>>();
		float[][] stats=new float[this.num_clusters][];
		for(int i=0;i<num_clusters;i++)
		{
			stats[i]=new float[3];

		}
		clusterCN=new float[num_clusters];
		getStatsFromRegions(regions, minMedian, minCount);

	}
	

	public void getStatsFromRegions(List<Region> regions )
	{
		// Puts a fresh list in lrs for each id 1..num_clusters, so a repeated call starts from
		// empty lists instead of adding to old values.
		for(int i=0;i<num_clusters;i++)
		{
			List<Float> ls=new ArrayList<Float>();
			lrs.put(i+1,ls);
		}
		for(Region r:regions)
		{
			int cluster=r.getClusterid();
			// Regions whose cluster id is above num_clusters are left out of every row.
			if(cluster>num_clusters)
			{
				continue;
			}
			lrs.get(cluster).addAll(r.getLogratios());
		}

		// If median or std throws, the error is printed and rows not yet reached keep their
		// previous contents.
		try
		{
			for(Integer key:lrs.keySet())
			{
				float row[]=new float[3];
				Float[] logRatios=lrs.get(key).toArray(new Float[0]);
				row[0]=Utils.calcMedian(logRatios);
				row[1]=Utils.calcStd(logRatios);
				row[2]=logRatios.length;
				// Cluster id k goes to row k-1; for example, id 1 fills stats[0].
				stats[key-1]=row;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void getStatsFromRegions(List<Region> regions,float minMedian,float minCount)
	{
		getStatsFromRegions(regions);
		FilterStats(minMedian, minCount);
	}
	public float[] getMedians() {

		float[] medians=new float[stats.length];
		for(int i=0;i<stats.length;i++)
		{
			medians[i]=stats[i][0];	
		}
		return medians;
	}


	// Keep only the clusters whose median and point count exceed the given minimums.
	public void FilterStats(float minMedian,float minCount )
	{
		List<List<Float>> filteredStats = new ArrayList<List<Float>>();
		for(int i=0;i<stats.length;i++)
		{
			boolean passes=false;
			List<Float> tmp=new ArrayList<Float>();
			if(stats[i][0]>minMedian && stats[i][2]>minCount)
			{
				tmp.add(stats[i][0]);
				tmp.add(stats[i][1]);
				tmp.add(stats[i][2]);
				passes=true;
			}
			if(passes)
			{
				filteredStats.add(tmp);
			}
		}
		
		float[][] retStats=new float[filteredStats.size()][];
		
		for(int i = 0; i < retStats.length; i ++){
			retStats[i] = new float[3];
			retStats [i][0] = filteredStats.get(i).get(0);  
			retStats [i][1] = filteredStats.get(i).get(1);  
			retStats [i][2] = filteredStats.get(i).get(2);  
		}
		// Both tests are strict, so with minMedian 0 and minCount 3 the rows {0.2, 0.1, 5} and
		// {-0.1, 0.3, 10} leave only the first row.
		this.stats=retStats;
	}
	
	

	public float[] getSDs() {

		float[] sds=new float[stats.length];
		for(int i=0;i<stats.length;i++)
		{
			sds[i]=stats[i][1];	
		}
		return sds;
	}

	public float[] getCounts() {

		float[] counts=new float[stats.length];
		for(int i=0;i<stats.length;i++)
		{
			counts[i]=stats[i][2];	
		}
		return counts;
	}
	public static void main(String args[])
	{
	}


}
