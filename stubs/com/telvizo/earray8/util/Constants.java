// Stand-in for the design service client library (package com.telvizo.earray8), written from the
// project's callers: it answers from a local folder of designs instead of the design service.
package com.telvizo.earray8.util;

public class Constants {

	/** Versions of the design service's API: only V3 takes a genome build. */
	public enum SD_APIVERSION {
		V1, V2, V3
	}
}
