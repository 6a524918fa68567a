package com.telvizo.mutation.entities;

import com.telvizo.mutation.entities.collections.Variants;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * Core haplotype class.
 *
 */
public class Haplotype extends Allele implements Comparable<Haplotype> {

	private int startHaplotypeinRef;
	//artificial haplotype information for padding
	private Allele dummyAllele =null;
	//position of the dummy allele
	private int dummyAllelePosition=-1;
	private boolean isRef=false; //mark the refhaplotype
	private HashMap<Integer, Variants> variantsMap=null; //contains the variants
	
	
	 // Special-cased sequences.
    private static final Allele REF_A = new Allele("A", Allele.AlleleType.REFRENCE);
    private static final Allele ALT_A = new Allele("A", Allele.AlleleType.SNP);
    private static final Allele REF_C = new Allele("C", Allele.AlleleType.REFRENCE);
    private static final Allele ALT_C = new Allele("C", Allele.AlleleType.SNP);
    private static final Allele REF_G = new Allele("G", Allele.AlleleType.REFRENCE);
    private static final Allele ALT_G = new Allele("G", Allele.AlleleType.SNP);
    private static final Allele REF_T = new Allele("T", Allele.AlleleType.REFRENCE);
    private static final Allele ALT_T = new Allele("T", Allele.AlleleType.SNP);
    private static final Allele REF_N = new Allele("N", Allele.AlleleType.REFRENCE);
    private static final Allele ALT_N = new Allele("N", Allele.AlleleType.SNP);
    public static final Allele NO_CALL = new Allele(".", Allele.AlleleType.SYMBOLIC);
    
	public Haplotype(String haplotypeString,AlleleType allType) {
		super(haplotypeString, allType);
	if(allType == AlleleType.REFRENCE)
		isRef=true;
	}
	public Haplotype(Allele haplotypeAllele) {
		super(haplotypeAllele.bases, haplotypeAllele.type);
	    if(type==AlleleType.REFRENCE)
	    	isRef=true;
	}
	
	public Haplotype(byte[] bases, AlleleType allType) {
		super(bases, allType);
		if(allType==AlleleType.REFRENCE)
			isRef=true;
	}

	public Haplotype(byte[] bases) {
		// Bases given without a type become a NULL-typed, non-reference haplotype.
		super(bases,AlleleType.NULL);
		isRef=false;
	}
	public static Haplotype growHaplotype
	(Haplotype hap, int start,  byte[] sequence)
	{
		Cigar oldChangeList=hap.getCigar();
		byte[] haplotypeBases =hap.getBases();
		Cigar newChangeList= new Cigar();
		
		
		int indexreference=start; // the position in the reference where the operator has to be applied
		int indexhaplotype=0;// the position on the haplotype where the operator has to be applied
		
		
		for(CigarElement c:oldChangeList.getCigarElements())
		{
			int blockLength=c.getLength();
			switch(c.getOperator()){
			case M:
				indexreference+=blockLength;
				indexhaplotype+=blockLength;
				newChangeList.add(c);
				break;
			case I:
				indexhaplotype+=blockLength;
				newChangeList.add(c);
				break;
			case D: indexreference+=blockLength;
				  newChangeList.add(c);
			     break;
			// X bases are inserted at the haplotype index, not written over it. Example: bases
			// ACGT, start 0, cigar 2M2X, sequence TTTTTT gives AC + TT + GT = ACTTGT, and the X
			// block becomes 2M.
			case X:
				//compute index hap to prevent out of bound exception
				int prefixLength = Math.min(indexhaplotype, haplotypeBases.length);
			    int sequenceStart = Math.min(indexreference, sequence.length);
			    int sequenceEnd =  Math.min(sequenceStart+blockLength, sequence.length);
				
			    haplotypeBases=ArrayUtils.addAll(Arrays.copyOfRange(haplotypeBases, 0, prefixLength)
							,ArrayUtils.addAll(Arrays.copyOfRange(sequence,sequenceStart, sequenceEnd), 
									Arrays.copyOfRange(haplotypeBases, prefixLength,haplotypeBases.length)));
			
				indexreference=sequenceStart+blockLength;
				indexhaplotype=prefixLength+blockLength;
				newChangeList.add(new CigarElement(blockLength, CigarOperator.M));
				
				break;
			// Only M, I, D and X are handled; any other operator throws.
			default: throw new IllegalStateException("cigar operator"+ "  " +c.getOperator() );
			}
		}
		// The grown haplotype is always typed REFRENCE, and every X in its cigar is turned into M.
		Haplotype tempHap= new Haplotype(haplotypeBases, AlleleType.REFRENCE);
		tempHap.setCigar(newChangeList);
		return tempHap;
		
	}
	
