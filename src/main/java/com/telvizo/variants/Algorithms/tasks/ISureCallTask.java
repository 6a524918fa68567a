package com.telvizo.variants.Algorithms.tasks;

import java.util.List;

/**
 * A task that can be split into sub-tasks whose results are merged. V: the input type, V1: the
 * result type.
 */
public interface ISureCallTask<V, V1> extends ISureCallAction<V1> {
	/**
	 * Returns subtasks for the given index; an implementation may return null.
	 */
	public List<ISureCallTask<V, V1>> GetSubTasks(int taskIndex);

	/**
	 * split the task into sub-tasks
	 * 
	 * @param size
	 * @return
	 */
	public List<ISureCallTask<V, V1>> GetTaskSplit(int size);

	/**
	 * split the task into tasks of the given size
	 * 
	 * @param clevel
	 * @param tsize
	 * @return
	 */
	public List<ISureCallTask<V, V1>> GetTasksOfSize(int clevel, int tsize);
	
	/**
	 * merge the result
	 * 
	 * @param v1
	 * @param v2
	 * @return
	 */
	public V1 Merge(V1 v1, V1 v2);

	/**
	 * Runs the work in this thread without splitting and returns its result.
	 */
	public V1 DoTask();

	public V ConvertInput(V1 v1);

	/**
	 * 
	 * @param v
	 * @return
	 */
	public V1 ConvertOutput(V v);

}
