/*
 * Static helpers for a variant-calling code base. They cover nucleotide-to-index lookup, log10
 * probability arithmetic backed by tables built at class load, CIGAR joining, and numeric
 * statistics on float and integer arrays and lists: medians, variances, percentiles, histograms
 * and index filters driven by CompareCondition and combined by JoinCondition. The largest path is
 * simpleMerge, which merges several Variants records at one start position into one record. It
 * works in this order: sort the records by a priority list, choose a common reference allele,
 * remap each record's alleles onto that reference, merge genotypes, reconcile attributes and
 * filters, then build the result through VariantsFactory. The lookup tables are filled by static
 * initialisers that run in textual order, and later field initialisers read them, so the order of
 * those blocks matters.
 */
package com.telvizo.variants.common;

import com.telvizo.mutation.entities.Allele;
import com.telvizo.mutation.entities.Genotype;
import com.telvizo.mutation.entities.Haplotype;
import com.telvizo.mutation.entities.collections.Genotypes;
import com.telvizo.mutation.entities.collections.Variants;
import com.telvizo.variants.Algorithms.factory.GenotypeFactory;
import com.telvizo.variants.Algorithms.factory.VariantsFactory;
import com.telvizo.variants.common.math.ErrorFunction;
import com.telvizo.variants.common.math.Histogram;
import com.telvizo.variants.common.math.Percentile;

import gnu.trove.list.TIntList;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

public class Utils
{

/**
 * Floor for log10 probabilities. When renormalising in logNormalize gives a value below this, or
 * an infinite value, the unnormalised shifted value is used instead.
 */
public static final double LOG10_P_OF_ZERO = -1000000.0;
/**
 * Maps an unsigned byte value to a base index: A, C, G, T and their lower-case forms map to 0 to
 * 3, the wildcard maps to 0, and every other entry is -1. The static block below fills it.
 */
private static final int[] baseIndexMap = new int[256];
private static final double M_LN10 = Math.log(10);
private static final double M_LOG10E = Math.log10(Math.E);
/**
 * Cache where entry i is log10(i) and entry 0 is negative infinity; the static block fills it for
 * i below LOG10_CACHE_SIZE, which equals this array's length.
 */
public static final double[] storelogbaseTen = new double[200000];
/**
 * Cumulative sum of storelogbaseTen, so entry i is log10(i!). Entry 0 keeps the default 0 =
 * log10(0!); for example, entry 3 = log10 6 ≈ 0.778.
 */
public static final double[] log10FactorialCache = new double[200000];
/**
 * Entry k holds log10(1 + 10^(-k * JACOBIAN_LOG_TABLE_STEP)), the correction term getApproxLogSum
 * adds to the larger of two log10 values; entry 0 is log10 2 ≈ 0.301.
 */
private static final double[] jacobianLogTable;
private static final double JACOBIAN_LOG_TABLE_STEP = 1.0E-04D;
private static final double JACOBIAN_LOG_TABLE_INV_STEP = 1.0D / JACOBIAN_LOG_TABLE_STEP;
private static final double MAX_JACOBIAN_TOLERANCE = 8.0D;
/**
 * Evaluates to 8 / 0.0001 + 1 = 80001 entries, so any difference below MAX_JACOBIAN_TOLERANCE,
 * once rounded, still indexes inside the table.
 */
private static final int JACOBIAN_LOG_TABLE_SIZE = (int)(MAX_JACOBIAN_TOLERANCE / JACOBIAN_LOG_TABLE_STEP) + 1;

private static final int MAXN = 50000;
/**
 * Sets how many log10 and factorial entries are precomputed: 4 * 50000 = 200000, matching the
 * length of the two cache arrays.
 */
private static final int LOG10_CACHE_SIZE = 4 * MAXN;


/**
 * Deletion index
 */
static public final byte DELETION_INDEX = 4;

/**
 * Splits on any of the delimiter characters, because StringTokenizer treats the delimiter as a set
 * and skips empty tokens; a null delimiter means comma, and a null string gives an empty array.
 */
public static String[] convertStringToArray(String str, String delimiter)
{
	if (delimiter == null)
		delimiter = ",";

	List<String> tokens = new ArrayList<String>();
	if (str != null)
	{
		StringTokenizer tokenizer = new StringTokenizer(str, delimiter);
		while (tokenizer.hasMoreTokens())
		{
			tokens.add(tokenizer.nextToken());
		}
	}
	return tokens.toArray(new String[0]);
}

/**
 * Joins with commas without a trailing comma; an empty array fails on the final values.length - 1
 * access.
 */
public static String convertArrayToCSVString(String[] values)
{
	String separator = ",";
	String csv = "";
	for (int i = 0; i < values.length - 1; i++)
	{
		csv = csv + values[i] + separator;
	}
	return csv + values[values.length - 1];
}

/**
 * Depth-first deletion: directory contents are removed before the directory itself, since a
 * non-empty folder cannot be deleted; the boolean results of delete are not checked.
 */
public static void deleteFolder(File folder)
{
	File[] files = folder.listFiles();
	if (files != null)
	{
		for (File file : files)
		{
			if (file.isDirectory())
				deleteFolder(file);
			else
				file.delete();
		}
	}
	folder.delete();
}

/**
 * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3, and 0.4 gives 0.
 */
public static int fastRound(double d)
{
		return d > 0 ? (int)(d + 0.5D) : (int)(d - 0.5D);
}

/**
 * Adds two log10-space values, log10(10^small + 10^big), using a table lookup instead of pow and
 * log.
 */
public static double getApproxLogSum(double small, double big) {
    // make sure small is really the smaller value
    if (small > big) {
        final double t = big;
        big = small;
        small = t;
    }

    // A negative infinity stands for probability zero, so the sum is just the other value, which
    // after the swap is big.
    if (small == Double.NEGATIVE_INFINITY || big == Double.NEGATIVE_INFINITY )
        return big;

    final double diff = big - small;
    // At a gap of 8 or more the correction is below log10(1 + 1e-8), so it is dropped.
    if (diff >= MAX_JACOBIAN_TOLERANCE)
        return big;

    // log10(10^x + 10^y) = max(x,y) + log10(1+10^-abs(x-y)), the second term is read from the table
    int ind = fastRound(diff * JACOBIAN_LOG_TABLE_INV_STEP);
    // Example: small = -1, big = 0 gives diff 1, index 10000 and table value log10(1.1) ≈ 0.0414,
    // so the result is 0.0414.
    return big + jacobianLogTable[ind];
}

static
{
    // This block must stay above the aIndex to tIndex fields, because their initialisers call
    // simpleBaseToBaseIndex and would otherwise read an unfilled map.
    java.util.Arrays.fill(baseIndexMap, -1);
    baseIndexMap['A'] = 0;
    baseIndexMap['a'] = 0;
    baseIndexMap['*'] = 0; // the wildcard character counts as an A
    baseIndexMap['C'] = 1;
    baseIndexMap['c'] = 1;
    baseIndexMap['G'] = 2;
    baseIndexMap['g'] = 2;
    baseIndexMap['T'] = 3;
    baseIndexMap['t'] = 3;
}
/**
 * No Call Index (N)
 */
static public final byte NO_CALL_INDEX = 5;

/**
 * Fixed at class load from baseIndexMap: 0, 1, 2 and 3 for A, C, G and T.
 */
public static final int aIndex = simpleBaseToBaseIndex((byte)'A');
public static final int cIndex = simpleBaseToBaseIndex((byte)'C');
public static final int gIndex = simpleBaseToBaseIndex((byte)'G');
public static final int tIndex = simpleBaseToBaseIndex((byte)'T');

public static final double SUM_GL_THRESH_NOCALL = -0.1;
/**
 * log10 of the smallest positive double, about -323.3; phredScaleLog10ErrorRate clamps to it so a
 * zero error rate gives a finite score of about 3233.
 */
private static final double RAW_MIN_PHRED_SCALED_QUAL = Math.log10(Double.MIN_VALUE);

static {
	// log10(0) is undefined, so it is stored as negative infinity; the factorial cache keeps 0 at
	// index 0 because 0! = 1.
	storelogbaseTen[0] = Double.NEGATIVE_INFINITY;
	for ( int i = 1; i < LOG10_CACHE_SIZE; i++) {
	    final double x = (double)i;
	    storelogbaseTen[i] = (Math.log10(x));
	    log10FactorialCache[i] = log10FactorialCache[i-1] + storelogbaseTen[i];
	}

	// jacobianLogTable is final and is assigned here once, so getApproxLogSum can only see a
	// filled table.
	jacobianLogTable = new double[JACOBIAN_LOG_TABLE_SIZE];

	for ( int k = 0; k < JACOBIAN_LOG_TABLE_SIZE; k++ ) {
	    jacobianLogTable[k] = Math.log10(1.0 + Math.pow(10.0, -((double)k) * JACOBIAN_LOG_TABLE_STEP));
	}
    
}

/**
 * Subtracts the maximum so the largest entry becomes 0. In place, that shift is the whole result
 * and toLog10 is ignored. Otherwise values are exponentiated and divided by their sum into linear
 * probabilities, which are taken back to log10 when toLog10 is set. Example: [-1, 0] gives
 * [0.0909, 0.909], or about [-1.041, -0.041] in log10.
 */
public static double [] logNormalize(double a [], boolean toLog10, boolean inPlace){
	double norm = arrayMax(a);
	int nl = a.length;
	if (inPlace){
		for(int n =0 ;n<nl;n++)
			a[n] -= norm;
		return a;
	}else{
		double[] b = new double[nl];
	for(int n =0 ;n<nl;n++)
		b[n]=Math.pow(10, a[n]-norm);
	double sum=0;
	for(int n =0 ;n<nl;n++)
		sum+=b[n];
	for(int n =0 ;n<nl;n++){
		b[n] /=sum;
		if (toLog10){
			b[n] = Math.log10(b[n]);
			// Guards against underflow: a probability too small to take a usable log of falls back
			// to the max-shifted input value.
			if (b[n]<LOG10_P_OF_ZERO || Double.isInfinite(b[n]))
				b[n]=a[n]- norm;
		}
	}
		return b;
	}
}

	/**
	 * Concatenates two CIGARs, dropping the first element of the second when it equals the last
	 * element of the first in both length and operator. For example, 5M2I plus 2I3M gives 5M2I3M,
	 * whereas 5M plus 3M stays 5M3M, which resolveCigar can join.
	 */
	public static Cigar mergeCigar(Cigar first, Cigar second)
	{
		List<CigarElement> firstElements = first.getCigarElements();
		List<CigarElement> secondElements = new ArrayList<CigarElement>(second.getCigarElements());
		LinkedList<CigarElement> merged = new LinkedList<CigarElement>();

		// the element shared at the junction is kept only once
		if (firstElements.get(firstElements.size() - 1).equals(secondElements.get(0)))
			secondElements.remove(0);

		merged.addAll(firstElements);
		merged.addAll(secondElements);
		return new Cigar(merged);
	}

	/**
	 * Joins runs of neighbouring elements with the same operator by summing their lengths; for
	 * example, 5M3M2I gives 8M2I. A null cigar throws, and an empty one is returned as is.
	 */
	public static Cigar resolveCigar(Cigar cigar)
	{
		if (cigar == null)
			throw new IllegalArgumentException("Cigar cannot be null");
		if (cigar.isEmpty())
			return cigar;

		// neighbouring elements with the same operator are joined into one
		Cigar resolved = new Cigar();
		int length = 0;
		for (int i = 0; i < cigar.numCigarElements(); i++)
		{
			length += cigar.getCigarElement(i).getLength();
			// An element closes its run when it is the last element or the next operator differs;
			// the accumulated length is then emitted and reset.
			if (i == cigar.numCigarElements() - 1
					|| !cigar.getCigarElement(i).getOperator().equals(cigar.getCigarElement(i + 1).getOperator()))
			{
				resolved.add(new CigarElement(length, cigar.getCigarElement(i).getOperator()));
				length = 0;
			}
		}
		return resolved;
	}

	/**
	 * Returns true as soon as any element uses the N (skipped region) operator.
	 */
	public static boolean pathIsTooDivergentFromReference(Cigar cigar)
	{
		for (CigarElement element : cigar.getCigarElements())
		{
			if (element.getOperator().equals(CigarOperator.N))
				return true;
		}
		return false;
	}

	/**
	 * Reads the byte as unsigned: (byte)0xF0, which is -16, gives 240.
	 */
	public static int byteToInt(byte b)
	{
		return (b & 0xFF);
	}

	/**
	 * A base is regular only when baseIndexMap gives it an index from 0 to 3, which covers A, C,
	 * G, T in either case and the wildcard.
	 */
	public static boolean isRegularBase(byte base)
	{
		return simpleBaseToBaseIndex(base) != -1;
	}

	/**
	 * An empty array passes, since the loop finds nothing to reject.
	 */
	public static boolean isAllRegularBases(byte[] bases)
	{
		for (byte base : bases)
		{
			if (!isRegularBase(base))
				return false;
		}
		return true;
	}

	public static boolean isNBase(byte base)
	{
		return base == 'N' || base == 'n';
	}

	/**
	 * Java bytes are signed, so any byte from 0 to 127 is looked up and gets -1 if unmapped; bytes
	 * with the high bit set are negative and raise the exception.
	 */
	public static int simpleBaseToBaseIndex(byte base)
	{
		if (base >= 0 && base < 256)
			return baseIndexMap[base];
		throw new IllegalArgumentException("Non-standard bases were encountered in either the input reference or BAM file(s)");
	}

	/**
	 * The char is used directly as the array index, so characters above 255 raise
	 * ArrayIndexOutOfBoundsException instead of the explicit error.
	 */
	@Deprecated
	public static int simpleBaseToBaseIndex(char base)
	{
		return baseIndexMap[base];
	}

	/**
	 * Extends the four-base indexing with DELETION_INDEX (4) for D and NO_CALL_INDEX (5) for N;
	 * all other bytes follow simpleBaseToBaseIndex.
	 */
	public static int extendedBaseToBaseIndex(byte base)
	{
		switch (base)
		{
			case 'D':
			case 'd':
				return DELETION_INDEX;
			case 'N':
			case 'n':
				return NO_CALL_INDEX;
			default:
				return simpleBaseToBaseIndex(base);
		}
	}

	public static String reverse(String bases)
	{
		return new String(reverse(bases.getBytes()));
	}

	/**
	 * Returns a new array in reverse order; the input is left unchanged.
	 */
	public static byte[] reverse(byte[] bases)
	{
		byte[] reversed = new byte[bases.length];
		for (int i = 0; i < bases.length; i++)
		{
			reversed[i] = bases[bases.length - i - 1];
		}
		return reversed;
	}

	/**
	 * Reads four bytes and decodes them as a little-endian IEEE float, the byte order used by the
	 * readLong and readInt helpers below as well.
	 */
	public static float readFloat(InputStream in) throws IOException
	{

		byte[] bytes = new byte[4];
		in.read(bytes);
		ByteBuffer buff = ByteBuffer.wrap(bytes);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		return buff.getFloat();
	}


