/*
 * Holds Genotype objects behind the List interface and forwards each supported call to the list
 * returned by getGenotypes(), so a subclass that overrides that method (as OnDemandGenotypes does
 * to load lazily) changes where every call reads and writes. The add, addAll, remove, removeAll,
 * retainAll, set and clear calls first go through canChange(), which fails once fixConstant() has
 * been called. Positional inserts and list iterators are not supported. Static factories wrap or
 * copy lists and return the shared frozen empty NO_GENOTYPES for null input. subset() builds a new
 * collection from a Variants object by keeping only the likelihoods of chosen alleles and,
 * optionally, re-calling each genotype.
 */
package com.telvizo.mutation.entities.collections;

import com.telvizo.mutation.entities.Allele;
import com.telvizo.mutation.entities.Genotype;
import com.telvizo.mutation.entities.Haplotype;
import com.telvizo.variants.Algorithms.factory.GenotypeFactory;
import com.telvizo.variants.Algorithms.snppet.likelihoods.Likelihood;
import com.telvizo.variants.common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class Genotypes implements List<Genotype> {
    /**
     * Throws IllegalAccessError, an Error rather than an exception, so ordinary catch (Exception)
     * blocks do not intercept a write to a frozen collection.
     */
    final public void canChange() {
        if (isConstant) throw new IllegalAccessError("Can not change");
    }

    /**
     * Keeps the caller's list itself, so later changes made through either reference are seen by
     * both.
     */
    public Genotypes(final List<Genotype> genotypes) {
        this.genotypes = genotypes;
    }

    /**
     * Set only by fixConstant() and never cleared, so freezing is one-way.
     */
    boolean isConstant = false;

    /**
     * Returns this so a collection can be frozen in the same expression that builds it, as
     * NO_GENOTYPES is.
     */
    public final Genotypes fixConstant() {
        isConstant = true;
        return this;
    }

    @Override
    public boolean add(Genotype genotype) {
        canChange();
        return getGenotypes().add(genotype);
    }

    @Override
    public void add(int index, Genotype element) {
        // Throws whether or not the collection is frozen.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends Genotype> c) {
        canChange();
        return getGenotypes().addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends Genotype> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        canChange();
        getGenotypes().clear();
    }

    @Override
    public boolean contains(Object o) {
        return getGenotypes().contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return getGenotypes().containsAll(c);
    }

    /**
     * Stops at the first element of c that is present; an empty c gives false.
     */
    public boolean containsAny(final Collection<? extends Genotype> c) {

        for (final Genotype g : c)
            if (contains(g))
                return true;

        return false;
    }

    @Override
    public Genotype get(int index) {
        return getGenotypes().get(index);
    }

    @Override
    public int indexOf(Object o) {
        return getGenotypes().indexOf(o);
    }

    @Override
    public boolean isEmpty() {
        return getGenotypes().isEmpty();
    }

    @Override
    public Iterator<Genotype> iterator() {
        return getGenotypes().iterator();
    }

    @Override
    public int lastIndexOf(Object o) {
        return getGenotypes().lastIndexOf(o);
    }

    @Override
    public ListIterator<Genotype> listIterator() {
        // List's default sort and replaceAll work through listIterator(), so those calls also
        // throw on this class.
        throw new UnsupportedOperationException();
    }

    @Override
    public ListIterator<Genotype> listIterator(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        canChange();
        return getGenotypes().remove(o);
    }

    @Override
    public Genotype remove(int index) {
        canChange();
        return getGenotypes().remove(index);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        canChange();
        return getGenotypes().removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        canChange();
        return getGenotypes().retainAll(c);
    }

    @Override
    public Genotype set(int index, Genotype element) {
        canChange();
        return getGenotypes().set(index, element);
    }

    @Override
    public int size() {
        return getGenotypes().size();
    }

    @Override
    public List<Genotype> subList(int fromIndex, int toIndex) {
        return getGenotypes().subList(fromIndex, toIndex);
    }

    @Override
    public Object[] toArray() {
        return getGenotypes().toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return getGenotypes().toArray(a);
    }

    public final static Genotypes getInstance() {
        return new Genotypes();
    }

    public final static Genotypes getInstance(int capacity) {
        return new Genotypes(capacity);
    }

    public final static Genotypes getInstance(ArrayList<Genotype> genotypes) {
        // A null list yields the shared frozen NO_GENOTYPES, so any later add or remove on the
        // result throws IllegalAccessError.
        return (genotypes == null) ? NO_GENOTYPES : new Genotypes(genotypes);
    }

    public final static Genotypes create(Genotype... gs) {
        // The varargs are copied into an ArrayList because Arrays.asList is fixed-size; create()
        // with no arguments therefore gives an empty, growable collection.
        return getInstance(new ArrayList<Genotype>(Arrays.asList(gs)));
    }

    /**
     * Every forwarding method calls this rather than reading the field, which is what lets a
     * subclass override supply or load the list.
     */
    public List<Genotype> getGenotypes() {
        return genotypes;
    }

    public boolean isOnDemand() {
        // False once an OnDemandGenotypes has loaded, because process() clears its pending data.
        return (this instanceof OnDemandGenotypes) && ((OnDemandGenotypes) this).getUnLoadedData() != null;
    }

    List<Genotype> genotypes;
    /**
     * One instance shared by all callers; it is empty and frozen.
     */
    final public static Genotypes NO_GENOTYPES = new Genotypes(new ArrayList<Genotype>(0)).fixConstant();

    protected Genotypes() {
        genotypes = new ArrayList<Genotype>(10);
    }

    public static final Genotypes copy(final Genotypes others) {
        // Shallow copy: the new list holds the same Genotype objects. Reading
        // others.getGenotypes() forces an on-demand source to load, and unlike the Collection
        // overload a null argument is not accepted.
        return (Genotypes.getInstance(new ArrayList<Genotype>(others.getGenotypes())));
    }

    public static final Genotypes copy(final Collection<Genotype> others) {
        return (others == null) ? NO_GENOTYPES : (Genotypes.getInstance(new ArrayList<Genotype>(others)));
    }

    protected Genotypes(int capacity) {
        genotypes = new ArrayList<Genotype>(capacity);
    }

    public static void main(String[] args) {
    }

    /**
     * One shared two-entry no-call allele list, reused for every no-call genotype built in
     * subset().
     */
    private final static List<Allele> NO_CALL_ALLELES = Arrays.asList(Haplotype.NO_CALL, Haplotype.NO_CALL);

    /**
     * Returns a new set of genotypes whose likelihoods are restricted to the given alleles.
     *
     * @param variants           - the Variants from whence the genotypes should be subsetted
     * @param allelesToUse       - the alleles to keep, the reference allele first
     * @param keepGenotypesField if true, the most likely genotype is called from the subsetted likelihoods,
     *                           otherwise the genotypes are set to no-call
     */

    public static Genotypes subset(final Variants variants, final List<Allele> allelesToUse, boolean keepGenotypesField) {
        final Genotypes oldGenotypes = variants.getGenotypes();
        final Genotypes newGenotypes = Genotypes.create();

        final int nAlleles = variants.getAlternateAlleles().size();
        // Counts the kept alternate alleles, given that allelesToUse lists the reference first.
        final int nOriginalGenotypes = allelesToUse.size() - 1;

        final List<Integer> subsetLikelihoods;            // indices of the likelihoods to keep

        // When every alternate is kept, or nothing beyond the reference is, the likelihood vectors
        // are used as they are.
        if (nOriginalGenotypes == nAlleles || allelesToUse.size() <= 1) {
            // don't subset at all, using the original genotypes
            subsetLikelihoods = null;
        } else {
            subsetLikelihoods = new ArrayList<>(30);

            // Slot k stands for allele index k+1 in the pair numbering; index 0 is the reference,
            // which is never dropped.
            final boolean[] keepTheseAlleles = new boolean[nAlleles];

            for (int k = 0; k < nAlleles; k++)
                if (allelesToUse.contains(variants.getAlternateAllele(k)))
                    keepTheseAlleles[k] = true;

            // Each index below m is mapped by getAllelePair to a pair of allele indices over the
            // reference plus nAlleles alternates. For example, with alternates A, B, C and
            // allelesToUse [ref, A, C], the flags are {true, false, true}, so every pair
            // containing index 2 (B) is dropped and pairs built from 0, 1 and 3 are kept.
            final int m = Likelihood.numLikelihoods(1 + nAlleles, 2);

            for (int nonZeroIndex = 0; nonZeroIndex < m; nonZeroIndex++) {
                final Likelihood.PairLikelihood pi = Likelihood.getAllelePair(nonZeroIndex);
                final boolean hasDisallowedAllele =
                        pi.alleleIndex1 != 0 && !keepTheseAlleles[pi.alleleIndex1 - 1] ||
                                pi.alleleIndex2 != 0 && !keepTheseAlleles[pi.alleleIndex2 - 1];

                if (!hasDisallowedAllele) subsetLikelihoods.add(nonZeroIndex);
            }
        }


        for (int i = 0; i < oldGenotypes.size(); i++) {

            final Genotype oldGenotype = oldGenotypes.get(i);

            // don't bother if there no likelihoods
            if (!oldGenotype.hasLikelihoods()) {
                // Built from the no-call alleles alone rather than from oldGenotype, so none of
                // the old genotype's fields are carried over.
                newGenotypes.add(GenotypeFactory.makeGenotype(NO_CALL_ALLELES));
            } else {
                final double[] likelihoods = oldGenotype.getLikelihoods().getAsVector();
                final double[] subsetLikes;

                if (subsetLikelihoods == null) {
                    subsetLikes = likelihoods;
                } else {
                    // Kept entries are copied in ascending original index order, and that order
                    // fixes the new PL layout.
                    final double[] picked = new double[subsetLikelihoods.size()];
                    int k = 0;
                    for (int index : subsetLikelihoods) picked[k++] = likelihoods[index];

                    subsetLikes = Utils.logNormalize(picked, false, true);
                }

                // likelihoods summing close to zero carry no information
                boolean zeroGTs = Utils.sum(subsetLikes) > -0.1;

                if (zeroGTs) {
                    newGenotypes.add(GenotypeFactory.makeGenotype(NO_CALL_ALLELES));
                } else {

                    // The factory is seeded from oldGenotype; below, only PL, the alleles and
                    // log10PError are changed.
                    GenotypeFactory gf = new GenotypeFactory(oldGenotype);

                    // With no alternate kept there is no PL vector to store, so the field is
                    // removed instead.
                    if (nOriginalGenotypes == 0) {
                        gf.noField("PL");

                    } else
                        gf.PL(subsetLikes);


                    if (keepGenotypesField && !zeroGTs) {
                        // The winning index is a position in subsetLikes. With no alternates kept
                        // it is fixed at 0, which is why GQ is skipped just below.
                        int index = (nOriginalGenotypes == 0) ? 0 : Utils.maxElementIndex(subsetLikes);
                        Likelihood.PairLikelihood gtAlleles = Likelihood.getAllelePair(index);
                        // Pair indices are positions in allelesToUse, so its reference allele
                        // must come first.
                        List<Allele> bestAlleles = Arrays.asList(allelesToUse.get(gtAlleles.alleleIndex1), allelesToUse.get(gtAlleles.alleleIndex2));

                        gf.alleles(bestAlleles);

                        if (nOriginalGenotypes != 0)              // only if we have PLs, anyway
                            gf.log10PError(Likelihood.getGQLog10FromLikelihoods(index, subsetLikes));


                    } else
                        gf.alleles(NO_CALL_ALLELES);

                    newGenotypes.add(gf.make());
                }
            }
        }

        // Each input genotype adds exactly one output genotype, so the result matches oldGenotypes
        // in size and order.
        return newGenotypes;
    }

}