	/**
	 * Returns the bases of a1 followed by appendBases, built through create. So a one-base result
	 * is one of the shared single-base alleles, not a Haplotype.
	 */
	public static Allele extend(Haplotype a1, final byte[] appendBases) {
        if (a1.isSymbolic()) {
            throw new IllegalArgumentException("Cannot extend a symbolic allele");
        } else {
            final byte[] newBases = new byte[a1.length() + appendBases.length];
            System.arraycopy(a1.getBases(), 0, newBases, 0, a1.length());
            System.arraycopy(appendBases, 0, newBases, a1.length(), appendBases.length);
            return create(newBases,a1.isReference());
        }
    }
	
	/**
	 * Left align every indel of the cigar in turn.
	 * The cigar is cut after each D or I element; each piece is left aligned on its own
	 * and the reference and read start positions are moved past it.
	 *  
	 * @param cigar
	 * @param refSeq
	 * @param readSeq
	 * @param refi -- start on ref seq
	 * @param readi -- start on read
	 * @return
	 */
	public static Cigar alignToTheLeft(Cigar cigar, final byte[] refSeq, final byte[] readSeq, int refi, int readi)
	{
		Cigar newAlignToLeft= new Cigar();
		Cigar tempCigar = new Cigar();
		for(int i=0;i<cigar.numCigarElements();i++)
		{
			CigarElement e=cigar.getCigarElement(i);
			// The cigar is cut after each indel, so every piece holds exactly one indel, and
			// alignIndelToLeft is called with multipleIndel false and does not throw.
			if(e.getOperator()==CigarOperator.D || e.getOperator()== CigarOperator.I)
			{
				tempCigar.add(e);
				//apply the temporaty cigar to the left
				Cigar tempAlignedCIGAR= alignIndelToLeft(tempCigar, refSeq, readSeq, refi, readi, false);
				//add until the indel
				for(CigarElement i1:tempAlignedCIGAR.getCigarElements())
					newAlignToLeft.add(i1);
				// The lengths of the unshifted piece are used here. Left alignment keeps the
				// reference and read lengths of a piece the same, so the next piece still starts
				// at the right place.
				refi+=tempCigar.getReferenceLength();
				readi+=tempCigar.getReadLength();
				tempCigar=new Cigar();
			}
			else
				tempCigar.add(e);
				
		}
		// Elements after the last indel are copied over unchanged.
		if(!tempCigar.isEmpty())
		{
			for(CigarElement i:tempCigar.getCigarElements())
			{
				newAlignToLeft.add(i);
			}
		}
		
		return newAlignToLeft;
	}
	
