/*
 * Base for fork/join tasks that each own an inclusive index range left..right and share one
 * Phaser; subclasses supply the work in compute() and decide in isRoot() which task is the top
 * one.
 */
package com.telvizo.variants.Algorithms.tasks;

import java.util.concurrent.Phaser;
import java.util.concurrent.RecursiveTask;

public abstract class PhasedTask<V> extends RecursiveTask<V> {

	private static final long serialVersionUID = 3445865336652718264L;
	protected int left, right;
	protected Phaser phaser;

	@Override
	protected abstract V compute();

	protected abstract boolean isRoot();

	protected PhasedTask(int left, int right, Phaser phaser) {
		this.left = left;
		this.right = right;
		this.phaser = phaser;
	}

	public static void main(String[] args) {

	}

}
