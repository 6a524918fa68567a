/*
 * Annotates the variant entries held in an array of genomic loci by splitting the array into
 * ranges whose total entry count stays near maxEnts and running an NCBI report generator on each
 * range. compute picks a split index with partition and forks left and right subtasks over the
 * same shared loci array. Each leaf copies its range, flattens its entries through EntryChunks,
 * annotates them, and slices the annotated entries back into the shared array at the same indices.
 * Every task registers one party on the shared phaser; the root arrives and waits for the phase to
 * advance while subtasks arrive and deregister.
 */
package com.telvizo.variants.Algorithms.tasks;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.snpEffect.Config;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.GenomicCoordinates;
import com.telvizo.mutation.steps.NCBIAnnotationDetails;
import com.telvizo.mutation.steps.NCBIVariationReportGenerator;
import com.telvizo.variants.Algorithms.SureCallRulesFactory;
import com.telvizo.variants.Algorithms.factory.AnnotatorFactory;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Phaser;

public class PhasedAnnotationTask extends PhasedTask<GenomicCoordinates[]> {
	private static final long serialVersionUID = -5387368862967187162L;
	
	/**
	 * Split index and threshold: it starts as the constructor value and is overwritten by
	 * partition.
	 */
	private int  process = 0;
	private GenomicCoordinates[] loci;
	private String dbSNFPFolder;
	private HashMap<String, String> dbSNFPAnnotationDetails;
	private  HashMap<String, String> renameDBSNFPAnnotationHeader;
	private NCBIAnnotationDetails annotationDetails;
	private Properties prop;
	private String effectsConfig;
	private AnnotatorFactory annotatorFactory;
	private SureCallJobArguements sureCallJobArguements;
	private SureCallRulesFactory[] factories;
	private Properties[] selectedTrackDetails;
	/**
	 * Running entry count above which partition places a split.
	 */
	private int maxEnts;
	private Config config;
	private List<String> ncbiReportPathList;
	
	
	public String getDbSNFPFolder() {
		return dbSNFPFolder;
	}
	public void setDbSNFPFolder(String dbSNFPFolder) {
		this.dbSNFPFolder = dbSNFPFolder;
	}
	public HashMap<String, String> getDbSNFPAnnotationDetails() {
		return dbSNFPAnnotationDetails;
	}
	public void setDbSNFPAnnotationDetails(
			HashMap<String, String> dbSNFPAnnotationDetails) {
		this.dbSNFPAnnotationDetails = dbSNFPAnnotationDetails;
	}
	public HashMap<String, String> getRenameDBSNFPAnnotationHeader() {
		return renameDBSNFPAnnotationHeader;
	}
	public void setRenameDBSNFPAnnotationHeader(
			HashMap<String, String> renameDBSNFPAnnotationHeader) {
		this.renameDBSNFPAnnotationHeader = renameDBSNFPAnnotationHeader;
	}
	public NCBIAnnotationDetails getAnnotationDetails() {
		return annotationDetails;
	}
	public void setAnnotationDetails(NCBIAnnotationDetails annotationDetails) {
		this.annotationDetails = annotationDetails;
	}
	public Properties getProp() {
		return prop;
	}
	public void setProp(Properties prop) {
		this.prop = prop;
	}
	public String getEffectsConfig() {
		return effectsConfig;
	}
	public void setEffectsConfig(String effectsConfig) {
		this.effectsConfig = effectsConfig;
	}
	public AnnotatorFactory getAnnotatorFactory() {
		return annotatorFactory;
	}
	public void setAnnotatorFactory(AnnotatorFactory annotatorFactory) {
		this.annotatorFactory = annotatorFactory;
	}
	public SureCallJobArguements getSureCallJobArguements() {
		return sureCallJobArguements;
	}
	public void setSureCallJobArguements(
			SureCallJobArguements sureCallJobArguements) {
		this.sureCallJobArguements = sureCallJobArguements;
	}
	public SureCallRulesFactory[] getFactories() {
		return factories;
	}
	public void setFactories(SureCallRulesFactory[] factories) {
		this.factories = factories;
	}
	public Properties[] getSelectedTrackDetails() {
		return selectedTrackDetails;
	}
	public void setSelectedTrackDetails(Properties[] selectedTrackDetails) {
		this.selectedTrackDetails = selectedTrackDetails;
	}
	public GenomicCoordinates[] getLoci() {
		return loci;
	}
	public void setLoci(GenomicCoordinates[] loci) {
		this.loci = loci;
	}
	
	
	