	/**
	 * Same pattern as readFloat with eight bytes decoded as a little-endian long.
	 */
	public static long readLong(InputStream in) throws IOException
	{

		byte[] bytes = new byte[8];
		in.read(bytes);
		ByteBuffer buff = ByteBuffer.wrap(bytes);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		return buff.getLong();
	}


	/**
	 * Same pattern as readFloat with four bytes decoded as a little-endian int.
	 */
	public static int readInt(InputStream in) throws IOException
	{

		byte[] bytes = new byte[4];
		in.read(bytes);
		ByteBuffer buff = ByteBuffer.wrap(bytes);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		return buff.getInt();
	}

	/**
	 * Value at the first position holding the maximum; a null or empty array raises
	 * IllegalArgumentException through maxElementIndex.
	 */
	public static double arrayMax(double[] a)
	{
			return a[maxElementIndex(a)];

	}
	/**
	 * Scans positions 0 to endIndex - 1 and keeps the first index of the largest value, because
	 * the comparison is strict. NaN entries never win a comparison, but a NaN at position 0 is
	 * never replaced.
	 */
	public static int maxElementIndex(final double[] array, final int endIndex) {
        if (array == null || array.length == 0)
        		throw new IllegalArgumentException("Array cannot be null!");

        int index = 0;
        for (int i = 1; i < endIndex; i++) {
            if (array[i] > array[index])
                index = i;
        }

        return index;
    }
	public static int maxElementIndex(final double[] array) {
        return maxElementIndex(array, array.length);
    }



  public static int countOccurrences(String str,char target)
  {
     int count = 0;
     for(int i = 0;i<str.length();i++)
     {
        if(str.charAt(i) == target)
        count++;
     }
     return(count);
  }


	/**
	 * Converts a Phred score to a natural-log probability: ln(10^(-q/10)). For example, q = 20
	 * gives -4.605, which is ln(0.01).
	 */
	public static  double phred2ln(int q)
	{
		return M_LN10 * q * -0.1;
	}
	/**
	 * Accepts any non-NaN value that is 0 or below. Negative infinity is accepted only when negInf
	 * is true, and positive values or positive infinity are rejected.
	 */
	public static boolean isProbabilityValid(final double result, boolean negInf){
		return !(result>0 ||result==Double.POSITIVE_INFINITY || !(negInf || result!=Double.NEGATIVE_INFINITY)|| Double.isNaN(result));
	}
	/**
	 * Returns the positions of qual ordered by value. Equal values keep their original position
	 * order, because each key collects its indices in a list. For example, [3, 1, 3] gives [1, 0,
	 * 2]. Float keys follow Float.compareTo, so NaN sorts last.
	 */
	public static List<Integer> treeSortIndices( float[] qual)
	{
	    TreeMap< Float,List<Integer>> sorted = new TreeMap<Float,List<Integer>>();

		for ( int i = 0 ; i < qual.length ; i++)
	    {
	        List<Integer> ind = sorted.get(Float.valueOf(qual[i]));

	        if ( ind == null)
	        {
	            ind = new ArrayList<Integer>();
	            sorted.put(qual[i], ind);
	        }
	        ind.add(i);
	    }

	    List<Integer> out = new ArrayList<Integer>();
	    for ( List<Integer> ind : sorted.values())
	    {
	        out.addAll(ind );
	    }
	    return out;

	}
	/**
	 * Generic form of the index sort: elements must be mutually comparable at runtime or the
	 * TreeMap raises ClassCastException, and a null element raises NullPointerException.
	 */
	public static <E> List<Integer> sortIndices(List<E> listE)
	{
	    TreeMap< E,List<Integer>> sorted = new TreeMap<E,List<Integer>>();

		for ( int i = 0 ; i < listE.size() ; i++)
	    {
	        List<Integer> ind = sorted.get(listE.get(i));

	        if ( ind == null)
	        {
	            ind = new ArrayList<Integer>();
	            sorted.put(listE.get(i), ind);
	        }
	        ind.add(i);
	    }

	    List<Integer> out = new ArrayList<Integer>();
	    for ( List<Integer> ind : sorted.values())
	    {
	        out.addAll(ind );
	    }
	    return out;

	}
	/**
	 * Integer form of the same stable index sort; for example, [5, 2, 5, 1] gives [3, 1, 0, 2].
	 */
	public static List<Integer> treeSortIndices( List<Integer> listE)
	{
	    TreeMap< Integer,List<Integer>> sorted = new TreeMap<Integer,List<Integer>>();

		for ( int i = 0 ; i < listE.size() ; i++)
	    {
	        List<Integer> ind = sorted.get(listE.get(i));

	        if ( ind == null)
	        {
	            ind = new ArrayList<Integer>();
	            sorted.put(listE.get(i), ind);
	        }
	        ind.add(i);
	    }

	    List<Integer> out = new ArrayList<Integer>();
	    for ( List<Integer> ind : sorted.values())
	    {
	        out.addAll(ind );
	    }
	    return out;

	}


	/**
	 * Returns the first occurrence of the largest element by compareTo; an empty list raises
	 * IndexOutOfBoundsException from get(0).
	 */
	public static < E extends Comparable<E>> E  Max(List<E> list)
	{

		E max = list.get(0);
	    for(int j =0;j< list.size() ;j++)
	     {
	    	if(list.get(j).compareTo(max)> 0)
	    		max = list.get(j);
	     }
		return max;
	}

	/**
	 * The probe compares the first element with value, so a type mismatch fails once as
	 * "incompatible types" rather than partway through the loop. A null or empty list is returned
	 * as is, and a null cond surfaces as "invalid Entity".
	 */
	public static < E extends Comparable<E>,E1 extends Comparable<E1>> List<E> find(List<E> list,E1 value,CompareCondition cond) throws Exception
	{
		//check compatibility
			if (list == null || list.size() == 0)
				return list;

    		try
    		{
    			((Comparable)list.get(0)).compareTo(value);
    		}
    		catch(Exception m)
    		{
    			throw new Exception("incompatible  types for two lists");
    		}
    		List<E> res = new ArrayList<E>();
    		try
    		{
			switch(cond)
			{

				case Greater:
					 for(int j =0;j< list.size() ;j++)
			          {
							if(((Comparable)list.get(j)).compareTo(value) > 0)
								res.add(list.get(j));
			          }

				break;
				case Lesser:
					for(int j =0;j< list.size() ;j++)
			          {
							if(((Comparable)list.get(j)).compareTo(value) < 0)
								res.add(list.get(j));

			          }
	 				break;
				case LesserEqualTo:
					for(int j =0;j< list.size() ;j++)
			          {
							if(((Comparable)list.get(j)).compareTo(value) <= 0)
								res.add(list.get(j));

			          }
				break;
				case GreaterEqualTo:
					for(int j =0;j< list.size() ;j++)
			          {
							if(((Comparable)list.get(j)).compareTo(value) >= 0)
								res.add(list.get(j));
			          }
	 			break;
				case Equal:
					for(int j =0;j< (list.size()) ;j++)
			          {
							if(((Comparable)list.get(j)).compareTo(value) == 0)
								res.add(list.get(j));

			          }
	 			break;
				case NotEqual:
					for(int j =0;j< list.size() ;j++)
			          {
							if(((Comparable)list.get(j)).compareTo(value) != 0)
								res.add(list.get(j));
			          }
	 			break;
				default:
					res = list;
				break;
			}
    		}
			catch(Exception m)
			{
				throw new Exception("invalid Entity");
			}
		return res;
	}

	/**
	 * Differences u[i] - u[i - lag]; when the list size is at most 2 * lag the input list itself
	 * is returned. Example with lag 1: [1, 4, 9, 16] gives [3, 5, 7].
	 */
	public static List<Integer> diff(List<Integer> u,int lag)
	{
		List<Integer> diffs = new ArrayList<Integer>();

		int last = u.size()-lag;

		if(last <= lag)
		return u;
		for(int i = lag;i<= last;i++)
		{
			diffs.add(u.get(i) - u.get(i-lag));
		}

		return diffs;

	}

