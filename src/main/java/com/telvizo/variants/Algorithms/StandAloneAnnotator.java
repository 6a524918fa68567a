/*
 * Loads a whole VCF into memory, adds INFO fields to its entries, and can write them back out as a
 * new VCF. Callers first construct it, which reads the variants. They then call PreProcess, which
 * locates the annotation folders and decides whether the design file is usable. Process then
 * matches entries against design-file intervals held in the shared snpEffectPredictor, and, when a
 * track folder was found, writes the file named by outputFile through annotate. The static maps
 * supply INFO ids and descriptions, and addHeader declares every designVCFFields and
 * typeFieldsToAdd key in the output header.
 */
package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.fileIterator.GenericMarkerFileIterator;
import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.interval.GenericMarker;
import ca.mcgill.mcb.pcingola.interval.Genome;
import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.interval.Markers;
import ca.mcgill.mcb.pcingola.snpEffect.SnpEffectPredictor;
import ca.mcgill.mcb.pcingola.util.Timer;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.utility.BamUtil;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.variants.Algorithms.params.IParams;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@Deprecated
public class StandAloneAnnotator implements Algorithm
{

	private final String vcfFile;
	/**
	 * Every variant of the input, read in full by the constructor; Process swaps in a list of the
	 * same annotated entries and annotate writes them in this order.
	 */
	private List<VcfEntry> entries = null;
	/**
	 * Read back only through getVcfHeader; annotate writes the header of the first entry's
	 * iterator instead.
	 */
	private String vcfHeader = null;
	private static Logger objLogger = Logger.getLogger(StandAloneAnnotator.class.getName());
	/**
	 * Base folder under which PreProcess looks for the dbNSFP subfolder and the default
	 * annotation-track subfolder.
	 */
	private String annotations = null;
	/**
	 * Set by PreProcess to the dbNSFP folder path when that folder exists and is not empty; stays
	 * null otherwise.
	 */
	private String dbnsfp = null;
	/**
	 * Annotation-track folder chosen by PreProcess; null until one is found.
	 */
	private String others = null;
	/**
	 * Design file path; PreProcess sets it to null when the file check fails, which makes Process
	 * skip design annotation.
	 */
	private String design = null;
	/**
	 * True only after PreProcess found a non-empty track folder; Process writes output only when
	 * it is set.
	 */
	private boolean useTracks = false;
	/**
	 * Optional override for the track folder; when non-blank, PreProcess uses it instead of the
	 * default subfolder of annotations.
	 */
	private String annotationFolder = null;
	private String nameOfSelectedTrackForAnnotation = null;
	private boolean clinVarDatabaseToBeUsed = false;
	Genome genome = new Genome("genome");
	/**
	 * Markers from the most recent readFile call, consumed by build.
	 */
	ArrayList<GenericMarker> list;
	/**
	 * Interval index shared by build and Process: build loads markers and builds the forest,
	 * Process queries it per entry, so build must run first.
	 */
	SnpEffectPredictor snpEffectPredictor = new SnpEffectPredictor(genome);
	/**
	 * Target of annotate; when left null, Process annotates in memory but writes nothing.
	 */
	private String outputFile = null;
	/**
	 * Maps a 1-based design-file column number to the INFO id and description it fills; Process
	 * reads column key-1, so key 4 takes lineArray[3]. Key 9 has no column and is computed from
	 * quality by AddPValue.
	 */
	public static final Map<Integer, String[]> designVCFFields = new HashMap<Integer, String[]>();

	static
	{
		designVCFFields.put(4, new String[]
		{ "PUBMED_CITATIONS", "Citations in Pubmed" });
		designVCFFields.put(5, new String[]
		{ "CLINICAL_SIGNIFICANCE", "Clinical Significance in NCBI" });
		designVCFFields.put(6, new String[]
		{ "ALLELE_ORIGIN", "Allele Origin in NCBI" });
		designVCFFields.put(7, new String[]
		{ "GLOBAL_MAF", "Global Minor Allele  freq. NCBI" });
		designVCFFields.put(8, new String[]
		{ "HGVS", "HGVS genomic ID, HGVS coding DNA ID and HGVS protein IDs" });
		designVCFFields.put(9, new String[]
		{ "pValue", "pValue" });

	}

