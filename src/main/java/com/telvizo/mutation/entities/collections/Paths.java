package com.telvizo.mutation.entities.collections;

import com.telvizo.mutation.entities.Edge;
import com.telvizo.mutation.entities.Node;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Paths through a read network from its reference source node to its reference sink node, ranked
 * by the summed multiplicity of their edges (the read support).
 */
public class Paths {

	/**
	 * At most this many complete paths are looked at per network, so a tangled network still
	 * finishes.
	 */
	private static final int MAX_PATHS_VISITED = 10000;

	/**
	 * The k best paths from the reference source to the reference sink, best first; paths never
	 * visit a node twice. Empty when the network has no reference source or sink.
	 */
	public static List<Path> getKBestPaths(ReadNetwork network, int k) {
		List<Path> found = new ArrayList<Path>();
		Node source = network.getReferenceSourceNode();
		Node sink = network.getReferenceSinkNode();
		if (source == null || sink == null || k <= 0)
			return found;
		// Nodes on the current path; the source goes in first so no path can come back to it.
		Set<Node> onPath = new LinkedHashSet<Node>();
		onPath.add(source);
		search(network, source, sink, new ArrayList<Edge>(), onPath, found);
		Collections.sort(found, new Comparator<Path>() {
			@Override
			public int compare(Path a, Path b) {
				// Best score first; Collections.sort is stable, so equal scores keep the order the
				// search found them.
				return Integer.compare(b.getScore(), a.getScore());
			}
		});
		// Copied so the result is not a view of the full list.
		return new ArrayList<Path>(found.subList(0, Math.min(k, found.size())));
	}

	private static void search(ReadNetwork network, Node v, Node sink, List<Edge> edges, Set<Node> onPath,
			List<Path> found) {
		// The cap counts complete paths found, so which paths are kept depends on edge order.
		if (found.size() >= MAX_PATHS_VISITED)
			return;
		if (v.equals(sink)) {
			found.add(new Path(network, new ArrayList<Edge>(edges)));
			return;
		}
		for (Edge e : network.outgoingEdgesOf(v)) {
			Node next = network.getEdgeTarget(e);
			// A node already on the path is skipped, which keeps paths free of cycles.
			if (onPath.contains(next))
				continue;
			onPath.add(next);
			edges.add(e);
			search(network, next, sink, edges, onPath, found);
			// Undone after the call so edges and onPath match the current depth again.
			edges.remove(edges.size() - 1);
			onPath.remove(next);
		}
	}

	/**
	 * One path: its edges in order, within its network.
	 */
	public static class Path {

		/**
		 * Scores for align; a gap of length L costs GAP_OPEN + (L - 1) * GAP_EXTEND, so a 3-base
		 * gap costs -28.
		 */
		private static final int MATCH = 20;
		private static final int MISMATCH = -15;
		private static final int GAP_OPEN = -26;
		private static final int GAP_EXTEND = -1;

		private final ReadNetwork network;
		private final List<Edge> edges;

		public Path(ReadNetwork network, List<Edge> edges) {
			this.network = network;
			this.edges = edges;
		}

		/**
		 * Summed multiplicity of the path's edges.
		 */
		public int getScore() {
			int score = 0;
			for (Edge e : edges)
				score += e.getMultiplicity();
			return score;
		}

		/**
		 * The bases the path spells: its first node whole, then each next node's suffix.
		 */
		public byte[] getBases() {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (edges.isEmpty())
				return bytes.toByteArray();
			byte[] first = network.getEdgeSource(edges.get(0)).getSequence();
			bytes.write(first, 0, first.length);
			for (Edge e : edges) {
				byte[] s = network.getEdgeTarget(e).getSuffix();
				bytes.write(s, 0, s.length);
			}
			return bytes.toByteArray();
		}

		/**
		 * The path's bases aligned end to end against the network's reference (source to sink),
		 * as M, I and D elements. Empty when the network has no reference path.
		 */
		public Cigar calculateCigar() {
			Node source = network.getReferenceSourceNode();
			Node sink = network.getReferenceSinkNode();
			if (source == null || sink == null)
				return new Cigar();
			return align(network.getReferenceBytes(source, sink, true, true), getBases());
		}

