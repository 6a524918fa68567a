/*
 * A generic fork/join action with a size threshold. The constructor clamps the threshold to at
 * least 1, so 0 becomes 1. GetTaskSize always returns 0, so with a threshold of at least 1,
 * compute calls DoAction, which does nothing.
 */
package com.telvizo.variants.Algorithms.tasks;

import java.util.concurrent.RecursiveAction;

public class SureCallFJAction<V> extends RecursiveAction implements ISureCallAction<V> 
{
	
	private static final long serialVersionUID = 8427150302380487111L;
	
	volatile int    ACCEPTABLESIZE;

	public SureCallFJAction(int ACCEPTABLESIZE) 
	{
		if (ACCEPTABLESIZE < 1)
		{
			this.ACCEPTABLESIZE = 1;
		}
		else
		{
			this.ACCEPTABLESIZE = ACCEPTABLESIZE;
		}
	}

	@Override
	public int GetTaskSize() {
		return 0;
	}

	
	@Override
	public void SetTaskSize(int size) 
	{
		// Sets the threshold rather than a size; GetTaskSize keeps returning 0.
		this.ACCEPTABLESIZE = size;
	}

	@Override
	public ISureCallAction<V> getSubAction(int gettasksize) 
	{
		return null;
	}

	@Override
	public void DoAction() 
	{
	}


	@Override
	protected void compute() {
		ISureCallAction<V> output = null;
		if (this.GetTaskSize() < this.ACCEPTABLESIZE) 
		{
			try {
				this.DoAction();
			} catch (Exception e) {
				output = null;
			}
		} else {
			SureCallFJAction LeftTask = (SureCallFJAction) this.getSubAction(this.GetTaskSize());
			SureCallFJAction RightTask = (SureCallFJAction) this.getSubAction(LeftTask.GetTaskSize());
			LeftTask.fork();
			RightTask.compute();
			LeftTask.join();
		}
	}
		
	public static void main(String[] args) 
	{
		
	}

}