	/**
	 * INFO ids declared in the output header, with descriptions. The later static blocks add to it
	 * too, so it must stay declared above them. Repeated keys such as CDS_change overwrite with
	 * the same text, leaving 14 distinct keys.
	 */
	private static final Map<String, String> typeFieldsToAdd = new HashMap<String, String>();
	static
	{
		// TYPE and Zygosity are the two values annotate fills in for each entry where they can be
		// computed.
		typeFieldsToAdd.put("TYPE", "variant is of type");
		typeFieldsToAdd.put("Zygosity", "variant is of HET/HOM");
	}

	/**
	 * Column number to INFO id and description pairs in the same form as designVCFFields; this
	 * block also registers clinical INFO ids in typeFieldsToAdd so the header declares them.
	 */
	static final Map<Integer, String[]> clinicalFieldsToAdd = new HashMap<Integer, String[]>();
	static
	{
		clinicalFieldsToAdd.put(10, new String[]
		{ "Variant_Type_(NCBI)", "Variant Type in NCBI " });
		clinicalFieldsToAdd.put(14, new String[]
		{ "Functional_Class", "Functional Class NCBI" });
		clinicalFieldsToAdd.put(21, new String[]
		{ "ALLELE_Freqs", "Allele frequencies in NCBI" });
		clinicalFieldsToAdd.put(22, new String[]
		{ "Clinical(NCBI)", "Clinical Assocuation in NCBI " });
		clinicalFieldsToAdd.put(23, new String[]
		{ "Evidence1", "OMIM/LSDB  " });
		clinicalFieldsToAdd.put(24, new String[]
		{ "Evidence2", "LSDB  " });

		typeFieldsToAdd.put("NCBI_TYPE", "variant is of type(NCBI)");
		typeFieldsToAdd.put("FunctionalClass_NCBI", "variant is of Functional class(NCBI)");
		typeFieldsToAdd.put("AlleleFrequencies_dbSNP", "allele frequencies");
		typeFieldsToAdd.put("ClinicalAssoc_NCBI", "Assocoation (NCBI) ");
		typeFieldsToAdd.put("OMIM_Evidence", "OMIM Evidence ");
		typeFieldsToAdd.put("LSDB_Evidence", "LSDB Evidence ");
	}

	/**
	 * Same column-number form for COSMIC data; like the clinical block, it adds COSMIC ids to
	 * typeFieldsToAdd.
	 */
	static final Map<Integer, String[]> cosmicFieldsToAdd = new HashMap<Integer, String[]>();
	static
	{
		cosmicFieldsToAdd.put(6, new String[]
		{ "Mutation_Description(COSMIC)", "Variant Type in COSMIC " });// TYPE
		cosmicFieldsToAdd.put(7, new String[]
		{ "Mutation_cds_syntax", "mutation Syntax (CDS) " });// CDS_CHANGE
		cosmicFieldsToAdd.put(8, new String[]
		{ "Mutation_AA_syntax", "mutation Syntax (AA)" });// AA_CHANGE
		cosmicFieldsToAdd.put(14, new String[]
		{ "Tumour_Site_(cosmic)", "Tumour Site (cosmic) " });
		cosmicFieldsToAdd.put(17, new String[]
		{ "Frequency_(cosmic)", "Frequency (cosmic)  " });
		cosmicFieldsToAdd.put(18, new String[]
		{ "HGVS_Syntax(COSMIC)", "HGVS Syntax(COSMIC)  " });

		typeFieldsToAdd.put("Cosmic_description", "Variant Type in COSMIC");
		typeFieldsToAdd.put("CDS_change", "Mutation cds syntax(cosmic)");
		typeFieldsToAdd.put("AA_change_(Cosmic)", "AA change (Cosmic) ");
		typeFieldsToAdd.put("Tumour_Site_(cosmic)", "Tumour Site (cosmic) ");
		typeFieldsToAdd.put("Percent_samples_tested_(COSMIC)", "Percent samples tested (COSMIC) ");
		typeFieldsToAdd.put("HGVS_Syntax(COSMIC)", "HGVS Syntax (COSMIC) ");
	}

