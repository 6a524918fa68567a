/*
 * Represents one sample's genotype call: a list of alleles plus optional GQ, DP, AD and PL values,
 * where -1 or null marks an absent value. The genotype type is worked out from the alleles on the
 * first getType call and cached, and the isHet-style predicates all read that cache. setType can
 * overwrite the cache before or after that first call. The inner GenotypeInfo holds a name, a
 * log10 error probability, filters and an attribute map, and getInfo creates it at most once per
 * Genotype. When PL values are present, getLikelihoods turns them into a Likelihood.
 */
package com.telvizo.mutation.entities;

import com.telvizo.variants.Algorithms.snppet.likelihoods.Likelihood;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

public class Genotype {
    private final static Set<String> NO_FILTERS = Collections.emptySet();
    /**
     * Shared empty map that GenotypeInfo uses as an identity marker; each mutator compares against
     * this exact instance and swaps in a fresh HashMap before writing, because writing into it
     * would throw UnsupportedOperationException.
     */
    private static Map<String, Object> NO_ATTRIBUTES = Collections.unmodifiableMap(new HashMap());

    public static final double SUM_GL_THRESH_NOCALL = -0.1D;
    private GenotypeInfo info=null;
    private final List<Allele> alleles;
    /**
     * GQ and DP use -1 as "absent", which is the value the empty constructor sets and what
     * hasField checks.
     */
    private final int GQ;
    private final int DP;
    private final int[] AD;
    private final int[] PL;
    /**
     * Cache for getType; null means not yet derived from the alleles.
     */
    private GenotypeType type = null;
    /**
     * These Genotype attributes are a separate map from the ones held in GenotypeInfo, and
     * setAttributes stores the caller's map by reference.
     */
    private Map<String, Object> attributes;


    public void setType(GenotypeType type) {
        this.type = type;
    }


    public boolean isHomozygous() throws Exception {
        return this.isHomozygousRef() || this.isHomozygousVar();
    }

    public static GenotypeInfo getInfoInstance(String name, double log10PError, Set<String> filters, Map<String, Object> attributes){
        // The returned info is an inner-class instance tied to a throwaway Genotype, so it is not
        // attached to any genotype the caller already holds.
        return new Genotype().getInfo(name,log10PError,filters,attributes);
    }
    public Genotype(List<Allele> alleles, int gq, int dp,  int[] ad,  int[] pl, Map<String, Object> attributes){
        this.alleles=alleles;
        this.GQ=gq;
        this.DP=dp;
        this.AD=ad;
        this.PL=pl;
        setAttributes(attributes);
    }
    /**
     * The empty constructor starts with no info, so the first getInfo call makes one for this
     * Genotype.
     */
    public Genotype(){
        this.alleles=new ArrayList<Allele>(0);
        this.info=null;
        this.GQ=-1;
        this.DP=-1;
        this.AD=null;
        this.PL=null;
    }
    /**
     * The info is made once and kept; later calls return it and ignore their arguments. Each
     * Genotype holds its own GenotypeInfo.
     */
    public GenotypeInfo getInfo(String name, double log10PError, Set<String> filters, Map<String, Object> attributes) {
        if (this.info==null)
            this.info = new GenotypeInfo(name, log10PError, filters, attributes);
        return this.info;
    }

    public Allele getAllele(int index){
        return this.alleles.get(index);
    }

    /**
     * Matching is case-insensitive, so "gq" and "GQ" behave the same; any unknown name gives false
     * rather than an error.
     */
    public boolean hasField(final String field) throws Exception {
        if(field==null || field.isEmpty()) throw new Exception("empty field name");
        final String upperField=field.toUpperCase();
        switch (upperField) {
            case "GQ": return this.getGQ()!=-1;
            case "DP": return this.getDP()!=-1;
            case "PL": return this.getPL()!=null;
            case "AD": return this.getAD()!=null;
            default: return false;
        }
    }

    public int getGQ(){
        return this.GQ;
    }
    public int getDP(){
        return this.DP;
    }
    public int[] getAD(){
        return this.AD;
    }
    public int[] getPL(){
        return this.PL;
    }

