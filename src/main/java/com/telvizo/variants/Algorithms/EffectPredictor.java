/*
 * Prepares and runs a variant-effects computation over VCF records through a
 * SureCallEffectsCommand. PreProcess gathers the records, either from the entries list or by
 * loading the input file, and checks that the effects config file is accessible. It then drives
 * the command through up to three stages, chosen by the params' effect command: download, then
 * build, then effects setup; or build, then effects setup; or effects setup alone. Each stage runs
 * only if the one before it succeeded, and the ready flag records whether the effects setup was
 * reached. Process must follow a PreProcess that returned true; it runs the effects stage and
 * replaces the entries with the command's output.
 */
package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.utility.BamUtil;
import com.telvizo.variants.Algorithms.params.EffectPredictorParams;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.effects.SureCallEffectsCommand;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class EffectPredictor implements Algorithm {

	private String AlgoName = "EffectPredictor";

	private static Logger objLogger = Logger
			.getLogger(EffectPredictor.class.getName());
	private EffectPredictorParams params = null;

	private SureCallEffectsCommand command = null;

	private String input = null; // input File
	private List<VcfEntry> entries = null;
	private String vcfHeader = null;

	/**
	 * Set true only by PreProcess once the effects stage has been prepared; Process throws unless
	 * it is true.
	 */
	boolean ready = false;
	/**
	 * True only after PreProcess had to load the entries from the input file; Process passes it on
	 * to the command.
	 */
	private boolean useFile = false;

	public static void main(String[] args) {

	}

	/**
	 * A params object of another type fails the cast and is only logged, leaving params null;
	 * PreProcess then fails inside its try block and returns false.
	 */
	public EffectPredictor(IParams params) {

		try {
			this.params = (EffectPredictorParams) params;

		} catch (Exception e) {
			objLogger.error("wrong parameters to Filter", e);
			e.printStackTrace();

		}
		ready = false;
	}

	@Override
	public boolean PreProcess() {

		// Supplied entries take precedence: the input file is read only when the list is null or
		// empty, and having neither is an error.
		if (entries == null || entries.isEmpty()) {
			if (input == null || input.isEmpty()) {
				objLogger
						.error("need to specify either VCF entries or  input files. Please set them in algorithm");
				return false;
			}
			useFile = true;

			VcfFileIterator iterator = new VcfFileIterator(input);
			entries = iterator.load();

		}

		try {

			String genomeVersion = params.getGenomeVesrion();
			String effectsConfig = params.getEffectsConfig();
			boolean multiThreaded = params.isMultiThreaded();

			// check before init of the database
			if (!BamUtil.checkFile(effectsConfig)) {
				objLogger.error("effects config file not accessible ");
				ready = false;
				return false;
			}

			// A command kept from an earlier call, or set through setCommand or getCommand, is
			// reused rather than rebuilt.
			if (command == null) {
				command = new SureCallEffectsCommand(genomeVersion,
						effectsConfig, multiThreaded, entries);

			}

			// The download branch always builds a fresh command. After a successful download it
			// switches the effect command to build and then to effects, calling Reset before each
			// new parseArgs; setEffectCommand is called before GetCommands is read at every step.
			if (params.getEffectCommand().equalsIgnoreCase("download")) {

				command = new SureCallEffectsCommand(genomeVersion,
						effectsConfig, multiThreaded, entries);
				command.parseArgs(params.GetCommands().get(0));
				objLogger.debug("downloading the database");
				if (command.run() == false) {
					objLogger.error("Could not download database");
					ready = false;
					return false;
				} else {
					// The download and build flags are recorded in params as each stage succeeds.
					params.setDownLoaded(true);
					params.setEffectCommand("build");
					command.Reset();
					command.parseArgs(params.GetCommands().get(0));
					objLogger.debug("building the database");
					if (command.run() == false) {
						objLogger.error("Could not build database");
						ready = false;
						return false;
					} else {
						params.setBuilt(true);
						params.setEffectCommand("effects");
						command.Reset();
						command.parseArgs(params.GetCommands().get(0));
						objLogger.debug("ready for  effects");
						ready = true;
					}

				}

			} else if (params.getEffectCommand().equalsIgnoreCase("build")) {
				// Same build-then-effects sequence as the download branch, but run on the command
				// created or kept above.
				params.setEffectCommand("build");
				command.Reset();
				command.parseArgs(params.GetCommands().get(0));
				objLogger.debug("building the database");
				if (command.run() == false) {
					objLogger.error("Could not build database");
					ready = false;
					return false;
				} else {
					params.setBuilt(true);
					params.setEffectCommand("effects");
					command.Reset();
					command.parseArgs(params.GetCommands().get(0));
					objLogger.debug("ready for  effects");
					ready = true;
				}

			} else {
				// No database stage runs here: the command only receives its effects arguments,
				// without Reset, plus the params input VCF when one is set.
				params.setEffectCommand("effects");
				command.parseArgs(params.GetCommands().get(0));

				if (params.getInputVCF() != null
						&& !params.getInputVCF().isEmpty())
					command.setInputVCFFile(params.getInputVCF());
				objLogger.debug("ready for  effects");
				ready = true;
			}

		} catch (Exception e) {
			objLogger.error("error in accesiing effects database", e);
			ready = false;
			return false;
		}

		return ready;
	}

	@Override
	public boolean Process() throws Exception {
		if (ready) {

			// useFile is true only if PreProcess loaded the entries from the file, which tells the
			// command which source to read. This setInputVCFFile call comes after any call made in
			// PreProcess.
			command.setUseinputFile(this.isUseFile());
			command.setInputVCFFile(input);
			command.setMultiThreaded(false); // effects always run single-threaded
			if (command.run() == true) {
				objLogger.debug("Effects calculation done");

				// The result list replaces the entries field, so getEntries returns the annotated
				// records after a successful run.
				entries = command.getEntries();

				return true;
			} else {
				objLogger.error("Could not compute effects");
				return false;

			}
		}

		else {
			objLogger.error("Effects database not ready ",
					new Exception("Effects database not ready "));
			throw new Exception("Effects database not ready ");

		}

	}

	@Override
	public String getAlgoName() {
		return AlgoName;
	}

	@Override
	public HashMap<? extends Object, ? extends Object> getOutputInfo() {

		return null;
	}

	@Override
	public IParams getParameters() {

		return params;
	}

	@Override
	public void setParameters(IParams params) throws Exception {

		try {
			this.params = (EffectPredictorParams) params;
			// A failed cast and a differing algo name (compared ignoring case) are both logged and
			// rethrown, unlike in the constructor.
			if (!this.params.getAlgoName().equalsIgnoreCase(AlgoName)) {
				throw new Exception("wrong parameters");
			}

		} catch (Exception e) {
			objLogger.error("wrong parameters to Filter", e);
			throw e;

		}

	}

	/**
	 * @return the input
	 */
	public String getInput() {
		return input;
	}

	/**
	 * @param input
	 *            the input to set
	 */
	public void setInput(String input) {
		this.input = input;
	}

	/**
	 * @return the entries
	 */
	public List<VcfEntry> getEntries() {
		return entries;
	}

	/**
	 * @param entries
	 *            the entries to set
	 */
	public void setEntries(List<VcfEntry> entries) {
		this.entries = entries;
	}

	@Override
	public Object GetOutPut() {

		return null;
	}

	/**
	 * @return the command
	 */
	public SureCallEffectsCommand getCommand() {

		// Lazily builds a command from the current params and entries, with multithreading off;
		// later PreProcess calls reuse it unless the download branch replaces it.
		if (command == null) {

			boolean multiThreaded = params.isMultiThreaded();
			multiThreaded=false;  // the configured setting is ignored here
			String genomeVersion = params.getGenomeVesrion();
			String effectsConfig = params.getEffectsConfig();
			command = new SureCallEffectsCommand(genomeVersion, effectsConfig,
					multiThreaded, entries);

		}

		return command;
	}

	/**
	 * @param command
	 *            the command to set
	 */
	public void setCommand(SureCallEffectsCommand command) {
		this.command = command;
	}

	/**
	 * @return the vcfHeader
	 */
	public String getVcfHeader() {
		return vcfHeader;
	}

	/**
	 * @param vcfHeader
	 *            the vcfHeader to set
	 */
	public void setVcfHeader(String vcfHeader) {
		this.vcfHeader = vcfHeader;
	}

	/**
	 * @return the useFile
	 */
	public boolean isUseFile() {
		return useFile;
	}

	/**
	 * @param useFile
	 *            the useFile to set
	 */
	public void setUseFile(boolean useFile) {
		this.useFile = useFile;
	}
}