	/**
	 * Left align the indel if possible.
	 * @param cigar the original cigar
	 * @param refSeq the reference sequence the read is aligned to
	 * @param readSeq the read sequence
	 * @param refIndex 0-based alignment start position on ref
	 * @param readIndex 0-based alignment start position on read
	 * @return the left-aligned cigar
	 */
	 public static Cigar alignIndelToLeft(Cigar cigar, final byte[] refSeq, final byte[] readSeq, int refIndex, int readIndex,boolean multipleIndel) {
         validateLeftAlign(cigar, refSeq, readSeq, refIndex, readIndex);
         int indelCount = countIndels(cigar);
         // With no indel the same Cigar object is returned. With more than one indel it is
         // returned unchanged only when multipleIndel is true; otherwise this throws.
         if (indelCount == 0) {
             return cigar;
         } else if (indelCount == 1) {
             return alignOneIndelToLeft(cigar, refSeq, readSeq, refIndex, readIndex);
         } else {
        	 if(multipleIndel)
        		 return cigar;
        	 else	 
        	 throw new UnsupportedOperationException(" more than 1 indel");
         }
     }
	
	 private static void validateLeftAlign(Cigar cigar, final byte[] refSeq, final byte[] readSeq, int refIndex, int readIndex) {
	        if (cigar == null) {
	            throw new IllegalArgumentException("CIGAR is null");
	        }
	        if (refSeq == null) {
	            throw new IllegalArgumentException("reference sequence is null");
	        }
	        if (readSeq == null) {
	            throw new IllegalArgumentException("read sequence  is null");
	        }
	        // Zero is a valid start on both sequences; only negative starts are rejected.
	        if (refIndex < 0) {
	            throw new IllegalArgumentException(" reference index less than 0");
	        }
	        if (readIndex < 0) {
	            throw new IllegalArgumentException("read index less than 0");
	        }
	 }
	 
	 private static int countIndels(Cigar cigar) {
         int indelCount = 0;
         for (CigarElement element : cigar.getCigarElements()) {
             if (element.getOperator() == CigarOperator.D || element.getOperator() == CigarOperator.I) {
            	 indelCount++;
             }
         }
         return indelCount;
     }
	 
	 /**
	  * Align the CIGAR of the event to the left and push it of the deletion and insertion events by 1bp
	  * @param cigar
	  * @param refSeq
	  * @param readSeq
	  * @param refIndex
	  * @param readIndex
	  * @return
	  */
	 public static Cigar alignOneIndelToLeft(Cigar cigar, final byte[] refSeq, final byte[] readSeq, int refIndex, int readIndex) {
         validateLeftAlign(cigar, refSeq, readSeq, refIndex, readIndex);
         int indelIndex = -1;
         for (int i = 0; i < cigar.numCigarElements(); i++) {
             CigarElement element = cigar.getCigarElement(i);
             if (element.getOperator() == CigarOperator.D || element.getOperator() == CigarOperator.I) {
                 if (indelIndex != -1) {
                     throw new IllegalArgumentException("more than 1 indel ");
                 } else {
                     indelIndex = i;
                 }
             }
         }
         if (indelIndex == -1) {
             throw new IllegalArgumentException("attempting to left align a CIGAR that has no indels in its alignment");
         } 
         // An indel in the first element has nothing on its left to shift into.
         if (indelIndex == 0) {
             return cigar;
         }
         int indelLength = cigar.getCigarElement(indelIndex).getLength();
         final byte[] originalIndel = indelToString(cigar, indelIndex, refSeq, readSeq, refIndex, readIndex);
         if (originalIndel == null) {
             return cigar;
         }
         Cigar previousCigar = cigar;
         Cigar leftAlignedCigar = cigar;
         boolean cigarHasZeroSizeElement;
         // Each pass shifts the indel one more base to the left. A shift that yields the same
         // haplotype is kept and j is reset to -1, so the search restarts from there. Up to
         // indelLength shifts in a row may fail before it stops, which lets a repeat unit longer
         // than one base be found. Example: ref ATTTG with 3M1D1M gives ATTG. 2M1D2M and 1M1D3M
         // also give ATTG. 0M1D4M gives TTTG, so the result is 1M1D3M.
         for (int j = 0; j < indelLength; j++) {
             leftAlignedCigar = moveCigarLeft(leftAlignedCigar, indelIndex);
             final byte[] newIndel = indelToString(leftAlignedCigar, indelIndex, refSeq, readSeq, refIndex, readIndex);
             cigarHasZeroSizeElement = cigarHasZeroSizeElement(leftAlignedCigar);
             if (Arrays.equals(originalIndel, newIndel)) {
                 previousCigar = leftAlignedCigar;
                 j = -1;
                 if (cigarHasZeroSizeElement) {
                     previousCigar = cleanUpCigar(previousCigar);
                 }
             }
             // A zero-length element means the left flank is used up, so no further shift is
             // possible whether or not this one matched.
             if (cigarHasZeroSizeElement) {
                 break;
             }
         }
         return previousCigar;
     }
	 
