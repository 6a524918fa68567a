/*
 * Trims adapter sequence and low-quality tails from one or two FASTQ files and writes the kept
 * reads to new files ending in "_Cut.fastq". PreProcess must run before Process: it opens the
 * readers and writers, reads the Phred encoding from the first record and shifts the quality-trim
 * threshold held in params. Process then runs a pipeline. A ChunkReader thread per input fills a
 * bounded queue with lists of up to 1000 records. The calling thread pairs those lists into a
 * SequenceChunk and submits a ChunkProcessor to a fixed thread pool. A ChunkWriter thread per
 * output takes the futures in submission order and writes one processed list from each, so output
 * chunks keep their input order.
 */
package com.telvizo.variants.Algorithms;

import com.telvizo.genepanel.utility.BamUtil;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.mutation.entities.PhredEncoding;
import com.telvizo.mutation.entities.Sequence;
import com.telvizo.mutation.entityhandlers.Reader;
import com.telvizo.mutation.entityhandlers.Writer;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.variants.Algorithms.params.AlignerParams;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.common.SequenceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * <code> 	
 * <b> Synchronizer </b> - This class synchronizes the raw fq files and it works in both
 *           single end and paired end modes. 
 * </code>
 *
 */
public class Synchronizer implements Algorithm{
	private static Logger objLogger = Logger.getLogger(Synchronizer.class .getName());
	private String firstFastq = null;
	private String secondFastq = null;
	/**
	 * Number of pool workers; PreProcess sets it to cores minus one when at least two cores exist,
	 * otherwise it stays 1.
	 */
	private int numthreads = 1;
	/**
	 * Output paths are derived from the input paths in the Initialize methods; getTrimmedFileNames
	 * reads them afterwards.
	 */
	private String firstOutputFastq = null;
	private String secondOutputFastq = null;
	private Reader firstReader = null;
	/**
	 * Encoding detected from the first record of the first input; its offset chooses the threshold
	 * shift in the Initialize methods.
	 */
	private PhredEncoding encode = null;
	private Reader secondReader = null;
	private Writer firstWriter = null;
	private Writer secondWriter = null;
	/**
	 * Inserted before the extension of each output name, e.g. "reads.fq" becomes
	 * "reads_Cut.fastq".
	 */
	private final String suffix = "_Cut.";
	private AlignerParams params = null;
	/**
	 * Chooses which adapter pair ChunkProcessor loads, and when false doQualityTrim skips quality
	 * trimming altogether.
	 */
	boolean isIllumina = true;
	/**
	 * Only read and written through its getter and setter here; the trimming code keeps its own
	 * discard counts.
	 */
	private int numTrimmedReads = 0;
	/**
	 * False exactly when the constructor got a null second path; chooses between the single-end
	 * and paired-end paths in PreProcess and Process.
	 */
	private boolean isPairedEnd = true;
	/**
	 * When null, ChunkProcessor takes its adapters from SequenceUtils instead of reading a
	 * tab-separated file.
	 */
	private String adaptorFile = null;
	/**
	 * Gets the encode.
	 *
	 * @return the encode
	 */
	public PhredEncoding getEncode() {
		return encode;
	}
	/**
	 * Sets the encode.
	 *
	 * @param encode the new encode
	 */
	public void setEncode(PhredEncoding encode) {
		this.encode = encode;
	}
	/**
	 * Gets the num trimmed reads.
	 *
	 * @return the num trimmed reads
	 */
	public int getNumTrimmedReads() {
		return numTrimmedReads;
	}
	/**
	 * Sets the num trimmed reads.
	 *
	 * @param numTrimmedReads the new num trimmed reads
	 */
	public void setNumTrimmedReads(int numTrimmedReads) {
		this.numTrimmedReads = numTrimmedReads;
	}
	/**
	 * Gets the trimmed file names.
	 *
	 * @return the trimmed file names
	 */
	public List<String> getTrimmedFileNames()
	{
		// An output is listed only when BamUtil.checkFile accepts it and it has non-zero length,
		// so an output with no bytes is left out.
		List<String> fileNames = new ArrayList<String>();
		
		if((BamUtil.checkFile(firstOutputFastq)) &&
				(new File(firstOutputFastq).length() > 0))
			fileNames.add(firstOutputFastq);
		if((BamUtil.checkFile(secondOutputFastq)) &&
				(new File(secondOutputFastq).length() > 0))
			fileNames.add(secondOutputFastq);
			
		return fileNames;
	}
	/**
	 * Constructor with an adaptor file; paired end if a second fastq is given.
	 *
	 * @param firstFastq the first fastq
	 * @param secondFastq the second fastq
	 * @param params the params
	 * @param adaptorFile the adaptor file
	 * @param isIllumina the is illumina
	 */
	public Synchronizer(String firstFastq, String secondFastq, AlignerParams params, String adaptorFile, boolean isIllumina) {
		// A null second path selects single-end mode, and secondFastq then stays null.
		this.firstFastq = firstFastq;
		if(secondFastq == null)
			this.isPairedEnd = false;
		else
		{
			this.secondFastq = secondFastq;
			this.isPairedEnd = true;
		}
		this.params = params;
		this.adaptorFile = adaptorFile;
		this.isIllumina = isIllumina;
	}

	/**
	 * Constructor without an adaptor file; paired end if a second fastq is given.
	 *
	 * @param firstFastq the first fastq
	 * @param secondFastq the second fastq
	 * @param params the params
	 * @param isIllumina the is illumina
	 */
	public Synchronizer(String firstFastq, String secondFastq, AlignerParams params,boolean isIllumina) {
		// Same as the other constructor, but adaptorFile stays null, so built-in adapters are
		// used.
		this.firstFastq = firstFastq;
		if(secondFastq == null)
			this.isPairedEnd = false;
		else
		{
			this.secondFastq = secondFastq;
			this.isPairedEnd = true;
		}
		this.params = params;
		this.isIllumina = isIllumina;
	}