	/**
	 * Noise estimate from successive differences: it takes the spread between the 25th and 75th
	 * percentiles of the lag-1 differences and divides it by 4 / errorFunctionInverse(0.5).
	 */
	public static float noise(float[] data)
	{
		float noise = 0.0f;
	     float [] dif_noise = diff(data,1);
	     float mult =  4.0f/(float)(ErrorFunction.errorFunctionInverse(0.5));
	     noise = calcIQR(dif_noise,  25)/mult;
		return noise;

	}
	/**
	 * Fits erfc(|x|) with a polynomial in t = 1 / (1 + |x|/2) and returns 1 minus it for x >= 0
	 * and that value minus 1 for x < 0, which is the odd error function erf(x) rather than the
	 * complementary one.
	 */
	public static double erfcc(double x){
		   double z=Math.abs(x);
		   double t=1/(1+ 0.5*z);
		   double ans = t * Math.exp(-z * z - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418 + t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587 + t * (-.82215223 + t * (0.17087277)))))))))); 
		   if (x>=0.0) {
		       return 1.0 - ans; 
		   } else {
		       return ans - 1.0; 
		   }
		}
	/**
	 * Builds the density table for dat with a minimum bin setting derived from the data's own
	 * spread; any failure is printed and null is returned.
	 */
	public static ArrayList<float[][]> getLogRatioDist(float dat[])
	{
		try
		{
			ArrayList<float[][]> distAll = new ArrayList<float[][]>();
			float[] dat_sort = new float[dat.length];
			System.arraycopy(dat, 0, dat_sort, 0, dat.length);
			Arrays.sort(dat_sort);
			// The 25th-to-75th percentile spread divided by 2·√2·errorFunctionInverse(0.5)
			// converts the interquartile range to a noise level on the data's own scale.
			float noise= (float)(calcIQR(dat_sort,  25)/(2.0*Math.sqrt(2)*ErrorFunction.errorFunctionInverse(0.5)));
			// 2/noise is clamped to 8..12: noise 0.2 gives 10, noise 0.1 gives 12, and noise 0.5
			// gives 8.
			int minbin =(int)Math.min(12, Math.max(8,2/(noise)));
			
			distAll.add(Utils.getDistribution(dat,minbin ));
			return distAll;
		}
		catch(Exception m)
		{
			m.printStackTrace();
			return null;
		}
	}

	/**
	 * Truncates each number through intValue, so 2.9 becomes 2; null or empty input gives an empty
	 * array.
	 */
	public static int[] arrayListToIntArray(Collection<? extends Number >arr)
	{
		if(arr == null || arr.size() == 0)
			return new int[0];

		int[] op = new int[arr.size()];
		int i = 0;
		for(Number j : arr)
			op[i++] = j.intValue();

		return op;
	}

	/**
	 * Order of the result follows HashSet iteration and is not the input order.
	 */
	public static <E extends Comparable<E>> List<E> unique(List<E> values)
    {
         Set<E> myset = new HashSet<E>(values);
	    List<E> uniqueValues = new ArrayList<E>();
	    for(E value : myset)
	      {
	          uniqueValues.add(value);
	      }
	    return uniqueValues;
    }
	/**
	 * Keys whose value list holds more than one entry; a key mapped to null raises
	 * NullPointerException.
	 */
	public static <E extends Comparable<E>> List<E> OneMany(HashMap<E,List<E>> bTof)
	{
		List<E>  one2many  = new ArrayList<E>();
		
		for(E key : bTof.keySet())
	     {
	          if(bTof.get(key).size() > 1)
	          {
              one2many.add(key);
	          }
	        
	     }

		return one2many;
	}
	/**
	 * Median of a sorted copy: with an odd count it is the middle value, and with an even count it
	 * is the mean of the two middle values. For example, [4, 1, 3, 2] gives (2 + 3) / 2 = 2.5. An
	 * empty list gives 0.
	 */
	public static float calcMedian(List<Integer> values)
	{
		if (values.size() <= 0) { return 0; }
		Integer[] a = values.toArray(new Integer[ 0 ] );
		Integer[] b = new Integer[ a.length ];
		System.arraycopy( a, 0, b, 0, a.length );
		Arrays.sort( b );
		float median = 0;
		if ((b.length & 0x00000001) == 0) { // even
			int i = b.length >> 1;
			median = (float)(b[i] + b[i-1]) / 2;
		} else { // odd
			median = (float)b[b.length >> 1];
		}
		return median;
	}
	
	/**
	 * Same median rule for a trove int list; the copy sort leaves values untouched.
	 */
	public static float calcMedian(TIntList values)
	{
		if (values.size() <= 0) { return 0; }
		int[] a = values.toArray();
		int[] b = new int[ a.length ];
		System.arraycopy( a, 0, b, 0, a.length );
		Arrays.sort( b );
		float median = 0;
		if ((b.length & 0x00000001) == 0) { // even
			int i = b.length >> 1;
			median = (float)(b[i] + b[i-1]) / 2;
		} else { // odd
			median = (float)b[b.length >> 1];
		}
		return median;
	}
	/**
	 * Same median rule for boxed floats; a null element makes Arrays.sort throw.
	 */
	public static float calcMedian(Float[] values)
	{
		if (values.length <= 0) { return 0; }
		Float[] b = new Float[ values.length ];
		System.arraycopy( values, 0, b, 0, values.length );
		Arrays.sort( b );
		float median = 0;
		if ((b.length & 0x00000001) == 0) { // even
			int i = b.length >> 1;
			median = (float)(b[i] + b[i-1]) / 2;
		} else { // odd
			median = (float)b[b.length >> 1];
		}
		return median;
	}
	/**
	 * Sample variance through (n·Σx² − (Σx)²) / (n(n − 1)), summed in float and returned as an
	 * absolute value. For example, [1, 2, 3] gives (3·14 − 36) / 6 = 1. A single value or an empty
	 * list gives 0/0, which is NaN.
	 */
	public static double calcVar(List<Integer> values)
	{
		int len = values.size();
		float x_bar = 0.0f;
		float x_sq = 0.0f;

		for(int i: values)
		{
			x_bar = x_bar+ i;

			x_sq = x_sq + (i*i);
		}

		return Math.abs((len*x_sq - (x_bar*x_bar))/(len*(len-1)));
	}

	/**
	 * Same variance formula over a trove int list.
	 */
	public static double calcVar(TIntList values)
	{
		int len = values.size();
		float x_bar = 0.0f;
		float x_sq = 0.0f;

		for(int i = 0; i< values.size(); i++)
		{
			int val = values.get(i);
			x_bar = x_bar+ val;

			x_sq = x_sq + (val*val);
		}

		return Math.abs((len*x_sq - (x_bar*x_bar))/(len*(len-1)));
	}

	/**
	 * Same formula without the absolute value; calcStd applies it before the square root so
	 * rounding cannot yield a negative under the root.
	 */
	public static double calcVar(Float[] values)
	{
		int len = values.length;
		float x_bar = 0.0f;
		float x_sq = 0.0f;

		for(float i: values)
		{
			x_bar = x_bar+ i;

			x_sq = x_sq + (i*i);
		}

		return (len*x_sq - (x_bar*x_bar))/(len*(len-1));
	}

	public static float calcStd(Float[] values)
	{
		return (float) Math.sqrt(Math.abs(calcVar(values)));
	}
	/**
	 * Base-2 log through natural logs: 8 gives 3, 0 gives negative infinity, and a negative input
	 * gives NaN.
	 */
	public static float log2(double nu)
	{
		return  (float)(Math.log(nu)/Math.log(2));
	}
	public static float[] log2(List<Float> nu)
	{
		float res[] = new float[nu.size()];

		for(int i = 0;i< nu.size();i++)
			{
				res[i] =(float) (Math.log(nu.get(i))/Math.log(2));
			}
		return  res;
	}

	/**
	 * Float filter where a NaN element matches every condition, so its index is always returned. A
	 * null or empty list gives null, and a condition outside the six listed returns every index.
	 */
	public static List<Integer> findIndicesFloat(List<Float> nu , float compareIt, CompareCondition cond ) throws Exception
	{
		if (nu == null || nu.size() == 0)
			return null;

		List<Integer> toReturn = new ArrayList<Integer>();

		switch(cond)
		{

			case Greater:
				 for(int j =0;j< nu.size() ;j++)
		          {
						if(Float.isNaN(nu.get(j)) || nu.get(j) > compareIt)
							toReturn.add(j);
		          }

			break;
			case Lesser:
				for(int j =0;j< nu.size() ;j++)
		          {
					if(Float.isNaN(nu.get(j)) || nu.get(j) < compareIt)
						toReturn.add(j);

		          }
 				break;
			case LesserEqualTo:
				for(int j =0;j< nu.size() ;j++)
		          {
						if(Float.isNaN(nu.get(j)) || nu.get(j) <= compareIt)
							toReturn.add(j);

		          }
			break;
			case GreaterEqualTo:
				for(int j =0;j< nu.size() ;j++)
		          {
						if(Float.isNaN(nu.get(j)) || nu.get(j) >= compareIt)
							toReturn.add(j);
		          }
 			break;
			case Equal:
				for(int j =0;j< nu.size() ;j++)
		          {
						if(Float.isNaN(nu.get(j)) || nu.get(j) == compareIt)
							toReturn.add(j);

		          }
 			break;
			case NotEqual:
				for(int j =0;j< nu.size() ;j++)
		          {
						if(Float.isNaN(nu.get(j)) || nu.get(j) != compareIt)
							toReturn.add(j);
		          }
 			break;
			default:
				for(int j =0;j< nu.size() ;j++)
		          {
						toReturn.add(j);
		          }
			break;
		}

		return toReturn;

	}

	/**
	 * Filter over a primitive array. Because compareIt is primitive, the boxed value is unboxed,
	 * so NaN elements match only NotEqual. A null or empty array gives null.
	 */
	public static List<Integer> findIndices(float[] nu, float compareIt, CompareCondition cond)
	{
		if (nu == null || nu.length == 0)
			return null;

		List<Integer> toReturn = new ArrayList<Integer>();

		switch(cond)
		{

			case Greater:
				for(int j =0;j< nu.length ;j++)
					if(Float.valueOf(nu[j]) > compareIt)
						toReturn.add(j);

			break;
			case Lesser:
				for(int j =0;j< nu.length ;j++)
					if(Float.valueOf(nu[j]) < compareIt)
						toReturn.add(j);

				break;
			case LesserEqualTo:
				for(int j =0;j< nu.length ;j++)
					if(Float.valueOf(nu[j]) <= compareIt)
					toReturn.add(j);

			break;
			case GreaterEqualTo:
				for(int j =0;j< nu.length ;j++)
					if(Float.valueOf(nu[j]) >= compareIt)
						toReturn.add(j);

				break;
			case Equal:
				for(int j =0;j< nu.length ;j++)
					if(Float.valueOf(nu[j]) == compareIt)
						toReturn.add(j);

				break;
			case NotEqual:
				for(int j =0;j< nu.length ;j++)
					if(Float.valueOf(nu[j]) != compareIt)
						toReturn.add(j);

				break;
			default:
				for(int j =0;j< nu.length ;j++)
				{
					toReturn.add(j);
				}
			break;
		}

		return toReturn;

	}

	/**
	 * List form returns null on null or empty input, whereas the array form below returns the
	 * input array itself.
	 */
	public static float[] scalarSubtract(List<Float> nu,Float n)
	{
		if (nu == null || nu.size() == 0)
			return null;

		float[] res = new float[nu.size()];
		for(int i = 0 ;i<nu.size();i++)
			res[i] = nu.get(i) - n;
		return res;
		}

	public static float[] scalarSubtract(float[] nu,float n)
	{
		//check null size
		if (nu == null || nu.length == 0)
			return nu;
		float[] res = new float[nu.length];
		for(int i = 0 ;i< nu.length;i++)
			res[i] = nu[i] - n;
		return res;
		}

	/**
	 * Rejects a zero divisor with an exception, unlike the List overload further down, which
	 * returns the list unchanged in that case.
	 */
	public static List<Float> scalarDivide(Float[] nu,float deno)
	{
		//check null and div by 0
		if (nu == null)
			return null;
		if (deno == 0)
			throw new ArithmeticException("Division by Zero");

		List<Float> res = new ArrayList<Float>();
		for(int i =0;i<nu.length;i++)
		{
			res.add(nu[i]/deno);
		}
		return res;
		}
	public static List<Float> scalarDivide(float[] nu,float deno)
	{
		//check null and div by 0
		if (nu == null)
			return null;
		if (deno == 0)
			throw new ArithmeticException("Division by Zero");

		List<Float> res = new ArrayList<Float>();
		for(int i =0;i<nu.length;i++)
		{
			res.add(nu[i]/deno);
		}
		return res;
		}

	/**
	 * End coordinate of a record. Symbolic alleles take the supplied end, which must not be -1.
	 * Otherwise the end is start plus reference length minus one. For example, start 100 with
	 * reference ACG gives 102. The first allele must be the reference.
	 */
	public static int computeEndFromAlleles(List<Allele> alleles, int start, int end) {
		Allele ref = alleles.get(0);
		if ( ref.isNonRefrence() ) {
			throw new RuntimeException("computeEndFromAlleles requires first allele to be reference");
		} else if ( Variants.hasSymbolicAlleles(alleles) ) {
			if ( end == -1 )
				throw new RuntimeException("computeEndFromAlleles found a symbolic allele but endForSymbolicAlleles was provided");
			return end;
		} else {
			return start + Math.max(ref.length() - 1, 0);
		}
	}
	/**
	 * Raises 2 to each value, turning log2 ratios back into ratios: 1 gives 2 and -1 gives 0.5.
	 */
	public static float[] getRatios(Float[] nu )
	{
		float[] res = new float[nu.length];
		for(int i =0;i<nu.length;i++)
		{

			res[i] = (float)Math.pow(2, nu[i]);
		}
		return res;
	}
	/**
	 * Maps each value x to x/2 − 1, so 4 gives 1 and 2 gives 0; the result is copied into a fresh
	 * array.
	 */
	public static float[] cn_by_2_minus1(Float[] data)
	{
		float[] cn = scalarSubtract(scalarDivide(data,2),Float.valueOf(1));

		float[] res = new float[cn.length];

		for(int i =0;i<res.length;i++)
		{
			res[i] = cn[i];
		}
		return res;
	}
	public static float[] cn_by_2_minus1(float[] data)
	{
		float[] cn = scalarSubtract(scalarDivide(data,2),Float.valueOf(1));

		float[] res = new float[cn.length];

		for(int i =0;i<res.length;i++)
		{
			res[i] = cn[i];
		}
		return res;
	}
	/**
	 * Same median rule as calcMedian on a sorted copy of a primitive array; an empty array gives
	 * 0.
	 */
	public static float calcMedianfloatArray(float[] data )
	{
		if(data.length <= 0) return 0;
		float[] sortData = new float[data.length];

		System.arraycopy( data, 0, sortData, 0, data.length );
		Arrays.sort( sortData );
		float median = 0;
		if ((sortData.length & 0x00000001) == 0) { // even
			int i = sortData.length >> 1;
			median = (sortData[i] + sortData[i-1]) / 2;
		} else { // odd
			median = sortData[sortData.length >> 1];
		}
		return median;
	}
	
	//median of the values whose magnitude is above the threshold
		public static float calcMedianfloatArray(float[] data,float datThresh)
		{
			if(data.length <= 0) return 0;
			
			// A threshold of 0 or less filters nothing, so the plain median is used.
			if(datThresh<=0)
				return calcMedianfloatArray(data );
			float[] aboveThreshold ;
			
			// getting values for above threshold
			List<Float> lisVals = new ArrayList<Float>();
			float datV;
			for (int iIntr=0;iIntr<data.length;iIntr++)
			{
				datV=data[iIntr];
				if(Math.abs(datV)>datThresh)
					lisVals.add(datV);
			}
			aboveThreshold=	arrayListToFloatArray(lisVals);
			// When no magnitude exceeds the threshold, 0 is returned.
			if(aboveThreshold.length <= 0) return 0;
			
			float[] sortDataRes = new float[aboveThreshold.length];

			System.arraycopy( aboveThreshold, 0, sortDataRes, 0, aboveThreshold.length );
			Arrays.sort( sortDataRes );
			float median = 0;
			if ((sortDataRes.length & 0x00000001) == 0) { // even
				int i = sortDataRes.length >> 1;
				median = (sortDataRes[i] + sortDataRes[i-1]) / 2;
			} else { // odd
				median = sortDataRes[sortDataRes.length >> 1];
			}
			return median;
		}
	
	/**
	 * Element-wise a^b[i] computed in double and narrowed to float; null or empty b gives null.
	 */
	public static float[] pow(float a, List<Float> b)
	{
		if (b == null || b.size() <= 0)
			return null;

		float[] res = new float[b.size()];

		for(int i =0;i< b.size() ;i++)
		{
			res[i] = (float)Math.pow((double)a, b.get(i));
		}
		return res;
	}