		/**
		 * Global alignment with affine gaps (Gotoh). State 0: match/mismatch, 1: insertion in the
		 * path (I), 2: deletion from the reference (D).
		 */
		static Cigar align(byte[] ref, byte[] alt) {
			int n = ref.length, m = alt.length;
			if (n == 0 && m == 0)
				return new Cigar();
			// A quarter of MIN_VALUE, so adding penalties to an unreachable cell cannot wrap round
			// to a large positive score.
			final int NEG = Integer.MIN_VALUE / 4;
			int[][][] s = new int[3][n + 1][m + 1];
			int[][][] from = new int[3][n + 1][m + 1];
			for (int i = 0; i <= n; i++)
				for (int j = 0; j <= m; j++) {
					s[0][i][j] = NEG;
					s[1][i][j] = NEG;
					s[2][i][j] = NEG;
				}
			s[0][0][0] = 0;
			for (int j = 1; j <= m; j++) {
				// Path bases before any reference base form one leading insertion: 2 bases score
				// -27.
				s[1][0][j] = GAP_OPEN + (j - 1) * GAP_EXTEND;
				// from holds the state of the previous cell; the first gap cell is entered from
				// state 0.
				from[1][0][j] = j == 1 ? 0 : 1;
			}
			for (int i = 1; i <= n; i++) {
				s[2][i][0] = GAP_OPEN + (i - 1) * GAP_EXTEND;
				from[2][i][0] = i == 1 ? 0 : 2;
			}
			for (int i = 1; i <= n; i++) {
				for (int j = 1; j <= m; j++) {
					int sub = ref[i - 1] == alt[j - 1] ? MATCH : MISMATCH;
					// Predecessor is the best of the three states; on a tie the lower state number
					// wins.
					int best = 0;
					for (int t = 1; t < 3; t++)
						if (s[t][i - 1][j - 1] > s[best][i - 1][j - 1])
							best = t;
					s[0][i][j] = s[best][i - 1][j - 1] + sub;
					from[0][i][j] = best;

					// An insertion opens from match or deletion; on a tie, extending the open gap
					// wins.
					int open = Math.max(s[0][i][j - 1], s[2][i][j - 1]) + GAP_OPEN;
					int ext = s[1][i][j - 1] + GAP_EXTEND;
					if (ext >= open) {
						s[1][i][j] = ext;
						from[1][i][j] = 1;
					} else {
						s[1][i][j] = open;
						from[1][i][j] = s[0][i][j - 1] >= s[2][i][j - 1] ? 0 : 2;
					}

					// Same for a deletion, opened from match or insertion.
					open = Math.max(s[0][i - 1][j], s[1][i - 1][j]) + GAP_OPEN;
					ext = s[2][i - 1][j] + GAP_EXTEND;
					if (ext >= open) {
						s[2][i][j] = ext;
						from[2][i][j] = 2;
					} else {
						s[2][i][j] = open;
						from[2][i][j] = s[0][i - 1][j] >= s[1][i - 1][j] ? 0 : 1;
					}
				}
			}
			// The alignment ends in whichever state scores best at the last cell.
			int state = 0;
			for (int t = 1; t < 3; t++)
				if (s[t][n][m] > s[state][n][m])
					state = t;
			List<CigarOperator> ops = new ArrayList<CigarOperator>();
			int i = n, j = m;
			while (i > 0 || j > 0) {
				int prev = from[state][i][j];
				if (state == 0) {
					ops.add(CigarOperator.M);
					i--;
					j--;
				} else if (state == 1) {
					ops.add(CigarOperator.I);
					j--;
				} else {
					ops.add(CigarOperator.D);
					i--;
				}
				state = prev;
			}
			// Traceback runs end to start, so the operators are reversed.
			Collections.reverse(ops);
			Cigar cigar = new Cigar();
			int run = 0;
			CigarOperator last = null;
			for (CigarOperator op : ops) {
				if (op == last) {
					run++;
				} else {
					if (last != null)
						cigar.add(new CigarElement(run, last));
					last = op;
					run = 1;
				}
			}
			if (last != null)
				cigar.add(new CigarElement(run, last));
			return cigar;
		}
	}
}
