package com.telvizo.mutation.entities;

import ca.mcgill.mcb.pcingola.fileIterator.FileIterator;

import java.io.IOException;

/**
 * FileIterator for Translocation file entries
 */
public class TranslocationFileIterator extends FileIterator<TranslocationFileEntry>{

	/**
	 * Constructor
	 * @param file
	 */
	public TranslocationFileIterator(String file) {
		super(file);
	}
	
	
	/**
	 * Get the next translocation file entry
	 */
	@Override
	protected TranslocationFileEntry readNext() {

		try {
			// Read next line
			while (ready()) {
				// At end of input readLine gives null, and iteration ends with a null entry.
				line = readLine();
				if (line == null) return null;

				// Empty lines parse to null, so the loop keeps reading until it finds a non-empty
				// line or reaches the end of input.
				TranslocationFileEntry vc = parseTranslocationFileEntry();
				if (vc != null) return vc;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}
	
	
	/**
	 * Parse a line of translocation file entry
	 * @return the parsed entry, or null for an empty line
	 */
	private TranslocationFileEntry parseTranslocationFileEntry() {
		try {
			// Empty line?
			if (line.length() <= 0) return null;

				return new TranslocationFileEntry(this.line, lineNum);

		} catch (Throwable t) {
			// Parse failures are rethrown unchecked and stop iteration. Only an IOException from
			// reading is turned into a null return.
			throw new RuntimeException(t);
		}
	}

	public static void main(String[] args) {

	}
	
	

}
