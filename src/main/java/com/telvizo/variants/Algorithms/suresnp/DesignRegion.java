/*
 * Extends Region with per-position arrays (logratio, altLr, refLr) sized end-start+1, a
 * copy-number array with a summary value, and overlap bookkeeping. split_start and split_end hold
 * the span shared with another region, and overlap_start and overlap_end hold the span shared with
 * a VCF entry. overlapsNext is set by callers such as RegionsParser. The intersect methods measure
 * an overlap and also store its bounds, so calling them changes this object. getIntersectStatus
 * places a VCF entry before, after or across this region, or on another chromosome, and reports
 * the result as an integer code.
 */
package com.telvizo.variants.Algorithms.suresnp;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.variants.common.Utils;

public class DesignRegion extends Region implements Cloneable{

	private int overlapsNext = 0;
	private boolean isSplit = false;
	private boolean filtered = false;
	private float[] CN=null;
	public float[] getCN() {
		return CN;
	}
	public void setCN(float[] cN) {
		CN = cN;
	}
	
	
	
	@Override
	public float getAvgCN() {
		return avgCN;
	}
	/**
	 * Keeps the array and sets the inherited avgCN from it through Utils.calcMedianfloatArray, so
	 * getAvgCN reflects the latest array passed here.
	 */
	public void setAvgCN(float[] cN) {
		CN = cN;
		this.avgCN=Utils.calcMedianfloatArray(cN);
	}
	public boolean isFiltered() {
		return filtered;
	}
	public void setFiltered(boolean filtered) {
		this.filtered = filtered;
	}

	float[] logratio=null;
	float[] altLr=null;
	float[] refLr=null;
	int size=0;
	private int overlap_start=0; 
	private int overlap_end=0; 
	
	private int split_start=0; 
	private int split_end=0; 
	
	/**
	 * Allocates a zero-filled array of length size when the array is null or empty; with size 0 it
	 * stays empty. The same applies to getAltLr and getRefLr.
	 */
	public float[] getLogratio() {
		if(logratio==null || logratio.length==0)
			logratio=new float[size];
		return logratio;
	}
	public void setLogratio(float[] logratio) {
		this.logratio = logratio;
	}
	public float[] getAltLr() {
		if(altLr==null || altLr.length==0)
			altLr=new float[size];
		return altLr;
	}
	public void setAltLr(float[] altLr) {
		this.altLr = altLr;
	}
	public float[] getRefLr() {
		if(refLr==null || refLr.length==0)
			refLr=new float[size];
		return refLr;
	}
	public void setRefLr(float[] refLr) {
		this.refLr = refLr;
	}
	@Override
	public int size() {

		return size; 
	}
	public boolean isSplit() {
		return isSplit;
	}
	public void setSplit(boolean isSplit) {
		this.isSplit = isSplit;
	}
	public int getOverlap_start() {
		return overlap_start;
	}
	public void setOverlap_start(int overlap_start) {
		this.overlap_start = overlap_start;
	}
	public int getOverlap_end() {
		return overlap_end;
	}
	public void setOverlap_end(int overlap_end) {
		this.overlap_end = overlap_end;
	}
	
	public int getOverlapsNext() {
		return overlapsNext;
	}
	public void setOverlapsNext(int overlaps) {
		this.overlapsNext = overlaps;
	}
	/**
	 * Leaves chr, the coordinates and size at their defaults, so the array getters hand out empty
	 * arrays.
	 */
	public DesignRegion( RegionType regionType) {
		super();
		this.regionType = regionType;

	}
	public DesignRegion( RegionType regionType,String chr,int split_start,int endPos) {
		super();
		this.regionType = regionType;
		this.setChr(chr);
		this.setStart(split_start);
		this.setEnd(endPos);
		this.split_start =split_start;
		// Taken from super.end after setEnd. Size counts both ends: for start 100 and end 149, the
		// three arrays hold 50 entries.
		this.split_end = super.end;
		this.isSplit = false;
		this.size = this.end-this.start+1;
		this.logratio=new float[ this.size];
		this.altLr=new float[ this.size ];
		this.refLr=new float[ this.size ];

	}
	