    /**
     * Counts by equals, so for the alleles [A, A, B] a call with A returns 2.
     */
    public int count(final Allele allele){
        int count=0;
        for(Allele tmpa:getAlleles()){
            if (tmpa.equals(allele)) count++;
        }
        return count;
    }
    /**
     * The result is computed once; later changes to the allele list are not reflected unless
     * setType is called.
     */
    public GenotypeType getType() throws Exception {
        if(this.type == null) {
            this.type = this.findType();
        }

        return this.type;
    }

    /**
     * Classification rules: an empty list gives UNAVAILABLE, and if every allele reports isNull
     * the result is NO_CALL. Null alleles mixed with called ones give MIXED. Otherwise all-equal
     * alleles give HOM_REF or HOM_VAR by the first allele's isReference, and any difference gives
     * HET. For example, [ref, alt] sets sawDifferent at the second allele, giving HET.
     */
    private GenotypeType findType() throws Exception {
        List alleles =getAlleles();
        if(alleles.isEmpty()) {
            return GenotypeType.UNAVAILABLE;
        } else {
            boolean sawNull = false;
            boolean sawDifferent = false;
            Allele alleleToCompare = null;
            // Only the first non-null allele becomes the comparison target; every later non-null
            // allele is checked against it.
            for (Object allele : alleles) {
                Allele alle = (Allele)allele;
                if(alle.isNull()) {
                    sawNull = true;
                } else if (alleleToCompare == null) {
                    alleleToCompare = alle;
                } else if(!alle.equals(alleleToCompare)) {
                    sawDifferent = true;
                }
            }
            if(sawNull) {
                return alleleToCompare == null ? GenotypeType.NO_CALL : GenotypeType.MIXED;
            } else if(alleleToCompare == null) {
                throw new Exception(" no alleles present ");
            } else {
                return sawDifferent?GenotypeType.HET: (alleleToCompare.isReference()? GenotypeType.HOM_REF: GenotypeType.HOM_VAR);
            }
        }
    }

    public static void main(String[] args) {

    }

    /**
     * Ploidy counts every entry in the allele list, including null alleles.
     */
    public int getPloidy() {
        return this.getAlleles().size();
    }

    public List<Allele> getAlleles() {
        return this.alleles;
    }

    /**
     * Only ploidy and the distinct alleles are compared, so [A, A, B] and [A, B, B] are equal:
     * both have size 3 and both reduce to the set {A, B}. This overloads rather than overrides
     * Object.equals, and TreeSet needs Allele to be naturally ordered.
     */
    public boolean equals( final Genotype genotype ) {
        if( getPloidy() != genotype.getPloidy() ) {
            return false; // gotta have the same number of allele to be equal
        }

        // Compare the alleles of both genotypes as sorted sets.
        final List alleles=getAlleles();
        final List otherAlleles = genotype.getAlleles();

        final Set<Allele> otherGenotypeSet = new TreeSet<>(otherAlleles);
        final Set<Allele> thisGenotypeSet = new TreeSet<>(alleles);

            return thisGenotypeSet.equals(otherGenotypeSet);
    }

    public boolean isHomozygousRef() throws Exception {
        return getType() == GenotypeType.HOM_REF;
    }

    public boolean isHomozygousVar() throws Exception {
        return getType() == GenotypeType.HOM_VAR;
    }

    public Map<String, Object> getAttributes() { return this.attributes; }

