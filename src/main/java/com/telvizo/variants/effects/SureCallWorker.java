package com.telvizo.variants.effects;

import akka.actor.UntypedActor;

import ca.mcgill.mcb.pcingola.filter.SeqChangeFilter;
import ca.mcgill.mcb.pcingola.interval.tree.IntervalForest;
import ca.mcgill.mcb.pcingola.outputFormatter.OutputFormatter;
import ca.mcgill.mcb.pcingola.outputFormatter.VcfOutputFormatter;
import ca.mcgill.mcb.pcingola.snpEffect.SnpEffectPredictor;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

/**
 * One actor of the SureCallMaster pool: it receives VCF lines (or entries), adds the effects of
 * each entry's changes inside the filter intervals (all changes without them) as its EFF field,
 * and answers with the entry's VCF line.
 */
public class SureCallWorker extends UntypedActor {

	private final SureCallEffectsCommand command;
	private final SnpEffectPredictor snpEffectPredictor;
	private final OutputFormatter outputFormatter;
	private final IntervalForest filterIntervals;
	private final SeqChangeFilter seqChangeFilter;
	private int lineNum;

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
		VcfEntry entry;
		if (message instanceof String) {
			// Line numbers count only the string messages this actor has received, starting at 1.
			// Each actor in the pool counts on its own.
			entry = new VcfEntry(null, (String) message, ++lineNum, true);
		} else if (message instanceof VcfEntry) {
			entry = (VcfEntry) message;
		} else {
			// Other message types go to Akka's unhandled path rather than failing the actor.
			unhandled(message);
			return;
		}
		// A formatter that is not a VCF formatter is not used; a fresh VCF formatter is made for
		// each message instead.
		VcfOutputFormatter formatter = outputFormatter instanceof VcfOutputFormatter ? (VcfOutputFormatter) outputFormatter : new VcfOutputFormatter();
		command.addEffects(entry, snpEffectPredictor, formatter, filterIntervals);
		// The reply goes to the sender of this message and holds the annotated entry's VCF line.
		getSender().tell(entry.toString(), getSelf());
	}
}
