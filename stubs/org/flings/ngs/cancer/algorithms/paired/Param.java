// Stand-in for the outside org.flings library (not served by any package registry), written from the project's callers.
package org.flings.ngs.cancer.algorithms.paired;

import java.io.File;

/**
 * Settings of the paired caller shared by the whole run.
 */
public class Param {
	public static File designBedFile;
}
