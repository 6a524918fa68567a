/*
 * Reads lists of VCF file paths for one sample, groups them into keys, and then loads and filters
 * the variant entries of each key in a fork/join tree. The root constructor builds the key list
 * and the key-to-files map through ConvertOutput. compute then halves the key list until a task
 * holds one key, that leaf's DoTask loads the key's files, and results are combined pairwise with
 * Merge. Child tasks share the parent's stratification map. Only analysis type 0 is handled; for
 * other types DoTask and GetTaskSplit return empty collections.
 */
package com.telvizo.variants.Algorithms.tasks;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.variants.Algorithms.params.SamtoolsParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RecursiveTask;

public class VariantInterpretationTask extends
		RecursiveTask<HashMap<String, List<VcfEntry>>> implements
		ISureCallTask<List<String>, HashMap<String, List<VcfEntry>>> {
	private static final long serialVersionUID = 1488284004329666295L;

	private SamtoolsParameters samtoolsParameters;
	private boolean isbyChr = false;
	/**
	 * Cached from the parameters; selects the branch taken in ConvertOutput, GetTaskSplit and
	 * DoTask.
	 */
	private int analysisType = 0;
	private List<String> inputVCF = new ArrayList<>();
	private HashMap<String, List<VcfEntry>> entries;
	/**
	 * ACCEPTABLESIZE is the leaf threshold, so a task with at most one key runs DoTask.
	 * currentsize is the number of keys this task owns; it stays -1 only until a constructor sets
	 * it.
	 */
	volatile int ACCEPTABLESIZE = 1, currentsize = -1;
	/**
	 * Maps each key, either a chromosome label or the sample name, to the VCF paths grouped under
	 * it.
	 */
	private HashMap<String, List<String>> stratification;
	private List<String> keys;
	/**
	 * Ensures this task folds its own DoTask result into entries at most once.
	 */
	private boolean mergeCalled = false;

	/**
	 * @return the samtoolsParameters
	 */
	public SamtoolsParameters getSamtoolsParameters() {
		return samtoolsParameters;
	}

	/**
	 * @param samtoolsParameters
	 *            the samtoolsParameters to set
	 */
	public void setSamtoolsParameters(SamtoolsParameters samtoolsParameters) {
		this.samtoolsParameters = samtoolsParameters;
	}

	/**
	 * @return the isbyChr
	 */
	public boolean isbyChr() {
		return isbyChr;
	}

	/**
	 * @param isbyChr
	 *            the isbyChr to set
	 */
	public void setIsbyChr(boolean isbyChr) {
		this.isbyChr = isbyChr;
	}

	/**
	 * @return the entries
	 */
	public HashMap<String, List<VcfEntry>> getEntries() {
		return entries;
	}

	/**
	 * @param entries
	 *            the entries to set
	 */
	public void setEntries(HashMap<String, List<VcfEntry>> entries) {
		this.entries = entries;
	}

	/**
	 * ConvertOutput must run before currentsize is read, because it creates stratification and
	 * keys; its return value is ignored. The size becomes the number of distinct keys, so files
	 * for chromosomes 1, 1 and 2 give a size of 2.
	 */
	public VariantInterpretationTask(
			SamtoolsParameters pSamtoolsParameters, List<String> inputVCF) {
		this.samtoolsParameters = pSamtoolsParameters;
		this.analysisType = this.samtoolsParameters.getAnalysisType();
		this.inputVCF = inputVCF;
		this.isbyChr = this.samtoolsParameters.isByChr();
		this.entries = new HashMap<>();
		ConvertOutput(inputVCF);
		currentsize = stratification.size();
	}

	/**
	 * Child constructor: the list passed as keys becomes this task's keys, while entries and
	 * stratification are shared with the parent.
	 */
	public VariantInterpretationTask(
			SamtoolsParameters pSamtoolsParameters, List<String> keys,
			HashMap<String, List<VcfEntry>> entries,
			HashMap<String, List<String>> stratification,
			int currentsize) {
		this.samtoolsParameters = pSamtoolsParameters;
		this.analysisType = this.samtoolsParameters.getAnalysisType();
		this.keys = keys;
		this.isbyChr = this.samtoolsParameters.isByChr();
		this.entries = entries;
		this.stratification = stratification;
		this.currentsize = currentsize;
	}

	@Override
	public int GetTaskSize() {
		return currentsize;
	}

	@Override
	public void SetTaskSize(int gettasksize) {
		this.currentsize = gettasksize;
	}

	@Override
	public List<ISureCallTask<List<String>, HashMap<String, List<VcfEntry>>>> GetSubTasks(
			int pNum) {
		// pNum is passed through, but GetTaskSplit sizes the halves from currentsize, not from
		// this argument.
		return GetTaskSplit(pNum);
	}

	@Override
	public void DoAction() {
	}

	@Override
	public ISureCallAction<HashMap<String, List<VcfEntry>>> getSubAction(
			int pNum) {
		return null;
	}

	@Override
	public List<ISureCallTask<List<String>, HashMap<String, List<VcfEntry>>>> GetTasksOfSize(
			int taskWeight, int pNum) {
		return null;
	}

	@Override
	public List<ISureCallTask<List<String>, HashMap<String, List<VcfEntry>>>> GetTaskSplit(
			int pNum) {
		List<ISureCallTask<List<String>, HashMap<String, List<VcfEntry>>>> completedTasks = new ArrayList<>();
	
		switch (analysisType) {
		case 0:
			if (currentsize > 1) {
				List<String> keysleft = new ArrayList<>();
				List<String> keysright = new ArrayList<>();
				// Example: 5 keys give subsize 2, so the left half takes 3 keys and the right half
				// 2, and 4 keys split 3 and 1. With 2 or 3 keys subsize is 1 and the left half
				// takes only the first key, so 3 keys split 1 and 2. Both halves are non-empty as
				// long as the key count equals currentsize.
				int subsize = currentsize / 2;
				if (subsize == 1) {
					keysleft.addAll(keys.subList(0, (subsize)));
					keysright.addAll(keys.subList(subsize, keys.size()));
				} else {
					keysleft.addAll(keys.subList(0, (subsize) + 1));
					keysright.addAll(keys.subList(subsize + 1, keys.size()));
				}

				// Both children receive the same entries and stratification maps, and each gets a
				// size equal to its own key count.
				VariantInterpretationTask leftTask = new VariantInterpretationTask(
						this.samtoolsParameters, keysleft, this.entries,
						this.stratification, keysleft.size());
				VariantInterpretationTask rightTask = new VariantInterpretationTask(
						this.samtoolsParameters, keysright, this.entries,
						this.stratification, keysright.size());
				completedTasks.add(leftTask);
				completedTasks.add(rightTask);
			} else {
				// A size of 1 yields a single copy of this task; a size of 0 or below yields an
				// empty list.
				if (currentsize == 1) {
					List<String> list = new ArrayList<>();
					list.addAll(keys);
					VariantInterpretationTask midTask = new VariantInterpretationTask(
							this.samtoolsParameters, list, this.entries,
							this.stratification, list.size());
					completedTasks.add(midTask);
				}
			}
			break;
		default:
			break;
		}

		return completedTasks;
	}

	@Override
	public HashMap<String, List<VcfEntry>> Merge(
			HashMap<String, List<VcfEntry>> entries1,
			HashMap<String, List<VcfEntry>> entries2) {
		// DoTask keys every result by the sample name, so merging {S:[a]} with {S:[b]} gives
		// {S:[a,b]}, with entries1's entries first. The result is a new map built from copies of
		// the argument lists.
		List<VcfEntry> mergedList = new ArrayList<VcfEntry>();
		HashMap<String, List<VcfEntry>> result = new HashMap<>();
		Set<String> uniqureProbe = new HashSet<>();
		uniqureProbe.addAll(entries1.keySet());
		uniqureProbe.addAll(entries2.keySet());
		for (String each : uniqureProbe) {
			if (entries1.containsKey(each)) {
				mergedList.addAll(entries1.get(each));
			}
			if (entries2.containsKey(each)) {
				mergedList.addAll(entries2.get(each));
			}
			result.put(each, mergedList);
		}
		return result;
	}

	@Override
	public HashMap<String, List<VcfEntry>> DoTask() {
		HashMap<String, List<VcfEntry>> results = new HashMap<>();
		switch (analysisType) {
		case 0:
			// Only the first key is read. keys must not be empty, or get(0) throws and compute
			// turns the failure into a null result.
			String key = this.keys.get(0);
			List<String> fvcf = this.stratification.get(key);
			List<VcfEntry> populated = combine(fvcf);
			// Entries are stored under the sample name, not under the key, so chromosome results
			// from sibling tasks end up under one key after Merge.
			results.put(samtoolsParameters.getSureCallInputFile().getSampleInfo().getSampleName(), populated);
			break;
		default:
			break;
		}
		return results;
	}

	/**
	 * Paths that do not exist, fail to load or load no entries are skipped. The remaining files
	 * are filtered and concatenated, and the combined list is sorted by VcfEntry's natural order.
	 */
	private  List<VcfEntry> combine(List<String> vcfFiles) {
		List<VcfEntry> ans = new ArrayList<>();
		for(int i =0;i<vcfFiles.size(); i++){
			String filename = vcfFiles.get(i);
			VcfFileIterator vcfIn = null;
			List<VcfEntry> vcfFile = null;
			if(new File(filename).exists()){
				try {
					vcfIn = new VcfFileIterator(filename);
					vcfFile = vcfIn.load();
					if(vcfFile == null || vcfFile.isEmpty())
						continue;
					} catch (Exception e) {
						continue;
					}

				// drop entries with both low depth and low quality
				List<VcfEntry> remove = new ArrayList<>();
				// Matching entries are collected first and removed in a second pass, because
				// removing from vcfFile inside this loop could throw
				// ConcurrentModificationException.
				for(VcfEntry each: vcfFile){
					// An entry is dropped only when both tests hold: DP 15 with quality 10 is
					// dropped, while DP 15 with quality 30 is kept.
					if(each.getInfoInt("DP")<1*20 && each.getQuality()<20)
						remove.add(each);
				}
				for(VcfEntry each: remove){
					vcfFile.remove(each);
				}

				ans.addAll(vcfFile);
			}

		}

		Collections.sort(ans);
		return ans;
	}

	@Override
	public List<String> ConvertInput(
			HashMap<String, List<VcfEntry>> pInput) {
		return null;
	}

	@Override
	public HashMap<String, List<VcfEntry>> ConvertOutput(
			List<String> pInput) {
		// Rebuilds stratification and keys from scratch and returns the entries map unchanged.
		this.stratification = new HashMap<>();
		this.keys = new ArrayList<>();
		List<String> tmp2 = new ArrayList<>();
		switch (analysisType) {
		case 0:
			if(samtoolsParameters.isByChr()){
				for(String each: pInput){
					// Example: a path ending "_chr1_.vcf" splits to "1_.vcf", then to "1_", and
					// dropping the final separator gives the key "1".
					String[] k1 = each.split("_chr");
					String[] k2 = k1[k1.length - 1].split(".vcf");
					String key = k2[0].substring(0, k2[0].length()-1); // -1  is for removing the seperator. 
					List<String> value = new ArrayList<>();
					if(stratification.containsKey(key)){
						value = stratification.get(key);
					}

					value.add(each);
					stratification.put(key, value);
					// A key is added once per chromosome, so files sharing a chromosome share one
					// entry in keys.
					if(!keys.contains(key))
						keys.add(key);
				}
			}else{
				// Without per-chromosome splitting every path goes under one key, the sample name,
				// so the root has size 1 and runs DoTask directly.
				tmp2.addAll(pInput);
				String key = samtoolsParameters.getSureCallInputFile().getSampleInfo().getSampleName();
				stratification.put(key, tmp2);
				keys.add(key);

			}
			break;
		default:
			break;
		}
		return entries;
	}

	@Override
	protected HashMap<String, List<VcfEntry>> compute() {
		HashMap<String, List<VcfEntry>> result = new HashMap<>();
		List<ISureCallTask<List<String>, HashMap<String, List<VcfEntry>>>> splittedTasks;
		if (GetTaskSize() <= ACCEPTABLESIZE) {
			try {
				result = DoTask();
				if (!mergeCalled) {
					mergeCalled = true;
					// entries is replaced by the new map that Merge returns, so the map shared
					// with the parent is not modified.
					entries = Merge(entries, result);
				}
			} catch (Exception e) {
				// A failure in DoTask or Merge makes this task return null.
				result = null;
			}
		} else {
			// This branch needs two split tasks, which GetTaskSplit produces for analysis type 0
			// when the size is above 1.
			splittedTasks = GetTaskSplit(GetTaskSize());
			VariantInterpretationTask task1 = (VariantInterpretationTask) splittedTasks
					.get(0);
			VariantInterpretationTask task2 = (VariantInterpretationTask) splittedTasks
					.get(1);

			task1.fork();
			result = Merge(task2.compute(), task1.join());
		}

		return result;
	}

}
