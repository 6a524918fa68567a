/*
 * Smooths a series of log ratios by replacing each point with a weighted mean of nearby points,
 * weights falling off with distance according to the chosen SmoothingFunction. Smooth works on the
 * whole series and can also produce propagated errors, kept in errors for GetErrorsAfterSmooth;
 * smoothLR smooths each segment separately after dropping NaN values, through SmoothLR. A negative
 * winWidth is replaced on the first call by a width derived from dlrs, and that value then holds
 * for every later call on the object. Points whose ratio is too far from the reference are left
 * out unless the rejection threshold is zero.
 */
package com.telvizo.variants.common.math;

import com.telvizo.variants.common.NaNRemoveRefill;
import com.telvizo.variants.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class Smoothing
{
    private SmoothingFunction function;
    /**
     * -1 requests an automatic width; Smooth and smoothLR overwrite it with the derived value.
     */
    private int winWidth = -1;
    private float dlrs;
    private float[] errors = null;
    private float dLReject; /// rejection criterion for adj-pts in zero, magnitude difference

    public Smoothing(int windWidth, SmoothingFunction fn, float dlrs, float dLReject)
    {
        winWidth = windWidth;
        function = fn;
        this.dlrs = dlrs;
        // Stored scaled by dlrs: dLReject 3 with dlrs 0.2 gives a threshold of 0.6.
        this.dLReject = dLReject * this.dlrs;
    }

    /**
     * Resets errors, which otherwise keeps the array from an earlier Smooth call when a later call
     * gets no error array.
     */
    public void clearErrorsCache()
    {
        errors = null;
    }

    public float[] Smooth(float[] logRatios, int[] probePositions, float[] logRatiosErrors)
    {
        int npts;
        float[] smoothedPts = new float[logRatios.length];
        if (winWidth == 0)
        {
            // A width of zero returns the input array itself, not a copy, and leaves errors
            // untouched.
            return logRatios;
        }
        ///	automatic smoothness control by using -1
        if (winWidth < 0)
        {
            // dlrs 0.2 gives ss = 5 and a width of 25; the width is capped at 100.
            double ss = dlrs/0.04;
            winWidth = (int) (Math.min(100,(Math.floor(ss*ss))));
        }

        if (logRatios.length < winWidth) // fewer points than the smoothing width, no sense to smooth
        {
            // The input error array is exposed as it is, possibly null.
            errors = logRatiosErrors;
            return logRatios;
        }

        if (logRatios.length != probePositions.length)
        {
            throw new IllegalArgumentException(" size of data does not match size of positions");
        }
        boolean performErrors = false;
        if (logRatiosErrors != null)
        {
            if (logRatios.length != logRatiosErrors.length)
            {
                throw new IllegalArgumentException(" size of logratios does not match logratio errors ");
            }
            performErrors = true;
            // A fresh array per call; with no error input the field keeps its previous value.
            errors = new float[logRatiosErrors.length];
        }


        int npts_1 = probePositions.length - 1;

        // getIndices reads logRatios[i + 1], capped at the last point.
        for (int i = 0; i < probePositions.length; ++i)
        {
            // istrt is the first index of the window; istop is excluded by getIndices, though
            // getWeights measures the window span up to its position.
            int istrt = i;
            int istop = Math.min(i+1,npts_1);

            final int refPosition = probePositions[i];
            // widen the window towards the nearer neighbouring position
            for (int isc = 1; isc < winWidth; ++isc)
            {
                // Each pass moves the start left when it lies closer to point i than the stop
                // does, else moves the stop right while it is below npts_1 - 1; a pass where
                // neither applies changes nothing. With positions 0,10,20,30,40, i = 2 and
                // winWidth 3, the first pass sets istrt to 1, the second changes nothing, so
                // indices 1 and 2 are averaged.
                if (istrt > 0 &&
                        (istop > probePositions.length ||
                                (refPosition - probePositions[istrt] < probePositions[istop] - refPosition)))
                {
                    istrt = Math.max(istrt - 1, 0);
                }
                else if (istop < npts_1 - 1)
                {
                    istop = Math.min((istop + 1), npts_1);
                }
            }

            final Integer[] pts = getIndices(istrt, istop, i, logRatios);
            final float[] weights = getWeights(istrt, istop, i, logRatios, probePositions, pts);
            double ss = 0;
            double ww = 0;
            double vv = 0;
            double vvWt = 0;
            npts = pts.length;

            //		compute
            for (int k = 0; k < npts; ++k)
            {
                ss += weights[k] * logRatios[pts[k]];
                ww += weights[k];
            }

            // ww is zero when every point was rejected or every weight was zero, for instance
            // triangular weights past their cut-off; the raw value is then kept.
            if (ww != 0)
            {
                smoothedPts[i] = (float) (ss/ww);
            }
            else
            {
                smoothedPts[i] = logRatios[i];
            }

            if (performErrors)
            {
                if (logRatiosErrors == null)
                {
                    continue; // no logRatioErrors avbl.
                }

                for (int k = 0; k < npts; ++k)
                {
                    float err = (logRatiosErrors[pts[k]]);
                    if (Float.isNaN(err))
                    {
                        continue;
                    }

                    // Error is sqrt(sum (w*e)^2 / sum w^2); two points of weight 1 with errors 0.3
                    // and 0.4 give sqrt((0.09 + 0.16) / 2), about 0.354. NaN errors are skipped in
                    // both sums.
                    double weightedErr = weights[k] * err;
                    vv += weightedErr * weightedErr;
                    vvWt += (weights[k] * weights[k]);
                }

                if (vvWt != 0)
                {
                    errors[i] = (float) Math.sqrt(vv/vvWt);
                }
                else
                {
                    // NaN when no point in the window had a usable error.
                    errors[i] = Float.NaN;
                }
            }
        }

        return smoothedPts;
    }

    /**
     * segs holds ascending start indices; a segment ends at the next start or, for the last, at
     * the end of the data. Each segment is smoothed on its own, so no window crosses a boundary,
     * and indices before segs[0] stay 0.
     */
    public float[] smoothLR(float[] logRatios, int[] probePositions, int segs[])
    {
        float[] smoothedPts = new float[logRatios.length];
        if (winWidth == 0)
        {
            return logRatios;
        }

        if (winWidth < 0)
        {
            // The automatic width here uses 0.025, so dlrs 0.1 gives ss = 4 and a width of 16; it
            // is skipped if a width was already set.
            double ss = dlrs/0.025;
            winWidth = (int) Math.min(100,(Math.floor(ss*ss)));
        }

        for (int i = 0; i < segs.length; i++) { //For Each LR segs

            int startIndx = segs[i];
            int endIndex = -1;

            if (i < segs.length - 1)
                endIndex = segs[i+1];
            else
                endIndex = probePositions.length;

            //copy chunk
            float[] chunkdata = new float[endIndex - startIndx];
            int[] chunkprobePositions = new int[endIndex - startIndx];

            int ck = 0;
            for (int j = startIndx; j < endIndex; j++) {
                chunkdata[ck] = logRatios[j];
                // The chunk uses the array index j as its position, not probePositions[j], so
                // distances inside a segment count points; probePositions only sets where the last
                // segment ends.
                chunkprobePositions[ck] = j;
                ck++;
            }

            // The same NaN position list drives both removal and refill, so the refilled result
            // lines up with the chunk.
            NaNRemoveRefill nanRemoveRefillObj = new NaNRemoveRefill();
            /// remove NANs
            ArrayList<Integer> nanPositions = nanRemoveRefillObj.obtainNaNPositions(chunkdata);
            float[] rmNanData = nanRemoveRefillObj.removeNaNPositions(chunkdata, nanPositions, false, null);
            int[] rmNanPos = nanRemoveRefillObj.removeNaNPositions(chunkprobePositions, nanPositions);

            //LR smoothing
            float[] tmpSmoothData = SmoothLR(rmNanData, rmNanPos, winWidth);
            //refill the smoothed value at NAN paositions
            float[] smoothedData = nanRemoveRefillObj.refillNaNAtPositions(tmpSmoothData, nanPositions, null);

            // Copies back from startIndx for the length of the refilled array.
            for (ck = startIndx ; ck < startIndx + smoothedData.length; ck++)
            {
                smoothedPts[ck] = smoothedData[ck - startIndx];
            }
        }
        return smoothedPts;
    }

    /**
     * Empty and single-point arrays come back as the same array; the window grows as in Smooth,
     * using the field winWidth.
     */
    public float[] SmoothLR(float[] logRatios, int[] probePositions, int ww)
    {
        if (logRatios.length <= 1)
            return logRatios;

        float[] smoothedPts = new float[logRatios.length];
        int npts_1 = logRatios.length;
        for (int i = 0; i < logRatios.length; i++) {
            // Starts from the raw value, so a window with zero total weight leaves the point
            // unchanged.
            smoothedPts[i] = logRatios[i];

            int istrt = i;
            int istop = Math.min(i+1, npts_1);
            int refPosition = probePositions[i];
            for (int isc = 1; isc < winWidth; ++isc) {
                if (istrt > 0 && (istop > probePositions.length-1 || (refPosition - probePositions[istrt] < probePositions[istop]-refPosition)))
                {
                    istrt = Math.max((istrt - 1), 0);	// alwyays put one in front
                }
                else if (istop < npts_1 - 1)
                    istop = Math.min((istop + 1), npts_1 - 1);	//(npts_1 - 1)
            }

            //Compute Cor values data set

            istop = Math.min(istop, npts_1 - 1);
            istrt = Math.max(0, istrt);
            // Twice the larger distance from point i to either end of the included range, at least
            // 1; for i = 5 with istrt 2 and istop 9 in smoothLR, max(3, 3) doubles to 6, putting
            // both ends at normalized distance 0.5.
            int twin = Math.max(Math.abs(probePositions[istop - 1] - probePositions[i]), Math.abs(probePositions[istrt] - probePositions[i]));
            twin = 2 * twin;					//  + / - winWidth/2 on both side ..
            if (twin < 1) twin = 1;
            List<Integer> filteredIndices = new ArrayList<Integer>();
            int npts = 0;

            for (int k = istrt; k < istop; k++) {
                double magdif = Math.abs(logRatios[k] - logRatios[i]);
                // Points whose ratio differs from point i by more than dLReject are left out, so
                // the mean does not average across a step. As in Smooth, dLReject 0 rejects none.
                if (dLReject != 0 && magdif > dLReject) continue;
                filteredIndices.add(k); npts++;
            }
            int[] pts = Utils.arrayListToIntArray(filteredIndices);
            double ss = 0;
            double ww1 = 0;
            float[] weights = getWeights(twin, istrt, istop, i, logRatios, probePositions, pts );

            //Compute Smoothed values
            ///	compute
            for (int k = 0; k < npts; ++k)
            {
                ss += (weights[k] * logRatios[pts[k]]);
                ww1 += weights[k];
            }

            if (ww1 != 0) smoothedPts[i] = (float)(ss / ww1);
        }

        return smoothedPts;
    }

    /**
     * Errors from the latest Smooth call, or whatever clearErrorsCache or an earlier call left.
     */
    public float[] GetErrorsAfterSmooth()
    {
        return this.errors;
    }

    /**
     * Collects indices from istrt up to but not including istop, dropping those whose ratio
     * differs from the comparison ratio by more than dLReject; a zero threshold keeps all.
     */
    private Integer[] getIndices(int istrt, int istop, int i, float[] logRatios)
    {
        float nextLogRatio = logRatios[Math.min(i + 1, logRatios.length - 1)];	// weight wrt the next point
        List<Integer> filteredIndices = new ArrayList<Integer>();

        for (int k = istrt; k < istop; ++k)
            if (dLReject != 0)
            {
                double dif = nextLogRatio - logRatios[k];
                if ((Math.abs(dif) > dLReject)) continue;
                filteredIndices.add(k);
            }
            else
            {
                filteredIndices.add(k);
            }

        return filteredIndices.toArray(new Integer[0]);
    }

    private float[] getWeights(int istrt, int istop, int i, float[] logRatios, int[] probePositions, Integer[] indices)
    {
        final int refPosition = probePositions[i];
        // Example: ref 100, start at 90 and stop at 120 give twin 2 * 20 = 40, so a point at 110
        // gets normalized distance 0.25.
        int twin = Math.max(Math.abs(probePositions[istop] - refPosition), Math.abs(probePositions[istrt] - refPosition));
        twin = 2 * twin;					//  + / - winWidth/2 on both side ..
        if (twin < 1) twin = 1;
        float[] deltaPositions = new float[indices.length];
        float[] weights = new float[indices.length];

        for (int isc = 0; isc < indices.length; ++isc){
            int segdif = refPosition - probePositions[indices[isc]];
            deltaPositions[isc] = (float)Math.abs(segdif) / (float)twin;
        }

        switch (function)
        {
            case RECTANGULAR:
                weights = RectangularWt(deltaPositions); break;
            case TRIANGLE:
                weights = TriangularWt(deltaPositions); break;
            case GAUSSIAN:
                weights = GaussianWt(deltaPositions); break;
            case Lorentzian:
                weights = LorentzWeight(deltaPositions); break;
            case Biexponential:
                weights = BiExpWt(deltaPositions); break;
            default:
                weights = TriangularWt(deltaPositions); break;
        }

        return weights;
    }

    /**
     * Takes twin from the caller, which has already clamped it to at least 1, and plain int
     * indices.
     */
    private float[] getWeights(float twin, int istrt, int istop, int i, float[] logRatios, int[] probePositions, int[] indices)
    {
        final int refPosition = probePositions[i];

        float[] deltaPositions = new float[indices.length];
        float[] weights = new float[indices.length];

        for (int isc = 0; isc < indices.length; ++isc){
            int segdif = refPosition - probePositions[indices[isc]];
            deltaPositions[isc] = Math.abs(segdif) / twin;
        }

        switch (function)
        {
            case RECTANGULAR:
                weights = RectangularWt(deltaPositions); break;
            case TRIANGLE:
                weights = TriangularWt(deltaPositions); break;
            case GAUSSIAN:
                weights = GaussianWt(deltaPositions); break;
            case Lorentzian:
                weights = LorentzWeight(deltaPositions); break;
            case Biexponential:
                weights = BiExpWt(deltaPositions); break;
            default:
                weights = TriangularWt(deltaPositions); break;
        }

        return weights;
    }

    /**
     * Every point weighs 1, giving a plain mean of the kept points.
     */
    private float[] RectangularWt(final float[] delcor)
    {
        float[] vals = new float[delcor.length];
        for (int i = 0; i < delcor.length; i++)
            vals[i] = 1.0f;
        return vals;
    }

    /**
     * Weight falls linearly with scaled distance and is exactly 0 once the scaled distance reaches
     * 1, so far points drop out entirely.
     */
    private float[] TriangularWt(final float[] delcor)
    {
        float[] vals = new float[delcor.length];

        for (int i = 0; i < delcor.length; i++)
        {
            final float wt_fac = (float)(4 - 2 * Math.sqrt(2.0));
            float del = wt_fac * delcor[i];
            if (Math.abs(del) < 1.0f)
            {
                vals[i] = (1.0f - Math.abs(del));
            }
        }
        return vals;
    }

    /**
     * Weight 1 at the reference point, decaying with the square of the distance but never reaching
     * zero.
     */
    private float[] GaussianWt(final float[] delcor)
    {
        float[] vals = new float[delcor.length];

        final double wt_fac = 3.63931929;

        for (int i = 0; i < delcor.length; i++){
            vals[i] =  (float)Math.exp(- wt_fac * delcor[i] * delcor[i]);
        }
        return vals;
    }

    /**
     * Weight is 1/(1 + 16d^2); at d = 0.25 this gives 0.5.
     */
    private float[] LorentzWeight(final float[] delcor)
    {
        float[] vals = new float[delcor.length];

        final float wt_fac = 4;

        for (int i = 0; i < delcor.length; i++){
            vals[i] =  (float)(1.0 / (1.0 + wt_fac*wt_fac*delcor[i] * delcor[i]));
        }
        return vals;
    }

    /**
     * Equal to 2^(-4|d|): 1 at 0, 0.5 at 0.25, 0.25 at 0.5.
     */
    private float[] BiExpWt(final float[] delcor)
    {
        float[] vals = new float[delcor.length];
        for (int i = 0; i < delcor.length; i++){
            vals[i]=  (float)Math.exp(- (4.0 * Math.log(2.0) * Math.abs(delcor[i])));
        }
        return vals;
    }

    /**
     * Before the first smoothing call this is the constructor value, possibly -1; afterwards it
     * may hold the derived width.
     */
    public int getWinWidth()
    {
        return winWidth;
    }
}
