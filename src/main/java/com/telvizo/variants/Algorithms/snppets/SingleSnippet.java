/*
 * Calls variants for one sample over BED target regions and writes the results as VCF. Process
 * picks one of two paths. When known variants are loaded, or SnppetFilters does not report a new
 * snppet, a fork-join phased task runs over the loci. Each locus's entries are then collected,
 * adjacent duplicates are dropped, and a single-sample VCF is written, plus a known-site VCF when
 * knowns exist. Otherwise the first input file is streamed through WindmillStreamer, and a failure
 * there falls back to the phased path. getAssignedCoords and getAnnotatedCoords parse the BED file
 * into loci and attach known variant entries by consuming knownEntries; entries no locus takes end
 * up in orphanEntries.
 */
package com.telvizo.variants.Algorithms.snppets;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.entities.KnownVariantEntry;
import com.telvizo.genepanel.job.SampleInfo;
import com.telvizo.genepanel.job.util.MutationJobUtil;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.PrecisStrings;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;
import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.steps.NCBIAnnotationDetails;
import com.telvizo.suresquall.snppet.SnppetParamsPredicates;
import com.telvizo.suresquall.windmill.WindmillStreamer;
import com.telvizo.suresquall.windmill.WindmillUpdater;
import com.telvizo.suresquall.windmill.entities.Wind;
import com.telvizo.variants.Algorithms.SureCallRulesFactory;
import com.telvizo.variants.Algorithms.factory.AnnotatorFactory;
import com.telvizo.variants.Algorithms.factory.SequenceFactory;
import com.telvizo.variants.Algorithms.params.AssembleParams;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.Algorithms.params.ReadFilterParams;
import com.telvizo.variants.Algorithms.tasks.PhasedAnnotationTask;
import com.telvizo.variants.Algorithms.tasks.snppetTasks.PhasedSnppetTask;
import com.telvizo.variants.common.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Phaser;

import org.apache.log4j.Logger;

/**
 * multi threaded single window and bed inspection snippet driver
 */
public class SingleSnippet extends BaseSnppets implements ISnppet {
	private static Logger objLogger = Logger.getLogger(SingleSnippet.class.getName());
	/**
	 * Known variants still waiting to be placed in a locus. applyKnowVariant and
	 * setContainedEntries remove each entry as they place it, so after placement only unplaced
	 * entries remain.
	 */
	private List<KnownVariantEntry> knownEntries = new ArrayList<KnownVariantEntry>();
	/**
	 * Known entries that no interval took. getOrphans turns them into placeholder VCF records for
	 * the known-site output.
	 */
	private List<KnownVariantEntry> orphanEntries = new ArrayList<KnownVariantEntry>();
	/**
	 * Path of the known-site VCF, read from the INTERMEDIATE_SITE_VCF_FILE job property. Only the
	 * SureCallJobArguements constructor sets it; with the other constructors it stays null.
	 */
	private String knownvcfOutput;
	
	

	public List<KnownVariantEntry> getOrphanEntries() {
		return orphanEntries;
	}

	public void setOrphanEntries(List<KnownVariantEntry> orphanEntries) {
		this.orphanEntries = orphanEntries;
	}

	public List<KnownVariantEntry> getKnownEntries() {
		return knownEntries;
	}

	/**
	 * The given list is stored as is, not copied, so placing known variants later removes entries
	 * from the caller's list too.
	 */
	public void setKnownEntries(List<KnownVariantEntry> knownEntries) {
		this.knownEntries = knownEntries;
	}

	/**
	 * Casts the generic parameters to SureCallJobArguements, so any other IParams type throws
	 * ClassCastException. A null argument leaves snppetParameters untouched, and no known entries
	 * or known-site output path are loaded here.
	 */
	public SingleSnippet(IParams parameters) {

		if (parameters != null) {
			snppetParameters = (SureCallJobArguements) parameters;
		}

	}

	public SingleSnippet() {

	}

