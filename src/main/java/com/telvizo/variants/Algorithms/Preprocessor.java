/*
 * Prepares a sample's BAM for later variant steps by checking its header against the job's
 * expected read-group values, rewriting the header through an external batch when they differ,
 * then sorting and indexing with external commands. When PreProcess runs first, it copies the
 * input paths into params' output-path list and marks the intersect step done, so Process skips
 * intersection. Process then records each new file in that output-path list, mostly at index 0, as
 * it moves from the input to the reheadered file and then to the sorted one. Header facts come
 * from htsjdk readers, and child-process output is drained on background threads into the debug
 * log.
 */
package com.telvizo.variants.Algorithms;

import com.telvizo.genepanel.utility.BamUtil;
import com.telvizo.genepanel.utility.GenePanelUtility;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.utils.ProcessUtil;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.Algorithms.params.PreprocessorParams;
import com.telvizo.variants.effects.SureCallBedHandler;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Preprocessor implements Algorithm{

	private static Logger objLogger = Logger.getLogger(Preprocessor.class.getName());

	/**
	 * The algorithm name that params must carry, compared case-insensitively in the constructor
	 * and in setParameters.
	 */
	private String AlgoName = "Preprocessor";
	private PreprocessorParams params = null;
	/**
	 * Set only by MakeBedRegions.
	 */
	SureCallBedHandler handler = null;

	public PreprocessorParams getParams() {
		return params;
	}

	/**
	 * A failed cast or a name mismatch is only printed, so the object is still built; after a
	 * failed cast params stays null, and after a mismatch params holds the given object.
	 */
	public Preprocessor(IParams params) {
		super();
		try {
			this.params = (PreprocessorParams) params;
			if(!this.params.getAlgoName().equalsIgnoreCase(AlgoName))
				throw new Exception("wrong parameters");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each input path is copied to the same index of the output list, so that list must already
	 * hold at least as many entries as there are inputs, or set throws. Marking the params as
	 * intersected makes Process skip its intersect block.
	 */
	@Override
	public boolean PreProcess() {
		final ArrayList<String> inputBAMFileList = params.getInputBAMFilePath();
		for(int iter = 0; iter < inputBAMFileList.size(); iter++) {
			String outputBamFile = inputBAMFileList.get(iter);
			params.getOutputBAMFilePath().set(iter, outputBamFile);
		}

		params.setIntersected(true);
		return true;
	}

	@Override
	public boolean Process() throws Exception {

		// Intersection runs only when it is not yet marked done and a merged file path is set;
		// every non-empty command writes to the same intersect file, which then becomes output
		// slot 0.
		if(!params.isIntersected() && params.getMergedFilePath() != null) {
			List<String[]> intersectCommandsList = params.getIntersectCommand();
			String intersectOutPutFile = params.getIntersectFile();
			Process process = null;
			for(String[] intersectCommands : intersectCommandsList) {
				if(intersectCommands != null && intersectCommands.length != 0) {
					if(intersectOutPutFile != null && !intersectOutPutFile.isEmpty()) {
						process = ProcessUtil.startProcess(intersectOutPutFile, intersectCommands);
						process.waitFor();
						BamUtil.setIntersected(intersectOutPutFile, params.getBedFilepath());

						params.getOutputBAMFilePath().set(0, intersectOutPutFile);
					} // if
				}
			} // for
		}

		// Ends as 0 when the header is kept as it is, and 1 when a reheader is attempted.
		int flag = 1;
		boolean isNewBamCreated = false;
		String bamFileToSort = null;

		// Only the first read-group map and the first input BAM are examined.
		HashMap<String,String> envRGValues = params.getReadGroupInfoMap().get(0);
		String inputBamFile = params.getInputBAMFilePath().get(0);
		bamFileToSort = inputBamFile;
		if(!params.isReadGroupInfoPresent()) {


			final HashMap<String, String> readGroupInfoMap = params.getReadGroupInfoMap().get(0);


			// Fields come back in the order ID, sample, library, platform, platform unit.
			final String[] RGValues = getReadGroupInformation(inputBamFile);
			System.out.println();
			// Returns 0 on a full match, or 1, 2 or 3 for the first mismatch among sample, library
			// and platform.
			final int check = checkForSameRGInformation(RGValues,
					readGroupInfoMap);

			flag = check;
			// Even a full match forces a reheader when the header's platform equals this one
			// string (ignoring case); the length test always passes because the array has five
			// slots.
			if(check == 0) {
				if(RGValues.length > 3 && RGValues[3].equalsIgnoreCase("Ion Torrent"))
					flag = 1;
			}
			// The sequence-name check runs only when the read groups match, and any name without
			// the "chr" prefix yields 1.
			if(flag == 0)
				flag = isSQTagIsDifferent(inputBamFile);
			// Every nonzero code collapses to 1; for example, a library mismatch (2) becomes 1 and
			// triggers a reheader.
			switch(flag) {
			case 0:
				flag = 0;
				break;
			case 1:
				flag = 1;

				break;
			case 2:
				flag = 1;
				break;
			case 3:
				flag = 1;
				break;

			default:
				flag = 1;
			}
		}
		else
			flag = 0;

		if(flag != 0) {
			boolean isHeaderWritten = true;

			// The key is RGID with its first RGSM-length characters removed, so RGID "S1_L001"
			// with RGSM "S1" gives "_L001". RGID must be at least as long as RGSM, or substring
			// throws.
			String rgKey = params.getReadGroupInfoMap().get(0).get("RGID").substring(params.getReadGroupInfoMap().get(0).get("RGSM").length());
			String headerFilePath = (new File(inputBamFile)).getParent() + File.separator + "header_" + rgKey + ".sam";

			try {
				// The header text is written to a fresh file beside the input. Any failure clears
				// isHeaderWritten, which skips the reheader so the original input is sorted
				// instead.
				String headerString = BamUtil.addInfo(inputBamFile, envRGValues, params.getSampleName());
				File headerFile = new File(headerFilePath);
				if(headerFile.exists())
					headerFile.delete();

				java.io.FileWriter fsc = new java.io.FileWriter(headerFilePath);
				BufferedWriter bw = new BufferedWriter(fsc);
				bw.write(headerString);
				bw.flush();
				bw.close();
				fsc.close();
			} catch (Exception e) {
				ConsoleWriter.writeToFile(true, Messages.getMessage(151082));
				objLogger.debug("IOError creating header file", e);
				isHeaderWritten = false;
			}

			Process process = null;

			final boolean alreadySorted = params.isSorted();
			String outputBamFile = params.getOutputBAMFilePath().get(0);
			String reheaderFile = null;
			final String ptoolsPath = (new File(params.getExePath())).getParent();

			int exitCode = 0;

			if(alreadySorted) {
				// For an already sorted file, the reheader name keeps the sorting suffix S. For
				// output "s1.bam" it becomes "s1"+S+rgKey+".bam".
				final int sortSuffixPresent = outputBamFile.indexOf(params.sortingSuffix);
				if(sortSuffixPresent == -1)
					reheaderFile = outputBamFile.substring(0, outputBamFile.lastIndexOf(".")) + params.sortingSuffix;
				else
					reheaderFile = outputBamFile.substring(0, outputBamFile.lastIndexOf(".")) + params._reheaderSuffix + params.sortingSuffix;


				// The name always contains S at this point, so it is cut after the first S. For
				// output "s1S.bam" the name "s1S"+R+S is cut to "s1S", dropping the reheader
				// suffix R.
				if(reheaderFile.contains(params.sortingSuffix))
					reheaderFile = reheaderFile.substring(0, reheaderFile.indexOf(params.sortingSuffix)) + params.sortingSuffix;
				reheaderFile += rgKey + ".bam";
				if(isHeaderWritten) {
					try {
						String[] reheaderCommands = params.GetReHeaderCommands(headerFilePath, inputBamFile, reheaderFile);
						final String batchFile = PipelineUtil.createBatchFile(params.getJobFolder().getAbsolutePath(), reheaderCommands, "Reheader");
						process = ProcessUtil.startProcess(batchFile, ptoolsPath, false);

						// Stderr is read on its own thread so the child is not stalled by a full
						// pipe while waitFor blocks here.
						final InputStream errorInputStream = process.getErrorStream();

						new Thread(new Runnable() {
							@Override
							public void run() {
								int ch = -1;
								try {
									while((ch = errorInputStream.read()) != -1)
										objLogger.debug(Character.valueOf((char)ch));
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}).start();
						exitCode = process.waitFor();
					}
					catch(Exception e) {
						// Any exception while building or running the batch counts as a failed
						// reheader.
						exitCode = -1;
					}
					// On failure, the partial output is removed and sorting falls back to the
					// original input. On success, the reheadered file becomes output slot 0 and
					// the sort source.
					if(exitCode != 0) {
						ConsoleWriter.writeToFile(true, Messages.getMessage(151082));
						objLogger.debug("Failed to reheader");

						File file = new File(reheaderFile);
						if(file.exists())
							file.delete();

						isNewBamCreated = false;
						bamFileToSort = inputBamFile;
					}
					else {
						isNewBamCreated = true;
						params.getOutputBAMFilePath().set(0, reheaderFile);
						bamFileToSort = reheaderFile;
					}

				}
				else {
					// With no header file, any leftover file at the target name is removed and the
					// input is used unchanged.
					File file = new File(reheaderFile);
					if(file.exists())
						file.delete();

					isNewBamCreated = false;
					bamFileToSort = inputBamFile;
				}



			}
			else {
				// For an unsorted file the name is base + reheader suffix + ".bam", with no rgKey;
				// for example, "s1.bam" becomes "s1"+R+".bam".
				final String tempFile = outputBamFile.substring(0, outputBamFile.lastIndexOf(".")) + params._reheaderSuffix;
				reheaderFile = tempFile;
				reheaderFile += ".bam";
				if(isHeaderWritten) {
					try {
						String[] reheaderCommands = params.GetReHeaderCommands(headerFilePath, inputBamFile, reheaderFile);
						final String batchFile = PipelineUtil.createBatchFile(params.getJobFolder().getAbsolutePath(), reheaderCommands, "Reheader");
						process = ProcessUtil.startProcess(batchFile, ptoolsPath, false);

						final InputStream errorInputStream = process.getErrorStream();

						new Thread(new Runnable() {
							@Override
							public void run() {
								int ch = -1;
								try {
									while((ch = errorInputStream.read()) != -1)
										objLogger.debug(Character.valueOf((char)ch));
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}).start();
						exitCode = process.waitFor();
					}
					catch(Exception e) {
						exitCode = -1;
					}
					if(exitCode != 0) {
						ConsoleWriter.writeToFile(true, Messages.getMessage(151082));
						objLogger.debug("Failed to reheader");

						File file = new File(reheaderFile);
						if(file.exists())
							file.delete();

						isNewBamCreated = false;

						bamFileToSort = inputBamFile;
					}
					else {
						isNewBamCreated = true;
						bamFileToSort = reheaderFile;
						params.getOutputBAMFilePath().set(0, reheaderFile);
					}

				}
				else {
					File file = new File(reheaderFile);
					if(file.exists())
						file.delete();

					isNewBamCreated = false;
					bamFileToSort = inputBamFile;
				}
			}


			PipelineUtil.deleteBatchFile(params.getJobFolder().getAbsolutePath());

		}
		// Each non-empty sort command's last argument is taken as its output, with ".bam" added if
		// missing, so "x_sorted" becomes "x_sorted.bam". That output fills successive output slots
		// from 0. An intermediate reheadered BAM is deleted after each command.
		if(!params.isSorted()) {
			List<String[]> sortCommandsList = params.GetSortCommands(isNewBamCreated, inputBamFile, bamFileToSort);
			ConsoleWriter.writeToFile(true, Messages.getMessage(150977) + " " + Messages.applyPattern(151533, new Object[] { params.getSampleName() }));
			int fileIndex = 0;
			for(String[] sortCommands : sortCommandsList) {

				if(sortCommands != null && sortCommands.length != 0) {
					Process process = ProcessUtil.startProcess(sortCommands);
					redirectStream(process);
					process.waitFor();

					String outputFile = sortCommands[sortCommands.length-1];
					if(!outputFile.endsWith(".bam"))
						outputFile = outputFile + ".bam";
					BamUtil.setSorted(outputFile);
					params.getOutputBAMFilePath().set(fileIndex, outputFile);
					if(isNewBamCreated) {
						File f = new File(bamFileToSort);
						if(f.exists())
							f.delete();
					}
					fileIndex++;
				}
			}

		}

		params.getProperties().put("NEW_BAM_CREATED", isNewBamCreated);
		// Indexing is reached on every path that returns true.
		startIndexing();

		return true;


	}

	/**
	 * Returns 1 at the first sequence name lacking the "chr" prefix, so "chr1","2" gives 1. It
	 * returns 0 when all names carry the prefix, when the dictionary is empty, or when reading
	 * fails.
	 */
	private static int isSQTagIsDifferent(String inputFile) {
		int returnVal = 0;
		final SamReaderFactory samRFactory = GenePanelUtility.getSamReaderFactory(ValidationStringency.LENIENT,false);

		try (SamReader bamFile = samRFactory.open(new File(inputFile))) {
			SAMSequenceDictionary dict = bamFile.getFileHeader().getSequenceDictionary();
			List<SAMSequenceRecord> seqList = dict.getSequences();
			if(seqList != null && seqList.size() > 0) {
				for(SAMSequenceRecord record : seqList) {
					String name = (record.getSequenceName());
					if(name.startsWith("chr"))
						continue;
					objLogger.debug("File has different SQ tag");
					returnVal = 1;
					break;
				}
			}

		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return returnVal;
	}

	/**
	 * Runs the index commands one after another, draining each child's output, unless params
	 * report the file as already indexed.
	 */
	public void startIndexing() throws IOException, InterruptedException {
		if(!params.isIndexed()) {
			List<String[]> indexCommands = params.GetIndexCommands();
			Process process = null;
			for(String[] indexCommand : indexCommands) {
				if(indexCommand != null && indexCommand.length != 0) {
					process = ProcessUtil.startProcess(indexCommand);
					redirectStream(process);
					process.waitFor();
				}

			}
		} else
			objLogger.debug("Index file already present so indexing is not started");
	}

	/**
	 * An existing merged file is only read back; otherwise the handler builds it from the BED
	 * path.
	 */
	private void MakeBedRegions() throws Exception{

		this.handler = new SureCallBedHandler(params.getBedFilepath(), params.getMergedFilePath());
		File file = new File(params.getMergedFilePath());
		if(file.exists()) {
			handler.ReadMergedFile(params.getMergedFilePath());
			return;
		}
		try {
			handler.run(params.getMergedFilePath());

		} catch (Exception e) {
			throw e;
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

	/**
	 * Unlike the constructor, failures propagate here. On a name mismatch, params has already been
	 * replaced before the exception is thrown.
	 */
	@Override
	public void setParameters(IParams params) throws Exception {
		try {
			this.params = (PreprocessorParams) params;
			if(!this.params.getAlgoName().equalsIgnoreCase(AlgoName))
				throw new Exception("wrong parameters");
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Builds params from a job-input file and an analysis-parameter file, turns sorting on, and
	 * runs PreProcess then Process.
	 */
	public static void main(String[] args) {
		String jobInputFile = "H:\\SoftgeneticsData\\Aligned\\jobInput.properties";
		String AnalysisParams = "H:\\SoftgeneticsData\\Aligned\\analysisMethodParams.properties";
		try {
			PreprocessorParams aParams = MakePreprocessorTestParams(jobInputFile, AnalysisParams);
			aParams.setAgilentUtilityPath(null);
			aParams.setNeedSorting(true);
			Preprocessor preprocessor = new Preprocessor(aParams);
			preprocessor.PreProcess();
			preprocessor.Process();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Replaces the last extension with "_sorted.bam" in the same folder, so "/d/s1.bam" becomes
	 * "/d/s1_sorted.bam". A file name without a dot makes substring throw.
	 */
	public String getTempOutputFileName(String input) {
		String inputFile = new File(input).getName();
		String source = new File(input).getParent();

		objLogger.debug("Input file " + inputFile);
		objLogger.debug("path" + source + File.separator + inputFile.substring(0, inputFile.lastIndexOf('.')) + "_sorted.bam");

		return (source + File.separator + inputFile.substring(0, inputFile.lastIndexOf('.')) + "_sorted.bam");

	}

	/**
	 * Reads the job keys into a params object that starts unsorted. A missing DESIGN_TYPE_KEY or
	 * sortingMemory makes parsing throw, while sortingMemory is trimmed before parsing.
	 */
	public static PreprocessorParams MakePreprocessorTestParams(
			String jobFilePath, String algoParamsFilePath) throws Exception {
		PreprocessorParams params = null;

		// read job input parameters
		Properties jobInput = new Properties();
		Properties algoParams = new Properties();

		jobInput.load(new FileInputStream(jobFilePath));
		algoParams.load(new FileInputStream(algoParamsFilePath));

		// common parameters for all the algorithms
		int designType = Integer.parseInt(jobInput
				.getProperty("DESIGN_TYPE_KEY"));

		// input parameters
		String inputBAMFilePath = jobInput
				.getProperty("inputBAMFilePath");
		String targetIntervalsFilePath = jobInput
				.getProperty("targetIntervalsFilePath");
		String genomeReferencePath = jobInput
				.getProperty("genomeReferencePath");
		boolean isSorted = false;
		String readGroupInfoString = jobInput
				.getProperty("readGroupInfoString");

		String samtoolsPath = "H:\\samtools-0.1.18\\samtools.exe";
		File jobOutputDir = new File(
				jobInput.getProperty("jobOutputDir"));

		long sortingMemory = Long.parseLong(jobInput.getProperty(
				"sortingMemory").trim());

		params = new PreprocessorParams(designType, inputBAMFilePath,
				genomeReferencePath, isSorted, readGroupInfoString,
				samtoolsPath, jobOutputDir, targetIntervalsFilePath);

		params.setSortMem(sortingMemory);
		params.setNeedSorting(false);
		params.setAgilentUtilityPath("H:\\samtools-0.1.18\\AgtBAMUtil.exe");
		return params;

	}


	/**
	 * Null header fields become "". With several read groups, each one overwrites the array, so
	 * the last group wins. If opening or reading fails with an IOException, the slots stay null.
	 */
	private static String[] getReadGroupInformation(String inputBamFile) {
		int length = 5;
		String[] readGroupInfo = new String[length];
		try {
			SamReaderFactory samReaderFactory = GenePanelUtility
					.getSamReaderFactory(ValidationStringency.LENIENT, false);
			SamReader bamReader = samReaderFactory.open(new File(inputBamFile));
			SAMFileHeader header = bamReader.getFileHeader();
			List<SAMReadGroupRecord> readGroup = header.getReadGroups();
			if (readGroup != null && readGroup.size() > 0) {
				for (SAMReadGroupRecord record : readGroup) {
					readGroupInfo[0] = (record.getId() == null ? ""
							: record.getId());
					readGroupInfo[1] = (record.getSample() == null ? "" : record
							.getSample());
					readGroupInfo[2] = (record.getLibrary() == null ? ""
							: record.getLibrary());
					readGroupInfo[3] = (record.getPlatform() == null ? ""
							: record.getPlatform());
					readGroupInfo[4] = (record.getPlatformUnit() == null ? ""
							: record.getPlatformUnit());
				}
			} else
				for (int iter = 0; iter < readGroupInfo.length; iter++)
					readGroupInfo[iter] = "";

			bamReader.close();
		} catch (IOException e) {
			e.printStackTrace();
			objLogger.error(e.getMessage());
		}
		return readGroupInfo;
	}

	/**
	 * Compares the header's sample with the job sample name, then library with RGLB, then platform
	 * with RGPL, trimmed and ignoring case; an empty header value counts as a mismatch. If an RGLB
	 * or RGPL lookup throws, for example on a missing key, DESIGN_NAME or PLATFORM_TYPE is
	 * compared instead. The first mismatch is reported and returns its code.
	 */
	private int checkForSameRGInformation(String[] RGValues,
			HashMap<String, String> methodRGValues) {
		if(RGValues[1].isEmpty() || !RGValues[1].trim().equalsIgnoreCase(params.getSampleName().trim())) {
			ConsoleWriter.writeToFile(true, Messages.getMessage(151079) + " " + Messages.getMessage(150521) + " " + RGValues[1].trim() +
					" " + Messages.getMessage(150514) + " " + params.getSampleName().trim());
			return 1;
		}
		try {
			if(RGValues[2].isEmpty() || !RGValues[2].trim().equalsIgnoreCase(methodRGValues.get("RGLB").trim())) {
				ConsoleWriter.writeToFile(true, Messages.getMessage(151080) + " " + Messages.getMessage(150521) + " " + RGValues[2].trim() +
						" " + Messages.getMessage(150514) + " " + methodRGValues.get("RGLB").trim());
				return 2;
			}
		} catch(Exception ex) {
			if(RGValues[2].isEmpty() || !RGValues[2].trim().equalsIgnoreCase(methodRGValues.get("DESIGN_NAME").trim())) {
				ConsoleWriter.writeToFile(true, Messages.getMessage(151080) + " " + Messages.getMessage(150521) + " " + RGValues[2].trim() +
						" " + Messages.getMessage(150514) + " " + methodRGValues.get("DESIGN_NAME").trim());
				return 2;
			}
		}
		try {
			if(RGValues[3].isEmpty() || !RGValues[3].trim().equalsIgnoreCase(methodRGValues.get("RGPL").trim())) {
				ConsoleWriter.writeToFile(true, Messages.getMessage(151081) + " " + Messages.getMessage(150521) + " " + RGValues[3].trim() +
						" " + Messages.getMessage(150514) + " " + methodRGValues.get("RGPL").trim());
				return 3;
			}
		} catch(Exception ex) {
			if(RGValues[3].isEmpty() || !RGValues[3].trim().equalsIgnoreCase(methodRGValues.get("PLATFORM_TYPE").trim())) {
				ConsoleWriter.writeToFile(true, Messages.getMessage(151081) + " " + Messages.getMessage(150521) + " " + RGValues[3].trim() +
						" " + Messages.getMessage(150514) + " " + methodRGValues.get("PLATFORM_TYPE").trim());

				return 3;
			}
		}


		return 0;
	}

	/**
	 * Two threads read stdout and stderr until end of stream, logging one character per byte, so
	 * the child cannot block on a full pipe.
	 */
	public void redirectStream(Process p) {
		final InputStream inputStream = p.getInputStream();
		final InputStream errorStream = p.getErrorStream();
		new Thread(new Runnable() {

			@Override
			public void run() {
				int ch = -1;
				try {
					while((ch = inputStream.read()) != -1) {
						objLogger.debug(Character.valueOf((char)ch));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}).start();
		new Thread(new Runnable() {

			@Override
			public void run() {
				int ch = -1;
				try {
					while((ch = errorStream.read()) != -1) {
						objLogger.debug(Character.valueOf((char)ch));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}


	@Override
	public Object GetOutPut() {
		return null;
	}

}
