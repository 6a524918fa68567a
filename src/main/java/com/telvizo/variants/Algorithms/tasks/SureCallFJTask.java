/*
 * Base fork/join task that, in compute, runs DoTask directly when the reported size is below the
 * threshold, or otherwise asks GetTaskSplit for two subtasks, runs them in parallel and combines
 * them with Merge. In this class GetTaskSize returns the same field the threshold is read from,
 * and the hook methods return null or do nothing.
 */
package com.telvizo.variants.Algorithms.tasks;

import java.util.List;
import java.util.concurrent.RecursiveTask;

public class SureCallFJTask<V,V1> extends RecursiveTask<V1> implements ISureCallTask<V,V1> {

	private static final long serialVersionUID = 6376605477111719528L;
	volatile int ACCEPTABLESIZE;

	/**
	 * Sizes below 1, such as 0 or -3, are stored as 1.
	 */
	public SureCallFJTask(int taskSize) {

		if (taskSize < 1) {
			this.ACCEPTABLESIZE = 1;
		} else
			this.ACCEPTABLESIZE = taskSize;

	}

	@Override
	protected V1 compute() {
		V1 result = null;
		List<ISureCallTask<V, V1>> splittedTasks;
		if (this.GetTaskSize() < ACCEPTABLESIZE) {
			try {
				result = this.DoTask();
			} catch (Exception e) {
				// Any exception from DoTask yields a null result rather than propagating.
				result = null;
			}
		} else {
			splittedTasks = this.GetTaskSplit(this.GetTaskSize());
			// The split list must hold at least two SureCallFJTask entries, or the get or the cast
			// throws.
			SureCallFJTask<V,V1> task1 = (SureCallFJTask<V,V1>) splittedTasks.get(0);
			SureCallFJTask<V,V1> task2 = (SureCallFJTask<V,V1>) splittedTasks.get(1);
			// task1 runs in the pool while task2 runs in this thread. task1 is joined only after
			// task2 finishes, so the two halves overlap, and task2's result is the first Merge
			// argument.
			task1.fork();
			result = this.Merge(task2.compute(), task1.join());
		}
		return result;
	}

	@Override
	public int GetTaskSize() {
		return ACCEPTABLESIZE;
	}

	@Override
	public void SetTaskSize(int taskSize) {
		ACCEPTABLESIZE = taskSize;
	}

	@Override
	public void DoAction() {
	}

	@Override
	public ISureCallAction<V1> getSubAction(int pNum) {
		return null;
	}

	@Override
	public V1 DoTask() {
		return null;
	}

	@Override
	public List<ISureCallTask<V, V1>> GetSubTasks(int pNum) {
		return null;
	}

	@Override
	public List<ISureCallTask<V, V1>> GetTasksOfSize(int taskWeight,
			int pNum) {
		return null;
	}

	@Override
	public List<ISureCallTask<V, V1>> GetTaskSplit(int pNum) {
		return null;
	}

	@Override
	public V ConvertInput(V1 pInput) {
		return null;
	}

	@Override
	public V1 ConvertOutput(V pInput) {
		return null;
	}

	@Override
	public V1 Merge(V1 value1, V1 value2) {
		return null;
	}

}
