package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What every annotator holds: the VCF file and its loaded entries, the design, the annotation
 * folder, the selected track and the output file. Subclasses say where their annotations come
 * from and do the annotating.
 */
public abstract class AbstractAnnotator implements IAnnotator {

	/**
	 * Design-file INFO fields by 1-based column (key 9 is the entry's p-value, not a column); the
	 * same fields the stand-alone annotator writes.
	 */
	protected static final Map<Integer, String[]> designVCFFields = StandAloneAnnotator.designVCFFields;

	/** Clinical, COSMIC and gene-file INFO fields by 0-based column, as the stand-alone annotator has them. */
	protected static final Map<Integer, String[]> clinicalFieldsToAdd = StandAloneAnnotator.clinicalFieldsToAdd;
	protected static final Map<Integer, String[]> cosmicFieldsToAdd = StandAloneAnnotator.cosmicFieldsToAdd;
	protected static final Map<Integer, String[]> refSeqFieldsToAdd = StandAloneAnnotator.refSeqFieldsToAdd;

	private String vcfFileName;
	private String design;
	private String annotationFolder;
	private String selectedTrackNameForAnnotation;
	private String selectedTrackFolderPathForAnnotation;
	private boolean clinVarDatabaseToBeUsed;
	private boolean overwriteAnnotatedValuesFromTracks;
	private String outputFile;
	private List<VcfEntry> vcfEntries;

	public abstract boolean isConnectedToDatabase();

	public abstract void startAnnotationProcess() throws Exception;

	public abstract boolean checkForFile();

	public abstract boolean annotate() throws Exception;

	/**
	 * Annotations come from files when the annotator's source files are there.
	 */
	@Override
	public boolean isAnnotateFromFilesystem() {
		return isConnectedToDatabase();
	}

	/**
	 * Reads all entries of the VCF file set with setVcfFileName.
	 */
	@Override
	public void loadVCFFile() throws Exception {
		if (vcfFileName == null || !new java.io.File(vcfFileName).canRead()) {
			throw new FileNotFoundException("VCF file not accessible: " + vcfFileName);
		}
		VcfFileIterator iterator = new VcfFileIterator(vcfFileName);
		vcfEntries = iterator.load();
	}

	@Override
	public void setVcfFileName(String vcfFileName) {
		this.vcfFileName = vcfFileName;
	}

	public String getDesign() {
		return design;
	}

	@Override
	public void setDesign(String design) {
		this.design = design;
	}

	public String getAnnotationFolder() {
		return annotationFolder;
	}

	@Override
	public void setAnnotationFolder(String annotationFolder) {
		this.annotationFolder = annotationFolder;
	}

	public String getSelectedTrackNameForAnnotation() {
		return selectedTrackNameForAnnotation;
	}

	@Override
	public void setSelectedTrackNameForAnnotation(String trackName) {
		this.selectedTrackNameForAnnotation = trackName;
	}

	public String getSelectedTrackFolderPathForAnnotation() {
		return selectedTrackFolderPathForAnnotation;
	}

	@Override
	public void setSelectedTrackFolderPathForAnnotation(String trackFolderPath) {
		this.selectedTrackFolderPathForAnnotation = trackFolderPath;
	}

	public boolean isClinVarDatabaseToBeUsed() {
		return clinVarDatabaseToBeUsed;
	}

	@Override
	public void setClinVarDatabaseToBeUsed(boolean clinVarDatabaseToBeUsed) {
		this.clinVarDatabaseToBeUsed = clinVarDatabaseToBeUsed;
	}

	public boolean isOverwriteAnnotatedValuesFromTracks() {
		return overwriteAnnotatedValuesFromTracks;
	}

	@Override
	public void setOverwriteAnnotatedValuesFromTracks(Boolean overwrite) {
		this.overwriteAnnotatedValuesFromTracks = overwrite != null && overwrite;
	}

	public String getOutputFile() {
		return outputFile;
	}

	/**
	 * Sets where the annotated VCF goes and, once the VCF entries are loaded, runs the
	 * annotation, which writes that file.
	 */
	@Override
	public void setOutputFile(String outputFile) throws Exception {
		this.outputFile = outputFile;
		if (outputFile != null && vcfEntries != null) {
			startAnnotationProcess();
		}
	}

	/**
	 * Keeps the first genomic (":g.") and first coding (":c.") HGVS ID and every protein (":p.")
	 * ID joined with "|", as "g,c,p"; an ID with "del" or "ins" becomes "indel", and "=" in a
	 * protein ID becomes "~" (it would end the INFO key).
	 */
	protected String parseHGVS(String hgvs) {
		String g = "";
		String c = "";
		String p = "";
		for (String id : hgvs.split(",")) {
			String value = id.contains("del") || id.contains("ins") ? "indel" : id;
			if (id.contains(":g.") && g.isEmpty()) {
				g = value;
			} else if (id.contains(":c.") && c.isEmpty()) {
				c = value;
			} else if (id.contains(":p.")) {
				p = p.isEmpty() ? value.replace("=", "~") : p + "|" + value.replace("=", "~");
			}
		}
		return g + "," + c + "," + p;
	}

	/**
	 * The p-value of the call, taking QUAL as -10 log10 of it (Phred-scaled).
	 */
	public String AddPValue(VcfEntry entry) {
		return Double.toString(Math.pow(10, -entry.getQuality() / 10));
	}

	/**
	 * Writes the header of the loaded VCF, with an INFO line for every field the annotation added,
	 * and then the entries.
	 */
	protected void writeToVCFFile(String fileName) throws IOException {
		VcfFileIterator header = vcfEntries != null && !vcfEntries.isEmpty() && vcfEntries.get(0).getVcfFileIterator() != null
				? vcfEntries.get(0).getVcfFileIterator()
				: new VcfFileIterator(vcfFileName);
		Map<String, String> descriptions = new HashMap<String, String>();
		for (Map<Integer, String[]> fields : java.util.Arrays.asList(designVCFFields, clinicalFieldsToAdd, cosmicFieldsToAdd, refSeqFieldsToAdd)) {
			for (String[] field : fields.values()) {
				descriptions.put(field[0], field[1]);
			}
		}
		Set<String> keys = new LinkedHashSet<String>();
		if (vcfEntries != null) {
			for (VcfEntry entry : vcfEntries) {
				keys.addAll(entry.getInfo().keySet());
			}
		}
		for (String key : keys) {
			if (header.getVcfInfo(key) == null) {
				String description = descriptions.containsKey(key) ? descriptions.get(key) : key;
				header.addHeader("##INFO=<ID=" + key + ",Number=.,Type=String,Description=\"" + description + "\">");
			}
		}
		try (BufferedWriter out = new BufferedWriter(new FileWriter(fileName))) {
			out.write(header.getHeader());
			out.write("\n");
			if (vcfEntries != null) {
				for (VcfEntry entry : vcfEntries) {
					out.write(entry.toString());
					out.write("\n");
				}
			}
		}
	}

	public List<VcfEntry> getVcfEntries() {
		return vcfEntries;
	}

	public void setVcfEntries(List<VcfEntry> vcfEntries) {
		this.vcfEntries = vcfEntries;
	}
}
