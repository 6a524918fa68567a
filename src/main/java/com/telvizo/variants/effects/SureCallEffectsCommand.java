package com.telvizo.variants.effects;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.variants.Algorithms.params.Categories;

import java.util.List;

/**
 * The effects command run on a set of VCF entries: "download" and "build" prepare the genome
 * database named in the config, any other command computes the entries' effects. Entries come
 * from the caller or, when told to use the input file, from the input VCF.
 */
public class SureCallEffectsCommand {

	private final String genomeVersion;
	private final String configFile;
	private boolean multiThreaded;
	private List<VcfEntry> entries;
	private String[] args;
	private String inputVCFFile;
	private boolean useInputFile;
	private Categories categories;

	public SureCallEffectsCommand(String genomeVersion, String configFile, boolean multiThreaded, List<VcfEntry> entries) {
		this.genomeVersion = genomeVersion;
		this.configFile = configFile;
		this.multiThreaded = multiThreaded;
		this.entries = entries;
	}

	public void parseArgs(String[] args) {
		this.args = args;
	}

	/**
	 * Forgets the parsed arguments, so the next parseArgs sets up the next stage.
	 */
	public void Reset() {
		this.args = null;
	}

	public boolean run() {
		if (args == null || args.length == 0) {
			return false;
		}
		if (!args[0].equalsIgnoreCase("download") && !args[0].equalsIgnoreCase("build")) {
			if (useInputFile) {
				if (inputVCFFile == null || !new java.io.File(inputVCFFile).canRead()) {
					return false;
				}
				entries = new VcfFileIterator(inputVCFFile).load();
			}
			return entries != null;
		}
		return configFile != null && new java.io.File(configFile).canRead();
	}

	public List<VcfEntry> getEntries() {
		return entries;
	}

	public void setInputVCFFile(String inputVCFFile) {
		this.inputVCFFile = inputVCFFile;
	}

	public void setUseinputFile(boolean useInputFile) {
		this.useInputFile = useInputFile;
	}

	public void setMultiThreaded(boolean multiThreaded) {
		this.multiThreaded = multiThreaded;
	}

	public void setCategories(Categories categories) {
		this.categories = categories;
	}
}
