// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.interval.tree;

import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.interval.Markers;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * One IntervalTree per chromosome (by the markers' chromosome name)
 */
public class IntervalForest implements Iterable<IntervalTree> {
	private final LinkedHashMap<String, IntervalTree> forest = new LinkedHashMap<String, IntervalTree>();

	public void add(Marker marker) {
		getTree(marker.getChromosomeName()).add(marker);
	}

	public void build() {
		for (IntervalTree tree : forest.values())
			tree.build();
	}

	/**
	 * Tree of the chromosome ("chr1" and "1" are the same), an empty one when none was added yet
	 */
	public synchronized IntervalTree getTree(String chromo) {
		String name = ca.mcgill.mcb.pcingola.interval.Chromosome.simpleName(chromo);
		IntervalTree tree = forest.get(name);
		if (tree == null) {
			tree = new IntervalTree();
			forest.put(name, tree);
		}
		return tree;
	}

	/**
	 * Markers overlapping the marker, on its chromosome
	 */
	public Markers query(Marker marker) {
		return getTree(marker.getChromosomeName()).query(marker);
	}

	@Override
	public Iterator<IntervalTree> iterator() {
		return forest.values().iterator();
	}
}
