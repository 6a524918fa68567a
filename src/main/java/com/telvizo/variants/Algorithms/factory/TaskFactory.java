/*
 * Produces the parameters, fork/join tasks and filter settings for variant-calling steps from a
 * stored SureSNPCallerParams object and SAM header. The interval, BAQ and Snppet task makers each
 * return null while the stored parameters are null. Otherwise they take file paths from those
 * parameters and, for the two calling tasks, chromosome names from the header in dictionary order.
 * MakeAssemblerParams and MakeReadFilters do not use that stored state; the latter reads the job's
 * analysis method and first data file.
 */
package com.telvizo.variants.Algorithms.factory;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.Allele;
import com.telvizo.variants.Algorithms.params.AssembleParams;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.Algorithms.params.ReadFilterParams;
import com.telvizo.variants.Algorithms.params.SureSNPCallerParams;
import com.telvizo.variants.Algorithms.tasks.IntervalReaderTask;
import com.telvizo.variants.Algorithms.tasks.MpileupTask;
import com.telvizo.variants.Algorithms.tasks.SnippetTask;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.util.IntervalList;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RecursiveTask;

public class TaskFactory { 

	private HashMap<String,String> paramMap;
	/**
	 * Shared by the task makers; while it is null, each of them returns null.
	 */
	private SureSNPCallerParams snppetParams=null;
	/**
	 * Source of the chromosome list for the mpileup and Snippet tasks, and passed to the interval
	 * reader; it is read only when snppetParams is non-null.
	 */
	private SAMFileHeader header;
	
	/**
	 * Returns the stored parameters as they are; the job arguments are not read.
	 */
	public IParams MakeSnppetParametersInstance(SureCallJobArguements sureCallJobArguements) {
		return snppetParams;
	}
	
	
	/**
	 * Both the analyzable target and amplicon files must exist and be readable. If either fails, a
	 * single FileNotFoundException is thrown without saying which one.
	 */
	public RecursiveTask<IntervalList> MakeIntervalParserTask() throws FileNotFoundException {
		if(snppetParams==null)
			return null;

		String ref = snppetParams.getAnalyzableTargetIntervals();
		String amplicons = snppetParams.getAmpliconIntervals();
		
		File refInterval = new File(ref);
		File ampliconInterval = new File(amplicons);
		boolean analyead = false;
		if(refInterval.exists() && refInterval.canRead())
			analyead = true;

		boolean ampread = false;
		if(ampliconInterval.exists() && ampliconInterval.canRead())
			ampread = true;
		
		if(!ampread || !analyead)
			throw new FileNotFoundException("amplicon or analyzable target file not accessible");
		
		// Paths are passed with the analyzable targets first and the amplicons second.
		IntervalReaderTask task = new IntervalReaderTask(new String [] {ref, amplicons}, this.header);
		return task;
	}

	public RecursiveTask<List<VcfEntry>> MakeBAQTask() {
		if (snppetParams==null)
			return null;

		SAMSequenceDictionary sequences = this.header.getSequenceDictionary();
		List<SAMSequenceRecord> list = sequences.getSequences();
		List<String> chromosomes = new ArrayList<String>();
		for (SAMSequenceRecord srec:list)
		{
			chromosomes.add(srec.getSequenceName());
		}

		// Only the first input BAM is used, followed by the target intervals and the reference. An
		// empty BAM list makes get(0) throw.
		String [] list2 = new String [] {snppetParams.getInputBam().get(0), snppetParams.getAnalyzableTargetIntervals(), snppetParams.getReferenceFile()}; 
		MpileupTask mpileup = new MpileupTask(list2, chromosomes);
		
		// Unlike the Snippet task, this task is given the samtools and bcftools executable paths
		// and the full parameters.
		mpileup.setSamtoolsExe(snppetParams.getExePath());
		mpileup.setBcftoolsExe(snppetParams.getBcftoolsPath());
		mpileup.setParams(snppetParams);
		return mpileup;
	}
	
	public RecursiveTask<List<VcfEntry>> MakeSnppetTask() {
		
		if(snppetParams==null)
			return null;
		
		snppetParams.getAnalyzableTargetIntervals();
		SAMSequenceDictionary sequences = this.header.getSequenceDictionary();
		List<SAMSequenceRecord> list = sequences.getSequences();
		List<String> chromosomes = new ArrayList<String>();
		for (SAMSequenceRecord srec:list)
		{
			chromosomes.add(srec.getSequenceName());
		}

		// Same three inputs as the BAQ task, with no executables or parameters attached.
		String [] list2 = new String [] {snppetParams.getInputBam().get(0), snppetParams.getAnalyzableTargetIntervals(), snppetParams.getReferenceFile()};
		SnippetTask snippet = new SnippetTask(list2, chromosomes);
		return snippet;
	}
	
	public RecursiveTask<List<VcfEntry>> MakeBCFReaderTask() {
		return null;
	}

	public RecursiveTask<List<Allele>> MakeAlleleParserTask() {

		return null;
	}


	/**
	 * Fixed assembler settings: minimum allowed mer 3 and pruning level 8.
	 */
	public AssembleParams MakeAssemblerParams()
	{
		AssembleParams assmParam = new AssembleParams();
		assmParam.setMinAllowedMer(3);
		assmParam.setPruningLevel(8);
		return assmParam;
	}

	public ReadFilterParams MakeReadFilters(SureCallJobArguements arguements) {

		JobArguments jobArguements = arguements.getJobArguements();
		ISureCallDataFile sureCallInputFile = jobArguements.getSureCallDataFile();
		AbstractSureCallDataFile firstDataFile = (AbstractSureCallDataFile) sureCallInputFile.getDataList().get(0);
		HashMap<String, String> paramHashMap = sureCallInputFile.getAnalysisMethod().getParamHashMap();

		// Flag bounds are fixed here, not read from the analysis method.
		int minFlag = 24;
		int maxFlag = 0;

		boolean fixMate = Boolean.parseBoolean(paramHashMap.get("FIX_MATES_FLAG"));

		// Only the first data file's sample is selected, so a multi-sample job filters on that one
		// name. A null name becomes an empty string.
		String sample = firstDataFile.getSampleInfo().getSampleName();
		if(null==sample)
			sample = "";

		List<String> selectedSample = new ArrayList<String>();
		List<String> selectedTags = new ArrayList<String>();
		selectedTags.add("");
		selectedSample.add(sample);

		ReadFilterParams filterParam = new ReadFilterParams(minFlag, maxFlag, fixMate
				, selectedSample, selectedTags);

		return filterParam;
	}

	public static void main(String[] args) {

	}

}
