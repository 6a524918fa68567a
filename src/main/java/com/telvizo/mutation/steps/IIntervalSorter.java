package com.telvizo.mutation.steps;

import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public interface IIntervalSorter {
	
	// This Method identifies the integer value of the Chromosome name fetched from the source file.
	default String getChromValue(String str) {
		// Expects a name that starts with a three-character prefix, for example "chr7", which
		// gives "7". A name shorter than three characters throws StringIndexOutOfBoundsException.
		String chrInt = str.substring(3, str.length());

		// M, X and Y are mapped to 23, 24 and 25 so that every chromosome parses as an integer.
		// Any other non-numeric name makes the sort throw NumberFormatException.
		if (chrInt.equalsIgnoreCase("m"))
		{
			return "23";
		}
		if (chrInt.equalsIgnoreCase("x"))
		{
			return "24";
		}
		if (chrInt.equalsIgnoreCase("y"))
		{
			return "25";
		}
		return chrInt;
	}
	
	// This method sorts the entries in the file, based on the Chromosome and on the start position Values.
	default void sortEntriesByChrAndStart(String fileToSort, final int chrColNumber, final int startColNumber, boolean isASCC) {

		File unSortedFile = new File(fileToSort);
		try {
			BufferedReader reader = new BufferedReader(new FileReader(unSortedFile));
			List<String[]> allEntries = new ArrayList<String[]>();
			String headerText = "";
			String str = reader.readLine();
			boolean headerPresent = false;
			if ((str != null) && (str.equalsIgnoreCase("#" + Messages.getMessage(151068))))
			{
				headerText = str;
				// The first line has been taken as the header, so it must not be added to the data
				// rows.
				str = null;
				headerPresent = true;
			}
			if (isASCC)
			{
				if (headerPresent)
				{
					// In ASCC mode the line after the message header also belongs to the header
					// block.
					headerText = headerText + "\n" + reader.readLine();
				} else {
					// With no message header in ASCC mode, the first line itself becomes the
					// header. If the file is empty, str is null here and the header stays empty.
					if (str != null) {
						headerText = str;
					}
				}
				str = null;
			}
			if (str != null) {
				allEntries.add(str.split("\t"));
			}

			System.out.println("Reading start :" + System.currentTimeMillis());
			while ((str = reader.readLine()) != null) {
				allEntries.add(str.split("\t"));
			}
			reader.close();
			System.out.println("Reading stop :" + System.currentTimeMillis());

			Collections.sort(allEntries, new Comparator<String[]>() {
				public int compare(String[] array1, String[] array2) {
					// Rows compare by chromosome number first and only then by start position. A
					// row that has too few columns throws ArrayIndexOutOfBoundsException.
					int array1Num = Integer.valueOf(getChromValue(array1[chrColNumber])).intValue();
					int array2Num = Integer.valueOf(getChromValue(array2[chrColNumber])).intValue();
					if (array1Num > array2Num) {
						return 1;
					}
					if (array1Num < array2Num) {
						return -1;
					}
					int array1Start = Integer.valueOf(array1[startColNumber]).intValue();
					int array2Start = Integer.valueOf(array2[startColNumber]).intValue();
					if (array1Start > array2Start) {
						return 1;
					}
					if (array1Start < array2Start) {
						return -1;
					}
					return 0;
				}
			});
			// The original file is kept under the .UnSorted suffix until the sorted copy has been
			// written. The result of the rename is not checked.
			unSortedFile.renameTo(new File(unSortedFile + ".UnSorted"));

			BufferedWriter writer = new BufferedWriter(new FileWriter(fileToSort));
			if (!headerText.isEmpty()) {
				writer.write(headerText + "\n");
			}
			System.out.println("Writing Start: " + System.currentTimeMillis());
			for (String[] curArr : allEntries) {
				for (String curStr : curArr) {
					// Every field, including the last, is followed by a tab, so each line written
					// gains a trailing tab.
					writer.write(curStr + "\t");
				}
				writer.write("\n");
			}
			writer.close();

			if (PipelineUtil.getBooleanProperty("DELETE_UNSORTED_FILE", true)) {
				File toDelete = new File(unSortedFile + ".UnSorted");
				if (!toDelete.delete()) {
					// If the delete fails, this schedules the .UnSorted copy for deletion on
					// exit.
					toDelete.deleteOnExit();
				}
			}
			System.out.println("Writing Stop: " + System.currentTimeMillis());
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
