package com.telvizo.genepanel.job;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import com.telvizo.framework.converter.ICNVResultConvertor;
import com.telvizo.framework.converter.IVcfConverter;
import com.telvizo.genepanel.entities.AbstractGPREntity;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.mutation.application.SureCallJobArguements;

/**
 * Saves a job's results in the database: the result files converted to entities by the result
 * DAO, and their paths, checksums and the applied rule set as job properties (through the job
 * DAO's insert statement the step names, whose values are job id, key and value).
 */
public class SaveResult {

	private static Logger objLogger = Logger.getLogger(SaveResult.class.getName());

	/**
	 * JDBCWebJobDao's property insert; its values are job id, key and value in that order.
	 */
	private static final String INSERT_JOB_PROPERTY = "INSERT_SAMPLE_INFO_INTO_JOB_PROPERTIES_TABLE";

	private SaveResult() {
	}

	/**
	 * Stores each file's checksum as the job property CHECKSUM_&lt;file name&gt;.
	 */
	public static void saveCheckSumForFile(String jobID, HashMap<String, String> fileCheckSum, IGPREntityDao jobDao) {
		for (Map.Entry<String, String> entry : fileCheckSum.entrySet()) {
			// The entity id is null because the statement is bound from the Object[] value. An
			// empty map stores nothing.
			jobDao.updateEntityData(null, INSERT_JOB_PROPERTY, new Object[] { jobID, "CHECKSUM_" + entry.getKey(), entry.getValue() }, null);
		}
	}

	/**
	 * Saves each sample's output VCF (the i-th VCF belongs to the i-th sample) through the VCF
	 * DAO and stores its path as the job property VCF_FILE_&lt;sample id&gt;.
	 */
	public static void saveResultInDB(ISureCallDataFile dataFile, IGPREntityDao jobDao, IGPREntityDao vcfDao, List<String> vcfFiles,
			JobArguments jobArguments, IVcfConverter converter, String statementName, SureCallJobArguements sureCallJobArgs)
			throws IOException {
		// A null list saves nothing and stores no property.
		if (vcfFiles == null)
			return;
		ArrayList<AbstractSureCallDataFile> samples = dataFile.getDataList();
		for (int i = 0; i < vcfFiles.size(); i++) {
			String vcfFile = vcfFiles.get(i);
			// The index stands in when there are fewer samples than VCFs or the sample has no
			// info. Example: the third VCF with two samples gives sample id "2" and property
			// VCF_FILE_2.
			String sampleId = i < samples.size() && samples.get(i).getSampleInfo() != null
					? samples.get(i).getSampleInfo().getSampleID()
					: String.valueOf(i);
			saveFile(jobDao, vcfDao, jobArguments.getJobID(), sampleId, jobArguments.getUserName(), vcfFile, "VCF_FILE_" + sampleId,
					statementName, converter, null);
		}
	}

	/**
	 * Saves the translocation VCFs through the VCF DAO and stores each path as the job property
	 * TRANSLOCATION_VCF_FILE_&lt;file name&gt;.
	 */
	public static void saveTransResultsInDB(List<String> vcfFiles, IGPREntityDao jobDao, IGPREntityDao vcfDao, String jobID,
			JobArguments jobArguments, IVcfConverter converter, String statementName) throws IOException {
		// A missing SAMPLE_ID becomes the text "null", which is then passed on as the sample name.
		String sampleId = String.valueOf(jobArguments.getJobProperties().get("SAMPLE_ID"));
		for (String vcfFile : vcfFiles) {
			saveFile(jobDao, vcfDao, jobID, sampleId, jobArguments.getUserName(), vcfFile,
					"TRANSLOCATION_VCF_FILE_" + new File(vcfFile).getName(), statementName, converter, null);
		}
	}

	/**
	 * Saves the sample's CNV result files through the CNV DAO and stores each path as the job
	 * property CNV_FILE_&lt;file name&gt;.
	 */
	public static void saveCNVVariantsResultsInDB(List<String> cnvFiles, IGPREntityDao jobDao, IGPREntityDao cnvDao, String sampleName,
			JobArguments jobArguments, ICNVResultConvertor converter, String statementName) throws IOException {
		if (cnvFiles == null)
			return;
		for (String cnvFile : cnvFiles) {
			saveFile(jobDao, cnvDao, jobArguments.getJobID(), sampleName, jobArguments.getUserName(), cnvFile,
					"CNV_FILE_" + new File(cnvFile).getName(), statementName, null, converter);
		}
	}

	/**
	 * When the analysis method applied a rule set (RULE_SET_FILTER_FLAG), stores its name
	 * (RULE_SET_VALUE) and template (TEMPLATE_NAME) as the job properties APPLIED_RULE_SET and
	 * APPLIED_RULE_SET_TEMPLATE.
	 */
	public static void saveAppliedRulesetInDB(JobArguments jobArguments, IGPREntityDao jobDao, IGPREntityDao triageDao,
			IGPREntityDao userDao, String jobFolderPath) {
		Properties parameters = jobArguments.getSureCallDataFile().getAnalysisMethod().getParamMap();
		// A missing flag reads as "null" and so as false; only "true" in any case goes on.
		if (!Boolean.parseBoolean(String.valueOf(parameters.get("RULE_SET_FILTER_FLAG"))))
			return;
		jobDao.updateEntityData(null, INSERT_JOB_PROPERTY,
				new Object[] { jobArguments.getJobID(), "APPLIED_RULE_SET", String.valueOf(parameters.get("RULE_SET_VALUE")) }, null);
		jobDao.updateEntityData(null, INSERT_JOB_PROPERTY,
				new Object[] { jobArguments.getJobID(), "APPLIED_RULE_SET_TEMPLATE", String.valueOf(parameters.get("TEMPLATE_NAME")) }, null);
	}

	private static void saveFile(IGPREntityDao jobDao, IGPREntityDao resultDao, String jobID, String sampleName, String userName,
			String filePath, String propertyKey, String statementName, IVcfConverter vcfConverter, ICNVResultConvertor cnvConverter)
			throws IOException {
		// The absolute path is what is stored, whatever form filePath had.
		File file = new File(filePath);
		// A missing file is only logged: no entity, no property, no exception.
		if (!file.isFile()) {
			objLogger.warn("Result file not found, not saved: " + filePath);
			return;
		}
		// The VCF converter is used whenever it is given; the CNV converter only when it is null.
		AbstractGPREntity entity = vcfConverter != null
				? vcfConverter.convertToGPREntity(jobID, file.getName(), sampleName, userName, file.getAbsolutePath())
				: cnvConverter.convertToGPREntity(jobID, file.getName(), sampleName, userName, file.getAbsolutePath());
		// When the converter answers null, only the path property is stored.
		if (entity != null)
			resultDao.saveEntity(entity);
		// The property is written after the entity, so a failed save leaves no path property
		// behind.
		jobDao.updateEntityData(null, statementName, new Object[] { jobID, propertyKey, file.getAbsolutePath() }, null);
	}
}
