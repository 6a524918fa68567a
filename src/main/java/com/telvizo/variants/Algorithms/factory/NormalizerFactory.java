/*
 * Builds single- or paired-sample normalizers from a string argument map, each with
 * NormalizerParams tagged by an algorithm code. Code 2 takes its input files from "MPILEUP_FILES"
 * and its design file from "ampliconTargetIntervalsFilePath".
 */
package com.telvizo.variants.Algorithms.factory;

import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.variants.Algorithms.Normalizer;
import com.telvizo.variants.Algorithms.PairedSampleNormalizer;
import com.telvizo.variants.Algorithms.SingleSampleNormalizer;
import com.telvizo.variants.Algorithms.params.NormalizerParams;

import java.util.HashMap;

public class NormalizerFactory extends AlgorithmFactoryBuilder {

	private HashMap<String, String> paramMap = null;
	
	public NormalizerFactory(HashMap<String, String> argumentsMap)
	{
		// A null or empty map is rejected here, so the later map lookups always have a map to
		// read.
		if(argumentsMap == null || argumentsMap.isEmpty()){
			throw new IllegalArgumentException("Parametr Mapping not set");
		}
		else{
			this.paramMap = argumentsMap;
		}
		
	}
	
	private NormalizerParams MakeParametersInstance(int algTypeCode){
		NormalizerParams parameters = new NormalizerParams(algTypeCode);
		// Only code 2 reads the map. The single-sample path passes code 0 and gets parameters with
		// only the code set.
		switch(algTypeCode){
	 	  case 2: 
			String[] mpileupFiles = PipelineUtil.convertStringToArray(paramMap.get("MPILEUP_FILES"));
			parameters.setInputFiles(mpileupFiles);
			parameters.setDesignFile(paramMap.get("ampliconTargetIntervalsFilePath"));
				
		  }
		return parameters;
	}
	
	public Normalizer MakeSingleSampleNormalizer(){
		NormalizerParams parameters;
		int algTypeCode = 0;
		parameters = this.MakeParametersInstance(algTypeCode);
		return new SingleSampleNormalizer(parameters);
	}
	
	public Normalizer MakePairedSampleNormalizer(){
		NormalizerParams parameters;
		int algTypeCode = 2;
		parameters = this.MakeParametersInstance(algTypeCode);
		return new PairedSampleNormalizer(parameters);
		
	}
}
