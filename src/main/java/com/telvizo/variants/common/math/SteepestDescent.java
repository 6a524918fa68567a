/*
 * Fits a sum of Gaussian peaks, each a coefficient times a normal density, to sampled y values by
 * gradient descent on the summed squared residual. descent drops invalid peaks and then loops:
 * getGaussianFits evaluates each peak's curve, getResiduals subtracts their sum from the data, the
 * dE_d* methods give per-peak gradients, and scaleParams applies them using the shared stepsizes
 * array. The loop rescales stepsizes depending on how the error moved and rolls back steps that
 * made it much worse. The best parameter set seen is returned. stepsizes and fitMean are instance
 * state read during descent, and stepsizes keeps its adapted values for later calls on the same
 * instance.
 */
package com.telvizo.variants.common.math;

import com.telvizo.variants.Algorithms.Algorithm;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SteepestDescent implements Algorithm {

    private int maxiter = 200;
    /**
     * Indexed 0 for mean, 1 for sigma and 2 for coefficient, as read by scaleParams.
     */
    private float[] stepsizes = new float[] { 0.02f, 0.005f, 0.02f };
    /**
     * Holds the index of the last iteration started by descent, so it equals maxiter-1 when no
     * early exit happened.
     */
    private int convergedIn = 0;
    /**
     * When false, scaleParams leaves every mean fixed and only sigma and coefficient move.
     */
    private boolean fitMean = true;
    private GaussParams[] formerParams = null;
    private final static float NORM_FACTOR1 = (float)Math.sqrt(2.0*Math.PI);
    /**
     * Error before the step, stored at the end of each iteration that runs to completion.
     */
    double formerE = 0.0;


    public SteepestDescent(int maxiters, float[] stepsizes) {
        this.maxiter = maxiters;
        this.stepsizes = stepsizes;
    }

    public int getMaxIter() { return maxiter; }

    public int getConvIter() { return convergedIn; }

    public float[] getSteps() { return stepsizes; }

    public boolean getfitMean() { return fitMean; }

    public void setfitMean(boolean val) { fitMean = val; }

    /**
     * Returns the parameters with the lowest squared residual seen, not the last ones; a copy of
     * the valid entries of initParams is updated while iterating.
     */
    public GaussParams[] descent(float[] xvals, float[] yvals, GaussParams[] initParams) throws Exception {

        formerParams = makeCopy(initParams);

        List<GaussParams> ls = new ArrayList<GaussParams>();
        // Peaks with NaN or infinite values or zero sigma are dropped, so the result can be
        // shorter than initParams; fresh copies are made because scaleParams changes objects in
        // place.
        for(int k=0; k<initParams.length; k++) {

            // Check valid parameters
            if(CheckParams(initParams[k])) {
                GaussParams gp = new GaussParams(initParams[k].getMean(),
                        initParams[k].getSigma(),
                        initParams[k].getCoeff());
                ls.add(gp);
            }
        }

        int nPeaks = ls.size();
        GaussParams[] p = ls.toArray(new GaussParams[nPeaks]);
        initParams = p;
        // Snapshot of the valid starting peaks, used to reset initParams whenever evaluating a
        // curve throws.
        GaussParams[] formerP = makeCopy(p);

        float tol = 1e-7f;
        double minFit = 0.0;

        ArrayList<float[]> fits = new ArrayList<float[]>();
        convergedIn = 0;


        double prevFit = 0.0;
        float[] tempSteps = new float[stepsizes.length];
        System.arraycopy(stepsizes, 0, tempSteps, 0, tempSteps.length);
        // Starting at MAX_VALUE makes the first evaluated error always recorded; if every
        // evaluation throws, the filtered starting values are returned.
        double bestFit = Double.MAX_VALUE;
        GaussParams[] bestParams = makeCopy(initParams);
        try {
            for(int numIters=0; numIters<maxiter; numIters++) {

                convergedIn = numIters;
                ArrayList<float[]> fits1;
                try {
                    // Throws once any peak has turned invalid, for example sigma reaching 0; the
                    // reset iteration still counts toward maxiter.
                    fits1 = getGaussianFits(xvals, initParams);
                }
                catch(Exception ex) {
                    // Restore the starting parameters and retry
                    for(int k=0; k<formerP.length; k++) {
                        initParams[k] = new GaussParams(formerP[k].getMean(),
                                formerP[k].getSigma(),
                                formerP[k].getCoeff());
                    }
                    continue;
                }
                float[] res = getResiduals(yvals, fits1);
                double fitBefore = 0.0;
                for(int j=0; j<res.length; j++)
                    fitBefore = fitBefore + res[j]*res[j];

                if(fitBefore<bestFit) {
                    bestFit = fitBefore;
                    bestParams = makeCopy(initParams);
                }
                double oldFit1 = fitBefore;

                // Record of the pre-step values, needed because scaleParams changes initParams[k]
                // in place.
                formerParams = makeCopy(initParams);

                // Get derivatives
                for(int k=0; k<initParams.length; k++) {
                    float deriv_mu = dE_dmu(fits1.get(k), res, xvals, initParams[k]);
                    float deriv_sig = dE_dsigma(fits1.get(k), res, xvals, initParams[k]);
                    float deriv_amp = dE_dcoeff(fits1.get(k), res, xvals, initParams[k]);

                    // All gradients for peak k come from the same fits1 and res, taken before any
                    // peak in this pass moved.
                    initParams[k] = scaleParams(initParams[k], deriv_mu, deriv_sig, deriv_amp);

                    if(Float.isNaN(initParams[k].getCoeff())) {
                        System.out.println("NaN");
                    }
                }

                ArrayList<float[]> fits2;
                try {
                    fits2 = getGaussianFits(xvals, initParams);
                }
                catch(Exception ex) {
                    for(int k=0; k<formerP.length; k++) {
                        initParams[k] = new GaussParams(formerP[k].getMean(),
                                formerP[k].getSigma(),
                                formerP[k].getCoeff());
                        }
                    continue;
                }

                float[] res2 = getResiduals(yvals, fits2);
                double fitAfter = 0.0;
                for(int j=0; j<res2.length; j++)
                    fitAfter = fitAfter + res2[j]*res2[j];
                if(fitAfter<bestFit) {
                    bestFit = fitAfter;
                    bestParams = makeCopy(initParams);
                }

                // Relative change test: fitBefore 10.0 and fitAfter 9.9999995 give 5e-7/9.9999995
                // = 5e-8, below tol 1e-7, which counts as converged.
                double fitChange = Math.abs(fitAfter - oldFit1);
                double sumresid = fitAfter;

                // An error of exactly zero before the step skips convergence checks and step-size
                // adaptation.
                if (oldFit1 != 0.0) {
                    if( (fitChange/sumresid) < tol ) {

                        makeCopy(formerParams);

                        // An unchanged error means the step did nothing, so the step is undone and
                        // all step sizes grow by 1% instead of stopping.
                        if(fitAfter == oldFit1) {
                            initParams = makeCopy(formerParams);
                            stepsizes = Utils.scalarMultiply(stepsizes, 1.01f);
                            oldFit1 = formerE;
                            continue;
                        }

                        else {
                            System.out.println("Exiting " + numIters);
                            break;
                        }


                    }

                    else if(fitAfter>5.0*oldFit1) {
                        initParams = makeCopy(formerParams);
                        stepsizes = Utils.scalarMultiply(tempSteps, 0.5f);
                        System.arraycopy(stepsizes, 0, tempSteps, 0, tempSteps.length);
                        sumresid = 0.0;
                        continue;
                    }

                    else if(fitAfter>2.0*oldFit1) {
                        initParams = makeCopy(formerParams);
                        stepsizes = Utils.scalarMultiply(stepsizes, 0.8f);
                        oldFit1 = formerE;
                        continue;
                    }
                    else if(fitAfter>oldFit1) {
                        stepsizes = Utils.scalarMultiply(stepsizes, 0.99f);
                    }
                    else {
                        stepsizes = Utils.scalarMultiply(stepsizes, 1.01f);
                    }
                }

                formerE = oldFit1;
            }


        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("Best" + bestFit);
        return bestParams;

    }

    /**
     * Sums residual times this peak's curve times (x-mean)/sigma² over all samples and scales by
     * -coeff; a positive result means raising the mean raises the error, so scaleParams subtracts
     * it.
     */
    private float dE_dmu(float[] eq_fit, float[] resid, float[] xvals, GaussParams p) {
        float sum = 0.0f;
        float mean = p.getMean();
        float sigma = p.getSigma();
        float coeff = p.getCoeff();
        for(int k=0; k<xvals.length; k++) {
            sum = sum + resid[k]*eq_fit[k]*(xvals[k]-mean)/(sigma*sigma);
        }
        return -1.0f*coeff*sum;
    }

    /**
     * The bracket (x-mean)²/sigma³ - 1/sigma is the derivative of the log normal density with
     * respect to sigma, weighted by residual and curve.
     */
    private float dE_dsigma(float[] eq_fit, float[] resid, float[] xvals, GaussParams p) {
        float sum = 0.0f;
        float mean = p.getMean();
        float sigma = p.getSigma();
        float coeff = p.getCoeff();
        for (int k=0; k<xvals.length; k++) {
            sum = sum + resid[k] * eq_fit[k] * ( ((xvals[k] - mean)*(xvals[k] - mean))/(sigma*sigma*sigma) - 1.0f/sigma);
        }
        return -1.0f*coeff*sum;
    }

    /**
     * Negative correlation between residual and this peak's curve; positive when the peak already
     * overshoots the data.
     */
    private float dE_dcoeff(float[] eq_fit, float[] resid, float[] xvals, GaussParams p) {
        float sum = 0.0f;
        for(int k=0; k<xvals.length; k++) {
            sum = sum + resid[k]*eq_fit[k];
        }
        return -1.0f*sum;
    }

    /**
     * Any exception from reading p, such as a NullPointerException when p is null, is rethrown as
     * a plain "invalid parameter" Exception.
     */
    private boolean CheckParams(GaussParams p) throws Exception {
        try {
            float mean = p.getMean();
            float sigma = p.getSigma();
            float coeff = p.getCoeff();
            if(!Float.isNaN(mean) && !Float.isNaN(sigma) && !Float.isNaN(coeff)
                    && !Float.isInfinite(mean) && !Float.isInfinite(sigma) && !Float.isInfinite(coeff)
                    && sigma != 0.0) {
                return true;
            }
            else return false;
        }
        catch(Exception ex) {
            throw new Exception("invalid parameter");
        }
    }

    /**
     * Returns one array per peak in params order, so index k in descent lines up with
     * initParams[k]; the first invalid peak aborts the whole evaluation.
     */
    private ArrayList<float[]> getGaussianFits(float[] xvals, GaussParams[] params) throws Exception {
        ArrayList<float[]> fits = new ArrayList<float[]>();
        for(int j=0; j<params.length; j++) {
            float[] fit = new float[xvals.length];
            if(!CheckParams(params[j])) throw new Exception("invalid values in parameters");
            float coeff = params[j].getCoeff();
            float mean = params[j].getMean();
            float sigma = params[j].getSigma();

            for (int i=0; i<xvals.length; i++) {
                fit[i] = (float)(coeff*Gaussian.normpdf(xvals[i], mean, sigma));
            }

            fits.add(fit);
        }
        return fits;
    }

    /**
     * Each partial must hold at least orig.length values; the result is observed minus the sum of
     * all peak curves at each sample.
     */
    private float[] getResiduals(float[] orig, List<float[]> partials) {
        float[] out = new float[orig.length];
        for(int i=0; i<orig.length; i++) {
            float sum = 0.0f;
            for(int j=0; j<partials.size(); j++) {
                sum = sum + partials.get(j)[i];
            }
            out[i] = orig[i] - sum;
        }
        return out;
    }

    /**
     * Mean moves additively; sigma and coefficient are divided by exp(step*gradient), so they keep
     * their sign. Example: step 0.005, gradient 20 gives exp(0.1)=1.105, turning sigma 2.0 into
     * about 1.81. Non-finite gradients leave that value unchanged.
     */
    private GaussParams scaleParams(GaussParams p, float deriv_mu, float deriv_sig, float deriv_amp) {

        if(fitMean && !Float.isNaN(deriv_mu) && !Float.isInfinite(deriv_mu)) {
            float mean = p.getMean();
            mean = mean - stepsizes[0]*deriv_mu;
            p.setMean(mean);
        }
        if(!Float.isNaN(deriv_sig) && !Float.isInfinite(deriv_sig)) {
            float temp = (float) Math.exp(stepsizes[1]*deriv_sig);
            float sigma = p.getSigma();
            sigma = sigma/temp;
            p.setSigma(sigma);
        }
        if(!Float.isNaN(deriv_amp) && !Float.isInfinite(deriv_amp)) {
            float temp = (float)Math.exp(stepsizes[2]*deriv_amp);
            float coeff = p.getCoeff();
            // The coefficient update is skipped entirely when the new value would be 2.0 or more.
            if(temp!=0 && coeff/temp<2.0f) {
                coeff = coeff/temp;
                p.setCoeff(coeff);
            }
        }

        return p;
    }

    /**
     * Builds a new GaussParams per entry so later in-place updates do not touch orig; a null entry
     * throws.
     */
    public static GaussParams[] makeCopy(GaussParams[] orig) {
        GaussParams[] p = new GaussParams[orig.length];
        for (int k=0; k<p.length; k++) {
            p[k] = new GaussParams(orig[k].getMean(), orig[k].getSigma(), orig[k].getCoeff());
        }
        return p;
    }

    @Override
    public void setParameters(IParams param) throws Exception {

    }

    @Override
    public IParams getParameters() {
        return null;
    }

    @Override
    public boolean PreProcess() {
        return true;
    }

    @Override
    public boolean Process() throws Exception {
        return false;
    }

    @Override
    public String getAlgoName() {
        return null;
    }

    @Override
    public HashMap<? extends Object, ? extends Object> getOutputInfo() {
        return null;
    }

    @Override
    public Object GetOutPut() {
        return null;
    }
}
