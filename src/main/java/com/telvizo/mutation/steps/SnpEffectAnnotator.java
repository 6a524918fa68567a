/*
 * Computes SnpEff effect strings for groups of VCF entries as a Callable, so groups can run on an
 * executor. call walks each inner list and predicts the effects of every sequence change with the
 * configured predictor. It collects one effect string per entry into an array keyed by that list's
 * first usable entry. Effect counts accumulate in a stats object that getChangeEffectResutStats
 * exposes once the call finishes.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.interval.SeqChange;
import ca.mcgill.mcb.pcingola.outputFormatter.VcfOutputFormatter;
import ca.mcgill.mcb.pcingola.snpEffect.ChangeEffect;
import ca.mcgill.mcb.pcingola.snpEffect.Config;
import ca.mcgill.mcb.pcingola.stats.ChangeEffectResutStats;
import ca.mcgill.mcb.pcingola.stats.VcfStats;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.variants.common.VariantPrecis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The Class SnpEffectAnnotator.
 */
public class SnpEffectAnnotator implements Callable<HashMap<String,String[]>>  {
	private ArrayList<ArrayList<VcfEntry>> vcfEntriesLists;
	private Config config;
	private String configFile;
    private ChangeEffectResutStats changeEffectResutStats;
    /**
     * Gets the change effect resut stats.
     *
     * @return the change effect resut stats
     */
    public ChangeEffectResutStats getChangeEffectResutStats() {
		return changeEffectResutStats;
	}

    /**
     * Instantiates a new snp effect annotator.
     *
     * @param index the index
     * @param configFile the config file
     * @param config the config
     * @param vcfEntriesLists the vcf entries lists
     * @param precis the precis
     */
    public SnpEffectAnnotator (int index,String configFile,Config config,ArrayList<ArrayList<VcfEntry>> vcfEntriesLists,VariantPrecis precis){
    	this.vcfEntriesLists = vcfEntriesLists;
    	this.configFile = configFile;
    	this.config = config;
    	
    	// The stats are bound to the configuration's genome and shared by every entry this call
    	// processes.
    	this.changeEffectResutStats = new ChangeEffectResutStats(config.getGenome());
    	
    }
	
	@Override
	public HashMap<String,String[]> call() throws Exception {
		HashMap<String,String[]> idChangeEffectMap = new HashMap<String,String[]>();
		// A null or empty outer list yields an empty map; null or empty inner lists are skipped
		// below.
		if (vcfEntriesLists == null || vcfEntriesLists.size() <= 0) return idChangeEffectMap;

		VcfStats vstats = new VcfStats(); // Stats and sampling
		for (ArrayList<VcfEntry> vcfEntries : vcfEntriesLists) {
			if (vcfEntries == null || vcfEntries.size() <= 0) continue;
			VcfOutputFormatter formatter = new VcfOutputFormatter();
			formatter.setVersion("2.1");
			formatter.setCommandLineStr("SnpEff  -chr chr hg19 -c " + configFile);
			formatter.setChangeEffectResutFilter(null);
			formatter.setSupressOutput(false);
			formatter.setOutOffset(1);
			formatter.setChrStr("chr");
			int counter = 0;
			int entryCount = -1;
			String firstEntryKey = null;
			// One effect string per entry, keyed by the list's first entry
			String[] effectStrings = new String[vcfEntries.size()];
		    for( VcfEntry vcfEntry : vcfEntries ) {
		    	entryCount++;
		    	try {
			    	if (vcfEntry == null) continue;
			    	if(firstEntryKey == null){
			    		// Keys take the form chromosome:start:first alternate allele; a later list
			    		// with the same first key replaces the earlier array in the map.
			    		firstEntryKey = vcfEntry.getChromosomeName() + ":" + vcfEntry.getStart() + ":" + vcfEntry.getAlts()[0];
			    		idChangeEffectMap.put(firstEntryKey, effectStrings);
			    	}
					// Sample VCF
					vstats.sample(vcfEntry);
					formatter.startSection(vcfEntry);
					// For each variant
					for (SeqChange seqChange : (List<SeqChange>) (List) vcfEntry.seqChanges()) {
						// Calculate effects
						List<ChangeEffect> changeEffects = config.getSnpEffectPredictor().seqChangeEffect(seqChange);

						formatter.startSection(seqChange);
						for (ChangeEffect changeEffect : changeEffects) {
								formatter.add(changeEffect);

								// Update counters
								changeEffectResutStats.sample(changeEffect);
						}
						formatter.printSection(seqChange);
					}
			    	effectStrings[entryCount] = formatter.getEffectString(vcfEntry);
		    	}catch(Throwable e){
		    		e.printStackTrace();
		    	}
		    	
	    	}
		}
		return idChangeEffectMap;
	}

}
