package com.telvizo.genepanel.entities;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.annotations.Expose;
import com.telvizo.genepanel.job.AnalysisMethodType;
import com.telvizo.utils.ExtendedProperties;

/**
 * The analysis method a job runs with: its name, its type and its parameters (keys in
 * IParameters). The parameters are kept once, in paramMap; getParamHashMap gives them as a
 * String map whose changes are written back into paramMap.
 */
public class AnalysisMethod {

	@Expose
	private String name;
	@Expose
	private AnalysisMethodType metohdType;
	@Expose
	private ExtendedProperties paramMap = new ExtendedProperties();

	/**
	 * Transient, so it is never serialized; getParamHashMap builds it on first use.
	 */
	private transient ParamHashMap paramHashMap;

	public AnalysisMethod() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public AnalysisMethodType getMetohdType() {
		return metohdType;
	}

	public ExtendedProperties getParamMap() {
		// paramMap may be set to null through setParamMap or deserialization; an empty one takes
		// its place.
		if (paramMap == null)
			paramMap = new ExtendedProperties();
		return paramMap;
	}

	public void setParamMap(ExtendedProperties paramMap) {
		this.paramMap = paramMap;
	}

	/**
	 * The parameters as a String map, refreshed from paramMap on each call; the same map object
	 * is answered every time, and what is put into it goes into paramMap as well.
	 */
	public HashMap<String, String> getParamHashMap() {
		if (paramHashMap == null)
			paramHashMap = new ParamHashMap();
		// Each call rebuilds the view from paramMap, so it always shows paramMap's current
		// content.
		paramHashMap.refresh();
		return paramHashMap;
	}

	private class ParamHashMap extends HashMap<String, String> {

		private static final long serialVersionUID = 1L;

		void refresh() {
			// Uses the super methods, so filling the view does not write back into paramMap.
			super.clear();
			for (Map.Entry<Object, Object> entry : getParamMap().entrySet()) {
				super.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
			}
		}

		@Override
		public String put(String key, String value) {
			// A null value removes the key from paramMap instead of storing it; the view keeps the
			// null entry.
			if (value == null)
				getParamMap().remove(key);
			else
				getParamMap().put(key, value);
			return super.put(key, value);
		}

		@Override
		public String remove(Object key) {
			// Removes from paramMap too, so a removed key does not come back on the next refresh.
			getParamMap().remove(key);
			return super.remove(key);
		}
	}
}
