// Stand-in for the outside org.flings library (not served by any package registry), written from the project's callers.
package org.flings.parallelization;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs its pieces of work on this machine's threads and waits for all of them.
 */
public class Parallelization {

	private final List<Runnable> work;

	public Parallelization(List<Runnable> work) {
		this.work = work;
	}

	public void Run() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors()));
		try {
			List<Future<?>> futures = new ArrayList<Future<?>>();
			for (Runnable r : work) {
				futures.add(pool.submit(r));
			}
			for (Future<?> f : futures) {
				f.get();
			}
		} finally {
			pool.shutdown();
		}
	}
}
