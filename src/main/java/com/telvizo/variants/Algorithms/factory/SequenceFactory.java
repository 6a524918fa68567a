package com.telvizo.variants.Algorithms.factory;

import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.ReferenceSequence;

import java.io.IOException;

public class SequenceFactory {
	
	/**
	 * Creates a reference sequence from the genome reference path in the job arguments, the same
	 * as the static MakeReference.
	 */
	public ReferenceSequence MakeReferenceSequence(SureCallJobArguements args) throws IOException {		
		String assemblyPath = getGenomeReference(args);
		ReferenceSequence referenceSequence = new ReferenceSequence(assemblyPath);			
		return referenceSequence;
	}
	private static String getGenomeReference(SureCallJobArguements args) {
		String referenceSequencePath = args.getGenomeReference();
		return referenceSequencePath;
	}
	public static ReferenceSequence MakeReference(SureCallJobArguements args) throws IOException {		
		String assemblyName = getGenomeReference(args);
		ReferenceSequence referenceSequence = new ReferenceSequence(assemblyName);			
		return referenceSequence;
	}
	/**
	 * The path is passed straight through to ReferenceSequence with no check.
	 */
	public static ReferenceSequence MakeReference(String referenceSequencePath) throws IOException {		
		ReferenceSequence referenceSequence = new ReferenceSequence(referenceSequencePath);			
		return referenceSequence;
	}
	
	public static void main(String[] args){
		
	}

}
