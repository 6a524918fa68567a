/*
 * Holds the settings for a variant-calling run: input BAM paths, the reference genome path, the
 * tool directory, the output path, and integer codes for assay, platform and analysis type. The
 * four-argument constructor turns the assay and platform strings into those codes and throws on
 * unknown values. setSureCallInputFile takes the first sample path from the data file's list and,
 * for trio or tumor inputs, the extra BAM paths too. isBwa reads the header of the first input BAM
 * once and keeps the result, so inputBam must be set before the first call.
 */
package com.telvizo.variants.Algorithms.params;

import com.telvizo.genepanel.utility.AbstractSingleSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.TrioSureCallDataFile;
import com.telvizo.genepanel.utility.TumorSureCallDataFile;
import com.telvizo.variants.Algorithms.Parameters;

import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.CloserUtil;
import htsjdk.samtools.util.Interval;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SNPCallerParameters extends Parameters {
	private static final long serialVersionUID = 6698750468073483330L;
	private static Logger objLogger = Logger.getLogger(SNPCallerParameters.class
			.getName());
	protected String outputName = null;
	protected String exePath = null;
	protected List<String> inputBam = null;
	/**
	 * Filled only for trio inputs (two paths) or tumor inputs (one path); otherwise it stays null.
	 */
	public String[] additionalBams = null;
	public String firstfile = "";
	protected String genomePath = null;
	protected boolean multiSample = false;
	public String samplesDotText = null;
	private AbstractSureCallDataFile sureCallInputFile = null;
	private boolean useMpileup = true;
	private boolean isBwa = false;
	/**
	 * Records that setIsbwa has already run, so the BAM header is read at most once; setBwa leaves
	 * this flag unset, so a later first call to isBwa can still change the value.
	 */
	private boolean isBwaSet = false;
	
	// param values
	protected int assayType = 0;
	protected int platform = 0;
	protected int analysisType = 0;

	public String getGenomePath() {
		return genomePath;
	}

	public void setGenomePath(String genomePath) {
		this.genomePath = genomePath;
	}

	public List<String> getInputBam() {
		return inputBam;
	}

	public void setInputBam(List<String> bam) {
		inputBam = bam;
	}

	public String getExePath() {
		// The file name is joined straight onto exePath with no separator, so exePath must already
		// end with one.
		return exePath + "AgtSeqUtils.exe";
	}

	public String getExeDir() {
		return exePath;
	}

	public void setExePath(String path) {
		exePath = path;
	}

	@Override
	public void setOutputFiles(String filename) {
		outputName = filename;
	}

	public AbstractSureCallDataFile getSureCallInputFile() {
		return sureCallInputFile;
	}

	public void setSureCallInputFile(
			AbstractSureCallDataFile sureCallInputFile) {
		this.sureCallInputFile = sureCallInputFile;
		ArrayList filelist = ((ISureCallDataFile) getSureCallInputFile()).getDataList();
		// For a single-sample file, element 0 of its own data list is cast to a single-sample
		// file, and its paths become firstfile.
		if ((Object) sureCallInputFile instanceof AbstractSingleSureCallDataFile){
			AbstractSingleSureCallDataFile sampleFile = (AbstractSingleSureCallDataFile) filelist.get(0);
			firstfile = sampleFile.getFilePaths();
		}
		if ((Object) sureCallInputFile instanceof TrioSureCallDataFile
				|| (Object) sureCallInputFile instanceof TumorSureCallDataFile) {
			multiSample = true;
			if ((Object) sureCallInputFile instanceof TrioSureCallDataFile){
				additionalBams = new String[2];
				// Trio order is reversed: list element 2 goes to slot 0 and element 1 to slot 1,
				// so the list needs at least three entries. Tumor input needs at least two.
				additionalBams[0] = ((AbstractSingleSureCallDataFile) filelist.get(2)).getFilePaths();
				additionalBams[1] = ((AbstractSingleSureCallDataFile) filelist.get(1)).getFilePaths();
			}else{
				additionalBams = new String[1];
				additionalBams[0] = ((AbstractSingleSureCallDataFile) filelist.get(1)).getFilePaths();
			}
		}
	}

	public boolean isBwa(){
		if (!isBwaSet){
			// The flag is set before the header check, so if setIsbwa throws, later calls return
			// the current isBwa without trying again.
			isBwaSet = true;
			setIsbwa();
		}
		return isBwa;
	}

	public void setBwa(boolean bwa){
		isBwa = bwa;
	}

	public SNPCallerParameters() {
	};

	public SNPCallerParameters(String algName, int analysisType, String assayType, String platform) {

		algoName = algName;
		// A negative analysis type is clamped to 0; for example, -3 becomes 0.
		if (analysisType < 0) {
			this.analysisType = 0;
		} else {
			this.analysisType = analysisType;
		}
		if (assayType == null) {
			assayType = "ASSAY_HALO";
		}
		// Matching is exact and case-sensitive, with null treated as ASSAY_HALO: HALO gives 0,
		// SURESELECT gives 1, MIXED gives 2.
		switch (assayType) {
		case "ASSAY_HALO":
			this.assayType = 0;
			break;
		case "ASSAY_SURESELECT":
			this.assayType = 1;
			break;
		case "ASSAY_MIXED":
			this.assayType = 2;
			break;
		default:
			throw new IllegalArgumentException("Unknown Assay type" + assayType);
		}
		if (platform == null) {
			platform = "ILLUMINA"; // by default ILLUMINA
		}
		// Both "ILLUMINA" and "Illumina" give 0, "Ion Torrent" gives 1 and "ION_PROTON_PLATFORM"
		// gives 2; any other spelling throws.
		switch (platform) {
		case "ILLUMINA":
			this.platform = 0;
			break;
		case "Illumina":
			this.platform = 0;
			break;
		case "Ion Torrent":
			this.platform = 1;
			break;
		case "ION_PROTON_PLATFORM":
			this.platform = 2;
			break;
		default:
			throw new IllegalArgumentException("Unknown Platform type"
					+ platform);
		}
	}

	public void SetRefGenome(String refgenomiePath) throws Exception {
			genomePath = refgenomiePath;
	}
	@Override
	public String getOutputFiles() {
		return outputName;
	}

	@Deprecated
	public int getAssayType() {
		return assayType;
	}

	public void setAssayType(int a) {
		assayType = a;
	}

	public int getPlatform() {
		return platform;
	}

	public void setPlatform(int pform) {
		platform = pform;
	}

	public int getAnalysisType() {
		return analysisType;
	}

	public void setAnalysisType(int analysis_type) {
		analysisType = analysis_type;
	}

	public List<String[]> RandomizedLocalSearch() {
		return null;
	}

	public List<String[]> BackGroundErrorModelSearch() {
		return null;
	}

	/**
	 * Returns null here; SureSNPCallerParams overrides it to write a BED file and build the
	 * commands.
	 */
	public List<String[]> GetCommands(List<Interval> amplicons, String fname) {
		return null;
	}

	// BWA aligned (but not "bwa mem") is detected from the BAM header program records
	private void  setIsbwa(){
		String head = "PN";
		// Opens the first input BAM with lenient validation and CRC checks on, and uses only its
		// header; an empty inputBam list throws here.
		SamReader reader = SamReaderFactory
				.makeDefault()
				.enable(
						SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
				.validationStringency(ValidationStringency.LENIENT)
				.open(new File(inputBam.get(0)));
		List<SAMProgramRecord> programRecords = reader.getFileHeader().getProgramRecords();
		// The reader is closed as soon as the program records are taken, before the loop runs.
		CloserUtil.close(reader);
        for(SAMProgramRecord bwapr : programRecords) {
            if(bwapr.getAttribute(head)!=null) {
                // The first program record whose PN equals bwa, ignoring case, decides the result.
                // It is true unless its CL contains " mem " with spaces on both sides: "bwa mem
                // ref.fa r.fq" gives false, "bwa aln ref.fa r.fq" gives true. If no such record is
                // found, isBwa keeps its earlier value.
                if(bwapr.getAttribute(head).equalsIgnoreCase("bwa")) {
                	isBwa = true;
            		if (bwapr.getAttribute("CL")!=null && bwapr.getAttribute("CL").contains(" mem ")){
            			isBwa = false;
            		}
            		return;
                }
            }
        }
	}

}