	/**
	 * RefSeq columns; its two typeFieldsToAdd puts repeat keys the COSMIC block already added.
	 */
	static final Map<Integer, String[]> refSeqFieldsToAdd = new HashMap<Integer, String[]>();
	static
	{
		refSeqFieldsToAdd.put(12, new String[]
		{ "OMIM_ID", "OMIM Gene " });
		refSeqFieldsToAdd.put(7, new String[]
		{ "Gene_Description", " Gene Description " });
		typeFieldsToAdd.put("Cosmic_description", "Variant Type in COSMIC");
		typeFieldsToAdd.put("CDS_change", "Mutation cds syntax(cosmic)");
	}

	/**
	 * Chooses the parse in readFile and readMarkers. DESIGN, CLINICAL and COSMIC files have a
	 * header line that readMarkers drops, and REFSEQ keeps every line. GWAS and OTHER have no
	 * readFile branch, so list is left unchanged.
	 */
	public enum AnnotationType
	{
		DESIGN, CLINICAL, REFSEQ, COSMIC, GWAS, OTHER
	}

	public boolean isClinVarDatabaseToBeUsed()
	{
		return clinVarDatabaseToBeUsed;
	}

	public void setClinVarDatabaseToBeUsed(boolean clinVarDatabaseToBeUsed)
	{
		this.clinVarDatabaseToBeUsed = clinVarDatabaseToBeUsed;
	}

	/**
	 * <code>StandAloneAnnotator</code> Constructor
	 * 
	 * @param vcfFilePath
	 * @param annotations
	 * @param designPath
	 * @param nameOfSelectedTrackForAnnotation
	 * @param clinVarDatabaseToBeUsed
	 * @throws IOException
	 */
	public StandAloneAnnotator(String vcfFilePath, String annotations, String designPath, String nameOfSelectedTrackForAnnotation, boolean clinVarDatabaseToBeUsed) throws IOException
	{
		// Passes null as the track-folder override, so PreProcess falls back to the default
		// subfolder of annotations.
		this(vcfFilePath, annotations, designPath, null, nameOfSelectedTrackForAnnotation, clinVarDatabaseToBeUsed);

	}

	/**
	 * <code>StandAloneAnnotator</code> Constructor
	 * 
	 * @param vcfFilePath
	 * @param annotationsFolderPath
	 * @param designPath
	 * @param annotationsFolderNewPath
	 * @param nameOfSelectedTrackForAnnotation
	 * @param clinVarDatabaseToBeUsed
	 * @throws IOException
	 */
	public StandAloneAnnotator(String vcfFilePath, String annotationsFolderPath, String designPath, String annotationsFolderNewPath, String nameOfSelectedTrackForAnnotation, boolean clinVarDatabaseToBeUsed) throws IOException
	{
		// Fails early, after reporting to the console and the log, when the VCF is missing, so no
		// object exists without loaded entries.
		if (!BamUtil.checkFile(vcfFilePath))
		{
			ConsoleWriter.writeToFile(true, Messages.getMessage(150982));
			objLogger.error("the input VCF" + vcfFilePath + " does not exist", new Exception("the input VCF" + vcfFilePath + " does not exist"));
			throw new IOException("the input VCF" + vcfFilePath + " does not exist");
		}

		this.vcfFile = vcfFilePath;
		VcfFileIterator fileIterator = new VcfFileIterator(vcfFilePath);
		// load reads every entry into memory at once, so file size bounds memory use; the header
		// is taken from the same iterator after loading.
		this.entries = fileIterator.load();
		this.vcfHeader = fileIterator.getHeader();
		this.annotations = annotationsFolderPath;
		this.design = designPath;
		this.annotationFolder = annotationsFolderNewPath;
		this.nameOfSelectedTrackForAnnotation = nameOfSelectedTrackForAnnotation;
		this.clinVarDatabaseToBeUsed = clinVarDatabaseToBeUsed;

	}

