package com.telvizo.mutation.application;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * 
 * The SureCallFJPool class provides a single instance of a Fork Join Thread Pool.
 * It is important to only use a single instance in an application so that all Java Stream
 * API calls are handled only by this pool.
 * 
 * 
 */
public class SureCallFJPool {
	
	/**
	 * Not synchronized; concurrent first calls to GetFJPool can each create an instance.
	 */
	private static SureCallFJPool instance = null;
	
	private ForkJoinPool pool = null;
	
	/**
	 * A private method that sets up the Fork Join pool in a lazy loading manner, as needed.
	 * 
	 * @return final pool.
	 */
	private ForkJoinPool getPool() {
		// Let's set our pool size to wisely handle the job at hand without locking up the machine
		String customPoolSize = "";
		// Example: 8 processors give a pool of 7 and a common parallelism of 14; 1 processor gives
		// 1 and 2.
		int reducePoolSize = Runtime.getRuntime().availableProcessors();
		reducePoolSize = (reducePoolSize >= 2) ? (reducePoolSize - 1) : 1;
		customPoolSize = String.valueOf(reducePoolSize * 2);

		// Time to set up a custom FJP. Initially, we'll keep our pool one under the system's core count.
		// This should be good enough to at minimum leave a remaining core to run the actual OS.
		// A pool shut down by an earlier run (shutdownPool) is replaced, so callers always get a running pool.
		if (pool == null || pool.isShutdown()) {
			pool = new ForkJoinPool(reducePoolSize);
		}
		
		// Now we need to update the default fork join pool to our custom pool size
		// This will now allow the stream API to use our pre-chosen number of cores
		System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", customPoolSize);
		return pool;
	}
	
	/**
	 * The private constructor for SureCallFJPool.
	 */
	private SureCallFJPool() {
		pool = getPool();
	}
	
	/**
	 * A single access method to our Fork Join thread pool.
	 * 
	 * @return - A running Fork Join thread pool.
	 */
	public static ForkJoinPool GetFJPool() {
		// If our instance is null, we don't have a running thread pool.
		// Start it up...
		if(null==instance) {
			// The constructor already calls getPool, so this second call only sets the property
			// again and returns the same pool.
			instance = new SureCallFJPool();
			return instance.getPool();
		}
		else {
			// Otherwise, we already have a thread pool running. This avoids duplicate initializations.
			return instance.getPool();
		}
	}

	/**
	 * Shutdown method that takes a passed in ForkJoinPool object and shuts the thread pool down.
	 * 
	 * @param pool The ForkJoinPool to shut down.
	 */
	public static void shutdownPool(ForkJoinPool pool) {
		// shutdown our pool. We are finished processing at this point.
		pool.shutdown();
		
		boolean shutdown = false;
		try {
			// An interrupt here leaves shutdown false, and waiting continues in the loop below.
			shutdown = pool.awaitTermination(20, TimeUnit.SECONDS);

		} catch (InterruptedException e) {
			e.printStackTrace();
		} 

		while(!shutdown) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			try {
				shutdown = pool.awaitTermination(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}

}
