/*
 * Writes one chromosome's data file out as numbered parts, each starting with the source header
 * and using CRLF line endings. A part is closed only where column 1 changes after its quota of
 * 500000 records is filled. Every record sharing the last position of a full part therefore stays
 * in that part, and every part but the last holds at least 500000 records. I/O errors are printed
 * and not rethrown.
 */
package com.telvizo.mutation.steps;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Splits a DBNSFP chromosome file into parts of about 500000 records, never splitting records of one position.
 */
public class SplitDBNSFPData {
	
	// Test entry point with sample paths.
	public static void main(String args[]){
		
		System.out.println("Start: Splitting of chromosome file");
		SplitFile("chr1", "D:\\dbnsfpData\\", "D:\\dbnsfpData\\");
		System.out.println("End: Splitting of chromosome file");
	}


	/**
	 * @param chr_Name Chromosome name of the DBNSFP data file.
	 * @param srcDir Source directory where files need to split, this directory takes source chromosome file path.
	 * @param destDir Destination directory.
	 */
	public static void SplitFile(String chr_Name, String srcDir, String destDir){
		
		int outFileCount = 1;
		BufferedReader fh = null;
		int recordsCount = 500000;
		String endLine = "\r\n";
		String tabChar = "\t";
		String prefix = "_z";
		String fileName = "dbNSFP2.0b3_variant.";
		BufferedWriter partWriter = null;
		String header = null;

		fileName += chr_Name;

		String filePath = srcDir;

		// For chr_Name chr1 the source is srcDir/dbNSFP2.0b3_variant.chr1 and the first part is
		// destDir/dbNSFP2.0b3_variant.chr1_z1; later parts count up as _z2, _z3 and so on.
		String outFilePath = destDir + File.separator + fileName + prefix + outFileCount;

		String tempStr = "";
		String arr[] = null;
		String pos = "";

		File outFileName = new File(outFilePath);

		if(outFileName.exists() == false){
			try { 
				outFileName.createNewFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		
		FileWriter destFileHandle = null;
		// Open the file
		try {
			destFileHandle = new FileWriter(outFileName.getAbsoluteFile());
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		partWriter = new BufferedWriter(destFileHandle);

		try {
			fh = new BufferedReader(new FileReader(filePath + File.separator + fileName));

			// writing header to splitted file.
			header = fh.readLine();
			partWriter.write(header);
			partWriter.write(endLine);

			int i = 0;
			int j = recordsCount - 1;
			// Records left before the current part is full; it reaches 0 after the 500000th record
			// and is reset when a new part opens.
			int splittedFileLineCount = recordsCount;
			while ((tempStr = fh.readLine()) != null) {
				i++;

				if(splittedFileLineCount > 0){
					partWriter.write(tempStr);
					partWriter.write(endLine);
					// The record that fills the quota sets the position that later records must
					// match to stay in this part.
					if(splittedFileLineCount == 1){
						arr = tempStr.split(tabChar);
						pos = arr[1];
					}
				}
				else{
					arr = tempStr.split(tabChar);
					// Compares column 1 without regard to letter case; a record with fewer than
					// two fields throws here.
					if(pos.equalsIgnoreCase(arr[1])){
						partWriter.write(tempStr);
						partWriter.write(endLine);
						pos = arr[1];
					} else {
						// First record with a new position: close the current part and open the
						// next one with the header and this record.
						outFileCount += 1;
												
						if(partWriter != null){
							partWriter.close();
						}

						outFilePath = destDir + File.separator + fileName + prefix + outFileCount;

						outFileName = new File(outFilePath);

						if(outFileName.exists() == false){
							try { 
								outFileName.createNewFile();
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}

						destFileHandle = null;

						try {
							destFileHandle = new FileWriter(outFileName.getAbsoluteFile());
						} catch (IOException ex) {
							ex.printStackTrace();
						}
						partWriter = new BufferedWriter(destFileHandle);
						// Reset here and decremented below, so the record just written counts
						// toward the new part's 500000.
						splittedFileLineCount = recordsCount;
						
						partWriter.write(header);
						partWriter.write(endLine);
						partWriter.write(tempStr);
						partWriter.write(endLine);
						pos = arr[1];
					}
				}
				splittedFileLineCount--;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			// The reader and the last part are both closed, even after an error.
			try {
				if(fh != null)
					fh.close();

				if(partWriter != null)
					partWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
