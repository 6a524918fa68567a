/*
 * Looks up ClinVar annotations for a batch of VCF entries as a Callable task, using the first
 * annotator holder of the given factory. The constructor keeps the first non-null entry of each
 * inner list and sets the annotation version from the genome build and the selected annotation
 * setting. call returns annotation columns keyed by chromosome:position:alt, plus a HEADER row, or
 * null when the holder was not ready or no entries were kept.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.steps.annotations.IAnnotator;
import com.telvizo.mutation.steps.annotations.IAnnotatorInfo;
import com.telvizo.variants.Algorithms.factory.AnnotatorFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import scala.actors.threadpool.Arrays;

public class ClinVarAnnotator implements Callable<HashMap<String, String[]>> {
	
	private ArrayList<VcfEntry> vcfEntries;
	private boolean isConnectedToDB = false;
	private int level;
	
	private IAnnotator clinVarAnnotator;
	
	public ArrayList<VcfEntry> getVcfEntries() {
		return vcfEntries;
	}

	public void setVcfEntries(ArrayList<VcfEntry> vcfEntries) {
		this.vcfEntries = vcfEntries;
	}
	
	/**
	 * When the first holder is not ready, clinVarAnnotator stays null and isConnectedToDB stays
	 * false, so call returns null. A selected version given as a path such as "/data/ann/v2" is
	 * cut to its file name "v2". Each inner list adds at most one entry to the batch.
	 */
	public ClinVarAnnotator(int level, AnnotatorFactory annotatorFactory, ArrayList<ArrayList<VcfEntry>> vcfEntries, SureCallJobArguements sureCallJobArguements) {
		this.level = level;
		
		if(annotatorFactory.getAnnotatorHolderList().get(0).isReadyToConnect()) {
			isConnectedToDB = true;
			clinVarAnnotator = annotatorFactory.getAnnotatorHolderList().get(0).getClinVarAnnotator();
			
			ISureCallDataFile iSureCallDataFile = sureCallJobArguements.getJobArguements().getSureCallDataFile();
			String bulidName = sureCallJobArguements.getJobArguements().getGenomeBuild();
			String versionOfAnnotation = iSureCallDataFile.getAnalysisMethod().getParamHashMap().get(IParameters.SELECTED_VERSION_OF_ANNOTATIONS);
			
			if(versionOfAnnotation != null && !versionOfAnnotation.trim().isEmpty()) {
				File selectedVersion = new File(versionOfAnnotation);
				versionOfAnnotation = selectedVersion.getName();
			}
			
			((IAnnotatorInfo)this.clinVarAnnotator).setAnnotationVersion(bulidName, versionOfAnnotation);
		}
		
		if(vcfEntries != null) {
			this.vcfEntries = new ArrayList<VcfEntry>();
			
			for(ArrayList<VcfEntry> vcfEntryList : vcfEntries) {
				for(VcfEntry vEntry : vcfEntryList) {
					if(vEntry != null) {
						this.vcfEntries.add(vEntry);
						break; //take first entry and break;
					}
				}
			}
		}
	}

	@Override
	public HashMap<String, String[]> call() throws Exception {
		HashMap<String, String[]> annotatedData = null;
		if(this.isConnectedToDB && vcfEntries != null && !vcfEntries.isEmpty()) {
			annotatedData = new HashMap<String, String[]>();
			for(VcfEntry vcfEntry : vcfEntries) {
				String[] annotationData = annotateEntry(vcfEntry);
				if(annotationData != null && annotationData.length > 0) {
					//chr:start:alts
					annotatedData.put((vcfEntry.getChromosomeName()+":"+(vcfEntry.getStart()+1)+":"+vcfEntry.getAlts()[0]), annotationData);
				}
			}
			// HEADER is added even when no entry got annotations, so a ready annotator with
			// entries always returns a non-empty map.
			annotatedData.put("HEADER", clinVarAnnotator.getAnnotatedColumns());
		}
		
		return annotatedData;
	}
	
	/**
	 * Never returns null; when there is no annotator or it returns null, the array is empty and
	 * call skips that entry.
	 */
	public String[] annotateEntry(VcfEntry vcfEntry) {
		ArrayList<String> annotatedLogArr = new ArrayList<String>();
		String logData[] = null;
		if(clinVarAnnotator != null) {
			logData = clinVarAnnotator.getAnnotations(vcfEntry);
			if(logData != null) {
				annotatedLogArr.addAll(Arrays.asList(logData));
			}
		}
		return annotatedLogArr.toArray(new String[annotatedLogArr.size()]);
	}

}