//	 sorts the first array ascending and reorders all the other arrays the same way
    public  static void order(final float[]... o) {

        // The sort finishes before any swap, so the comparator reads first in its original order,
        // even though first is also permuted through o. Every array must be at least as long as
        // first.
        final float[] first = o[0];

        // Create an index array
        Integer[] indexArray = ascendingIntegerArray(first.length);

        // Sort the index array according to the main table
        Arrays.sort(indexArray, new Comparator<Integer>() {

            public int compare(final Integer a, final Integer b) {
            	return Float.compare(first[a], first[b]);
            }
        });

        // order all arrays according to the first
        for (int i = 0, l = indexArray.length; i < l; ++i) {
            // The element for sorted position i currently sits at ind; swapping it in is what
            // moves the values. Example: first = [3, 1, 2] sorts the indices to [1, 2, 0], the
            // swap gives [1, 3, 2], and the later entry 0 is rewritten to 1.
            int ind = indexArray[i];

            for (float[] other : o) {
                swap(other, i, ind);
            }

            // The swap moved the element that was at i to ind, so the one later entry still
            // pointing at i is redirected to ind.
            for (int j = i + 1; j < l; ++j) {
                if (indexArray[j] == i) {
                    indexArray[j] = ind;

                    break;
                }
            }
        }


    }

    public static Integer[] ascendingIntegerArray(final int size) {
        final Integer[] a = new Integer[size];

        for (int i = 0, l = a.length; i < l; ++i) {
            a[i] = i;
        }

        return a;
    }
    public static <T> void swap(final T[] array, final int ind1, final int ind2) {
        final T temp = array[ind1];

        array[ind1] = array[ind2];
        array[ind2] = temp;
    }

    public static void swap(final float[] array, final int ind1, final int ind2) {
        final float temp = array[ind1];

        array[ind1] = array[ind2];
        array[ind2] = temp;
    }

    /**
     * Builds a density table of [bin start, count / (n · bin width)] rows. The binned range is
     * centred on the median and scaled by a percentile-based spread, and the bin count is clamped
     * from √n. Fewer than five points throws.
     */
    public static float[][] getDistribution(float data[],int minBin) throws Exception
    {

    	if (data.length < 5)
    		throw new Exception("can not get distribution for pts <5");

    	try
    	{
	        int len=data.length;
	        float[] ds1=new float[len];
	        Percentile py = new Percentile();
	        System.arraycopy(data, 0, ds1, 0, len);
	        Arrays.sort(ds1);

	        double root=Math.sqrt(len);
	        Double numBins =new Double(root);

	        // Bin count √n clamped to 5..200: 100 points give 10 bins and 16 points give 5.
	        int no_bins=Math.min(200,Math.max(5,numBins.intValue()));

	        // Sets the half-width multiplier: at least minBin, or 1.35 divided by the 25th-to-75th
	        // percentile spread when that quotient is larger.
	        float b = Math.max(minBin,1.35f/calcIQR(ds1, 25));
	        // Spread between the values Percentile returns for 95 and 5, divided by
	        // 2·√2·errorFunctionInverse(0.9).
	        float st = (float)((py.calculatePercentileSorted(ds1, 95)-py.calculatePercentile(ds1, 5))/(2*Math.sqrt(2)*ErrorFunction.errorFunctionInverse(0.9)));

	        // Uses integer division, so 10 bins give 2; it also uses the √n count from before the
	        // len/10 cap below.
	        float jj = Math.min(b,no_bins/5);
	        float median = calcMedianfloatArray(ds1);

	        // xmin holds the lower bound of the binned range and xmax the upper bound. Both are
	        // kept inside the data's minimum and maximum.
	        double xmin = Math.max(min(ds1),(median-jj)*st);
	        double xmax = Math.min(max(ds1),(median+jj)*st);

	        // For small samples √n exceeds n/10, so the count drops to n/10 but not below 5; for
	        // example, 60 points give 7 then 6 bins.
	        if (no_bins>(len/10))
	        {
	        	no_bins=Math.max(5, (int)Math.floor(len/10));
	        }
	        double binwid = (xmax - xmin)/no_bins;


	        Float unique_dat[] = unique(ds1);
	        // Detects discrete data: when fewer than 10% of values are distinct, xmin snaps to a
	        // data value and the width becomes the most common gap between distinct values times
	        // the integral bins-per-range factor.
	        if(unique_dat.length < 0.1 * len)
	        {
	        	 Float [] dif_dat = diff(unique_dat,1);
	        	 Float unique_dif_dat[] = unique(dif_dat);
	        	 if(dif_dat.length < 0.2 * unique_dat.length)
	        	 {
	        		 int ibi =0;
	        		 while (unique_dat[ibi]> xmin)
	        		 {
	        			 ibi++;
	        		 }
	        		 xmin = unique_dat[ibi];
	        		 binwid = mode(unique_dif_dat) * Math.max(1.0f, Math.floor((xmax - xmin)/no_bins));

	        	 }
	        }
		        // The Histogram's own numBins() decides how many rows the table gets.
		        Histogram hist = new Histogram(binwid,xmin,xmax,ds1,true);

		        no_bins=hist.numBins();
		        
		        float[][] finalresult=new float[no_bins][];
		        float start = (float)xmin;
		        
		        // Rows stop at no_bins or once start passes xmax; any rows not reached stay null.
		        for(int j=0;j<no_bins && start<=xmax;j++)
		        {

		            finalresult[j]=new float[2];
	
		            finalresult[j][0]=start;
		            // Dividing by n times the width scales counts into a density. For example, 10
		            // of 100 points in a 0.5-wide bin gives 0.2.
		            finalresult[j][1]=((float)hist.getValueOfBin(j))/((float)(len*binwid));
	
		            start+=binwid;
		        }
		        return finalresult;
    	}
    	catch(Exception m)
    	{
    		m.printStackTrace();
    		throw m;
    	}
    }

    /**
     * Accepts any list of Number; a null or empty list gives an empty array, and a non-Number
     * element raises ClassCastException.
     */
    public static float[] arrayListToFloatArray(List l)
    {

    	if (l == null || l.size() == 0)
    		return new float[0];

    	float[] data = new float[l.size()];

    	for (int i =0;i< data.length;i++)
    	{
    		data[i] = ((Number)l.get(i)).floatValue();
    	}
    	return data;

    }
    /**
     * Smallest value widened to double; an empty array raises ArrayIndexOutOfBoundsException.
     */
    public static double min(float[] v ){

    	double m=v[0];

    	for(int i=1;i<v.length;i++){
    		if(v[i]<m){
    			m=v[i];
    		}
    	}

    	return m;
    }
    public static int min(List<Integer> nu)
	{
		int m = nu.get(0);

    	for(int i=1;i< nu.size();i++){
    		if(nu.get(i) < m){
    			m = nu.get(i);
    		}
    	}
		return m;
	}

    /**
     * Spread between the (50 - range) and (50 + range) percentiles
     */
    public static float calcIQR(float[] arraySort,float range)
{
	float[] indThr = getPercentile(arraySort,new float[]{50-range,50+range});
	// An empty input makes getPercentile return no values, and 0.01 is then used as the spread.
	if(indThr.length == 0 )
		return 0.01f;
	return indThr[1] - indThr[0];
}

    /**
     * Percentiles by the midpoint rule on a sorted copy. The i-th sorted value sits at rank (i +
     * 0.5) · 100 / n, and targets between ranks are linearly interpolated. For example, [10, 20,
     * 30, 40] has ranks 12.5, 37.5, 62.5 and 87.5, so the 25th percentile is 15 and the 75th is
     * 35.
     */
    public static float[] getPercentile(float values[],float prctile[])
    {
    	if (values.length == 0)
    		return new float[0];
        float ptile[] = new float[values.length];
        System.arraycopy(values, 0, ptile, 0, ptile.length);
        int size = values.length;
        Arrays.sort(ptile);
        // Set the percentiles according to the midpoint formula
        float[] mp = new float[size];
        for(int i = 0; i < size; i++)
        {
            mp[i] = ((float)(i + 0.5)) * 100.0f / size;
        }
        // Now go through and estimate
        int binMax = prctile.length;
        float[] ret = new float[binMax];

        for(int bin = 0; bin < binMax; bin++)
        {
            float target = prctile[bin];
            // binarySearch works because the midpoint ranks rise with i; a negative result encodes
            // the insertion point.
            int exact = Arrays.binarySearch(mp, target);

            float v;
            if(exact >= 0)
            { // Exact rank was found: problem becomes trivial.
                v = ptile[exact];
            }
            else
            {
                // Targets below the first rank or above the last are clamped to the smallest or
                // largest value.
                int nearestHigh = - (exact + 1);
                if(nearestHigh == 0)
                {
                    v = ptile[0];
                }
                else if(nearestHigh == size)
                {
                    v = ptile[size - 1];
                }
                else
                {
                    float lhs = mp[nearestHigh - 1];
                    float rhs = mp[nearestHigh];
                    // portion is where the target falls between the two neighbouring ranks; 25
                    // lies halfway between 12.5 and 37.5, so it takes halfway between the two
                    // values.
                    float portion = (target - lhs) / (rhs - lhs);
                    v = ptile[nearestHigh - 1] + (portion * (ptile[nearestHigh] - ptile[nearestHigh-1]));
                }
            }
            ret[bin] = v;
        }
        return ret;
    }

    /**
     * Maximum ignoring NaN: it starts from the first non-NaN value. An empty list or an all-NaN
     * list gives 0, and a null list raises NullPointerException.
     */
    public static float max(List<Float> nu)
    {
    	if (nu != null && nu.size() == 0)
    		return 0;
    	int i = 0;

    	float m = nu.get(0);

    	while (i < nu.size() && Float.isNaN(nu.get(i)))
    	{
    		i++;
    	}
    	if (i > nu.size() -1)
    		return 0;

    	m = nu.get(i);
    	for(int j =0;j<nu.size();j++)
    	{
    		if (Float.isNaN(nu.get(j)) == true)
    			continue;
    		else if (nu.get(j) > m)
    			m = nu.get(j);
    	}

    	if (Float.isNaN(m))
    		System.out.println("NaN");
    	return m;
    }
    /**
     * Array form of the same NaN-skipping maximum.
     */
    public static float max(float[] nu)
    {
    	if (nu != null && nu.length == 0)
    		return 0;
    	int i = 0;

    	float m = nu[0];

    	while (i < nu.length && Float.isNaN(nu[i]))
    	{
    		i++;
    	}
    	if (i > nu.length -1)
    		return 0;

    	m = nu[i];
    	for(int j =0;j<nu.length;j++)
    	{
    		if (Float.isNaN(nu[j]) == true)
    			continue;
    		else if (nu[j] > m)
    			m = nu[j];
    	}

    	if (Float.isNaN(m))
    		System.out.println("NaN");
    	return m;
    }
    /**
     * Distinct values through Float.equals, so NaN is kept once and 0.0 and -0.0 stay separate;
     * order follows HashSet iteration.
     */
    public static Float[] unique(float[] nu)
    {
    	if (nu == null)
    		return null;
    	Set<Float> d = new HashSet<Float>();
    	for (float i : nu)
    		d.add(i);
    	return d.toArray(new Float[0]);
    }

    /**
     * Lagged differences nu[i + lag] − nu[i]; the input array itself is returned when its length
     * is at most lag or the result would be no longer than lag. Example with lag 1: [1, 3, 6, 10]
     * gives [2, 3, 4].
     */
    public static float[] diff(float[] nu,int lag)
    {
    	if(nu.length<= lag)
    		return nu;
    	float []res = new float[nu.length-lag];

    	if(res.length<=lag)
    		return nu;

    	for(int i =0;i<res.length;i++)
    		res[i] = nu[i+lag]-nu[i];
    	return res;
    }
    
    /**
     * Boxed form of the lagged difference; null elements raise NullPointerException on unboxing.
     */
    public static Float[] diff(Float[] nu,int lag)
    {
    	Float []res = new Float[nu.length-lag];

    	if(res.length<=lag)
    		return nu;

    	for(int i =0;i<res.length;i++)
    		res[i] = nu[i+lag]-nu[i];
    	return res;
    }

    public static Float[] unique(Float[] nu)
    {
    	Set<Float> d = new HashSet<Float>(Arrays.asList(nu));
    	return d.toArray(new Float[0]);
    }
    /**
     * Most frequent value by Objects.equals, counted pairwise. Ties keep the earliest value
     * because the count must strictly exceed the best so far. An empty array raises
     * ArrayIndexOutOfBoundsException.
     */
    public static Float mode(Float[] nu)
    {
    	Float mostFrequent= nu[0];
    	int maxCount = 0;

    	for(int i =0;i<nu.length;i++)
    	{
    		int count = 0;
    		for(int j = 0;j<nu.length;j++)
    		{
    			if (Objects.equals(nu[j], nu[i]))
    				count++;
    		}
    				if (count > maxCount)
    				{
    				maxCount = count;
    				mostFrequent = nu[i];
    				}
    	}

    	return mostFrequent;
    }
    
    public static List<float[]> getXYforPdf(float[] dat,final int minBin, final boolean writeRaw, String filpath, String  rawPath) throws Exception
    {
    	List<float[]> xypairs =  new ArrayList<float[]>();
    	try
    	{

    		// With writeRaw, each input value is first written on its own line to a file whose
    		// name is a fixed prefix followed by rawPath.
    		if (writeRaw)

    		{

	    		File f = new File("C:\\Users\\exampleuser\\temp\\kosh"+rawPath);
	    		 String tab = "\t";
	    		 FileWriter fw = new FileWriter(f);
	    		 for(int j = 0;j< dat.length ;j++)
	    		 {
	    			 fw.write(dat[j]+"\n");
	    		 }
	    		
	    		 fw.close();
    		}
    		 // The density table is written as tab-separated x and y lines, then as x and
    		 // smoothed-y lines in the same file, and the method returns [x, smoothed y].
    		 float[][] distribution = getDistribution(dat,minBin);
	    		 String distPath = "C:\\Users\\exampleuser\\temp\\josh"+filpath;
	    		 FileWriter fw = new FileWriter(distPath);
	    		 String endl ="\n";
	    		 String tab = "\t";
	    		 
	    		 float[] xi ;
	    		 float[] yi;
	    		 xi = new float[distribution.length];
	    		 yi = new float[distribution.length];
	    		 
	    		 for(int j = 0;j< distribution.length ;j++)
	    		 {
	    			 xi[j] = distribution[j][0];
	    			 yi[j] = distribution[j][1];
	    			 fw.write(xi[j] +tab+yi[j]+endl);
	    		 }	    		
	    		 float[] smoothedY = SmoothData(yi);
	    		 for(int j = 0;j< distribution.length ;j++)
	    		 {
	    			
	    			 fw.write(xi[j] +tab+smoothedY[j]+endl);
	    		 }
	    		 xypairs.add(xi);
	    		 xypairs.add(smoothedY);
	    		 fw.close();

    		
    		return xypairs;
    	}
    	catch (Exception m )
    	{
    		throw m; 		
    	}
    	
    }
    public static float[] SmoothData(float []data)
	{
		// three-point moving average
		float[] res = new float[data.length];
		System.arraycopy(data, 0, res, 0, res.length);
		float p = (float)1/3;
		// Each window reads the unsmoothed data, so earlier averages never feed later ones; the
		// loop fills positions 2 through length−2, leaving positions 0, 1 and the last copied as
		// they were.
		for( int ih = 3;ih < res.length ;ih++)
		{
			res[ih-1] = ( p*(data[ih-2] + data[ih-1] + data[ih]));
		}
		return res;
	}
    /**
     * Float targets are passed to findIndicesFloat, which also matches NaN. Other targets are
     * handled as Integer, so other Number types raise ClassCastException. A null or empty list
     * gives null.
     */
    public  static <E extends Number> List<Integer> findIndices(List<E> nu , E compareIt, CompareCondition cond ) throws Exception
    {
    	if (compareIt instanceof Float)
    	{
    		return findIndicesFloat((List<Float>)nu,(Float)compareIt,cond);
    	}
    	if (nu == null || nu.size() == 0)
    		return null;

    	List<Integer>  toReturn = new ArrayList<Integer>();

    	switch(cond)
    	{

    		case Greater:
    			 for(int j =0;j< nu.size() ;j++)
        	          {
        					if(((Integer)nu.get(j)).intValue() > ((Integer)compareIt).intValue())
        						toReturn.add(j);
        	          }

    		break;
    		case Lesser:
    			for(int j =0;j< nu.size() ;j++)
	        	          {
	        					if(((Integer)nu.get(j)).intValue() < ((Integer)compareIt).intValue())
	        						toReturn.add(j);
	
	        	          }
     				break;
    		case LesserEqualTo:
    			for(int j =0;j< nu.size() ;j++)
	        	          {
	        					if(((Integer)nu.get(j)).intValue() <= ((Integer)compareIt).intValue())
	        						toReturn.add(j);
	
	        	          }
    		break;
    		case GreaterEqualTo:
    			for(int j =0;j< nu.size() ;j++)
	        	          {
	        					if(((Integer)nu.get(j)).intValue() >= ((Integer)compareIt).intValue())
	        						toReturn.add(j);
	        	          }
     			break;
    		case Equal:
    			for(int j =0;j< nu.size() ;j++)
	        	          {
	        					// Equal compares int values, while NotEqual below compares the
	        					// boxed Integers with Objects.equals; both agree for non-null
	        					// values.
	        					if(((Integer)nu.get(j)).intValue() == ((Integer)compareIt).intValue())
	        						toReturn.add(new Integer(j));
	
	        	          }
     			break;
    		case NotEqual:
    			for(int j =0;j< nu.size() ;j++)
	        	          {
	        					Integer value = (Integer)nu.get(j);
	        					Integer target = (Integer)compareIt;
	        					if(!Objects.equals(value, target))
	        						toReturn.add(j);
	        	          }
     			break;
    		default:
    			for(int j =0;j< nu.size() ;j++)
	        	          {
	        					toReturn.add(j);
	        	          }
    		break;
    	}

    	return toReturn;

    }
    /**
     * Picks elements in the order given by indices, repeating duplicates; empty indices give an
     * empty list, and empty data with indices throws.
     */
    public static <E> List<E> getValueAtIndices(List<E> rawData, List<Integer> indices) throws Exception
	{

    	if (indices == null || indices.size() == 0)
    	return new ArrayList<E>();


    	if (rawData == null || rawData.size() == 0)
			throw new Exception(" invalid List");

		int max = Integer.MIN_VALUE;

		for(int i : indices )
		{

			if(i > max)
				max = i;
		}

		if(max > rawData.size())
		{
			throw new Exception(" invalid indices");

		}
		List<E> toReturn = new ArrayList<E>();

		for(int i =0;i< indices.size();i++)
		{
			toReturn.add(rawData.get(indices.get(i)));
		}
		return toReturn;
	}
    /**
     * Array form of the same selection, with the same empty-input rules.
     */
    public static <E extends Number> List<E> getValueAtIndices(E[] rawData, List<Integer> indices) throws Exception
	{
		if (indices == null || indices.size() == 0)
	    	return new ArrayList<E>();	
	
	
	    	if (rawData == null || rawData.length == 0)
				throw new Exception(" invalid List");
	
			int max = Integer.MIN_VALUE;
	
			for(int i : indices )
			{
	
				if(i > max)
					max = i;
			}
	
			if(max > rawData.length)
			{
				throw new Exception(" invalid indices");	
			}
			List<E> toReturn = new ArrayList<E>();	
			for(int i =0;i< indices.size();i++)
			{
				toReturn.add(rawData[indices.get(i)]);
			}
			return toReturn;
		}
    /**
     * Indices at or beyond the array length are skipped, so the result can be shorter than
     * indices; negative indices still raise an exception.
     */
    public static  List<Float> getValueAtIndices(float[] rawData, List<Integer> indices) throws Exception
	{
		if (indices == null || indices.size() == 0)
	    	return new ArrayList<Float>();


	    	if (rawData == null || rawData.length == 0)
				throw new Exception(" invalid List");

			List<Float> toReturn = new ArrayList<Float>();

			for(int i =0;i< indices.size();i++)
			{
				if(indices.get(i) < rawData.length)
					toReturn.add(rawData[indices.get(i)]);
			}
			return toReturn;
		
	}
    
    /**
     * Turns a chromosome name into a number. Names longer than three characters lose their first
     * three, so chr7 becomes 7. X, Y and M map to 23, 24 and 25, and anything else goes to
     * Integer.parseInt, which throws on non-numeric text.
     */
    public static int ChrAsInt(String chr){
    	int chrNumber = -1;
    	String chrc = chr;
		if(chr.length()>3){
		 chrc = chr.substring(3,chr.length());
		}
		if(chrc.equalsIgnoreCase("X")||chrc.equalsIgnoreCase("chrx"))
			chrNumber=23;
		else if(chrc.equalsIgnoreCase("Y")||chrc.equalsIgnoreCase("chry"))
			chrNumber=24;
		else if(chrc.equalsIgnoreCase("M")||chrc.equalsIgnoreCase("chrm"))
			chrNumber=25;
		else{
			 chrNumber=Integer.parseInt(chrc);
		}
    	return chrNumber;
    }
    /**
     * Compares list[j] with values[j] position by position; if values is shorter than list, this fails as
     * "invalid Entity". Empty list or empty values returns list.
     */
    public static < E extends Comparable<E>,E1 extends Comparable<E1>> List<E> find(List<E> list,List<E1> values,CompareCondition cond) throws Exception
	{
		//check compatibility
			if((list == null || list.size() == 0) || (values == null || values.size() == 0))
				return list;

    		try
    		{
    			values.get(0).compareTo((E1)list.get(0));
    		}
    		catch(Exception m)
    		{
    			throw new Exception("incompatible  types for two lists");
    		}
    		List<E> res = new ArrayList<E>();
    		try
    		{
			switch(cond)
			{

				case Greater:
					 for(int j =0;j< list.size() ;j++)
			          {
							if(((Comparable)list.get(j)).compareTo(values.get(j)) > 0)
								res.add(list.get(j));
			          }

				break;
				case Lesser:
					for(int j =0;j< list.size() ;j++)
			          {
							if(((Comparable)list.get(j)).compareTo(values.get(j)) < 0)
								res.add(list.get(j));

			          }
	 				break;
				case LesserEqualTo:
					for(int j =0;j< list.size() ;j++)
			          {
							if(((Comparable)list.get(j)).compareTo(values.get(j)) <= 0)
								res.add(list.get(j));

			          }
				break;
				case GreaterEqualTo:
					for(int j =0;j< list.size() ;j++)
			          {
							if(((Comparable)list.get(j)).compareTo(values.get(j)) >= 0)
								res.add(list.get(j));
			          }
	 			break;
				case Equal:
					for(int j =0;j< (list.size()) ;j++)
			          {
							if(((Comparable)list.get(j)).compareTo(values.get(j)) == 0)
								res.add(list.get(j));

			          }
	 			break;
				case NotEqual:
					for(int j =0;j< list.size() ;j++)
			          {
							if(((Comparable)list.get(j)).compareTo(values.get(j)) != 0)
								res.add(list.get(j));
			          }
	 			break;
				default:
					res = list;
				break;
			}
    		}
			catch(Exception m)
			{
				throw new Exception("invalid Entity");
			}
		return res;
	}
	
	
	/**
	 * Boxes the array and filters it with the List<Float> overload, whose primitive float
	 * parameter matches without boxing; an empty or null array gives an empty list.
	 */
	public  static List<Float> find(float[] data , float compareIt, CompareCondition cond )
    {
    	List<Float> selData = new ArrayList<Float>();
    	
    	if((data == null || data.length == 0))
			return  selData;
    	
    	for(int i =0;i< data.length ;i++)
        {
      		selData.add(Float.valueOf(data[i]));
        }
		return find(selData,compareIt,cond);

    }
	
	/**
	 * Applies two value filters and joins them as sets of values. AND keeps values in both, OR
	 * keeps values in either, and NOT keeps first-only values. Duplicate values therefore collapse
	 * to one and the order is hash order.
	 */
	public  static List<Float> find(float[] data , float compareIt, CompareCondition cond,float compareIt2, CompareCondition cond2,JoinCondition jcond )
    {		
		
    	List<Float> selData = new ArrayList<Float>();
    	
    	if((data == null || data.length == 0))
			return  selData;
    	
    	for(int i =0;i< data.length ;i++)
        {
      		selData.add(Float.valueOf(data[i]));
        }
    	List<Float> res1 = find(data,compareIt,cond);
    	List<Float> res2 = find(data,compareIt2,cond2);  
    	
    	Set<Float>hres1 = new HashSet<Float>(res1);
    	Set<Float>hres2 = new HashSet<Float>(res2);
    	
    	Set<Float>hres1Copy = new HashSet<Float>(hres1);
    	
    	switch(jcond)
    	{
    	case AND:
    		hres1Copy.retainAll(hres2);
    	break;
    	case NOT:
    		hres1Copy.removeAll(hres2);    	
    	break;
    	
    	case OR:
    		hres1Copy.addAll(hres2);
    	break;
    	}

    	List<Float> selectedValues = new ArrayList<Float>();
    	for(float value : hres1Copy)
    	{
    		selectedValues.add(value);
    	    	}
    	return selectedValues;

    }

	/**
	 * Unlike the array forms, a zero divisor or null list returns the input list unchanged.
	 */
	public static List<Float> scalarDivide(List<Float> nu,float deno)
	{
		if (nu == null)
			return nu;
		if (deno == 0)
			return nu;

		List<Float> res = new ArrayList<Float>();
		for(int i =0;i<nu.size();i++)
		{
			res.add(nu.get(i)/deno);
		}
		return res;
	}
	
	/**
	 * Each element must be a Float. Any failure, including a null array, a zero scale or a cast
	 * error, is rethrown as a plain Exception reading invalid types.
	 */
	public  static <E> List<Float> scalarMultiply(E[] data , Float scale )throws Exception
    {
    	
		try
		{
    	if((data == null))
			throw new IllegalArgumentException();
    	
    	if ( scale == 0)
    		throw new ArithmeticException("Division by Zero");
		
		List<Float> res=new ArrayList<Float>();
    	for(int i =0;i< data.length ;i++)
        {
      		res.add(Float.valueOf((Float)data[i]*scale));
        }
		
		return res;
		}
		catch(Exception m)
		{
			throw new Exception("invalid types");
		}
		
    }
	/**
	 * Primitive form: a zero scale is rejected, and errors are rewrapped as in the boxed form.
	 */
	public  static float[] scalarMultiply(float[] data , float scale )throws Exception
    {
    	
		try
		{
    	if((data == null))
			throw new IllegalArgumentException();
    	
    	if ( scale == 0)
    		throw new ArithmeticException("Division by Zero");
		
		float[] res=new float[data.length];
    	for(int i =0;i< data.length ;i++)
        {
      		res[i] = (data[i]*scale);
        }
		
		return res;
		}
		catch(Exception m)
		{
			throw new Exception("invalid types");
		}
		
    }
	/**
	 * List form of the same scaling with the same element and error rules.
	 */
	public static  <E> List<Float> scalarMultiply(List<E> data , Float scale )throws Exception
    {
    	
		try
		{
    	if((data == null))
			throw new IllegalArgumentException();
    	
    	if ( scale == 0)
    		throw new ArithmeticException("Division by Zero");
		
		List<Float> res=new ArrayList<Float>();
    	for(int i =0;i< data.size() ;i++)
        {
      		res.add(Float.valueOf((Float)data.get(i)*scale));
        }
		
		return res;
		}
		catch(Exception m)
		{
			throw new Exception("invalid types");
		}
		
    }

	/**
	 * Value filter without NaN handling: NaN elements match only NotEqual. A null or empty list is
	 * returned as is.
	 */
	public  static List<Float> find(List<Float> data , float compareIt, CompareCondition cond )
    {
		//check null
		if (data == null ||data.size() == 0)
			return data;

		List<Float> res = new ArrayList<Float>();

		switch(cond)
		{

		 	case Greater:
	 		  for(int j =0;j< data.size() ;j++)
	          {
						if(data.get(j) > compareIt)
							res.add(data.get(j));
	          }

		 		break;
		 	case Lesser:
		 		 for(int j =0;j< data.size() ;j++)
		          {
						if(data.get(j) < compareIt)
							res.add(data.get(j));

		          }
				break;
		 	case LesserEqualTo:
		 		 for(int j =0;j< data.size() ;j++)
		          {
						if(data.get(j) <= compareIt)
							res.add(data.get(j));

		          }
		 		break;
		 	case GreaterEqualTo:
		 		for(int j =0;j< data.size() ;j++)
		          {
						if(data.get(j) >= compareIt)
							res.add(data.get(j));
		          }
				break;
		 	case Equal:
		 		for(int j =0;j< (data.size()) ;j++)
		          {
						if(data.get(j).floatValue() == compareIt)
							res.add(data.get(j));

		          }
				break;
		 	case NotEqual:
		 		for(int j =0;j< data.size() ;j++)
		          {
						if(data.get(j).floatValue() != compareIt)
							res.add(data.get(j));
		          }
				break;
			default:
				res = data;
			break;
		}
		return res;
    }

	/**
	 * Element-wise a^b[i]; unlike the List overload, an empty array gives an empty result and only
	 * null is returned as null.
	 */
	public static float[] pow(float a, float[] b)
	{
		if (b == null )
			return b;

		float[] res = new float[b.length];

		for(int i =0;i< b.length ;i++)
		{
			res[i] = (float)Math.pow((double)a, b[i]);
		}
		return res;
	}

	/**
	 * Index filter with two integer thresholds on the same list, joined with set semantics. For
	 * example, values [1, 5, 9] with Greater 2 AND Lesser 8 keep index 1. The order of the result
	 * is HashSet iteration order.
	 */
	public  static List<Integer> findIndices(List<Integer> nu,int compIndi, CompareCondition codi,
			 int compIdemp,CompareCondition codemp,JoinCondition join ) throws Exception
	{
		List<Integer> values = new ArrayList<Integer>();

		if (nu == null || nu.size() == 0)
		throw new Exception("invalid array");

		for(int i =0;i< nu.size() ;i++)
    	{
    		values.add(nu.get(i));
    	}

		List<Integer>  inds = null;

		inds = findIndices(values, Integer.valueOf(compIndi) , codi );

		List<Integer> indsDEMP = findIndices(values,Integer.valueOf(compIdemp) , codemp );

		Set<Integer> indx1 =new HashSet<Integer>(inds);
		Set<Integer> indxDEMP1 =  new HashSet<Integer>(indsDEMP);

		Set<Integer> indx11 = new HashSet<Integer>(indx1);

		switch(join )
		{
			case AND:
				indx11.retainAll(indxDEMP1);
			break;

			case NOT:
				indx11.removeAll(indxDEMP1);
			break;

			case OR:
				indx11.addAll(indxDEMP1);
			break;
		}

		List<Integer> topInds = new ArrayList<Integer>();
		for(int indi : indx11)
		{
			topInds.add(indi);
		}
		return topInds;
	}
	
	/**
	 * Pairs each value with its off-target value; the first condition tests nu, the second tests
	 * offtarget, and the index sets are joined. The arrays must have equal length.
	 */
	public  static List<Integer> findIndices(float[] nu,float[] offtarget, float compIndi, CompareCondition codi,
			 float compIdemp,CompareCondition codemp,JoinCondition join ) throws Exception
	{
		if (nu == null || nu.length == 0)
		throw new Exception("invalid array");

		if (nu.length != offtarget.length)
			throw new Exception("different sizes ");

		List<Float> nuList = new ArrayList<Float>();
		List<Float> offList = new ArrayList<Float>();

		for(int i =0;i< nu.length ;i++)
    	{
    		nuList.add(nu[i]);
    		offList.add(offtarget[i]);
    	}

		return findIndices(nuList,offList, compIndi, codi,compIdemp,codemp,join);

	}
	
	/**
	 * Both lists must be the same size. Both filters go through findIndicesFloat, so a NaN at a
	 * position satisfies either condition there.
	 */
	public  static List<Integer> findIndices(List<Float> nu,List<Float> offtarget, float compIndi, CompareCondition codi,
			 float compIdemp,CompareCondition codemp,JoinCondition join ) throws Exception
	{
		List<Float> values = new ArrayList<Float>();
		List<Float> offtargetValues= new ArrayList<Float>();

		if (nu == null || nu.size() == 0)
		throw new Exception("invalid array");

		if (nu.size() != offtarget.size())
			throw new Exception("different sizes ");

		for(int i =0;i< nu.size() ;i++)
    	{
    		values.add(nu.get(i));
    		offtargetValues.add(offtarget.get(i));
    	}

		List<Integer>  inds = null;

		inds = findIndices(values, Float.valueOf(compIndi) , codi );

		List<Integer> indsDEMP = findIndices(offtargetValues,Float.valueOf(compIdemp) , codemp );

		Set<Integer> indx1 =new HashSet<Integer>(inds);
		Set<Integer> indxDEMP1 =  new HashSet<Integer>(indsDEMP);

		Set<Integer> indx11 = new HashSet<Integer>(indx1);

		switch(join )
		{
			case AND:
				indx11.retainAll(indxDEMP1);
			break;

			case NOT:
				indx11.removeAll(indxDEMP1);
			break;

			case OR:
				indx11.addAll(indxDEMP1);
			break;
		}

		List<Integer> topInds = new ArrayList<Integer>();
		for(int indi : indx11)
		{
			topInds.add(indi);
		}
		return topInds;
	}

	/**
	 * Both conditions test the same values; the matching index sets are joined as in the other
	 * two-condition forms.
	 */
	public  static List<Integer> findIndices(float[] nu, float compIndi, CompareCondition codi,
			 float compIdemp,CompareCondition codemp,JoinCondition join ) throws Exception
	{
		List<Float> values = new ArrayList<Float>();

		if (nu == null || nu.length == 0)
		throw new Exception("invalid array");

		for(int i =0;i< nu.length ;i++)
    	{
    		values.add(Float.valueOf(nu[i]));
    	}

		List<Integer>  inds = null;

			inds = findIndices(values, Float.valueOf(compIndi) , codi );

			List<Integer> indsDEMP = findIndices(values,Float.valueOf(compIdemp) , codemp );

			Set<Integer> indx1 =new HashSet<Integer>(inds);
        	Set<Integer> indxDEMP1 =  new HashSet<Integer>(indsDEMP);

        	Set<Integer> indx11 = new HashSet<Integer>(indx1);

        	switch(join )
        	{
        		case AND:
        		indx11.retainAll(indxDEMP1);
        		break;

        		case NOT:
        		indx11.removeAll(indxDEMP1);
        		break;

        		case OR:
        		indx11.addAll(indxDEMP1);
        		break;
        		}

        		List<Integer> topInds = new ArrayList<Integer>();
        		for(int indi : indx11)
        		{
        		topInds.add(indi);

        	}
        	return topInds;




	}

	/**
	 * Index of the first largest element. NaN elements never win, and a NaN at position 0 keeps
	 * index 0. An empty list throws.
	 */
	public static int indexOfMax(List<Float> list)
	{
		float max = list.get(0);
		int indMax = 0;
		for (int i =0;i<list.size();i++)
		{
			if (list.get(i) > max)
			{
				max = list.get(i);
				indMax = i;
			}
		}
		return indMax;
	}
	/**
	 * Index of the first smallest element, with the same NaN and empty-list behaviour as
	 * indexOfMax.
	 */
	public static int indexOfMin(List<Float> list)
	{
		float min = list.get(0);
		int indMin = 0;
		for (int i =0;i<list.size();i++)
		{
			if (list.get(i) < min)
			{
				min = list.get(i);
				indMin = i;
			}
		}
		return indMin;
	}

	/**
	 * Unlike getValueAtIndices, empty indices throw here instead of giving an empty list.
	 */
	public static List<Integer> getIntValueAtIndices(List<Integer> rawData, List<Integer> indices) throws Exception
	{
		if (indices == null || indices.size() == 0)
			throw new Exception(" invalid indices");

		if (rawData == null || rawData.size() == 0)
			throw new Exception(" invalid List");

		if(maxInt(indices) > rawData.size())
		{
			throw new Exception(" invalid indices");

		}
		List<Integer> toReturn = new ArrayList<Integer>();

		for(int i =0;i< indices.size();i++)
		{
			toReturn.add(rawData.get(indices.get(i)));
		}
		return toReturn;
	}

	/**
	 * Plain maximum of an int array: an int is never NaN, so the NaN checks never skip anything,
	 * and an empty array gives 0.
	 */
	public static int max(int[] nu)
    {
    	if (nu != null && nu.length == 0)
    		return 0;
    	int i = 0;

    	int m = nu[0];

    	while (i < nu.length && Float.isNaN(nu[i]))
    	{
    		i++;
    	}
    	if (i > nu.length -1)
    		return 0;

    	m = nu[i];
    	for(int j =0;j<nu.length;j++)
    	{
    		if (Float.isNaN(nu[j]) == true)
    			continue;
    		else if (nu[j] > m)
    			m = nu[j];
    	}

    	if (Float.isNaN(m))
    		System.out.println("NaN");
    	return m;
    }
    
    /**
     * First largest value; an empty list raises IndexOutOfBoundsException.
     */
    public static Integer maxInt(List<Integer> nu)
	{
		Integer max = nu.get(0);

		for(int i =0;i<nu.size();i++)
		{
			if(nu.get(i) > max)
				max = nu.get(i);
		}
		return max;
	}

    public static float[] getfloatArrayAtIndices(float[] rawData, List<Integer> indices) throws Exception
	{
		if (indices == null || indices.size() == 0)
			throw new Exception(" invalid indices");

		if (rawData == null || rawData.length == 0)
			throw new Exception(" invalid array");

		int max = maxInt(indices);

		if(max > rawData.length)
		{
		System.out.println(max);
			throw new Exception(" invalid indices");

		}
		List<Float> toReturn = new ArrayList<Float>();

		for(int i =0;i< indices.size();i++)
		{
			// An index that fails here is printed and skipped, so the returned array holds only
			// the readable positions.
			try{
				toReturn.add(rawData[indices.get(i)]);

			}
			catch(Exception m)
			{
				m.printStackTrace();
				System.out.println(indices.get(i));

			}
		}
		return arrayListToFloatArray(toReturn) ;
	}
    
    /**
     * Reads a tab-separated file into two float arrays from the first and second columns of each
     * line. A line with fewer than two fields, or a value that is not a number, throws.
     */
    public static List<float[]> ReadDistribution(String filePath) throws IOException
    {
    	List<float[]> res = new ArrayList<float[]>();
    	
    	List<String> dat = new ArrayList<String>();
    	List<String> dat2 = new ArrayList<String>();
    	BufferedReader br =new BufferedReader(new FileReader(new File( filePath)));
		  String strLine;
		  //Read File Line By Line
		  strLine = br.readLine();
		  while (strLine != null)   {
		 	  String[] val =strLine.split("\t");
		 	 dat.add(val[0]);
		 	 dat2.add(val[1]);
		 	       	 
		  
		  strLine = br.readLine();
		  }
			//Close the input stream
			br.close();
			float[]xi;
			float[] yi;
			
			xi= new float[dat.size()];
			yi= new float[dat.size()];
			
			for(int i = 0; i<xi.length;i++)
			
			{
				xi[i] = Float.parseFloat(dat.get(i));
				yi[i] = Float.parseFloat(dat2.get(i));
				
			}
			res.add(xi);
			res.add(yi);
			
			return res;
    }

 public  static List<Integer> findIndices(List<Float> nu, float compareIt, CompareCondition cond, boolean includeNaN)throws Exception
 {
	 if (includeNaN == false)
	 {
		 // findIndices on a Float target goes through findIndicesFloat, which matches NaN, so NaN
		 // positions are removed afterwards to exclude them.
		 List<Integer> found = findIndices(nu, Float.valueOf(compareIt) , cond);
		 if (found != null)
			 for (Iterator<Integer> it = found.iterator(); it.hasNext();)
				 if (Float.isNaN(nu.get(it.next())))
					 it.remove();
		 return found;
	 }
	 else
	 {
		if (nu == null || nu.size() == 0)
    		return null;

    	List<Integer>  toReturn = new ArrayList<Integer>();

    	switch(cond)
    	{

    		case Greater:
    			 for(int j =0;j< nu.size() ;j++)
        	          {
        					if(Float.isNaN(nu.get(j))|| nu.get(j).floatValue() > compareIt)
        						toReturn.add(j);
        	          }

    		break;
    		case Lesser:
    			for(int j =0;j< nu.size() ;j++)
	        	          {
	        					if(Float.isNaN(nu.get(j))|| nu.get(j).floatValue() < compareIt)
	        						toReturn.add(j);
	
	        	          }
     				break;
    		case LesserEqualTo:
    			for(int j =0;j< nu.size() ;j++)
	        	          {
	        					if(Float.isNaN(nu.get(j))|| nu.get(j).floatValue() <= compareIt)
	        						toReturn.add(j);
	
	        	          }
    		break;
    		case GreaterEqualTo:
    			for(int j =0;j< nu.size() ;j++)
	        	          {
	        					if(Float.isNaN(nu.get(j))|| nu.get(j).floatValue() >= compareIt)
	        						toReturn.add(j);
	        	          }
     			break;
    		case Equal:
    			for(int j =0;j< nu.size() ;j++)
	        	          {
	        					if(Float.isNaN(nu.get(j))|| nu.get(j).floatValue() == compareIt)
	        						toReturn.add(j);
	
	        	          }
     			break;
    		case NotEqual:
    			for(int j =0;j< nu.size() ;j++)
	        	          {
	        					if(Float.isNaN(nu.get(j))|| nu.get(j).floatValue() != compareIt)
	        						toReturn.add(j);
	        	          }
     			break;
    		default:
    			for(int j =0;j< nu.size() ;j++)
	        	          {
	        					toReturn.add(j);
	        	          }
    		break;
    	}

    	return toReturn;

	 }


}

