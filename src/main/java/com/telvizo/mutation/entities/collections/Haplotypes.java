/*
 * Pairs a list of Haplotype objects with a list of Calls. size() counts only haplotypes and
 * numberOfCalls() counts only calls, and the merge and add methods append to the current lists in
 * place.
 */
package com.telvizo.mutation.entities.collections;

import com.telvizo.mutation.entities.Haplotype;

import java.util.ArrayList;
import java.util.List;

public class Haplotypes {
    private List<Haplotype> haplotypes = null;
    private List<Calls> calls = null;

    public List<Haplotype> getHaplotypes() {
        return haplotypes;
    }

    public void setHaplotypes(List<Haplotype> haplotypes) {
        this.haplotypes = haplotypes;
    }

    public List<Calls> getCalls() {
        return calls;
    }

    public void setCalls(List<Calls> calls) {
        this.calls = calls;
    }

    /**
     * Starts with two empty growable lists, so the add and merge methods can append.
     */
    public Haplotypes() {
        haplotypes = new ArrayList<Haplotype>();
        calls = new ArrayList<Calls>();
    }

    /**
     * Stores the given list itself; calls start as a new empty list.
     */
    public Haplotypes(List<Haplotype> haplotypes) {
        this.haplotypes = haplotypes;
        this.calls = new ArrayList<Calls>();
    }

    public Haplotypes(List<Haplotype> haplotypes, List<Calls> calls) {
        this.haplotypes = haplotypes;
        this.calls = calls;
    }

    public int size() {
        return haplotypes.size();
    }

    public int numberOfCalls() {
        return calls.size();
    }

    /**
     * A null argument is ignored rather than thrown on.
     */
    public void AddCalls(List<Calls> calls) {
        if (calls != null)
            this.calls.addAll(calls);
    }

    public void AddHaplotypes(List<Haplotype> haplotypes) {
        if (haplotypes != null)
            this.haplotypes.addAll(haplotypes);
    }

    /**
     * Appends both of the other object's lists in order, but its own objects are not copied.
     */
    public void MergeHaplotypes(Haplotypes haplotypes) {
        if (haplotypes != null) {
            this.haplotypes.addAll(haplotypes.getHaplotypes());
            this.calls.addAll(haplotypes.getCalls());
        }
    }

    public static void main(String[] args) {

    }
}
