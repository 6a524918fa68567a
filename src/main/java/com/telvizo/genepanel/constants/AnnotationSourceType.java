package com.telvizo.genepanel.constants;

/**
 * The annotation sources a job used, as the report generators store them in the job property
 * ANNOTATION_SOURCE_TYPE: source names joined by ';'.
 */
public class AnnotationSourceType {

	private AnnotationSourceType() {
	}

	/**
	 * The sources as text; for display the names are listed with ", " between them.
	 */
	public static String getAnnotationType(Object sourceType, boolean forDisplay) {
		// A null source becomes the text "null", and "A;B" displays as "A, B".
		String sources = String.valueOf(sourceType);
		if (forDisplay)
			return sources.replace(";", ", ");
		return sources;
	}
}
