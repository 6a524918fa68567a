// Stand-in for the Savant genome browser library (savant.api.util), written from the project's callers.
package savant.api.util;

import htsjdk.samtools.util.BlockCompressedOutputStream;
import htsjdk.tribble.bed.BEDCodec;
import htsjdk.tribble.index.Index;
import htsjdk.tribble.index.IndexFactory;
import htsjdk.tribble.util.TabixUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import savant.file.FileType;

/**
 * Formats track files into the indexed form a browser reads quickly.
 */
public class FormatUtils {

	private FormatUtils() {
	}

	/**
	 * Writes the BED file, its intervals sorted by chromosome and start (track, browser and #
	 * lines dropped), as a block compressed file (outFile) with a tabix index beside it
	 * (outFile.tbi). Without applyCompression the blocks are stored, not deflated.
	 *
	 * @return true when both files were written
	 */
	public static boolean formatFile(File inFile, File outFile, FileType fileType, boolean applyCompression) throws IOException {
		if (fileType != FileType.INTERVAL_BED)
			return false;
		List<String[]> rows = new ArrayList<String[]>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(inFile), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#") || line.startsWith("track") || line.startsWith("browser"))
					continue;
				String[] fields = line.split("\t", -1);
				if (fields.length < 3)
					continue;
				try {
					Integer.parseInt(fields[1].trim());
					Integer.parseInt(fields[2].trim());
				} catch (NumberFormatException e) {
					continue;
				}
				rows.add(fields);
			}
		}
		List<String> chromosomes = new ArrayList<String>();
		for (String[] row : rows)
			if (!chromosomes.contains(row[0]))
				chromosomes.add(row[0]);
		rows.sort(Comparator.<String[]>comparingInt(r -> chromosomes.indexOf(r[0])).thenComparingInt(r -> Integer.parseInt(r[1].trim())));

		int level = applyCompression ? BlockCompressedOutputStream.getDefaultCompressionLevel() : 0;
		try (OutputStream out = new BlockCompressedOutputStream(outFile, level)) {
			for (String[] row : rows)
				out.write((String.join("\t", row) + "\n").getBytes(StandardCharsets.UTF_8));
		}
		Index index = IndexFactory.createIndex(outFile.toPath(), new BEDCodec(), IndexFactory.IndexType.TABIX);
		index.write(new File(outFile.getAbsolutePath() + TabixUtils.STANDARD_INDEX_EXTENSION).toPath());
		return true;
	}
}
