// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.fileIterator;

import ca.mcgill.mcb.pcingola.interval.Genome;
import ca.mcgill.mcb.pcingola.interval.SeqChange;
import ca.mcgill.mcb.pcingola.util.Gpr;

import java.io.IOException;

/**
 * Intervals from a BED file (chrom, start, end[, name[, score[, strand]]]) as sequence changes;
 * '#', 'track' and 'browser' lines are skipped. Start and end are the file's, minus inOffset
 * (the BED end is kept as written, so merged intervals write back unchanged).
 */
public class SeqChangeBedFileIterator extends MarkerFileIterator<SeqChange> {

	public SeqChangeBedFileIterator(String fileName, Genome genome, int inOffset) {
		super(fileName, genome, inOffset);
	}

	@Override
	protected SeqChange readNext() {
		try {
			while ((line = readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#") || line.startsWith("track") || line.startsWith("browser")) continue;
				String[] f = line.split("\t");
				int start = Gpr.parseIntSafe(f[1]) - inOffset;
				int end = Gpr.parseIntSafe(f[2]) - inOffset;
				String id = f.length > 3 ? f[3] : "line_" + lineNum;
				SeqChange sc = new SeqChange(getChromosome(f[0]), start, end, id);
				if (f.length > 4) sc.setScore(Gpr.parseDoubleSafe(f[4]));
				if (f.length > 5) sc.setStrand(f[5].trim().equals("-") ? -1 : 1);
				return sc;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return null;
	}
}
