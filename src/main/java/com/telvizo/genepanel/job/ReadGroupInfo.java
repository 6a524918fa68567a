package com.telvizo.genepanel.job;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.annotations.Expose;

/**
 * The read group of one sample: id, sample name, library, platform and platform unit.
 */
public class ReadGroupInfo {

	@Expose
	private String readGroupId;
	@Expose
	private String sampleName;
	@Expose
	private String libInfo;
	@Expose
	private String platform;
	@Expose
	private String platformUnit;

	public ReadGroupInfo() {
	}

	public ReadGroupInfo(String readGroupId, String sampleName, String libInfo, String platform, String platformUnit) {
		this.readGroupId = readGroupId;
		this.sampleName = sampleName;
		this.libInfo = libInfo;
		this.platform = platform;
		this.platformUnit = platformUnit;
	}

	public String getReadGroupId() {
		return readGroupId;
	}

	public String getSampleName() {
		return sampleName;
	}

	public void setSampleName(String sampleName) {
		this.sampleName = sampleName;
	}

	public String getLibInfo() {
		return libInfo;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getPlatformUnit() {
		return platformUnit;
	}

	/**
	 * The read group as "RGID:id,RGSM:name,RGLB:lib,RGPL:platform,RGPU:unit", the form
	 * PreprocessorParams.convertStringToMap reads back; fields that are not set are left out, so
	 * a read group with no fields gives "".
	 */
	@Override
	public String toString() {
		// LinkedHashMap keeps the order RGID, RGSM, RGLB, RGPL, RGPU in the output.
		Map<String, String> values = new LinkedHashMap<>();
		values.put("RGID", readGroupId);
		values.put("RGSM", sampleName);
		values.put("RGLB", libInfo);
		values.put("RGPL", platform);
		values.put("RGPU", platformUnit);
		StringBuilder buff = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			// Null and empty are both left out, so they read back the same.
			if (entry.getValue() == null || entry.getValue().isEmpty())
				continue;
			// The comma goes only between present fields. Example: id "rg1" and platform
			// "ILLUMINA" alone give "RGID:rg1,RGPL:ILLUMINA".
			if (buff.length() > 0)
				buff.append(',');
			buff.append(entry.getKey()).append(':').append(entry.getValue());
		}
		return buff.toString();
	}
}
