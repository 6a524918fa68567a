// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.outputFormatter;

import ca.mcgill.mcb.pcingola.snpEffect.ChangeEffect;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Collects the effects of a section (one entry and its changes); subclasses format them.
 */
public abstract class OutputFormatter implements Cloneable {
	protected String version = "";
	protected String commandLineStr = "";
	protected String chrStr = "";
	protected int outOffset = 1;
	protected boolean supressOutput;
	protected Predicate<ChangeEffect> changeEffectResutFilter; // Effects it accepts are left out; null: keep all
	protected List<ChangeEffect> changeEffects = new ArrayList<ChangeEffect>();

	/**
	 * Add an effect to the current section (unless the filter leaves it out)
	 */
	public void add(ChangeEffect changeEffect) {
		if (changeEffectResutFilter != null && changeEffectResutFilter.test(changeEffect)) return;
		changeEffects.add(changeEffect);
	}

	@Override
	public OutputFormatter clone() {
		try {
			OutputFormatter of = (OutputFormatter) super.clone();
			of.changeEffects = new ArrayList<ChangeEffect>();
			return of;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setCommandLineStr(String commandLineStr) {
		this.commandLineStr = commandLineStr;
	}

	public void setChrStr(String chrStr) {
		this.chrStr = chrStr;
	}

	public void setOutOffset(int outOffset) {
		this.outOffset = outOffset;
	}

	public void setSupressOutput(boolean supressOutput) {
		this.supressOutput = supressOutput;
	}

	public void setChangeEffectResutFilter(Predicate<ChangeEffect> changeEffectResutFilter) {
		this.changeEffectResutFilter = changeEffectResutFilter;
	}
}