	/**
	 * Covers the whole array, indices 0 to loci.length-1.
	 */
	public PhasedAnnotationTask(Phaser phaser,GenomicCoordinates[] loci,
			String dbSNFPFolder,
			HashMap<String, String> dbSNFPAnnotationDetails,
			HashMap<String, String> renameDBSNFPAnnotationHeader,
			NCBIAnnotationDetails annotationDetails, Properties prop,
			String effectsConfig, Config config,AnnotatorFactory annotatorFactory,
			SureCallJobArguements sureCallJobArguements,
			SureCallRulesFactory[] factories, Properties[] selectedTrackDetails,int maxEnts,int process,List<String> ncbiReportPathList) {
		this(0, loci.length - 1, phaser, loci,dbSNFPFolder,dbSNFPAnnotationDetails,
				renameDBSNFPAnnotationHeader,annotationDetails,prop,effectsConfig,config,
				annotatorFactory,sureCallJobArguements,factories,selectedTrackDetails,maxEnts,process,ncbiReportPathList);
		
		
	}

	protected PhasedAnnotationTask(int start, int end, Phaser phaser, GenomicCoordinates[] loci,
			String dbSNFPFolder,
			HashMap<String, String> dbSNFPAnnotationDetails,
			HashMap<String, String> renameDBSNFPAnnotationHeader,
			NCBIAnnotationDetails annotationDetails, Properties prop,
			String effectsConfig, Config config,AnnotatorFactory annotatorFactory,
			SureCallJobArguements sureCallJobArguements,
			SureCallRulesFactory[] factories, Properties[] selectedTrackDetails,int maxEnts,int process,List<String> ncbiReportPathList) {
		super(start, end, phaser);
		
		this.loci = loci;
		this.dbSNFPFolder = dbSNFPFolder;
		this.dbSNFPAnnotationDetails = dbSNFPAnnotationDetails;
		this.renameDBSNFPAnnotationHeader = renameDBSNFPAnnotationHeader;
		this.annotationDetails = annotationDetails;
		this.prop = prop;
		this.effectsConfig = effectsConfig;
		this.config = config;
		this.annotatorFactory = annotatorFactory;
		this.sureCallJobArguements = sureCallJobArguements;
		this.factories = factories;
		this.selectedTrackDetails = selectedTrackDetails;
		// Each task, root or subtask, registers one party here, and compute arrives once for it.
		this.phaser.register();
		this.maxEnts = maxEnts;
		this.process = process;
		this.ncbiReportPathList = ncbiReportPathList;
		
	}
	public int getMaxEnts() {
		return maxEnts;
	}

	public void setMaxEnts(int maxEnts) {
		this.maxEnts = maxEnts;
	}

	public static void main(String [] args) {
		
	}
	private int partition()
	{
		
		boolean load=false;
		int totalEnts=0;
		int partition = 0;
		// Walks from left to the end of the array, not only to right, summing the entry counts of
		// loci with variants; the first index where the sum passes maxEnts becomes the split. With
		// maxEnts 100 and counts 40, 50 and 30 from left, the sums are 40, 90 and 120, so the
		// split is the third index. An exception on a locus, such as from a null slot, skips that
		// locus.
		for(int i=left;i<loci.length;i++)
		{
			try
			{
				if(loci[i].HasVariants())
				{					
					totalEnts+=loci[i].getEntSize();
					if(totalEnts > maxEnts)
					{
						partition = i;
						load = true;
						break;
					}
				}
			}catch(Exception e)
			{
				
			}
		}
		
		// With no overflow the split is the last index, which compute treats as processing
		// everything in this task.
		if(!load)
		{
			partition = loci.length-1;
		}
		process = partition;
		return process;
	}