	 private static Cigar moveCigarLeft(Cigar cigar, int indelIndex) {
         List<CigarElement> newElements = new ArrayList<CigarElement>(cigar.numCigarElements());
         // copy the elements before the one just behind the indel
         for (int i = 0; i < indelIndex - 1; i++) {
             newElements.add(cigar.getCigarElement(i));
         }
         // shorten the one just behind us
         CigarElement leftElement = cigar.getCigarElement(indelIndex - 1);
         // The left element loses one base, never going below 0, and the right element gains one.
         // With M on both sides the reference and read lengths stay the same. Example: 5M2D3M
         // becomes 4M2D4M.
         newElements.add(new CigarElement(Math.max(leftElement.getLength() - 1, 0), leftElement.getOperator()));
         // create a copy of indel ie D/I
         newElements.add(cigar.getCigarElement(indelIndex));
         // get the next cigar element,or create the new one if there is none
         if (indelIndex + 1 < cigar.numCigarElements()) {
             CigarElement rightElement = cigar.getCigarElement(indelIndex + 1);
             newElements.add(new CigarElement(rightElement.getLength() + 1, rightElement.getOperator()));
         } else {
             // With no element after the indel, a 1M is added to take the shifted base.
             newElements.add(new CigarElement(1, CigarOperator.M));
         }
         for (int i = indelIndex + 2; i < cigar.numCigarElements(); i++) {
             newElements.add(cigar.getCigarElement(i));
         }
         return new Cigar(newElements);
     }
	 
	 
	 /**
	  * Get the string representation of an indel wrt the ref and read
	  *
	  * @param cigar  the indel cigar
	  * @param indelIndex   the index of the CigarElement D or I
	  * @param refSeq     the reference sequence the read is aligned to
	  * @param readSeq    the read sequence
	  * @param refIndex   0-based alignment start position on ref
	  * @param readIndex  0-based alignment start position on read
	  * @return the indel-string
	  */
	 private static byte[] indelToString(Cigar cigar, int indelIndex, final byte[] refSeq, final byte[] readSeq, int refIndex, int readIndex) {
         CigarElement indel = cigar.getCigarElement(indelIndex);
         int indelLength = indel.getLength();
         //we want to be sure that the first n elements of the ref and read variables point to the start of the element we're looking at
         int currentPosOnRef = 0;
         // Finds where the indel starts. M, X and EQ advance both sequences, S advances only the
         // read, N advances only the reference, and every other operator advances neither.
         for (int j = 0; j < indelIndex; j++) {
             CigarElement e = cigar.getCigarElement(j);
             final int eLen = e.getLength();
             switch (e.getOperator()) {
                 case M:
                 case X:
                 case EQ:
                     readIndex += eLen;
                     refIndex += eLen;
                     currentPosOnRef += eLen;
                     break;
                 case S:
                     readIndex += eLen;
                     break;
                 case N:
                     refIndex += eLen;
                     currentPosOnRef += eLen;
                     break;
                 default:
                     break;
             }
         }
         //illegal alignment - deletion that clobbers the right flanking region
         if ((currentPosOnRef + indelLength) > refSeq.length) {
             indelLength -= (currentPosOnRef + indelLength) - refSeq.length;
         }
         //we want the lengths of the alleles to differ
         final byte[] indelString =  new byte[refSeq.length + indelLength * (indel.getOperator() == CigarOperator.D ? -1 : 1)];
         //to catch edge cases where the position of the read runs over the right side of the reference
         if (refIndex > refSeq.length || refIndex > indelString.length) {
             // Null tells the caller to keep the cigar unchanged.
             return null;
         }
         //copy bases from [0,refIndex) from ref to newBases
         System.arraycopy(refSeq, 0, indelString, 0, refIndex);
         int newBasesIndex = refIndex;
         //then take bases depending on whether we're a deletion or an insertion
         if (indel.getOperator() == CigarOperator.D) {
             refIndex += indelLength;
         } else {
             System.arraycopy(readSeq, readIndex, indelString, newBasesIndex, indelLength);
             newBasesIndex += indelLength;
         }
         if ((refSeq.length - refIndex) > (indelString.length - newBasesIndex)) {
             return null;
         }
         //then finish the alternative with ref bases
         System.arraycopy(refSeq, refIndex, indelString, newBasesIndex, refSeq.length - refIndex);
         return indelString;
     }
	 
