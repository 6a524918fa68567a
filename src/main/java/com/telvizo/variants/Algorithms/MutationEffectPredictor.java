package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.snpEffect.commandLine.SnpEff;

/**
 * Runs SnpEff in process with commands built from EffectParams; the config file is set before any
 * run.
 */
public class MutationEffectPredictor extends SnpEff {

	public EffectParams par = null;

	public MutationEffectPredictor(final EffectParams par) {
		this.par = par;
		super.configFile = this.par.effectsConfig;
	}

	public boolean PredictEffects() {

		super.parseArgs(this.par.getCommand());
		return super.run();

	}
	
	public boolean download(){
		// Builds the database command for the genome "hg19" that the effects command uses, and
		// reuses the same SnpEff run path.
		super.parseArgs(this.par.getbuildCommand("hg19"));
		return super.run();
	}

	public static void main(final String[] args) {

		final EffectParams par = new EffectParams();

		final MutationEffectPredictor pred = new MutationEffectPredictor(par);
		final boolean passFlag = pred.PredictEffects();
		System.out.println(passFlag);
	}
}
