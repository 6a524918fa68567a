// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.fileIterator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * A buffered reader over a file
 */
public class SeekableBufferedReader extends BufferedReader {

	public SeekableBufferedReader(String fileName) throws IOException {
		super(new FileReader(fileName));
	}
}
