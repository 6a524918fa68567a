// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.fileIterator;

import ca.mcgill.mcb.pcingola.interval.GenericMarker;
import ca.mcgill.mcb.pcingola.util.Gpr;

import java.io.IOException;

/**
 * Markers from a tab separated file, chromosome, start and end in the given columns (zero-based
 * column numbers). Every non-empty line gives a marker, header lines too (non-numbers count as 0):
 * callers drop them. A marker's id is 'chrom:start-end' as in the file.
 */
public class GenericMarkerFileIterator extends MarkerFileIterator<GenericMarker> {
	private final int chrCol, startCol, endCol;

	public GenericMarkerFileIterator(String fileName, int chrCol, int startCol, int endCol, int inOffset) {
		super(fileName, inOffset);
		this.chrCol = chrCol;
		this.startCol = startCol;
		this.endCol = endCol;
	}

	@Override
	protected GenericMarker readNext() {
		try {
			while ((line = readLine()) != null) {
				if (line.trim().isEmpty()) continue;
				String[] f = line.split("\t");
				String chr = f.length > chrCol ? f[chrCol].trim() : "";
				String startStr = f.length > startCol ? f[startCol] : "";
				String endStr = f.length > endCol ? f[endCol] : "";
				int start = Gpr.parseIntSafe(startStr) - inOffset;
				int end = Gpr.parseIntSafe(endStr) - inOffset;
				return new GenericMarker(getChromosome(chr), start, end, chr + ":" + startStr.trim() + "-" + endStr.trim(), line);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return null;
	}
}