	/**
	 * A folder counts only if it exists, is a directory and lists at least one entry. The result
	 * is true when either the dbNSFP folder or the track folder qualifies, e.g. an empty dbNSFP
	 * folder plus a filled track folder still yields true with useTracks set. It also drops a
	 * design path that fails the file check, so Process skips it.
	 */
	@Override
	public boolean PreProcess()
	{
		String dbNSFPFolderName = "dbNSFP2.0b3";
		String annotationsTrackFolderName = "AnnotationTracks_v1";
		String dbNSFPFolderPath = this.annotations + File.separator + dbNSFPFolderName;
		boolean valid = false;
		boolean isTracksProvided;
		boolean isDBNSFPProvided;

		File check = new File(dbNSFPFolderPath);
		isDBNSFPProvided = check.exists() && check.isDirectory();
		if (isDBNSFPProvided)
		{
			// list() returns null on an I/O error, which is treated like an empty folder and
			// reported.
			if (check.list() == null || check.list().length == 0)
			{
				isDBNSFPProvided = false;
				ConsoleWriter.writeToFile(true, Messages.getMessage(150979) + " " + dbNSFPFolderPath);
			}
			else
			{
				dbnsfp = dbNSFPFolderPath;
				valid = true;
			}
		}

		String annotationsTrackFolderPath = this.annotations + File.separator + annotationsTrackFolderName;
		if ((this.annotationFolder != null) && (!this.annotationFolder.trim().isEmpty()))
		{
			annotationsTrackFolderPath = this.annotationFolder;
		}
		System.out.println("Annotation folder path:" + annotationsTrackFolderPath);
		File check1 = new File(annotationsTrackFolderPath);
		isTracksProvided = check1.exists() && check1.isDirectory();
		if (isTracksProvided)
		{
			if (check1.list() == null || check1.list().length == 0)
			{
				isTracksProvided = false;
				ConsoleWriter.writeToFile(true, Messages.getMessage(150979) + " " + annotationsTrackFolderPath);
			}
			else
			{
				this.others = annotationsTrackFolderPath;
				valid = true;
				useTracks = true;
			}

		}
		// A missing design file is not an error here; design becomes null and valid is unaffected.
		if (!BamUtil.checkFile(design))
		{
			design = null;
		}
		return valid;
	}

	/**
	 * Reduces a comma-separated HGVS list to genomic,coding,protein. The first :g. id and first
	 * :c. id are kept, every :p. id is joined with '|', '=' becomes '~', and any id containing del
	 * or ins becomes indel. Example: 'a:g.5A>G,b:c.5A>G,c:p.K2=,d:p.K2del' gives
	 * 'a:g.5A>G,b:c.5A>G,c:p.K2~|indel'. With no matches the result is ',,'.
	 */
	private String parseHGVS(String s)
	{

		// Split into genomic, coding and protein HGVS ids
		String[] hgvsIds = s.split(",");
		String g = "";
		String t = "";
		String transcript = "";
		String ps = "";
		if (hgvsIds != null && hgvsIds.length > 0)
		{

			for (int i = 0; i < hgvsIds.length; i++)
			{
				String hgvsId = hgvsIds[i];
				// A second :g. id falls through to the :c. and :p. tests, so it is dropped unless
				// it also contains one of those.
				if (hgvsId.indexOf(":g.") != -1 && g.isEmpty())
				{
					if (hgvsId.indexOf("del") != -1 || hgvsId.indexOf("ins") != -1)
					{
						hgvsId = "indel";
					}
					g = hgvsId;
				}
				else if (hgvsId.indexOf(":c.") != -1 && t.isEmpty())
				{
					if (hgvsId.indexOf("del") != -1 || hgvsId.indexOf("ins") != -1)
					{
						hgvsId = "indel";
					}
					t = hgvsId;
				}
				else if (hgvsId.indexOf(":p.") != -1)
				{
					// The separator goes before every protein id after the first.
					if (!ps.isEmpty())
					{
						ps = ps + "|";
					}
					if (hgvsId.indexOf("=") != -1)
					{
						hgvsId = hgvsId.replaceAll("=", "~");
					}
					if (hgvsId.indexOf("del") != -1 || hgvsId.indexOf("ins") != -1)
					{
						hgvsId = "indel";
					}
					ps = ps + hgvsId;
				}
			}
		}

		return g + "," + t + "," + ps;
	}

