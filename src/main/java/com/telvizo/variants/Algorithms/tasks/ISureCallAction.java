package com.telvizo.variants.Algorithms.tasks;

/**
 * An action that can only be executed, with no further splitting.
 *
 */
public interface ISureCallAction<V> {
	/**
	 * get size of task
	 * 
	 * @return
	 */
	public int GetTaskSize();

	/**
	 * set task size
	 * 
	 * @param size
	 */
	void SetTaskSize(int size);

	/**
	 * get the sub action at the given index
	 * 
	 * @param taskIndex
	 * @return
	 */
	public ISureCallAction<V> getSubAction(int taskIndex);

	/**
	 * Invoke action
	 */
	public void DoAction();

}
