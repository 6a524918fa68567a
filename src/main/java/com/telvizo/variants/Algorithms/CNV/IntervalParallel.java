/*
 * Computes per-base coverage of each interval from a BAM file on a fork/join pool, and also counts
 * overlapping reads in one thread for comparison. IntervalDividerTask splits the interval list in
 * halves until a piece has at most jobsPerThread intervals, then hands that piece to an
 * IntervalTask that opens its own reader and builds one Coverage per interval. Results are joined
 * left half first, so the output list follows the input order. jobsPerThread is instance state
 * read by every divider task while it runs, so it must be set before invoke. main reads a BED file
 * and times both methods.
 */
package com.telvizo.variants.Algorithms.CNV;

import com.telvizo.mutation.application.SureCallFJPool;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.CoordMath;
import htsjdk.samtools.util.Interval;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.TimeUnit;

public class IntervalParallel {
	/**
	 * ownsPool is true only when the no-argument constructor created this pool, and only such a
	 * pool is shut down after a call.
	 */
	private ForkJoinPool forkJoinPool = null;
	/**
	 * The no-argument constructor leaves bamFile empty, so with it only the three-argument
	 * parallel method, which takes its own BAM path, has a file to open.
	 */
	private String bedFile="",bamFile=""; 
	private int region_padding=0;
	/**
	 * Split threshold read by every IntervalDividerTask. With the default 1 and 5 intervals, the
	 * list splits 5 into 2 and 3, then 3 into 1 and 2, and so on until every leaf holds one
	 * interval.
	 */
	private int jobsPerThread=1;
	private boolean ownsPool=false;
	
	public IntervalParallel(String bedFile,String bamFile) {
		this.bedFile=bedFile;
		this.bamFile=bamFile;
		this.forkJoinPool =SureCallFJPool.GetFJPool();
	
	}
	
	/**
	 * The pool is owned here, so the first three-argument parallel call shuts it down and later
	 * invokes on this instance are rejected by the pool.
	 */
	public IntervalParallel() {
		this.forkJoinPool =new ForkJoinPool();
		this.ownsPool=true;
	
	}
	
	

	@SuppressWarnings({"rawtypes","unchecked" })
	ArrayList<Coverage> countOccurrencesInParallel(List<Interval> intvs) {
		ArrayList<Coverage> result=forkJoinPool.invoke(new IntervalDividerTask(intvs,this.bamFile));
		return result;
	}

	@SuppressWarnings({"rawtypes","unchecked" })
	ArrayList<Coverage> countOccurrencesInParallel(List<Interval> intvs,String bamFileName,int jobsPerThread ) {
		// This must be assigned before invoke because the divider tasks read the field as they
		// split. Concurrent calls on one instance would share it.
		this.jobsPerThread=jobsPerThread;
		ArrayList<Coverage> result=forkJoinPool.invoke(new IntervalDividerTask(intvs,bamFileName));
		if(!this.ownsPool) return result;
		this.forkJoinPool.shutdown();
		try {
			// Waits at most 5 seconds. An interrupt is only printed, and the result is still
			// returned.
			this.forkJoinPool.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sums, over all intervals, the records overlapping each one, with no filtering, so a read
	 * spanning two intervals is counted twice. It opens a new reader per interval, and any failure
	 * is rethrown as a RuntimeException.
	 */
	Integer countOccurencesInSingleThread(ArrayList<Interval> intvs ) {
		int count = 0;
		for(Interval searchTerm:intvs) {
		  SamReaderFactory fact =SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS).validationStringency(ValidationStringency.LENIENT);
		  try(SamReader reader = fact.open(new File(bamFile))) {
			SAMRecordIterator readIt = reader.queryOverlapping(searchTerm.getSequence(), searchTerm.getStart(), searchTerm.getEnd());
			while(readIt.hasNext()) {
			  // The string is discarded. Each record is still fully decoded before it is counted.
			  readIt.next().toString();
			  count++;

			}
		  } catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		  }

		}
		return count;
	  
	}
	
	public int getRegion_padding() {
		return region_padding;
	}

	public void setRegion_padding(int region_padding) {
		this.region_padding = region_padding;
	}

	public static void main(String[] args) throws IOException {
		
		long startTime=0,finishTime=0;
		IntervalParallel ip=new IntervalParallel("N:/Departments/R&D/Molbio/SureCall/TestData/FAS_demo_designs/partner_designfiles/662-1322126769L.selection.bed", "N:/Departments/R&D/Molbio/SureCall/FAS_Training/SureCall/CardiacDisease/E/DefaultSample_Sorted.bam");
		ArrayList<Interval> intvs=new ArrayList<>();
		
		long times[]=new long[2];
  
			
		  try(LineNumberReader bedFileReader=new LineNumberReader(new FileReader(ip.bedFile))  ) {
			  String line ="";
			  while((line=bedFileReader.readLine())!=null) {
				  
				  
					  // Headers, track lines and contigs not named with "chr" are skipped.
					  if(!line.startsWith("chr")) {
						  continue;
					  }
					  
					  String[] ln=line.split("\t");
					  // Fields 0 to 2 must be tab-separated. A malformed line throws, and the
					  // catch below ends reading but keeps the intervals already parsed.
					  intvs.add(new Interval(ln[0],Integer.parseInt(ln[1]),Integer.parseInt(ln[2])));
			  }
		  }
		  catch (Exception e) {
			e.printStackTrace();
		}
		  int res1 = 0  ;
		 
	     for(int i=0;i<times.length;i++) { 

		  startTime=System.currentTimeMillis();
		  res1=ip.countOccurencesInSingleThread(intvs);
		  finishTime=System.currentTimeMillis();
		 
		  times[i]=finishTime-startTime;
	     }
	     ArrayList<Coverage> res2=null;
			 
	     for(int i=0;i<times.length;i++) {
			  startTime=System.currentTimeMillis();
			  res2=ip.countOccurrencesInParallel(intvs);
			  finishTime=System.currentTimeMillis();
			  
			  times[i]=finishTime-startTime;
			  int count=0;
			  for(Coverage cov:res2	) {
				  count+=cov.getTotalReadCnt();
			  }
			 
	     }
		 
		 
		 
	}
	