/**
 * Tests only the listed positions of nu and returns the matching ones in the order given. Empty
 * indices give an empty list, and an index at or past the array end throws. There is no default
 * branch, so a null condition raises NullPointerException.
 */
public static < E extends Comparable>  List<Integer> findIndices(E[] nu , E compareIt,List<Integer> indices, CompareCondition cond ) throws Exception
{
		if (indices == null || indices.size() == 0)
    		return new ArrayList<Integer>();
		
		if (nu == null || nu.length == 0)
    		throw new Exception(" invalid array");
		
		int max = maxInt(indices);
    	
		if(max >= nu.length)
		{
			throw new Exception(" invalid indices");	
		}

		List<Integer>  toReturn = new ArrayList<Integer>();

		switch(cond)
		{

			case Greater:
				 for(int j =0;j< indices.size() ;j++)
	        	          {
	        					if(nu[indices.get(j)].compareTo(compareIt) > 0)
	        						toReturn.add(indices.get(j));
	        	          }

			break;
			case Lesser:
				for(int j =0;j< indices.size() ;j++)
    	          {
    					if(nu[indices.get(j)].compareTo(compareIt) < 0)
    						toReturn.add(indices.get(j));
    	          }
 				break;
			case LesserEqualTo:
				for(int j =0;j< indices.size() ;j++)
    	          {
    					if(nu[indices.get(j)].compareTo(compareIt) <= 0)
    						toReturn.add(indices.get(j));
    	          }
			break;
			case GreaterEqualTo:
				for(int j =0;j< indices.size() ;j++)
    	          {
    					if(nu[indices.get(j)].compareTo(compareIt) >= 0)
    						toReturn.add(indices.get(j));
    	          }
 			break;
			case Equal:
				for(int j =0;j< indices.size() ;j++)
    	          {
    					if(nu[indices.get(j)].compareTo(compareIt) == 0)
    						toReturn.add(indices.get(j));
    	          }
 			break;
			case NotEqual:
				for(int j =0;j< indices.size() ;j++)
    	          {
    					if(nu[indices.get(j)].compareTo(compareIt) != 0)
    						toReturn.add(indices.get(j));
    	          }
 			break;
		}

		return toReturn;

}

