package com.telvizo.genepanel.bean.utils;

/**
 * The user that the pipeline runs as.
 */
public class UserInfo {

	/**
	 * The id as given to the constructor; it never changes afterwards.
	 */
	private final String id;

	public UserInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