	@Override
	protected GenomicCoordinates[] compute() {

		// process is both the split threshold and the split index carried into subtasks.
		if ((right - left) > process) {
			
			partition();
			// If no split point is found the whole remainder is processed here, arriving on the
			// phaser before returning.
			if(process == loci.length-1)
			{
				try {
					return process();
				} catch (Exception e) {
					 e.printStackTrace();
					 throw new RuntimeException(e);
					 
				} finally {
					if (isRoot()) {
						phaser.arriveAndAwaitAdvance();
					} else {
						phaser.arriveAndDeregister();
					}
				}
			}
				
			// The left task covers left to process and the right task covers process+1 to right;
			// both share loci and carry the new process value as their threshold.
			PhasedAnnotationTask left = new PhasedAnnotationTask(this.left, process,
					phaser,loci,dbSNFPFolder,dbSNFPAnnotationDetails,
					renameDBSNFPAnnotationHeader,annotationDetails,prop,effectsConfig,config,
					annotatorFactory,sureCallJobArguements,factories,selectedTrackDetails,maxEnts,process,ncbiReportPathList);

			PhasedAnnotationTask right = new PhasedAnnotationTask( process + 1, this.right,
					phaser,loci,dbSNFPFolder,dbSNFPAnnotationDetails,
					renameDBSNFPAnnotationHeader,annotationDetails,prop,effectsConfig,config,
					annotatorFactory,sureCallJobArguements,factories,selectedTrackDetails,maxEnts,process,ncbiReportPathList);

			// Both halves are forked and joined, so a failure in either reaches this task; the
			// phaser still tracks completion.
			left.fork();
			right.fork();
			left.join();
			right.join();

		} else {
			try {
				loci = process();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}

		// This arrival comes after both children are joined on the split path, or after process on
		// the leaf path.
		if (isRoot()) {
			phaser.arriveAndAwaitAdvance();
		} else {
			phaser.arriveAndDeregister();
		}
		
		// left is shifted by process after the result is ready; the returned array is the shared
		// loci array, not a copy of this range.
		left += process;
		return loci;
	}

	private GenomicCoordinates[] process() throws Exception {
		
		GenomicCoordinates[] localloci =null;
		
		// The copy loop below includes index right, filling every slot of localloci.
		// EntryChunks and updateCoords skip null loci.
		if(this.left == this.right)
			localloci = new GenomicCoordinates[1];
		else
			localloci = new GenomicCoordinates[right-this.left + 1];
		int lcount = 0;
		for(int i=this.left ;i <= right;i++)
			localloci[lcount++] = loci[i];

		EntryChunks entchunks = new EntryChunks(localloci);

		// Entries are flattened in locus order with per-locus counts kept in indices, which
		// updateCoords later uses to cut the annotated list back.
		List<VcfEntry> allentries = entchunks.getAllEntries();
		// A range with no variant entries has nothing to annotate.
		if (allentries.isEmpty())
			return this.loci;

		VcfEntry[] mainarray = allentries.toArray(new VcfEntry[] {});
		ForkJoinPool pool = SureCallFJPool.GetFJPool();
		// counterup is opened at once; counterdown is passed to the generator and awaited after
		// invoke, so this method continues only once it reaches zero.
		CountDownLatch counterup = new CountDownLatch(1);
		counterup.countDown();
		CountDownLatch counterdown = new CountDownLatch(1);
		VcfFileIterator[] vfitr = new VcfFileIterator[1];
		// Uses the VCF iterator of the first entry for all entries.
		vfitr[0] = allentries.get(0).getVcfFileIterator();
		BufferedWriter[] writers = new BufferedWriter[1];
		String[] headers = new String[1];
		String someotherheaderinfo = "";

		// Only the first report path is written; each call appends to that file.
		writers[0] = new BufferedWriter(new FileWriter(ncbiReportPathList.get(0), true));

		String header = "";

		// If the iterator is not ready, header stays empty, which is not null, so a bare newline
		// is written and passed on; only a null readLine reaches the exception.
		if (vfitr[0].ready())
			header = vfitr[0].readLine();
		if (header != null) {
			writers[0].flush();
			headers[0] = header;
			writers[0].write(headers[0] + "\n");
			header = someotherheaderinfo	+ header + "\n";
		} else {
			// The VCF has no header line.
			throw new Exception();
		}
		
		// A missing flag leaves the value false; otherwise Boolean.valueOf gives true only for the
		// text "true" in any letter case.
		String flipteststrand = sureCallJobArguements.getJobArguements().getSureCallDataFile().getAnalysisMethod().getParamHashMap().get(IParameters.VERSION_OF_ANNOTATIONS_FLAG);
		boolean negativeteststrandFlip = false;
		if(flipteststrand != null)
		{
			negativeteststrandFlip = Boolean.valueOf(flipteststrand);
		}

		NCBIVariationReportGenerator ncbiand10x = new NCBIVariationReportGenerator(1, pool,
				dbSNFPFolder, getDbSNFPAnnotationDetails(), renameDBSNFPAnnotationHeader,
				annotationDetails, mainarray, vfitr, header, prop, writers,
				counterup, counterdown, effectsConfig,config,annotatorFactory,
				sureCallJobArguements,factories,selectedTrackDetails,null,negativeteststrandFlip,
				new ArrayList<>());

		pool.invoke(ncbiand10x);

		try {
			counterdown.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// The generator's first entry list is cut back per locus by the counts recorded in
		// EntryChunks; a length mismatch between loci and indices throws.
		localloci = entchunks.updateCoords(localloci, ncbiand10x.getVcfEntries().get(0));

		int lcount1 = 0;
		// Writes the annotated loci back into the shared array for indices left up to right,
		// including right.
		for(int i=this.left;i <= right;i++)
			this.loci[i] = localloci[lcount1++];
		
		return this.loci;
	}

	@Override
	protected boolean isRoot() {
		// Root is the task whose range spans the whole array, so a subtask counts as root only if
		// it also covers every index.
		if ((right - left) == (loci.length - 1))
			return true;
		else
			return false;
	}
	
	/**
	 * Flattens a loci range's entries into one list and records each locus's entry count at its
	 * position, so a list annotated in the same order can be cut back per locus.
	 */
	class EntryChunks
	{
		private int[] indices = null;
		private List<VcfEntry> allEntries = null;
		
		public int[] getIndices() {
			return indices;
		}

		public void setIndices(int[] indices) {
			this.indices = indices;
		}

		public List<VcfEntry> getAllEntries() {
			return allEntries;
		}

		public void setAllEntries(List<VcfEntry> allEntries) {
			this.allEntries = allEntries;
		}
		
		/**
		 * Null loci, loci without variants and loci with zero entries keep a count of 0 and add
		 * nothing.
		 */
		public EntryChunks(GenomicCoordinates[] loci)
		{
			allEntries = new LinkedList<VcfEntry>();
			indices = new int[loci.length];
			
			for(int i=0;i < loci.length;i++)
			{
				if(loci[i] != null)
				{
					if(loci[i].HasVariants())
					{
						if(loci[i].getEntSize() != 0)
						{
							indices[i] = loci[i].getEntSize();
							allEntries.addAll(loci[i].getEntries());
						}
					}
				}
			}
			
		}
		
		/**
		 * Cuts the list into consecutive sublists of the recorded sizes, one per locus including
		 * empty ones; for counts 2, 0 and 3 the ranges are 0-2, 2-2 and 2-5. A list shorter than
		 * the total count makes subList throw, and the exception is rethrown.
		 */
		public List<List<VcfEntry>> getOriginalChunks(LinkedList<VcfEntry> vcfEntries)
		{
			
			
			List<List<VcfEntry>> chunks = new ArrayList<List<VcfEntry>>();
			int offset = 0;
			for(int i=0;i < indices.length;i++)
			{
				try
				{
					List<VcfEntry> chunk = vcfEntries.subList(offset, offset + indices[i]);
					chunks.add(chunk);
					offset += indices[i];
				}catch(Exception e)
				{
					throw e;
				}
			}
			
			return chunks;
			
		}
		
		/**
		 * Uses the same slicing as getOriginalChunks and sets each non-null locus's entries to its
		 * sublist, a view backed by vcfEntries; the length check requires the same array length
		 * that built the chunks.
		 */
		public GenomicCoordinates[] updateCoords(GenomicCoordinates[] loci,ArrayList<VcfEntry> vcfEntries) throws Exception
		{
			int offset = 0;
			if(indices.length != loci.length)
				throw new Exception("Coordinates are not the ones which were used to build chunks");
				
			for(int i=0;i < indices.length;i++)
			{
				try
				{
					List<VcfEntry> chunk = vcfEntries.subList(offset, offset + indices[i]);
					if(loci[i] != null)
						loci[i].setEntries(chunk);
					offset += indices[i];
				}catch(Exception e)
				{
					throw e;
				}
			}
			
			return loci;
			
		}
		
	}

}
