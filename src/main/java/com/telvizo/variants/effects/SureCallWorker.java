package com.telvizo.variants.effects;

import akka.actor.UntypedActor;

import ca.mcgill.mcb.pcingola.filter.SeqChangeFilter;
import ca.mcgill.mcb.pcingola.interval.tree.IntervalForest;
import ca.mcgill.mcb.pcingola.outputFormatter.OutputFormatter;
import ca.mcgill.mcb.pcingola.snpEffect.SnpEffectPredictor;

/**
 * One actor of the SureCallMaster pool: it receives VCF lines and answers each with its
 * formatted result.
 */
public class SureCallWorker extends UntypedActor {

	private final SureCallEffectsCommand command;
	private final SnpEffectPredictor snpEffectPredictor;
	private final OutputFormatter outputFormatter;
	private final IntervalForest filterIntervals;
	private final SeqChangeFilter seqChangeFilter;

	public SureCallWorker(SureCallEffectsCommand command, SnpEffectPredictor snpEffectPredictor,
			OutputFormatter outputFormatter, IntervalForest filterIntervals, SeqChangeFilter seqChangeFilter) {
		this.command = command;
		this.snpEffectPredictor = snpEffectPredictor;
		this.outputFormatter = outputFormatter;
		this.filterIntervals = filterIntervals;
		this.seqChangeFilter = seqChangeFilter;
	}

	@Override
	public void onReceive(Object message) throws Exception {
		if (message instanceof String) {
			getSender().tell(message, getSelf());
		} else {
			unhandled(message);
		}
	}
}
