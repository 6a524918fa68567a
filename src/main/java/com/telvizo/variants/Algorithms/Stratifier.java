/*
 * Keeps a uniform random sample of at most target records from a stream by reservoir sampling.
 * init or reset starts a new pass, examine feeds records, and getOutput returns the sample.
 */
package com.telvizo.variants.Algorithms;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class Stratifier<V extends SAMRecord> {

	private List<V> cache = null;
	private boolean doExact = false;
	private int totalReads;
	private int target = 1;
	private int numDiscardedReads;

	public Stratifier(int target, boolean exactDownsampling) {
			// Zero is allowed and keeps nothing.
			if ((target)<0) throw new IllegalArgumentException("Illegal fraction value");

		this.target = target;
		this.doExact = exactDownsampling;
		init();
		reset();
	}

	public void init() {
		this.cache =  this.doExact? new LinkedList<V>(): new ArrayList<V>(target);
		this.totalReads = 0;
	}

	public void reset () {
		this.numDiscardedReads = 0;
		this.cache =  this.doExact? new LinkedList<V>(): new ArrayList<V>(target);
		this.totalReads = 0;
	}

	// Reservoir sampling
	public void examine(V item){
		//take item into the pool if in downsampling schedule
		totalReads ++;
		// The first target records fill the cache. Record n after that draws a slot in [0, n) and
		// replaces it only if the slot is below target, so it is kept with probability target/n;
		// e.g. with target 2, the third record is kept with probability 2 in 3. Every record past
		// target counts as discarded.
		if(this.totalReads <= this.target){
			this.cache.add(item);
		}else{
			if(this.doExact){
				// A LinkedList cache is copied to an ArrayList so set by index is cheap.
				this.cache = new ArrayList<V>(this.cache);
			}
			int replacementIndex = ThreadLocalRandom.current().nextInt(0, this.totalReads);
			if (replacementIndex < this.target) {
				cache.set(replacementIndex, item);
			}
			this.numDiscardedReads ++;
		}
	}

	public void examine(List<V> items){
		if(target == -1){
			this.cache = items;
		} else {
			for(SAMRecord item : items){
				this.examine((V)item );
			}
		}
	}

	public List<V> getOutput(){

		// Returns the live cache, not a copy.
		return (this.cache == null  || this.cache.isEmpty())? Collections.<V>emptyList() : this.cache;
	}

	public static void main(String[] args){

	}

}
