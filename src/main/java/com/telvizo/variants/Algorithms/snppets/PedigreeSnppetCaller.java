package com.telvizo.variants.Algorithms.snppets;

import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.pileup.LocusPedigreePileup;
import com.telvizo.variants.Algorithms.snppet.models.SnppetPedigreeModel;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;
import java.util.Map;

	/**
	 * Calls pedigree variants for one locus from a child, mother and father pileup.
	 */
	public class PedigreeSnppetCaller {
	/**
	 * The pileup this caller calls for.
	 */
	private LocusPedigreePileup locusPedigreePileup = null;

	protected double logF, logOneMinusF, logHalf;
	protected byte ref;

	/**
	 * variables which control our calling thresholds
	 */
	private float minAltFreq;
	private float thresh;
	private float mutationRate = (float) 0.001;
	private int minReadDepth;

	private SnppetsFilter filter;

	/**
	 * Constructs a PedigreeSnppetCaller.
	 * 
	 * @param locusPedigreePileup Reference to the pileup this caller is calling for.
	 * @param filter Thresholds used for calling.
	 */
	public PedigreeSnppetCaller(LocusPedigreePileup locusPedigreePileup, SnppetsFilter filter) {
		this.locusPedigreePileup = locusPedigreePileup;
		this.minAltFreq = filter.minAlleleFreq;
		this.thresh = filter.varThresh;
		this.mutationRate = filter.mutationRate;
		this.minReadDepth = filter.altReadsThresh;
		this.filter = filter;
	}

	/**
	 * Calls the pedigree variants for the given locus, turning the filters off when none is set.
	 * 
	 * @return the locus with the child, mother and father variants attached.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public Locus call(Locus ls ) throws IOException, InterruptedException {
		// When no filter is set, the shared filter is switched off permanently before calling,
		// which affects every other caller using the same filter object.
		if (filter.isAnyFilter) {
			return callAndFilter(ls);
		} else {
			filter.turnOffFilters();
			return callAndFilter(ls);
		}
	}
	private  Locus callAndFilter(Locus locus) throws IOException, InterruptedException
			{
		// Variants are attached only if the pileups post-process successfully; otherwise the locus
		// is returned unchanged.
		if (locusPedigreePileup.PostProcessPedigreePileups()) {
			// find out the inherited variants from the pedigree model of variants
			SnppetPedigreeModel snppetPedigreeModel = new SnppetPedigreeModel(locusPedigreePileup);
			snppetPedigreeModel.setALT_FREQ(filter.minAlleleFreq);
			snppetPedigreeModel.setMIN_INDEL_READS(filter.indelReadDepthTheshold[0]);
			snppetPedigreeModel.setMIN_DEPTH(filter.trioReadDepth);
			snppetPedigreeModel.setMIN_ALT_DEPTH(filter.altReadsThresh);
			
			Map inheritedVars = snppetPedigreeModel.getPedigreeVariants();
			this.locusPedigreePileup.getPedigreePileups();

			// keys: 0 child, 1 mother, 2 father
			TIntObjectHashMap childVariants = (TIntObjectHashMap) inheritedVars
					.get(0);
			// The child and mother maps are assumed non-null, and only the father map is
			// null-checked. Empty maps are never attached, so earlier values on the locus are
			// kept.
			if (!childVariants.keySet().isEmpty())
				locus.setChildVars(childVariants);
			
			TIntObjectHashMap motherVariants = (TIntObjectHashMap) inheritedVars
					.get(1);
			if (!motherVariants.keySet().isEmpty())
				locus.setMotherVars(motherVariants);
			
			TIntObjectHashMap fatherVariants = (TIntObjectHashMap) inheritedVars
					.get(2);
			if (fatherVariants != null && !fatherVariants.keySet().isEmpty())
				locus.setFatherVars(fatherVariants);
		}
		return locus;
	}
}
