/*
 * Iterates Annotation markers from a file. The three constructors pass a file name (optionally
 * with a genome) or an open reader, plus a line limit, straight to MarkerFileIterator.
 */
package com.telvizo.variants.annotation;

import ca.mcgill.mcb.pcingola.fileIterator.MarkerFileIterator;
import ca.mcgill.mcb.pcingola.interval.Genome;

import java.io.BufferedReader;

public class AnnotationFileIterator extends MarkerFileIterator<Annotation>{

	public AnnotationFileIterator(String fileName,int maxLines) {
		super(fileName, maxLines);
	}
	
	public AnnotationFileIterator(String fileName,Genome genome,int maxLines) {
		super(fileName, genome, maxLines);
	}
	
	public AnnotationFileIterator(BufferedReader bufferedReader,int maxLines) {
		super(bufferedReader, maxLines);
	}
	@Override
	protected Annotation readNext() {
		return null;
	}
	
	public static void main(String[] args){}

}
