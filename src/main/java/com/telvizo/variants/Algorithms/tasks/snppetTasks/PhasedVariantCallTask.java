package com.telvizo.variants.Algorithms.tasks.snppetTasks;

import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.pileup.LocusPairPileup;
import com.telvizo.mutation.entities.pileup.LocusPileup;
import com.telvizo.variants.Algorithms.snppets.PairCaller;
import com.telvizo.variants.Algorithms.tasks.PhasedTask;

import java.util.concurrent.Phaser;

/**
 * This class handles the lowest level of granularity in the variant calling workflow 
 * Handles pair Pileup creation and registration with the phaser
 * Calls VC algs - calls VC on the pileup pairs using the loci from that thread/chunk
 */
public class PhasedVariantCallTask extends PhasedTask<Locus[]>
{
	private Locus[] loci = null;
	private LocusPileup[] first = null;
	private LocusPileup[] second = null;
	private int mapqual = 0;
	private int basequal = 0;
	/**
	 * minTum defaults to two zero cutoffs. The constructor replaces it with the array it is given.
	 */
	protected int[] minTum  = { 0, 0 };

	private float minAltFreq = .1f;
	private float threshold = .1f;
	private int process;
	private ReferenceSequence ref;

	/**
	 * Registers this phased task to the specified phaser as well as create request and store input values
	 * @param phaser
	 * @param loci
	 * @param first
	 * @param second
	 * @param process
	 * @param mapqual
	 * @param basequal
	 * @param minTumor
	 */
	public PhasedVariantCallTask(Phaser phaser, Locus[] loci, LocusPileup[] first,
			LocusPileup[] second, int process,int mapqual,int basequal,int[] minTumor, ReferenceSequence ref) {
		this(0, loci.length - 1, phaser, loci, first, second, process,mapqual,basequal,minTumor, ref);
	}

	protected PhasedVariantCallTask(int left, int right, Phaser phaser, Locus[] loci, LocusPileup[] first,
			LocusPileup[] second, int process,int mapqual,int basequal,int[] cuts, ReferenceSequence ref)
	{
		super(left, right, phaser);
		this.loci = loci;
		this.process = process;
		this.mapqual = mapqual;
		this.basequal = basequal;
		this.minTum = cuts;
		this.ref = ref;
		this.first = first;
		this.second = second;
		this.phaser.register();
	}

	/** 
	 * Splits the range into chunks recursively and processes each chunk
	 */
	@Override
	protected Locus[] compute() {
		
		if((right-left) > process){
			// The left child ends at left+process and the right child starts just after it.
			PhasedVariantCallTask l = new PhasedVariantCallTask(left, (left + process), phaser, loci, first, second, process, mapqual, basequal, minTum, ref);
			PhasedVariantCallTask r = new PhasedVariantCallTask((left + process + 1), right, phaser, loci,  first, second, process, mapqual, basequal, minTum, ref);

			// fork queues the children without joining them. This task continues straight away,
			// and the phaser is what makes the root wait for the chunks.
			l.fork();
			r.fork();
		}else {
			loci = process();
		}	
		
		if(isRoot())
		{
			// The root waits until every forked child has arrived and deregistered, which is why
			// the children are never joined.
			phaser.arriveAndAwaitAdvance();
			return this.loci;
		}
		else
		{
			phaser.arriveAndDeregister();
			left = left + process;
			return this.loci;

		}

	}
	
	/**
	 * Calls pairCaller to call variants
	 * @return 
	 */
	private Locus[] process()
	{
		Locus[] pileuploci = new Locus[this.right - this.left + 1];
		
		// first and second must be at least as long as loci and indexed the same way, or the copy
		// goes out of range.
		LocusPileup[] tmp0 = new LocusPileup[this.right - this.left + 1];
		LocusPileup[] tmp1 = new LocusPileup[this.right - this.left + 1];
			
		for(int i=this.left; i<= this.right; i++)
		{
			pileuploci[i - this.left] = loci[i];
			tmp0[i - this.left] = first[i];
			tmp1[i - this.left] = second[i];

		}
		
		for(int i =0; i<tmp0.length; i++)
		{
			LocusPairPileup pair = null;
			try {
				// A pair that fails to build stays null, and that locus keeps its input value.
				pair = new LocusPairPileup(tmp0[i],tmp1[i]);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
			if(pair != null) {
				
				loci[this.left + i] = getVariants(pileuploci[i],pair);
				pair.free();
			}
		}
	
		// This copies the chunk's original input loci back over the calls made above, so the calls
		// written at left+i do not survive.
		for(int i = this.left; i<= this.right; i++)
			loci[i] = pileuploci[i - this.left];
		
		tmp0 = null;
		tmp1 = null;
		pileuploci = null;
		
		return this.loci;
	}
	
	/**
	 * Deligates call to pairCaller and returns genomic loci with annotation
	 * @param locus
	 * @param pair
	 * @return Locus with annotation  concordance
	 */
	private Locus getVariants(Locus locus, LocusPairPileup pair)
	{
		try
		{

			// If the call fails, the input locus is returned unchanged.
			PairCaller caller  = new PairCaller(pair, minAltFreq, minTum, threshold, .001f, 5.0f);
			locus = caller.callPair(locus);
			
		}
		catch (Exception e)
		{
			
			e.printStackTrace();
		}
		
		return locus;
	}
	
	

	/**
	 * @return the loci
	 */
	public Locus[] getLoci() {
		return loci;
	}

	@Override
	protected boolean isRoot() {
		return (right-left) == (loci.length -1);
	}

	public static void main(String[] args) {
		

	}

}
