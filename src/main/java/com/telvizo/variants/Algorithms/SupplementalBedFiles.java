/*
 * Builds extra BED files from a BAM header and a target or amplicon BED, choosing the work by the
 * assay string. For "ASSAY_SURESELECT" it reads the covered BED, pads every interval by
 * region_padding and again by twice that, merges overlaps and writes two padded BEDs. For
 * "ASSAY_HALO" it turns each amplicon into the regions reads can reach and writes a sequencable
 * BED. PreProcess must run before Process, since it derives the output paths and loads the BAM
 * header that every IntervalList here is built on. setJobArgs must be called before Process,
 * because writing reads a job property.
 */
package com.telvizo.variants.Algorithms;

import com.telvizo.genepanel.utility.GenePanelUtility;
import com.telvizo.genepanel.utility.GenomeBuild;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.surecall.SamBamUtil;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.variants.Algorithms.params.IParams;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.FormatUtil;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SupplementalBedFiles implements Algorithm {
	
	private SureCallJobArguements jobArgs;
	private String coveredBed = "";
	private String ampliconBed= "";
	private String bamFile = ""; 
	private String assay = "";
	/**
	 * Set by PreProcess; its sequence dictionary decides which chromosomes are kept in every
	 * interval list built here.
	 */
	private SAMFileHeader header = null;
	/**
	 * Filled by Process before padIntervals reads it.
	 */
	private IntervalList coveredIntv= null;
	private int designReadLen = 100;
	private int region_padding = 0;
	private String sequencableBed = "";
	private String coveredPaddedBed = "";
	private String coveredPaddedBed2 = "";
	private String genomeBuild;
	
	/**
	 * Sets the global build through GenomeBuild.setBuild and keeps genomeBuild for the chromosome
	 * length lookups in padIntervals; output paths stay empty until PreProcess derives them.
	 */
	public SupplementalBedFiles(String coveredBed, String ampliconBed, String bamFile, int designReadLen, String assay, int region_padding, String cytobandFilePath, String genomeBuild){
		this.coveredBed = coveredBed;
		this.ampliconBed = ampliconBed;
		this.bamFile = bamFile;
		this.designReadLen = designReadLen;
		this.assay = assay;
		this.region_padding = region_padding;
		this.genomeBuild=genomeBuild;
		GenomeBuild.setBuild(genomeBuild);
	}
	
	/**
	 * Returns false when an input path is null or the outputs for this assay already exist, and
	 * true only after the BAM header is loaded.
	 */
	@Override
	public boolean PreProcess() {
		
				// no BAM file, Amplicons and Target bed file then return false
				if(bamFile == null || ampliconBed == null || coveredBed == null)
					return false;
				
				// If covered padded bed file and covered padded bed2 file both exist then return false
				if(assay.equals("ASSAY_SURESELECT")){
				// The case-insensitive regex rewrites every match, e.g. "s_Covered_Extended.bed"
				// with padding 100 becomes "s_covered_extended_padded_100.bed" and
				// "s_covered_extended_padded2_100.bed".
				if(coveredBed.toLowerCase().endsWith("covered_extended.bed")){
					coveredPaddedBed = coveredBed.replaceAll("(?i)covered_Extended\\.", "covered_extended_padded_"+region_padding+".");
					coveredPaddedBed2 = coveredBed.replaceAll("(?i)covered_Extended\\.", "covered_extended_padded2_"+region_padding+".");
				}
				else{
					// For example, "x_Covered.bed" with padding 50 gives "x_covered_padded_50.bed"
					// and "x_covered_padded2_50.bed"; the second name carries region_padding
					// although that file is padded by twice it.
					coveredPaddedBed = coveredBed.replaceAll("(?i)covered\\.", "covered_padded_"+region_padding+".");
					coveredPaddedBed2 = coveredBed.replaceAll("(?i)covered\\.", "covered_padded2_"+region_padding+".");
				}
				// Both files must exist to skip; if only one exists, both are written again.
				if(new File(coveredPaddedBed).exists() && new File(coveredPaddedBed2).exists()){
					return false;
				}
				}
				
				// If sequencable bed exists then return false
				if(assay.equals("ASSAY_HALO")){
					// For example, "run_Amplicons.bed" becomes "run_sequencable.bed"; a non-null
					// stream reader is taken to mean that file is already present.
					sequencableBed = ampliconBed.replaceAll("(?i)amplicons\\.", "sequencable.");
					if(SamBamUtil.getStreamReader(sequencableBed) != null){
						return false;
					}
				}
		
				// Only the header is needed, so the reader is closed at once; a failed close makes
				// PreProcess return false.
				SamReader inputReader = GenePanelUtility.getSamReaderFactory(ValidationStringency.LENIENT, false).open(SamInputResource.of(SamBamUtil.getStreamReader(bamFile)));
				this.header= inputReader.getFileHeader(); 
	            try {
					inputReader.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
		
		return true;
	}

	@Override
	public boolean Process() throws Exception {
		
		if(assay.equals("ASSAY_SURESELECT")){
			
		if(region_padding != 0)
			ConsoleWriter.writeToFile(true,Messages.getMessage(152047));
		
		coveredIntv = this.extractIntervalList(coveredBed);
		// padIntervals reads coveredIntv, so extraction must come first; getUniqueIntervals(false)
		// merges overlapping intervals without joining their names.
		IntervalList paddedIntervalList = padIntervals(region_padding);
		List<Interval> coveredinterval = paddedIntervalList.getUniqueIntervals(false);
		// printBedFiles may move the file into the job folder, so the field is replaced with the
		// path actually written.
		coveredPaddedBed = printBedFiles(coveredPaddedBed, coveredinterval);
		
		// With region_padding 100, each interval here is widened by 200 on both sides before
		// merging.
		paddedIntervalList = padIntervals(2 * region_padding);
		coveredinterval.clear();
		coveredinterval = paddedIntervalList.getUniqueIntervals(false);
		coveredPaddedBed2 = printBedFiles(coveredPaddedBed2, coveredinterval);
		
		System.out.println("Generated padded bed files");
		
		if(region_padding != 0)
			ConsoleWriter.writeToFile(true,Messages.getMessage(152048));
		} 
		
		if(assay.equals("ASSAY_HALO")){
			ConsoleWriter.writeToFile(true,Messages.getMessage(152165));
			List<Interval> sequencableIntervals = sequencableRegions();
			// A null result means reading the amplicon file failed, including lines with fewer
			// than four columns.
			if(sequencableIntervals == null)
				throw new IOException("Could not read amplicon file " + ampliconBed);
			sequencableBed = printBedFiles(sequencableBed, sequencableIntervals);
			ConsoleWriter.writeToFile(true,Messages.getMessage(152166));
			
			System.out.println("Generated sequencable bed files");
		}
	
		return true;
	}

	/**
	 * Writes one line per interval as chromosome, start, end+1 and name, turning the inclusive end
	 * back into BED's exclusive end; chr1 100-199 named "a" becomes "chr1\t100\t200\ta". Returns
	 * the path used.
	 */
	private String printBedFiles(String outFileName, List<Interval> intervals) {
		
		Boolean writeToInputFolder = (Boolean)jobArgs.getJobArguements().getJobProperties().get("WRITE_TO_INPUT_LOCATION");
		// An absent WRITE_TO_INPUT_LOCATION property means the file goes next to its input.
		writeToInputFolder = writeToInputFolder == null ? true : writeToInputFolder;
		
		// Keeps only the file name and puts it in the job folder.
		if( !writeToInputFolder ) {
			String fname  = new File(outFileName).getName();
			String fPath = new File(jobArgs.getJobFolderPath(), fname).getAbsolutePath();
			System.out.println("Write file path changed from " + outFileName + " to " +  fPath);
			outFileName = fPath;
		}
		
		// Write errors are printed and swallowed, and the path is still returned.
		try (PrintWriter out = new PrintWriter(new FileWriter(outFileName))) {
			  for(Interval intv : intervals)
				 out.println(intv.getSequence()+"\t"+intv.getStart()+"\t"+(intv.getEnd()+1)+"\t"+intv.getName());
        out.close();
		  }
		  catch(IOException e)
          {
			  e.printStackTrace();
          }
		
		return outFileName;
	}
	
	
	/**
	 * Reads amplicon lines starting with "chr" and merges the result. With designReadLen 150,
	 * amplicon chr1 1000-1500 (length 500 > 300) gives windows 1000-1149 and 1350-1499; chr1
	 * 1000-1250 (length 250) is kept whole as 1000-1249.
	 */
	private List<Interval> sequencableRegions(){
		
		List<Interval> unique = null;
        IntervalList sequencableRegions = new IntervalList(this.header);

        FormatUtil fu = new FormatUtil();
        SAMSequenceDictionary dict = sequencableRegions.getHeader().getSequenceDictionary();

        String line;
        String[] fields;
        String chr, name;
        int start, stop;
        Interval minusInt, plusInt;
        BufferedReader br  =  null;
        Interval intv = null;
		
			try {
				br= SamBamUtil.getReader(ampliconBed);
				while ((line = br.readLine()) != null){
					if(line.trim().length() == 0 || !line.startsWith("chr")) continue;

                    fields = line.split("\t");
                    chr = fields[0];
                    start = fu.parseInt(fields[1]);
                    stop = fu.parseInt(fields[2]);
                    // fields[3] must exist; a missing name column throws, the broad catch ends the
                    // read and the method returns null.
                    name = fields[3].isEmpty() ? "" : fields[3];
                    
                    // Amplicons on chromosomes missing from the header fail this test and are
                    // dropped by the check below.
                    if( dict.getSequence(chr) != null && (stop - start) <= 2*designReadLen) {
                    	// If an amplicon is at most twice the read length then take the whole amplicon as sequencable.
                    	intv = new Interval(chr, start, stop-1, false, name);
                    	sequencableRegions.add(intv);
                    	continue;
                    }
                    minusInt = new Interval(chr, start, start + designReadLen - 1, false, name);
                    plusInt  = new Interval(chr, stop - designReadLen,  stop - 1,  false, name);

					if (dict.getSequence(chr) == null) {
						System.out.println("Ignoring interval for unknown reference: "
								+ minusInt);
						continue;
					}
                    
					sequencableRegions.add(minusInt);
					sequencableRegions.add(plusInt);
				}
				
				// unique() sorts the list and merges overlapping windows from neighbouring
				// amplicons.
				sequencableRegions.unique();
				unique = sequencableRegions.getUniqueIntervals();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return unique;
			} catch (Exception e) {
				e.printStackTrace();	
			} finally {
				try {
					// br is null if opening failed; the resulting exception is swallowed by the
					// empty catch.
					br.close();
				} catch (Exception e) {
				}
			}
        
        return unique;
	}

	/**
	 * Pads each covered interval by padding on both sides, clamped to the chromosome. Overlaps are not
	 * merged here; the caller merges them through getUniqueIntervals.
	 */
	private IntervalList padIntervals(int padding){
		
		IntervalList paddedIntervalList = new IntervalList(this.header);
        // Caches the chromosome length per name so GenomeBuild is asked once per chromosome.
        HashMap<String,Integer> chromMaxEnd = new HashMap<String,Integer>();
		
		Iterator<Interval> itr = this.coveredIntv.iterator();
		while(itr.hasNext()){
			Interval intv = itr.next();
			Interval paddedInterval = intv.pad(padding,padding);
			String chrom = paddedInterval.getSequence();
            int maxPos = (chromMaxEnd.get(chrom) == null) ? getChromMaxEnd(chrom, chromMaxEnd) : chromMaxEnd.get(chrom);
            int start = paddedInterval.getStart();
            int stop = paddedInterval.getEnd();
            
            //Make sure start and stop postiion in the padding adjusted region lies in the chromosome
            start = start < 0 ? 0 : start;
            // An end beyond the chromosome becomes maxPos-3, e.g. maxPos 1000 and padded end 1050
            // give 997; when maxPos is -1 the end is left as padded.
            stop = (maxPos != -1 && stop > maxPos) ? maxPos-3 : stop;
			
			paddedIntervalList.add(new Interval(chrom, start, stop, paddedInterval.isNegativeStrand(), paddedInterval.getName()));
		}
		return paddedIntervalList;
	}
	
	/**
	 * Looks up the length for the stored build and caches it; padIntervals treats a result of -1
	 * as no known length.
	 */
	private int getChromMaxEnd(String chrom, HashMap<String,Integer> chromMaxEnd) {
        int maxPos = -1;
        maxPos = GenomeBuild.getChrMaxStop(chrom, genomeBuild);
        chromMaxEnd.put(chrom, maxPos);
        return maxPos;
    }
	

	/**
	 * Skips blank lines and lines not starting with "chr", drops chromosomes missing from the
	 * header and makes the end inclusive, so "chr2\t500\t600" becomes chr2 500-599 with an empty
	 * name. Any read or parse failure becomes an IllegalStateException.
	 */
	private IntervalList extractIntervalList(String bedFile) {

		IntervalList intervallist = new IntervalList(this.header);
		String line;
		String[] fields;
		String chr;
		int start, stop;
		BufferedReader br = null;
		Interval intv = null;
		FormatUtil fu = new FormatUtil();
		SAMSequenceDictionary dict = intervallist.getHeader()
				.getSequenceDictionary();

		try {
			br = SamBamUtil.getReader(bedFile);
			while ((line = br.readLine()) != null) {
				if (line.trim().length() == 0 || !line.startsWith("chr"))
					continue;

				fields = line.split("\t");
				chr = fields[0];
				start = fu.parseInt(fields[1]);
				stop = fu.parseInt(fields[2]) - 1; // The -1 is to make it
													// compatible with picard
													// API
				intv = new Interval(chr, start, stop, false, "");
				if (dict.getSequence(chr) == null) {
					System.out
							.println("Ignoring interval for unknown reference: "
									+ intv);
					continue;
				}
				intervallist.add(intv);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new IllegalStateException("Could not read BED file " + bedFile, e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Could not read BED file " + bedFile, e);
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}

		// Sorts by the order of the header's sequence dictionary.
		intervallist.sort();
		return intervallist;
	}


	@Override
	public void setParameters(IParams params) throws Exception {
	}

	@Override
	public IParams getParameters() {
		
		return null;
	}

	@Override
	public String getAlgoName() {
		
		return null;
	}

	@Override
	public HashMap getOutputInfo() {
		
		return null;
	}

	@Override
	public Object GetOutPut() {
		
		return null;
	}
	
	

	public String getSequencableBed() {
		return sequencableBed;
	}

	public void setSequencableBed(String sequencableBed) {
		this.sequencableBed = sequencableBed;
	}

	/**
	 * After Process this may point into the job folder rather than beside the covered BED.
	 */
	public String getCoveredPaddedBed() {
		return coveredPaddedBed;
	}

	public void setCoveredPaddedBed(String coveredPaddedBed) {
		this.coveredPaddedBed = coveredPaddedBed;
	}

	public String getCoveredPaddedBed2() {
		return coveredPaddedBed2;
	}

	public void setCoveredPaddedBed2(String coveredPaddedBed2) {
		this.coveredPaddedBed2 = coveredPaddedBed2;
	}
	
	public SureCallJobArguements getJobArgs() {
		return jobArgs;
	}

	public void setJobArgs(SureCallJobArguements jobArgs) {
		this.jobArgs = jobArgs;
	}

	/**
	 * Sets fields directly instead of through the constructor, then runs Process only when
	 * PreProcess returns true.
	 */
	public static void main(String[] args) {
		String absPath = "C:\\LabProjects\\SureCall\\Data\\";
		
		SupplementalBedFiles suppBedFiles = new SupplementalBedFiles(null,null,null,0,null,0,null,null);
		
		String coveredBed = absPath+"sureselectexomev4_chr22_covered.bed";
		String ampliconBed = absPath+"04818-1383070976_Amplicons.bed";
		String bamFile = "C:\\LabProjects\\SureCall\\Data\\Trio\\L004_I003_chr22_childD20_Sorted.bam";
		
		suppBedFiles.coveredBed =coveredBed;
		suppBedFiles.ampliconBed =ampliconBed;
		suppBedFiles.bamFile =bamFile;
		suppBedFiles.designReadLen=150;
		suppBedFiles.region_padding = 100;
		suppBedFiles.assay = "ASSAY_HALO";
		try {
			if(suppBedFiles.PreProcess())
				suppBedFiles.Process();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
