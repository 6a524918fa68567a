package com.telvizo.variants.Algorithms.factory;

import com.telvizo.mutation.entities.Allele;
import com.telvizo.mutation.entities.Genotype;
import com.telvizo.variants.Algorithms.snppet.likelihoods.Likelihood;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenotypeFactory {
	/**
     * the fields of the genotype being built
     */
    
  
    private List<Allele> alleles=Collections.emptyList();
    private boolean isPhased=false;
    /**
     * -1 marks GQ and DP as not set.
     */
    private int GQ=-1;
    private int DP=-1;
    private int[] AD=null;
    private int[] PL=null;
    private Map<String,Object> attr=null;
    private int initSize=5;

    /**
     * Shared read-only map given to every genotype built without attributes, so callers cannot
     * change it.
     */
    private final static Map<String, Object> emptyAttr = Collections.unmodifiableMap(new HashMap<String,Object>(0));
    			
    
    public GenotypeFactory setInitSize(int initSize) {
		this.initSize = initSize;
		return this;
	}

	public GenotypeFactory() {
	}
    
    /**
     * Initialize set as copy values from already instantiated genotype object
     * @param g
     */
    public GenotypeFactory(Genotype g) {
    	copy(g);
	}
    
    /**
     * Initialize with the given alleles
     * @param alleles
     */
    public GenotypeFactory(List<Allele> alleles) {
    	alleles(alleles);
	}
    
    
    
    /**
     * Matching ignores case; names other than GQ, DP, AD and PL are ignored. Throws
     * ClassCastException if the value's type does not match the field.
     */
    public  GenotypeFactory setField(String fieldName,Object value)  throws Exception{
    	int value1 = 0;
    	
    	  if(fieldName==null || fieldName.isEmpty()) {
    		throw new Exception("empty field name");  
    	  }
    	String caseValue=fieldName.toUpperCase();
    	   
    	  switch(caseValue) {
    	   	case "GQ": GQ((Integer)value);
    	   			break;
    	   	case "DP": DP((Integer)value);
    	   			break;
    	   	case "AD" : AD((int[])value);
    	   			break;
    	   	case "PL" : PL((int[])value);
    	   			break;
    	   	default: int temporaryInt = 0;
    	  
    	   } 
    
    
    
    	  return this;
    
    }
    
    
     /**
     * create the genotype from the set fields; the attributes are an empty map when none were set
     * @return
     */
    public Genotype make() {
    	
    	
    		Map<String,Object> finalAttributes=null;
    	
    		// The attribute map is handed over as is, not copied, so adding more attributes after
    		// make() changes genotypes already built.
    		if(attr==null) {
    			finalAttributes=emptyAttr;
    		}
    		else {
    			finalAttributes=attr;
    		}
    	
    	return new Genotype(alleles,GQ,DP,AD,PL,finalAttributes);
    } 
    
    public static Genotype makeGenotype(List<Allele> alleles) {
        return new GenotypeFactory(alleles).make();
    }

    public static Genotype makeGenotype(List<Allele> alleles, Map<String,Object> attributes) {
        return new GenotypeFactory(alleles).attributes(attributes).make();
    }

	 /**
     * Makes a new Genotype with the given alleles and the PLs computed from the
     * log10 likelihoods. The sample name is not used.
     *
     * @param sampleName sample name
     * @param alleles list of alleles
     * @param log10Likelihoods log10 likelihoods
     */
    protected static Genotype makeGenotype(final String sampleName,
            final List<Allele> alleles,
            final double[] log10Likelihoods) {
    	
    	return new GenotypeFactory(alleles).PL(log10Likelihoods).make();
    }

	  // --- Required Field Methods  -------------------------------------------------------
    /**
     * set the alleles of the given genotype, if null sets an empty list of allele as field
     * @param alleles
     * @return
     */
    public GenotypeFactory alleles(List<Allele> alleles) {
    	
    	  if(alleles==null)  {
    		this.alleles=Collections.emptyList();
    	}
    	else {
    		this.alleles=alleles;
        }
        
        return this;
    }
    
    
    /**
     * Put all key/ value pairs in the attribute map
     * @param attributes
     * @return
     */
    public GenotypeFactory attributes(Map<String,Object> attributes) {
    
    	// Throws NullPointerException on a null map.
    	for(Map.Entry<String, Object> entry:attributes.entrySet()) {
    	    attribute(entry.getKey(), entry.getValue());
    	}
    	
    	return this;
    	
    }

    /**
     * Add the given attribute key value pair to the field
     * @param key
     * @param value
     * @return
     */
    public GenotypeFactory attribute(String key, Object value) {
    	if(attr==null) {
    		// The map is created on first use with capacity initSize, so setInitSize only has an
    		// effect before the first attribute.
    		attr=new HashMap<>(initSize);
    	}
    	
    	
    	
    	
    	attr.put(key,value);
        return this;
    }

	public GenotypeFactory GQ(int GQ) {
		this.GQ = GQ;
		return this;
	}
	
	public GenotypeFactory  noGQ() {
	  	   this.GQ=-1;
	  	   return this;
	}
	
	
	/**
	 * Does nothing; the named field is left as it is.
	 */
	public GenotypeFactory noField(String fieldName) {
		
		
		return this;
	}
	
	

	/**
	 * @param DP the DP to set
	 */
	public GenotypeFactory DP(int DP) {
		this.DP = DP;
		return this;
	}

	/**
	 * @param AD the AD to set
	 */
	public GenotypeFactory AD(int[] AD) {
		this.AD = AD;
		return this;
	}

	/**
	 * @param PL the PL to set
	 */
	public GenotypeFactory PL(int[] PL) {
		this.PL = PL;
		return this;
	}
	
	public GenotypeFactory PL(double[] log10Likelihoods) {
		this.PL=Likelihood.fromLog10Likelihoods(log10Likelihoods).getAsPLs();
    	return this;
    }
	  
	 public GenotypeFactory log10PError(double log10PError) {
	    	// A value of exactly 1 clears GQ; otherwise GQ is -10 times the value, rounded, e.g.
	    	// -2.5 gives 25.
	    	if(log10PError==1) {
	    		return GQ(-1);
	    	}
	    	else {
	    		return GQ((int)Math.round(-10 * log10PError));
	    	}
	 
	  }
	  
	 
	 public GenotypeFactory copy (Genotype gen) {
		 // Arrays and the allele list are shared with the source genotype, while attributes are
		 // copied entry by entry into this builder's own map.
		 this.alleles(gen.getAlleles()).GQ(gen.getGQ()).DP(gen.getDP()).
		 	AD(gen.getAD()).PL(gen.getPL()).attributes(gen.getAttributes());
		
		 return this;
	 }
	 
	
	public static void main(String[] args ) {
		
	}
		 
 
}