	public SingleSnippet(SureCallJobArguements snppetParams) {
		super(snppetParams);
		// hasKnowns becomes true only for a non-null, non-empty list, and that flag later routes
		// Process to the phased path.
		this.knownEntries = snppetParams.getKnownEntries();
		if (this.knownEntries != null && !this.knownEntries.isEmpty())
			this.hasKnowns = true;
		
		/*output vcf for the known sites*/
		knownvcfOutput = ((String) snppetParams.getJobArguements().getJobProperties().get("INTERMEDIATE_SITE_VCF_FILE"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.telvizo.variants.Algorithms.snppets.ISnppet#decideChunk()
	 */
	@Override
	public int decideChunk() {

		 objLogger.debug("Running new Snppet");
		 // Chunk size for the phased task, with a floor of 50. Above 10000 loci it divides by 100,
		 // otherwise by 10: 20000 loci give 200, 3000 give 300, and 300 give max(50,30)=50. coords
		 // must already be set.
		 if(this.coords.length > 10000)
		 return (Math.max(50,this.coords.length/100));
		 else
			return (Math.max(50,this.coords.length/10));
			

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.telvizo.variants.Algorithms.snppets.ISnppet#Process()
	 */
	@Override
	public boolean Process() throws Exception {

		boolean processed = false;
		// Known-variant jobs always take the phased path, because the Windmill streamer is never
		// given the known entries.
		if (hasKnowns || !SnppetFilters.isNewSnppet()) {
			processed = RunSingleSample();
		} else {
			processed = RunWindmill();
		}
		return processed;
	}

	private boolean RunSingleSample() throws Exception {

	
		ReferenceSequence ref = null;
		// The chunk is taken from the current coords before the task below replaces them.
		int seqChunk = decideChunk();
		try {
			// An IOException while building the reference is printed and rethrown, so no output is
			// written.
			ref = SequenceFactory.MakeReference(snppetParameters );
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		String baqMdl = (String) analysisMethod.getParamHashMap().get("USE_BAQ_MODEL");
		// Boolean.parseBoolean gives false for a missing property or any text other than "true" in
		// any case.
		boolean baqMethod = Boolean.parseBoolean(baqMdl);
		// A failure inside the phased task is printed and passed on to the caller.
		try {
			// The task gets the loci, the first input file with its index, the chunk size, the
			// reference and the filters. invoke blocks until the whole task tree on the shared
			// fork-join pool has finished.
			PhasedSnppetTask tak = new PhasedSnppetTask(new Phaser(), coords, this.inputFiles[0], indexFiles[0], seqChunk, ref, SnppetFilters);
			SureCallFJPool.GetFJPool().invoke(tak);
			// The task's loci replace coords, and the entries are read from these returned loci.
			coords = tak.getLoci();

			if (coords == null || coords.length == 0) {
				coords = tak.getLoci();

			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		List<VcfEntry> entries = new ArrayList<VcfEntry>();
		List<VcfEntry> knownOutput=new ArrayList<VcfEntry>();
		// Iterator over outputName, handed to each non-known locus when it builds its VCF entries.
		VcfFileIterator header  = new VcfFileIterator(this.outputName);
		for (Locus loc : coords) {
				// Only loci with variants or knowns contribute. For a known locus, list 0 goes to
				// the main output and list 1 to the known-site output.
				if (loc.HasVariants()||loc.hasKnowns()) {
						if(loc.hasKnowns()){
							List<List<VcfEntry>> vcfKnows = loc.getKnownVCFEntries(outputName,SnppetFilters);
								entries.addAll(vcfKnows.get(0));
								knownOutput.addAll(vcfKnows.get(1));
							}else entries.addAll(loc.getVCFEntries(outputName, SnppetFilters,header));
						// The locus is freed once its entries are copied out; setting loc to null
						// only clears the loop variable, since the array still holds the locus.
						loc.free();
						loc=null;
				}
		}
		try {
			// Main output first. The known-site file is written only when hasKnowns is set, with
			// orphan placeholders appended before it is sorted and written.
			writeSingleSample(outputName, entries);
					if(hasKnowns){
						if(orphanEntries!=null&&!orphanEntries.isEmpty())
							knownOutput.addAll(getOrphans(outputName));
						writeKnownVcf(knownvcfOutput, knownOutput);
					}
				entries=null;
				coords=null;
				// The shared pool is shut down only after both files are written.
				SureCallFJPool.shutdownPool(SureCallFJPool.GetFJPool());
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		return true;
	}


	

	/**
	 * Builds one VCF line per orphan: CHROM, POS from the entry start, empty ID, REF ".", ALT from
	 * the allele, QUAL 0, FILTER "." and empty INFO. Each line is parsed into a VcfEntry with its
	 * list index as line number. ObsAllele ".", InspectedState and the entry's Comments are then
	 * added as INFO.
	 */
	private List<VcfEntry> getOrphans(String outputNamestr) {
		VcfFileIterator vcfIterator = new VcfFileIterator(outputNamestr);
		List<VcfEntry> vcfOrphnas=new ArrayList<>();
		for(int x=0; x<orphanEntries.size();x++){
			KnownVariantEntry knownEntry = orphanEntries.get(x);
			StringBuffer knItem=new StringBuffer();
			String tab="\t";
			knItem
			.append(knownEntry.getChr()).append(tab)
			.append(knownEntry.getStart()).append(tab)
			.append("").append(tab);
			String allele = knownEntry.getAllele();
			knItem
			.append(".").append(tab)
			.append(allele).append(tab)
			.append(0).append(tab)
			.append(".").append(tab)
			.append("").append(tab);
			VcfEntry knvcfEntry = new VcfEntry(vcfIterator, knItem.toString(), x, true);
			// The same state label, from PrecisStrings.getKnownInfo(4), is applied to every
			// orphan.
			String inspectedState = PrecisStrings.getKnownInfo(4);
			knvcfEntry.addInfo("ObsAllele", ".");
			knvcfEntry.addInfo("InspectedState", inspectedState);
			knvcfEntry.addInfo("Comments", knownEntry.getComments());
			vcfOrphnas.add(knvcfEntry);
		}
		
		
		return vcfOrphnas;
	}

	/**
	 * Removes adjacent duplicates. The first loop adds each previous entry, and a duplicate pushes
	 * x one further so the pair after it is skipped. The last entry is added only if nothing
	 * collected matches it. Example: A, A', B with A' a duplicate of A gives x=1 adding A, then x
	 * jumps to 3, and B is appended, so [A, B]. A, B, C with no duplicates gives [A, B, C]. A
	 * non-null empty list returns an empty result.
	 */
	public List<VcfEntry> Resolve(List<VcfEntry> vcfEntries) {

		List<VcfEntry> resolved = new ArrayList<VcfEntry>();
		VcfEntry ent;
		if (vcfEntries != null && vcfEntries.size() == 0) {

			return resolved;
		}

		// a duplicate of the previous entry advances the index past it
		for (int x = 1; x < vcfEntries.size(); x++) {
			VcfEntry curEnt = vcfEntries.get(x);
			ent = vcfEntries.get(x - 1);
			x = processEntry(resolved, x, curEnt, ent,true);
		}
		// The last entry has no successor in the loop, so it is checked against everything
		// collected; count counts matches, and zero means it is new.
		ent = vcfEntries.get(vcfEntries.size() - 1);
		int count = 0;
		for (VcfEntry curEnt : resolved) {
			count = processEntry(null, count, curEnt, ent,false);
		}
		if (count == 0) {
			resolved.add(ent);
		}
		return resolved;

	}

	/*
	 * increments count when curEnt repeats ent; with addToResolved set, ent is collected into resolved
	 */
	private int processEntry(List<VcfEntry> resolved, int count, VcfEntry curEnt, VcfEntry ent, boolean addToResolved) {
		if (ent.isSnp() && curEnt.isSnp()) {
			// snps
			if (!(curEnt.getChromosomeNameOri().equalsIgnoreCase(ent.getChromosomeNameOri()))
					|| curEnt.getStart() != ent.getStart()|| !(curEnt.getAlts()[0].equalsIgnoreCase(ent.getAlts()[0]))) {
				
			} else {
				count++;

			}
		} else if (ent.isInDel() && curEnt.isInDel()) {
			// indels
			if (ent.isDel()&& curEnt.isDel()&&
					curEnt.getChromosomeNameOri().equalsIgnoreCase(ent.getChromosomeNameOri())
					&& curEnt.getStart() == ent.getStart()&&curEnt.getAlts()[0].equalsIgnoreCase(ent.getAlts()[0])) {
				count++;
			}else if (ent.isIns()&& curEnt.isIns()&&
					curEnt.getChromosomeNameOri().equalsIgnoreCase(ent.getChromosomeNameOri())
					&& curEnt.getStart() == ent.getStart()&&curEnt.getAlts()[0].equalsIgnoreCase(ent.getAlts()[0])) {
				count++;
			}
		}
		if (resolved != null && addToResolved) {
			resolved.add(ent);
		}
		return count;
	}

	/**
	 * The common-pool size is 2*(cores-1), for example 14 on 8 cores. The common pool reads that
	 * property only when it is first created, so the setting has no effect if the pool was used
	 * earlier.
	 */
	private boolean RunWindmill() {

		objLogger.debug("Running new Snppet");
		int seqChunk = decideChunk();
	
		int threads2 = 2 * (Runtime.getRuntime().availableProcessors()-1);

		// This property is unboxed outside the try blocks, so a missing value ends the method with
		// an exception instead of the fallback. When it is false, the input becomes the output BAM
		// derived from the first data file.
		if(!(boolean) snppetParameters.getJobArguements().getJobProperties().get("IS_DATA_TYPE_BAM"))
		{
			ISureCallDataFile sureCallDataFile = snppetParameters.getJobArguements().getSureCallDataFile();
			this.inputFiles[0]=snppetParameters.getOutputBam((AbstractSureCallDataFile)sureCallDataFile.getDataList().get(0));
			System.out.println("bam file "+this.inputFiles[0]);
		}
		
		/* common pool parallelism */
		System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", String.valueOf(threads2));
		try {
			String fastaRef = snppetParameters.getGenomeReference();
			File fastaRefFle = new File(fastaRef);
			// A missing or unreadable reference throws here, and the outer catch falls back to
			// RunSingleSample.
			if (!fastaRefFle.exists() || !fastaRefFle.canRead()) {
				
				throw new IOException("can not read reference file :" + fastaRef);
			}
			com.telvizo.copynumber.entities.ReferenceSequence ref = new com.telvizo.copynumber.entities.ReferenceSequence(fastaRefFle);
			String tgtType = (String) snppetParameters.getJobArguements().getJobProperties()
					.get("ANALYSIS_TYPE");
			// A missing or empty ANALYSIS_TYPE is treated as SINGLE.
			if (tgtType == null || tgtType.isEmpty())
				tgtType = "SINGLE";
			
			// Predicates over the targets file are turned into Windmill filters for the analysis
			// type, and the updater and streamer share those filters.
			SnppetParamsPredicates filters = new SnppetParamsPredicates(new File(this.targets).toPath(), null, null,false,false);
			SnppetParamsPredicates wfilters = MakeWindmillFilters(this.snppetParameters,tgtType, filters,true);
			// A missing CYTOBAND_FILE property makes the File constructor throw, which also leads
			// to the fallback.
			File bands = new File((String) snppetParameters.getJobArguements().getJobProperties().get("CYTOBAND_FILE"));
			Path cyto = bands.toPath();
			objLogger.debug("assuming preprocessed file");

			WindmillUpdater updater = new WindmillUpdater(wfilters);
			WindmillStreamer streamer = new WindmillStreamer(wfilters);
			
			// Any streaming failure falls back to RunSingleSample. This method returns false if
			// that fallback throws.
			try {
				// The updater is attached to the streamer and also passed to Stream.
				streamer.SetUpdater(updater);

				String genomebuild = "";
				if(this.snppetParameters!=null&&this.snppetParameters.getJobArguements()!=null){
					genomebuild = this.snppetParameters.getJobArguements().getGenomeBuild();
				}
				
				String version = snppetParameters.getJobArguements().getReleasedVersion();
				// genomebuild stays empty when no job arguments are present.
				streamer.setOutput(new File(outputName).toPath(),genomebuild,version);
				streamer.Stream(this.inputFiles[0], cyto, updater, ref);
			

			}

			catch (Exception e) {
			
				// This fallback returns at once and skips the output-list and shutdown steps
				// below. RunSingleSample already does both, through writeSingleSample and its own
				// pool shutdown.
				try {
					RunSingleSample();
					return true;
				} catch (Exception e1) {
					e1.printStackTrace();
					return false;
				}
			}

		} catch (Exception e2) {
			// This fallback continues below after success, so the output list is set again and
			// shutdown runs a second time.
			try {
				System.out.println("running single sample");
				RunSingleSample();
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
		}
		// On the streaming path the streamer's output file is registered as the job's only VCF.
		ArrayList<String> outputList = new ArrayList<String>();
														
		outputList.add(outputName);
		snppetParameters.setOutputVCFList(outputList);

		SureCallFJPool.shutdownPool(SureCallFJPool.GetFJPool());

		return true;
	}
	
	
	/**
	 * Writes the known-site VCF, sorted, behind a fixed VCF 4.1 header. Among SNPs sharing
	 * chromosome and start only the first is written: chr1:100 A>G then chr1:100 A>T writes only
	 * A>G, and a third at that position is skipped too, because ent moves on to each skipped
	 * entry. Null entries are skipped without touching ent or count.
	 */
	public void writeKnownVcf(String vcfOutput2,List<VcfEntry>knownOutput) throws IOException{
		BufferedWriter fw = new BufferedWriter(new FileWriter(vcfOutput2));
		// The sample name comes from the first SampleInfo, and null or empty becomes
		// DefaultSample; writeSingleSample does the same.
		String sampleName = ((SampleInfo) snppetParameters.getSampleInfo().get(0)).getSampleName();
		if(sampleName == null || sampleName.isEmpty()) sampleName = "DefaultSample";
		Collections.sort(knownOutput);
		fw.write(getHeaderSingleSample(sampleName)+"\n");
		if(knownOutput != null && !knownOutput.isEmpty()) {
			VcfEntry ent = knownOutput.get(0);
			int count = 0;
			for(VcfEntry entry : knownOutput) {
				if(entry == null) continue;
				if(count != 0 && (entry.getChromosomeNameOri().equalsIgnoreCase(ent.getChromosomeNameOri())) && (entry.getStart() == ent.getStart()) && entry.isSnp() && ent.isSnp() ) {
					ent = entry;
					count++;
					continue;
				}
				// When the first alt equals the ref, the written record gets REF ".", which
				// matches the orphan placeholders.
				if(entry.getAlts()[0].equalsIgnoreCase(entry.getRef())) entry.setRef(".");
				fw.write(entry.toString()+"\n");
				ent = entry;
				count++;
			}
			
		}
		
		fw.close();
		List<String> files =new ArrayList<>();
		files.add(vcfOutput2);
	}
	
	
	
	/**
	 * Sorts the caller's list in place, then writes the Wind header and the resolved entries, and
	 * registers this file as the only output VCF. Entries whose first alt equals the ref are
	 * handled separately below; all others use toString(true,"\t").
	 */
	public void writeSingleSample(String vcfOutput, List<VcfEntry> entries) throws IOException{
		BufferedWriter fw = new BufferedWriter(new FileWriter(vcfOutput));
		String sampleName = ((SampleInfo) snppetParameters.getSampleInfo().get(0)).getSampleName();
		if(sampleName == null || sampleName.isEmpty()) sampleName = "DefaultSample";
		Collections.sort(entries);
		String genomeBuild="";
		if(this.snppetParameters!=null&&this.snppetParameters.getJobArguements()!=null)
			genomeBuild=this.snppetParameters.getJobArguements().getGenomeBuild();
		fw.write(Wind.getHeaderSingleSample(sampleName,genomeBuild,snppetParameters.getJobArguements().getReleasedVersion()));
		List<VcfEntry> resolved = this.Resolve(entries);
		for(VcfEntry entry : resolved ) {
			if(entry == null) continue;
			
			
			// A ref-equals-alt entry is written only when both are longer than one base and the
			// ref starts with 'C'; every other such entry is dropped. Example: REF CAT, ALT CAT
			// becomes REF AT, and ALT CAT gets its last base appended (CATT) and its first
			// removed, giving ATT.
			if(entry.getAlts()[0].equalsIgnoreCase(entry.getRef())) {
				//equal ref and alt get shifted by one base
					if(entry.getAlts()[0].length()>1&&entry.getRef().length()>1&&entry.getRef().charAt(0)=='C'){
					entry.setRef(entry.getRef().substring(1));
					String[] alts = entry.getAlts();
					alts[0]+=alts[0].charAt(alts[0].length()-1);
					alts[0] = alts[0].substring(1);
					entry.setAlts(alts);
					fw.write(entry.toString()+"\n");
					}continue;
				}
			fw.write(entry.toString(true,"\t")+"\n");
		}
		
	
		fw.close();
		ArrayList<String> files =new ArrayList<>();
		files.add(vcfOutput);
		this.snppetParameters.setOutputVCFList(files);
		
	}
	
	
	/**
	 * Fixed VCF 4.1 header: genome build, released version, the INFO and FORMAT lines, and the
	 * column line ending in the sample name. There is no trailing newline, and writeKnownVcf adds
	 * it.
	 */
	private String getHeaderSingleSample(String sampleName) {
		StringBuffer header=new StringBuffer();
		header.append("##fileformat=VCFv4.1").append("\n");
		String genomeBuild="";
		String version=snppetParameters.getJobArguements().getReleasedVersion();
		if(this.snppetParameters!=null&&this.snppetParameters.getJobArguements()!=null)
			genomeBuild=this.snppetParameters.getJobArguements().getGenomeBuild();
		header.append("##GenomeBuild="+genomeBuild).append("\n");
		header.append("##GeneratedBy="+version).append("\n");
		header.append("##reference="+genomeBuild).append("\n");
		header.append("##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Raw read depth\">").append("\n");
		header.append("##INFO=<ID=DP4,Number=4,Type=Integer,Description=\"# high-quality ref-forward bases, ref-reverse, alt-forward and alt-reverse bases\">").append("\n");
		header.append("##INFO=<ID=MQ,Number=1,Type=Float,Description=\"Root-mean-square mapping quality of covering reads\">").append("\n");
		header.append("##INFO=<ID=AF1,Number=1,Type=Float,Description=\"estimate of the first ALT allele frequency\">").append("\n");
		header.append("##INFO=<ID=AN,Number=1,Type=Float,Description=\"Total number of alleles in called genotypes\">").append("\n");
		header.append("##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">").append("\n");
		header.append("##FORMAT=<ID=PL,Number=1,Type=Integer,Description=\"List of Phred-scaled genotype likelihoods\">").append("\n");
		header.append("##FORMAT=<ID=GQ,Number=1,Type=Integer,Description=\"Genotype Quality\">").append("\n");
		header.append("#CHROM").append("\t")
		.append("POS").append("\t")
		.append("ID").append("\t")
		.append("REF").append("\t")
		.append("ALT").append("\t")
		.append("QUAL").append("\t")
		.append("FILTER").append("\t")
		.append("INFO").append("\t")
		.append("FORMAT").append("\t")
		.append(sampleName);
		
		return header.toString();
	}

	
	

	/**
	 * Reads NCBI properties, and falls back to the NCBI_CONFIG property file when they come back
	 * null or empty or the call throws. It then parses the analysis method's category map into an
	 * ordered map and builds the same NCBI and dbNSFP detail objects as the helpers below. Its
	 * only return is null.
	 */
	private PhasedAnnotationTask MakePhasedAnnotationTask(Locus[] loci,int AnnBuckets) {
		String jobFolderPath = snppetParameters.getJobFolderPath();
		// The dbNSFP folder is resolved two directories above the job folder.
		String dbSNFPDBPath = Paths.get(jobFolderPath).getParent().getParent().toAbsolutePath().toString() + "/dbNSFP2.0b3";
		MakedbSNFPAnnotationDetails();


		ISureCallDataFile sureCallDataFile = snppetParameters.getJobArguements().getSureCallDataFile();
		Properties analysisMethodParams = sureCallDataFile.getAnalysisMethod().getParamMap();
		SureCallRulesFactory[] surecallRulesFactorys = new SureCallRulesFactory[1];
		Properties[] resourcePropertyList = new Properties[1];
		List<String> outputFileNameList = new ArrayList<String>();
		ArrayList<AbstractSureCallDataFile> resultFileDataList;

		resultFileDataList = sureCallDataFile.getDataList();

		Properties configProps = new Properties();

		try {
			 Properties props = MutationJobUtil.getNCBIPropertiesFromS3();
			 if(props  == null || props.isEmpty()){
				 PropertyFileReaderWriter.readFile("NCBI_CONFIG") ;
			 }
		} catch (Exception e1) {
			 PropertyFileReaderWriter.readFile("NCBI_CONFIG") ;
		}
			
			String catagoryNameAndAttributeListMapString = analysisMethodParams.getProperty(IParameters.CATAGORY_NAME_AND_ATTRIBUTE_LIST_MAP_STRING);
		
			
			Object trackAnnotationsFlag = analysisMethodParams.get(IParameters.TRACK_BASED_ANNOTATIONS_FLAG);

			// Each data file repeats the same check. When TRACK_BASED_ANNOTATIONS_FLAG parses to
			// true, the analysis params go into the single slot 0, and parse errors are ignored.
			for (int i = 0; i < resultFileDataList.size(); i++) {

				try {
					if (trackAnnotationsFlag != null) {
						String trackAnnotationsFlagText = trackAnnotationsFlag.toString();
						boolean addTrackToOutput = false;
						addTrackToOutput = Boolean.valueOf(trackAnnotationsFlagText);
						if (addTrackToOutput) {
							resourcePropertyList[0] = analysisMethodParams;
						}
					}
				} catch (Exception e) {
				}
			}

			Map<String, List<String>> resourceCategoryNameAndAttributeListMap1 = new HashMap<>();
			LinkedHashMap<String, List<String>> resourceCategoryNameAndAttributeListListMap = new LinkedHashMap<String, List<String>>();

			if (catagoryNameAndAttributeListMapString != null && !catagoryNameAndAttributeListMapString.trim().isEmpty()) {
				Map<?, ?> categoryNameAndattrListPropertyString = PipelineUtil
						.convertStringToMap(catagoryNameAndAttributeListMapString);
				// The LinkedHashMap keeps the order in which the converted map yields the
				// categories, and each value becomes an attribute list.
				for (Map.Entry<?, ?> eachEntry : categoryNameAndattrListPropertyString.entrySet()) {
					String catName = (String) eachEntry.getKey();
					String attrString = (String) eachEntry.getValue();
					List<String> listOfAttr = PipelineUtil.convertStringToList(attrString);
					// keeps the order of the categories
					resourceCategoryNameAndAttributeListListMap.put(catName, listOfAttr);
				}
			}

			// result.vcf inside the job folder is placed first in the output names.
			outputFileNameList.add(0,new File(jobFolderPath).getAbsolutePath()+File.separator+"result.vcf");
			this.makeNCBIdetails();
			AnnotatorFactory.getInstance();
	
			return null;
			


	}
	

	
	
	

	/**
	 * Fixed INFO ids and descriptions for the NCBI annotation fields (PubMed, clinical
	 * significance, allele origin, global MAF, HGVS, pValue).
	 */
	private NCBIAnnotationDetails makeNCBIdetails() {
		NCBIAnnotationDetails annotDetails = new NCBIAnnotationDetails();
		annotDetails.setPubmedInfoName("PUBMED_CITATIONS");
		annotDetails.setPubmedInfoDescription("Citations in Pubmed");
		annotDetails.setClinicalSignificanceInfoName("CLINICAL_SIGNIFICANCE");
		annotDetails.setClinicalSignificanceInfoDescription("Clinical Significance in NCBI");
		annotDetails.setAlleleOriginInfoName("ALLELE_ORIGIN");
		annotDetails.setAlleleOriginInfoDescription("Allele Origin in NCBI");
		annotDetails.setGmafInfoName("GLOBAL_MAF");
		annotDetails.setGmafInfoDescription("Global Minor Allele  freq. NCBI");
		annotDetails.setHgvsInfoName("HGVS");
		annotDetails.setHgvsInfoDescription("HGVS genomic ID, HGVS coding DNA ID and HGVS protein IDs");
		annotDetails.setPvalInfoName("pValue");
		annotDetails.setPvalInfoDescription("pValue");
		return annotDetails;
	}

	/**
	 * Maps each dbNSFP column name to the description used for its header line.
	 */
	private HashMap<String, String> MakedbSNFPAnnotationDetails() {
		HashMap<String, String> dbNSFPdetails = new HashMap<>();
		dbNSFPdetails.put("Ensembl_transcriptid", "Ensembl transcript ids (separated by \',')");
		dbNSFPdetails.put("Uniprot_acc", "Uniprot accession number. (separated by \',')");
		dbNSFPdetails.put("Interpro_domain", " domain or conserved site on which the variant locates. Domain annotations come from Interpro database. The number in the brackets following a specific domain is the count of times Interpro assigns the variant position to that domain, typically coming from different predicting databases. Multiple entries. (separated by \',')");
		dbNSFPdetails.put("SIFT_score", "SIFT score, If a score is smaller than 0.05 the corresponding NS is predicted as \'D(amaging)\' otherwise it is predicted as \'T(olerated)\'");
		dbNSFPdetails.put("Polyphen2_HVAR_pred", "Polyphen2 prediction based on HumVar, \'D\' (\'probably damaging\'), \'P\' (\'possibly damaging\') and \'B\' (\'benign\') (separated by \',')");
		dbNSFPdetails.put("GERP++_NR", "GERP++ neutral rate");
		dbNSFPdetails.put("GERP++_RS", "GERP++ RS score, the larger the score, the more conserved the site.");
		dbNSFPdetails.put("29way_logOdds", "SiPhy score based on 29 mammals genomes. The larger the score, the more conserved the site.");
		dbNSFPdetails.put("1000Gp1_AF", "Alternative allele frequency in the whole 1000Gp1 data.");
		dbNSFPdetails.put("1000Gp1_AFR_AF", "Alternative allele frequency in the 1000Gp1 African descendent samples.");
		dbNSFPdetails.put("1000Gp1_EUR_AF", "Alternative allele frequency in the 1000Gp1 European descendent samples.");
		dbNSFPdetails.put("1000Gp1_AMR_AF", "Alternative allele frequency in the 1000Gp1 American descendent samples.");
		dbNSFPdetails.put("1000Gp1_ASN_AF", "Alternative allele frequency in the 1000Gp1 Asian descendent samples.");
		dbNSFPdetails.put("ESP5400_AA_AF", "Alternative allele frequency in the Afrian American samples of the NHLBI GO Exome Sequencing Project (ESP5400 data set).");
		dbNSFPdetails.put("ESP5400_EA_AF", "Alternative allele frequency in the European American samples of the NHLBI GO Exome Sequencing Project (ESP5400 data set).");
		return dbNSFPdetails;
	}
	
	/**
	 * Builds read filters for the first data file: a minimum read value of 24 and a minimum
	 * quality parsed from MIN_QUALITY_FOR_READ, where a missing or non-numeric value throws
	 * NumberFormatException. FIX_MATES_FLAG is false when missing, and there is one sample paired
	 * with an empty read group.
	 */
	public static ReadFilterParams MakeReadFilterParams(SureCallJobArguements sureCallJobArguments){
		
		ISureCallDataFile dataFile = sureCallJobArguments.getJobArguements().getSureCallDataFile();
		AbstractSureCallDataFile db = (AbstractSureCallDataFile) dataFile.getDataList().get(0);
		HashMap<String, String> props = dataFile.getAnalysisMethod().getParamHashMap();
	
	
		int minRead = 24;
		int minq = Integer.parseInt(props.get("MIN_QUALITY_FOR_READ"));
		boolean fixMates = Boolean.parseBoolean(props.get("FIX_MATES_FLAG"));

		String sampleName = db.getSampleInfo().getSampleName();
		if(sampleName == null) sampleName = "";

		List<String> samples = new ArrayList<>();
		List<String> readGroups = new ArrayList<>();
		readGroups.add(""); samples.add(sampleName);
		ReadFilterParams readFilter = new ReadFilterParams(minRead, minq, fixMates, samples, readGroups);
		
		return readFilter;
		
	}
	
	/**
	 * Fixed assembly settings (minimum mer 3, pruning level 8); the argument is not read.
	 */
	public static AssembleParams MakeAssembleParams(SureCallJobArguements sureCallJobArguments){
		AssembleParams params = new AssembleParams();
		params.setMinAllowedMer(3);
		params.setPruningLevel(8);
		
		return params;
	}

	public static void main(String[] args) {
		
	
	}

	/**
	 * Parses the BED targets into sorted loci and attaches known variants. Leading lines that are
	 * empty, start with '#' or contain "browser" or "track" are skipped; at least one data line
	 * must follow, or ln becomes null and the check throws NullPointerException. Lines with 3, 5,
	 * 6 or more columns use the chromosome index, 4-column lines use the constructor without it,
	 * and 1 or 2 columns throw "invalid bed file".
	 */
	@Override
	public Locus[] getAssignedCoords(String targets) throws IOException{
		List<Locus> locIx = new ArrayList<>();
		orphanEntries = new ArrayList<>();
		
		
		
		int bedStart = 0;
		try (BufferedReader br = new BufferedReader(new FileReader(targets))) {
			String ln = br.readLine();

			while (ln.isEmpty() || ln.startsWith("#") || ln.trim().isEmpty() || ln.contains("browser")
					|| ln.contains("track")) {
				ln = br.readLine();

			}

			String s = null;

			// chromosome index of the first target
			String[] ROI = ln.split("\t");
			bedStart = Utils.ChrAsInt(ROI[0]);

			while ((s = ln) != null) {

				// Blank lines inside the data are skipped here, unlike in getAnnotatedCoords.
				if (s.trim().isEmpty()) {
					ln = br.readLine();
					continue;
				}
				String[] arr = s.split("\t");
				int chrIx = Utils.ChrAsInt(arr[0]);
				Locus loc = null;
				switch (arr.length) {
				case 6:
					String str = (arr[5].trim());
					if (str.equalsIgnoreCase("+")) {
						
					}
					loc = new Locus(arr[0], chrIx, Integer.parseInt(arr[1]), Integer.parseInt(arr[2]));
					ln = br.readLine();
					break;

				case 4:
					loc = new Locus(arr[0], Integer.parseInt(arr[1]), Integer.parseInt(arr[2]));
					
					ln = br.readLine();
					while((arr.length < 3) && ln != null){
					
						arr = ln.split("\t");
						ln = br.readLine();
					}
					break;

				case 5:
				case 3:
					loc = new Locus(arr[0], chrIx, Integer.parseInt(arr[1]), Integer.parseInt(arr[2]));
					ln = br.readLine();
					break;

				default:

					if (arr.length > 6) {
						String str2 = (arr[5].trim());
						if (str2.equalsIgnoreCase("+")) {
							
						}
						loc = new Locus(arr[0], chrIx, Integer.parseInt(arr[1]), Integer.parseInt(arr[2]));
						ln = br.readLine();

					} else
						throw new IOException("invalid bed file");
				}

				locIx.add(loc);

			}

		}
		
		Collections.sort(locIx);
		Locus last = locIx.get(locIx.size()-1);
		// Adds a one-base locus right after the last locus's stop on its chromosome; for example,
		// a last locus chr2 100-200 adds chr2 200-201. applyKnowVariant never assigns entries to
		// the final array element.
		Locus locus = new Locus(last.getChr(), last.getChrIndex(), last.getStop(), last.getStop()+1);
		locIx.add(locus);
		Collections.sort(locIx);
		Locus[] intervals = locIx.toArray(new Locus[0]);
		applyKnowVariant(intervals);
		return intervals;
	}
	
	/**
	 * Places each known entry in the first interval that holds it, scanning every interval but the
	 * last. It iterates a copy so that removing the entry from knownEntries is safe mid-loop.
	 * Whatever is left becomes orphanEntries, which is the same list object as knownEntries
	 * afterwards.
	 */
	@Override
	public   void applyKnowVariant(Locus[] intervals) {
		
		
		List<KnownVariantEntry> knownEntries2 = new ArrayList<KnownVariantEntry>(knownEntries);
		int sizeK = knownEntries2.size();
		for(int x=0;x<sizeK;x++) {
				KnownVariantEntry knownEntry = knownEntries2.get(x);
					for(int i=0;i<intervals.length-1;i++) {
						Locus interval = intervals[i];
						//skip intervals that do not hold the entry
						if(Utils.ChrAsInt(knownEntry.getChr())!= interval.getChrIndex()
								||(isBeforeInterval(interval.getChrIndex(),interval.getStart(), knownEntry)&&
								(!knownEntry.getType().equalsIgnoreCase("Deletion")
										||isBeforeInterval(interval.getChrIndex(),interval.getStart()-1, knownEntry)))
								||(isAfterInterval(interval.getChrIndex(),interval.getStop(),knownEntry)))continue;
						// Offsets are relative to the interval start and clipped to it. For
						// interval 100-200, an entry at 150-150 gives st=50 and stp=50, which is
						// widened to 51 so the range is never empty.
						int st = Math.max(knownEntry.getStart(), interval.getStart())-interval.getStart();
						int stp= Math.min(knownEntry.getStop(), interval.getStop()) - interval.getStart();
						if(st==stp){
							stp+=1;
						}
						
						interval.addKnownEntry(new int[]{st,stp},knownEntry);
						knownEntries.remove(knownEntry);
						break;
							
						
					}
				

			}
		
		
		orphanEntries =  this.knownEntries;
					
	}
	
	/*
	 * recursive binary search for the locus holding the known entry
	 */
	private int binarySearchKnoenEntryInLocus(int begin, int end, KnownVariantEntry knownEntry, List<Locus> ranges2){
		
		if(end>ranges2.size())end=ranges2.size();
		
		if (begin<=end) {

			int mid = (begin+end)/2;
			Locus range = ranges2.get(mid);
			if (isBeforeInterval(range.getChrIndex(), range.getStart(), knownEntry)) 
				end = mid-1; 
			else if (isAfterInterval(range.getChrIndex(),range.getStop(),knownEntry))
				begin = mid+1; 
			else return mid;
			return binarySearchKnoenEntryInLocus(begin, end, knownEntry,ranges2);
		}
		 return -1;
	}

	/**
	 * Single-pass merge of the BED lines with knownEntries, which must be sorted by chromosome
	 * then start. It needs at least one known entry, because get(0) on an empty list throws. Only
	 * 3, 4, 6 or more columns are accepted, so a 5-column or blank line throws "invalid bed file".
	 */
	@Override
	public Locus[] getAnnotatedCoords(String targets) throws IOException {
	
		List<Locus> locIx = new ArrayList<>();
		orphanEntries = new ArrayList<>();
		KnownVariantEntry curKnown = knownEntries.get(0);
		int bedStart = 0;
		try (BufferedReader br = new BufferedReader(new FileReader(targets))) {
			String ln = br.readLine();

			while (ln.isEmpty() || ln.startsWith("#") || ln.trim().isEmpty() || ln.contains("browser")
					|| ln.contains("track")) {
				ln = br.readLine();

			}

			String s = null;

			// chromosome index of the first target
			String[] ROI = ln.split("\t");
			bedStart = Utils.ChrAsInt(ROI[0]);

			while ((s = ln) != null) {

				String[] arr = s.split("\t");
				Locus loc = null;
				switch (arr.length) {
				case 6:
					String str = (arr[5].trim());
					if (str.equalsIgnoreCase("+")) {
						
					}
					loc = new Locus(arr[0], Utils.ChrAsInt(arr[0]), Integer.parseInt(arr[1]), Integer.parseInt(arr[2]));
					ln = br.readLine();
					break;

				case 4:
					loc = new Locus(arr[0], Integer.parseInt(arr[1]), Integer.parseInt(arr[2]));
					
					ln = br.readLine();
					while((arr.length < 3) && ln != null){
					
						arr = ln.split("\t");
						ln = br.readLine();
					}
					break;

				case 3:
					loc = new Locus(arr[0], Utils.ChrAsInt(arr[0]), Integer.parseInt(arr[1]), Integer.parseInt(arr[2]));
					ln = br.readLine();
					break;

				default:

					if (arr.length > 6) {
						String str2 = (arr[5].trim());
						if (str2.equalsIgnoreCase("+")) {
							
						}
						loc = new Locus(arr[0], Utils.ChrAsInt(arr[0]), Integer.parseInt(arr[1]), Integer.parseInt(arr[2]));
						ln = br.readLine();

					} else
						throw new IOException("invalid bed file");
				}

				//known entries ahead of this locus become orphans
				while(!knownEntries.isEmpty() && isBeforeInterval(loc.getChrIndex(), loc.getStart(), knownEntries.get(0)))
					orphanEntries.add(knownEntries.remove(0));
				loc = setContainedEntries(loc);

				locIx.add(loc);

			}

		}catch(FileNotFoundException e){
			e.printStackTrace();
			throw e;
		} catch(IOException e1){
			e1.printStackTrace();
			throw e1;
		} catch(Exception e3){
			e3.printStackTrace();
			throw e3;
		}
		
		Collections.sort(locIx);
		Locus[] loci = locIx.toArray(new Locus[0]);
		return loci;
	}
	
	/*
	 * if the locus intersects set KnownVariants else next
	 */
	private Locus setContainedEntries(Locus locus){
		
		KnownVariantEntry knownEntry = null;
		
		while(!knownEntries.isEmpty()){
			knownEntry = knownEntries.get(0);
			if(Utils.ChrAsInt(knownEntry.getChr()) > locus.getChrIndex() || knownEntry.getStart() > locus.getStop()){
				break;
			}
			if(knownEntry.getStart()<locus.getStart()||knownEntry.getStart()>=locus.getStop()){
				// not inside this locus
				break;
			}else{
				int st = Math.max(knownEntry.getStart(), locus.getStart())-locus.getStart();
				int stp= Math.min(knownEntry.getStop(), locus.getStop()) - locus.getStart();
				locus.addKnownEntry(new int[]{st,stp},knownEntry);
				if(knownEntry.getStop()<locus.getStop()){
					knownEntries.remove(knownEntry);
				}else{
					// reaches past this locus, kept for the next one
					break;
				}
			}
			
		}
		
		return locus;
	}
	
	/**
	 * True when the entry is on an earlier chromosome, or on the same chromosome and starts
	 * before curPos.
	 */
	private   boolean isBeforeInterval(int chrIndex,int curPos, KnownVariantEntry knownEntry) {
		if(Utils.ChrAsInt(knownEntry.getChr()) < chrIndex)return true;
		if(Utils.ChrAsInt(knownEntry.getChr()) > chrIndex)return false;
		 if(knownEntry.getStart()<curPos)return true;
		 return false;
	}
	
	/**
	 * True when the entry is on a later chromosome, starts after curPos, or has a ref longer than
	 * one base reaching past curPos. Example with curPos 200: start 199 with ref ACG gives
	 * 199+3=202, which is greater than 200, so a multi-base entry counts as inside only when start
	 * plus ref length is at most curPos.
	 */
	private   boolean isAfterInterval(int chrIndex,int curPos, KnownVariantEntry knownEntry) {
		int kChr = Utils.ChrAsInt(knownEntry.getChr());
		if(kChr > chrIndex)
			return true;
		else if(kChr < chrIndex)
			return false;
	
		
		if(knownEntry.getStart()>curPos) return true;
		else if((knownEntry.getRef().length()>1))
			if(((knownEntry.getStart()+knownEntry.getRef().length())>curPos))
				return true;
	
		return false;
		
	
	}

	/**
	 * Only replaces the parameters; known entries, hasKnowns and the known-site output path are
	 * left as they were.
	 */
	@Override
	public void setParameters(SureCallJobArguements arguements) throws Exception {
		this.snppetParameters = arguements;
		
	}
	
	
}
