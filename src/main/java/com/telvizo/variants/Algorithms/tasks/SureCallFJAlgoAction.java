/*
 * A fork/join action that holds parameters, an algorithm and a size threshold; its compute does
 * nothing.
 */
package com.telvizo.variants.Algorithms.tasks;

import com.telvizo.variants.Algorithms.Algorithm;
import com.telvizo.variants.Algorithms.params.IParams;

import java.util.concurrent.RecursiveAction;

public class SureCallFJAlgoAction<V, V1> extends RecursiveAction 
{
	private IParams params = null;
	private Algorithm<V, V1> algo = null;
	volatile int ACCEPTABLESIZE;

	/**
	 * Clamps the threshold to at least 1, so 0 or -3 becomes 1.
	 */
	public SureCallFJAlgoAction(int TASKSIZE, Algorithm<V, V1> algo) 
	{
		if (TASKSIZE < 1)
		{
			ACCEPTABLESIZE = 1;
		}
		else
		{
			ACCEPTABLESIZE = TASKSIZE;
		}
	}

	@Override
	protected void compute() 
	{
	}

	public static void main(String[] args)
	{

	}

}
