/*
 * Creates ReferenceSequence objects from the genome reference path in job arguments or from a path
 * given directly. The instance and static job-argument methods take the same route.
 */
package com.telvizo.variants.Algorithms.factory;

import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.ReferenceSequence;

import java.io.IOException;

public class SequenceFactory {
	
	/**
	 * Any IOException raised while building the ReferenceSequence passes straight to the caller.
	 */
	public ReferenceSequence MakeReferenceSequence(SureCallJobArguements args) throws IOException {		
		String assemblyPath = getGenomeReference(args);
		return new ReferenceSequence(assemblyPath);			
	}
	private static String getGenomeReference(SureCallJobArguements args) {
		return args.getGenomeReference();
	}
	public static ReferenceSequence MakeReference(SureCallJobArguements args) throws IOException {		
		String assemblyName = getGenomeReference(args);
		return new ReferenceSequence(assemblyName);			
	}
	public static ReferenceSequence MakeReference(String referenceSequencePath) throws IOException {		
		return new ReferenceSequence(referenceSequencePath);			
	}
	
	public static void main(String[] args){
		
	}

}