	/**
	 * Returns the text after the last backslash, e.g. D:\ann\v2 gives v2; with no backslash,
	 * lastIndexOf is -1 and the whole path is returned. Forward slashes are not split.
	 */
	public String getSelectedAnnotationVersion(String path)
	{
		String version = "";
		int lastIndex = path.lastIndexOf("\\");
		version = path.substring(lastIndex + 1);
		return version;
	}

	/**
	 * Annotates entries from the design file, then writes the output. PreProcess must run first,
	 * because it decides design, others and useTracks. Returns false only when a
	 * NullPointerException occurs while useTracks is set; other exceptions propagate.
	 */
	@Override
	public boolean Process() throws Exception
	{

		if (design != null)// TODO add a check if file in correct format
		{
			// readFile fills list and build indexes it; intersects below only sees markers already
			// in the forest.
			readFile(design, AnnotationType.DESIGN);
			build(list);
			List<VcfEntry> newentries = new ArrayList<VcfEntry>();
			for (VcfEntry e : entries)
			{
				String id = e.getId();
				System.out.println(id);
				// Every entry gets a pValue, whether or not the design matches it.
				String sp = AddPValue(e);
				e.addInfo(designVCFFields.get(9)[0], sp);

				Markers results = snpEffectPredictor.intersects(e);
				if (results.size() > 0)
				{
					for (Marker m : results)
					{
						// Only markers ending exactly where the variant ends are used; an
						// overlapping marker with a different end is ignored.
						if (m.getEnd() != e.getEnd())
						{
							continue;
						}
						// The VCF ID is overwritten by the marker id; with several matching
						// markers, the last one wins.
						e.setId(m.getId());

						String line = ((GenericMarker) m).getLine();
						String lineArray[] = line.split("\t");
						for (Integer index : designVCFFields.keySet())
						{
							if (index == 8)
							{
								// HGVS sits in column 8 (lineArray[7]); '@' marks an empty value
								// and is skipped like an absent column.
								String hgvs = lineArray.length >= index ? lineArray[index - 1] : "";
								if (!hgvs.isEmpty() && !hgvs.equalsIgnoreCase("@"))
								{
									String parsedHgvs = parseHGVS(hgvs);
									e.addInfo(designVCFFields.get(index)[0], parsedHgvs);
								}
							}
							else if (index == 9)
							{
								// Key 9 has no column: the value is recomputed from the entry's
								// quality.
								String pValue = AddPValue(e);
								e.addInfo(designVCFFields.get(index)[0], pValue);
							}
							else
							{
								// Column index - 1 exists whenever the line has at least index
								// columns, so shorter lines are skipped.
								if (lineArray.length >= index && !lineArray[index - 1].equalsIgnoreCase("@"))
								{
									e.addInfo(designVCFFields.get(index)[0], lineArray[index - 1]);
								}
							}
						}
					}
				}

				newentries.add(e);

			}
			// newentries holds the same entry objects in input order, so this swap keeps order and
			// count.
			entries = newentries;
		}

		try
		{
			File reference = new File(others);
			File[] listOfReference = reference.listFiles();

			// Output is produced only when a track folder was found and outputFile is set.
			if (useTracks == true)// checking if annotation tracks exits..
			{
				if (this.outputFile != null)
					this.annotate(this.outputFile);

			}
		}
		catch (NullPointerException e)
		{
			// Without a track folder others is null and no track annotation was asked for; a
			// failure while annotating tracks is not a success.
			System.out.println();
			if (useTracks)
				return false;
		}

		return true;
	}

