/*
 * Spring Batch tasklet step that writes the known variants in the job property
 * "KNOWN_VARIANT_LIST" as VCF data rows. execute sorts the list with KnownVariantEntryComparator,
 * copies the EMPTY_VCF template resource to VARIANT_SITE_FOLDER_PATH + ".vcf", and appends one row
 * per variant. The REF bases are read from the genome build's FASTA file. A variant whose bases
 * cannot be read gets no row and is reported in "KV_STATUS_MAP". Both properties are removed from
 * the job afterwards.
 */
package com.telvizo.mutation.steps;

import com.telvizo.auth.utility.AuthUtility;
import com.telvizo.genepanel.entities.KnownVariantEntry;
import com.telvizo.genepanel.entities.RefSequence;
import com.telvizo.genepanel.util.comparator.KnownVariantEntryComparator;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.utils.ConsoleWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class KnownVariantGenerateFileStep extends BasicStep {
	private static Logger objLogger = Logger.getLogger(KnownVariantValidateFileStep.class.getName());
	

	/* (non-Javadoc)
	 * @see org.springframework.batch.core.step.item.ChunkOrientedTasklet#beforeStep(org.springframework.batch.core.StepExecution)
	 */
	@Override
	public void beforeStep(StepExecution stepExecution) {
		objLogger.debug("beforeStep KnownVariantGenerateFile started..");
	}

	/* (non-Javadoc)
	 * @see org.springframework.batch.core.step.tasklet.Tasklet#execute(org.springframework.batch.core.StepContribution, org.springframework.batch.core.scope.context.ChunkContext)
	 */
	@Override
	public RepeatStatus execute(StepContribution contribution,
			ChunkContext chunkContext) throws Exception {
	
		ConsoleWriter.writeToFile(true, Messages.getMessage(152567) +" "+Messages.getMessage(150461));		
			 
		@SuppressWarnings("unchecked")
		List<KnownVariantEntry> knownVariantList = 	(List<KnownVariantEntry>) sureCallJobArgs.getJobArguements().getJobProperties().get("KNOWN_VARIANT_LIST");
		@SuppressWarnings("unchecked")
		HashMap<String, String> knownVariantStatusMap = 	(HashMap<String, String>) sureCallJobArgs.getJobArguements().getJobProperties().get("KV_STATUS_MAP");
		// A sort failure is printed, and the list is written in its current order.
		try {
			Collections.sort(knownVariantList, new KnownVariantEntryComparator());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		File file = createTempFile();
		
		// Append mode keeps the template content copied by createTempFile ahead of the rows.
		try (FileWriter fw = new FileWriter(file,
				true); BufferedWriter writer = new BufferedWriter(fw)) {
			writer.write("\n");
			String genomeBuild = (String)sureCallJobArgs.getJobArguements().getJobProperties().get("GENOME_BUILD");
			// Path layout is <COMMON_STORAGE_DIR>/GenomeReferences/<build>/<build>/<build>.fasta,
			// with the build taken from the "GENOME_BUILD" job property.
			final String fastaFile = PipelineUtil.getProperty("COMMON_STORAGE_DIR") + File.separator + 
					"GenomeReferences" + File.separator +	genomeBuild + File.separator + genomeBuild + File.separator + genomeBuild + ".fasta";
			RefSequence refSequence = new RefSequence(new File(fastaFile));
			for (KnownVariantEntry knownVariant : knownVariantList) {
				String row = getEntityAsRow(knownVariant, refSequence);
				// An empty row means getEntityAsRow could not read the reference sequence.
				if (!row.trim().isEmpty()) {
					writer.write(row);
					writer.write("\n");
				} else {
					int startPos = knownVariant.getStart() + 1;
					int stopPos = knownVariant.getStop();
					String chrNo = knownVariant.getChr();
					String position = chrNo + ":" + startPos + " - " + stopPos;
					// Every failure writes under the same key, so only the last failing position
					// stays in the map; the position shows the 1-based start.
					knownVariantStatusMap.put(Messages.getMessage(151686), Messages.getMessage(151663) + "\n" + position);
					System.err.println("Genome reference not found for --> chr :"+chrNo + ", start:"+ startPos+", stop: "+stopPos);
				}
			}
			writer.close();
			fw.close();	
		} catch (IOException e1) {
			e1.printStackTrace();
			throw e1;
		}
		
		// Removed after use, so later steps no longer find these objects in the job properties.
		sureCallJobArgs.getJobArguements().getJobProperties().remove("KNOWN_VARIANT_LIST");
		sureCallJobArgs.getJobArguements().getJobProperties().remove("KV_STATUS_MAP");
		ConsoleWriter.writeToFile(true, Messages.getMessage(152567) +" "+Messages.getMessage(150462));		
		return RepeatStatus.FINISHED;
	}
	
	/* (non-Javadoc)
	 * @see org.springframework.batch.core.step.item.ChunkOrientedTasklet#afterStep(org.springframework.batch.core.StepExecution)
	 */
	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		objLogger.debug("afterStep KnownVariantGenerateFile completed..");
		return ExitStatus.COMPLETED;
	}
	
	/**
	 * Copies the EMPTY_VCF classpath resource onto <VARIANT_SITE_FOLDER_PATH>.vcf, replacing any
	 * existing file, and returns that file, or null on IOException.
	 */
	private File createTempFile() {
		File file = null;
		try {
			String emptyVcfResource = (String) sureCallJobArgs.getJobArguements().getJobProperties().get("EMPTY_VCF");
			InputStream emptyVCFIs = null;
			if (emptyVcfResource != null)
				emptyVCFIs = PipelineUtil.class.getResourceAsStream(emptyVcfResource);
			String basePath = (String) sureCallJobArgs.getJobArguements().getJobProperties().get("VARIANT_SITE_FOLDER_PATH");
			
            // On Windows, the base path is cut to its first 250 characters before ".vcf" is added.
            if (basePath.length() > 250 && AuthUtility.isWin32) {
            	basePath  = basePath.substring(0, 250);
            }
			
			
			file = new File(basePath + ".vcf");
			Files.copy(emptyVCFIs, Paths.get(file.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	
	}
	
	/**
	 * Builds one tab-separated VCF line: CHROM, the 1-based POS, ID ".", REF from
	 * refSequence.getSequence(chr, start, stop), ALT, QUAL 0, FILTER ".", INFO, then an extra "."
	 * column. Returns "" when the sequence lookup throws. Example: start 99 and stop 101 give POS
	 * 100 and an INFO ending in "Stop=101".
	 */
	private String getEntityAsRow(final KnownVariantEntry knownVariant, final RefSequence refSequence) {
		String identifier = ".";
		int qual = 0;
		String filter = identifier;	//	Constant value 
		byte[] seq = null;
		int seqLength = 0;
		StringBuilder info = new StringBuilder();
		String comments = "";		
		String type = "";

		int startPos = knownVariant.getStart() + 1;
		String chrNo = knownVariant.getChr();
		String altAllele = knownVariant.getAllele();
		int stopPos = knownVariant.getStop();
		type = knownVariant.getType();
		String commentValue = knownVariant.getComments();
		try {
			seq = refSequence.getSequence(chrNo, knownVariant.getStart(), knownVariant.getStop());
		} catch (Exception e) {
			e.printStackTrace();

			return "";
		}

		// KEY VALUE; KEY VALUE

		if (commentValue != null && !commentValue.trim().isEmpty()) {
			// Escapes the INFO delimiters inside comments; in each replacement string the
			// backslash makes the next character literal, so "=" becomes "//&", a space "//@" and
			// ";" "//%". For example, "x=1; y" becomes "x//&1//%//@y".
			comments = commentValue.replaceAll("=", "//\\&")
					.replaceAll(" ", "//\\@")
					.replaceAll(";", "//\\%");
			info.append("Comments"
					+ "="
					+ comments
					+ ";");
		}

		if (type != null && !type.trim().isEmpty()) {
			info.append("Type"
					+ "="
					+ type
					+ ";");
		}

		// Stop is always appended last and without a trailing ";", so INFO never ends with a
		// separator.
		info.append("Stop"
				+ "="
				+ stopPos);
		

		StringBuilder sequence = new StringBuilder();
		// Each byte is cast to a char, so every base is written as one character.
		for (byte base : seq) {
			sequence.append((char) base);
		}
		// CHR + POS + ID + REF + ALT + QUAL + FILTER + INFO + trailing "." column
		StringBuilder row = new StringBuilder(chrNo);
		row.append("\t" + startPos);
		row.append("\t" + identifier);
		row.append("\t" + sequence);
		row.append("\t" + altAllele);
		row.append("\t" + qual);
		row.append("\t" + filter);
		row.append("\t" + info);
		row.append("\t" + filter);

		return row.toString();
	}
	
}