	/**
	 * Split bounds are reset to this region's own start and end rather than copied from b. Overlap
	 * fields, overlapsNext, filtered and CN keep their defaults. The three arrays are copied
	 * element by element, so changes to the copy leave b untouched. Reading them through b's
	 * getters can allocate arrays in b if b's are null or empty.
	 */
	public DesignRegion( DesignRegion b) {
		super();
		this.regionType = b.regionType;
		this.setChr(b.getChr());
		this.setStart(b.getStart());
		this.setEnd(b.getEnd());		
		this.split_start =this.start;
		this.split_end = this.end;
		this.isSplit = b.isSplit();
		this.size = this.end-this.start+1;
		float[] f1= b.getLogratio();
		this. logratio=new float[ f1.length];
		System.arraycopy(f1, 0, logratio,0, logratio.length);
		float[] f2= b.getAltLr();
		this.altLr=new float[f2.length ];
		System.arraycopy(f2, 0, this.altLr,0, this.altLr.length);
		float[] f3= b.getRefLr();
		this.refLr=new float[ f3.length ];
		System.arraycopy(f3, 0, this.refLr,0, this.refLr.length);

	}

	public DesignRegion( RegionType regionType,String chr,int split_start,int split_end,int clusterId) {
		// Array sizes are computed after the Region constructor has set start and end.
		super(chr,split_start,split_end,clusterId );
		this.regionType = regionType;
		this.size = this.end-this.start+1;
		this.logratio=new float[ this.size];
		this.altLr=new float[ this.size ];
		this.refLr=new float[ this.size ];
		this.split_start =split_start;
		this.split_end = split_end;
		this.isSplit = false;

	}
	
	public DesignRegion( RegionType regionType,String chr,int split_start,int split_end,float avgLogRatio,int clusterId) {
		super(chr,split_start,split_end,avgLogRatio,clusterId );
		this.regionType = regionType;
		this.size = this.end-this.start+1;
		this.logratio=new float[ this.size];
		this.altLr=new float[ this.size ];
		this.refLr=new float[ this.size ];
		this.split_start =split_start;
		this.split_end = split_end;
		this.isSplit = false;

	}
	
	
	public DesignRegion( RegionType regionType,String chr,int split_start,int split_end,float avgLogRatio,float avgCopyNumber) {
		super(chr,split_start,split_end,avgLogRatio,avgCopyNumber );
		this.regionType = regionType;
		this.size = this.end-this.start+1;
		this.logratio=new float[ this.size];
		this.altLr=new float[ this.size ];
		this.refLr=new float[ this.size ];
		this.split_start =split_start;
		this.split_end = split_end;
		this.isSplit = false;

	}

	/**
	 * Coordinates come from the Region constructor that takes current_region and dataPoint, and
	 * the arrays are sized from the resulting start and end.
	 */
	public DesignRegion(RegionType regionType,	Region current_region, int split_start, int split_end, int dataPoint, String chr) {
		super(current_region,split_start,split_end,dataPoint,chr);
		this.regionType = regionType;
		this.size = this.end-this.start+1;
		logratio=new float[size];
		altLr=new float[size];
		refLr=new float[size];
		this.split_start =split_start;
		this.split_end = split_end;
		this.isSplit = false;

	}
	/**
	 * On overlap it stores the shared span and marks the region as split. The length is end minus
	 * start, without +1: this 100-200 against 150-300 stores 150..200 and returns 50, and a single
	 * shared position returns 0. Without overlap, nothing is changed.
	 */
	@Override
	public int getIntersect(Region region)
	{
		if(this.intersects(region))
		{
			this.split_start=Math.max( region.getStart(),super.getStart());
			this.split_end=Math.min( super.getEnd(), region.getEnd());
			this.isSplit = true;
			return this.split_end-this.split_start;
		}

		return 0;		
	}
	public int getSplit_start() {
		return split_start;
	}
	public void setSplit_start(int split_start) {
		this.split_start = split_start;
	}
	public int getSplit_end() {
		return split_end;
	}
	public void setSplit_end(int split_end) {
		this.split_end = split_end;
	}
	
