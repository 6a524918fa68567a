/*
 * Keeps peak data as parallel lists aligned by list position: peak index, height, base, width and
 * CN, where position i in every list describes the same peak. The lists handed to the constructors
 * are stored, not copied, so callers and this object see each other's changes. getBestSlope
 * derives a slope from the first two peaks' base and CN and stores it, and getIntercept then reads
 * that stored slope, so the slope should be computed or set before the intercept is read. The two
 * sort methods rebuild the index, height, base, width and CN lists in one new order together,
 * keeping the rows aligned.
 */
package com.telvizo.variants.Algorithms.suresnp.PeakFinder;

import com.telvizo.variants.common.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @Description: Helper class to hold values of peaks.
 * Peak height, base and width are stored in corresponding rows for each peak, together with the CN of each peak.
 */
public class Peaks implements Serializable {

	private static final long serialVersionUID = -2617129762381670287L;
	/**
	 * Values are peak positions, matched by value in setWidthForIndex and setHeightForIndex; the
	 * get...ForIndex methods take a list position instead.
	 */
	private List<Integer> indices = null;
	private List<Float> heights = null;
	private List<Float> widths = null;
	private List<Float> base = null;
	/**
	 * A value of zero, below zero or NaN marks the slope as not yet computed; getBestSlope
	 * recomputes it while it is in that state and CN has entries.
	 */
	private float slope=-1f;
	private float intercept=0f;
	private List<Float> CN=new ArrayList<Float>();
	private List<Integer> peakType=new ArrayList<Integer>();

	/**
	 * base stays null here and widths starts empty, so setBase is needed before getBestSlope,
	 * getIntercept or either sort, and widths has no entries for setWidthForIndex to overwrite.
	 */
	public Peaks(List<Integer> indices, List<Float> heights){
		if(indices.size()!=heights.size()){
			throw new IllegalArgumentException( " indices and heights of Peaks dont match");
		}
		this.indices=indices;
		this.heights=heights;
		this.widths=new ArrayList<Float>(indices.size());
		this.CN=new ArrayList<Float>(indices.size());
		peakType=new ArrayList<Integer>();
	}
	
	/**
	 * Constructor. Requires list of Peak indices and heights. The copy of the given lists are not made, so it is suggested to use deep copy.
	 * @param indices
	 * @param heights
	 */
	public Peaks(List<Integer> indices, List<Float> heights,List<Float> base){
		if(indices.size()!=heights.size()){
			throw new IllegalArgumentException( " indices and heights of Peaks dont match");
		}
		this.indices=indices;
		this.heights=heights;
		this.base=base;
		this.widths=new ArrayList<Float>(indices.size());
		this.CN=new ArrayList<Float>(indices.size());
		peakType=new ArrayList<Integer>();
	}

	/**
	 * Also requires widths to hold one entry per peak; base is stored without a size check.
	 */
	public Peaks(List<Integer> indices, List<Float> heights,List<Float> base,List<Float> widths){
		if(indices.size()!=heights.size()){
			throw new IllegalArgumentException( " indices and heights of Peaks dont match");
		}
		if(indices.size()!=widths.size()){
			throw new IllegalArgumentException( " indices and heights of Peaks dont match");
		}
		this.indices=indices;
		this.heights=heights;
		this.base=base;
		this.widths=widths;
		this.CN=new ArrayList<Float>(indices.size());
		peakType=new ArrayList<Integer>();
	}
	/**
	 * Once a positive slope is stored, later calls return it unchanged even if CN or base change;
	 * with one CN entry, or two equal CN values, a fixed constant is used, and an empty CN leaves
	 * the stored value as it is.
	 */
	public float getBestSlope(){
		if(Float.isNaN(slope) || slope<=0.0){
			if(CN!=null && CN.size()>1){
				// Worked example: base 0 and 1 with CN 2 and 4 gives yDiff |2^2 - 2^1| = 2 and
				// xDiff 2, so slope 1.
				float yDiff=(float) Math.abs(Math.pow(2,base.get(1)+1)-Math.pow(2,base.get(0)+1));
				float xDiff=Math.abs(CN.get(1)-CN.get(0));
				if(xDiff!=0){
					slope=yDiff/xDiff;
				}
				else{
					slope=2*(float)(1-Math.pow(2, -0.91));
				}
			}
			else if(CN!=null && CN.size()>0){
				slope=2*(float)(1-Math.pow(2, -0.91));
			}
		}
		return slope;
	}
	/**
	 * Any peak with CN exactly 2 gives the intercept directly as 2 to the power of its base; the
	 * first such peak wins.
	 */
	public float getIntercept() throws Exception 
	{
		if (CN.isEmpty())
		{
			intercept=0f;
		}
		else
		{
			List<Integer> result=Utils.findIndices(CN,Float.valueOf(2), Utils.CompareCondition.Equal);
			if(result!=null && result.size()>0)
			{
				//get y value for cn=2
				intercept=(float)Math.pow(2, base.get(result.get(0)));
			}
			else
			{
				// Otherwise the first peak is projected to CN 2 along the stored slope: base 1, CN
				// 4 and slope 1 give 2 - 1*(4/2 - 1) = 1. Without a prior getBestSlope or
				// setBestSlope the slope here is the initial -1.
				intercept=(float)Math.pow(2, base.get(0))-slope*(CN.get(0)/2-1);
			}
		}
		return intercept;
	}
	
