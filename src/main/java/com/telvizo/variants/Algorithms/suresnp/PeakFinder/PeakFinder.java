package com.telvizo.variants.Algorithms.suresnp.PeakFinder;

import com.telvizo.variants.common.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class finds or determines points that are peak in the data after smoothing the data.
 */
public class PeakFinder
{
	private float[] xpeaks;
	private float[] ypeaks;
	private int maxPeaks = 200;
	private boolean toSmooth = false;
	private float noiseLevel = 0;
	
	/**
	 * Initializes a new instance of the PeakFinder class from (x, y) pairs.
	 * 
	 * @param xyPairs The (x, y) pairs
	 * @param toBeSmoothed Whether the y values are smoothed before searching
	 * @param noiseLevel The noise level
	 * @param optPeaks The maximum number of peaks
	 */
	public PeakFinder(float[][] xyPairs, boolean toBeSmoothed, float noiseLevel, int optPeaks)
	{
		this.xpeaks = new float[xyPairs.length];
		this.ypeaks = new float[xyPairs.length];
		for(int i=0;i<this.xpeaks.length;i++) {
			this.xpeaks[i] = xyPairs[i][0];
			this.ypeaks[i] = xyPairs[i][1];
		}
		this.toSmooth = toBeSmoothed;
		this.noiseLevel = noiseLevel;
		this.maxPeaks = optPeaks;
	}
	
	public PeakFinder(float[] xd, float[] yd, boolean toBeSmoothed, float noiseLevel,int optPeaks) {
		this.xpeaks = xd;
		this.ypeaks = yd;
		this.toSmooth = toBeSmoothed;
		this.noiseLevel = noiseLevel;
		this.maxPeaks = optPeaks;
	}
	
	public CombinedPeaks Find(int maxAttempts) throws Exception
	{
		return FindPeaks(maxAttempts);
	}
	
	/**
	 * Finds the peaks.
	 * 
	 * @param maxAttempts The maximum attempts.
	 * 
	 * @return The peaks.
	 */
	private CombinedPeaks FindPeaks(int maxAttempts) throws Exception
	{
		float[] baseline = ypeaks;
		
		// This replaces any noise level passed to the constructor.
		noiseLevel = Math.abs(Utils.noise(ypeaks));
		if (toSmooth) baseline = SmoothData();

		float noiseFactor = 3;
		float maxYValue = Utils.max(baseline);
		
		float localMinimum = 0.01f * maxYValue;
		float expNoise = 0.001f;
		// This condition always holds, so the noise level becomes at least 3 * (0.001 * max +
		// noise). Example: max 1000 and noise 2 give max(6, 9) = 9.
		if(expNoise != -1)
			noiseLevel = Math.max(noiseLevel * noiseFactor, noiseFactor * (float)Math.max(expNoise * maxYValue + noiseLevel, 0.000001));
		
		// Create list of peaks
		int attemptCount = 0;
		List<Integer> peakOffsets = new ArrayList<Integer>();
		List<Float> peakHeights = new ArrayList<Float>();
		List<Float> base = new ArrayList<Float>();
		
		while(attemptCount < maxAttempts)
		{
			peakOffsets = new ArrayList<Integer>();
			peakHeights = new ArrayList<Float>();
			base = new ArrayList<Float>();
			// minSlope is capped at 1% of the highest value. Example: max 1000 caps it at 10, even
			// with noise 9 giving 27.
			float minSlope = noiseLevel * noiseFactor;
			if (minSlope > localMinimum)
			{
				// Account for noisy data
				minSlope = localMinimum;
			}
			
			boolean sign = false;
			// Starting at the maximum means no peak can begin until the curve has first dropped.
			float localY = maxYValue;
			float localMaxima = 0;
			int localMaximaX = 0;
			for(int x = 0; x < baseline.length; x++ )
			{
				float y = baseline[x];
				if (sign)
				{
					if (y > localMaxima)
					{
						localMaxima = y;
						localMaximaX = x;
					}
					// Check if this point is low enough or dropped by enough to count as a peak.
					else if (y <= localY || (localMaxima - y) >= minSlope)
					{
						peakOffsets.add(localMaximaX);
						peakHeights.add(localMaxima);
						base.add(xpeaks[localMaximaX]);
						sign = false;			// since it dropped below the max. So reset
						localMaxima = 0;
						localY = y;	
					}
				}
				else if(y <= localY )
				{
					localMaxima = 0;
					localY = y;
				}
				else if (y > minSlope)
				{
					// Expect the previous point to be on a rise
					sign = true;
					localMaxima = y;
					localMaximaX = x;
				}
			}
			
			// Up to maxAttempts retries, each with a higher cutoff, to get fewer than maxPeaks
			// peaks. If every attempt fails, the last result is kept.
			if (peakOffsets.size() < maxPeaks)
			{
				break;
			}
			attemptCount++;
			// Otherwise adjust cutoff and retry
			localMinimum *= 1.5f;
			noiseFactor++;
		}
		Peaks peaks = new Peaks(peakOffsets, peakHeights, base);
		peaks = AdjustPeaks(peaks, baseline);
		return new CombinedPeaks(peaks);
	}
	
	/**
	 * Gets the y values.
	 * 
	 * @return The y values.
	 */
	public float[] getY()
	{
		return ypeaks;
	}
	
