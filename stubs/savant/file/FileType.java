// Stand-in for the Savant genome browser library (savant.file), written from the project's callers.
package savant.file;

/**
 * Kinds of track files that FormatUtils formats.
 */
public enum FileType {
	/** BED intervals: chromosome, start, end, and optional further columns. */
	INTERVAL_BED
}
