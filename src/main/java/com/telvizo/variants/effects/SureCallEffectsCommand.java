package com.telvizo.variants.effects;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.interval.SeqChange;
import ca.mcgill.mcb.pcingola.interval.tree.IntervalForest;
import ca.mcgill.mcb.pcingola.outputFormatter.VcfOutputFormatter;
import ca.mcgill.mcb.pcingola.snpEffect.ChangeEffect;
import ca.mcgill.mcb.pcingola.snpEffect.Config;
import ca.mcgill.mcb.pcingola.snpEffect.SnpEffectPredictor;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.variants.Algorithms.params.Categories;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The effects command run on a set of VCF entries: "download" and "build" prepare the genome
 * database named in the config, any other command computes the entries' effects from the gene
 * model of the genome named in the arguments ("effects [-chr prefix] genome -c config") and adds
 * them as the EFF INFO field. Entries come from the caller or, when told to use the input file,
 * from the input VCF.
 */
public class SureCallEffectsCommand {

	private static Logger objLogger = Logger.getLogger(SureCallEffectsCommand.class.getName());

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
		// Entries, the input file and the flags are kept.
		this.args = null;
	}

	public boolean run() {
		if (args == null || args.length == 0) {
			return false;
		}
		String genome = genomeVersion;
		String config = configFile;
		// After the command word, "-c" and "-chr" consume the next argument, and only the value
		// after "-c" is kept, as the config. The last other word not starting with "-" becomes the
		// genome. A trailing "-c" with no value is ignored.
		for (int i = 1; i < args.length; i++) {
			if ((args[i].equals("-c") || args[i].equals("-chr")) && i + 1 < args.length) {
				if (args[i].equals("-c")) {
					config = args[i + 1];
				}
				i++;
			} else if (!args[i].startsWith("-")) {
				genome = args[i];
			}
		}
		// download and build need only a readable config. No entries are read or annotated.
		if (args[0].equalsIgnoreCase("download") || args[0].equalsIgnoreCase("build")) {
			return config != null && new File(config).canRead();
		}
		// Without entries of its own (a command made before the caller had them), the input VCF
		// is read too.
		if (useInputFile || entries == null) {
			if (inputVCFFile == null || !new File(inputVCFFile).canRead()) {
				return false;
			}
			// The loaded entries replace the caller's list, and getEntries answers them from then
			// on.
			entries = new VcfFileIterator(inputVCFFile).load();
		}
		if (entries == null || config == null) {
			return false;
		}
		// Effects are added to the entries in place. A runtime failure while loading the database
		// or predicting is logged and answered as false, possibly after some entries were already
		// changed.
		try {
			SnpEffectPredictor predictor = new Config(genome, config).loadSnpEffectPredictor();
			predictor.buildForest();
			VcfOutputFormatter formatter = new VcfOutputFormatter();
			for (VcfEntry entry : entries) {
				addEffects(entry, predictor, formatter, null);
			}
			return true;
		} catch (RuntimeException e) {
			objLogger.error("could not compute effects", e);
			return false;
		}
	}

	/**
	 * Adds the effects of the entry's changes as its EFF INFO field. With filter intervals, only
	 * the changes overlapping one of them count.
	 */
	public void addEffects(VcfEntry entry, SnpEffectPredictor predictor, VcfOutputFormatter formatter, IntervalForest filterIntervals) {
		formatter.startSection(entry);
		for (SeqChange seqChange : entry.seqChanges()) {
			// A change overlapping no filter interval contributes no effects.
			if (filterIntervals != null && filterIntervals.query(seqChange).isEmpty()) {
				continue;
			}
			for (ChangeEffect changeEffect : predictor.seqChangeEffect(seqChange)) {
				formatter.add(changeEffect);
			}
		}
		String eff = formatter.getEffectString(entry);
		// An entry without effects keeps its INFO unchanged instead of getting an empty EFF.
		if (!eff.isEmpty()) {
			entry.updateInfo("EFF", eff);
		}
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
