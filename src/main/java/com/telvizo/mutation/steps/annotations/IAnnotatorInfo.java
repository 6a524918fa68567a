package com.telvizo.mutation.steps.annotations;

/**
 * An annotator whose data comes in versions per genome build.
 */
public interface IAnnotatorInfo {

	void setAnnotationVersion(String genomeBuild, String version);
}