/**
 * Primitive form of the indexed filter; a NaN value at a listed position matches only NotEqual.
 */
public static List<Integer> findIndices(float[] nu , float compareIt,List<Integer> indices, CompareCondition cond ) throws Exception
{
		if (indices == null || indices.size() == 0)
    		return new ArrayList<Integer>();
		
		if (nu == null || nu.length == 0)
    		throw new Exception(" invalid array");
		
		int max = maxInt(indices);
    	
		if(max >= nu.length)
		{
			throw new Exception(" invalid indices");	
		}

		List<Integer>  toReturn = new ArrayList<Integer>();

		switch(cond)
		{

			case Greater:
				 for(int j =0;j< indices.size() ;j++)
	        	          {
	        					if(nu[indices.get(j)] > compareIt)
	        						toReturn.add(indices.get(j));
	        	          }

			break;
			case Lesser:
				for(int j =0;j< indices.size() ;j++)
    	          {
    					if(nu[indices.get(j)] < compareIt)
    						toReturn.add(indices.get(j));
    	          }
 				break;
			case LesserEqualTo:
				for(int j =0;j< indices.size() ;j++)
    	          {
    					if(nu[indices.get(j)] <= compareIt)
    						toReturn.add(indices.get(j));
    	          }
			break;
			case GreaterEqualTo:
				for(int j =0;j< indices.size() ;j++)
    	          {
    					if(nu[indices.get(j)] >= compareIt)
    						toReturn.add(indices.get(j));
    	          }
 			break;
			case Equal:
				for(int j =0;j< indices.size() ;j++)
    	          {
    					if(nu[indices.get(j)] == compareIt)
    						toReturn.add(indices.get(j));
    	          }
 			break;
			case NotEqual:
				for(int j =0;j< indices.size() ;j++)
    	          {
    					if(nu[indices.get(j)] != compareIt)
    						toReturn.add(indices.get(j));
    	          }
 			break;
		}

		return toReturn;

}

/**
 * Accumulates in float, so very long inputs lose low-order precision.
 */
public static float sum(float[] alist){
	
	float sum = 0;
	for(float j : alist){
		sum += j;
	}
	return sum;
}
public static double sum(double[] alist){
	
	double sum = 0;
	for(double j : alist){
		sum += j;
	}
	return sum;
}
/**
 * Sums into a long so the total of many ints cannot overflow the int range.
 */
public static long sum(int[] alist){
	
	long sum = 0;
	for(int j : alist){
		sum += j;
	}
	return sum;
}
public static float sum(List<Float> alist){
	
	float sum = 0;
	for(float j : alist){
		sum += j;
	}
	return sum;
}
/**
 * Returns the index of the first match, but 0 both for a match at position 0 and for no match at
 * all; an empty list throws.
 */
public static int findIndexFirst(List<Float> nu , float compareIt, CompareCondition cond ) throws Exception
{
		if (nu == null || nu.size() == 0)
    		throw new Exception("empty list");
		
		int i, ct ;
		ct =0;

		switch(cond)
		{		
			case Greater:
				 for(i=0;i< nu.size() ;i++)
	        	          {
	        					if(nu.get(i) > compareIt)
	        					{
	        						ct=i;
	        						break;
	        					}	        						
	        	          }

			break;
			case Lesser:
				for(i =0;i< nu.size() ;i++)
    	          {
    					if(nu.get(i) < compareIt)
    					{
    						ct=i;
    						break;
    					}    						
    	          }
 				break;
			case LesserEqualTo:
				for(i =0;i< nu.size() ;i++)
    	          {
    					if(nu.get(i) <= compareIt)
    					{
    						ct=i;
    						break;
    					}   						
    	          }
			break;
			case GreaterEqualTo:
				for(i =0;i< nu.size() ;i++)
    	          {
    					if(nu.get(i) >= compareIt)
    					{
    						ct=i;
    						break;
    					}    						
    	          }
 			break;
			case Equal:
				for(i =0;i< nu.size() ;i++)
    	          {
    					if(nu.get(i) == compareIt)
    					{
    						ct=i;
    						break;
    					}    				          }
 			break;
			case NotEqual:
				for(i =0;i< nu.size() ;i++)
    	          {
    					if(nu.get(i) != compareIt)
    					{
    						ct=i;
    						break;
    					}    		 
    	          }
 			break;
			default:
				for(i =0;i< nu.size() ;i++)
			          {
		  					
			            	ct=i;
							break;
			       } 
			break;
		
		}
			return ct;
		}
/**
 * Array form with the same first-match rule: 0 is returned also when nothing matches.
 */
public static int findIndexFirst(float[] nuOr , float compareIt, CompareCondition cond ) throws Exception
{
	 int i, ct;
	 ct = 0;
		
		if (nuOr == null || nuOr.length == 0)
    		throw new Exception("empty list");
		
		

		switch(cond)
		{		
			case Greater:
				 for(i = 0;i< nuOr.length ;i++)
	        	          {
	        					if(nuOr[i] > compareIt)
	        					{
	        						ct = i;
	        						break;
	        					}	        						
	        	          }

			break;
			case Lesser:
				for(i = 0;i< nuOr.length ;i++)
    	          {
    					if(nuOr[i] < compareIt)
    					{
    						ct = i;
    						break;
    					}    						
    	          }
 				break;
			case LesserEqualTo:
				for(i = 0;i< nuOr.length ;i++)
    	          {
    					if(nuOr[i] <= compareIt)
    					{
    						ct = i;
    						break;
    					}   						
    	          }
			break;
			case GreaterEqualTo:
				for(i = 0;i< nuOr.length ;i++)
    	          {
    					if(nuOr[i] >= compareIt)
    					{
    						ct = i;
    						break;
    					}    						
    	          }
 			break;
			case Equal:
				for(i = 0;i< nuOr.length ;i++)
    	          {
    					if(nuOr[i] == compareIt)
    					{
    						ct = i;
    						break;
    					}    				          }
 			break;
			case NotEqual:
				for(i = 0;i< nuOr.length ;i++)
    	          {
    					if(nuOr[i] != compareIt)
    					{
    						ct = i;
    						break;
    					}    		 
    	          }
 			break;
			default:
				for(i = 0;i< nuOr.length ;i++)
			          {
		  					
			            	ct = i;
							break;
			       } 
			break;
		
		}
			return ct;
		}

