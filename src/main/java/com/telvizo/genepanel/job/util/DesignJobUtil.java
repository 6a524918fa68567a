package com.telvizo.genepanel.job.util;

import com.telvizo.mutation.entities.CoveredInterval;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.steps.SequenceComplexityCalculations;

import htsjdk.tribble.readers.TabixReader;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.BigWigIterator;
import org.broad.igv.bbfile.WigItem;

import scala.actors.threadpool.Arrays;

public class DesignJobUtil {
	
	/**
	 * Builds an interval from a tab-split line of chr, start, end and an optional fifth score
	 * column. Returns null when fewer than three fields are given, or when start or end is not an
	 * integer.
	 */
	public static CoveredInterval createCoveredInterval(String[] lineValues, ReferenceSequence sequence, BBFileReader bwReader, SequenceComplexityCalculations calculations){
		CoveredInterval interval = null;
		//convert start and end from string to int and the average score too if it's available
		try {
			if(lineValues == null || lineValues.length < 3) {
				return null;
			}
			// Score stays 1 when the fifth column is missing or not an integer; that column never
			// fails the whole line.
			int start = 1, score = 1;
			try{
				if(lineValues.length >= 5){
					score = Integer.parseInt(lineValues[4]);
				}
			} catch(NumberFormatException nfe){
				// keep the default score
			}
			String chr = lineValues[0];
			start = Integer.parseInt(lineValues[1]);
			int end = Integer.parseInt(lineValues[2]);
			interval = new CoveredInterval(chr,start, end, score);
			
			// count the number of GCs and number of ACGT
			if (sequence == null) {
				return interval;
			}
			try {
				byte[] seq = sequence.getSequenceUpperCase(interval.getChr(), interval.getStart(), interval.getEnd());
				// The denominator counts every base except N, so an interval of 10 bases with 2 Ns
				// and 4 C/G gets gc = 4 / 8 = 0.5.
				int gc = 0, acgt = seq.length;
				for(int index = 0 ; index < seq.length; index ++){
					if(seq[index] == 'C' || seq[index] == 'G' || seq[index] =='c' || seq[index] == 'g'){
						gc++;
					}
					else if(seq[index] =='N' || seq[index] == 'n'){
						acgt --;
					}
				}
				// An all-N or empty sequence leaves gc unset instead of dividing by zero.
				if(acgt > 0){
					interval.setGc((float)gc / acgt);
				}
				// Index 0 holds complexity and index 1 holds dust.
				double complAndDust[] = calculations.computeComplexityScores(seq);
				interval.setComplexity(complAndDust[0]);
				interval.setDust(complAndDust[1]);
				// get mappability scores
				if(bwReader != null){
					interval.setMap40mer(getMapScores(interval.getChr(), interval.getStart(), interval.getEnd(), bwReader));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			catch (Exception e1) {
				System.out.println("Error at line: " + Arrays.toString(lineValues));
				e1.printStackTrace();
			}

		} catch(NumberFormatException nfe){
			nfe.printStackTrace();
		}
		return interval;
	}
	
	/**
	 * Returns the base-weighted mean of wig values over [start, stop), clipping each item to the
	 * region. Items at 0.5 over 60 bases and 1.0 over 40 bases of a 100-base region give (30 + 40)
	 * / 100 = 0.7. A region where start equals stop divides by zero.
	 */
	private static float getMapScores(String chr, int start, int stop, BBFileReader reader) {
		Object wigItemValue = null;
		int steps = 0, span = 0;

		// also include items that only partly overlap the region
		boolean contained = false;
		BigWigIterator iter = reader.getBigWigIterator(chr, start,
				chr, stop, contained);
		float score = 0;
		while (iter.hasNext()) {
			WigItem wigItem = iter.next();			
			int s = wigItem.getStartBase() < start ? start
					: wigItem.getStartBase();
					int e = wigItem.getEndBase() > stop ? stop : wigItem
							.getEndBase();
					score += wigItem.getWigValue() * (e - s);
		}
		return score / (stop - start);
	}
	
	/**
	 * Queries the tabix index with the first three tab fields of a BED line (0-based start) as the
	 * 1-based region "chr:start+1-end" and returns each
	 * hit with a trailing newline. A line with exactly two fields ends in an index error that is
	 * printed, and the result is empty.
	 */
	public static ArrayList<String>  searchLines(String line, TabixReader tabReader, Logger logger){
		ArrayList<String> dbsnpVariants = new ArrayList<String>();
		try{
			String[] lineValues = line.split("\t");
			TabixReader.Iterator tabIterator = null;
			if(lineValues.length == 0){
				logger.debug("No interval found on line");
			} else if(lineValues.length == 1){
				logger.debug("No interval found on line: " + line);
			} else {
				tabIterator = tabReader.query(lineValues[0] + ":" + (Integer.parseInt(lineValues[1]) + 1) + "-" + lineValues[2]);
			}
			if(tabIterator != null){
				String v = null;
				try {
					while((v = tabIterator.next()) != null){
						dbsnpVariants.add(v + "\n");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}			
			}
		} catch(ArrayIndexOutOfBoundsException ae){
			ae.printStackTrace();
		}
		return dbsnpVariants;
	}

}