	/**
	 * Stores the parsed markers in the shared list field for build; types without a case leave
	 * list as it was.
	 */
	void readFile(String file, AnnotationType t)
	{
		switch (t)
		{
		case DESIGN:
			list = readMarkers(file, t);
			break;
		case CLINICAL:
			Timer.showStdErr("Reading file '" + file + "'");
			list = new ArrayList<GenericMarker>();
			list = readMarkers(file, t);
			break;
		case COSMIC:
			Timer.showStdErr("Reading file '" + file + "'");
			list = new ArrayList<GenericMarker>();
			list = readMarkers(file, t);
			break;
		case REFSEQ:
			Timer.showStdErr("Reading file '" + file + "'");
			list = new ArrayList<GenericMarker>();
			list = readMarkers(file, t);

		}

	}

	/**
	 * Parses an interval file into GenericMarkers. DESIGN, CLINICAL and COSMIC drop the first
	 * parsed marker as a header; REFSEQ and any other type keep all of them.
	 */
	ArrayList<GenericMarker> readMarkers(String file, AnnotationType t)
	{
		ArrayList<GenericMarker> markersList = new ArrayList<GenericMarker>();
		GenericMarkerFileIterator fileIterator;
		switch (t)
		{
		case DESIGN:
			fileIterator = new GenericMarkerFileIterator(file, 0, 1, 1, 0);
			// the first line is a header and is skipped
			boolean headerline = true;
			for (GenericMarker m : fileIterator)
			{
				// Skips exactly the first marker; a file with only that line yields an empty list.
				if (headerline == false)
					markersList.add(m);
				else
					headerline = false;
			}
			break;
		case CLINICAL:
			fileIterator = new GenericMarkerFileIterator(file, 0, 1, 2, 0);
			boolean headerline1 = true;
			for (GenericMarker m : fileIterator)
			{
				if (headerline1 == false)
					markersList.add(m);
				else
					headerline1 = false;
			}
			break;
		case COSMIC:
			fileIterator = new GenericMarkerFileIterator(file, 0, 1, 2, 0);
			boolean headerline2 = true;
			for (GenericMarker m : fileIterator)
			{
				if (headerline2 == false)
					markersList.add(m);
				else
					headerline2 = false;
			}
			break;
		case REFSEQ:
			fileIterator = new GenericMarkerFileIterator(file, 0, 1, 2, 0);
			for (GenericMarker m : fileIterator)
			{
				markersList.add(m);
			}
			break;
		default:
			fileIterator = new GenericMarkerFileIterator(file, 0, 1, 2, 0);
			for (GenericMarker m : fileIterator)
			{
				markersList.add(m);
			}
		}
		return markersList;
	}

	/**
	 * Adds markers to the shared predictor and builds its interval forest; nothing here removes
	 * markers from earlier calls, so repeated calls accumulate.
	 */
	void build(ArrayList<GenericMarker> markersList)
	{
		Timer.showStdErr("Creating interval forest");

		// Build interval forest
		for (Marker m : markersList)
			snpEffectPredictor.add(m);

		Timer.showStdErr("Building interval forest");
		// Set the "ignore chromosome name" to true, so that all markers
		// are recorded as if they were from the same chromosome
		snpEffectPredictor.setUseChromosomes(false);
		snpEffectPredictor.buildForest();

	}