	 @Override
	 public int hashCode(){
		 return Arrays.hashCode(bases);
	 }
	 @Override
	 public boolean equals(Object obj){
		 // Equality and hash depend only on the bases. Type, reference flag, cigar and variants
		 // are ignored.
		 return (obj instanceof Haplotype) && Arrays.equals(bases, ((Haplotype)obj).bases);
	 }
	
	public static void main(String[] args)
	{
	}

	@Override
	public int compareTo(Haplotype arg0) {
		// Every pair compares as equal here; HaplotypeBaseComparator orders haplotypes by their
		// bases.
		return 0;
	}
	
	@Override
	public byte[] getBases() {
        // Returns the array this haplotype holds, so writing to it changes the haplotype.
        return bases;
    }
	
	public static Allele create(byte[] bases,boolean isRef) {
		if (bases == null) {
			throw new IllegalArgumentException("create: the Allele base string cannot be null; use new Allele() or new Allele(\"\") to create a Null allele");
		} else if (bases.length == 1) {
			// A single base is upper-cased and mapped to a shared constant. Any byte other than A,
			// C, G, T or '.' maps to the N allele. A '.' can never be the reference.
			byte base = (byte)Character.toUpperCase((char)bases[0]);
			switch(base) {
				case '.':
					if (isRef) {
						throw new IllegalArgumentException("Cannot tag a NoCall allele as the reference allele");
					}

					return NO_CALL;
				case 'A':
					return isRef?REF_A:ALT_A;
				case 'C':
					return isRef?REF_C:ALT_C;
				case 'G':
					return isRef?REF_G:ALT_G;
				case 'T':
					return isRef?REF_T:ALT_T;
				case 'N':
				default:
					return isRef?REF_N:ALT_N;
			}
		} else {
			// Longer sequences always become a new Haplotype typed REFRENCE, whatever isRef is.
			return new Haplotype(bases,AlleleType.REFRENCE);
		}
	}
	
	public static Allele create(Haplotype haplotype,boolean isRef) {
	    byte[] bases=haplotype.getBases();
		if (bases == null) {
			throw new IllegalArgumentException("create: the Allele base string cannot be null; use new Allele() or new Allele(\"\") to create a Null allele");
		} else if (bases.length == 1) {
			byte base = (byte)Character.toUpperCase((char)bases[0]);
			switch(base) {
				case '.':
					if (isRef) {
						throw new IllegalArgumentException("Cannot tag a NoCall allele as the reference allele");
					}

					return NO_CALL;
				case 'A':
					return isRef?REF_A:ALT_A;
				case 'C':
					return isRef?REF_C:ALT_C;
				case 'G':
					return isRef?REF_G:ALT_G;
				case 'T':
					return isRef?REF_T:ALT_T;
				case 'N':
				default:
					return isRef?REF_N:ALT_N;
			}
		} else {
			// Longer sequences return the same haplotype object, with its type unchanged.
			return haplotype;
		}
	}
	public static class HaplotypeBaseComparator implements Comparator<Haplotype>, Serializable {
        public HaplotypeBaseComparator() { }

