/*
 * Annotates copy-number segments with the genes they overlap and summarizes gains and losses per
 * gene. The constructor loads each gene record from the reference file into an interval forest and
 * builds it. Each segment read by SegmentsFileIterator is then queried against the tree for its
 * chromosome, and the matching names go into the segment's gene field before the list is written
 * beside the input file. The static counting path reads an annotated file, splits the gene field
 * back into names and sets gain or loss flags on one SummaryLine per gene.
 */
package com.telvizo.mutation.entities;

import ca.mcgill.mcb.pcingola.interval.Interval;
import ca.mcgill.mcb.pcingola.interval.tree.IntervalForest;

import com.telvizo.mutation.steps.annotations.Hg19GeneEntry;
import com.telvizo.mutation.steps.annotations.Hg19GeneFileIterator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SegFileGeneAnnotator {

	private IntervalForest intervalForest;

	String entryGeneName = "";
	
	

	public SegFileGeneAnnotator(String hg19GeneReferenceFile) {
		intervalForest = new IntervalForest();
		File refGeneTabFile = new File(hg19GeneReferenceFile);

		// When the file is missing, the forest stays empty and is not built.
		if (refGeneTabFile != null && refGeneTabFile.exists()) {
			Hg19GeneFileIterator itr = new Hg19GeneFileIterator(refGeneTabFile
					.getAbsolutePath());
			itr.forEach(entry -> {
				intervalForest.add(entry);
			});

			intervalForest.build();
		}
	}

	private CNVEntry getNextEntry(SegmentsFileIterator segmentsFileItr) {
		CNVEntry cnvEntry = null;

		if (segmentsFileItr.hasNext()) {
			cnvEntry = segmentsFileItr.next();
		}
		return cnvEntry;
	}

	/**
	 * The output always goes to Annotated_segments.txt in the input file's directory, and
	 * FileWriter overwrites any earlier file there.
	 */
	private String annotateWithGeneName(final String segFileLocalPath) throws IOException {

		long start = System.currentTimeMillis();

		ArrayList<CNVEntry> cnvList = getCNVEntriesWithAnnotation(segFileLocalPath);

		String filepath = new File(segFileLocalPath).getParent() + File.separator + "Annotated_segments.txt";

		writeFile(cnvList, filepath);

		System.out.println("Time taken to read, annotate and write file is "
				+ (System.currentTimeMillis() - start) + " ms");

		return filepath;
	}

	private ArrayList<CNVEntry> getCNVEntriesWithAnnotation(final String segFileLocalPath) {
		ArrayList<CNVEntry> cnvList = new ArrayList<CNVEntry>();
		SegmentsFileIterator segmentsFileItr = new SegmentsFileIterator(
				segFileLocalPath);
		// The pair flag must be set before the first read, because each CNVEntry is built with the
		// flags current at parse time.
		segmentsFileItr.setPairCNVSegFile(false);
		CNVEntry cnvEntry = null;
		while ((cnvEntry = getNextEntry(segmentsFileItr)) != null) {
			cnvEntry.setGene(getGeneName(cnvEntry.getChr(),
					cnvEntry.getStart(), cnvEntry.getStop()));
			cnvList.add(cnvEntry);
		}
		return cnvList;
	}

	private void writeFile(ArrayList<CNVEntry> cnvList, final String filepath)
			throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(filepath));
		// The lambda cannot throw the checked IOException, so a failed write is printed and the
		// remaining entries are still written.
		cnvList.forEach(cnvEntry -> {
			try {
				bw.write(cnvEntry.toString() + "\n");
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		bw.close();
	}

	/**
	 * The result is built in the entryGeneName field because a lambda cannot reassign a local
	 * variable. The field is reset first so names from the previous segment do not carry over.
	 * Example: overlaps of A with OMIM text x, then B, then A with x again give A:x,B.
	 */
	private String getGeneName(String chr, int start, int end) {
		entryGeneName = "";
		Interval interval = new Interval(null, start, end,
				45, null);

		intervalForest.getTree(chr).query(interval).forEach(marker -> {
			Hg19GeneEntry geneEntry = (Hg19GeneEntry) marker;
			String geneName = geneEntry.getGene();

			String omimInfo = geneEntry.getOmimInfo();
			if (omimInfo != null && !omimInfo.isEmpty()) {
				geneName = geneName + ":" + omimInfo;
			}
			

			String existingGeneName = this.entryGeneName;
			if (existingGeneName == null || existingGeneName.isEmpty()) {
				this.entryGeneName = geneName;
			} else {
				// Dedupe compares whole comma-separated entries, so only an exact repeat is dropped.
				if (!Arrays.asList(existingGeneName.split(",")).contains(geneName)) {
					this.entryGeneName = existingGeneName + "," + geneName;
				}
			}

		});
		
		return entryGeneName;
	}

	/**
	 * Unlike getGeneName, each overlapping gene gives its own tab-separated row of name,
	 * chromosome, start and end, with no OMIM text and no dedupe.
	 */
	public ArrayList<String> getGeneInfo(String chr, int start, int end) {
		
		ArrayList<String> resultList = new ArrayList<String>();

		Interval interval = new Interval(null, start, end,
				45, null);

		intervalForest.getTree(chr).query(interval).forEach(marker -> {
			Hg19GeneEntry geneEntry = (Hg19GeneEntry) marker;
			String res = geneEntry.getGene()+ "\t" +geneEntry.getChrom()+ "\t"+geneEntry.getStart()+ "\t"+geneEntry.getEnd();
			resultList.add(res);
			});
		return resultList;
		}
	
	public static void main(String[] args) {
		Map<String, SummaryLine> geneMap = getGeneCountFromSegFile("C:\\Users\\sample_user\\Desktop\\CombinedInterval.txt");
		System.out.println(geneMap);
	}
	
	/**
	 * Returns null when the file does not exist. A gene field such as A:x,B counts toward A and B,
	 * and empty names are skipped. Entries are parsed eagerly with the AIO flag set.
	 */
	public static Map<String, SummaryLine> getGeneCountFromSegFile(String segFileLocalPath) {
		if (!new File(segFileLocalPath).exists()) {
			return null;
		}
		Map<String, SummaryLine> geneMap = new HashMap<String, SummaryLine>();
		
		SegmentsFileIterator segmentsFileItr = new SegmentsFileIterator(
				segFileLocalPath, true);
		segmentsFileItr.setAIOCNVENtry(true);
		CNVEntry cnvEntry = null;
		while ((cnvEntry = (segmentsFileItr.hasNext() ? segmentsFileItr.next() : null)) != null) {
			String gene = cnvEntry.getGene();
			if (gene != null) {

				String[] genes = gene.split(",");
				for (int i = 0; i < genes.length; i++) {
					String[] geneWithOmim = genes[i].split(":");
					if (geneWithOmim != null && geneWithOmim.length > 0) {
						String g = geneWithOmim[0];
						if (g == null || g.isEmpty()) {
							continue;
						}
						SummaryLine summaryLine = geneMap.get(g);
						if (summaryLine != null) {
							calcAndIncrementByType(cnvEntry, summaryLine);
							geneMap.put(g, summaryLine);
						} else {
							summaryLine = new SummaryLine(g);
							calcAndIncrementByType(cnvEntry, summaryLine);
							geneMap.put(g, summaryLine);
						}
					}

				}
			}
		}
		return geneMap;
	}

	/**
	 * Type 1 sets the gain flag and -1 the loss flag; any other type leaves both unchanged. Flags
	 * are only ever set, so a gene hit by both a gain and a loss ends up with both.
	 */
	private static void calcAndIncrementByType(CNVEntry cnvEntry, SummaryLine summaryEntry) {
		if (cnvEntry.getType() == 1) {
			
			summaryEntry.setGainFlag(true);
			
		} else if (cnvEntry.getType() == -1) {
			summaryEntry.setLossFlag(true);
		}
	}
}