	/**
	 * Leaf task that builds one Coverage per interval, in input order, from a single reader opened
	 * for the whole batch. A failure to open or query the BAM is rethrown, so the invoking call
	 * fails instead of returning partial coverage.
	 */
	class IntervalTask  extends RecursiveTask<ArrayList>{

		private static final long serialVersionUID = 1L;
		private List<Interval> intvs;
		private String bamFile;
		
		IntervalTask(List<Interval> intvs,String bamFile) {
			this.intvs=intvs;
			this.bamFile=bamFile;
		}
		
		@Override
		protected ArrayList<Coverage> compute() {
			
			// CRC checksums are verified, while LENIENT stringency lets records with format
			// problems through instead of failing.
			SamReaderFactory fact =SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS).validationStringency(ValidationStringency.LENIENT);
		
			ArrayList<Coverage> covList=new ArrayList<>();
			  try(SamReader reader = fact.open(new File(this.bamFile))) {
				  SAMRecordIterator readIt=null;
				  for(Interval region:intvs) {
					  Coverage cov=new Coverage(region, 0);
					 
					  readIt=reader.queryOverlapping(region.getSequence(),region.getStart(), region.getEnd()	);
					  while(readIt.hasNext()) {
						  SAMRecord read=readIt.next();
						  //Check the condition for collecting a read and add a read
							 if(!read.getNotPrimaryAlignmentFlag() && !read.getReadUnmappedFlag() 
										&& read.getMappingQuality()!=0	&& !read.getReadFailsVendorQualityCheckFlag()) 
											{
								 // Alignment blocks cover only aligned bases, so deletions, skips
								 // and clipped bases add no coverage.
								 for(AlignmentBlock block: read.getAlignmentBlocks()) {	
									 // The end is inclusive. A block starting at 100 with length
									 // 50 ends at 149.
									 int end = CoordMath.getEnd(block.getReferenceStart(), block.getLength());
									 int refPos = block.getReferenceStart();
										  
										  while (refPos <= end) {
											     // Clips the block to the region, and offset 0 is the
											     // region start. For region 120-200 and block
											     // 100-149, positions 120..149 add offsets 0..29.
											     if (refPos >= region.getStart() && refPos <=  region.getEnd()) {
											          final int offset = refPos - region.getStart();
											          cov.addBase(offset);
											        }
											     refPos++;
										  }
								 }
											}  
					  }
					 // htsjdk allows one open iterator per reader, so each query's iterator must
					 // be closed before the next interval is queried.
					 readIt.close();
					 covList.add(cov);
				  }
				 reader.close(); 
			 } 
			  
		  catch(Exception e) { e.printStackTrace(); throw new RuntimeException(e);}
			
			
			
			return covList;
		}	
	}
	
	/**
	 * Recursive splitter whose leaves are IntervalTasks. It returns the concatenated coverage of
	 * its whole sublist.
	 */
	class IntervalDividerTask extends RecursiveTask<ArrayList>{

		private static final long serialVersionUID = 1L;
		private List<Interval> intvs;
		private String bamFile;

		IntervalDividerTask(List<Interval> intvs,String bamFile) {
			this.intvs=intvs;
			this.bamFile=bamFile;
		}
		
		
		@Override
		protected ArrayList<Coverage> compute() {
			ArrayList<Coverage> currentResultList=new ArrayList<>();
			List<RecursiveTask> subtasks=new ArrayList<>();
			
			RecursiveTask rtask1,rtask2;
			if(this.intvs.size()>jobsPerThread) {
				// subList gives views of the caller's list, so that list must not change
				// structurally while the tasks run.
				rtask1= new IntervalDividerTask(this.intvs.subList(0, this.intvs.size()/2),this.bamFile);
				rtask2= new IntervalDividerTask(this.intvs.subList(this.intvs.size()/2,this.intvs.size()),this.bamFile);
				subtasks.add(rtask1);
				subtasks.add(rtask2);
				// invokeAll runs both halves and waits for them, so the joins below return at
				// once.
				invokeAll(subtasks);	
			}
			else {
				// An empty list also lands here (0 is not above jobsPerThread) and still opens the
				// BAM, returning an empty list.
				RecursiveTask rtask= new IntervalTask(this.intvs,this.bamFile);
				subtasks.add(rtask);
				rtask.fork();
			}
			
			
			
		
			// Joining in list order puts the left half's Coverage before the right half's, which
			// keeps the input order.
			for(RecursiveTask rtaskForFurtherComputation:subtasks) {
				currentResultList.addAll((List<Coverage>) rtaskForFurtherComputation.join());
			}
			return currentResultList;
		}
		
	}


	
	
}
