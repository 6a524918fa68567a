package com.telvizo.mutation.entities;

import com.telvizo.mutation.entities.collections.ReadNetwork;

import java.io.Serializable;
import java.util.Comparator;

/**
 * This class represents an edge of the read network
 */
@SuppressWarnings("PmdUseVarargs")
public class Edge {
    private int multiplicity;
    private boolean isRef;

    /**
     * The first two constructors start multiplicity at 1.
     */
    public Edge() {
        multiplicity = 1;
        isRef = false;
    }

    public Edge(boolean isRef) {
        multiplicity = 1;
        this.isRef = isRef;
    }

    /**
     * The parameter order is isRef, then multiplicity.
     */
    public Edge( boolean isRef, int multiplicity) {
        this.multiplicity = multiplicity;
        this.isRef = isRef;
    }


    public int getMultiplicity() {
        return multiplicity;
    }

    public void setMultiplicity(int multiplicity) {
        this.multiplicity = multiplicity;
    }

    public boolean isRef() {
        return isRef;
    }

    public void setIsRef(boolean ref) {
        isRef = ref;
    }

    /**
     * Checks whether an input edge which belongs to input network is similar to this edge.
     *
     * @param rn   network that 'this' edge belongs to
     * @param edge edge to compare to
     * @return true if these two edges are considered identical. otherwise false.
     */
    public boolean equals(final ReadNetwork rn, final Edge edge) {

        // Get source/target node for this edge and compare to source/target node for input edge.
        // Multiplicty is not compared here.
        if (rn.getEdgeSource(this).equals(rn.getEdgeSource(edge))
                && rn.getEdgeTarget(this).equals(rn.getEdgeTarget(edge))) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Overloaded version. It checks whether an input edge which belongs to input network is similar to this edge.
     *
     * @param rn         network that 'this' edge belongs to
     * @param edge       edge to compare to
     * @param comparedRg network that input edge belongs to
     * @return true if these two edges are considered identical. otherwise false.
     */
    public boolean equals(final ReadNetwork rn, final Edge edge, final ReadNetwork comparedRg) {

        // Get source/target node for this edge and compare to source/target node for input edge.
        // Multiplicty is not compared here.
        if (rn.getEdgeSource(this).equals(comparedRg.getEdgeSource(edge))
                && rn.getEdgeTarget(this).equals(comparedRg.getEdgeTarget(edge))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Serializable so it can sit inside serialized sorted collections.
     */
    public static class EdgeWeightComparator implements Comparator<Edge>, Serializable {


        /**
         * Sorts by ascending multiplicity only. Edges with equal multiplicity compare as 0
         * whatever their endpoints or isRef.
         */
        @Override
        public int compare(Edge e1, Edge e2) {
            // return the difference
            return e1.multiplicity - e2.multiplicity;
        }
    }
}
