/*
 * Reads a tab-separated BED-style file into an array of IntervalForEutil and serves it through
 * IntervalProvider. The constructor that takes a path parses it at once. The no-argument
 * constructor needs setBedFilePath and then generateInterval, and until then getIntervals returns
 * null. A line that fails to parse is skipped after its stack trace is printed. A missing file
 * yields an empty array.
 */
package com.telvizo.mutation.eutils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class DesignIntervalProvider implements IntervalProvider {
	protected IntervalForEutil[] intervals;
	protected String bedFilePath;
	public DesignIntervalProvider(){
		
	}
	/**
	 * @return the bedFilePath
	 */
	public String getBedFilePath() {
		return bedFilePath;
	}
	/**
	 * @param bedFilePath the bedFilePath to set
	 */
	public void setBedFilePath(String bedFilePath) {
		this.bedFilePath = bedFilePath;
	}
	public DesignIntervalProvider(String bedFilePath){
		this.bedFilePath = bedFilePath;
		generateInterval();
	}
	public void generateInterval(){
		this.intervals=generateIntervalFor(bedFilePath);
	}
	/**
	 * Only the first three tab-separated tokens of each line are read, as chromosome, start and
	 * stop. Any further columns are ignored.
	 */
	public static IntervalForEutil[] generateIntervalFor(String filePath) {
		ArrayList<IntervalForEutil> list = new ArrayList<IntervalForEutil>();
		BufferedReader reader = null;
		try {
			FileReader fileReader = new FileReader(filePath);
			String fileLine = null;
			reader = new BufferedReader(fileReader);
			fileLine = reader.readLine();
			while (fileLine != null) {
				try {
					IntervalForEutil interval = new IntervalForEutil();

					StringTokenizer sTokenizer = new StringTokenizer(fileLine,
							"\t");
					String tempString=sTokenizer.nextToken();
					int tempChr=0;
					// Chromosome names with a chr prefix lose it, and X, Y and M become 23, 24 and
					// 25, so "chrX" becomes 23 and "chr7" becomes 7. Names without the prefix must
					// already be integers.
					if(tempString.toLowerCase().startsWith("chr") ){
						tempString=tempString.replace("chr", "");
						if(tempString.toLowerCase().equals("x")){
						    tempString="23";
						}else if(tempString.toLowerCase().equals("y")){
							tempString="24";
						}else if(tempString.toLowerCase().equals("m")){
							tempString="25";
					     } 
					}
					tempChr=Integer.valueOf(tempString);  
					int tempStart=Integer.valueOf(sTokenizer.nextToken());   
					int tempStop=Integer.valueOf(sTokenizer.nextToken()); 
					interval.setChr(tempChr);
					// BED starts are 0-based; the SNP search takes 1-based positions
					interval.setStart(tempStart + 1);
					interval.setStop(tempStop);
					
					list.add(interval);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				fileLine = reader.readLine();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(reader!=null){
				try {
					reader.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}	
		}
		// If reading stops on an IOException partway through, the intervals parsed so far are
		// still returned.
		return list.toArray(new IntervalForEutil[list.size()]);
	}
	
	
	@Override
	public IntervalForEutil[] getIntervals() {
		return intervals;
	}

}