/**
 * Boxes each value; a null array raises NullPointerException.
 */
public static List<Float> floatarrayToArrayList(float[] nu)
{
	List<Float> arrayL = new ArrayList<Float>(nu.length);

	for (float d : nu)
	{
		arrayL.add(d);

	}
	return arrayL;
}
/**
 * Adds x and truncates toward zero: 3 + 0.7 gives 3, and -3 + 0.5 gives -2. A null or empty list
 * is returned as is.
 */
public static List<Integer> scalarAddInt(List<Integer> a,Float x)
{

	if (a == null || a.size() == 0)
		return a;

	List<Integer> res = new ArrayList<Integer>();

	for(int i = 0;i< a.size();i++)
	{
		res.add((int)(a.get(i) + x));
	}
	return res;
}

/**
 * Both conditions test the same list through findIndicesFloat, so NaN positions satisfy each, and
 * the two index sets are joined.
 */
public  static List<Integer> findIndices(List<Float> nu,float compIndi, CompareCondition cocp,
		 float compIdemp,CompareCondition coidemp,JoinCondition join) throws Exception
{
	List<Float> values = new ArrayList<Float>();

	if (nu == null || nu.size() == 0)
	throw new Exception("invalid array");

	for(int i =0;i< nu.size() ;i++)
	{
		values.add(nu.get(i));
	}

	List<Integer>  inds = null;

		inds = findIndices(values, Float.valueOf(compIndi) , cocp );

		List<Integer> indsDEMP = findIndices(values,Float.valueOf(compIdemp) , coidemp );

		Set<Integer> indx1 =new HashSet<Integer>(inds);
    	Set<Integer> indxDEMP1 =  new HashSet<Integer>(indsDEMP);

    	Set<Integer> indx11 = new HashSet<Integer>(indx1);

    	switch(join )
    	{
    		case AND:
    		indx11.retainAll(indxDEMP1);
    		break;

    		case NOT:
    		indx11.removeAll(indxDEMP1);
    		break;

    		case OR:
    		indx11.addAll(indxDEMP1);
    		break;
    		}

    		List<Integer> topInds = new ArrayList<Integer>();
    		for(int indi : indx11)
    		{
    		topInds.add(indi);

    	}
    	return topInds;




}

/**
 * Uses the priority list's size as the count of original sources, or 0 when no list is given.
 */
public static Variants simpleMerge(Collection<Variants> unsortedVariants, List<String> priorityList,
		FilteredRecordMergeType filteredRecordMergeType, GenotypeMergeType genotypeMergeType, boolean annotateOrigin,
		boolean printMessages, String setKey, boolean filteredAreUncalled, boolean mergeInfoWithMaxAC)
{
	int originalCount = priorityList == null ? 0 : priorityList.size();
	return simpleMerge(unsortedVariants, priorityList, originalCount, filteredRecordMergeType, genotypeMergeType,
			annotateOrigin, printMessages, setKey, filteredAreUncalled, mergeInfoWithMaxAC);
}

public static Variants simpleMerge(Collection<Variants> unsortedVariants, List<String> priorityList, int originalCount,
		FilteredRecordMergeType filteredRecordMergeType, GenotypeMergeType genotypeMergeType, boolean annotateOrigin,
		boolean printMessages, String setKey, boolean filteredAreUncalled, boolean mergeInfoWithMaxAC)
{
	if (unsortedVariants == null || unsortedVariants.size() == 0)
		return null;

	// When a priority list is given, originalCount must match its size; that count later decides
	// the Intersection label.
	if (priorityList != null && originalCount != priorityList.size())
		throw new IllegalArgumentException("the number of the original Variantss must be the same as the number of Variantss in the priority list");

	if (annotateOrigin && priorityList == null && originalCount == 0)
		throw new IllegalArgumentException("Cannot merge calls and annotate their origins without a complete priority list of Variantss or the number of original Variantss");

	// Records are ordered first, so the first record supplies the source, the error rate and the
	// first attribute values.
	List<Variants> sortedVariants = sortVariantsByPriority(unsortedVariants, priorityList, genotypeMergeType);
	List<Variants> records = new ArrayList<Variants>();
	for (Variants record : sortedVariants)
	{
		// With filteredAreUncalled, filtered records are left out entirely, and if none remain the
		// result is null.
		if (filteredAreUncalled && !record.isNotFiltered())
			continue;
		records.add(record);
	}
	if (records.size() == 0)
		return null;

	Variants first = records.get(0);
	String source = first.getSource();
	// The reference is the longest record reference, so shorter references can be extended to it.
	Allele refAllele = determineReferenceAllele(records);

	// LinkedHashSet keeps the alleles in first-seen order, so the reference from the first mapping
	// stays first.
	Set<Allele> alleles = new LinkedHashSet<Allele>();
	Set<String> filters = new HashSet<String>();
	Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	Set<String> inconsistentAttributes = new HashSet<String>();
	Set<String> variantSources = new HashSet<String>();
	Set<String> ids = new LinkedHashSet<String>(1);

	Variants longest = first;
	int depth = 0;
	int maxAC = -1;
	Map<String, Object> attributesWithMaxAC = new LinkedHashMap<String, Object>();
	double log10PError = 1.0;
	Variants recordWithMaxAC = null;
	Genotypes genotypes = Genotypes.create();

	int filteredCount = 0;
	boolean remapped = false;

	for (Variants record : records)
	{
		// Every record must share one start; the merged location later comes from the record with
		// the largest size.
		if (longest.getStart() != record.getStart())
			throw new IllegalStateException("BUG: attempting to merge Variantss with different start sites: first="
					+ first.toString() + " second=" + record.toString());

		if (getSize(record) > getSize(longest))
			longest = record;

		filteredCount += record.isFiltered() ? 1 : 0;
		if (record.isVariant())
			variantSources.add(record.getSource());

		// Maps this record's alleles onto the common reference; once any record needs remapping,
		// the flag stays set for the message at the end.
		AlleleMapper alleleMapping = resolveIncompatibleAlleles(new Haplotype(refAllele), record, alleles);
		remapped = remapped || alleleMapping.needsRemapping();

		alleles.addAll(alleleMapping.values());

		// UNIQUIFY is passed as the uniquify flag, and genotypes are never skipped in this call.
		mergeGenotypes(genotypes, record, alleleMapping, genotypeMergeType == GenotypeMergeType.UNIQUIFY, false);

		// the error rate of the first record is kept
		if (log10PError == 1.0)
			log10PError = record.getLog10PError();

		filters.addAll(record.getFilters());

		// DP values are summed across records and written back as a string once the total is
		// positive.
		if (record.hasAttribute("DP"))
			depth += record.getAttributeAsInt("DP", 0);
		if (record.hasID())
			ids.add(record.getID());

		// With mergeInfoWithMaxAC, the record holding the largest single AC value is tracked; with
		// several counts the text is read as "[a,b,...]", so "[3,5]" yields 3 and 5.
		if (mergeInfoWithMaxAC && record.hasAttribute("AC"))
		{
			String rawAlleleCounts = record.getAttributeAsString("AC", null);
			if (rawAlleleCounts.contains(","))
			{
				// several counts are written as "[a,b,...]"
				for (String alleleCount : Arrays.asList(rawAlleleCounts.substring(1, rawAlleleCounts.length() - 1).split(",")))
				{
					int count = Integer.valueOf(alleleCount.trim());
					if (count > maxAC)
					{
						maxAC = count;
						recordWithMaxAC = record;
					}
				}
			}
			else
			{
				int count = Integer.valueOf(rawAlleleCounts);
				if (count > maxAC)
				{
					maxAC = count;
					recordWithMaxAC = record;
				}
			}
		}

		for (Map.Entry<String, Object> attribute : record.getAttributes().entrySet())
		{
			String key = attribute.getKey();
			if (inconsistentAttributes.contains(key))
				continue;

			// The first value seen for a key wins. A "." value is treated as missing and replaced
			// by the next value, and a real disagreement drops the key for the rest of the loop.
			// For example, X=1 then X=2 removes X.
			boolean alreadyFound = attributes.containsKey(key);
			Object boundValue = attributes.get(key);
			boolean boundIsMissingValue = alreadyFound && boundValue.equals(".");

			if (alreadyFound && !boundValue.equals(attribute.getValue()) && !boundIsMissingValue)
			{
				// records disagree on this attribute, so it is dropped
				inconsistentAttributes.add(key);
				attributes.remove(key);
			}
			else if (!alreadyFound || boundIsMissingValue)
			{
				attributes.put(key, attribute.getValue());
			}
		}
	}

	for (Variants record : records)
	{
		// Records with only a reference allele are skipped. If any other record's alleles differ
		// in order or count from the merged set, PL and AD are stripped and the counts are
		// recomputed into the merged attributes from that record.
		if (record.getAlleles().size() != 1 && hasPLIncompatibleAlleles(alleles, record.getAlleles()))
		{
			genotypes = stripPLsAndAD(genotypes);
			calculateChromosomeCounts(record, attributes, true);
			break;
		}
	}

	if (mergeInfoWithMaxAC && recordWithMaxAC != null)
		attributesWithMaxAC.putAll(recordWithMaxAC.getAttributes());

	// && binds tighter than ||: filters are cleared under KEEP_IF_ANY_UNFILTERED when at least one
	// record is unfiltered, and under KEEP_UNCONDITIONAL every time; KEEP_IF_ALL_UNFILTERED keeps
	// the union.
	if (filteredRecordMergeType == FilteredRecordMergeType.KEEP_IF_ANY_UNFILTERED && filteredCount != records.size()
			|| filteredRecordMergeType == FilteredRecordMergeType.KEEP_UNCONDITIONAL)
		filters.clear();

	if (annotateOrigin)
	{
		String setValue;
		// Labels the origin. Intersection means nothing is filtered and every source carries a
		// variant. FilteredInAll and ReferenceInAll follow. Otherwise the variant-carrying sources
		// are joined with hyphens, and filtered ones are prefixed filterIn, for example
		// a-filterInb.
		if (filteredCount == 0 && variantSources.size() == originalCount)
			setValue = "Intersection";
		else if (filteredCount == records.size())
			setValue = "FilteredInAll";
		else if (variantSources.isEmpty())
			setValue = "ReferenceInAll";
		else
		{
			LinkedHashSet<String> origins = new LinkedHashSet<String>();
			for (Variants record : records)
			{
				if (record.isVariant())
					origins.add(record.isFiltered() ? "filterIn" + record.getSource() : record.getSource());
			}
			setValue = join("-", origins);
		}

		if (setKey != null)
		{
			attributes.put(setKey, setValue);
			if (mergeInfoWithMaxAC && recordWithMaxAC != null)
				attributesWithMaxAC.put(setKey, setValue);
		}
	}

	if (depth > 0)
		attributes.put("DP", String.valueOf(depth));

	// IDs are joined with commas in first-seen order; "." is used when no record had one.
	String id = ids.isEmpty() ? "." : join(",", ids);

	VariantsFactory builder = new VariantsFactory().source(source).id(id);
	builder.loc(longest.getChr(), longest.getStart(), longest.getEnd());
	builder.alleles(alleles);
	builder.genotypes(genotypes);
	builder.log10PError(log10PError);
	builder.filters(filters.isEmpty() ? filters : new TreeSet<String>(filters));
	// With mergeInfoWithMaxAC, only the attributes of the record with the largest AC plus the set
	// key are written, so the summed DP and the reconciled values are not used.
	builder.attributes(new TreeMap<String, Object>(mergeInfoWithMaxAC ? attributesWithMaxAC : attributes));

	Variants merged = builder.make();
	if (printMessages && remapped)
		System.out.printf("Remapped => %s%n", merged);
	return merged;
}

private static int getSize(Variants record)
{
	return (int) record.getSize();
}

/**
 * Returns the longest reference among the records. For example, A and ACT give ACT. Two different
 * references of equal length throw, and an empty list gives null.
 */
private static Allele determineReferenceAllele(List<Variants> records)
{
	Allele ref = null;

	for (Variants record : records)
	{
		Allele recordRef = record.getReference();
		if (ref == null || ref.length() < recordRef.length())
			ref = recordRef;
		else if (ref.length() == recordRef.length() && !ref.equals(recordRef))
			throw new IllegalArgumentException(String.format("The provided variant file(s) have inconsistent references for the same position(s) at %s:%d, %s vs. %s",
					record.getChr(), record.getStart(), ref, recordRef));
	}

	return ref;
}

private static AlleleMapper resolveIncompatibleAlleles(Haplotype refAllele, Variants record, Set<Allele> allAlleles)
{
	// The first call seeds the shared allele set with that record's alleles.
	if (allAlleles.isEmpty())
		allAlleles.addAll(record.getAlleles());

	// A record whose reference already equals the common one keeps its alleles, through an
	// identity mapper.
	if (record.getReference().equals(refAllele))
		return new AlleleMapper(record);

	Allele recordRef = record.getReference();
	if (refAllele.length() < recordRef.length())
		throw new IllegalStateException("BUG: myRef=" + recordRef + " is longer than refAllele=" + refAllele);

	// bases the shorter reference lacks compared to the common reference
	byte[] extraBases = Arrays.copyOfRange(refAllele.getBases(), recordRef.length(), refAllele.length());

	Map<Allele, Allele> map = new HashMap<Allele, Allele>();
	// The reference maps to the common reference, and each alternate is extended by the bases it
	// lacks. For example, with common reference ACT and record reference A, extraBases holds CT.
	// When the extended allele equals a known one, the known instance is reused.
	for (Allele allele : record.getAlleles())
	{
		if (allele.isReference())
		{
			map.put(allele, refAllele);
		}
		else
		{
			Allele extended = Haplotype.extend(new Haplotype(allele), extraBases);
			for (Allele known : allAlleles)
			{
				if (extended.equals(known) || extraBases.length == 0)
					extended = known;
			}
			map.put(allele, extended);
		}
	}

	return new AlleleMapper(map);
}

/**
 * PRIORITIZE requires a priority list. With no list, or with UNSORTED, the input order is kept;
 * otherwise records are sorted by the position of their source in the list.
 */
