// Stand-in for the design service client library (package com.telvizo.earray8), written from the
// project's callers: it answers from a local folder of designs instead of the design service.
package com.telvizo.earray8.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The details of a design: its info, platform, read length, its design level files and its
 * probe groups.
 */
public class DesignDetails {

	private DesignInfo designInfo;
	private String platform;
	private int readLength;
	private List<String> files = new ArrayList<String>();
	private List<ProbeGroupInfo> probeGroupInfos = new ArrayList<ProbeGroupInfo>();

	public DesignInfo getDesignInfo() {
		return designInfo;
	}

	public void setDesignInfo(DesignInfo designInfo) {
		this.designInfo = designInfo;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setReadLength(int readLength) {
		this.readLength = readLength;
	}

	public List<String> getFiles() {
		return files;
	}

	public List<ProbeGroupInfo> getProbeGroupInfos() {
		return probeGroupInfos;
	}
}
