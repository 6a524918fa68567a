/*
 * Computes SnpEff effect strings for a flat list of VCF entries as a Callable, returning one
 * string for each entry that succeeds, keyed by chromosome:start:first alternate allele. Each
 * entry gets its own freshly configured formatter, and its sequence changes are run through the
 * configuration's predictor. Every effect is counted in a shared stats object exposed by
 * getChangeEffectResutStats. The entry list can be replaced with setVcfEntriesList before call
 * runs.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.outputFormatter.VcfOutputFormatter;
import ca.mcgill.mcb.pcingola.snpEffect.ChangeEffect;
import ca.mcgill.mcb.pcingola.snpEffect.Config;
import ca.mcgill.mcb.pcingola.stats.ChangeEffectResutStats;
import ca.mcgill.mcb.pcingola.stats.VcfStats;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.variants.common.VariantPrecis;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class SnpEffectAnnotatorNew implements Callable<ConcurrentHashMap<String,String>>  {
	private ArrayList<VcfEntry> vcfEntriesList;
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

    public SnpEffectAnnotatorNew (int index,String configFile,Config config,ArrayList<VcfEntry> vcfEntriesList,VariantPrecis precis){
    	this.vcfEntriesList = vcfEntriesList;
    	this.configFile = configFile;
    	this.config = config;
    	// The stats are tied to the configuration's genome and collect effects from every entry of
    	// this call.
    	this.changeEffectResutStats = new ChangeEffectResutStats(config.getGenome());
    }
	

	@Override
	public ConcurrentHashMap<String,String> call() throws Exception {
		
		// A null or empty entry list returns this map empty.
		ConcurrentHashMap<String,String> idChangeEffectMap = new ConcurrentHashMap<String,String>();
		VcfStats vstats = new VcfStats(); // Stats and sampling
		if(getVcfEntriesList() != null && getVcfEntriesList().size()>0){
			// The stream is sequential, so entries are processed one at a time in list order;
			// entries with equal keys overwrite earlier ones in the map.
			getVcfEntriesList().stream()
				.forEach(vcfEntry -> {
					VcfOutputFormatter formatter = new VcfOutputFormatter();
					formatter.setVersion("2.1");
					formatter.setCommandLineStr("SnpEff  -chr chr hg19 -c " + configFile);
					formatter.setChangeEffectResutFilter(null);
					formatter.setSupressOutput(false);
					formatter.setOutOffset(1);
					formatter.setChrStr("chr");
					try{
						String entryKey = new String();
						vstats.sample(vcfEntry);
						formatter.startSection(vcfEntry);
						vcfEntry.seqChanges().forEach(seqChange -> {
							List<ChangeEffect> changeEffects = config.getSnpEffectPredictor().seqChangeEffect(seqChange);
							formatter.startSection(seqChange);
							changeEffects.forEach(changeEffect -> {
								formatter.add(changeEffect);
								changeEffectResutStats.sample(changeEffect);
							});
							formatter.printSection(seqChange);
						});
						String effectString = formatter.getEffectString(vcfEntry);
						
						if(vcfEntry != null){
							entryKey = vcfEntry.getChromosomeName() + ":" + vcfEntry.getStart() + ":" + vcfEntry.getAlts()[0];
							idChangeEffectMap.put(entryKey, effectString);
						}
					}catch(Throwable e){
						e.printStackTrace();
					}
			
					
				});

		}
		
		return idChangeEffectMap;
	}
	  /**
	   * Gets the vcf entries list.
	   *
	   * @return the vcf entries list
	   */
  	public ArrayList<VcfEntry> getVcfEntriesList() {
		return vcfEntriesList;
	}

  	/**
	   * Sets the vcf entries list.
	   *
	   * @param vcfEntriesList the new vcf entries list
	   */
	public void setVcfEntriesList(ArrayList<VcfEntry> vcfEntriesList) {
		this.vcfEntriesList = vcfEntriesList;
	}
	
}
