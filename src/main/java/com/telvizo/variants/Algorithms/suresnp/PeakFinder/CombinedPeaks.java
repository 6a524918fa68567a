/*
 * Keeps a set of fitted peaks, an optional set of extra peaks marked as in flux, and an effective
 * set that all getters read. The effective set is either a copy of the fitted peaks or a merge of
 * both sets, and it is then reordered by ascending base. Getters and most setters call effective()
 * when the effective set is null or empty. A parallel type array marks each merged position as
 * fitted (0) or in flux (1). Setters push the same values to both the effective and the fitted
 * peaks.
 */
package com.telvizo.variants.Algorithms.suresnp.PeakFinder;

import com.telvizo.variants.common.Utils;
import com.telvizo.variants.common.math.GaussParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class represents the Combined Peaks.
 */

public class CombinedPeaks implements Serializable {
	private static final long serialVersionUID = 15423521216L;
	
	/**
	 * Held by reference, not copied, so the setters here also change the caller's Peaks object.
	 */
	private Peaks fittedPeaks = null;
	/**
	 * Private copy made by setPeaksInFlux; null until that method is called.
	 */
	private Peaks peaksInFlux = null;
	/**
	 * Replaced as a whole by effective(), effective(true) and both sort methods.
	 */
	private Peaks effectivePeaks = null;
	/**
	 * Only stored and returned; sortPeaksByBase returns its reordered fits instead of writing them
	 * here.
	 */
	private GaussParams[] gaussians = null;
	
	public GaussParams[] getGaussians() {
		return gaussians;
	}
	
	/**
	 * Laid out with fitted peaks first, then in-flux peaks, matching the merge order in
	 * effective(); neither sort method rewrites it.
	 */
	private int[] type = null; /* represents type of each peak: 0 means fitted, 1 means in flux */
	
	public CombinedPeaks (Peaks fittedPeaks) {
		this.fittedPeaks = fittedPeaks;
		this.effectivePeaks = deepCopy(fittedPeaks);
		
		// Default 0 entries mark every peak as fitted.
		type = new int[this.fittedPeaks.numPeaks()];
	}
	
	public CombinedPeaks (Peaks fittedPeaks, Peaks reruns) {
		this.fittedPeaks = fittedPeaks;
		setPeaksInFlux(reruns);
	}
	
	public void setPeaksInFlux (Peaks peaks) {
		// The copy keeps later changes to the caller's lists from reaching this set.
		peaksInFlux = deepCopy(peaks);
		int numFitted = fittedPeaks.numPeaks();
		int totalNum = numFitted + peaksInFlux.numPeaks();
		type = new int[totalNum];
		// Example: 3 fitted and 2 in-flux peaks give type [0,0,0,1,1].
		for (int i = numFitted; i < totalNum; ++i) {
			type[i] = 1;
		}
		// effective() merges only when effectivePeaks is null or empty, which holds when called
		// from the two-argument constructor; after the one-argument constructor it only re-sorts
		// the existing copy of the fitted peaks.
		effective();
	}
	
	public void setPeaksInFlux (Peaks peaks, boolean useFitted) {
		peaksInFlux = deepCopy(peaks);
		int numFitted = fittedPeaks.numPeaks();
		int totalNum = numFitted + peaksInFlux.numPeaks();
		type = new int[totalNum];
		for (int i = numFitted; i < totalNum; ++i) {
			type[i] = 1;
		}
		effective(useFitted);
	}
	
	public void effective (boolean useFitted) {
		// With useFitted true, the effective set becomes the in-flux peaks alone, unsorted and
		// with their own best slope; otherwise it falls back to the merge.
		if(useFitted && peaksInFlux != null)
			effectivePeaks = deepCopy(peaksInFlux);
		else
			effective();
	}
	