	/**
	 * Adjusts the peaks.
	 * 
	 * @param xTofView The peaks.
	 * @param baseline1 The y values the peaks were found in.
	 * 
	 * @return The adjusted peaks.
	 */
	private Peaks AdjustPeaks(Peaks xTofView, float[] baseline1) throws Exception
	{
		int totPeaks = xTofView.numPeaks();
		int prevIndex = 0;
		float minWidth = 5;
		List<Integer> archeIndices = xTofView.getIndices();
		List<Float> heights = xTofView.getHeights();
		
		List<Integer> narrowPeaks = new ArrayList<Integer>();
		List<Integer> currIndices = new ArrayList<Integer>(totPeaks); 
		List<Float> currHeights = new ArrayList<Float>(totPeaks);
		List<Float> currWidth = new ArrayList<Float>(totPeaks);
		List<Float> currBase = new ArrayList<Float>(totPeaks);
		for(int i=0;i<totPeaks;i++) {
			currIndices.add(0); currHeights.add(0f); currWidth.add(0f); currBase.add(0f);
		}
		
		/* filter peaks based on width */
		for (int i = 0; i < totPeaks; i++)
		{
			int index = xTofView.getIndices().get(i);
			int skipLen = -1;
			if (archeIndices.contains(index))
			{
				int currIndex = Utils.findIndices(archeIndices, index, Utils.CompareCondition.Equal).get(0);
				currIndices.set(i,index);
				// The search window runs from the midpoint with the previous peak to the midpoint
				// with the next peak, or to the end of the data for the last peak.
				int left = (int) Math.floor(0.5 * (prevIndex + index));
				int leftMinima = left;
				int minIdx = archeIndices.get(totPeaks - 1);
				int max = i < totPeaks - 1 ? archeIndices.get(i + 1) : baseline1.length - 1;
				List<Integer> valLow = new ArrayList<Integer>(), valHigh = new ArrayList<Integer>();
				for (int x = index; x > left; x--)
				{
					float v = baseline1[x]; 		
					float minVal = (float)(2.0 * noiseLevel);
					// The window is trimmed at the first point on each side that falls at or below
					// twice the noise level.
					if (v <= minVal)
						valLow.add(x);
				}
				if(valLow.size() > 0) leftMinima = valLow.get(0)+1;
				int right = (int) Math.ceil(0.5 * (max + index));
				int rightMinima = right;

				for (int x = index; x < right; x++)
				{
					float v = baseline1[x]; 		
					float minVal = (float)(2.0 * noiseLevel);
					if (v <= minVal)
						valHigh.add(x);
				}
				if(valHigh.size() > 0) rightMinima = valHigh.get(0)-1;
				// Peaks narrower than 5 samples are marked here and removed afterwards.
				if(rightMinima - leftMinima + 1 < minWidth) {
					narrowPeaks.add(i);
					prevIndex = index;
					continue;
				}
				float halfMax = 0.5f * heights.get(currIndex);
				left = leftMinima;
				right = rightMinima;

				// Refine the bases: first values less or equal the half peak value on the left and right side of the peak
				List<Integer> idxLow = new ArrayList<Integer>();
				for (int x = index; x > left; x--)
				{
					if (baseline1[x] <= halfMax)
						idxLow.add(x);
				}
				// Width is measured between the first points at or below half height. Example:
				// half-height points at 10 and 20 give a width of 20 - 10 - 1 = 9.
				if(idxLow.size() > 0) leftMinima = idxLow.get(0) + 1;
				List<Integer> idxRight = new ArrayList<Integer>();
				for (int x = index; x < right; x++)
				{
					if (baseline1[x] <= halfMax)
						idxRight.add(x);
				}
				if(idxRight.size() > 0) rightMinima = idxRight.get(0) - 1;

				int width = rightMinima - leftMinima + 1;

				// Rejected peaks keep height 0 and are dropped by the filter for heights greater
				// than 0.
				currHeights.set(i, baseline1[index]);
				currWidth.set(i, (float)width);
				currBase.set(i, xpeaks[index]);
				prevIndex = index;
			}
		}
		
		if(narrowPeaks != null && !narrowPeaks.isEmpty()) {
			for(int ii=0;ii < narrowPeaks.size();ii++) {	
				// find the peak with narrowPeaks[ii] index, computed from earlier tests
				int pp = archeIndices.get(narrowPeaks.get(ii));
				if(currIndices.contains(pp)) {
					List<Integer> lla = Utils.findIndices(currIndices, pp, Utils.CompareCondition.NotEqual);
					try {
						currIndices = Utils.getValueAtIndices(currIndices, lla);
						currHeights = Utils.getValueAtIndices(currHeights, lla);
						currBase = Utils.getValueAtIndices(currBase, lla);
						currWidth = Utils.getValueAtIndices(currWidth, lla);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		List<Integer> iE = Utils.findIndices(currHeights, 0f, Utils.CompareCondition.Greater);
		if(iE != null && !iE.isEmpty()) {
			try {
				currIndices = Utils.getValueAtIndices(currIndices, iE);
				currHeights = Utils.getValueAtIndices(currHeights, iE);
				currWidth = Utils.getValueAtIndices(currWidth, iE);
				currBase = Utils.getValueAtIndices(currBase, iE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else System.err.println("No Peaks found !!!!");

		return new Peaks(currIndices, currHeights, currBase, currWidth);
	}
	

	private float[] SmoothData()
	{
		float[] smoothedData = new float[ypeaks.length];
		System.arraycopy(ypeaks, 0, smoothedData, 0, smoothedData.length);
		// three-point moving average
		float EndValue = 0.333333334f;
		if (toSmooth)
		{
			// Smoothing starts at index 2, so the first two values and the last value stay
			// unsmoothed.
			for (int i = 3; i < smoothedData.length; i++)
			{
				smoothedData[i - 1] = EndValue * (ypeaks[i - 2] + ypeaks[i - 1] + ypeaks[i]);
			}
		}
		return smoothedData;
	}
}
