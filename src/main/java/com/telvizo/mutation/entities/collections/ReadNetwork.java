package com.telvizo.mutation.entities.collections;

import com.telvizo.mutation.entities.Edge;
import com.telvizo.mutation.entities.Node;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Directed graph of k-mers (a de Bruijn graph) built from a region's reference and reads. Nodes
 * are k-mers, an edge joins two k-mers that follow each other in a sequence, and its multiplicity
 * counts how often they did. Edges seen on the reference are reference edges.
 * Sets handed out are copies, so callers may change the graph while going through them.
 */
public class ReadNetwork {

	private final Map<Node, Set<Edge>> outgoing = new LinkedHashMap<Node, Set<Edge>>();
	private final Map<Node, Set<Edge>> incoming = new LinkedHashMap<Node, Set<Edge>>();
	/**
	 * Edge to [source, target]; every edge here is also in outgoing of its source and incoming of
	 * its target.
	 */
	private final Map<Edge, Node[]> ends = new LinkedHashMap<Edge, Node[]>();

	public boolean addVertex(Node v) {
		// A node already present keeps its edges.
		if (outgoing.containsKey(v))
			return false;
		outgoing.put(v, new LinkedHashSet<Edge>());
		incoming.put(v, new LinkedHashSet<Edge>());
		return true;
	}

	/**
	 * Adds the edge from source to target; both nodes are added if missing.
	 */
	public boolean addEdge(Node source, Node target, Edge e) {
		// An edge already present is neither re-added nor moved to other nodes.
		if (ends.containsKey(e))
			return false;
		addVertex(source);
		addVertex(target);
		ends.put(e, new Node[] { source, target });
		outgoing.get(source).add(e);
		incoming.get(target).add(e);
		return true;
	}

	public Edge getEdge(Node source, Node target) {
		Set<Edge> out = outgoing.get(source);
		if (out == null)
			return null;
		for (Edge e : out) {
			// Returns the first matching edge in insertion order.
			if (ends.get(e)[1].equals(target))
				return e;
		}
		return null;
	}

	public boolean removeEdge(Edge e) {
		Node[] st = ends.remove(e);
		if (st == null)
			return false;
		outgoing.get(st[0]).remove(e);
		incoming.get(st[1]).remove(e);
		return true;
	}

	public boolean removeVertex(Node v) {
		if (!outgoing.containsKey(v))
			return false;
		// Copies are walked because removeEdge changes these sets.
		for (Edge e : new LinkedHashSet<Edge>(outgoing.get(v)))
			removeEdge(e);
		for (Edge e : new LinkedHashSet<Edge>(incoming.get(v)))
			removeEdge(e);
		outgoing.remove(v);
		incoming.remove(v);
		return true;
	}

	public void removeAllVertices(List<Node> nodes) {
		for (Node v : nodes)
			removeVertex(v);
	}

	public void removeAllEdges(List<Edge> edges) {
		for (Edge e : edges)
			removeEdge(e);
	}

	public Set<Node> vertexSet() {
		return new LinkedHashSet<Node>(outgoing.keySet());
	}

	public Set<Edge> edgeSet() {
		return new LinkedHashSet<Edge>(ends.keySet());
	}

	public Node getEdgeSource(Edge e) {
		return ends.get(e)[0];
	}

	public Node getEdgeTarget(Edge e) {
		return ends.get(e)[1];
	}

	public Set<Edge> outgoingEdgesOf(Node v) {
		return new LinkedHashSet<Edge>(outgoing.get(v));
	}

	public Set<Edge> incomingEdgesOf(Node v) {
		return new LinkedHashSet<Edge>(incoming.get(v));
	}

	public int outDegreeOf(Node v) {
		// v must be in the graph; an unknown node fails here, as in the other per-node lookups.
		return outgoing.get(v).size();
	}

	public int inDegreeOf(Node v) {
		return incoming.get(v).size();
	}

	/**
	 * A node is on the reference when any of its edges is a reference edge.
	 */
	public boolean isReference(Node v) {
		for (Edge e : outgoing.get(v))
			if (e.isRef())
				return true;
		for (Edge e : incoming.get(v))
			if (e.isRef())
				return true;
		return false;
	}

	/**
	 * The reference node that no reference edge enters, or null.
	 */
	public Node getReferenceSourceNode() {
		// The first match in insertion order is returned, even when several nodes qualify.
		for (Node v : outgoing.keySet()) {
			if (hasRefEdge(outgoing.get(v)) && !hasRefEdge(incoming.get(v)))
				return v;
		}
		return null;
	}

	/**
	 * The reference node that no reference edge leaves, or null.
	 */
	public Node getReferenceSinkNode() {
		for (Node v : outgoing.keySet()) {
			if (hasRefEdge(incoming.get(v)) && !hasRefEdge(outgoing.get(v)))
				return v;
		}
		return null;
	}

	/**
	 * The next node along the reference edge leaving v, or null.
	 */
	public Node getNextReferenceNode(Node v) {
		if (v == null)
			return null;
		// Follows the first reference edge in insertion order.
		for (Edge e : outgoing.get(v))
			if (e.isRef())
				return ends.get(e)[1];
		return null;
	}

	/**
	 * Spells the reference path from one node to another: the first node's bases (if
	 * includeStart), then each following node's suffix, up to the last node's suffix (if
	 * includeStop).
	 */
	public byte[] getReferenceBytes(Node from, Node to, boolean includeStart, boolean includeStop) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Node v = from;
		if (includeStart)
			bytes.write(v.getSequence(), 0, v.getSequence().length);
		// from equal to to gives only the first node's bases, or nothing without includeStart.
		if (v.equals(to))
			return bytes.toByteArray();
		v = getNextReferenceNode(v);
		// Nodes ACG, CGT and GTA with both ends included give ACGTA.
		while (v != null && !v.equals(to)) {
			byte[] s = v.getSuffix();
			bytes.write(s, 0, s.length);
			v = getNextReferenceNode(v);
		}
		// v is null when the reference edges ran out before reaching to; then no stop suffix is
		// added.
		if (includeStop && v != null) {
			byte[] s = v.getSuffix();
			bytes.write(s, 0, s.length);
		}
		return bytes.toByteArray();
	}

	/**
	 * Adds two consecutive k-mers and the edge between them, or counts the edge once more if it is
	 * there. A reference pair whose two k-mers are both known already, or are the same k-mer, means the reference repeats
	 * a k-mer, which this k cannot represent: then false is returned.
	 */
	public boolean addKmers(byte[] kmer1, byte[] kmer2, boolean isRef) {
		// Node count before adding: no growth means neither k-mer is new.
		int before = outgoing.size();
		Node v1 = new Node(kmer1, kmer1.length);
		Node v2 = new Node(kmer2, kmer2.length);
		addVertex(v1);
		addVertex(v2);
		// Checked after addVertex, so a new k-mer paired with itself stays in the graph though
		// false is returned.
		if (isRef && (outgoing.size() == before || v1.equals(v2)))
			return false;
		Edge e = getEdge(v1, v2);
		if (e == null) {
			addEdge(v1, v2, new Edge(isRef));
		} else {
			if (isRef)
				e.setIsRef(true);
			e.setMultiplicity(e.getMultiplicity() + 1);
		}
		return true;
	}

	private static boolean hasRefEdge(Set<Edge> edges) {
		for (Edge e : edges)
			if (e.isRef())
				return true;
		return false;
	}
}