	/**
	 * Writes entries as a VCF to fileToCreate, replacing any existing content. The header comes
	 * from the first entry's iterator after addHeader declares the extra INFO ids, so with no
	 * entries the file is left empty. Each entry gains TYPE when its change type is known, and
	 * Zygosity HET or HOM when calcHeteroMultiAllele is not null. Each entry is also echoed to
	 * standard output.
	 */
	public void annotate(String fileToCreate) throws IOException
	{
		BufferedWriter bwriter = new BufferedWriter(new FileWriter(fileToCreate));
		Timer.showStdErr("Annotating entries from: '" + vcfFile + "'");
		VcfFileIterator vcfFileIterator = new VcfFileIterator(vcfFile);
		// Write the whole VCF file
		boolean headerWritten = false;
		for (VcfEntry ve : entries)
		{
			if (!headerWritten)
			{
				// First line: Write the header
				VcfFileIterator vcfFileIterator2 = ve.getVcfFileIterator();

				// Add the INFO header lines
				addHeader(vcfFileIterator2);
				bwriter.write(vcfFileIterator2.getHeader());
				bwriter.write("\n");
				headerWritten = true;
			}
			if (ve.getChangeType() != null)
			{
				ve.addInfo("TYPE", ve.getChangeType().toString()); // Add info about change type into VCF entry
			}
			Boolean hetero = ve.calcHeteroMultiAllele();
			if (hetero != null)
			{
				ve.addInfo("Zygosity", hetero ? "HET" : "HOM");
			}
			String str = ve.toString();
			str = str + "\n";
			System.out.println(str);
			bwriter.write(str);

		}

		bwriter.close();

	}

	/**
	 * Converts the Phred-scaled QUAL to a probability, 10^(-QUAL/10): QUAL 30 gives 0.001 and QUAL
	 * 0 gives 1.0.
	 */
	public String AddPValue(VcfEntry e)
	{
		// Calculate the p-value
		double logPvalue = -1 * e.getQuality() / 10;
		double pvalue = Math.pow(10, logPvalue);
		return Double.toString(pvalue);
	}

	@Override
	public String getAlgoName()
	{

		return null;
	}

	@Override
	public HashMap<? extends Object, ? extends Object> getOutputInfo()
	{

		return null;
	}

	@Override
	public IParams getParameters()
	{

		return null;
	}

	@Override
	public void setParameters(IParams params) throws Exception
	{

	}

	@Override
	public Object GetOutPut()
	{

		return null;
	}

	/**
	 * Declares one INFO line per designVCFFields and typeFieldsToAdd key, all as Number=A strings,
	 * so ids added by Process or annotate are declared; HashMap iteration sets the line order.
	 */
	protected void addHeader(VcfFileIterator vcfFileIterator)
	{

		// Add a header line: Annotation
		for (Integer index : designVCFFields.keySet())
		{
			String[] val = designVCFFields.get(index);
			vcfFileIterator.addHeader("##INFO=<ID=" + val[0] + ",Number=A,Type=String,Description=\"" + val[1] + "\">");

		}

		for (String key : typeFieldsToAdd.keySet())
		{
			vcfFileIterator.addHeader("##INFO=<ID=" + key + ",Number=A,Type=String,Description=\"" + typeFieldsToAdd.get(key) + "\">");
		}
	}

	/**
	 * Shows the required call order: construct (loads the VCF), set the output file, PreProcess,
	 * then Process only if PreProcess found an annotation source.
	 */
	public static void main(String[] args)
	{

		String vcfFile = "H:\\flaggedSnp\\test\\input1.vcf";
		String annotations = "H:\\flaggedSnp\\Annotations";
		String design = "H:\\flaggedSnp\\test\\designVcf.vcf";

		String outputFile = "H:\\flaggedSnp\\test\\output.vcf";
		try
		{
			StandAloneAnnotator sa = new StandAloneAnnotator(vcfFile, annotations, design, null, null, false);
			sa.setOutputFile(outputFile);
			boolean b = sa.PreProcess();
			if (b == true)
				sa.Process();

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public List<VcfEntry> getEntries()
	{
		return entries;
	}

	public void setEntries(List<VcfEntry> entries)
	{
		this.entries = entries;
	}

	public String getVcfHeader()
	{
		return vcfHeader;
	}

	public void setVcfHeader(String vcfHeader)
	{
		this.vcfHeader = vcfHeader;
	}

	public String getOutputFile()
	{
		return outputFile;
	}

	public void setOutputFile(String outputFile)
	{
		this.outputFile = outputFile;
	}

}
