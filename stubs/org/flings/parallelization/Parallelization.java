// Stand-in for the outside org.flings library (not served by any package registry), written from the project's callers.
package org.flings.parallelization;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs its pieces of work on a pool of this machine's threads, waits for all of them and then
 * runs the step that joins their results.
 */
public class Parallelization {

	private final List<Runnable> work;
	private final int threads;
	private final Runnable whenDone;

	public Parallelization(List<Runnable> work, int threads, Runnable whenDone) {
		this.work = work;
		this.threads = Math.max(1, threads);
		this.whenDone = whenDone;
	}

	public void Run() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(threads);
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
		if (whenDone != null) {
			whenDone.run();
		}
	}
}
