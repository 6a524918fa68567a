// Stand-in for the design service client library (package com.telvizo.earray8), written from the
// project's callers: it answers from a local folder of designs instead of the design service.
package com.telvizo.earray8.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * A probe group of a design: its id and the names of its files.
 */
public class ProbeGroupInfo {

	private String id;
	private List<String> fileList = new ArrayList<String>();

	public ProbeGroupInfo(String id, List<String> fileList) {
		this.id = id;
		this.fileList = fileList;
	}

	public String getId() {
		return id;
	}

	public List<String> getFileList() {
		return fileList;
	}
}
