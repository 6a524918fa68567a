/*
 * Spring Batch tasklet step that reads a known-variant input file into column-major lists and
 * rewrites it as a tab-separated file with a "#" header row. The input is either VCF or
 * tab-separated BED-style text. execute picks the parser by the ".vcf" suffix. Each parser fills
 * the shared fields readFiledata (one list per output column, one entry per row) and columns
 * (header names), and getOrderedVariantFile turns these back into rows. The rewritten file's
 * absolute path goes into the job property "newInputFile" and the original input is deleted; a
 * parser that returns null makes execute throw with the message it appended to returnMessage.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.entities.RefSequence;
import com.telvizo.genepanel.utility.GenePanelUtility;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.utils.ConsoleWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class KnownVariantExtractDataStep extends BasicStep {
	private static Logger objLogger = Logger.getLogger(KnownVariantValidateFileStep.class.getName());
	
	// Index position for respective vcf column
	final static int CHROM	=0;
	final static int POS	=1;
	final static int ID 	=2;
	final static int REF	=3;
	final static int ALT	=4;
	final static int QUAL	=5;
	final static int FILTER	=6;
	/**
	 * INFO holds semicolon-separated KEY=VALUE pairs, which getDataFromVcfFile scans for the
	 * configured comment keys; only CHROM is also a slot index in the converted row, whose other
	 * slots hold start, end, ALT and type.
	 */
	final static int INFO	=7;
	
	/**
	 * Header name of the sixth output column, appended last by getMandatoryColumnList.
	 */
	String COMMENT_COL  = Messages.getMessage(151596);
	/**
	 * For each configured INFO key, that key's value from each VCF data row in file order, or ""
	 * where the row lacks it; rebuilt on every getDataFromVcfFile call.
	 */
	public HashMap<String, ArrayList<String>> commentAllData;
	/**
	 * Cache of the comma-separated keys from VCF_INFO_COLUMNS_AS_COMMENTS; stays null while that
	 * property is missing or blank.
	 */
	private ArrayList<String> vcfInfoColumnsAsComments;
	
	/**
	 * Column-major table read as readFiledata.get(col).get(row); getOrderedVariantFile takes the
	 * row count from column 0 and expects each column list to hold one entry per row.
	 */
	private ArrayList<ArrayList<String>> readFiledata = null;
	/**
	 * Header names for the first output line; entry j names the list readFiledata.get(j).
	 */
	private ArrayList<String> columns;
	/**
	 * Set by execute from job properties; getOrderedVariantFile uses the path and the part of the
	 * name before its last "." to place the output beside the input.
	 */
	private String knownVariantFileName  ;
	private String knownVariantFilePath  ;
	
	
	@Override
	public void beforeStep(StepExecution stepExecution) {
		objLogger.debug("beforeStep KnownVariantExtractData started..");
	}

	/* (non-Javadoc)
	 * @see org.springframework.batch.core.step.tasklet.Tasklet#execute(org.springframework.batch.core.StepContribution, org.springframework.batch.core.scope.context.ChunkContext)
	 */
	@Override
	public RepeatStatus execute(StepContribution paramStepContribution,
			ChunkContext paramChunkContext) throws Exception {
	
		ConsoleWriter.writeToFile(true, Messages.getMessage(152565) +" "+Messages.getMessage(150461));		
	    // The full input path is built below as path + "/" + name.
	    knownVariantFileName = (String) sureCallJobArgs.getJobArguements().getJobProperties().get("inputFileName");
	    knownVariantFilePath = (String) sureCallJobArgs.getJobArguements().getJobProperties().get("inputFilePath");
	    
		File file = new File(knownVariantFilePath + "/" + knownVariantFileName);
		StringBuilder returnMessage = new StringBuilder();
		
		// The suffix test is case-sensitive, so any name not ending in lowercase ".vcf" goes to
		// the BED parser.
		if (file.getName().endsWith(".vcf")) {
			readFiledata = getDataFromVcfFile(file);
		} else{
			readFiledata = getDataFromBedFile(returnMessage, file);
		}
		
		// Only the BED parser returns null, and it appends a message to returnMessage before doing
		// so; for an empty file it throws instead.
		if (readFiledata == null) {
			throw new Exception(returnMessage.toString());
		}
		
		File orderedVariantFile = getOrderedVariantFile();
		
		// The input is deleted only after the rewritten copy was written, so a write failure
		// leaves the original in place.
		if(orderedVariantFile != null) {
			sureCallJobArgs.getJobArguements().addJobProperty("newInputFile", orderedVariantFile.getAbsolutePath());
			file.delete();
		} else {
			// Returning null ends the step without setting "newInputFile" and keeps the input
			// file.
			return null;
		}
		
		ConsoleWriter.writeToFile(true, Messages.getMessage(152565) +" "+Messages.getMessage(150462));		
		return RepeatStatus.FINISHED;
	}
	
	/* (non-Javadoc)
	 * @see org.springframework.batch.core.step.item.ChunkOrientedTasklet#afterStep(org.springframework.batch.core.StepExecution)
	 */
	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		objLogger.debug("afterStep KnownVariantExtractData completed..");
		return ExitStatus.COMPLETED;	
	}
	
	
	
	/**
	 * Converts each VCF data line into six values: the chromosome with a "chr" prefix, the 0-based
	 * start, the end, ALT, a variant type from RefSequence.getTypeFromRefAlt, and a comment slot
	 * that is never filled and is written out as "". Lines starting with "#" are skipped, and
	 * configured INFO keys are collected into commentAllData at the same time. IO errors are
	 * printed, and the rows read so far are returned.
	 */
	private ArrayList<ArrayList<String>> getDataFromVcfFile(File file) {
		
		ArrayList<ArrayList<String>> returnValueListOfArray = new ArrayList<ArrayList<String>>();
		
		BufferedReader bufferedReader = null;

		String line;
		String[] lineSplit = null;
		
		// One output row, reused for every line; slot 5 is never assigned, so it stays null.
		String [] vcfRowColumns = new String[6];
		
		String [] commentValues = new String[1];
		
		// Null when no INFO keys are configured; commentValues then keeps its single unused slot
		// and no INFO values are collected.
		ArrayList<String> columnList = getMandatoryCommentColumnList();
		
		if(columnList != null)
			commentValues = new String[columnList.size()];
		
		 commentAllData = new HashMap <String, ArrayList<String>>();
		
		try {
			FileReader fileReader = new FileReader(file);
			bufferedReader = new BufferedReader(fileReader);
			while ((line = bufferedReader.readLine()) != null) {
				// split string using tab
				line.trim();
				lineSplit = line.split("\t");
						
				if (line.startsWith("#"))
					continue;
				
				vcfRowColumns[CHROM] = lineSplit[CHROM];
				
				// A name that already contains "chr" in any of these three casings is kept as is;
				// "1" becomes "chr1".
				if (vcfRowColumns[CHROM].contains("chr") || vcfRowColumns[CHROM].contains("Chr")
						|| vcfRowColumns[CHROM].contains("CHR"));
				else
					vcfRowColumns[CHROM] = "chr" + vcfRowColumns[CHROM];
				
				
				// VCF POS is 1-based and the stored start is 0-based: for POS 100 and REF "AC" the
				// start is 99, and the end computed below is 99 + 2 = 101, so the pair spans
				// exactly the REF bases.
				vcfRowColumns[1] = ""+ ((Integer.parseInt(lineSplit[POS])-1) );
				
				vcfRowColumns[2] = String.valueOf(Integer.parseInt(lineSplit[POS]) - 1 + lineSplit[REF].length());
				
				vcfRowColumns[3] = lineSplit[ALT];
				vcfRowColumns[4] = RefSequence.getTypeFromRefAlt(lineSplit[REF], lineSplit[ALT]);
				
				String info = lineSplit[INFO].trim();
				
				if (info != null) {
										
					// Reset per row because the array is shared across rows; without it, a key
					// missing from this row would repeat the previous row's value.
					for (int k = 0; k < commentValues.length; k++) {
						commentValues[k] = "";
					}
					
					String [] infoSplit = info.split(";");
					// KEY VALUE KEY VALUE
					for (String infoStr : infoSplit) {
						// Each pair is split on "=" and matched by exact key, and the value passes
						// through GenePanelUtility.convertVCFCharsTONormal1 before it is stored.
						String [] infos = infoStr.split("=");
						
						if (columnList != null && columnList.contains(infos[0])) {
							int index = columnList.indexOf(infos[0]);
							if (index >= 0 && index < commentValues.length)
								commentValues[index] = GenePanelUtility.convertVCFCharsTONormal1(infos[1]);
						}
					}
				}
				// ENRICHING IN MAP WITH MULTIPLE COLUMNS
				for (int i = 0; columnList != null && i < columnList.size(); i++) {
					String columnName = columnList.get(i);
					ArrayList<String> columnData = commentAllData.get(columnName);
					if (columnData == null) {
						columnData = new ArrayList<String>();
						commentAllData.put(columnName, columnData);
					}
					columnData.add(commentValues[i]);
				}
				
				// storing data in list of arrays
				int columnCount = vcfRowColumns.length;
				
				// Column lists are created lazily: on the first row get(count) throws
				// IndexOutOfBoundsException and the catch inserts a new list at that index, which
				// works because count rises from 0.
				for (int count = 0; count < columnCount; count++) {
					try {
						returnValueListOfArray.get(count).add(vcfRowColumns[count]);
					} catch (IndexOutOfBoundsException e) {
						final ArrayList<String> tempArrayList = new ArrayList<String>();
						tempArrayList.add(vcfRowColumns[count]);
						returnValueListOfArray.add(count, tempArrayList);

					}
				}
			}
						
			// The VCF branch always uses the fixed six header names, matching the six slots of
			// vcfRowColumns.
			columns = getMandatoryColumnList();
			bufferedReader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return returnValueListOfArray;
	}
	
	
	/**
	 * Parses a tab-separated file whose first line is either a "#" header or already a data row.
	 * The first line fixes the column count: later short lines are padded, blank lines are
	 * skipped, and a double-quoted value may span several lines. Returns null after appending a
	 * message when the first line has fewer than five fields, when a later line starts with "#",
	 * or when a header has no data after it.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<ArrayList<String>> getDataFromBedFile(	
			StringBuilder returnMessage,
			File file) throws 
			Exception {
		
		ArrayList<ArrayList<String>> returnValueListOfArray = null;
        String line = new String();
        String[] lineSplit = null;

        boolean hasHeader = false;
        @SuppressWarnings("resource")

        BufferedReader reader = null;
        
        try {
        	reader = new BufferedReader(new FileReader(file));
        	line = reader.readLine();
        	// An empty file throws an Exception with no message instead of returning null.
        	if (line == null) {
        		
         		reader.close();
         		throw new Exception();
         	}
         	
         	hasHeader = new Boolean(false);
         	columns = new ArrayList<String>();
         	lineSplit = line.split("\t");
         	// With six mandatory names, the first line needs at least five fields, so the comment
         	// column may be absent.
         	if (lineSplit.length < getMandatoryColumnList().size() - 1) {
         		returnMessage.append(Messages.getMessage(151795));
         		return null;
         	}
         	
         	if (line.startsWith("#")) {
     			hasHeader =  new Boolean(true);
     			extractHeader(lineSplit);
     		} else {
     			createHeader(lineSplit);
     		}
         	
         	// The column count comes from the first line only; the column lists and the padding in
         	// fillEmptyColumnData both use it.
         	int columnSize = lineSplit.length;
         	// initialize each column as ArrayList
           	returnValueListOfArray = initColumnsArrayList(columnSize);
           	
         	// Without a header, the first line is data and must be stored before the loop reads
         	// further lines.
         	if (!hasHeader) {
         		// Parse and process header assuming as records
         		processEachLine(reader, returnValueListOfArray, lineSplit);
         	}
         	int ctLine = 0;
         	
         	// next lines
         	while ((line = reader.readLine()) != null) {
         		
         		if (line.trim().isEmpty()) {
         			System.err.println("Empty line found " );
					continue;
         		}
        		
         		// Any "#" line after the first one rejects the whole file.
         		if (line.startsWith("#")) {
        			System.err.println("Multiple header founds :: " + line);
        			returnMessage.append(Messages.getMessage(151794));
        			return null;
        		}
         		
         		ctLine = ctLine + 1;
         		// Short lines are padded with "?" placeholders, which processData strips to "", so
         		// a missing trailing field becomes an empty value.
         		lineSplit = fillEmptyColumnData(line, line.split("\t"), columnSize);
         		processEachLine(reader, returnValueListOfArray, lineSplit);
         	}
         	
         	// ctLine does not count the first line, so this check applies only when a header took
         	// that line.
         	if (hasHeader && ctLine == 0) {
        		System.err.println("Empty file found " );
        		returnMessage.append(Messages.getMessage(151796));
        		return null;
        	}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return returnValueListOfArray;
	}
	
	/**
	 * Reads the property once and caches the list. When the property is missing or blank, nothing
	 * is cached, null is returned, and the property is read again on the next call. Names are not
	 * trimmed, so "DP, AF" yields the key " AF", and each key must match an INFO key exactly.
	 */
	private ArrayList<String> getMandatoryCommentColumnList() {
		if (vcfInfoColumnsAsComments == null) {
			ArrayList<String> columnList = new ArrayList<String>();
			String vcfInfoColumnsAsCommentsProperty = PipelineUtil
					.getProperty("VCF_INFO_COLUMNS_AS_COMMENTS");
			String[] vcfInfoColumnsAsCommentArray = null;
			if (vcfInfoColumnsAsCommentsProperty != null && !vcfInfoColumnsAsCommentsProperty.trim().isEmpty()) {
				vcfInfoColumnsAsCommentArray = vcfInfoColumnsAsCommentsProperty.split(",");	// Split through comma
				if (vcfInfoColumnsAsCommentArray != null && vcfInfoColumnsAsCommentArray.length > 0) {
					for (String columnName : vcfInfoColumnsAsCommentArray) {
						columnList.add(columnName);
					}
				}
			}
			
			if (columnList.size() > 0) {
				vcfInfoColumnsAsComments = columnList;
			}	
		}
		
		return vcfInfoColumnsAsComments;
	}

	
	
	/**
	 * Builds a new list on each call: five names from the message table followed by COMMENT_COL,
	 * six in all.
	 */
	private ArrayList<String> getMandatoryColumnList() {
		ArrayList<String> columnList = new ArrayList<String>();

		
		columnList.add(Messages.getMessage(150561));
		columnList.add(Messages.getMessage(150406));
		columnList.add(Messages.getMessage(150407));
		columnList.add(Messages.getMessage(151594));
		columnList.add(Messages.getMessage(151595));
		columnList.add(COMMENT_COL);
		
		return columnList;
	}
	

	/**
	 * Pre-creates one empty list per column so processData can add values by column index.
	 */
	private ArrayList<ArrayList<String>> initColumnsArrayList(int columnSize) {
		ArrayList<ArrayList<String>> columnArrayList;
		columnArrayList = new ArrayList<ArrayList<String>>(columnSize);
	
		for(int k=0;k<columnSize;k++) {
			columnArrayList.add(new ArrayList<String>());
		}	
		
		return columnArrayList;
	}
	
	/**
	 * Create Anonymous columns
	 * @param stringArray
	 */
	private void createHeader(String[] stringArray) {
		// Names the columns "1", "2" and so on by position when the file has no header.
		for (int i=0;i<stringArray.length;i++) {
			columns.add(String.valueOf(i+1));
		}
	}
	
	/**
	 * Extract column names from the header line
	 * @param stringArray
	 */
	private void extractHeader(String[] stringArray) {
		for (int i=0;i<stringArray.length;i++) {
			if (i==0) {	// Strip #
				// replace removes every "#" in the first field; the other names are kept as they
				// are.
				columns.add(stringArray[i].replace("#", ""));
			} else {
				columns.add(stringArray[i]);
			}
		}
	}
	
	/**
	 * Stores each field of a line in its column. The loop stops when processData reports that a
	 * multi-line value consumed following lines, so fields after an opening-quote field on the
	 * same line are not stored.
	 */
	private void processEachLine(BufferedReader reader, ArrayList<ArrayList<String>> returnValueListOfArray, String[] stringArray ) {
		
		for (int j=0;j<stringArray.length;j++) {
			
			boolean	hasNewLine = processEachColumn(reader, returnValueListOfArray,
					stringArray, j);
			
			if (hasNewLine) {
				break;
			}
		}
	}

	private boolean processEachColumn(BufferedReader reader,
			ArrayList<ArrayList<String>> returnValueListOfArray, String[] linesplit,
			int i) {
		// linePos -1 means the field index and the column index are the same.
		return processData(reader, returnValueListOfArray, linesplit, i, -1);
	}
	
	/**
	 * Stores sLines[linePos] into column pos. A field holding a single double quote opens a value
	 * that continues on later lines: getCommentData joins those lines with "<Br/>" up to the
	 * closing quote, and any fields after that quote fill the following columns through recursion.
	 * Quotes and "?" are stripped from every stored value. Example: a field "first and a next line
	 * second"<tab>X store first<Br/>second in column pos and X in column pos+1. Returns true only
	 * when lines were consumed.
	 */
	private boolean processData(BufferedReader reader,
			ArrayList<ArrayList<String>> returnValueListOfArray, 
			String[] sLines,
			int pos,
			int linePos) {

		boolean hasNewLine = false;
		if (linePos == -1) {
			linePos = pos;
		}
		String	value = sLines[linePos];
		
		if (value.contains("\"")) {
			
			// Check comment is combination of multiple lines or single line
			int indexOfStart = value.indexOf("\"");
			// Two or more quotes in one field mean the value opens and closes on this line.
			int indexOfEnd = value.lastIndexOf("\"");
			
			if (indexOfStart == indexOfEnd) {	// Multi line comments, Example - "Comment1
					
				String [] lineNextLine = getCommentData(reader, returnValueListOfArray, linePos);
				String currentData = value + "<Br/>" + lineNextLine[0] ;
				
				// Data remaining after the closing quote starts at its first column
				int colPos = linePos != -1 ? 0 : linePos;
				currentData = GenePanelUtility.convertVCFCharsTONormal(currentData.replace("\"", "").replace("?", ""));
				returnValueListOfArray.get(pos).add(currentData);
				
				// Text after the closing quote on the last consumed line; its tab-separated fields
				// continue the current row.
				String remainProcessingData = lineNextLine[1].trim();
				
				String[] sLinesRemaining = remainProcessingData.split("\t");
				
				if (!remainProcessingData.isEmpty() && sLinesRemaining.length > 0) {
					for (int r = colPos; r < sLinesRemaining.length; r++) {
						// colPos is 0 here because linePos is never -1 at this point, so field r
						// goes to column pos + 1 + r; a nested multi-line value ends this loop.
						if (processData(reader, returnValueListOfArray, sLinesRemaining, pos + 1 + r - colPos, r)) {
							break;
						}
					}
				}
					
				hasNewLine = true;
			} else {
				value = GenePanelUtility.convertVCFCharsTONormal(value.replace("\"", "").replace("?", ""));
				returnValueListOfArray.get(pos).add(value);
			}
			
			
		} else {
			value = GenePanelUtility.convertVCFCharsTONormal(value.replace("\"", "").replace("?", ""));
			returnValueListOfArray.get(pos).add(value);
		}
		return hasNewLine;
	}
	
	/**
	 * Reads lines until one contains a double quote. It returns [0] as the skipped lines plus the
	 * text before that quote, joined with "<Br/>", and [1] as the trimmed text after the quote. If
	 * input ends first, both entries of the innermost result are null. An IOException is printed
	 * and an array of nulls is returned.
	 */
	private String [] getCommentData(	BufferedReader reader,
			ArrayList<ArrayList<String>> returnValueListOfArray,
			int linePos) {
		
		String [] commentData = new String[2];
		
		String lineNextData = new String();
		
		try {
			lineNextData = reader.readLine();
			
			if (lineNextData == null) {
				return commentData;
			}
			
			if (lineNextData.contains("\"")) {
				
				// Only the first quote on the line closes the value; any later quotes stay in the
				// remainder.
				String strComment = lineNextData.substring(0,lineNextData.indexOf("\""));
				
				String remainProcessingData = lineNextData.substring (strComment.length()+1).trim();
				
				System.out.println("@@remainProcessingData  " + remainProcessingData);
				
				commentData[0] = strComment;
				commentData[1] = remainProcessingData;
				return commentData;
				
			} else {
				String[] tempData = getCommentData(reader, returnValueListOfArray, linePos);
				commentData[0] = lineNextData + "<Br/>" + tempData[0];
				commentData[1] = tempData[1];
				return commentData;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return commentData;
	}
	
	
	/**
	 * Appends "\t?" to the trimmed line until it splits into columnSize fields; for example, a
	 * 4-field line with columnSize 6 gains two "?" fields.
	 */
	private String [] fillEmptyColumnData(String line, String[] data,	int columnSize) {
		while (data.length < columnSize) {
			line = line.trim() + "\t" + "?";
			data = line.split("\t");
		}
		return data;
	}
	
	
	/**
	 * Writes readFiledata back out as rows under a "#"-prefixed header line, into <base>_<current
	 * millis>.bed in the input's folder; for example, sample.vcf becomes sample_<millis>.bed.
	 * Every field, including the last, is followed by a tab, and null cells are written as "".
	 * Returns null when writing fails.
	 */
	private File getOrderedVariantFile() {
		
		int colSize  		=	columns.size();
		int rowSize  		=	readFiledata.get(0).size();
		
		
		File file = null;
		String line = null;
		
		StringBuilder sb = new StringBuilder();
		
		
		
		
		// Row index -1 stands for the header line, so the header and the data rows share one loop.
		for (int i = -1; i < rowSize ; i++) {
			for (int j = 0; j < colSize; j++) {

				if(i == -1) {
					if (j == 0)
						line = "#" + columns.get(j);
					else
					line = columns.get(j);
				} else 
					line = readFiledata.get(j).get(i) ;

				if (line == null)
					line = "";
				sb.append(line+"\t");
			}
			sb.append("\n");

		}
		
		int startIndex = knownVariantFileName.lastIndexOf(".");
		String baseName = knownVariantFileName.substring(0, startIndex);
		
		String fileName = knownVariantFilePath + "/"
				+ baseName
				+ "_" + System.currentTimeMillis()
				+ ".bed";
		
		file=  new File(fileName);

		StringReader      stringReader ;
		BufferedReader    bufferedReader ;
		FileWriter        fileWriter;

		BufferedWriter    bufferedWriter;

		try {

			stringReader	= new StringReader(sb.toString());
			bufferedReader 	= new BufferedReader(stringReader);

			fileWriter		= new FileWriter(file);
			bufferedWriter	= new BufferedWriter(fileWriter);

			// Copying line by line through a BufferedReader replaces each "\n" with the platform
			// line separator via newLine.
			line = bufferedReader.readLine();
			while (line != null) {
				bufferedWriter.write(line);
				bufferedWriter.newLine();
				line = bufferedReader.readLine();
			}
			bufferedReader.close();
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A null file makes execute stop without replacing the input.
			file = null;
		}
		
		return file;

	}
	
}
