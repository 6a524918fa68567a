// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.snpEffect.commandLine;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.interval.SeqChange;
import ca.mcgill.mcb.pcingola.outputFormatter.VcfOutputFormatter;
import ca.mcgill.mcb.pcingola.snpEffect.ChangeEffect;
import ca.mcgill.mcb.pcingola.snpEffect.Config;
import ca.mcgill.mcb.pcingola.snpEffect.SnpEffectPredictor;
import ca.mcgill.mcb.pcingola.stats.ChangeEffectResutStats;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Command line: 'eff [-v] [-stats file] genomeVersion file.vcf' writes the VCF with EFF info to
 * stdout (and the effect counts to the stats file); the gene model comes from configFile's
 * data folder (see Config). Other commands (e.g. 'download') are not available: run() answers
 * false.
 */
public class SnpEff {
	protected String configFile = "snpEff.config";
	protected String command;
	protected boolean verbose;
	protected String statsFile;
	protected String genomeVersion;
	protected String vcfFile;

	public void parseArgs(String[] args) {
		command = args.length > 0 ? args[0] : null;
		List<String> rest = new ArrayList<String>();
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("-v")) verbose = true;
			else if (args[i].equals("-stats") && i + 1 < args.length) statsFile = args[++i];
			else if (args[i].equals("-c") && i + 1 < args.length) configFile = args[++i];
			else rest.add(args[i]);
		}
		genomeVersion = rest.size() > 0 ? rest.get(0) : null;
		vcfFile = rest.size() > 1 ? rest.get(1) : null;
	}

	public boolean run() {
		// Only the eff command is handled here; SnpEff's own command line also runs others such as
		// download and build, while this stub prints an error and returns false.
		if (!"eff".equals(command) || genomeVersion == null || vcfFile == null) {
			System.err.println("Command not available: " + command);
			return false;
		}
		try {
			Config config = new Config(genomeVersion, configFile);
			SnpEffectPredictor predictor = config.loadSnpEffectPredictor();
			predictor.buildForest();
			ChangeEffectResutStats stats = new ChangeEffectResutStats(config.getGenome());
			VcfOutputFormatter formatter = new VcfOutputFormatter();
			VcfFileIterator vcf = new VcfFileIterator(vcfFile);
			vcf.addHeader("##INFO=<ID=EFF,Number=.,Type=String,Description=\"Effects: Effect(Effect_Impact|Functional_Class|Codon_Change|Amino_Acid_change|Amino_Acid_length|Gene_Name|Transcript_BioType|Gene_Coding|Transcript_ID|Exon|GenotypeNum)\">");
			System.out.println(vcf.getHeader());
			for (VcfEntry ve : vcf) {
				formatter.startSection(ve);
				for (SeqChange sc : ve.seqChanges()) {
					for (ChangeEffect ce : predictor.seqChangeEffect(sc)) {
						formatter.add(ce);
						stats.sample(ce);
					}
				}
				String eff = formatter.getEffectString(ve);
				if (!eff.isEmpty()) ve.addInfo("EFF", eff);
				System.out.println(ve);
			}
			vcf.close();
			if (statsFile != null) {
				// This stub writes the stats file as sorted lines of effect type and count, tab
				// separated, where SnpEff writes an HTML summary.
				try (PrintStream out = new PrintStream(statsFile)) {
					for (String type : stats.getCountByEffect().getTypeList())
						out.println(type + "\t" + stats.getCountByEffect().get(type));
				}
			}
			if (verbose) System.err.println("Done: " + vcfFile);
			return true;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}
}