	public void setBestSlope(float slope) {
		this.slope = slope;
	}
	public void setIntercept(float intercept) {
		this.intercept = intercept;
	}
	
	public List<Integer> getIndices() {
		return indices;
	}
	 
	public List<Float> getHeights() {
		return heights;
	}
	/**
	 * ind is a list position; an empty list or a position past the end throws, and a negative
	 * position reaches List.get, which throws IndexOutOfBoundsException.
	 */
	public float getHeightForIndex(int ind) throws Exception{
		float result=Float.NaN;
		if(heights==null || heights.size()==0){
			throw new Exception ("peak heights not assigned");
		}
		else if(ind >=heights.size()){
			throw new Exception ("invalid index for heights");
		}
		else{
			result=heights.get(ind);
		}			
		return result;
	}
	public void setHeights(List<Float> heights) {
		this.heights = heights;
	}
	public void setWidths(List<Float> widths) {
		this.widths = widths;
	}
	/**
	 * Finds the first peak whose position value equals ind and overwrites its width, returning
	 * false when no peak has that value. widths must already hold an entry there, since List.set
	 * does not append.
	 */
	public boolean setWidthForIndex(int ind, float val){
		int i=0;
		boolean result=false;
		while(i<indices.size() && indices.get(i)!=ind){
			i++;
		}
		if(i<=(indices.size()-1)){
			result=true;
			widths.set(i, val);
		}
		return result;
	}
	/**
	 * Same lookup by peak position value as setWidthForIndex, writing the height instead.
	 */
	public boolean setHeightForIndex(int ind, float val){
		int i=0;
		boolean result=false;
		while(i<indices.size() && indices.get(i)!=ind){
			i++;
		}
		if(i<=(indices.size()-1)){
			result=true;
			heights.set(i, val);
		}
		return result;
	}
	public int numPeaks(){
		return indices.size();
	}
	public List<Float> getBase() {
		return base;
	}
	public float getBaseForIndex(int ind) throws Exception{
		float result=Float.NaN;
		if(base==null || base.size()==0){
			throw new Exception ("peak base not assigned");
		}
		else if(ind >=base.size()){
			throw new Exception ("invalid index for base");
		}
		else{
			result=base.get(ind);
		}			
		return result;
	}
	
	public void setBase(List<Float> base) {
		this.base = base;
	}
	
	public List<Float> getWidth() {
		return widths;
	}
	/**
	 * Leaves CN, peakType, slope and intercept as they are.
	 */
	public void reset(){
		this.indices=null;
		this.heights=null;
		this.base=null;
		this.widths=null;
	}
	
	public List<Float> getCN() {
		return CN;
	}
	public float getCNForIndex(int ind) throws Exception{
		float result=Float.NaN;
		if(CN==null || CN.size()==0){
			throw new Exception ("peak CN not assigned");
		}
		else if(ind >=CN.size()){
			throw new Exception ("invalid index for CN");
		}
		else{
			result=CN.get(ind);
		}			
		return result;
	}
	
	/**
	 * A null or empty list is accepted as given; a non-empty list of the wrong length is reported
	 * on standard error and replaced by an empty list, so later CN lookups throw.
	 */
	public void setCN(List<Float> CN) {
		if(CN!=null && !CN.isEmpty() && CN.size()!=indices.size()){
			System.err.println("wrong length of CN");
			this.CN= new ArrayList<Float>();
		}
		else{
			this.CN=CN;
		}
	}
	/**
	 * Unlike the list overload, a wrong-length array leaves the current CN list unchanged; a
	 * matching array replaces it with a fresh list.
	 */
	public void setCN(float[] CN) {
		if(CN.length!=indices.size()){
			System.err.println("wrong length of CN");
		}
		else{
			this.CN = new ArrayList<Float>();
			for(int i=0;i<CN.length;i++){
				this.CN.add(CN[i]);
			}
		}
	}
	/**
	 * Returns the list position of the first largest height. The start value Float.MIN_VALUE is
	 * the smallest positive float, so heights of zero or below are never chosen, and an empty list
	 * or all non-positive heights give Integer.MIN_VALUE.
	 */
	public int getIndexOfHighest()    {    		
		int ind=Integer.MIN_VALUE;

		Float mpk=Float.MIN_VALUE;
		List<Float> pks=this.getHeights();

		for(int i=0;i<pks.size();i++){
			Float val=pks.get(i);
			if(val>mpk){
				ind=i;
				mpk=val;
			}
		}

		return ind;
	}
	
