package com.telvizo.variants.Algorithms.snppet;

import com.telvizo.genepanel.utility.GenePanelUtility;
import com.telvizo.variants.Algorithms.Algorithm;
import com.telvizo.variants.Algorithms.params.IParams;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.FormatUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/*
 * Map the reads to the amplicon ends, 
 * 1. report a bed file with each amplicon and the count, mean and stdev of the read lengths mapped to it.
 * 2. report the annotated bam file with reads and amplicon details info.
 */

public class MapReadstoAmplicon implements Algorithm {

	
	private String AlgoName = "MapReadstoAmplicon";
	private static Logger objLogger = Logger.getLogger(MapReadstoAmplicon.class.getName());
	private MapReadstoAmpliconsParams params;
	private SAMFileHeader header = null;
	
	/**
	 * Paired reads are attributed to an amplicon only when the mate's computed end lies within
	 * this many bases of this read's 0-based start on the same reference.
	 */
	private final int MATE_DISTANCE = 2000;
	/**
	 * SAM flag bit 0x4, segment unmapped; tested with a bitwise AND, so other flag bits do not
	 * matter.
	 */
	private final int UNALIGNED_FLAG=4;
	private final String SEP=":";
	private boolean hasAmplicon=true;
	/**
	 * countBadRecord counts records whose processing threw; such a record is skipped and not
	 * written to the output BAM.
	 */
	private int countBadRecord=0, countSingle=0,countMate=0, countAligned=0, countSingleAligned=0;

	private ArrayList<String> readGroups=null;
	private int numReadGroups=0;
	
	private Hashtable<String,String> hashReadGroupTags=new Hashtable<String,String>();
	/**
	 * Read name to the "HM" value given to the first mate of a pair, so the second mate can take
	 * the same amplicon and strand when it arrives.
	 */
	private Hashtable<String,String> hashMateProcessed=new Hashtable<String,String>();
	
	private final int ADD_TO_SAM_START=-1, ADD_TO_SAM_END=0;

	