        @Override
        public int compare(Haplotype o1, Haplotype o2) {
            return compareHaplotypeBases(o1, o2);
        }

        public static int compareHaplotypeBases(Haplotype h1, Haplotype h2) {
            final byte[] b1 = h1.getBases();
            final byte[] b2 = h2.getBases();
            final int len = Math.min(b1.length, b2.length);
            for ( int i = 0; i < len; i++ ) {
                // Compares raw byte values, so case matters here.
                if ( b1[i] != b2[i] )
                    return b1[i] - b2[i];
            }
            // When one sequence is a prefix of the other, the longer one sorts first. Example: ACG
            // before AC, because 3 - 2 = 1.
            return b2.length - b1.length; // longer sequences are first
        }
    }
	
	public int getAlignmentStartHapwrtRef(){
		return startHaplotypeinRef;
	}
	
	public void setAlignmentStartHapwrtRef(int alignStart){
		startHaplotypeinRef=alignStart;
	}
	public boolean isArtificialHaplotype(){
		// True only after setArtificialAllele is given a non-null allele. Until it is set, the
		// position stays -1.
		return (dummyAllele!=null);
		
	}
	
	
    /**
     * Check if the cigar has a CigarElement of length 0
     * @param cigarToTest cigar to test
     * @return if the cigar has a CigarElement of length 0
     */
    protected static boolean cigarHasZeroSizeElement(Cigar cigarToTest) {
        for (CigarElement ce : cigarToTest.getCigarElements()) {
            if (ce.getLength() == 0) {
                return true;
            }
        }
        return false;
    }
    /**
     * Clean up the cigar by removing any element with a length of 0
     *
     * Also clean up the beginning of the cigar string, so that any deletion cigar element that appears
     * before any match/insertion elements is removed.
     *
     * @param c the cigar to clean up
     * @return a new well-formed cigar
     */
    private static Cigar cleanUpCigar(Cigar c) {
        final List<CigarElement> elements = new ArrayList<CigarElement>(c.numCigarElements() - 1);
        for (CigarElement ce : c.getCigarElements()) {
            // Drops zero-length elements and any D that would come before every other element.
            if (ce.getLength() != 0 && (!elements.isEmpty() || ce.getOperator() != CigarOperator.D)) {
                elements.add(ce);
            }
        }
        return new Cigar(elements);
    }
    /**
	 * @return the number of bases
	 */
	public int size() {
		return getBases().length;
	}
	
	public HashMap<Integer,Variants> getVariantsMap(){
		// Created on first access, so this getter never returns null.
		if(variantsMap==null)
			variantsMap= new HashMap<Integer,Variants>();
		return variantsMap;
	}
	public void setVariantsMap(Map<Integer,Variants> variantsMap1){
		// The map given must be a HashMap or null; any other Map type throws ClassCastException. A
		// null map is replaced by an empty one on the next get.
		variantsMap=(HashMap<Integer, Variants>) variantsMap1;
	}
	public Allele getArtificialAllele(){
		return dummyAllele;
	}
    
	public int getArtificialAllelePosition(){
		return dummyAllelePosition;
	}
	public void setArtificialAllele(Allele allele, int position){
		dummyAllele=allele;
		dummyAllelePosition=position;
	}
	
    public Allele getArtificialRefAllele(){
    	// These return the shared N constants, not new alleles.
    	return REF_N;
    }
    public Allele getArtificialAltAllele(){
    	return ALT_N;
    }
	
	private static class Candidate {
        public Allele ref;
        public Allele alt;
        public int pos;

        public Candidate(final Allele ref, final Allele alt, final int pos) {
            this.ref = ref;
            this.alt = alt;
            this.pos = pos;
        }
    }
}