	/**
	 * Initialize paired end.
	 *
	 * @param PreProcess the pre process
	 * @return true, if successful
	 */
	private boolean InitializePairedEnd(boolean PreProcess) {
		// Opens both inputs and both outputs, reads the encoding from the first record, and shifts
		// params' quality threshold to match that encoding. Returns the caller's value, or false
		// if an IOException occurs.
		File inFile = null;
		File inFile2 = null;
		boolean result = PreProcess;
		try {
			inFile = new File(firstFastq);
			inFile2 = new File(secondFastq);
			firstReader = new Reader(false);
			secondReader = new Reader(false);
			firstReader.parse(inFile);
			secondReader.parse(inFile2);
			// Cuts the input name at its last dot, so the input path must contain a dot or
			// substring throws; that exception is not an IOException and escapes this method.
			firstOutputFastq = firstFastq.substring(0,firstFastq.lastIndexOf("."))+suffix+"fastq";
			secondOutputFastq = secondFastq.substring(0,secondFastq.lastIndexOf("."))+suffix+"fastq";
			// The current record right after parse is the first record of each file, and it is the
			// only record used to detect the encoding.
			Sequence seq = firstReader.getCurrent();
			Sequence seq2 = secondReader.getCurrent();
		
			SequenceUtils seqUtils = new SequenceUtils();
			seqUtils.processSequence(seq);
			PhredEncoding encoding = seqUtils.getEncoding();
			int off1 = encoding.getOffset();
			seqUtils = new SequenceUtils();
			seqUtils.processSequence(seq2);
			int off2 = seqUtils.getEncoding().getOffset();
			firstWriter = new Writer();
			firstWriter.open(new File(firstOutputFastq));
			secondWriter = new Writer();
			secondWriter.open(new File(secondOutputFastq));

			// Both branches keep the first file's encoding, so off2 never changes the outcome.
			if(off1 == off2)
			{
				this.encode = encoding;
			}else{
				this.encode = encoding;
			}
			int phred = encode.getOffset();
			int transform = 0;
			// The shift applies only when params.getTransformEncoding() is 0. With offset 64 and a
			// quality trim of 20, transform is 31 and the stored threshold becomes 51. With offset
			// 33 it stays 20. Any other offset leaves it unchanged.
			switch (params.getTransformEncoding()) {
			case 0:
				switch (phred) {
				case 33:
					//sanger
					transform = 0;
					break;
					
				case 59:
					// ABI
					transform = 26;
					break;
				case 64:
					// illumina
					transform = 31;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			// The shifted value is written back into the shared params object, so initializing
			// twice with the same params adds the shift twice.
			int qthresh = params.getQualityTrim();
			qthresh += transform;
			params.setQualityTrim(qthresh);
		} catch (IOException e) {
			// A failed open reports false; PreProcess passes it on and Process should not be
			// called.
			result = false;
			ConsoleWriter.writeToFile(true, Messages.getMessage(150970) + " " + firstFastq + " " + secondFastq);
			objLogger.debug("Files not accessible",e);
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Initialize single end.
	 *
	 * @param PreProcess the pre process
	 * @return true, if successful
	 */
	private boolean InitializesingleEnd(boolean PreProcess) {
		// Single-end version of InitializePairedEnd: one reader, one writer, and the same
		// threshold shift, based on the first file's first record.
		File inFile = null;
		boolean result = PreProcess;
		try {
			inFile = new File(firstFastq);
			firstReader = new Reader(false);
			firstReader.parse(inFile);
			// Same naming rule as paired-end mode; the input path must contain a dot.
			firstOutputFastq = firstFastq.substring(0,firstFastq.lastIndexOf("."))+suffix+"fastq";
			Sequence seq = firstReader.getCurrent();
			SequenceUtils seqUtils = new SequenceUtils();
			seqUtils.processSequence(seq);
			PhredEncoding encoding = seqUtils.getEncoding();
			int off1 = encoding.getOffset();
			firstWriter = new Writer();
			firstWriter.open(new File(firstOutputFastq));

			this.encode = encoding;
			int phred = encode.getOffset();
			int transform = 0;
			switch (params.getTransformEncoding()) {
			case 0:
				switch (phred) {
				case 33:
					//sanger
					transform = 0;
					break;
					
				case 59:
					// ABI
					transform = 26;
					break;
				case 64:
					// illumina
					transform = 31;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			int qthresh = params.getQualityTrim();
			qthresh += transform;
			params.setQualityTrim(qthresh);
		} catch (IOException e) {
			result = false;
			ConsoleWriter.writeToFile(true, Messages.getMessage(150970) + " " + firstFastq);
			objLogger.debug("Files not accessible",e);
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public boolean PreProcess() {
		// With 8 cores this gives 7 workers; with 1 core numthreads stays at its default of 1.
		int numCores = Runtime.getRuntime().availableProcessors();
		if(numCores >= 2)
			numthreads = numCores -1;
		boolean result = true;
		if(this.isPairedEnd){
			// Missing inputs return false before any reader or writer is opened.
			if(BamUtil.checkFile(firstFastq) && BamUtil.checkFile(secondFastq))
				result = InitializePairedEnd(result);
			else
				result = false;
		}else{
			if(BamUtil.checkFile(firstFastq))
				result = InitializesingleEnd(result);
			else
				result = false;
		}
		return result;
	}

	@Override
	public void setParameters(IParams parameters) throws Exception {
		
	}
	@Override
	public IParams getParameters() {
		return null;
	}
	@Override
	public boolean Process() throws Exception
	{
		// Returns true or throws; an exception from either processing path is logged at debug
		// level and rethrown unchanged.
		boolean flag = false;
		int count =0;
		try {
			if(this.isPairedEnd)
			{
				ProcessPairedEnd();
				flag=true;
				
			}else
			{
				ProcessSingleEnd();
				flag=true;
			}
		} catch (Exception e) {
			objLogger.debug("Error in trimming reads",e);
			throw e;
		}
		return flag;
	}

	private void ProcessPairedEnd() throws IOException 
	{
		// Pool queue of 2*numthreads tasks with core and max size both numthreads; the loop below
		// waits for room rather than letting submit be rejected.
		ArrayBlockingQueue<Runnable> tasks = new ArrayBlockingQueue<Runnable>(2*numthreads);
		ThreadPoolExecutor pool = new ThreadPoolExecutor(numthreads, numthreads, 0L,
				TimeUnit.SECONDS, tasks);
		// Reader queues hold numthreads lists, so each ChunkReader blocks on put once the main
		// loop falls behind, which bounds memory.
		ArrayBlockingQueue<List<Sequence>> line_process_queue_first = new ArrayBlockingQueue<List<Sequence>>(
				numthreads);
		ArrayBlockingQueue<List<Sequence>> line_process_queue_second = new ArrayBlockingQueue<List<Sequence>>(
				numthreads);
		// Each writer queue holds up to 5*numthreads pending futures; put blocks beyond that.
		ArrayBlockingQueue<Future<SequenceChunk>> line_serializer_queue_first = new ArrayBlockingQueue<Future<SequenceChunk>>(
				numthreads*5);
		ArrayBlockingQueue<Future<SequenceChunk>> line_serializer_queue_second = new ArrayBlockingQueue<Future<SequenceChunk>>(
				numthreads*5);

		ChunkReader Freader = new ChunkReader(firstReader,
				line_process_queue_first);
		ChunkReader Sreader = new ChunkReader(secondReader,
				line_process_queue_second);
		Thread thread1 = new Thread(Freader);
		Thread thread2 = new Thread(Sreader);
		// recIndex 0 and 1 pick which list of SequenceChunk.getProcessed() each writer writes,
		// matching the order ChunkProcessor adds them.
		ChunkWriter Fserializer = new ChunkWriter(firstWriter,
				line_serializer_queue_first,0);
		ChunkWriter Sserializer = new ChunkWriter(secondWriter,
				line_serializer_queue_second,1);

		Thread serializerThread1 = new Thread(Fserializer);
		Thread serializerThread2 = new Thread(Sserializer);

		thread1.start();
		thread2.start();
		serializerThread1.start();
		serializerThread2.start();
		boolean completeFirst = false;
		boolean completeSecond = false;
		List<Sequence> FNext = null;
		List<Sequence> SNext = null;
		try {
			// Loops until each reader has delivered its empty end marker.
			while (!completeFirst || !completeSecond) {
				if (!completeFirst) {
					FNext = null;
					// Polling repeats until a list arrives, so this waits as long as needed.
					// ChunkReader puts its end marker in a finally block, so a reader that fails
					// still ends the wait.
					while (FNext == null) {
						FNext = line_process_queue_first.poll(1,
								TimeUnit.SECONDS);
					}
					// After the empty marker, completeFirst stays true and FNext keeps that empty
					// list, so later chunks pair an empty first list with the second file's
					// remaining lists.
					if (FNext == null || FNext.size() == 0) {
						completeFirst = true;
					}
				}
				if (!completeSecond) {
					SNext = null;
					while (SNext == null) {
						SNext = line_process_queue_second.poll(1,
								TimeUnit.SECONDS);
					}
					if (SNext == null || SNext.size() == 0) {
						completeSecond = true;
					}
				}
				// One task per pair of lists. For example, 2500 records in each file give lists of
				// 1000, 1000 and 500 plus an empty marker, which makes four chunks.
				SequenceChunk chunk = new SequenceChunk(FNext,SNext);
				ChunkProcessor proc = (adaptorFile != null) ? new ChunkProcessor(chunk, true, adaptorFile, params, isIllumina)
						: new ChunkProcessor(chunk, true,params,isIllumina);
				// ThreadPoolExecutor rejects submit when its bounded queue is full (default abort
				// policy), so this sleeps in 100 ms steps until a slot frees.
				while (pool.getQueue().remainingCapacity() < 1) {
					Thread.sleep(100);
				}
				// The same future goes to both writer queues in submission order; each writer
				// blocks on get() until that chunk is done, so output order follows input order.
				Future<SequenceChunk> track = pool.submit(proc);
				// track alignment futures in order
				line_serializer_queue_first.put(track);
				line_serializer_queue_second.put(track);
			}
			// Order matters: readers finish before their sources close, and the pool drains,
			// waiting at most one hour, before the writers are joined. Writers end only after
			// taking the final chunk built from two empty lists, whose processed entries are null,
			// and the sinks close only after that.
			thread1.join();
			thread2.join();
			firstReader.close();
			secondReader.close();
			pool.shutdown();
			pool.awaitTermination(1, TimeUnit.HOURS);
			serializerThread1.join();
			serializerThread2.join();
			firstWriter.close();
			secondWriter.close();
		} catch (InterruptedException e) {
			// An interrupt is rethrown unchecked, leaving threads, pool and files as they are.
			throw new RuntimeException(e);
		}		
	}
	private void ProcessSingleEnd() throws IOException 
	{
		// Single-end form of the same pipeline, with one reader queue, one writer queue and writer
		// index 0.
		ArrayBlockingQueue<Runnable> tasks = new ArrayBlockingQueue<Runnable>(2*numthreads);
		ThreadPoolExecutor pool = new ThreadPoolExecutor(numthreads, numthreads, 0L,
				TimeUnit.SECONDS, tasks);
		ArrayBlockingQueue<List<Sequence>> line_process_queue_first = new ArrayBlockingQueue<List<Sequence>>(
				numthreads);
		
		ArrayBlockingQueue<Future<SequenceChunk>> line_serializer_queue_first = new ArrayBlockingQueue<Future<SequenceChunk>>(
				numthreads*5);
		
		ChunkReader Freader = new ChunkReader(firstReader,
				line_process_queue_first);
		Thread thread1 = new Thread(Freader);
		ChunkWriter Fserializer = new ChunkWriter(firstWriter,
				line_serializer_queue_first, 0);

		Thread serializerThread1 = new Thread(Fserializer);

		thread1.start();
		serializerThread1.start();
		boolean completeFirst = false;
		List<Sequence> FNext = null;
		try {
			while (!completeFirst) {
				if (!completeFirst) {
					FNext = null;
					while (FNext == null) {
						FNext = line_process_queue_first.poll(1,
								TimeUnit.SECONDS);
					}
					if (FNext == null || FNext.size() == 0) {
						completeFirst = true;
					}
				}
				// The second list is null; the ChunkProcessor gets isPairedEnd, which is false
				// here, so call() never reads it.
				SequenceChunk chunk = new SequenceChunk(FNext,null);
				ChunkProcessor proc = (adaptorFile != null) ? new ChunkProcessor(chunk, isPairedEnd, adaptorFile, params, isIllumina)
						: new ChunkProcessor(chunk, isPairedEnd,params,isIllumina);
				// Same wait as in paired-end mode, so submit does not hit a full pool queue.
				while (pool.getQueue().remainingCapacity() < 1) {
					Thread.sleep(100);
				}
				Future<SequenceChunk> track = pool.submit(proc);
				// track alignment futures in order
				line_serializer_queue_first.put(track);
			}
			// The final empty list yields a processed list holding one null, which ends the writer
			// so it can be joined before the sink is closed.
			thread1.join();
			firstReader.close();
			pool.shutdown();
			pool.awaitTermination(1, TimeUnit.HOURS);
			serializerThread1.join();
			firstWriter.close();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		
	}
	@Override
	public String getAlgoName() {
		return null;
	}
	@Override
	public HashMap<? extends Object, ? extends Object> getOutputInfo() {
		return null;
	}
	public void Cleanup() {
		try {
			// Expects paired-end mode after PreProcess; in single-end mode the second reader and
			// writer are still null.
			firstReader.close();
			secondReader.close();
			firstWriter.close();
			secondWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String args[]) {
		// Builds params from two paths but passes null as the second fastq, so only the first file
		// is trimmed, in single-end mode.
		List<String> list = new ArrayList<String>();
		String file1 = "C:\\Users\\user1\\Desktop\\FAS_Training\\IonTorrent\\IonXpress.fastq";
		list.add(file1);
		String file2 = "C:\\data\\sample_S7_L001_R2_001.fastq";
		list.add(file2);
		AlignerParams params = new AlignerParams(list);
		Synchronizer mod = new Synchronizer(list.get(0), null, params, false);
		boolean flag = mod.PreProcess();
		if (flag) {
			try {
				mod.Process();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	//----------------private class- To process the samples in paired end mode------------------
	class PairedProcessor implements Runnable
	{
		/**
		 * Trims and writes pairs one record at a time, straight from two readers to two writers,
		 * without chunks or a pool.
		 */
		private boolean success = true;
		private Reader firstSource = null;
		private Reader secondSource = null;
		private Writer firstSink = null;
		private Writer secondSink = null;
		/**
		 * Adapter name to sequence, filled from the adapter file in the first constructor.
		 */
		private HashMap<String,String> adaptors = new HashMap<String, String>();
		private String mate1Adapt = null;
		private String mate2Adapt = null;
		private int numDiscardedReads = 0;
		private AlignerParams params = null;
		private int numDiscardedBases = 0;
		public boolean isSuccess() {
			return success;
		}
		public void setSuccess(boolean success) {
			this.success = success;
		}
		public int getNumDiscardedReads() {
			return numDiscardedReads;
		}
		public void setNumDiscardedReads(int numDiscardedReads) {
			this.numDiscardedReads = numDiscardedReads;
		}
		public int getNumDiscardedBases() {
			return numDiscardedBases;
		}
		public void setNumDiscardedBases(int numDiscardedBases) {
			this.numDiscardedBases = numDiscardedBases;
		}
		/**
		 * Reads the adapter file. Lines starting with # and blank lines are skipped, and the other
		 * lines must split on runs of tabs into exactly two fields, a key and a sequence; a line
		 * with any other count is reported and skipped. If the file cannot be opened, the map
		 * stays empty and both adapters become null.
		 */
		public PairedProcessor(Reader firstSource, Reader secondSource, Writer firstSink, Writer secondSink, 
				String adaptorFile, AlignerParams params, boolean isIllumina)
		{
			this.params = params;
			this.firstSource = firstSource;
			this.secondSource = secondSource;
			this.firstSink = firstSink;
			this.secondSink = secondSink;
			try {
				BufferedReader reader = new BufferedReader(new FileReader(adaptorFile));
				String line = null;
				while((line = reader.readLine()) != null)
				{
					if(line.startsWith("#") || line.trim().length() == 0)
						continue;
					String fields[] = line.split("\\t+");
					if(fields.length != 2)
					{
						System.err.println("Expected 2 sections for adaptor  line but got "+fields.length + 
								" from "+line);
						continue;
					}
					adaptors.put(fields[0], fields[1]);
				}
				reader.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// isIllumina chooses which two keys from the file become the mate 1 and mate 2
			// adapters.
			if(isIllumina)
			{
				mate1Adapt = adaptors.get("IlluminaMate1");
				mate2Adapt = adaptors.get("IlluminaMate2");
			}
			else
			{
				mate1Adapt = adaptors.get("IonAdaptor");
				mate2Adapt = adaptors.get("IonVector");
			}			
		}
		public PairedProcessor(Reader firstSource, Reader secondSource, Writer firstSink, Writer secondSink, 
				 AlignerParams params, boolean isIllumina)
		{
			this.params = params;
			this.firstSource = firstSource;
			this.secondSource = secondSource;
			this.firstSink = firstSink;
			this.secondSink = secondSink;
			// Takes both adapters from SequenceUtils instead of a file.
			if(isIllumina)
			{
				mate1Adapt = SequenceUtils.GetIlluminaMate1Adaptor();
				mate2Adapt = SequenceUtils.GetIlluminaMate2Adaptor();
			}
			else
			{
				mate1Adapt = SequenceUtils.GetIONAdaptor();
				mate2Adapt = SequenceUtils.GetIONVector();
			}			
		}

		@Override
		public void run() 
		{
			/*get min read frac and qual trim*/
			double minfractionRead = params.getMinfractionRead();
			// Both thresholds are read once per run, so changes to params during the run are not
			// seen.
			int qualityThreshhold = params.getQualityTrim();
			
			// Stops as soon as either reader runs out; unread records in the other reader are
			// neither written nor counted.
			while(firstSource.hasNext() && secondSource.hasNext())
			{
				try {
					Sequence first = firstSource.next();
					Sequence second = secondSource.next();
					// A pair that fails the name check counts as two discarded reads and is
					// skipped.
					if(first.getName() != second.getName())
					{
						numDiscardedReads += 2;
						continue;
					}
					String firstSeq = first.getSequence();
					String firstQual = first.getQuality();
					int firstLen = firstSeq.length();
					String secondSeq = second.getSequence();
					String secondQual = second.getQuality();
					int secondLen = secondSeq.length();
					boolean doGo = true;
					// trim adapter from read
					if(firstSeq.indexOf(mate1Adapt) != -1)
					{
						while(
								firstSeq.substring(0, mate1Adapt.length()).equalsIgnoreCase(mate1Adapt))
						{
							try{
								firstSeq = firstSeq.substring(mate1Adapt.length(), firstSeq.length());
								firstQual = firstQual.substring(mate1Adapt.length(), firstSeq.length());
								if((float)((firstSeq.length() / firstLen)) <= minfractionRead)
								{
									numDiscardedReads++;
									doGo = false;
									break;
								}
							}catch(Exception e)
							{
								numDiscardedReads++;
								doGo = false;
								break;
							}
						}
						if(doGo)
						{
							while(
									firstSeq.substring(firstSeq.length() - mate1Adapt.length(), firstSeq.length()).equalsIgnoreCase(mate1Adapt))
							{
								try{
									firstSeq = firstSeq.substring(firstSeq.length() - mate1Adapt.length(), firstSeq.length());
									firstQual = firstQual.substring(firstSeq.length() - mate1Adapt.length(), firstSeq.length());
									if((float)((firstSeq.length() / firstLen)) <= minfractionRead)
									{
										numDiscardedReads++;
										doGo = false;
										break;
									}
								}catch(Exception e)
								{
									numDiscardedReads++;
									doGo = false;
									break;
								}
							}						
						}

					}
					// Quality trimming of the first read runs only if adapter trimming kept it;
					// doGo = false drops the whole pair.
					if(doGo)
					{
						//get the quality as integer array
						int[] quality = first.getQualityAsInteger(true);
						// trim the right side until the quality of the sequence is below threshold
						for(int i=quality.length - 1; i > 0 ; --i)
						{
							if(quality[i] > qualityThreshhold)
							{
								// we are done quality has reached a score above threshold
								break;
							}
							else
							{
								// quality is below threshold at this position
								if((float)((i + 1) / firstLen) > minfractionRead)
								{
									// have met the min fraction criteria, we can extract the 
									// sub-sequence till this point
									firstSeq = firstSeq.substring(mate1Adapt.length(), firstSeq.length());
									firstQual = firstQual.substring(mate1Adapt.length(), firstSeq.length());
								}
								else
								{
									doGo = false;
									break;
								}
							}
						}
					}
					// The second read goes through the same adapter and quality steps as the
					// first, using the mate 2 adapter.
					if(doGo)
					{
						// trim adapter from read
						if(secondSeq.indexOf(mate2Adapt) != -1)
						{
							while(
									secondSeq.substring(0, mate2Adapt.length()).equalsIgnoreCase(mate2Adapt))
								{
								try{
									secondSeq = secondSeq.substring(mate2Adapt.length(), secondSeq.length());
									secondQual = secondQual.substring(mate2Adapt.length(), secondSeq.length());
									if((float)((secondSeq.length() / secondLen)) <= minfractionRead)
									{
										numDiscardedReads++;
										doGo = false;
										break;
									}
									}catch(Exception e)
									{
										numDiscardedReads++;
										doGo = false;
										break;
									}
							}
							if(doGo)
							{
								while(
										secondSeq.substring(secondSeq.length() - mate2Adapt.length(), secondSeq.length()).equalsIgnoreCase(mate2Adapt))
								{
									try{
									secondSeq = secondSeq.substring(secondSeq.length() - mate2Adapt.length(), secondSeq.length());
									secondQual = secondQual.substring(secondSeq.length() - mate2Adapt.length(), secondSeq.length());
									if((float)((secondSeq.length() / secondLen)) <= minfractionRead)
									{
										numDiscardedReads++;
										doGo = false;
										break;
									}
									}catch(Exception e)
									{
										numDiscardedReads++;
										doGo = false;
										break;
									}
							}
								
							}
						}
					}
					if(doGo)
					{
						//get the quality as integer array
						int[] quality = second.getQualityAsInteger(true);
						// trim the right side until the quality of the sequence is below threshold
						for(int i=quality.length - 1; i > 0; --i)
						{
							if(quality[i] > qualityThreshhold)
							{
								// we are done quality has reached a score above threshold
								break;
							}
							else
							{
								// quality is below threshold at this position
								if((float)((i + 1) / secondLen) > minfractionRead)
								{
									// have met the min fraction criteria, we can extract the 
									// sub-sequence till this point
									secondSeq = secondSeq.substring(mate1Adapt.length(), secondSeq.length());
									secondQual = secondQual.substring(mate1Adapt.length(), secondSeq.length());
								}
								else
								{
									doGo = false;
									break;
								}
							}
						}
					}
					if(doGo)
					{
						// create sequences and send it o the writer
						int offset = first.getPhredOffset();
						Sequence seqI = new Sequence(first.getName(), firstSeq, first.getComment(),
								firstQual,offset);
						Sequence seqJ = new Sequence(second.getName(), secondSeq, second.getComment(),
								secondQual, offset);
						firstSink.writeRecord(seqI);
						secondSink.writeRecord(seqJ);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				// Sources and sinks are closed once the loop ends; a close failure sets success to
				// false.
				CleanUp();
			} catch (IOException e) {
				success = false;
				e.printStackTrace();
			}
		}
		public void CleanUp() throws IOException
		{
			firstSource.close();
			secondSource.close();
			firstSink.close();
			secondSink.close();
		}
		
	}
	//----------------private class- to process chunks of samples in paired or single end mode------------------
	class ChunkProcessor implements Callable<SequenceChunk>
	{
		/**
		 * Input lists for one chunk; the trimmed result is stored back into the same object for
		 * the writers.
		 */
		private SequenceChunk chunk;
		private boolean isPairedEnd = true;
		private HashMap<String,String> adaptors = new HashMap<String, String>();
		private AlignerParams params;
		/**
		 * Fraction form of getMinfractionRead(), e.g. 50 becomes 0.5; a read is dropped when
		 * trimming leaves at most this fraction of its length.
		 */
		double allowedfrac = 0;
		int qThresh = 0;
		private int numDiscardedReads;
		private int maskBases = 5;
		/**
		 * Rebuilt in each constructor as maskBases copies of 'B', e.g. maskBases 3 gives "BBB"; it
		 * replaces the first quality characters of every kept read.
		 */
		private String maskingString = "BBBBB";
		/**
		 * Passed with allowedErrorInAdaptor to SemiGlobalAlignment to find partial or inexact
		 * adapter matches.
		 */
		private int minAdaptorOverlap = 1;
		private int allowedErrorInAdaptor = 0;
		private String mate1Adapt;
		private String mate2Adapt;
		private String adaptorFile;
		private boolean isIllumina = true;
		
		public int getNumDiscardedReads() {
			return numDiscardedReads;
		}
		public void setNumDiscardedReads(int numDiscardedReads) {
			this.numDiscardedReads = numDiscardedReads;
		}
		/**
		 * Adapter file format and key choice are the same as in PairedProcessor; an unreadable
		 * file leaves both adapters null, and doExactTrim then keeps reads unchanged.
		 */
		public ChunkProcessor(SequenceChunk chunk,boolean isPairedEnd, String adaptorFile, AlignerParams params,boolean isIllumina)
		{
			this.isIllumina = isIllumina;
			this.params = params;
			allowedfrac = this.params.getMinfractionRead() / (double)100;
			qThresh = this.params.getQualityTrim();
			minAdaptorOverlap = this.params.getMinAdaptorOverlapinBases();
			allowedErrorInAdaptor = this.params.getAllowedErrorInAdaptor();
			maskBases = this.params.getMaskBases();
			maskingString = "";
			for(int i=0; i<maskBases; ++i)
			{
				maskingString += "B";
			}
			try {
				BufferedReader reader = new BufferedReader(new FileReader(adaptorFile));
				String line = null;
				while((line = reader.readLine()) != null)
				{
					if(line.startsWith("#") || line.trim().length() == 0)
						continue;
					String fields[] = line.split("\\t+");
					if(fields.length != 2)
					{
						System.err.println("Expected 2 sections for adaptor  line but got "+fields.length + 
								" from "+line);
						continue;
					}
					adaptors.put(fields[0], fields[1]);
				}
				reader.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.chunk = chunk;	
			this.isPairedEnd = isPairedEnd;
			if(isIllumina)
			{
				mate1Adapt = adaptors.get("IlluminaMate1"); 
				mate2Adapt = adaptors.get("IlluminaMate2");
			}
			else
			{
				mate1Adapt = adaptors.get("IonAdaptor");
				mate2Adapt = adaptors.get("IonVector");
			}
		}
		/**
		 * Same setup but adapters come from SequenceUtils, so no file is read.
		 */
		public ChunkProcessor(SequenceChunk chunk,boolean isPairedEnd, AlignerParams params,boolean isIllumina)
		{
			this.isIllumina = isIllumina;
			this.params = params;
			allowedfrac = this.params.getMinfractionRead() / (double)100;
			qThresh = this.params.getQualityTrim();
			qThresh = this.params.getQualityTrim();
			minAdaptorOverlap = this.params.getMinAdaptorOverlapinBases();
			allowedErrorInAdaptor = this.params.getAllowedErrorInAdaptor();
			maskBases = this.params.getMaskBases();
			maskingString = "";
			for(int i=0; i<maskBases; ++i)
			{
				maskingString += "B";
			}
			this.chunk = chunk;	
			this.isPairedEnd = isPairedEnd;
			if(isIllumina)
			{
				mate1Adapt = SequenceUtils.GetIlluminaMate1Adaptor(); 
				mate2Adapt = SequenceUtils.GetIlluminaMate2Adaptor();
			}
			else
			{
				mate1Adapt = SequenceUtils.GetIONAdaptor();
				mate2Adapt = SequenceUtils.GetIONVector();;
			}
		}
		/* Returns the SequenceChunk with Processed sequences
		 * (non-Javadoc)
		 * @see java.util.concurrent.Callable#call()
		 */
		@Override
		public SequenceChunk call() throws Exception {
			try {
				if(isPairedEnd)
				{
					Sequence SeqArr[];
					SeqArr = new Sequence[2];
					List<Sequence> firstR = chunk.getFirst();
					List<Sequence> secondR = chunk.getSecond();
					int sizeFirst = firstR.size();
					int sizeSecond = secondR.size();
					List<Sequence> first = new ArrayList<Sequence>();
					List<Sequence> second = new ArrayList<Sequence>();
					// Two empty lists mean the end markers from both readers; a list holding two
					// nulls tells each ChunkWriter to stop.
					if(sizeFirst == 0 && sizeSecond == 0)
					{	
						List<List<Sequence>> result = new ArrayList<List<Sequence>>();
						for(int i =0; i < 2; ++i)
						{
							result.add(null);
						}
						chunk.setProcessed(result);
						return chunk;
					}

					// Always iterate over the smaller array and search the larger one
					// for a match
					int smallerSize = (sizeFirst<sizeSecond) ? sizeFirst : sizeSecond;
					// firstR1 is true when the first list is at least as large as the second. Each
					// read of the other list is looked up by name with match, and each found pair
					// is appended to firstR1List and firstR2List at the same position.
					boolean firstR1 = (sizeFirst<sizeSecond) ? false : true;
					List<Sequence> firstR1List = new ArrayList<Sequence>();
					List<Sequence> firstR2List = new ArrayList<Sequence>();
					if(firstR1)
					{
						for(int i=0; i < sizeFirst ; ++i)
						{
							first.add(firstR.get(i));
						}
						int index = 0;
						try {
							for(int j=0;j<sizeSecond && (!first.isEmpty());++j)
							{
								index = match(secondR.get(j), first);
								if(index != -1)
								{
									firstR2List.add(secondR.get(j));
									firstR1List.add(first.get(index));
								}
							}
							// Every read left unmatched in the first list adds one to the discard
							// count.
							numDiscardedReads += (first.size() - firstR1List.size());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						for(int i=0; i < sizeSecond ; ++i)
						{
							second.add(secondR.get(i));
						}
						for(int j=0;j<sizeFirst&& (!second.isEmpty());++j)
						{
							int index = 0;
							index = match(firstR.get(j), second);
							if(index != -1)
							{
								firstR2List.add(second.get(index));
								firstR1List.add(firstR.get(j));
								// Removing the matched mate means each read of the second list
								// pairs with at most one first read.
								second.remove(index);
							}
						}
						numDiscardedReads += (secondR.size() - firstR2List.size());
					}
					
					// No pairs in this chunk gives two empty lists, not nulls, so the writers
					// write nothing and keep running.
					if(firstR1List.isEmpty() || firstR1List.isEmpty())
					{
						List<List<Sequence>> result = new ArrayList<List<Sequence>>();
						for(int i =0; i < 2; ++i)
						{
							result.add(new ArrayList<Sequence>());
						}
						chunk.setProcessed(result);
						return chunk;
					}
					// Both ternary branches give firstR1List.size(); the two lists always grow
					// together, so their sizes match.
					int secondrange = (firstR1List.size()<firstR2List.size()) ? firstR1List.size() : firstR1List.size();
					List<Sequence> one = new ArrayList<Sequence>();
					List<Sequence> two = new ArrayList<Sequence>();
					try {
						for(int k=0;k<secondrange;++k)
						{
							SeqArr[0] = firstR1List.get(k);
							SeqArr[1] = firstR2List.get(k);
							Sequence output[] = doProcessing(SeqArr);
							// A null or partial result from doProcessing drops the pair and adds
							// two to the discard count.
							if(output == null || output[0] == null || output[1] == null)
							{	
								numDiscardedReads += 2;
								continue;
							}
							one.add(output[0]);
							two.add(output[1]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// return one and two lists as List Of List
					List<List<Sequence>> result = new ArrayList<List<Sequence>>();
					result.add(one);
					result.add(two);
					chunk.setProcessed(result);
				}
				else{
					List<Sequence> firstR = chunk.getFirst();
					int sizeFirst = firstR.size();
					// An empty list is the end marker; a list holding one null stops the single
					// writer.
					if(sizeFirst == 0)
					{	
						List<List<Sequence>> result = new ArrayList<List<Sequence>>();
						for(int i =0; i < 1; ++i)
						{
							result.add(null);
						}
						chunk.setProcessed(result);
						return chunk;
					}
					List<Sequence> first = new ArrayList<Sequence>();
					int count = sizeFirst;
					for(int k=0;k<count;++k)
					{
						// A null result drops the read and adds two to the discard count.
						Sequence output = doProcessingSingleEnd(firstR.get(k),isIllumina);
						if(output == null)
						{	
							numDiscardedReads += 2;
							continue;
						}
						first.add(output);
					}
					// return the list as List Of List
					List<List<Sequence>> result = new ArrayList<List<Sequence>>();
					result.add(first);
					chunk.setProcessed(result);				
				}
				return chunk;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		/**
		 * Returns the index of the first read in the list whose name matches seq's name, or -1.
		 * Names match when equal ignoring case. When seq's name has a space, it is enough for the
		 * text before that space to match the same-length prefix of the other name, e.g. "r1 1:N"
		 * and "r1 2:N" match on "r1". A candidate name shorter than that prefix makes substring
		 * throw.
		 */
		private int match(Sequence seq, List<Sequence> list) {
			int index = -1;
			for(int i=0 ;i<list.size(); ++i)
			{
				Sequence curr = list.get(i);
				if(seq.getName().equalsIgnoreCase(curr.getName())){
					index = i;
					break;
				}
				else if(seq.getName().indexOf(" ") != -1 && seq.getName().substring(0, seq.getName().indexOf(" "))
						.equalsIgnoreCase(curr.getName().substring(0, seq.getName().indexOf(" ")))){
					index = i;
					break;
				}
			}
			return index;
		}
		/**
		 * to find and trimm at the adaptor position
		 * @param seqStr
		 * @param qualityStr
		 * @param adapt
		 * @return
		 */
		private List<String> doExactTrim(String seqStr, String qualityStr, String adapt)
		{
			// Cuts sequence and quality at the first occurrence of the adapter, e.g. "ACGTADAPT"
			// with adapter "ADAPT" gives "ACGT". The prefix left before the first occurrence
			// cannot contain the adapter again, so the loop ends after one cut. A null adapter
			// makes indexOf throw, and the catch then returns both strings unchanged.
			List<String> result = new ArrayList<String>();
			try {
				int index = seqStr.indexOf(adapt);
				while(index != -1)
				{
					seqStr = seqStr.substring(0,index);
					// Quality is cut at the same index, so its length keeps matching the sequence.
					qualityStr = qualityStr.substring(0,index);
					if(seqStr.length() <=1)
						break;
					index = seqStr.indexOf(adapt);
				}
			} catch (Exception e) {
				result.add(seqStr);
				result.add(qualityStr);
				return result;
			}
			result.add(seqStr);
			result.add(qualityStr);
			return result;
		}
		/**
		 * perform trimming based on quality threshold
		 * @param quality
		 * @param threshold
		 * @param minLen
		 * @return
		 */
		private int doQualityTrim(int[] quality, int threshold, int minLen)
		{
			if(!isIllumina)
				return 0;
			// Scans from the last base down to minLen, adding threshold minus quality, and stops
			// when the running sum turns negative. The cut point is the position where the sum
			// peaked. With threshold 20, qualities 30,30,30,10,5 and minLen 2: position 4 gives
			// 15, position 3 gives 25 (peak), position 2 gives 15, so it returns 3 and the first
			// three bases are kept.
			int index = 0;
			int discardIndex = quality.length;
			int score = 0;
			int max = 0;
			for(int i=discardIndex-1;i>=minLen;--i)
			{
				score += threshold - quality[i];
				if(score < 0)
					break;
				if(score > max)
				{
					max = score;
					index = i;
				}
					
			}
			// Returns -1, which makes the caller drop the read, when the length kept up to the cut
			// point is at most minLen. Returns 0 when no base raised the score.
			if(index > 0 && index <= minLen)
				return -1;
			return index;
		}
	
		/**
		 * trims the single end reads based on quality and adaptor  
		 * and then masks the leading bases
		 * @param seq
		 * @param isIllumina
		 * @return
		 */
		private Sequence doProcessingSingleEnd(Sequence seq, boolean isIllumina)
		{
			Sequence result = null;
			boolean flag = true;
			try {
				Sequence firstSeq = seq;
				String seqStr1 = firstSeq.getSequence();
		 		String qualityStr1 = firstSeq.getQuality();
				int len = seqStr1.length();
				// Shortest length a read can be trimmed to, e.g. allowedfrac 0.5 on a 100-base
				// read gives 50.
				int minLen =(int)(allowedfrac * len);
				// trim based on quality
				int trim = doQualityTrim(firstSeq.getQualityAsInteger(true), qThresh, minLen);
				// -1 drops the read; 0 leaves it untouched; any other value is the number of bases
				// to keep.
				if(trim == -1)
					flag = false;
				else if(trim > 0)
				{
					seqStr1 = seqStr1.substring(0,trim);
					qualityStr1 = qualityStr1.substring(0,trim);
				}
				
				// trim read based on exact match with the adaptor
				if(flag)
				{
					List<String> list = doExactTrim(seqStr1, qualityStr1, mate1Adapt);
					seqStr1 = list.get(0);
					qualityStr1 = list.get(1);
					// For example, 40 bases left of an original 100 gives 0.4, which is not above
					// an allowedfrac of 0.5, so the read is dropped.
					if(((float) (seqStr1.length()) / (float) (len)) <= allowedfrac)
					{
						numDiscardedReads++;
						flag = false;
					}
				}
				// trim based on min adaptor overlap and max permissible errors
				if(flag)
				{
					SemiGlobalAlignment adaptorAligner = new SemiGlobalAlignment(seqStr1, mate1Adapt, minAdaptorOverlap,
							allowedErrorInAdaptor);
					// When isIllumina is false, the aligner is rebuilt with fixed values of one
					// base of overlap and three errors, ignoring the params values.
					if(!isIllumina)
					{
						adaptorAligner = new SemiGlobalAlignment(seqStr1, mate1Adapt, 1,
							3,isIllumina);
					}
					int adaptorStart = adaptorAligner.getAlignedAdaptor();
					// -1 means no adapter was found; otherwise the read is cut where the aligned
					// adapter begins.
					if(adaptorStart != -1)
					{
						seqStr1 = seqStr1.substring(0, adaptorStart);
						qualityStr1 = qualityStr1.substring(0, adaptorStart);
						// check if it fulfils the condition of allowed frac
						if(((float) (seqStr1.length()) / (float) (len)) <= allowedfrac)
						{
							numDiscardedReads++;
							flag = false;
						}
					}
				}
				// check if the read still passes the flag
				if(!flag)
					return result;
				int offSet = firstSeq.getPhredOffset();
				// mask the adaptors
				if((qualityStr1.length()-1) >= maskBases)
				{
					String tempString = qualityStr1.substring(maskBases,qualityStr1.length());
					qualityStr1 = maskingString + tempString;
				}
				// The new record keeps the original name, comment and Phred offset with the
				// trimmed sequence and masked quality.
				Sequence seq1 = new Sequence(firstSeq.getName(), seqStr1,
						firstSeq.getComment(), qualityStr1, offSet);
				result = seq1;
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			return result;
		}
	
		/**
		 * trims both reads of the pair based on quality and adaptor  
		 * and then masks the leading bases
		 * @param seq
		 * @return
		 */
		private Sequence[] doProcessing(Sequence seq[])
		{
			Sequence output[] = null;
			boolean flag = true;
			try {
				Sequence firstSeq = seq[0];
				Sequence secondSeq = seq[1];
				// if not same name then return null
				if(!firstSeq.getName().equalsIgnoreCase(secondSeq.getName()))
				{
					// If the names differ and the first name has no space, substring(0, -1) throws
					// and the outer catch returns null, which call() counts as a dropped pair.
					if(!firstSeq.getName().substring(0, firstSeq.getName().indexOf(" "))
							.equalsIgnoreCase(secondSeq.getName().substring(0, firstSeq.getName().indexOf(" "))))
					{
						numDiscardedReads+=2;
						return output;	
					}
				}
				String seqStr1 = firstSeq.getSequence();
		 		String qualityStr1 = firstSeq.getQuality();
				int len1 = seqStr1.length();
				// minLen is taken from the first read's length and used for both reads' quality
				// trim.
				int minLen =(int)(allowedfrac * len1);
				String seqStr2 = secondSeq.getSequence();
		 		String qualityStr2 = secondSeq.getQuality();
				int len2 = seqStr2.length();
				
				// trim based on quality
				int trim = doQualityTrim(firstSeq.getQualityAsInteger(true), qThresh, minLen);
				if(trim == -1)
					flag = false;
				else if(trim > 0)
				{
					seqStr1 = seqStr1.substring(0,trim);
					qualityStr1 = qualityStr1.substring(0,trim);
				}
				
				// The second read is quality-trimmed only if the first survived; a failure in
				// either read drops the pair.
				if(flag)
				{					
					int[] qual = secondSeq.getQualityAsInteger(true);
					try {
						trim = doQualityTrim(qual, qThresh, minLen);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(trim == -1)
						flag = false;
					else if(trim > 0)
					{
						try {
							seqStr2 = seqStr2.substring(0,trim);
							qualityStr2 = qualityStr2.substring(0,trim);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				}
				// trim reads based on exact match with the adaptors

				if(flag)
				{
					List<String> list = doExactTrim(seqStr1, qualityStr1, mate1Adapt);
					seqStr1 = list.get(0);
					qualityStr1 = list.get(1);
					if(((float) (seqStr1.length()) / (float) (len1)) <= allowedfrac)
					{
						numDiscardedReads++;
						flag = false;
					}
				}
				// Adapter steps run in a fixed order: exact match on read 1, then read 2, then
				// approximate match on read 1, then read 2. The first failure skips all later
				// steps.
				if(flag)
				{
					List<String> list = doExactTrim(seqStr2, qualityStr2, mate2Adapt);
					seqStr2 = list.get(0);
					qualityStr2 = list.get(1);
					
					if(((float) (seqStr2.length()) / (float) (len1)) <= allowedfrac)
					{
						numDiscardedReads++;
						flag = false;
					}
				}

				// trim based on min adaptor overlap and max permissible errors
				if(flag)
				{
					SemiGlobalAlignment adaptorAligner = new SemiGlobalAlignment(seqStr1, mate1Adapt, minAdaptorOverlap,
							allowedErrorInAdaptor);
					int adaptorStart = adaptorAligner.getAlignedAdaptor();
					if(adaptorStart != -1)
					{
						seqStr1 = seqStr1.substring(0, adaptorStart);
						qualityStr1 = qualityStr1.substring(0, adaptorStart);
						// check if it fulfils the condition of allowed frac
						if(((float) (seqStr1.length()) / (float) (len1)) <= allowedfrac)
						{
							numDiscardedReads++;
							flag = false;
						}
					}
				}
				if(flag)
				{
					SemiGlobalAlignment adaptorAligner = new SemiGlobalAlignment(seqStr2, mate2Adapt, minAdaptorOverlap,
							allowedErrorInAdaptor);
					int adaptorStart = adaptorAligner.getAlignedAdaptor();
					if(adaptorStart != -1)
					{
						seqStr2 = seqStr2.substring(0, adaptorStart);
						qualityStr2 = qualityStr2.substring(0, adaptorStart);
						// check if it fulfils the condition of allowed frac
						if(((float) (seqStr2.length()) / (float) (len1)) <= allowedfrac)
						{
							numDiscardedReads++;
							flag = false;
						}
					}
				}
				// check if the reads still passes the flag
				if(!flag)
					return output;
				int offSet = firstSeq.getPhredOffset();
				// mask the adaptors
				String tempString = qualityStr1.substring(maskBases,qualityStr1.length());
				qualityStr1 = maskingString + tempString;
				try {
					 tempString = qualityStr2.substring(maskBases,qualityStr2.length());
					qualityStr2 = maskingString + tempString;
				} catch (Exception e) {
					e.printStackTrace();
				}
				Sequence seq1 = new Sequence(firstSeq.getName(), seqStr1,
						firstSeq.getComment(), qualityStr1, offSet);
				Sequence seq2 = new Sequence(secondSeq.getName(), seqStr2,
						secondSeq.getComment(), qualityStr2, offSet);
				// Both reads are returned only when every step passed; any earlier return leaves
				// output null.
				output = new Sequence[2];
				output[0] = seq1;
				output[1] = seq2;
			} catch (Exception e) {
				e.printStackTrace();
				return output;
			}
			return output;
		}

	}
	//----------------private class- to read from fq file in chunks------------------
	class ChunkReader implements Runnable {

		/**
		 * Number of records per list handed to the processing loop; the last list may be smaller.
		 */
		public static final int SIZEOfChunk = 1000;
		private Reader reader;
		private ArrayBlockingQueue<List<Sequence>> readerQueue;
		private AtomicBoolean success;

		public ChunkReader(final Reader reader,
				final ArrayBlockingQueue<List<Sequence>> readerQueue) {
			this.reader = reader;
			this.readerQueue = readerQueue;
			this.success = new AtomicBoolean();
		}

		public boolean isComplete() {
			return this.success.get();
		}

		@Override
		public void run() {
			try {

				List<Sequence> list = new ArrayList<Sequence>();
				// A full list is handed over and a fresh list started, so a list is never changed
				// after it has been queued.
				while (this.reader.hasNext()) {
					list.add(this.reader.next());
					if (list.size() >= SIZEOfChunk) {
						this.readerQueue.put(list);
						list = new ArrayList<Sequence>();
					}
				}
				// The final partial list, if any, is queued before the end marker.
				if (list.size() > 0) {
					this.readerQueue.put(list);
				}
			} catch (final IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			} catch (final InterruptedException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			} finally {
				// Set in finally, so isComplete reports that the thread finished, not that reading
				// succeeded.
				this.success.set(true);
				// add an empty list to signal the end of input
				try {
					// The empty list is the end marker the processing loop waits for; it is queued
					// even after an exception.
					this.readerQueue.put(new ArrayList<Sequence>());
				} catch (final InterruptedException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
		}
	}

	//----------------private class- to write trimmed sequence records in chunks------------------
	
	class ChunkWriter implements Runnable {

		private Writer serializer;
		private ArrayBlockingQueue<Future<SequenceChunk>> serializerQueue;
		/**
		 * Which list of SequenceChunk.getProcessed() this writer writes: 0 for the first mate, 1
		 * for the second.
		 */
		private int recIndex;
		private AtomicBoolean complete;

		public ChunkWriter(Writer serializer,
				ArrayBlockingQueue<Future<SequenceChunk>> serializerQueue, int recIndex) {
			this.serializer = serializer;
			this.serializerQueue = serializerQueue;
			this.recIndex = recIndex;
			this.complete = new AtomicBoolean();
		}

		public boolean isComplete() {
			return this.complete.get();
		}

		@Override
		public void run() {
			List<Sequence> processedReads;
			
			try {
				// take() waits for the next future and get() waits for its task to finish, so
				// records are written in submission order. A task failure arrives here as an
				// ExecutionException and stops this writer.
				processedReads = serializerQueue.take().get().getProcessed().get(recIndex);
				// A null list comes only from a chunk built from empty end markers, so the writer
				// stops after the last real chunk.
				while (processedReads != null) {
					for (final Sequence read : processedReads) {
						serializer.writeRecord(read);
					}
					processedReads = serializerQueue.take().get().getProcessed().get(recIndex);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			} finally {
				// Set in finally, so isComplete becomes true whether writing ended normally or by
				// an exception.
				this.complete.set(true);
			}
		}
	}

	//----------------class that holds the data of chunks being processed------------------
	public class SequenceChunk{
		
		/**
		 * Lists as read; original2 is null in single-end mode.
		 */
		private List<Sequence> original1;
		private List<Sequence>  original2;
		/**
		 * Starts empty; ChunkProcessor replaces it with one list per output. The synchronized
		 * accessors let writer threads see the value set by a pool thread.
		 */
		private List<List<Sequence>> processed;
		
		public synchronized List<List<Sequence>> getProcessed() {
			return processed;
		}

		public synchronized void setProcessed(List<List<Sequence>> processed) {
			this.processed = processed;
		}
		public synchronized List<Sequence> getFirst() {
			return original1;
		}
		public synchronized List<Sequence> getSecond() {
			return original2;
		}

		public SequenceChunk(List<Sequence> original1, List<Sequence>  original2)
		{
			this.original1 = original1;
			this.original2 = original2;
			this.processed = new ArrayList<List<Sequence>>();
		}

	}

	@Override
	public Object GetOutPut() {
		return null;
	}
}
