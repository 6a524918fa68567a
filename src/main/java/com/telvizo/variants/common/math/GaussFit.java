/*
 * Fits a sum of weighted Gaussian components to a sampled curve given as x positions and y values.
 * fit takes the median spacing of x as a step size and asks getIntialCGH for starting means,
 * widths and heights built from caller-supplied peak positions; MergePeaks reduces them when there
 * are too many. SteepestDescent then refines them over several rounds. Afterwards fit drops weak
 * components, re-fits strongly overlapping neighbours against residual parts of the curve, and
 * validates the result with CheckParams, falling back to the starting estimate when needed.
 * Diagnose then writes plot files; currPeaks holds the peak set chosen by the latest getIntialCGH
 * call.
 */
package com.telvizo.variants.common.math;

import com.telvizo.variants.Algorithms.suresnp.PeakFinder.CombinedPeaks;
import com.telvizo.variants.Algorithms.suresnp.PeakFinder.Peaks;
import com.telvizo.variants.common.Utils;
import com.telvizo.variants.common.Utils.CompareCondition;
import com.telvizo.variants.common.Utils.JoinCondition;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class GaussFit 
{
	private static Logger objLogger = Logger.getLogger(GaussFit.class.getName());
	/**
	 * Default iteration limit; both constructors overwrite it, and it is handed to every
	 * SteepestDescent that fit creates.
	 */
	private int maxIter = 10000;
	/**
	 * Per-parameter step sizes for SteepestDescent; the one-argument constructor replaces them
	 * with a set whose third value is 0.01 rather than 0.02.
	 */
	private float[] stepsizes = {0.01F,0.005F,0.02F}; 
    private float noise = 1e-05F;
    /**
     * Null until getIntialCGH runs, then replaced on every fit call with the (possibly merged)
     * peak set used for the starting estimate.
     */
    private CombinedPeaks currPeaks = null;
    public GaussFit(int maxIter)
    {
    	this.maxIter = maxIter;
    	this.stepsizes = new float[] {0.01F,0.005F,0.01F};
    	this.noise = 1e-05F;
		this.currPeaks = null;
    }
    /**
     * The caller's stepsizes array is stored by reference, so later changes to it reach every
     * SteepestDescent created afterwards.
     */
    public GaussFit (int maxIter,float[] stepsizes)
    {
    	this.maxIter = maxIter;
    	this.stepsizes = stepsizes;
		this.noise = 1e-05F;
		this.currPeaks = null;
    }
    /**
     * Stores the value as given, with no range check.
     */
    public void setNoise(float noisePercent)
    {
    	this.noise = noisePercent;
    }
	/**
	 * Builds one starting GaussParams per peak from peak x-positions. Height is y at the first
	 * sample at or above the peak. Width comes from the half-height crossings on either side,
	 * bounded by the midpoint to each neighbouring peak, then converted from samples to x units.
	 * If there are more peaks than iFittingPeaks, MergePeaks combines them first. Peak values must
	 * match x samples exactly, because the index lookup takes the first exact match.
	 */
	private GaussParams[] getIntialCGH(float x[],float[] y, int iFittingPeaks,List<Float> peaks,float stepsize) throws Exception
	{
		//peaks is taken as input
		int noPeaks= peaks.size();
		// Widths kept as raw sample counts, because MergePeaks expects unscaled widths and applies
		// the stepsize scaling itself.
		List<Float> sampleWidths = new ArrayList<Float>();
		 // Sorts the caller's list in place; the neighbour-midpoint bounds below rely on ascending
		 // order.
		 Collections.sort(peaks); 
		//initialize CGH initial parameters		
		List<Float>  initialWidths= new ArrayList<Float>();		
		List<Float> initialHeights = new ArrayList<Float> ();		 
		for(int i =0;i<noPeaks;i++)			
		{					
			// Placeholders only: the width is replaced once the half-height crossings are known,
			// and the height is replaced from y.
			initialWidths.add(new Float(peaks.get(i)));
			initialHeights.add(new Float(1));			
		}
		
		List<Integer>  initialPositions= new ArrayList<Integer>();		 
		//initial Heights
		for(int i =0;i<noPeaks;i++)
		{			
			List<Integer> peakMaxPos = new ArrayList<Integer> ();
			List<Float> peakMaxVal = new ArrayList<Float> ();

			int closestElement =0;
			int startingPos = 0;
			
			// Height is y at the first index whose x is greater than or equal to the peak
			// position.
			initialHeights.set(i,y[Utils.findIndices(x,(float)peaks.get(i), CompareCondition.GreaterEqualTo).get(0)]);						
			//initialising the positions
			float currentPeakPos = peaks.get(i);
			// The first peak has no left neighbour, so the left crossing is searched over the
			// whole curve left of the peak, falling back to index 0.
			if (i == 0) 
        	{
            	List<Integer> tempIntList;
         		// Indices where y is below half the height AND x is left of the peak; the last of
         		// them is the crossing nearest the peak.
         		tempIntList =  Utils.findIndices(y, x, new Float (0.5) * initialHeights.get(i), CompareCondition.Lesser,currentPeakPos, CompareCondition.Lesser,JoinCondition.AND);
            	
         		if (tempIntList == null || tempIntList.size()==0){
            		tempIntList =  new ArrayList<Integer>();
            		tempIntList.add(0);
            	}
            	
                startingPos = tempIntList.get(tempIntList.size() - 1);
            }
            else {
            	// Later peaks search only between the midpoint to the previous peak and the peak
            	// itself; for peaks at 1.0 and 2.0 that is x in (1.5, 2.0).
            	float WdMidpoint =  new Float (0.5) * (peaks.get(i - 1) + peaks.get(i));
            	List<Integer> tempBoundedIntList = Utils.findIndices(x, x, currentPeakPos, CompareCondition.Lesser,WdMidpoint, CompareCondition.Greater,JoinCondition.AND);
            	
            	if (tempBoundedIntList != null && tempBoundedIntList.size()!=0) {
            		// Keeps the bounded indices whose y is below half height; the last one is the
            		// crossing nearest the peak.
            		List<Integer>tempBoundListLowerpos = Utils.findIndices(y, new Float (0.5) * initialHeights.get(i), tempBoundedIntList, CompareCondition.Lesser);
                    if (tempBoundListLowerpos!=null && tempBoundListLowerpos.size()!=0) {
                        startingPos = tempBoundListLowerpos.get(tempBoundListLowerpos.size() - 1);
                    } else {
                        // With no crossing inside the bound, the first sample past the midpoint
                        // serves as the left edge.
                        startingPos = Utils.findIndices(x, WdMidpoint, CompareCondition.Greater).get(0);
                    }
            	} else {
            		startingPos = Utils.findIndices(x, WdMidpoint, CompareCondition.Greater).get(0);
            	}
            }

            // last half_ height position
            int endingPos =0;
            // The last peak mirrors the first: it searches right of the peak over the rest of the
            // curve and takes the first crossing, else the final index.
            if (i == noPeaks - 1) {
            	List<Integer> tempIntList = Utils.findIndices(y, x, new Float (0.5) * initialHeights.get(i), CompareCondition.Lesser,currentPeakPos, CompareCondition.Greater,JoinCondition.AND);
            	
            	if (tempIntList == null || tempIntList.size()==0){
            		tempIntList =  new ArrayList<Integer>();
            		tempIntList.add(x.length-1);
            	}
                endingPos = tempIntList.get(0);
            }
            else {
            	// Right edge is bounded by the midpoint to the next peak, and the first qualifying
            	// index is taken.
            	float WdMidpoint =  new Float (0.5) * (peaks.get(i) + peaks.get(i + 1));
            	List<Integer> tempBoundedIntList = Utils.findIndices(x, x, currentPeakPos, CompareCondition.Greater,WdMidpoint, CompareCondition.Lesser,JoinCondition.AND);
            	if (tempBoundedIntList!=null && tempBoundedIntList.size()!= 0) {
            		List<Integer> tempBoundListLowerpos = Utils.findIndices(y, new Float (0.5) * initialHeights.get(i), tempBoundedIntList, CompareCondition.Lesser);
                    if (tempBoundListLowerpos!=null && tempBoundListLowerpos.size()!=0) {
                        endingPos = tempBoundListLowerpos.get(0);
                    } else {
                        endingPos = Utils.findIndices(x, WdMidpoint, CompareCondition.Greater).get(0);
                    }
            	} else {
            		endingPos = Utils.findIndices(x, WdMidpoint, CompareCondition.Greater).get(0);
            	}
            }

            // Inclusive width in samples; edges at 20 and 30 give 11.
            sampleWidths.add(new Float(endingPos - startingPos + 1));
            // Converts the sample width to x units: 11 samples at stepsize 0.01 gives 0.11 / 2.32
            // ≈ 0.047.
            initialWidths.set(i, (new Float(endingPos - startingPos + 1) * stepsize) / new Float(2.32));	       
            
        }       
				
		//normalize peaks
		float totalSum=0;
		// Heights are normalised to sum to one for the unmerged set; a height of 0.6 out of a
		// total of 1.2 becomes 0.5.
		for(float initialValue : initialHeights)
			totalSum=totalSum+initialValue;
			
        List<Float> Heights=Utils.scalarDivide(initialHeights,totalSum);
				
		//update peaks with indices
		for(int i =0;i<peaks.size();i++)
			initialPositions.add(Utils.findIndices(x,peaks.get(i),CompareCondition.Equal).get(0));
			
		Peaks pks= new Peaks(initialPositions,Heights, peaks, initialWidths);

		CombinedPeaks combinedPeaks = new CombinedPeaks(pks);
		// Merging gets the raw heights and sample widths, not the scaled ones, because MergePeaks
		// rescales its own result.
		if (combinedPeaks.numPeaks() > iFittingPeaks)
		{
			combinedPeaks = MergePeaks(new CombinedPeaks(new Peaks(initialPositions, initialHeights, peaks, sampleWidths)),x,y,iFittingPeaks,stepsize);
		}
		//record currPeaks
		currPeaks = combinedPeaks;
		int peaksize = combinedPeaks.numPeaks();
		List<Float> initMean = combinedPeaks.getBase();
		List<Float> initSD = combinedPeaks.getWidth();
		List<Float> initCoeff = combinedPeaks.getHeights();
		// Every mean must have a width and a height; a mismatch is reported as an exception rather
		// than truncated.
		if ((initCoeff.size() == peaksize) && (initSD.size() == peaksize)) 
		{
		    GaussParams[] initp = new GaussParams[peaksize];
		    for (int i = 0; (i < peaksize); i++)
		    {
		        // GaussParams takes mean, sigma and coefficient in that order; the mean is the
		        // peak's x-position.
		        initp[i] = new GaussParams((float)initMean.get(i), (float)initSD.get(i), (float)initCoeff.get(i));
		    }
		    return initp;
		}
		else {
		    throw new Exception("unequal sizes of params");
		}
	}

 	/**
 	 * Merges close neighbouring peaks until at most maxPeaks remain. Each round measures index
 	 * gaps between peaks and a ratio of a y-minimum to the larger of two neighbouring heights. It
 	 * picks a pair whose ratio exceeds 0.5 and whose gap is below the corresponding width. The
 	 * shorter peak of the pair is dropped, and the survivor moves to the midpoint index with a
 	 * widened width. Widths and heights are then scaled as in MergePeaks.
 	 */
 	private Peaks KillPeaks(Peaks pks, float[] x, float[] y, int maxPeaks, float stepsize) throws Exception {
        Peaks newpeaks;
        List<Integer> ind = pks.getIndices();
        List<Float> coeff = pks.getHeights();
        List<Float> sd = pks.getWidth();
        List<Float> mus = pks.getBase();
        List<Integer> difffunc = new ArrayList();
        List<Integer> sortedd = new ArrayList();
        List<Integer> ord = new ArrayList();
        List<Float> pctd = new ArrayList();
        // Rounds continue until the count is small enough or no merge candidate is found; each
        // break hands over to the height-based trimming below.
        while (ind.size() > maxPeaks)
        {
        	List pks_p1;
            difffunc = Utils.diff(ind, 1);
            sortedd = Utils.treeSortIndices(difffunc);
            ord = Utils.getIntValueAtIndices(difffunc, sortedd);
            float max_dist =  Utils.Max(difffunc);
            pctd = new ArrayList();
            for (int i3 = 0; i3 < difffunc.size(); i3++)
            {
                pctd.add((float)difffunc.get(i3));
            }
            // For each gap, the ratio of the smallest y in a window as long as the gap to the
            // larger neighbouring height replaces the raw gap; a zero height leaves the gap value.
            for (int i = 0; (i < difffunc.size() - 1) && (i != ind.size() - 1); i++)
            {
                float[] minrange = new float[ind.get(i + 1) - ind.get(i)];
                System.arraycopy(y, i, minrange, 0, minrange.length);
                float min_i = (float)Utils.min(minrange);
                float smaxcoef = Math.max(coeff.get(i), coeff.get(i + 1));
                if (smaxcoef != 0)
                {
                    pctd.set(i, min_i / smaxcoef);
                }
            }
            List<Integer> topk = new ArrayList();
            for (int i1 = 0; i1 < sortedd.size(); i1++)
            {
                // Only candidates whose ratio exceeds 0.5 stay eligible, meaning the curve does
                // not dip below half the larger peak between them.
                if (!(pctd.get(i1) > 0.5))
                {
 
                    continue;
                }
                topk.add(i1);
            }
            List<Float> topksd = Utils.getValueAtIndices(sd, topk);
            List<Float> difftemp = new ArrayList();
            for (int i2 = 0; i2 < ord.size(); i2++)
            {
                difftemp.add(new Float((float)ord.get(i2)));
            }
            
            List<Float> difftempsub= Utils.getValueAtIndices(difftemp, topk);
            // Among the eligible candidates, selects those whose sorted gap is smaller than the
            // matching width; an empty selection ends merging.
            pks_p1 = Utils.find(difftempsub, topksd, CompareCondition.Lesser);
			
            if (pks_p1.isEmpty())
            {
                break;
            }
            
            try {
                pks_p1 = Utils.getValueAtIndices(pks_p1, topk);
                if (pks_p1.isEmpty())
                {
                    break;
                }
            }
            catch (Exception ee) {
                break;
            }
            int idx_to_rmv = sortedd.get(((Float) pks_p1.get(0)).intValue());
            // The taller of the pair survives and the other is excluded from the selection that is
            // applied to all four lists.
            if (coeff.get(idx_to_rmv) > coeff.get(idx_to_rmv + 1))
            {
                pks_p1 = Utils.find(ind, idx_to_rmv + 1, CompareCondition.NotEqual);
                // The survivor moves to the floor of the midpoint index, and its width becomes the
                // floor of the mean width plus the gap: indices 10 and 16 with widths 4 and 6 give
                // index 13 and width 5 + 6 = 11.
                ind.set(idx_to_rmv, (int)Math.floor((ind.get(idx_to_rmv) + ind.get(idx_to_rmv + 1)) * 0.5));
                sd.set(idx_to_rmv, (float)Math.floor(((float)sd.get(idx_to_rmv) + (float)sd.get(idx_to_rmv + 1)) * 0.5) + difffunc.get(idx_to_rmv));
            }
            else
            {
                pks_p1 = Utils.find(ind, idx_to_rmv, CompareCondition.NotEqual);
                ind.set(idx_to_rmv + 1, (int)Math.floor((ind.get(idx_to_rmv) + ind.get(idx_to_rmv + 1)) * 0.5));
                sd.set(idx_to_rmv + 1, (float)Math.floor(((float)sd.get(idx_to_rmv) + (float)sd.get(idx_to_rmv + 1)) * 0.5) + difffunc.get(idx_to_rmv));
            }
            ind = Utils.getValueAtIndices(ind, pks_p1);
            coeff = Utils.getValueAtIndices(coeff, pks_p1);
            sd = Utils.getValueAtIndices(sd, pks_p1);
            mus = Utils.getValueAtIndices(mus, pks_p1);
        }
        // If merging stopped early, trims by height: the heights are negated so the sort puts the
        // tallest first, and the first maxPeaks − 1 of the sorted indices are kept.
        if (ind.size() > maxPeaks)
        {
            List<Float> coeff_pos = Utils.scalarMultiply(coeff, new Float(-1));
            sortedd = Utils.sortIndices(coeff_pos);
            List<Integer> keep = Utils.unique(sortedd.subList(0, maxPeaks - 1));
            if (keep.size() > 0)
            {
                ind = Utils.getValueAtIndices(ind, keep);
                coeff = Utils.getValueAtIndices(coeff, keep);
                sd = Utils.getValueAtIndices(sd, keep);
                mus = Utils.getValueAtIndices(mus, keep);
            }
        }
        // Converts widths from samples to x units with stepsize / 2.32 and normalises heights to
        // sum to one.
        float stepx = stepsize / new Float(2.32);
        float coeffp = 0;
        for (float ii : coeff)
            coeffp = coeffp + ii;
        sd = Utils.scalarMultiply(sd,stepx);
        coeff = Utils.scalarDivide(coeff, coeffp);
        newpeaks = new Peaks(ind, coeff, mus, sd);
        return newpeaks;
    }
 	

    /**
     * Grows the peak set toward maxPeaks. Each round sums y over the stretches before the first
     * peak, between list-adjacent peaks and after the last one. It then adds a peak at the y
     * maximum inside the stretch with the largest sum. With no peaks it starts from the global
     * maximum of y. New peaks get a default width of round(0.4 / stepsize) samples, which is 40 at
     * stepsize 0.01.
     */
    private CombinedPeaks AddPeaks(CombinedPeaks combinedPeaks, float[] x, float[] y, int maxPeaks, float stepsize) throws Exception {
        float defaultWD = new Float(Math.round(.4 / stepsize));

        List<Integer> currentPeakIndices =combinedPeaks.getIndices();
        List<Float> currentHeights = combinedPeaks.getHeights();
        List<Float> currentWds = combinedPeaks.getWidth();
        List<Float> currentMuPositions = combinedPeaks.getBase();

        if (currentPeakIndices == null || currentPeakIndices.size() == 0) {
            currentPeakIndices = new ArrayList<Integer>();
        }
        if (currentPeakIndices.size() < 1) {
            float MaxValueofy=Utils.max(y);

            //add peak to position maximum of y
            currentPeakIndices=new ArrayList<Integer>();
            currentPeakIndices.add((Utils.findIndices(y,MaxValueofy,CompareCondition.Equal).get(0)));
            currentMuPositions = Utils.getValueAtIndices(x, currentPeakIndices);
            currentHeights = new ArrayList<Float>();
            currentWds = new ArrayList<Float>();
            currentHeights.add(MaxValueofy);
            currentWds.add(defaultWD);
        }
        int iterAdd=0;
        // iterAdd caps the number of rounds at maxPeaks, so empty stretches cannot loop forever.
        while (currentPeakIndices.size()<maxPeaks && iterAdd<maxPeaks){
        	List<Float> SumofRanges = new ArrayList<Float> ();
            // One slot per stretch: the count of peaks plus one.
            for(int i1=0;i1<currentPeakIndices.size()+1;i1++)
            	SumofRanges.add(new Float(0.0f));     
            
         // #addPeakBefore first peak
            List<Float> rangeTmp = new ArrayList<Float> ();
            // Sum of y strictly before the first listed peak index.
            for(int i2=0;i2<currentPeakIndices.get(0);i2++)
            	rangeTmp.add(y[i2]);
            float valTmp=0;
            for(float idtemp : rangeTmp)            		
            	valTmp=valTmp+idtemp;
            
            //#set value to sum
            SumofRanges.set(0, valTmp);
            //#addPeakBetweenPeaks
            for(int intTmp1=1;intTmp1<currentPeakIndices.size();intTmp1++){
                // Peaks are appended unsorted, so "between" means between list neighbours; the
                // lower of the two indices starts the summed stretch.
                int lower_idx_tmp = currentPeakIndices.get(intTmp1);
                int upper_idx_tmp = currentPeakIndices.get(intTmp1-1);
                int range_length = Math.abs(upper_idx_tmp - lower_idx_tmp);
                float[] rangeTmpfloat = new float[range_length];
                System.arraycopy(y,Math.min(upper_idx_tmp ,lower_idx_tmp), rangeTmpfloat, 0, rangeTmpfloat.length);    
                SumofRanges.set(intTmp1, Utils.sum(rangeTmpfloat));     
            	
            }
            //#add peak from last peak to end
            List<Float> rangeAfterLastPeak = new ArrayList<Float> ();
            List<Float> rangeAfterLastX = new ArrayList<Float> ();
            
            // The last stretch starts at the last listed peak index and includes it.
            for(int i3 = currentPeakIndices.get(currentPeakIndices.size()-1);i3<y.length;i3++)
            {
            	rangeAfterLastPeak.add(y[i3]);
            	rangeAfterLastX.add(x[i3]);
            }
                        
            SumofRanges.set(currentPeakIndices.size(),Utils.sum(rangeAfterLastPeak));
            
            
            //#get highest score and highest scoring index
            float MaxSumofRanges=Utils.max(SumofRanges);
//            #lower, upper values
            
            List<Integer> indexMaxOfRanges=Utils.findIndices(SumofRanges, MaxSumofRanges, CompareCondition.Equal);
            int lowerRange,upperRange,rangex;
                       
            // For the leading stretch the upper bound stops one width (in samples) short of the
            // first peak; a negative span is clamped to zero below.
            if(indexMaxOfRanges.get(0)==0){
            	lowerRange=0;
            	upperRange=(int)((int)currentPeakIndices.get(0) - (float)currentWds.get(0));            	
            } else if(indexMaxOfRanges.get(0)>=currentPeakIndices.size()){
            	lowerRange=currentPeakIndices.get(indexMaxOfRanges.get(0)-1);
				upperRange=y.length-1;
            } else {
            	Math.min(indexMaxOfRanges.get(0)-1, (currentPeakIndices.size()-1));
            	Math.min(currentPeakIndices.get(Math.min(indexMaxOfRanges.get(0),(currentPeakIndices.size()-1))),(currentPeakIndices.size()-1));
            
                // An interior stretch runs from the previous listed peak index to the chosen one.
                lowerRange=currentPeakIndices.get(indexMaxOfRanges.get(0)-1);
                upperRange=currentPeakIndices.get(indexMaxOfRanges.get(0));
            }

            //#addPeakToSublist
            rangex = Math.max(upperRange - lowerRange + 1, 0);
            // When both bounds coincide, the span between the first and last listed peaks is used
            // instead.
            if(lowerRange==upperRange){
            	rangex=currentPeakIndices.get(0)-currentPeakIndices.get(currentPeakIndices.size()-1);
        		rangex=Math.abs(rangex);
        		lowerRange=Math.min(currentPeakIndices.get(0),currentPeakIndices.get(currentPeakIndices.size()-1));
        	}
            
            
            
          //check if we should add a peak
            float yvr[]=new float[rangex];
            float xvr[]=new float[rangex];
            System.arraycopy(y, lowerRange, yvr, 0, rangex);
            System.arraycopy(x, lowerRange, xvr, 0, rangex);
            
            List<Float> yVR = Utils.floatarrayToArrayList(yvr);
            List<Float> xVR = Utils.floatarrayToArrayList(xvr);
            
            // An empty stretch adds nothing but still counts as a round.
            if(yVR==null || yVR.size()==0){
            	iterAdd++;
                continue;
            }
            
            float maxyVR=Utils.max(yVR);
            // Every position of the stretch maximum is taken, and each maps to all x indices with
            // that value, so one round can add several peaks and overshoot maxPeaks.
            List<Integer> subIndexList=Utils.findIndices(yVR, maxyVR, CompareCondition.Equal);
            List<Float> xRangePoints = Utils.getValueAtIndices(xVR, subIndexList);
            List<Integer> valuesToAdd = new ArrayList<Integer> ();
						
            for(float currentTemp : xRangePoints)
				valuesToAdd.addAll(Utils.findIndices(x,currentTemp,CompareCondition.Equal));
            
            //append the new peaks with the default width
            for(int valueToAdd : valuesToAdd){
            	currentPeakIndices.add(valueToAdd);
            	currentWds.add(defaultWD);
            	currentHeights.add(y[valueToAdd]);
            	currentMuPositions.add(x[valueToAdd]);
            }
            iterAdd++;
            
        }
        //Estimate final heights
        float stepx = stepsize / new Float(2.32);
        float coeffsummed = Utils.sum(currentHeights);
  
        List<Float> currentWdsN = Utils.scalarMultiply(currentWds,stepx);
        List<Float> currentHeightsN = Utils.scalarDivide(currentHeights,coeffsummed );
        Peaks currentPeaksN = new Peaks(currentPeakIndices, currentHeightsN, currentMuPositions, currentWdsN);
        return new CombinedPeaks(currentPeaksN);
        
    }

 

    /**
     * Main entry point; x is expected ascending, since the step size is the median of successive x
     * differences. After the first descent, further descents restart from the previous result
     * while convergence was quick (under 100 iterations) and the first step size stays between
     * 0.0001 and 1, for at most 51 extra rounds. The later stages (noise filtering, significance
     * fallback, overlap cleaning, validation) each work on the output of the one before.
     */
    public GaussParams[] fit(float[] x, float[] y, int iFittingPeaks, List<Float> Peaks, boolean fitmean) throws Exception
	{
    	float dx[] = Utils.diff( x, 1);
    	GaussParams[] parameter= {};
    	float stepsize = Utils.calcMedianfloatArray(dx);
   	
        //get initial position and widths and heights for finding peaks
    	GaussParams[] initial_cmp = getIntialCGH(x,y,iFittingPeaks,Peaks, stepsize);
    	SteepestDescent steepestDescent = new SteepestDescent(maxIter,stepsizes);
    	steepestDescent.setfitMean(fitmean);
    	objLogger.debug("steepest descent ");
    	int iLocalGradDescents = 0;
    	// Copy of the starting estimate, used as the fallback when no component is significant or
    	// when validation fails.
    	GaussParams[] init_params2=SteepestDescent.makeCopy(initial_cmp);
    	// Gradient descent on the parameters
    	parameter = steepestDescent.descent(x, y, initial_cmp);    	
    	iLocalGradDescents = steepestDescent.getConvIter();
    	float stepSizes[] = steepestDescent.getSteps();
    	int iDescentRounds = 0;
    	
    	while((iLocalGradDescents < 100) && (stepSizes[0] > 0.0001) && (stepSizes[0] < 1))
    	{
    		Utils.scalarMultiply(stepSizes,new Float(0.1));
    		// Holds the previous run's count, so the loop condition tests the sum of the two most
    		// recent runs rather than a running total.
    		int lgd = steepestDescent.getConvIter();
    		stepSizes = steepestDescent.getSteps();
    		parameter = steepestDescent.descent(x, y, parameter);
    		iLocalGradDescents = lgd + steepestDescent.getConvIter();
    		
    		if(++iDescentRounds > 50)
    			break;
    	}
    	
    	// Remove low coefficient models
    	float noiseLevel = Utils.noise(y);
    	List<GaussParams> gaussianParamList = new ArrayList<GaussParams>();
        for ( int i = 0; (i < parameter.length); i++)
        {
            if (parameter[i].getCoeff() > noiseLevel)
                gaussianParamList.add(parameter[i]);
        }
        GaussParams[] gaussianParam = new GaussParams[gaussianParamList.size()]; 
        for ( int g = 0; (g < gaussianParam.length); g++)
        {
        	gaussianParam[g] = gaussianParamList.get(g);
        }
        
        parameter=gaussianParam;
        // Fall back to the initial estimate, if no significant Local Max
        boolean significant = false;
        // A result counts as significant when any remaining coefficient exceeds 0.1.
        for(int f = 0; f<parameter.length; f++)
        {
        	GaussParams tempParam = parameter[f];
            float temp = tempParam.getCoeff();
            if(temp > 0.1)
            	 significant = true;
            parameter[f] =tempParam;
        }
   
        if(!significant)
        {
            parameter = init_params2;
            System.out.println("used hints estimate");
        }
        
       // Find neighbouring local maxima that overlap strongly

        List<Integer> joinLocalMax = new ArrayList<Integer> ();
        float[] nextCoeffs = new float[parameter.length-1];
        float[] coeffs = new float[parameter.length-1];

        for (int param_i = 1; param_i < parameter.length; param_i++)
        {
            nextCoeffs[param_i - 1] = parameter[param_i].getCoeff();
        }
        
        for (int param_i = 0; param_i < parameter.length-1; param_i++)
        {
            coeffs[param_i] = parameter[param_i].getCoeff();
        }

        // Marks the right member of each adjacent pair that overlaps strongly. Means closer than 2
        // × (σA + σB) with one coefficient more than 5 times the other qualifies, as do means
        // closer than 3 × (σA + σB) with a ratio over 10. Example: means 1.0 and 1.25, sigmas 0.05
        // each, coefficients 0.6 and 0.05: 0.25 is below 0.3 and 12 exceeds 10, so the pair is
        // marked.
        for (int param_i = 1; param_i < parameter.length; param_i++)
        {
            float gau_A_mu = parameter[param_i].getMean();
            float gau_A_sigma = parameter[param_i].getSigma();
            float gau_A_a = parameter[param_i].getCoeff();

            float coeffic_2 = gau_A_a;
            float coeffic_1 = gau_A_a;
            float gau_B_mu = parameter[param_i - 1].getMean();
            float gau_B_sigma = parameter[param_i - 1].getSigma();
            float gau_B_a = parameter[param_i - 1].getCoeff();

            float coeffic_4 = gau_B_a;
            float coeffic_3 = gau_B_a;

            boolean lodd1 = ((Math.abs((gau_A_mu - gau_B_mu)) < (2.0 * (gau_A_sigma + gau_B_sigma))) && (Math.max(coeffic_1, coeffic_4) > ((5.0) * Math.min(coeffic_2, coeffic_3))));

            boolean lodd2 = ((Math.abs((gau_A_mu - gau_B_mu)) < (3.0 * (gau_A_sigma + gau_B_sigma))) && (Math.max(coeffic_1, coeffic_4) > ((10.0) * Math.min(coeffic_2, coeffic_3))));

            if( ( (Math.abs((gau_A_mu - gau_B_mu)) < 2.0 * (gau_A_sigma + gau_B_sigma)) && (Math.max(coeffic_1, coeffic_4) > 5.0 * Math.min(coeffic_2, coeffic_3))
                || (Math.abs((gau_A_mu - gau_B_mu)) < 3.0 * (gau_A_sigma + gau_B_sigma)) && (Math.max(coeffic_1, coeffic_4) > 10.0 * Math.min(coeffic_2, coeffic_3))) )
                joinLocalMax.add(param_i);
        }

        // toClean starts as a shallow copy: it shares the GaussParams objects with parameter, and
        // the cleaning loop replaces its slots.
        GaussParams[] toClean = new GaussParams[parameter.length];
        System.arraycopy(parameter, 0, toClean, 0, toClean.length);
        for (int join_i = 0; join_i < joinLocalMax.size(); join_i++)
        {
            int join_index = joinLocalMax.get(join_i);
            //# stay within the components
            if(join_index > parameter.length - 1)
                break;
            GaussParams leftLocalMax = parameter[join_index - 1];
            GaussParams rightLocalMax = parameter[join_index];
            float meanxl = leftLocalMax.getMean();
            float meanyl = rightLocalMax.getMean();
            float midpoint = new Float(0.5) * (meanxl + meanyl);
            // Index just before the first x at or above the midpoint of the two means, clamped
            // into the array.
            int midpoint_index = Utils.findIndexFirst(x, midpoint, CompareCondition.GreaterEqualTo) - 1;
            if(midpoint_index < 0)
            {
               // #out of bounds
                midpoint_index = 0;
            }
            if(midpoint_index > (y.length - 1))
            {
                //#out of bounds
                midpoint_index = y.length - 1;
            }
            // The left component dominates. Take the samples right of the midpoint and subtract
            // each component left of the pair in turn. After each subtraction, if the residual no
            // longer peaks at its first sample, re-fit the components from the right member
            // onward. The re-fit is accepted only if its first mean lies beyond the midpoint.
            if(leftLocalMax.getCoeff() > rightLocalMax.getCoeff())
            {
                // Samples after the midpoint index; never negative, and empty when the midpoint is
                // the last index.
                int NylLen = (y.length - midpoint_index - 1);
                if(NylLen < 0)
                {
                    NylLen = 0;
                }
                float Nyl[] = new float[NylLen];
                float Nxl[] = new float[NylLen];
                System.arraycopy(y, (midpoint_index + 1), Nyl, 0, Nyl.length);
                System.arraycopy(x, (midpoint_index + 1), Nxl, 0, Nxl.length);
                for(int cleaning_i = 0; cleaning_i < join_index; cleaning_i++)
                {
                    //#clean last
                    float at_i = parameter[cleaning_i].getCoeff();
                    float mu_i = parameter[cleaning_i].getMean();
                    float sd_i = parameter[cleaning_i].getSigma();

                    for (int i = 0; i < Nxl.length; i++)
                    {
                        Nyl[i] -= new Float(at_i) * (float) Gaussian.normpdf(Nxl[i], mu_i, sd_i);
                    }

                    //#check that current CMP is not starting point
                    if(Nyl[0] != Utils.max(Nyl))
                    {

                        // Fresh GaussParams copies are passed to the descent, so the re-fit cannot
                        // alter the entries in parameter.
                        GaussParams[] init_param_temp = new GaussParams[parameter.length-join_index];

                        for (int cpy_p=0;cpy_p<init_param_temp.length; cpy_p++)
                        {
                            GaussParams gp = new GaussParams(parameter[cpy_p + join_index].getMean(),parameter[cpy_p + join_index].getSigma(),parameter[cpy_p + join_index].getCoeff());
                            init_param_temp[cpy_p] = gp;
                        }
                        GaussParams[] new_params = new SteepestDescent(maxIter,stepsizes).descent(Nxl,Nyl,init_param_temp);

						if (new_params[0].getMean() > midpoint)
                        {
                            for (int np = 0; np < new_params.length;np ++)
                            {
                                float coeff_temp = new_params[np].getCoeff();
                                new_params[np].setCoeff(coeff_temp);
                                toClean[np+join_index] = new_params[np];
                            }
                        }
                    }
                }
            }
            // Mirror case where the right component dominates; equal coefficients trigger neither
            // branch. Take the samples left of the midpoint and subtract the components from the
            // right member onward. When the residual stops peaking at its last sample, re-fit the
            // components before the current one, keeping the result only if its last mean stays
            // left of the midpoint.
            if(leftLocalMax.getCoeff() < rightLocalMax.getCoeff())
            {
                int NylLen = midpoint_index;
                // A midpoint at index 0 leaves no samples to clean, so this pair is skipped.
                if(NylLen == 0)
                {
                   // #nothing left of the midpoint to clean
                    continue;
                }
                float Nyr[] = new float[NylLen];
                float Nxr[] = new float[NylLen];

                System.arraycopy(y, 0, Nyr, 0, Nyr.length);
                System.arraycopy(x, 0, Nxr, 0, Nxr.length);
                // perform cleaning...
                for(int ia = join_index; ia < parameter.length; ia++)
                {
                    float at_i = parameter[ia].getCoeff();
                    float mu_i = parameter[ia].getMean();
                    float sd_i = parameter[ia].getSigma();

                    for (int i = 0; i < Nxr.length; i++)
                    {
                        Nyr[i] -= new Float(at_i) * (float) Gaussian.normpdf(Nxr[i], mu_i, sd_i);
                    }
                    //#current CMP is not ending point
                    if(Nyr[Nyr.length - 1] != Utils.max(Nyr))
                    {
                      //# fix global peak with current parameters, excluding current index
                        GaussParams[] init_param_temp = new GaussParams[ia];
                        for (int cpy_p =0;(cpy_p < init_param_temp.length );cpy_p ++)
                        {
                            // These are the same objects as in parameter, not copies as in the
                            // left branch.
                            init_param_temp[cpy_p] = parameter[cpy_p];
                        }
                        // steepest descent
                        GaussParams[] new_params = new SteepestDescent(maxIter,stepsizes).descent(Nxr,Nyr,init_param_temp);
                        
                        //# prevent cleaning of wrong leftlocalmax
                        if (new_params[new_params.length-1].getMean() < midpoint)
                        {
                            for(int np=0;np<new_params.length;np++)
                            {
                                toClean[np] = new_params[np];
                            }
                        }


                    }
                }
            }
        }
        
        // A single failing component discards the whole cleaned result in favour of the starting
        // estimate copy.
        boolean validParams = true;
        for (int     check_i = 0; (check_i < toClean.length );check_i++)
        {
            if(CheckParams(toClean[check_i]))
            {
                float stdv = toClean[check_i].getSigma();
                if (stdv != 0)
                {
	                float coeff_temp = toClean[check_i].getCoeff();
	                toClean[check_i].setCoeff(coeff_temp);
	                toClean[check_i].setSigma(stdv);
                }

            }
            else {
                validParams = false;
            }

        }
        if (!validParams)
            toClean = init_params2;
        // Diagnostic files go to a fixed directory on every call; Diagnose catches its own
        // exceptions, so write failures do not stop the result being returned.
        String outPath = "C:\\Users\\jdoe\\temp\\plots\\";
    	Diagnose(outPath,outPath+"distributionFit.txt", outPath+"PeaksFit.txt", toClean, x, y);
    	return toClean;
	}	
	/**
	 * Rejects a component with a NaN or infinite value, zero sigma, or a coefficient below 0.0001
	 * (negatives included); any exception while reading, such as a null entry, is rethrown as
	 * "invalid parameter".
	 */
	private boolean CheckParams (GaussParams param) throws Exception
	{
		try
		{
			float mean = param.getMean();
	        float sigma = param.getSigma();
	        float coeff = param.getCoeff();
	            return (!(Float.isNaN(mean)|| Float.isNaN(sigma) || Float.isNaN(coeff) || Float.isInfinite(mean) || Float.isInfinite(sigma)||
	                       Float.isInfinite(coeff) || sigma == 0 || coeff < 0.0001f));
	   	 }
	   	catch(Exception e)
	   	{
	   		throw new Exception("invalid parameter");
	   	}

    }
	/**
	 * Merges adjacent peaks (in list order) for up to 10 rounds. A pair merges when the lowest y
	 * between them, divided by the larger height, exceeds 0.5 and their index gap d is below the
	 * left peak's sample width. The taller peak survives at the floor of the midpoint index with
	 * width floor(mean width) + d, and a tie removes the left one. Example: indices 100 and 108,
	 * heights 0.8 and 0.6, widths 12 and 10, minimum y 0.5. Then 0.625 > 0.5 and 8 < 12, so the
	 * left peak moves to 104 with width 11 + 8 = 19.
	 */
	private CombinedPeaks MergePeaks(CombinedPeaks combinedPeaks, float[] x, float[] y, int maxPeaks, float stepsize) throws Exception {
	    List<Integer> currentPeakIndices = combinedPeaks.getIndices();
	    //# correspond to original y array.
	    List<Float> currentHeights = combinedPeaks.getHeights();
	    List<Float> currentWds = combinedPeaks.getWidth();
	    List<Float> currentMuPositions = combinedPeaks.getBase();
	    int iter =0;
	    // Within a round, the set calls change the lists at once, so the next pair already sees
	    // the merged index and width.
	    while ((currentPeakIndices.size() > maxPeaks) && (iter <10) ) {
	    	iter++;
	        //Peaks' range overlaps
	    	List<Integer> keep = new ArrayList<Integer>();
	    	List<Integer> rmv_notcurr_local = new ArrayList<Integer>();
	    	// The minimum is taken over y from the left peak index for d samples, excluding the
	    	// right peak itself.
	    	for (int i2 = 0; i2 < currentPeakIndices.size()-1; i2++)
	    	{
	    		int bestdist_i =  currentPeakIndices.get(i2 + 1) - currentPeakIndices.get(i2);
	    		float[] minrange = new float[bestdist_i];
                System.arraycopy(y, (int)(float)currentPeakIndices.get(i2), minrange, 0, minrange.length);
                float minyrange =  (float)Utils.min(minrange);
                float max_ai =  Math.max((float)currentHeights.get(i2), (float)currentHeights.get(i2 + 1));
	            if(minyrange / max_ai> 0.5 && bestdist_i < (float)currentWds.get(i2))
	            {
	                  //  # i+1 dies
	                if(((float)currentHeights.get(i2) > (float)currentHeights.get(i2 + 1)))
	                {
	                    rmv_notcurr_local.add(i2+1);
	                    //# combine ranges. merge 2 peaks into 1
	                    currentPeakIndices.set(i2, (int) Math.floor((currentPeakIndices.get(i2) + currentPeakIndices.get(i2 + 1)) * new Float(0.5)));
	                    currentWds.set(i2,(float) Math.floor( (currentWds.get(i2) + currentWds.get(i2 + 1))* new Float(0.5))+ bestdist_i);
	               }
	               //# always kill i.
	               else
	               {
	                    rmv_notcurr_local.add(i2);
	                    currentPeakIndices.set(i2+1, (int) Math.floor((currentPeakIndices.get(i2) + currentPeakIndices.get(i2 + 1)) * new Float(0.5)));
	                    currentWds.set(i2+1,(float) Math.floor( (currentWds.get(i2) + currentWds.get(i2 + 1))* new Float(0.5))+ bestdist_i);
	                }

	            }

	        }
	        //# indices that should die

	        if(rmv_notcurr_local.isEmpty())
	            break;

	        float start_rmv = Utils.min(rmv_notcurr_local);
	        float end_rmv = Utils.Max(rmv_notcurr_local);
	        // keep collects the indices that survive, not the ones removed.
	        for(int i3 = 0; i3 < currentPeakIndices.size(); i3++)
	        {
	            if(!rmv_notcurr_local.contains(i3))
	            {
	                keep.add(i3);
	            }

	        }
	        //#all ranges that should survive
	        //#remove duplicates
	        keep = Utils.unique(keep);
	        // Survivors are selected across all four lists together so they stay aligned; if none
	        // survive, merging stops.
	        if(keep.size() > 0)
	        {
	            currentPeakIndices = Utils.getValueAtIndices(currentPeakIndices, keep);
	            currentHeights = Utils.getValueAtIndices(currentHeights, keep);
	            currentWds = Utils.getValueAtIndices(currentWds, keep);
	            currentMuPositions = Utils.getValueAtIndices(currentMuPositions, keep);
	        } else
	        {
	            break;
	        }
	    }
	    List<Float> currentHeightsRemv = Utils.scalarDivide(currentHeights, 1.0F);
	    List<Float> currentWdsRemv = Utils.scalarMultiply(currentWds, 1.0F);
	    //#remove indices by max peaks
	    if (currentPeakIndices.size() > maxPeaks)
	    {
	        // Fallback when rounds ran out: sorts the negated heights and keeps the first maxPeaks
	        // positions, which puts the tallest peaks first when the sort is ascending.
	        List<Integer>keep = Utils.unique(Utils.sortIndices(Utils.scalarMultiply(currentHeights, new Float(-1))).subList(0, maxPeaks));
	        if (keep.size() > 0)
	        {
	            currentPeakIndices = Utils.getValueAtIndices(currentPeakIndices, keep);
	            currentHeights = Utils.getValueAtIndices(currentHeights, keep);
	            currentWds = Utils.getValueAtIndices(currentWds, keep);
	            currentMuPositions = Utils.getValueAtIndices(currentMuPositions, keep);
	            currentHeightsRemv =Utils.getValueAtIndices(currentHeightsRemv, keep);
	            currentWdsRemv = Utils.getValueAtIndices(currentWdsRemv, keep);
	        }

	    }

	    //Estimate final heights
	    float stepx = stepsize / new Float(2.32);
	    float coeffsummed = Utils.sum(currentHeights);

	    List<Float> currentWdsN = Utils.scalarMultiply(currentWds, stepx);
	    List<Float> currentHeightsN;
	    if(currentHeights.size() >1)
	    {
	         currentHeightsN = Utils.scalarDivide(currentHeights,coeffsummed );
	    }
	    else
	    {
	         currentHeightsN = Utils.scalarDivide(currentHeights,(float)1 );
	    }
	    Peaks currentPeaksN = new Peaks(currentPeakIndices, currentHeightsN, currentMuPositions, currentWdsN);
	    return new CombinedPeaks(currentPeaksN);
	}
    
    /**
     * Chooses the score function: 0 selects K_S, 1 selects chiSquare, and any other value ends in
     * an IllegalStateException reading "target function not defined".
     */
    private float getScore(Function m, int fitness, float[] y2)
    {
        switch(fitness)
        {
            case 0:
            	return K_S(m,y2);
            case 1: 
                return chiSquare(m,y2);
            default:       
                new IllegalStateException("unknown target function "+fitness);
        }
        throw new IllegalStateException("target function not defined");    
    }

    /**
     * Chi-square-like sum over the values: the model is evaluated at each y value and floored at
     * Float.MIN_VALUE so the denominator stays positive. For y = 4 and a model value of 2, the
     * term is 2² / 6 ≈ 0.667.
     */
    private float chiSquare( Function m, float y[])
    {

        float chi2val = 0;
        for (int x_i = 0; x_i < y.length; x_i++)
        {
            float y_d = Math.max(m.getValue(y[x_i]), Float.MIN_VALUE);
            float y2t = y[x_i] - y_d;
            chi2val += (y2t * y2t) / (y[x_i] + y_d);
        }
        return chi2val;
    }

    /**
     * Largest absolute gap between the model's cumulative value at each y and the running total of
     * y divided by the sum of all y.
     */
    private float K_S( Function m,float y[])
    {
        float dist = 0,disttmp = 0;
        double sumy = 0;
        for ( float yi : y )
        	sumy +=yi;
        // running total is kept as an integer
        int F_yi = 0;
        for (int i = 0; i< y.length; i++ )
        {
           // The cast drops fractions at each step: values 1.5 then 2.5 give running totals 1 then
           // 3.
           F_yi = (int) (F_yi + y[i]);
           disttmp = (float) Math.abs(m.getCummValue(y[i]) - F_yi/sumy);
           dist = Math.max(disttmp, dist);
        }
        return dist;
    }
    /**
     * Writes x/y pairs to the distribution file, one file per component named GaussianFit_k, and
     * their sum to the peaks file. It also writes a gnuplot script plotFit.gnu that plots all of
     * them. plotdirectory is concatenated directly, so it must end with a separator. Any exception
     * is printed and swallowed.
     */
    public void Diagnose( String plotdirectory,String distribution_plot_fil, String peak_plot_fil,GaussParams[] gaussianparams, float[] x,float[] y)
    {

    	try
    	{
    		String delim = "\t";
            
            String diagnose = plotdirectory+"plotFit.gnu";
            String[] gaussian_plot_files = new String[gaussianparams.length];
            FileWriter[] gaussian_plot_files_fobjes=new FileWriter[gaussianparams.length];
            for (int gpf_c = 0; gpf_c < gaussian_plot_files.length; gpf_c++)
            {
                String suffix = "GaussianFit_" + gpf_c;
                gaussian_plot_files[gpf_c] = plotdirectory + suffix;
                gaussian_plot_files_fobjes[gpf_c] = new FileWriter(gaussian_plot_files[gpf_c]);
            }
            boolean plot = false;
            plot = true;
            FileWriter distribution_plot_fobj = new FileWriter(distribution_plot_fil);
            FileWriter peaks_fobj = new FileWriter(peak_plot_fil);
            FileWriter diagnose_fobj = new FileWriter(diagnose);
            for (int dist_i = 0; dist_i < x.length; dist_i++)
            {
                distribution_plot_fobj.write(Float.toString(x[dist_i]) + delim + Float.toString(y[dist_i]) + "\n");

            }
            float xMin =(float)Utils.min(x);
            // Curves are sampled at 1000 points, each 0.1% of the x range apart; x from 0 to 10
            // gives step 0.01 and a last point of 9.99.
            float stepsize =new Float(.001) * (Utils.max(x) - xMin);
            float[]  mrange= new float[1000];
            float yval[]=new float[1000];
            mrange[0] =xMin;
            for (int countxysum = 1; countxysum < mrange.length; countxysum++)
            {
                mrange[countxysum] = mrange[countxysum - 1] + stepsize;
            }

            for (int xtemp_i = 0; xtemp_i < mrange.length; xtemp_i++)
            {
                for (int get_ytemp_i = 0; get_ytemp_i < gaussian_plot_files_fobjes.length; get_ytemp_i++)
                {
                    FileWriter f = gaussian_plot_files_fobjes[get_ytemp_i];
                    float at_j = gaussianparams[get_ytemp_i].getCoeff();
                    float mu_j = gaussianparams[get_ytemp_i].getMean();
                    float sigma_j = gaussianparams[get_ytemp_i].getSigma();
                    float yval_tmp  = (float) (at_j * Gaussian.normpdf(mrange[xtemp_i], mu_j, sigma_j));
                    // yval accumulates every component at each point, giving the summed curve that
                    // goes to the peaks file.
                    yval[xtemp_i] += yval_tmp;
                    f.write(Float.toString(mrange[xtemp_i]) + delim + Float.toString(yval_tmp) + "\n");
                }

                peaks_fobj.write(Float.toString(mrange[xtemp_i]) + delim + Float.toString(yval[xtemp_i]) + "\n");
            }

            // The script changes to the plot directory, plots data, sum and each component with
            // point types from 3 upward, and rereads itself until mouse key 9 is pressed.
            diagnose_fobj.write(" cd '" + plotdirectory + "'" + "\n");
            diagnose_fobj.write("set style data points" + "\n");
            diagnose_fobj.write("set term windows" + "\n");
            diagnose_fobj.write("unset xtics" + "\n");
            diagnose_fobj.write("set xtics rotate by -45" + "\n");
            diagnose_fobj.write("set ytics" + "\n");
            diagnose_fobj.write("set grid y" + "\n");
            diagnose_fobj.write("set auto y" + "\n");
            diagnose_fobj.write(" set bmargin 10" + "\n");
            // we want histogram with bars
            diagnose_fobj.write("set style fill pattern 1 border -1" + "\n");

            diagnose_fobj.write("set title\"" + "distribution" + "\n");
            diagnose_fobj.write(" plot\\" + "\n");
            if(plot)
            {
                diagnose_fobj.write("'" + distribution_plot_fil.toString().trim() + "'using 1:2,'" + peak_plot_fil.toString().trim() + "'using 1:2 w p 7");
                for (int print_i = 0; print_i < gaussian_plot_files.length;print_i++ )
                {
                    diagnose_fobj.write(",'" + gaussian_plot_files[print_i].toString().trim() + "'using 1:2 w p " + (3+print_i));
                }
                diagnose_fobj.write("\n");

                diagnose_fobj.write("  pause mouse key" + "\n");
                diagnose_fobj.write(" if (MOUSE_KEY != 9) reread" + "\n");
            }
            diagnose_fobj.write("pause -1 Quit" + "\n");

            diagnose_fobj.close();
            distribution_plot_fobj.close();
            peaks_fobj.close();
            for (int subfobj_i = 0; subfobj_i < gaussian_plot_files_fobjes.length;subfobj_i++ )
                gaussian_plot_files_fobjes[subfobj_i].close();
            Runtime rt=Runtime.getRuntime();        
				String gnuploatFile = "C:\\Program Files (x86)\\gnuplot\\bin\\wgnuplot.exe";
	            String syscmd =  gnuploatFile + " \"" + diagnose + "\"";
	            
	        }
	        catch (Exception e)
           {
	        	e.printStackTrace();
           }
      
       
    }
    
    /**
     * Evaluates each component as coefficient × normal density at every x, returning one curve per
     * component; the first invalid component aborts with an exception.
     */
    private ArrayList<float[]> getGaussianFits( float[] x, GaussParams[] parameters) throws Exception
	{
		ArrayList<float[]> curves = new ArrayList<float[]>();
		for ( int i=0;i<parameters.length;i++ )
		{
			float[] curve = new float[x.length];
			if (!CheckParams(parameters[i]))
			{
				throw new Exception("invalid values in parameters");
			}
			float A = parameters[i].getCoeff();
			float mu = parameters[i].getMean();
			float sigma = parameters[i].getSigma();
			for ( int j=0;j<x.length;j++ )
			{
				curve[j] = (float) (A * Gaussian.normpdf(x[j],mu,sigma));
			}			
			curves.add(curve);
		}
		return curves;
	}
	
	/**
	 * Residual at each index is y minus the sum of all fitted curves there; every curve must be at
	 * least as long as y.
	 */
	private  float[] getResiduals( float[] y, List<float[]> fits)
	{
		float[] resids = new float[y.length];
		for ( int i=0;i<y.length;i++ )
		{
			float total = 0;
			for ( int j=0;j<fits.size();j++ )
			{
				total+=fits.get(j)[i];
			}
			resids[i] = (y[i] - total);
		}
		return resids;
	}
    
}
