/*
 * Carries settings for a mutation categorizer step, loaded by key through p.getProperty into
 * fields whenever init runs. init() and init(String) fill the same fields in the same way: input
 * VCF, design file, categories, output folder, intersect outputs, and the GWAS, COSMIC and dbNSFP
 * paths. Categories are stored as one string that is parsed into a map, after which each map value
 * is parsed into a list before Categories is built. entries and header start null and change only
 * through their setters or direct field access.
 */
package com.telvizo.variants.Algorithms.params;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.variants.Algorithms.Parameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MutationCategorizerParameters extends Parameters 
{
	
	private static final long serialVersionUID = -153620291892006139L;

	/** The design file, list of targets, and params
	 **************/
	protected String inputVCF = null; 
	/**
	 * The default true holds only until init runs, which replaces it from the IntersectVCF
	 * property.
	 */
	protected boolean doIntersect = true;  //do we intersect region  with vcf
	protected String designFileName = null;  //contains target info + parameters
	protected int destype = 0;
	protected Categories categories = null;
	protected String outputFolder = null;
	protected String gwasCatloguePath = null;
    protected String cosmicPath = null;
    protected boolean isCollapsed = false; //whether the file is collapsed to a single variant per line
    public String outputIntersectVCF = null;
    public String outputIntersectGWAS = null;
    public boolean callIndels = true;
    public String indelVCF = null;
    
  
   
    public List<VcfEntry> entries = null;
    public String header = null;
	private String dbNSFPFolder = null;
	
	/**
	 * Skips init, so every field keeps its declared default, for example categories stays null and
	 * doIntersect stays true.
	 */
	public MutationCategorizerParameters ()
	{
		super();
	}

    /**
	 * @return the dbNSFPFolder
	 */
	public String getDbNSFPFolder() {
		return dbNSFPFolder;
	}

	/**
	 * @param dbNSFPFolder the dbNSFPFolder to set
	 */
	public void setDbNSFPFolder(String dbNSFPFolder) {
		this.dbNSFPFolder = dbNSFPFolder;
	}

	/**
	 * Runs init after the superclass constructor, so the property values read there overwrite the
	 * declared defaults.
	 */
	public MutationCategorizerParameters(String vcfFile)
	{
		super(vcfFile);
		this.init();
	}
	
    public MutationCategorizerParameters(String vcfFile, String outputFolder)
    {
    	super(vcfFile);
    	// init sets outputFolder from the Categories_output_folder property; assigning the
    	// argument afterward makes the caller's folder win.
    	this.init(outputFolder);
    	this.outputFolder = outputFolder;
    	
    }
    
	
	public static void main(String[] args)
	{
	}
	
	public void init(String path)
	{
		this.inputVCF = p.getProperty("DESIGN_VCF_FILE_PATH_STRING"); //the input VCF file
		this.designFileName = p.getProperty("DESIGN_FILE_PATH"); //path to the bed file
		String catsString = p.getProperty(IParameters.CATAGORY_NAME_AND_ATTRIBUTE_LIST_MAP_STRING);
		// Stays empty unless the stored category string has non-whitespace content, in which case
		// Categories is built from an empty attribute map.
		Map<?, ?> cats = new HashMap<String, String>();
		Map<String,List<String >> attrs = new LinkedHashMap<String, List<String>>();
		
		if ((catsString != null) && (!catsString.trim().isEmpty()))
		{
			cats = PipelineUtil.convertStringToMap(catsString);
			Set<? extends Map.Entry<?, ?>> entries = cats.entrySet();
			
			//convert values back to lists
			for( Map.Entry<?, ?> e : entries)
			{
				// The casts assume convertStringToMap produced string keys and values; any other
				// type throws ClassCastException here.
				String categoryName = (String) e.getKey();
				String attributeListString = (String) e.getValue();
				List<String> listFromString = PipelineUtil.convertStringToList( attributeListString);
				attrs.put(categoryName, listFromString);
			}
		}
		this.categories = new Categories(attrs);
		this.outputFolder = p.getProperty("Categories_output_folder");
		this.outputIntersectVCF = p.getProperty("OUTPUT_INTERSECT_VCF");
		// Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
		// differently worded property sets false; null or "yes" both give false.
		doIntersect = Boolean.parseBoolean(p.getProperty("IntersectVCF"));
		this.gwasCatloguePath = p.getProperty("GWAS_CATALOGUE");
		this.cosmicPath  = p.getProperty("COSMIC");
		this.outputIntersectGWAS =  p.getProperty("OUTPUT_INTERSECT_GWAS_VCF");
		this.dbNSFPFolder = p.getProperty("dbNSFP");
	}

	/**
	 * Loads exactly the same keys as init(String), so a key added to one must be added to the
	 * other to keep both constructors consistent.
	 */
	@Override
	public void init() {
		
		this.inputVCF = p.getProperty("DESIGN_VCF_FILE_PATH_STRING"); //the input VCF file
		this.designFileName = p.getProperty("DESIGN_FILE_PATH"); //path to the bed file
		String catsString = p.getProperty(IParameters.CATAGORY_NAME_AND_ATTRIBUTE_LIST_MAP_STRING);
		Map<?, ?> cats = new HashMap<String, String>();
		Map<String,List<String >> attrs = new LinkedHashMap<String, List<String>>();
		
		if ((catsString != null) && (!catsString.trim().isEmpty()))
		{
			cats = PipelineUtil.convertStringToMap(catsString);
			Set<? extends Map.Entry<?, ?>> entries = cats.entrySet();
			
			//convert values back to lists
			for( Map.Entry<?, ?> e : entries)
			{
				String categoryName = (String) e.getKey();
				String attributeListString = (String) e.getValue();
				List<String> listFromString = PipelineUtil.convertStringToList( attributeListString);
				attrs.put(categoryName, listFromString);
			}
		}
		this.categories = new Categories(attrs);
		this.outputFolder = p.getProperty("Categories_output_folder");
		this.outputIntersectVCF = p.getProperty("OUTPUT_INTERSECT_VCF");
		doIntersect = Boolean.parseBoolean(p.getProperty("IntersectVCF"));
		this.gwasCatloguePath = p.getProperty("GWAS_CATALOGUE");
		this.cosmicPath  = p.getProperty("COSMIC");
		this.outputIntersectGWAS =  p.getProperty("OUTPUT_INTERSECT_GWAS_VCF");
		this.dbNSFPFolder = p.getProperty("dbNSFP");
	}

		
	
	@Override
	public String getInputFiles()
	{
		return inputVCF;
		
	}
	public void setInputVCF(String inputPath)
	{
		this.inputVCF = inputPath;
			
	}
	@Override
	public String getOutputFiles()
	{
		// Returns the output folder path rather than a list of files.
		return this.outputFolder;
	}
	
	public Categories getCategories()
	{
		return this.categories;
	}

	public boolean DoIntersect()
	{
		return this.doIntersect;
	}
	
	public String getDesignFileName()
	{
		return this.designFileName;
	}

	/**
	 * @return the gWASCatalog
	 */
	public String getGWASCatalog() {
		return gwasCatloguePath;
	}

	/**
	 * @return the entries
	 */
	public List<VcfEntry> getEntries() {
		return entries;
	}

	/**
	 * @param entries the entries to set
	 */
	public void setEntries(List<VcfEntry> entries) {
		this.entries = entries;
	}

	/**
	 * @return the header
	 */
	public String getHeader() {
		return header;
	}

	/**
	 * @param header the header to set
	 */
	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * @param doIntersect the doIntersect to set
	 */
	public void setDoIntersect(boolean doIntersect) {
		this.doIntersect = doIntersect;
	}

	/**
	 * @param designFileName the designFileName to set
	 */
	public void setDesignFileName(String designFileName) {
		this.designFileName = designFileName;
	}

		
}
