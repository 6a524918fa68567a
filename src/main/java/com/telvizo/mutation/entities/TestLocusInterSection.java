/*
 * The constructor fills two pairs of loci on one chromosome, and main discards the instance. Main
 * then copies the second tab-separated field of each data line of a VCF file to an output file,
 * one value per line.
 */
package com.telvizo.mutation.entities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class TestLocusInterSection {
	Locus[] trackLocus = new Locus[2];
	Locus[] targetLocus = new Locus[2];

	public TestLocusInterSection() {
		trackLocus[0] = new Locus("chr2", 2, 1, 70);
		trackLocus[1] = new Locus("chr2", 2, 75, 90);

		targetLocus[0] = new Locus("chr2", 2, 2, 40);
		targetLocus[1] = new Locus("chr2", 2, 60, 80);
		
	}

	
	public static void main(String[] args) {
		new TestLocusInterSection();
		try {
			BufferedReader br = new BufferedReader(new FileReader("D:/Vendor/Product_2.1.0.3/Server/CommonStorage/WorkflowOutput/DefaultSample_1_28May2014_10_08_22_525/KnownVariantsResult_28May2014_10_08_22_525.vcf"));
			BufferedWriter bw = new BufferedWriter(new FileWriter("D:/Work/.text"));
			String line;
			// The first 11 lines are read and dropped, on the assumption that the header is
			// exactly that long.
			for(int i =0; i < 11; i++) {
				line = br.readLine();
			}
			while((line = br.readLine()) != null) {
				bw.write(line.split("\t")[1] + "\n");
				bw.flush();
			}
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
}
