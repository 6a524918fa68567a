/*
 * Starts a MasterVcf with numActors SureCallWorker actors that are created through an actor
 * factory. Every worker is handed the same command, predictor, interval filter and change filter.
 */
package com.telvizo.variants.effects;

import akka.actor.Actor;
import akka.actor.Props;
import akka.actor.UntypedActorFactory;

import ca.mcgill.mcb.pcingola.akka.vcf.MasterVcf;
import ca.mcgill.mcb.pcingola.filter.SeqChangeFilter;
import ca.mcgill.mcb.pcingola.interval.tree.IntervalForest;
import ca.mcgill.mcb.pcingola.outputFormatter.OutputFormatter;
import ca.mcgill.mcb.pcingola.snpEffect.SnpEffectPredictor;

public class SureCallMaster extends MasterVcf<String> {

	/**
	 * Constructor
	 * 
	 * @param snpEffCmdEff
	 * @param numActors
	 */
	public SureCallMaster(int numActors, final SureCallEffectsCommand snpEffCmdEff, final SnpEffectPredictor snpEffectPredictor,
			final OutputFormatter outputFormatter, final IntervalForest filterIntervals, final SeqChangeFilter seqChangeFilter) {
		super(new Props(new UntypedActorFactory() {
			@Override
			public Actor create() {
				// Each worker gets its own clone of the formatter, while the other arguments are
				// the same objects for every worker.
				return new SureCallWorker(snpEffCmdEff, snpEffectPredictor, outputFormatter.clone(), filterIntervals, seqChangeFilter);
			}
		}), numActors);

		parseNow = false; // We do not parse the VCF entries here

	}

}
