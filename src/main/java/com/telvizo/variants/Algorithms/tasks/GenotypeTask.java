/*
 * Declares a fork/join task typed over lists of BAMRegion and Calls, holding a region list and a
 * call list with accessors. Each overridden task method returns null or 0 or does nothing, so
 * forking or invoking this task yields null.
 */
package com.telvizo.variants.Algorithms.tasks;

import com.telvizo.mutation.entities.BAMRegion;
import com.telvizo.mutation.entities.collections.Calls;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RecursiveTask;

public class GenotypeTask extends RecursiveTask<List<Calls>> implements ISureCallTask<List<BAMRegion>,List<Calls>>{

	/**
	 * Starts as an empty list, while calls stays null until setCalls is used.
	 */
	private List<BAMRegion> regions=new ArrayList<BAMRegion>();
	private List<Calls>calls = null;
	
	volatile int ACCEPTABLESIZE=1;
	volatile int currentsize=-1;
	
	/**
	 * @return the regions
	 */
	public List<BAMRegion> getRegions() {
		return regions;
	}

	/**
	 * @param regions the regions to set
	 */
	public void setRegions(List<BAMRegion> regions) {
		// Stores the given list itself, so later changes by the caller show through.
		this.regions = regions;
	}

	/**
	 * @return the calls
	 */
	public List<Calls> getCalls() {
		return calls;
	}

	/**
	 * @param calls the calls to set
	 */
	public void setCalls(List<Calls> calls) {
		this.calls = calls;
	}

	
	
	/**
	 * @constructor
	 */
	public GenotypeTask()
	{
		
	}
	
	@Override
	protected List<Calls> compute() {
		
		return null;
	}

	public static void main(String[] args) {
		}	

	@Override
	public int GetTaskSize() {
		return 0;
	}

	@Override
	public void SetTaskSize(int size) {
		
		
	}

	@Override
	public ISureCallAction<List<Calls>> getSubAction(int level) {
		
		return null;
	}

	@Override
	public void DoAction() {
		
	}

	@Override
	public List<ISureCallTask<List<BAMRegion>, List<Calls>>> GetSubTasks(int level) {
		
		return null;
	}

	@Override
	public List<ISureCallTask<List<BAMRegion>, List<Calls>>> GetTaskSplit(
			int levelOfSPlit) {
		
		return null;
	}

	@Override
	public List<ISureCallTask<List<BAMRegion>, List<Calls>>> GetTasksOfSize( int levelOfSplit,int size) {
		
		return null;
	}

	@Override
	public List<Calls> Merge(List<Calls> firstInput, List<Calls> secondInput) {
		return null;
	}

	@Override
	public List<Calls> DoTask() {
		return null;
	}

	@Override
	public List<BAMRegion> ConvertInput(List<Calls> input) {
		return null;
	}

	@Override
	public List<Calls> ConvertOutput(List<BAMRegion> output) {
		return null;
	}
}
