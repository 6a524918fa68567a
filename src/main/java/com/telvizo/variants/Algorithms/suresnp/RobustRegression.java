/*
 * Fits a robust line through RobustRegressionMEstimator and keeps beta and the error analysis for
 * later calls. getParameters and getErrorEstimates throw until doRegression has run.
 * getResidualsForSexChr needs MH, which doRegression creates, and throws if the given beta has
 * fewer than two entries.
 */
package com.telvizo.variants.Algorithms.suresnp;

public class RobustRegression extends Regression
{

	float[] beta=null;

	float[] errorAnalysis=null;

	/**
	 * regressionMode is passed on as the data-scaling argument, and weightMode as the weight
	 * function.
	 */
	public float[] doRegression(float[] xdata,float[] ydata,float interceptMode, int regressionMode,float scale,int weightMode ) 

	{
		MH=new RobustRegressionMEstimator();
		return DoRegressionMestimatorWithErrorAnAlysis(xdata,ydata,scale,weightMode,interceptMode,regressionMode);
	}

	public float[] getResidualsForSexChr(float[] xdata,float[] ydata,float[] beta) throws Exception
	{
		if(beta!=null && beta.length>=2)
		{
			float[] res=new float[xdata.length];
			float[] yNew=MH.GetNewYdata(xdata, beta[0], beta[1] );
			for (int i=0;i<xdata.length;i++)
			{
				// Residual is observed minus fitted y: y 5.0 with fitted 4.2 gives 0.8.
				res[i]=ydata[i]-yNew[i];
			}
			return res;
		}
		else
		{
			throw new Exception("parameters for regression not found");
		}
	}
	/**
	 * Fits the regression, stores the parameters and the error analysis,
	 * and returns the fitted y values.
	 */
	private float[] DoRegressionMestimatorWithErrorAnAlysis(float[] xData, float[] yData, float estimatorScale, int weightFunction,  float interceptMode, int dataScaling){
		beta = MH.DoRegressionReturnParameters(xData, yData,   estimatorScale,  weightFunction,  interceptMode,  dataScaling );
		// Only beta[0] and beta[1] are used, for both the error analysis and the fitted values.
		errorAnalysis = MH.AnalyzeRegressionFit(xData, yData, beta[0], beta[1]);
		return MH.GetNewYdata(xData, beta[0], beta[1]);
	}
	public float[] getParameters() throws Exception
	{
		if(beta==null)
		{
			throw new Exception("parameters from  regression are null");
		}
		return beta;
	}

	public float[] getErrorEstimates() throws Exception
	{
		if(errorAnalysis==null )
		{
			throw new Exception("Error Analysis not available");
		}
		return this.errorAnalysis;
	}
}
