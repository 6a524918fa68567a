/*
 * Decides whether duplicate removal applies to one BAM and, if so, runs it in-process. PreProcess
 * must return true before Process is called, because it is the only place that fills the output
 * and metrics paths. Files that are unsorted, already marked, or from another assay type are
 * skipped.
 */
package com.telvizo.variants.Algorithms;

import com.telvizo.genepanel.utility.GenePanelUtility;
import com.telvizo.variants.Algorithms.params.IParams;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.CloserUtil;
import picard.sam.markduplicates.MarkDuplicates;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Duplicate removal for SureSelect assays: Process runs Picard's MarkDuplicates on the sorted BAM,
 * writing the ".mdup.bam" and the job folder's "<sample>.duplicates.metrics.txt".
 */
public class RemoveDuplicates implements Algorithm {

	private String bamfile = "";
	private String assayType = "";
	private String dedupbamfile = "";
	private String metricsfile = "";
	/**
	 * Passed to MarkDuplicates; the header check in PreProcess reads with LENIENT instead.
	 */
	private ValidationStringency stringency = ValidationStringency.SILENT;
	private String jobFolder = "";
	private String sampleId = "";
	
	public RemoveDuplicates(String bamfile, String assayType, String jobFolder, String sampleId) {
		super();
		this.assayType = assayType;
		this.bamfile = bamfile;
		this.jobFolder = jobFolder;
		this.sampleId = sampleId;
	}

	/* (non-Javadoc)
	 * @see com.telvizo.variants.Algorithms.Algorithm#setParameters(com.telvizo.variants.Algorithms.params.IParams)
	 */
	@Override
	public void setParameters(IParams params) throws Exception {
	}

	/* (non-Javadoc)
	 * @see com.telvizo.variants.Algorithms.Algorithm#getParameters()
	 */
	@Override
	public IParams getParameters() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.telvizo.variants.Algorithms.Algorithm#PreProcess()
	 */
	@Override
	public boolean PreProcess() {
		// Any assay type other than this exact, case-sensitive string skips deduplication.
		if(!this.assayType.equals("ASSAY_SURESELECT"))
			return false;
		String workingDir = this.jobFolder;
		String sampleName = this.sampleId;
		File objFile = new File(bamfile);
		SamReaderFactory readerFactory = GenePanelUtility.getSamReaderFactory(ValidationStringency.LENIENT, false);
		// Only the header is read, so the reader is closed at once.
		SamReader sreader = readerFactory.open(objFile);
		SAMFileHeader sheader = sreader.getFileHeader();
		CloserUtil.close(sreader);
		
		// A MarkDuplicates program record in the header means the file was already processed.
		SAMProgramRecord objRecord = sheader.getProgramRecord("MarkDuplicates");
		if(objRecord != null) {
			return false;
		}

		// An unsorted file is refused because the arguments tell MarkDuplicates to assume sorted
		// input.
		if(sheader.getSortOrder().equals(SAMFileHeader.SortOrder.unsorted)) {
			return false;
		}

		// Only a final ".bam" (any case) is replaced; a name without it gets ".mdup.bam" appended.
		this.dedupbamfile = (new File(bamfile)).getAbsolutePath().replaceFirst("(?i)\\.bam$", "") + ".mdup.bam";
		
		// For job folder "/j" and sample "s1", this gives "/j/s1.duplicates.metrics.txt".
		this.metricsfile = workingDir+File.separator+sampleName+".duplicates.metrics.txt"; 	
		

		return true;
	}

	/* (non-Javadoc)
	 * @see com.telvizo.variants.Algorithms.Algorithm#Process()
	 */
	@Override
	public boolean Process() throws Exception {
		// instanceMain returns Picard's exit status, and only 0 counts as success.
		return new MarkDuplicates().instanceMain(buildArguments().toArray(new String[0])) == 0;
	}

	/* (non-Javadoc)
	 * @see com.telvizo.variants.Algorithms.Algorithm#getAlgoName()
	 */
	@Override
	public String getAlgoName() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.telvizo.variants.Algorithms.Algorithm#getOutputInfo()
	 */
	@Override
	public HashMap<? extends Object, ? extends Object> getOutputInfo() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.telvizo.variants.Algorithms.Algorithm#GetOutPut()
	 */
	@Override
	public Object GetOutPut() {
		return null;
	}
	
	/**
	 * Uses Picard's KEY=VALUE argument style. REMOVE_DUPLICATES=true drops duplicate reads from
	 * the output instead of only flagging them.
	 */
	private List<String> buildArguments(){
		List<String> arguments = new ArrayList<String>();
		arguments.add("INPUT=" + this.bamfile);
		arguments.add("OUTPUT="+  this.dedupbamfile);
		arguments.add("METRICS_FILE="+  this.metricsfile);
		arguments.add("VALIDATION_STRINGENCY="+ this.stringency.toString());
		arguments.add("REMOVE_DUPLICATES=true");
		arguments.add("ASSUME_SORTED=true");
		
		
		return arguments;
		
	}

	public String getDedupbamfile() {
		return dedupbamfile;
	}

	public void setDedupbamfile(String dedupbamfile) {
		this.dedupbamfile = dedupbamfile;
	}
	
	/**
	 * Runs Process only when PreProcess reports that deduplication applies.
	 */
	public static void main(String[] args) {

		
		String bamfile = "C:/AgilentProjects/SureCall/Data/Validation/L001_N001_EL_Trans_050313_SBait.bam";
		RemoveDuplicates obj = new RemoveDuplicates(bamfile, "ASSAY_SURESELECT", (new File(bamfile)).getParent(), "test");
		try {
			if(obj.PreProcess())
				obj.Process();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