public static List<Variants> sortVariantsByPriority(Collection<Variants> unsortedVariants, List<String> priorityList,
		GenotypeMergeType mergeType)
{
	if (mergeType == GenotypeMergeType.PRIORITIZE && priorityList == null)
		throw new IllegalArgumentException("Cannot merge calls by priority with a null priority list");

	if (priorityList == null || mergeType == GenotypeMergeType.UNSORTED)
		return new ArrayList<Variants>(unsortedVariants);

	ArrayList<Variants> sorted = new ArrayList<Variants>(unsortedVariants);
	Collections.sort(sorted, new CompareByPriority(priorityList));
	return sorted;
}

/**
 * Genotypes are rebuilt only when uniquifying or when alleles were remapped; otherwise the
 * original object is added unchanged.
 */
private static void mergeGenotypes(Genotypes mergedGenotypes, Variants record, AlleleMapper alleleMapping,
		boolean uniquifySamples, boolean skipGenotypes)
{
	for (Genotype genotype : record.getGenotypes())
	{
		if (skipGenotypes)
			continue;

		Genotype newGenotype = genotype;
		if (uniquifySamples || alleleMapping.needsRemapping())
		{
			List<Allele> alleles = alleleMapping.needsRemapping() ? alleleMapping.remap(genotype.getAlleles()) : genotype.getAlleles();
			newGenotype = new GenotypeFactory(genotype).alleles(alleles).make();
		}
		mergedGenotypes.add(newGenotype);
	}
}

public static String join(String separator, String[] strings)
{
	return join(separator, strings, 0, strings.length);
}

/**
 * Joins strings[start] to strings[end − 1]; an empty range gives an empty string.
 */
public static String join(String separator, String[] strings, int start, int end)
{
	if ((end - start) == 0)
		return "";

	StringBuilder builder = new StringBuilder(strings[start]);
	for (int i = start + 1; i < end; i++)
	{
		builder.append(separator);
		builder.append(strings[i]);
	}
	return builder.toString();
}

/**
 * Joins int values with the separator; a null or empty array gives an empty string.
 */
public static String join(String separator, int[] ints)
{
	if (ints == null || ints.length == 0)
		return "";

	StringBuilder builder = new StringBuilder();
	builder.append(ints[0]);
	for (int i = 1; i < ints.length; i++)
	{
		builder.append(separator);
		builder.append(ints[i]);
	}
	return builder.toString();
}

/**
 * Returns a new LinkedList with left's elements followed by elts; left is not modified.
 */
public static <T> List<T> append(List<T> left, T... elts)
{
	List<T> result = new LinkedList<T>(left);
	result.addAll(Arrays.asList(elts));
	return result;
}

public static String join(String separator, double[] doubles)
{
	if (doubles == null || doubles.length == 0)
		return "";

	StringBuilder builder = new StringBuilder();
	builder.append(doubles[0]);
	for (int i = 1; i < doubles.length; i++)
	{
		builder.append(separator);
		builder.append(doubles[i]);
	}
	return builder.toString();
}

/**
 * Joins toString() of each element in iteration order; an empty collection gives an empty string
 * and a null element raises NullPointerException.
 */
public static <T> String join(String separator, Collection<T> objects)
{
	if (objects.isEmpty())
		return "";

	Iterator<T> iter = objects.iterator();
	T first = iter.next();

	if (!iter.hasNext())
		return first.toString();

	StringBuilder builder = new StringBuilder(first.toString());
	while (iter.hasNext())
	{
		builder.append(separator);
		builder.append(iter.next().toString());
	}
	return builder.toString();
}

/**
 * Wraps the varargs with Arrays.asList and uses the Collection form.
 */
public static <T> String join(String separator, T... objects)
{
	return join(separator, Arrays.asList(objects));
}

/**
 * Compares the two collections element by element in iteration order. A mismatch, or one running
 * out first, means genotype likelihood arrays indexed by one allele list cannot be read with the
 * other. For example, [A, G] against [A, G, T] gives true.
 */
private static final boolean hasPLIncompatibleAlleles(Collection<Allele> alleleSet1, Collection<Allele> alleleSet2)
{
	Iterator<Allele> it1 = alleleSet1.iterator();
	Iterator<Allele> it2 = alleleSet2.iterator();

	while (it1.hasNext() && it2.hasNext())
	{
		if (!it1.next().equals(it2.next()))
			return true;
	}

	// different lengths also make the likelihoods incompatible
	return it1.hasNext() || it2.hasNext();
}

/**
 * Builds a new collection sized like the input; a genotype whose rebuild throws is silently left
 * out.
 */
public static Genotypes stripPLsAndAD(Genotypes genotypes)
{
	Genotypes stripped = Genotypes.getInstance(genotypes.size());

	for (Genotype genotype : genotypes)
	{
		try
		{
			stripped.add(removePLsAndAD(genotype));
		}
		catch (Exception e)
		{
			// genotypes that cannot be rebuilt are left out
		}
	}
	return stripped;
}

/**
 * Sets PL and AD to empty int arrays when either field is present; other genotypes are returned as
 * the same object.
 */
public static Genotype removePLsAndAD(Genotype genotype) throws Exception
{
	return (genotype.hasField("PL") || genotype.hasField("AD"))
			? new GenotypeFactory(genotype).setField("PL", new int[0]).setField("AD", new int[0]).make()
			: genotype;
}

public static Map<String, Object> calculateChromosomeCounts(Variants record, Map<String, Object> attributes, boolean removeStaleValues)
{
	return calculateChromosomeCounts(record, attributes, removeStaleValues, new HashSet<String>(0));
}

/**
 * Writes AN, AC and AF into the given map and returns it. With no called chromosomes and
 * removeStaleValues, the three keys are removed. With genotypes present, AN is the called count.
 * AC counts each alternate over all samples, while AF divides the count in sampleNames by the
 * total called in sampleNames.
 */
public static Map<String, Object> calculateChromosomeCounts(Variants record, Map<String, Object> attributes,
		boolean removeStaleValues, Set<String> sampleNames)
{
	final int an = record.getCalledChrCount();

	// no called chromosomes: the old counts are removed
	if (an == 0 && removeStaleValues)
	{
		if (attributes.containsKey("AC"))
			attributes.remove("AC");
		if (attributes.containsKey("AF"))
			attributes.remove("AF");
		if (attributes.containsKey("AN"))
			attributes.remove("AN");
		return attributes;
	}

	if (record.hasGenotypes())
	{
		attributes.put("AN", an);

		if (record.getAlternateAlleles().size() > 0)
		{
			ArrayList<Double> alleleFreqs = new ArrayList<Double>();
			ArrayList<Integer> alleleCounts = new ArrayList<Integer>();
			ArrayList<Integer> selectedAlleleCounts = new ArrayList<Integer>();
			double totalSelectedChromosomes = (double) record.getCalledChrCount(sampleNames);
			for (Allele allele : record.getAlternateAlleles())
			{
				int selectedAltChromosomes = record.getCalledChrCount(allele, sampleNames);
				alleleCounts.add(record.getCalledChrCount(allele));
				selectedAlleleCounts.add(selectedAltChromosomes);
				if (an == 0)
					alleleFreqs.add(0.0);
				else
					alleleFreqs.add(selectedAltChromosomes / totalSelectedChromosomes);
			}

			// A single alternate stores plain values; several alternates store lists in
			// alternate-allele order.
			attributes.put("AC", alleleCounts.size() == 1 ? alleleCounts.get(0) : alleleCounts);
			attributes.put("AF", alleleFreqs.size() == 1 ? alleleFreqs.get(0) : alleleFreqs);
		}
		else
		{
			attributes.remove("AC");
			attributes.remove("AF");
		}
	}

	return attributes;
}

/**
 * Builds a record from the builder, recomputes counts on a copy of its attributes, and sets that
 * copy back on the builder.
 */
public static void calculateChromosomeCounts(VariantsFactory builder, boolean removeStaleValues)
{
	Variants record = builder.make();
	builder.attributes(calculateChromosomeCounts(record, new HashMap<String, Object>(record.getAttributes()), removeStaleValues, new HashSet<String>(0)));
}

public static void calculateChromosomeCounts(VariantsFactory builder, boolean removeStaleValues, Set<String> sampleNames)
{
	Variants record = builder.make();
	builder.attributes(calculateChromosomeCounts(record, new HashMap<String, Object>(record.getAttributes()), removeStaleValues, sampleNames));
}

/**
 * A valid vector has the expected length and only values at or below 0. When shouldSumToOne is
 * set, the linear probabilities must also sum to 1 within 1e-4.
 */
public static boolean goodLog10ProbVector(double[] vector, int expectedSize, boolean shouldSumToOne)
{
	if (vector.length != expectedSize)
		return false;

	for (double pr : vector)
	{
		if (!goodLog10Probability(pr))
			return false;
	}

	if (shouldSumToOne && compareDoubles(sumLog10(vector), 1.0, 1e-4) != 0)
		return false;

	return true;
}

public static boolean goodLog10Probability(double result)
{
	return isProbabilityValid(result, true);
}

public static byte compareDoubles(double a, double b)
{
	return compareDoubles(a, b, 1e-6);
}

/**
 * Returns 0 when the values are within epsilon, -1 when a is larger and 1 when a is smaller, the
 * reverse of the usual compare sign: compareDoubles(2, 1) gives -1.
 */
public static byte compareDoubles(double a, double b, double epsilon)
{
	if (Math.abs(a - b) < epsilon)
		return 0;
	if (a > b)
		return -1;
	return 1;
}

/**
 * Linear sum of probabilities given in log10: 10 raised to log10sumLog10.
 */
public static double sumLog10(double[] log10values)
{
	return Math.pow(10.0, log10sumLog10(log10values));
}

public static double log10sumLog10(double[] log10values)
{
	return log10sumLog10(log10values, 0);
}

public static double log10sumLog10(double[] log10values, int start)
{
	return log10sumLog10(log10values, start, log10values.length);
}

/**
 * Log-sum-exp in base 10: subtracting the maximum keeps pow from overflowing. For example, log10
 * 0.2 and log10 0.3 give about -0.301, which is log10 0.5. The maximum is found over positions 0
 * to finish − 1.
 */
public static double log10sumLog10(double[] log10values, int start, int finish)
{
	double sum = 0.0;

	double maxValue = arrayMax(log10values, finish);
	// If the maximum is negative infinity, every probability is zero and the sum in log10 is
	// negative infinity.
	if (maxValue == Double.NEGATIVE_INFINITY)
		return maxValue;

	for (int i = start; i < finish; i++)
	{
		sum += Math.pow(10.0, log10values[i] - maxValue);
	}

	return Math.log10(sum) + maxValue;
}

public static double arrayMax(double[] array, int endIndex)
{
	return array[maxElementIndex(array, endIndex)];
}

/**
 * Accepts only finite values from 0 to 1 inclusive; NaN is rejected.
 */
public static boolean goodProbability(double result)
{
	return result >= 0.0 && result <= 1.0 && !Double.isInfinite(result) && !Double.isNaN(result);
}

public static double phredScaleErrorRate(double errorRate)
{
	return phredScaleLog10ErrorRate(Math.log10(errorRate));
}

/**
 * Phred score as −10 times the log10 error rate. For example, 0.001 gives 30. The log10 value must
 * pass goodLog10Probability, and negative infinity is clamped to RAW_MIN_PHRED_SCALED_QUAL.
 */
public static double phredScaleLog10ErrorRate(double errorRateLog10)
{
	if (!goodLog10Probability(errorRateLog10))
		throw new IllegalArgumentException("errorRateLog10 must be good probability but got " + errorRateLog10);

	return Math.abs(-10.0 * Math.max(errorRateLog10, RAW_MIN_PHRED_SCALED_QUAL));
}

/**
 * How the two-condition finders join result sets: AND intersects, OR unites, and NOT keeps the
 * first set minus the second.
 */
public enum JoinCondition
{
	AND,
	OR,
	NOT
}

/**
 * Relations tested by the find and findIndices families, always as element compared with the
 * threshold.
 */
public enum CompareCondition
{
	Greater,
	Lesser,
	GreaterEqualTo,
	LesserEqualTo,
	Equal,
	NotEqual
}

/**
 * PRIORITIZE needs a priority list, UNSORTED keeps the input order, and UNIQUIFY makes
 * mergeGenotypes rebuild every genotype.
 */
public enum GenotypeMergeType
{
	UNIQUIFY,
	PRIORITIZE,
	UNSORTED,
	REQUIRE_UNIQUE
}

/**
 * Decides in simpleMerge whether the union of filters survives: cleared under KEEP_UNCONDITIONAL,
 * cleared under KEEP_IF_ANY_UNFILTERED when one record is unfiltered, and kept otherwise.
 */
public enum FilteredRecordMergeType
{
	KEEP_IF_ANY_UNFILTERED,
	KEEP_IF_ALL_UNFILTERED,
	KEEP_UNCONDITIONAL
}

public enum MultipleAllelesMergeType
{
	BY_TYPE,
	MIX_TYPES
}

/**
 * Holds either a record, whose alleles are used unchanged, or an explicit old-to-new allele map;
 * only one of the two is set by each constructor.
 */
private static class AlleleMapper
{
	private Variants vc = null;
	private Map<Allele, Allele> map = null;

	public AlleleMapper(Variants vc)
	{
		this.vc = vc;
	}

	public AlleleMapper(Map<Allele, Allele> map)
	{
		this.map = map;
	}

	/**
	 * The presence of a map is what marks a record as needing its genotypes rewritten.
	 */
	public boolean needsRemapping()
	{
		return this.map != null;
	}

	/**
	 * Returns the mapped alleles, or the record's own alleles for an identity mapper; simpleMerge
	 * adds these to the merged allele set.
	 */
	public Collection<Allele> values()
	{
		return map != null ? map.values() : vc.getAlleles();
	}

	/**
	 * Alleles absent from the map pass through unchanged.
	 */
	public Allele remap(Allele allele)
	{
		return map != null && map.containsKey(allele) ? map.get(allele) : allele;
	}

	public List<Allele> remap(List<Allele> alleles)
	{
		List<Allele> remapped = new ArrayList<Allele>();
		for (Allele allele : alleles)
		{
			remapped.add(remap(allele));
		}
		return remapped;
	}
}

/**
 * Orders records by the position of their source in the priority list, so earlier entries sort
 * first.
 */
static class CompareByPriority implements Comparator<Variants>, Serializable
{
	List<String> priorityListOfVCs;

	public CompareByPriority(List<String> priorityListOfVCs)
	{
		this.priorityListOfVCs = priorityListOfVCs;
	}

	/**
	 * A source missing from the priority list throws, with the list joined by commas as the
	 * message.
	 */
	private int getIndex(Variants record)
	{
		int index = priorityListOfVCs.indexOf(record.getSource());
		if (index == -1)
			throw new IllegalArgumentException(Utils.join(",", priorityListOfVCs));
		return index;
	}

	public int compare(Variants first, Variants second)
	{
		return Integer.valueOf(getIndex(first)).compareTo(Integer.valueOf(getIndex(second)));
	}
}

/**
 * Mutable int holder whose val field callers can update in place.
 */
public static class DummyInt
{
	public int val = 0;
}

}