    public void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }

    public enum GenotypeType {
        NO_CALL,
        HOM_REF,
        HET,
        HOM_VAR,
        UNAVAILABLE,
        MIXED;

        private GenotypeType() {
        }
    }

    /**
     * This predicate and the ones below it swallow any exception from getType and answer false.
     */
    public boolean isHet() {
         try { return getType() == GenotypeType.HET;}
        catch (Exception e){
            return false;
        }
    }

    public boolean isNoCall() {
        try { return getType() == GenotypeType.NO_CALL;}
        catch (Exception e){
            return false;
        }
    }

    public boolean isCalled() {
        // Both getType calls read the cached value after the first one, so the alleles are
        // classified only once.
        try { return getType() != GenotypeType.NO_CALL && getType() != GenotypeType.UNAVAILABLE;}
        catch (Exception e){
            return false;
        }
    }

    public boolean isMixed() {
        try { return getType() == GenotypeType.MIXED;}
        catch (Exception e){
            return false;
        }
    }

    public boolean isAvailable() {
        try { return getType() != GenotypeType.UNAVAILABLE;}
        catch (Exception e){
            return false;
        }
    }

    public boolean hasLikelihoods() {
        try {
            return getPL() != null;
        }catch (Exception e){
            return false;
        }

    }
    /**
     * Returns null when no PL array is present; otherwise the PL array is handed to
     * Likelihood.fromPLs.
     */
    public com.telvizo.variants.Algorithms.snppet.likelihoods.Likelihood getLikelihoods() {
        return this.hasLikelihoods()? com.telvizo.variants.Algorithms.snppet.likelihoods.Likelihood.fromPLs(getPL()):null;
    }


    /**
     * Holds per-call metadata. attributes starts as the shared NO_ATTRIBUTES map and is replaced
     * by a private HashMap on the first write, so the shared map is never modified.
     */
    public class GenotypeInfo {
        /**
         * A value of 1.0 marks "no error probability", since any real log10 probability is at most
         * 0.
         */
        public static final double NO_LOG10_PERROR = 1.0D;
        private double log10PError = NO_LOG10_PERROR;
        private String name = null;
        private Set<String> filters = null;
        private Map<String, Object> attributes;

        public GenotypeInfo(String name, double log10PError, Set<String> filters, Map<String, Object> attributes) {
            this.attributes = Genotype.NO_ATTRIBUTES;
            this.name = name;
            this.setLog10PError(log10PError);
            this.filters = filters;
            // A null or empty map keeps the shared empty map. A non-empty map is stored by
            // reference, so later puts write into the caller's map.
            if(attributes != null && !attributes.isEmpty()) {
                this.attributes = attributes;
            }

        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            if(name == null) {
                throw new IllegalArgumentException("Name cannot be null " + this);
            } else {
                this.name = name;
            }
        }

        /**
         * Unlike getFilters, this returns null when filters were never set, which is how "not
         * applied" differs from "applied with none passing".
         */
        public Set<String> getFiltersMaybeNull() {
            return this.filters;
        }

        public Set<String> getFilters() {
            return this.filters == null? Genotype.NO_FILTERS: Collections.unmodifiableSet(this.filters);
        }

        public boolean filtersWereApplied() {
            return this.filters != null;
        }

        public boolean isFiltered() {
            // A present but empty filter set counts as not filtered, so this differs from
            // filtersWereApplied.
            return this.filters == null?false:this.filters.size() > 0;
        }

        public boolean isNotFiltered() {
            return !this.isFiltered();
        }

        public void addFilter(String filter) {
            // The set is created before the null and duplicate checks, so after this call filters
            // is non-null even if the call throws.
            if(this.filters == null) {
                this.filters = new HashSet();
            }

            if(filter == null) {
                throw new IllegalArgumentException("BUG: Attempting to add null filter " + this);
            } else if(this.getFilters().contains(filter)) {
                throw new IllegalArgumentException("BUG: Attempting to add duplicate filter " + filter + " at " + this);
            } else {
                this.filters.add(filter);
            }
        }

        public void addFilters(Collection<String> filterList) {
            if(filterList == null) {
                throw new IllegalArgumentException("BUG: Attempting to add null filters at" + this);
            } else {
                Iterator iterator = filterList.iterator();

                while(iterator.hasNext()) {
                    String f = (String)iterator.next();
                    // Filters are added one at a time, so a duplicate partway through throws after
                    // the earlier entries have already been added.
                    this.addFilter(f);
                }

            }
        }

        public boolean hasLog10PError() {
            return this.getLog10PError() != NO_LOG10_PERROR;
        }

        public double getLog10PError() {
            return this.log10PError;
        }

        public double getPhredScaledQual() {
            // The Phred scale is -10 times log10, so a log10PError of -2 gives 20; the 1.0 marker
            // gives -10.
            return this.getLog10PError() * -10.0D;
        }

        public void setLog10PError(double log10PError) {
            // Positive values are rejected except the exact 1.0 marker, which lets the constructor
            // pass NO_LOG10_PERROR through.
            if(log10PError > 0.0D && log10PError != NO_LOG10_PERROR) {
                throw new IllegalArgumentException("BUG: log10PError cannot be > 0 : " + log10PError);
            } else if(Double.isInfinite(this.log10PError)) {
                throw new IllegalArgumentException("BUG: log10PError should not be Infinity");
            } else if(Double.isNaN(this.log10PError)) {
                throw new IllegalArgumentException("BUG: log10PError should not be NaN");
            } else {
                this.log10PError = log10PError;
            }
        }

        public void clearAttributes() {
            // A fresh map replaces the current one rather than clearing it, so a map the caller
            // handed in is left untouched.
            this.attributes = new HashMap();
        }

        public Map<String, Object> getAttributes() {
            return Collections.unmodifiableMap(this.attributes);
        }

        public void setAttributes(Map<String, ?> map) {
            this.clearAttributes();
            this.putAttributes(map);
        }

        public void putAttribute(String key, Object value) {
            this.putAttribute(key, value, false);
        }

        public void putAttribute(String key, Object value, boolean allowOverwrite) {
            // The one-argument putAttribute passes false, so setting an existing key that way
            // throws IllegalStateException.
            if(!allowOverwrite && this.hasAttribute(key)) {
                throw new IllegalStateException("Attempting to overwrite key->value binding: key = " + key + " this = " + this);
            } else {
                if(this.attributes == Genotype.NO_ATTRIBUTES) {
                    this.attributes = new HashMap();
                }

                this.attributes.put(key, value);
            }
        }

        public void removeAttribute(String key) {
            if(this.attributes == Genotype.NO_ATTRIBUTES) {
                this.attributes = new HashMap();
            }

            this.attributes.remove(key);
        }

        public void putAttributes(Map<String, ?> map) {
            if(map != null) {
                // When the current map is empty there is nothing to collide with, so putAll is
                // used directly. Otherwise each entry goes through putAttribute with overwrite
                // disallowed, and the first key that already exists throws, leaving the earlier
                // entries added.
                if(this.attributes.size() == 0) {
                    if(this.attributes == Genotype.NO_ATTRIBUTES) {
                        this.attributes = new HashMap();
                    }

                    this.attributes.putAll(map);
                } else {
                    Iterator iterator = map.entrySet().iterator();

                    while(iterator.hasNext()) {
                        Entry elt = (Entry)iterator.next();
                        this.putAttribute((String) elt.getKey(), elt.getValue(), false);
                    }
                }

            }
        }

        public boolean hasAttribute(String key) {
            return this.attributes.containsKey(key);
        }

        public int getNumAttributes() {
            return this.attributes.size();
        }

        public Object getAttribute(String key) {
            return this.attributes.get(key);
        }

        public Object getAttribute(String key, Object defaultValue) {
            // A key mapped to null counts as present, so null is returned rather than
            // defaultValue.
            return this.hasAttribute(key)?this.attributes.get(key):defaultValue;
        }

        public String getAttributeAsString(String key, String missingValue) {
            Object x = this.getAttribute(key);
            return x == null?missingValue:(x instanceof String?(String)x:String.valueOf(x));
        }

        public int getAttributeAsInt(String key, int missingValue) {
            Object x = this.getAttribute(key);
            // The value "." counts as missing. A Long is narrowed with intValue, and any other
            // type is cast to String and parsed, which throws ClassCastException for non-strings
            // and NumberFormatException for non-numeric text.
            if(x != null && !".".equals(x)) {
                return x instanceof Integer?((Integer)x).intValue():(x instanceof Long?((Long)x).intValue():Integer.valueOf((String)x).intValue());
            } else {
                return missingValue;
            }
        }

        public double getAttributeAsDouble(String key, double missingValue) {
            Object x = this.getAttribute(key);
            // No "." check is made here. An Integer is widened, and anything that is not a Double
            // or Integer is cast to String and parsed with Double.valueOf.
            return x == null?missingValue:(x instanceof Double?((Double)x).doubleValue():(x instanceof Integer?((Integer)x).intValue():Double.valueOf((String)x).doubleValue()));
        }

        public boolean getAttributeAsBoolean(String key, boolean missingValue) {
            Object x = this.getAttribute(key);
            // Boolean.valueOf gives true only for "true" ignoring case, so any other string, such
            // as "yes", gives false.
            return x == null?missingValue:(x instanceof Boolean?((Boolean)x).booleanValue():Boolean.valueOf((String)x).booleanValue());
        }
    }
}