	public MapReadstoAmplicon(IParams params){
		try {
			this.params=(MapReadstoAmpliconsParams)params;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void setParameters(IParams params) throws Exception {
		try {
			this.params=(MapReadstoAmpliconsParams)params;
			if (!this.params.getAlgoName().equalsIgnoreCase(AlgoName))
				throw new Exception("wrong parameters");
		} catch (Exception e) {
			objLogger.error("wrong parameters for Categorizer");
			throw e;
		}
	}


	@Override
	public IParams getParameters() {
		return params;
	}

	@Override
	public boolean PreProcess() {
		if (!params.getAssayType().equals("ASSAY_HALO")){
			return false;
		}
		else{
			if (!params.getInputType().equals("true")){
			}
		}
		return true;
	}

	
	@Override
	public boolean Process() throws Exception{
		//collect the read group ids from the header
		Hashtable<String,String> startTable=MakeIntervalTable(params.getDesignFileName(),params.getOffset(),0+1);
		Hashtable<String,String> endTable=MakeIntervalTable(params.getDesignFileName(),params.getOffset(),1+1);
		// Read through again to seed a [sum, sumsq, count] array of zeros for every amplicon, so a
		// later lookup by amplicon name finds an entry.
		Hashtable<String,Double[]> intervalTable=MakeIntervalTable(params.getDesignFileName());
		SamReader inputSam = GenePanelUtility.getSamReaderFactory(
				ValidationStringency.SILENT, true).open(
				new File(params.getInputFiles()));
		header=inputSam.getFileHeader();
		readGroups=new ArrayList<String>();
		String[] tmpS=header.getTextHeader().split("\n");
		for (int i=0;i<tmpS.length;i++){
			String tmpS1=tmpS[i];
			// Assumes every header line has at least three characters; a shorter line throws here
			// and aborts Process.
			String tmps2=tmpS1.substring(0,3);
			if (tmps2.equals("@RG")){
				numReadGroups++;
				String[] tmp3=tmpS[i].split("\t");
				String tmp4="";
				for (int j=0;j<tmp3.length;j++){
					String tmp31=tmp3[j];
					String tmp5=tmp31.substring(0,2);
					if (tmp5.equals("ID")){
						// Takes everything after "ID:", for example "ID:grp1" gives "grp1".
						tmp4=tmp3[j].substring(3);
						readGroups.add(tmp4);						
					}					
				}				
			}			
		}
		File outBAMFile = new File(params.getOutputBam());
		SAMFileWriter outSam = new SAMFileWriterFactory().makeBAMWriter(
				header, false, outBAMFile);
		SAMRecordIterator reads=inputSam.iterator();
		
		int currStart=-1;
		String currChr=null;
		long count=0;
		long totalcount=0;
		
		while (reads.hasNext()){
			totalcount++;			
			boolean processed=false;
			boolean read1Aligned=true;
			boolean read2Aligned=true;
			try { 
				SAMRecord r = reads.next();
				
				currChr=r.getReferenceName();
				// Shifted to 0-based so it matches the BED start coordinates used as keys.
				currStart=r.getAlignmentStart()-1;
				int end=r.getAlignmentEnd()+0;
				int start=-1;
				
				String readname=r.getReadName();
				if ((r.getFlags()&UNALIGNED_FLAG)==UNALIGNED_FLAG){
					read1Aligned=false;	
				}
				
				//mate has been processed, add to that amplicon;
				if (hashMateProcessed.containsKey(readname)){
					countMate++;
					String mappedTo=hashMateProcessed.get(readname);
					r.setAttribute("HM",mappedTo);	
					outSam.addAlignment(r);
					
					count++; //means had a mate, hence count it, regardless. 
					processed=true;
				}
				
				//singleton, now get the location, and set the tag
				if (r.getMateReferenceIndex() == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX){ //probably also need to check for the unaligned flag was set. I'm assuming that won't happen??
					countSingle++;					
					
					//read1 is aligned, set the tag accordingly, and map the read to the amplicon
					if (read1Aligned){
						countSingleAligned++;
						start=-1;
						String strand="";
						if (!r.getReadNegativeStrandFlag()){
							start=currStart;
							strand="+";
						}
						// Forward reads are keyed on their 0-based start and reverse reads on
						// their alignment end, the two ends of the amplicon.
						if (r.getReadNegativeStrandFlag()){
							start=end;
							strand="-";
						}		
						//write it to that position, see if that's the start or the end.			
						String currentAmplicon="";
						if (startTable.containsKey(currChr+SEP+start)){
							currentAmplicon=startTable.get(currChr+SEP+start);
						}
						// When a position is both an amplicon start and an amplicon end, the end
						// table wins.
						if (endTable.containsKey(currChr+SEP+start)){
							currentAmplicon=endTable.get(currChr+SEP+start);
						}
						if (!currentAmplicon.equals("")){
							r.setAttribute("HS",currentAmplicon+SEP+strand);
							outSam.addAlignment(r);
							count++;
							processed=true;
						}										
					}
					
				}
				
				//mate, need to check the strand and right end points etc.
				if (!(r.getMateReferenceIndex() == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX) && processed==false){
					countMate++;
					String alignmentStrand="";
					String mateChr1 = r.getMateReferenceName();
					int mateStart1=r.getMateAlignmentStart()-1;//this needs to be read state specific
					// Estimates the mate end from this read's length, because the mate's own CIGAR
					// is not available on this record.
					int mateEnd1=mateStart1+r.getReadLength()+0;
					
					String cigarString=r.getCigarString();
					int delta=0,delta1=0;
					// The lengths of all 'D' operators are summed into delta and all 'I'
					// operators into delta1; for example "10M12D5M" gives delta 12.
					int num=0;
					for (int j=0;j<cigarString.length();j++){
						char c=cigarString.charAt(j);
						if (Character.isDigit(c)) {
							num=num*10+(c-'0');
							continue;
						}
						if (c=='D') {
							delta+=num;
						}
						if (c=='I') {
							delta1+=num;
						}
						num=0;
					}
					mateEnd1=mateEnd1+delta-delta1;
					if (r.getMateUnmappedFlag()) {
						read2Aligned=false;
					}
					//Clean up the row duplication here
					if (mateChr1.equals(currChr) && Math.abs(mateEnd1-currStart)<MATE_DISTANCE && read1Aligned==true && read2Aligned==true){
						String insertKey1=null, insertKey2=null;
						int readNumber=0;
						// Four cases cross read 1 or read 2 with forward or reverse; the cases
						// decide which end of the fragment is taken from this read and which from
						// its mate.
						if (r.getFirstOfPairFlag()==true && (r.getReadNegativeStrandFlag()==false)){
							readNumber=1;
						}
						if (r.getFirstOfPairFlag()==true && (r.getReadNegativeStrandFlag()==true)){
							readNumber=2;
						}
						if (r.getFirstOfPairFlag()==false && (r.getReadNegativeStrandFlag()==false)){
							readNumber=3;
						}
						if (r.getFirstOfPairFlag()==false && (r.getReadNegativeStrandFlag()==true)){
							readNumber=4;
						}
						
						
						// read1 start
						switch (readNumber){
							case 1:
								insertKey1=String.valueOf(currStart);
								insertKey2=String.valueOf(mateEnd1);
								alignmentStrand="+";
								break;
							
							case 2:
								insertKey1=String.valueOf(mateStart1);
								insertKey2=String.valueOf(end);
								alignmentStrand="-";
								break;
								
							case 3:
								insertKey1=String.valueOf(currStart);
								insertKey2=String.valueOf(mateEnd1);
								alignmentStrand="-";
								break;
								
								
							case 4:
								insertKey1=String.valueOf(mateStart1);
								insertKey2=String.valueOf(end);
								alignmentStrand="+";
								break;
										
						}
						
						insertKey1=currChr+SEP+insertKey1; //note endTable[key2] returns the amplicon name
						insertKey2=currChr+SEP+insertKey2;
						
						if (startTable.containsKey(insertKey1) && endTable.containsKey(insertKey2) 
								&& (startTable.get(insertKey1).equals(endTable.get(insertKey2)))){
							countAligned+=2;
							String key3=startTable.get(insertKey1);
							
							r.setAttribute("HM",key3+SEP+alignmentStrand); 
							
							
							outSam.addAlignment(r);
							count++;
							processed=true;
	
							//add to the intervalTableHashtable;					
							hashMateProcessed.put(readname, key3+SEP+alignmentStrand);
							
							//intervalTable: key = amplicon name or chr:start:end, value= double array of [ sum, sumsq, count]
							Double[] valueAmplicon=intervalTable.get(startTable.get(insertKey1));
							// Each accepted pair adds this read's length and its square once and
							// the count once, so the mean is a read length. For example, a
							// 150-base read adds 150 to sum, 22500 to sumsq and 1 to count.
							valueAmplicon[0]+=r.getReadLength();
							valueAmplicon[1]+=Math.pow(r.getReadLength(), 2);
							valueAmplicon[2]+=1.0;
							intervalTable.put(startTable.get(insertKey1), valueAmplicon);
						}
					}
					
				}
				if (!processed){
					// Every record not attributed above is still written, tagged HM=0, so the
					// output keeps all input reads except those that threw.
					r.setAttribute("HM",0);	
					count++;
					outSam.addAlignment(r);
				}
			}//try
			catch (Exception e) {
				countBadRecord++;
			}

		} //while. 
		reads.close();
		inputSam.close();
		outSam.close();

		BufferedWriter bw = null;
		try {
			File outBEDFile = new File(params.getOutputBed());
			bw = new BufferedWriter(new FileWriter(outBEDFile));
			
			//calculate the mean and stdev of the read lengths per amplicon, and then print it.
			Enumeration key0 = intervalTable.keys();
			while (key0.hasMoreElements()) {
				double mean=0.0;
				double sd=0.0;
				String key1=(String) key0.nextElement();
				Double[] lengthStats=intervalTable.get(key1);
				double total=lengthStats[0];
				double totalsq=lengthStats[1];
				double count1=lengthStats[2];
				// Amplicons with no reads keep mean and sd at 0. The sd is the population form
				// sqrt(E[x^2] - mean^2).
				if (lengthStats[0] != 0.0){
					mean=total/count1;
					sd=Math.pow(totalsq/count1-Math.pow(mean,2), 0.5);
				}	
				String line="";
				// hasAmplicon holds whatever the last BED line read set, so the whole output uses
				// the format of that last line.
				if (hasAmplicon==false) {
					String[] bedFields=key1.split(SEP);
					line=bedFields[0]+"\t"+bedFields[1]+"\t"+bedFields[2]+"\t"+mean+"\t"+sd+"\t"+count1+"\n";
				}
				if (hasAmplicon==true) line=key1+"\t"+mean+"\t"+sd+"\t"+count1+"\n";
				bw.write(line);					
			}//while
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (bw != null) {
				bw.close();
			}
		}
						
		return true;
	}

	@Override
	public String getAlgoName() {
		return AlgoName;
	}

	@Override
	public HashMap getOutputInfo() {
		
		return null;
	}

	@Override
	public Object GetOutPut() {
		
		return null;
	}	

	
	/**
	 * Each BED row is entered once for each shift i from -offset to offset; with offset 1 and
	 * start 100 the keys are 101, 100 and 99. Later rows overwrite any equal key.
	 */
	private Hashtable<String,String> MakeIntervalTable(String inputBed, int offset,int pos){
		
		Hashtable<String,String> hashInterval=new Hashtable<String,String>();
		
		BufferedReader br = null;
		String line="";
		FormatUtil fu=new FormatUtil();
		try 
		{
		
		br = new BufferedReader(new FileReader(inputBed));
		while ((line = br.readLine()) != null) {
			// Blank lines are skipped; other lines need at least three tab-separated fields,
			// otherwise an exception ends parsing and is passed on to the caller.
			if (line.trim().length()==0) continue;
			String[] tmpS=line.split("\t");
			String chr=tmpS[0];
			String key="";
			
			for (int i=0-offset;i<1+offset;i++){
				int p0=fu.parseInt(tmpS[pos])-i;
				int p1=fu.parseInt(tmpS[1]);
				int p2=fu.parseInt(tmpS[2]);
				key=chr+SEP+p0;
				String value="";				
				if (tmpS.length==3){
					hasAmplicon=false;
					value=chr+SEP+p1+SEP+p2;
				}
				if (tmpS.length>3){
					hasAmplicon=true;
					value=tmpS[3];
					}
				
				hashInterval.put(key, value);
			}

		}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			try {
				// If opening the file failed, br is null; the empty catch absorbs the resulting
				// exception.
				br.close();
			} catch (Exception e) {
			}
		}		

		return hashInterval;
		
	}
	
	
	private Hashtable<String,Double[]> MakeIntervalTable(String inputBed){
		
		Hashtable<String,Double[]> hashInterval=new Hashtable<String,Double[]>();
		
		BufferedReader br = null;
		String line="";
		FormatUtil fu=new FormatUtil();
		try 
		{
		
		br = new BufferedReader(new FileReader(inputBed));
		while ((line = br.readLine()) != null) {
			if (line.trim().length()==0) continue;
			String[] tmpS=line.split("\t");
			String chr=tmpS[0];
			String key="";
			int p1=fu.parseInt(tmpS[1]);
			int p2=fu.parseInt(tmpS[2]);									
				if (tmpS.length==3){
					hasAmplicon=false;
					key=chr+SEP+p1+SEP+p2;
				}
				if (tmpS.length>3){
					hasAmplicon=true;
					key=tmpS[3];
					}
				// A line with fewer than three fields never gets here, because parsing tmpS[1] or
				// tmpS[2] throws first.
				if (tmpS.length<3){
					System.err.println("PROBLEM");
				}
				Double[] value={0.0,0.0,0.0};				
				// Amplicons that share a name share one entry, so their read counts are merged.
				hashInterval.put(key, value);
			}


		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}		

		return hashInterval;
		
	}
	
}