	/**
	 * Like the Region overload, but it stores the span in overlap_start and overlap_end and does
	 * not mark a split. For region 100-200 and a VCF entry at 180-190, it returns 10.
	 */
	public int getIntersect(VcfEntry vcf)
	{
		if(this.intersects(vcf))
		{	
			this.overlap_start = Math.max(vcf.getStart(), super.getStart());
			this.overlap_end = Math.min(super.getEnd(), vcf.getEnd() );
			return Math.min(super.getEnd(), vcf.getEnd() ) - Math.max(vcf.getStart(), super.getStart());
		}

		return 0;		
	}
	
	  /*
     * Compare vcf entry to Region, return status as below:
     *  -4 vcf is on a later chromosome, or the chromosomes can't be compared
     *  -3 vcf is null,
     *  -2 this region is after vcf,
     *  -1 vcf is past this region
     *   0 means they intersect 
     */
    
    public int getIntersectStatus(VcfEntry vcf)
	{
    	if(vcf == null ) return -3;
    	int chromStartPos = vcf.getStart();
    	int chromEndPos = vcf.getEnd();
    	// On different chromosomes, the order comes from Utils.ChrAsInt; a name it cannot convert
    	// gives -4.
    	if(!this.chr.equalsIgnoreCase(vcf.getChromosomeNameOri()))
    	{
    		try {
				if(Utils.ChrAsInt(this.chr)>Utils.ChrAsInt(vcf.getChromosomeNameOri()))
    			{
    				return -2;// this probe is after vcf
    			}
    			else
    			{
    				return -4;
    			}
			} catch (Exception e) {
				return -4;
			}
    		
    	}
    	if(this.start>chromEndPos)
    	{
    		return -2;// this probe is after vcf
    	}
    	if(this.end < chromStartPos)
    	{
    		return -1; // vcf is passed this region 
    	}
    	
		
			// The overlap bounds are written only on the intersecting path, so for other codes
			// they keep their last values.
			this.overlap_start = Math.max(chromStartPos, super.getStart());
			this.overlap_end = Math.min(super.getEnd(), chromEndPos );
			
			return 0; // intersect
	}
    
  
    /**
     * Position and chromosome tests use the given temp_start, temp_end and chr instead of this
     * region's fields, while the stored overlap bounds are still clipped to this region's own
     * start and end.
     */
    public int getIntersectStatus(VcfEntry vcf,int temp_start,int temp_end,String chr)
	{
    	if(vcf == null ) return -3;
    	int chromStartPos = vcf.getStart();
    	int chromEndPos = vcf.getEnd();
    	if(!chr.equalsIgnoreCase(vcf.getChromosomeNameOri()))
    	{
    		try {
				if(Utils.ChrAsInt(chr)>Utils.ChrAsInt(vcf.getChromosomeNameOri()))
    			{
    				return -2;// this probe is after vcf
    			}
    			else
    			{
    				return -4;
    			}
			} catch (Exception e) {
				return -4;
			}
    		
    	}
    	if(temp_start>chromEndPos)
    	{
    		return -2;// this probe is after vcf
    	}
    	if(temp_end < chromStartPos)
    	{
    		return -1; // vcf is passed this region 
    	}
    	
		
			this.overlap_start = Math.max(chromStartPos, super.getStart());
			this.overlap_end = Math.min(super.getEnd(), chromEndPos );
			
			return 0; // intersect
	}
    
	/**
	 * Goes through the copy constructor instead of Object.clone, so the copy has the limits
	 * described there.
	 */
	@Override
	public DesignRegion clone()
	{
		return new DesignRegion(this);

	}
	
	public static void main(String args[])
	{
		
	}

}