	/** 
	 * build the combined peaks from the fitted peaks and the peaks in flux,
	 * then sort them by base.
	 */
	public void effective () {
		// The merge runs only when no effective peaks exist yet; a non-empty set is kept and just
		// re-sorted below.
		if(effectivePeaks == null || effectivePeaks.numPeaks() == 0) {
			if(peaksInFlux == null || peaksInFlux.numPeaks() == 0) {
				effectivePeaks = deepCopy(fittedPeaks);
			} else {
				int numFitted = fittedPeaks.numPeaks();
				int numReruns = peaksInFlux.numPeaks();
				List<Float> base = new ArrayList<Float>();
				List<Integer> indices = new ArrayList<Integer>();
				List<Float> heights = new ArrayList<Float>();
				List<Float> width = new ArrayList<Float>();
				List<Float> cn = new ArrayList<Float>();
				//copy from fitted peaks
				base.addAll(fittedPeaks.getBase());
				indices.addAll(fittedPeaks.getIndices());
				heights.addAll(fittedPeaks.getHeights());
				width.addAll(fittedPeaks.getWidth());
				//copy from reruns peaks
				base.addAll(peaksInFlux.getBase());
				indices.addAll(peaksInFlux.getIndices());
				heights.addAll(peaksInFlux.getHeights());
				width.addAll(peaksInFlux.getWidth());
				//copy CN field from fitted
				if((fittedPeaks.getCN() == null || fittedPeaks.getCN().size() == 0) && numFitted != 0){
					for (int i = 0; i < numFitted; i++) {
						cn.add(-1f);
					}
				}else{
					cn.addAll(fittedPeaks.getCN());
				}
				//copy CN field from reruns again
				if((peaksInFlux.getCN() == null || peaksInFlux.getCN().size() == 0 ) && numReruns != 0){
					for (int i = 0; i < numReruns; i++) {
						cn.add(-1f);
					}
				}else{
					cn.addAll(peaksInFlux.getCN());
				}
				// The merged Peaks gets no best slope here; sortPeaksBybase sets it from the
				// fitted peaks.
				Peaks combinedPeaks = new Peaks(indices, heights, base, width);
				combinedPeaks.setCN(cn);
				this.effectivePeaks = combinedPeaks;
			}
		}
		// A failing sort is printed and swallowed, which leaves effectivePeaks merged but
		// unsorted, because the sorted set is assigned only at the end.
		try {
			this.sortPeaksBybase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/* sort by base and set effectivePeaks as sorted peaks */
	public void sortPeaksBybase() throws Exception {
		List<Float> cn = new ArrayList<Float>();
		List<Integer> indices = new ArrayList<Integer>();
		List<Float> heights = new ArrayList<Float>();
		List<Float> base = new ArrayList<Float>();
		List<Float> width = new ArrayList<Float>();
		List<Float> newBases = new ArrayList<Float>();
		int[] tempType = new int[type.length];
		List<Float> bases = this.effectivePeaks.getBase();
		List<Float> ccn = this.effectivePeaks.getCN();
		List<Integer> temp_indices = this.effectivePeaks.getIndices();
		List<Float> temp_heights = this.effectivePeaks.getHeights();
		List<Float> temp_width = this.effectivePeaks.getWidth();
		for(int j=0;j<bases.size();j++) 
			base.add(bases.get(j));
		Collections.sort(base); /* sort the temporary copy, not the original one */
		for(int i=0;i<base.size();i++) {
			// These are all positions that hold this base value; the first one leads the group.
			List <Integer> sameBaseIndices  = Utils.findIndices(bases, base.get(i), Utils.CompareCondition.Equal); /* return values from bases = this.effectivePeaks.getBase() */
			int val = sameBaseIndices.get(0);
			// Skips a group whose leader's index is already in the output, which happens for
			// repeats of a shared base. Example: bases [30,10,30] sort to [10,30,30]. The first 30
			// appends peaks 0 and 2, and the second 30 adds nothing, so the order is 1,0,2.
			if(!indices.contains(temp_indices.get(val))) {
				tempType[i] = this.type[val];
				indices.add(temp_indices.get(val));
				heights.add(temp_heights.get(val));
				if(cn!=null && !ccn.isEmpty())
					cn.add(ccn.get(val));
				width.add(temp_width.get(val));
				newBases.add(bases.get(val));
				for(int p=1;p<sameBaseIndices.size();p++) {
					int next = sameBaseIndices.get(p);
					if(next != val) {
						indices.add(temp_indices.get(next));
						heights.add(temp_heights.get(next));
						if(!ccn.isEmpty())
							cn.add(ccn.get(next));
						width.add(temp_width.get(next));
						newBases.add(bases.get(next));
						tempType[indices.size() - 1] = this.type[next]; 
					}
				}
			}
		}
		Peaks sortedPeaks = new Peaks(indices, heights, newBases, width);
		// The best slope comes from the fitted peaks, whatever slope the effective set carried.
		sortedPeaks.setBestSlope(getBestSlope());
		sortedPeaks.setCN(cn);
		this.effectivePeaks = sortedPeaks;
	}	
	
	/**
	 * returns whether the given peak offset is in flux or not
	 */
	public boolean isInFlux (int offset) {
		// offset indexes the type array, so it must be below the fitted plus in-flux count, or an
		// ArrayIndexOutOfBoundsException is thrown.
		if (type[offset] == 1)
			return true;
		return false;
	}
	
	/**
	 * Builds new lists element by element, so later changes to the source lists do not show up in
	 * the copy. CN is copied only for positions below both numPeaks and the CN size, and a null CN
	 * becomes an empty list.
	 */
	private Peaks deepCopy (Peaks peaks) {
		List<Integer> indices = new ArrayList<Integer>();
		List<Float> heights = new ArrayList<Float>();
		List<Float> base = new ArrayList<Float>();
		List<Float> width = new ArrayList<Float>();
		List<Float> cn = new ArrayList<Float>();
		for (int i = 0; i < peaks.numPeaks(); ++i) { 
			indices.add(peaks.getIndices().get(i));
			heights.add(peaks.getHeights().get(i));
			base.add(peaks.getBase().get(i));
			width.add(peaks.getWidth().get(i));
			if(peaks.getCN() == null){
				continue;
			}else{
				if(i < peaks.getCN().size()){
					cn.add(peaks.getCN().get(i));
				}
			}
		}
		Peaks newPeaks = new Peaks(indices, heights, base, width);
		newPeaks.setBestSlope(peaks.getBestSlope());
		newPeaks.setCN(cn);
		return newPeaks;
	}
	
	public float getBestSlope() {
		return fittedPeaks.getBestSlope();
	}
	
	/**
	 * With useFitted true this returns the effective set's slope, building that set first if
	 * needed; false returns the fitted peaks' slope.
	 */
	public float getBestSlope (boolean useFitted) {
		if(useFitted) {
			if(this.effectivePeaks == null || this.effectivePeaks.numPeaks() == 0) {
				this.effective();
			}
			return effectivePeaks.getBestSlope();
		} else {
			return fittedPeaks.getBestSlope();
		}
	}
	
	public List<Float> getBase() {
		// If the fitted and in-flux peaks are all empty, the rebuilt set stays empty, so this
		// rebuild repeats on every call.
		if(this.effectivePeaks == null || this.effectivePeaks.numPeaks() == 0) {
			this.effective();
		}
		return effectivePeaks.getBase();
	}
	
	public float getBaseForIndex (int val) throws Exception {
		if(effectivePeaks == null || effectivePeaks.numPeaks() == 0) {
			this.effective();
		}
		return effectivePeaks.getBaseForIndex(val);
	}
	
	public List<Float> getCN() {
		if(this.effectivePeaks == null || this.effectivePeaks.numPeaks() == 0) {
			this.effective();
		}
		return effectivePeaks.getCN();
	}
	
	public List<Float> getHeights() {
		if(this.effectivePeaks == null || this.effectivePeaks.numPeaks() == 0) {
			this.effective();
		}
		return effectivePeaks.getHeights();
	}
	
	public int getIndexOfHighest() {
		if(this.effectivePeaks == null || this.effectivePeaks.numPeaks() == 0) {
			this.effective();
		}
		return effectivePeaks.getIndexOfHighest();
	}
	
	public List<Integer> getIndices() {
		if(this.effectivePeaks == null || this.effectivePeaks.numPeaks() == 0) {
			this.effective();
		}
		return effectivePeaks.getIndices();
	}
	
	public float getIntercept() throws Exception {
		if(this.effectivePeaks == null || this.effectivePeaks.numPeaks() == 0) {
			this.effective();
		}
		return effectivePeaks.getIntercept();
	}	
	
	public List<Float> getWidth() {
		if(this.effectivePeaks == null || this.effectivePeaks.numPeaks() == 0) {
			this.effective();
		}
		return effectivePeaks.getWidth();
	}
	
	public int numPeaks() {
		if(effectivePeaks == null || effectivePeaks.numPeaks() == 0) {
			effective();
		}
		return effectivePeaks.numPeaks();
	}
	
	public void setBestSlope (float slope) {
		// Both constructors assign effectivePeaks, so no lazy build is done here.
		this.effectivePeaks.setBestSlope(slope);
		this.fittedPeaks.setBestSlope(slope);
	}
	
	public void setCN(float[] cn) {
		if(this.effectivePeaks == null || this.effectivePeaks.numPeaks() == 0) {
			this.effective();
		}
		// The same array goes to both sets, even when the effective set also holds in-flux peaks
		// and so is longer than the fitted one.
		effectivePeaks.setCN(cn);
		this.fittedPeaks.setCN(cn);
	}
	
	public void setCN(List<Float> cn) {
		if(this.effectivePeaks == null || this.effectivePeaks.numPeaks() == 0) {
			this.effective();
		}
		effectivePeaks.setCN(cn);
		this.fittedPeaks.setCN(cn);
	}
	
	public void setHeights(List<Float> heights) {
		if(this.effectivePeaks == null || this.effectivePeaks.numPeaks() == 0) {
			this.effective();
		}
		effectivePeaks.setHeights(heights);
		this.fittedPeaks.setHeights(heights);
	}	
	
	public void setWidths(List<Float> width) {
		if(this.effectivePeaks == null || this.effectivePeaks.numPeaks() == 0) {
			this.effective();
		}
		effectivePeaks.setWidths(width);
		this.fittedPeaks.setWidths(width);
	}
	
	public void setBase(List<Float> base) {
		effectivePeaks.setBase(base);
		this.fittedPeaks.setBase(base);
	}
	
	public void setBase(List<Float> base, boolean toRecalc) {
		if(this.effectivePeaks == null || this.effectivePeaks.numPeaks() == 0) {
			this.effective();
		}
		effectivePeaks.setBase(base);
		this.fittedPeaks.setBase(base);	
	}
	
	/**
	 * 
	 * sort peaks according to the bases order...
	 * CAN also include the cn if valid/interested 
	 * @param gParams - include only the corresponding values
	 * @throws Exception
	 */
	public GaussParams[] sortPeaksByBase(GaussParams[] gParams) throws Exception {
		// Uses the same grouping as sortPeaksBybase, and also collects the matching Gaussian fits
		// into a new array that it returns.
		List<Float> cn = new ArrayList<Float>();
		List<Integer> indices = new ArrayList<Integer>();
		List<Float> heights = new ArrayList<Float>();
		List<Float> base = new ArrayList<Float>();
		List<Float> width = new ArrayList<Float>();
		List<Float> newBases = new ArrayList<Float>();
		List<GaussParams> gpp = new ArrayList<GaussParams>();
		int[] tempType = new int[type.length];
		List<Float> bases = this.effectivePeaks.getBase();
		List<Float> ccn = this.effectivePeaks.getCN();
		List<Integer> temp_indices = this.effectivePeaks.getIndices();
		List<Float> temp_heights = this.effectivePeaks.getHeights();
		List<Float> temp_width = this.effectivePeaks.getWidth();
		for(int j=0;j<bases.size();j++) 
			base.add(bases.get(j));
		// The means are kept in their original order for lookup, while a sorted copy pairs the
		// k-th smallest mean with the k-th smallest base.
		float[] means = new float[gParams.length];
		for(int ii=0;ii < gParams.length;ii++) {
			means[ii] = gParams[ii].getMean();
		}
		float[] computedMeans = new float[means.length];
		System.arraycopy(means, 0, computedMeans, 0, computedMeans.length);
		Collections.sort(base);
		Arrays.sort(computedMeans); /* assuming corresponding order */

		for(int k=0;k<base.size();k++) {
			List <Integer> sameBaseIndices  = Utils.findIndices(bases, base.get(k), Utils.CompareCondition.Equal); /* return values from bases = this.effectivePeaks.getBase() */
			int val = sameBaseIndices.get(0);
			if(!indices.contains(temp_indices.get(val))) {
				tempType[k] = this.type[val];
				indices.add(temp_indices.get(val));
				heights.add(temp_heights.get(val));
				if(cn!=null && !ccn.isEmpty())
					cn.add(ccn.get(val));
				// A group leader adds the fit at its own position, but only when it is a fitted
				// peak and a fit exists at that position.
				if(val < gParams.length && type[val] == 0)
					gpp.add(gParams[val]);
				width.add(temp_width.get(val));
				newBases.add(bases.get(val));
				for(int p=1;p<sameBaseIndices.size();p++) {
					int next = sameBaseIndices.get(p);
					if(next != val) {
						indices.add(temp_indices.get(next));
						heights.add(temp_heights.get(next));
						if(!ccn.isEmpty())
							cn.add(ccn.get(next));
						width.add(temp_width.get(next));
						newBases.add(bases.get(next));
						tempType[indices.size() - 1] = this.type[next]; 
						// Further peaks that share the base take the fit whose mean equals the
						// k-th smallest mean, skipping fits already collected. The returned array
						// can therefore be shorter than the peak list.
						if(k < gParams.length) {
							List<Integer> temp = Utils.findIndices(means, computedMeans[k], Utils.CompareCondition.Equal);
							if(temp != null && temp.size() != 0)
								if(!gpp.contains(gParams[temp.get(0)]))
									gpp.add(gParams[temp.get(0)]);
						}
					}
				}
			}
		}
		Peaks sortedPeaks = new Peaks(indices, heights, newBases, width);
		sortedPeaks.setBestSlope(getBestSlope());
		sortedPeaks.setCN(cn);
		this.effectivePeaks = sortedPeaks;
		GaussParams[] tempgp = new GaussParams[gpp.size()];
		tempgp = gpp.toArray(tempgp);
		return tempgp;
	}

	/**
	 * set gaussian fit variables		
	 * @param gps
	 */
	public void setGaussians(GaussParams[] gps) {
		// Stored by reference, so getGaussians returns this same array.
		gaussians = gps;
	}
}