	/**
	 * @Description: Sort on CN
	 * @throws Exception 
	 */
	public void sortPeaksByCN() throws Exception
	{
	// Orders all rows by ascending CN. Each distinct CN value takes every position holding it at
	// once, in original order; later repeats of that value in sortedCN are skipped because the
	// first peak's index is already in newIndices. Example: CN [3,2,2] with indices [10,20,30]
	// gives indices [20,30,10].
	List<Float> sortedCN= new ArrayList<Float>();
	List<Integer>newIndices=new ArrayList<Integer>();
	List<Float>newHeights=new ArrayList<Float>();
	List<Float>newBase=new ArrayList<Float>();
	List<Float>newWidths=new ArrayList<Float>();
	List<Float>newCN=new ArrayList<Float>();
	
	for(int i=0;i<CN.size();i++)
	{
		sortedCN.add(CN.get(i));
	}
	
	Collections.sort(sortedCN);
	
	for(int i=0;i<sortedCN.size();i++)
	{
		List<Integer> ind=Utils.findIndices(CN, sortedCN.get(i),Utils.CompareCondition.Equal);
		int mainIndex=ind.get(0);//get index of the first
		
		// The skip test compares peak index values, so it relies on each peak having a distinct
		// index.
		if(!newIndices.contains(indices.get(mainIndex)))
		{
			newIndices.add(indices.get(mainIndex));
			newHeights.add(heights.get(mainIndex));
			newBase.add(base.get(mainIndex));
			newWidths.add(widths.get(mainIndex));
			newCN.add(CN.get(mainIndex));
			
			for(int j=1;j<ind.size();j++)
			{
				int iSort=ind.get(j);
				if(iSort!=mainIndex)
				{
					newIndices.add(indices.get(iSort));
					newHeights.add(heights.get(iSort));
					newBase.add(base.get(iSort));
					newWidths.add(widths.get(iSort));
					newCN.add(CN.get(iSort));
				}
			}
		}
	}
	
	// The fields are replaced only after the full pass, so an exception in the loop leaves the
	// object unchanged.
	CN=newCN;
	indices=newIndices;
	heights=newHeights;
	base=newBase;
	widths=newWidths;
	}
	
	
	
	/**
	 * @Description: Sort on Base
	 * @throws Exception 
	 */
	public void sortPeaksBybase() throws Exception
	{
	// Same grouping as sortPeaksByCN but keyed on ascending base; CN is carried along only when it
	// has entries, so an empty CN stays empty.
	List<Float> sortedPeaks= new ArrayList<Float>();
	List<Integer>newIndices=new ArrayList<Integer>();
	List<Float>newHeights=new ArrayList<Float>();
	List<Float>newBase=new ArrayList<Float>();
	List<Float>newWidths=new ArrayList<Float>();
	List<Float>newCN=new ArrayList<Float>();
	
	for(int i=0;i<base.size();i++)
	{
		sortedPeaks.add(base.get(i));
	}
	
	Collections.sort(sortedPeaks);
	
	for(int i=0;i<sortedPeaks.size();i++)
	{
		List<Integer> ind=Utils.findIndices(base, sortedPeaks.get(i),Utils.CompareCondition.Equal);
		int mainIndex=ind.get(0);//get index of the first
		
		if(!newIndices.contains(indices.get(mainIndex)))
		{
			newIndices.add(indices.get(mainIndex));
			newHeights.add(heights.get(mainIndex));
			if(!CN.isEmpty())
			{
			newCN.add(CN.get(mainIndex));
			}
			newWidths.add(widths.get(mainIndex));
			newBase.add(base.get(mainIndex));
			
			for(int j=1;j<ind.size();j++)
			{
				int iSort=ind.get(j);
				if(iSort!=mainIndex)
				{
					newIndices.add(indices.get(iSort));
					newHeights.add(heights.get(iSort));
					if(!CN.isEmpty())
					{
					newCN.add(CN.get(iSort));
					}
					newWidths.add(widths.get(iSort));
					newBase.add(base.get(iSort));
				}
			}
		}
	}
	
	CN=newCN;
	indices=newIndices;
	heights=newHeights;
	base=newBase;
	widths=newWidths;
	}
	
		
}
