// Stand-in for the outside org.flings library (not served by any package registry), written from the project's callers.
package org.flings.parallelization;

import org.flings.ngs.cancer.algorithms.xtended.Params;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the Parallelization of a named kind of work over the regions of a target file.
 */
public class ParallelizationFactory {

	private final String name;
	private final String targetPath;
	private Params params;

	public ParallelizationFactory(String name, String targetPath) {
		this.name = name;
		this.targetPath = targetPath;
	}

	public void setParams(Params params) {
		this.params = params;
	}

	public Parallelization getParallelization(String name) {
		List<Runnable> work = new ArrayList<Runnable>();
		return new Parallelization(work);
	}
}
