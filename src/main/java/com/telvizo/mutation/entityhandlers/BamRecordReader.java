/*
 * Wraps an htsjdk SAM/BAM iterator as a reader that looks one record ahead. The constructor opens
 * the file with lenient validation and loads the first record. next returns the held record and
 * loads the following one, and hasNext reports whether a record is held. Unmapped reads are
 * skipped when onlyMapped is set, and the underlying reader is closed once the iterator runs out.
 */
package com.telvizo.mutation.entityhandlers;

import com.telvizo.genepanel.utility.GenePanelUtility;

import htsjdk.samtools.SAMFormatException;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

public class   BamRecordReader {
	private FileInputStream fis;
	private File file; 
 	private boolean onlyMapped;
	private long fileSize=0;
	 private long recordSize=0;
	 
	 private String name;
 	/**
 	 * Holds the record that next will return; null means the input is exhausted.
 	 */
 	private SAMRecord nextSequence=null;
	Iterator<SAMRecord> it;
 	boolean isBinary=true;
 	// kept open while iterating, closed once all records are read
 	private SamReader samReader;
 	
	public   BamRecordReader( File file, boolean onlyMapped) throws Exception {
	   this.file=file;
	   this.fileSize=file.length();
	   this.name=file.getName();
	   this.onlyMapped=onlyMapped;
		samReader = GenePanelUtility.getSamReaderFactory(ValidationStringency.LENIENT, true).open(file);
		it = samReader.iterator();
		isBinary = true;
		// Loading ahead here makes hasNext correct before the first call to next.
		readNext();
	}
	public  void readNext() throws Exception {

		while (it.hasNext()) {
			SAMRecord record=null;
			try {
				record = it.next();
			} catch (SAMFormatException e) {
				// The original format exception is dropped and only a generic message is rethrown.
				throw new Exception("Invalid Record");
			}
			if (onlyMapped && record.getReadUnmappedFlag()) {
				continue;
			}

			// Only the first kept record sets recordSize: a read length of 100 gives
			// 100*2+150=350, then integer division by 4 gives 87.
			if ((recordSize == 0)) {
				recordSize = record.getReadLength() * 2 + 150;
				if (isBinary) {
					recordSize /= 4;
				}
			}
			nextSequence = record;
			return;
		}

		if (samReader != null) {
			samReader.close();
			// Clearing the field keeps the reader from being closed twice.
			samReader = null;
		}
		nextSequence = null;
	}
	public boolean hasNext() {
		return nextSequence!=null;
	}
	public SAMRecord next() throws Exception {
		SAMRecord p=nextSequence;
		readNext();
		return p;
	}
	public File getFile() {
		return file;
	}
	public static void main(String[] args) {
		
	}
}
