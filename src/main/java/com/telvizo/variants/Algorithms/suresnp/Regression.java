/*
 * Chooses a fit by regressionMode: both M-estimator modes create a RobustRegressionMEstimator,
 * keep it in MH for subclasses, and return its fitted y values using data scaling 1. DISKIN and
 * unknown modes return zeros as long as ydata.
 */
package com.telvizo.variants.Algorithms.suresnp;

public class Regression {
	public static final int DISKIN=0;
	public static final int MESTIMATOR_BISQUARE=1;
	public static final int MESTIMATOR_HUBER=2;
	protected RobustRegressionMEstimator MH=null;
	
	public float[] regressionEstimates( float []ydata,  float []xdata, int regressionMode,int weightMode,float scale,float interceptMode)
	{		
		float[] fittedY=new float[ydata.length];
		switch(regressionMode)
		{
		case DISKIN:
			break;
		case MESTIMATOR_BISQUARE:
			MH=new RobustRegressionMEstimator();
			fittedY=MH.DoRegressionMestimator(xdata, ydata, scale, MESTIMATOR_BISQUARE, interceptMode, 1);
			break;
		case MESTIMATOR_HUBER:
			MH=new RobustRegressionMEstimator();
			fittedY=MH.DoRegressionMestimator(xdata, ydata, scale, MESTIMATOR_HUBER, interceptMode, 1);
			break;
		}
		return fittedY;
	}

}
