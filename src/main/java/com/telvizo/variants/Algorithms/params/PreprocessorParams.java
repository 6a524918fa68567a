/*
 * Builds argument arrays for external BAM preprocessing tools (samtools sort, index, view, calmd,
 * merge, rmdup and fixmate, or the tool at AgilentUtilityPath), and records in outputBAMFilePaths
 * the file each input will be after each step. Most builders overwrite the path at index i of
 * outputBAMFilePaths with that step's result. The sort builders and GetPipedCommands also read
 * their input from that list, so the builders must be called in pipeline order: a sort builder
 * first, which gives the list one entry per input, then the later steps. Flags such as toSort,
 * toindex, toReheader, rmdup and tofixMates decide which commands are emitted, and isSorted and
 * isIndexed reset the first two by probing files. The constructors split the '|' separated inputs,
 * parse the read-group strings and finish with Validate.
 */
package com.telvizo.variants.Algorithms.params;

import ca.mcgill.mcb.pcingola.interval.Interval;

import com.telvizo.genepanel.utility.BamUtil;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.variants.Algorithms.Parameters;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class PreprocessorParams extends Parameters implements IStepInputParam
{
	private static final long serialVersionUID = 4617665207048582142L;
	private static Logger objLogger = Logger.getLogger(PreprocessorParams.class.getName());
	
	private static final String PREPROCESSOR = "Preprocessor";
	private static final String INDEX 		= "index";
	private static final String M			= "-m";
	private static final String SORT		= "sort";
	private static final String REHEADER 	= "reheader";
	private static final String PREPOCESS	= "preprocess";
	private static final String VIEW		= "view";
	private static final String RH			= "-rh";
	private static final String MERGE		= "merge";
	private static final String RMDUP2 		= "rmdup";
	private static final String FIXMATE 	= "fixmate";
	private static final String Input 		= "-i";
	private static final String OUT 		= "-o";
	private static final String REFIDX		= "-r";
	
	/**
	 * Appended to the path stem by getBamFilePath, and setSortingPrefix replaces it despite that
	 * setter's name. A stem that already holds it is cut back first, so repeated sorts do not
	 * stack the suffix.
	 */
	public String sortingSuffix		= "_Sorted";
	public String _reheaderSuffix	= "_reHeader";
	private String processedSuffix 	= "_processed";
	private String intersect_suffix = "_intersected";
	protected String bamUtilPath 	= null;
	
	/**
	 * Paths as given to the constructor, split on '|'.
	 */
	private ArrayList<String> inputBAMFilePaths;
	/**
	 * Starts as a separate list holding the same paths as inputBAMFilePaths, and is advanced step
	 * by step to the latest file each input will become.
	 */
	private ArrayList<String> outputBAMFilePaths;
	/**
	 * Set by GetMDCommands to the calmd result path of the last output it visits.
	 */
	private String processedFile 			= null;
	private String intersectFile 			= null;
	private String genomeReferencePath;
	private String genomeReferenceIndexPath;
	/**
	 * One map per '|' separated read-group string; stays null when no read-group string was given.
	 */
	private ArrayList<HashMap<String, String>> readGroupInfoMaps;
	private boolean isMultisample 	= false;
	private boolean toSort 			= true;
	private boolean toReheader 		= false;
	private boolean tofixMates 		= false;
	private boolean toindex 		= false;
	private boolean rmdup 			= false;
	private String samToolsExePath 	= null;
	private String AgilentUtilityPath = null;
	private boolean isReadGroupInfoPresent = false;
	private boolean isBam;
	/**
	 * Passed as the value after -m to samtools sort.
	 */
	private long sortMem			= 50000000;
	private File jobFolder			= null;
	public String input_design_vcf 	= null;
	public String bedFilepath		= null;
	/**
	 * -1 means unset and is rejected by Validate; 0 makes GetPipedCommands turn duplicate removal
	 * off.
	 */
	protected int designType 		= -1;
	private String jobID			= null;
	private boolean toMerge			= false;
	/**
	 * One header file per output BAM, used in GetPipedCommands at the same index; any other count
	 * turns reheadering off there.
	 */
	private List<String> headerTempFilePaths = null;
	private HashMap<String, String> chrMap;
	/**
	 * Region file for getIntersectCommand. The second constructor and setBedFilepath keep it equal
	 * to bedFilepath, while setMergedFilePath sets it on its own.
	 */
	private String mergedFilePath	= null;
	private boolean isIntersected	= false;
	private String sampleName		= "";
	private HashMap<String, List<Interval>> chrIntervals = null ;

	public boolean isReadGroupInfoPresent() {
		return isReadGroupInfoPresent;
	}

	public void setReadGroupInfoPresent(boolean isReadGroupInfoPresent) {
		this.isReadGroupInfoPresent = isReadGroupInfoPresent;
	}

	public String getSampleName() {
		return sampleName;
	}

	public void setSampleName(String sampleName) {
		this.sampleName = sampleName;
		// Only the first read group is updated. Nothing is updated if no read group string was given,
		// because readGroupInfoMaps is then null.
		if(this.readGroupInfoMaps != null && !this.readGroupInfoMaps.isEmpty()){
			HashMap<String,String> temp = this.readGroupInfoMaps.get(0);
			temp.put("RGSM", this.sampleName);
			this.readGroupInfoMaps.set(0, temp);
		}
	}

	public static void main(String[] args) 
	{
	}

	
	public PreprocessorParams(String algoName)
	{
		super(algoName);
	}
	
	/**
	 * Splits inputBAMFilePath on '|' into two separate lists, so the outputs start equal to the
	 * inputs. Each read-group string is parsed by PipelineUtil.convertStringToMap and its RGSM is
	 * set to sampleName, which still has its initial empty value here; calling setSampleName
	 * afterwards fills RGSM in the first map only. Validate runs last and throws on the first
	 * failed check.
	 */
	public PreprocessorParams (String inputBAMFilePath,
			String genomeReferencePath,
			boolean isMultisample,
			String readGroupInfoMapString,
			String samToolsExePath,
			File jobfolder)
	throws Exception
	{
		this.inputBAMFilePaths				= convertStringToList(inputBAMFilePath);
		this.outputBAMFilePaths				= convertStringToList(inputBAMFilePath);
		this.isMultisample 					= isMultisample;
		this.genomeReferencePath 			= genomeReferencePath;
		this.samToolsExePath 				= samToolsExePath;
		this.jobFolder						= jobfolder;
		if(readGroupInfoMapString!= null && !readGroupInfoMapString.isEmpty()){
			this.readGroupInfoMaps = new ArrayList<HashMap<String, String>>();
			for (String eachMapString : convertStringToList(readGroupInfoMapString)) {
				HashMap<String,String> map = PipelineUtil.convertStringToMap(eachMapString);
				map.put("RGSM", this.sampleName);//In case of multiple read groups, all of them will have same sample name.
				this.readGroupInfoMaps.add(map);
			}
		}
		Validate();
	}
	
	/**
	 * Unlike the other constructor, this one parses read-group strings with this class's
	 * convertStringToMap and keeps RGSM as given. The bed path also becomes mergedFilePath, which
	 * lets getIntersectCommand emit commands.
	 */
	public PreprocessorParams(int designType, String inputBAMFilePath,
			String genomeReferencePath,
			boolean isMultisample,
			String readGroupInfoMapString,
			String samToolsExePath,
			File jobFolder, String bedFilePath) throws Exception 
	{
		this.designType = designType;
		try {
			this.inputBAMFilePaths = convertStringToList(inputBAMFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.outputBAMFilePaths = convertStringToList(inputBAMFilePath);
		this.isMultisample 		= isMultisample;
		this.genomeReferencePath = genomeReferencePath;
		this.samToolsExePath 	= samToolsExePath;
		this.jobFolder			= jobFolder;
		this.bedFilepath		= bedFilePath;
		this.mergedFilePath		= this.bedFilepath;
		if(readGroupInfoMapString!= null && !readGroupInfoMapString.isEmpty()){
			this.readGroupInfoMaps = new ArrayList<HashMap<String, String>>();
			for (String eachMapString : convertStringToList(readGroupInfoMapString)) {
				this.readGroupInfoMaps.add(convertStringToMap(eachMapString));
			}
		}
		Validate();
	}

	/**
	 * Checks run in order and the first failure throws. Every input must pass
	 * BamUtil.checkBAMFile, the samtools path must be non-empty, the job folder must exist,
	 * designType must not be -1, and both the reference and its ".fai" index must exist. More than
	 * one input forces isMultisample to true. The absolute index path is stored for
	 * getAgtUtilCoomand.
	 */
	public void Validate() throws Exception
	{
		if(this.inputBAMFilePaths.size() > 1)
			this.isMultisample = true;
		//		Basic validation to check if all the fiels are accessible
		for (String filePath : inputBAMFilePaths) {
			if(!BamUtil.checkBAMFile(filePath))
				throw new Exception("File "+ filePath + "is not accessible");
			objLogger.debug("Passed basic validations for Prepare Step.");
		}


		if(samToolsExePath==null || samToolsExePath.isEmpty())
			throw new Exception("Utilities path not set");
		if(!jobFolder.exists())
			throw new Exception("Job folder not found");
		if (designType==-1) {
			throw new Exception("Incorrect design or design type ");
		}
		
		File file = new File(genomeReferencePath);
		if(!file.exists())
			throw new Exception("Genome refrence does not exist ");
		
		// For reference "/ref/genome.fa", the index looked for is "/ref/genome.fa.fai".
		this.genomeReferenceIndexPath = genomeReferencePath+".fai";
		file = new File(genomeReferenceIndexPath);
		if(!file.exists())
			throw new Exception("Genome refrence index does not exist ");
		this.genomeReferenceIndexPath = file.getAbsolutePath();
		
		algoName = PREPROCESSOR;
	}
	
	public File getJobFolder() {
		return jobFolder;
	}
	
	@Override
	public ArrayList<String> getInputBAMFilePath (){
		return this.inputBAMFilePaths;
	}
	@Override
	public ArrayList<String> getOutputBAMFilePath(){
		return this.outputBAMFilePaths;
	}
	
	@Override
	public void setInputBAMFilePath(ArrayList<String> inputBAMFilePath){
		this.inputBAMFilePaths=inputBAMFilePath;
	}
	public String getGenomeReferencePath(){
		return this.genomeReferencePath;
	}
	public void setGenomeReferencePath(String genomeReferencePath){
		this.genomeReferencePath=genomeReferencePath;
	}
	public ArrayList<HashMap<String, String>> getReadGroupInfoMap(){
		return this.readGroupInfoMaps;
	}
	/**
	 * getBamFilePath reads RGID and RGSM from the first map of this list.
	 */
	public void setReadGroupInfoMap(ArrayList<HashMap<String, String>> readGroupInfoMap){
		this.readGroupInfoMaps=readGroupInfoMap;
	}
	
	public HashMap<String, String> getChrMap() {
		return chrMap;
	}

	public void setChrMap(HashMap<String, String> chrMap) {
		this.chrMap = chrMap;
	}

	/**
	 * isSorted overwrites this flag from the state of the first input.
	 */
	public void setNeedSorting(boolean toSort){
		this.toSort=toSort;
	}
	
	public void setSortingPrefix(String prefixString){
		this.sortingSuffix=prefixString;
	}
	
	public String getSortingPrefix(){
		return this.sortingSuffix;
	}
	
	/**
	 * headerTempFilePaths.get(i) is paired with the tracked output at index i in GetPipedCommands.
	 */
	public void setNeedReheader(boolean toReheader, List<String> headerTempFilePaths){
		this.toReheader=toReheader;
		this.headerTempFilePaths = headerTempFilePaths;

	}
	
	public void setNeedIndexing(boolean needIndexing){
		this.toindex=needIndexing;
	}
	
	public void setFixMates(boolean tofixMates){
		this.tofixMates=tofixMates;
	}
	
	public void setRemoveDuplicates(boolean rmdup){
		this.rmdup=rmdup;
	}
	
	public void setSortMem(long sortMem){
		this.sortMem=sortMem;
	}
	
	/**
	 * Probes only the first input, so at least one input is required. When it is sorted, toSort is
	 * cleared, so the sort builders emit no sort command for any input, and the input is appended
	 * to the outputs if missing.
	 */
	public boolean isSorted(){
		if(BamUtil.isBAMSorted(inputBAMFilePaths.get(0))) {
			toSort = false;
			if(!outputBAMFilePaths.contains(inputBAMFilePaths.get(0)))
				outputBAMFilePaths.add(inputBAMFilePaths.get(0));
		} else 
			toSort = true;
	
		return !toSort;
	}
	
	/**
	 * Probes for an index of the first tracked output only. When none is found, toindex is set to
	 * true, which GetIndexCommands needs before it emits anything.
	 */
	public boolean isIndexed(){
		if(BamUtil.checkIfIndexFileIsPresent(this.outputBAMFilePaths.get(0))){
			toindex = false;
		} else toindex = true;
		
		return !toindex;
	}
	
	public boolean isReheadered(){
		return toReheader;
	}
	
	public boolean isDupRemoved(){
		return rmdup;
	}
	
	public String getExePath(){
		return this.samToolsExePath;
	}
	
	public void SetAlgoName(String algoName){
		this.algoName = PREPROCESSOR;
	}

	public void setJobID(String jobID) {
		this.jobID = jobID;
	}

	public String getJobID() {
		return jobID;
	}

	public void setMerge(boolean toMerge) {
		this.toMerge = toMerge;
	}

	public boolean getMerge() {
		return toMerge;
	}

	public String getBedFilepath() {
		return bedFilepath;
	}

	/**
	 * mergedFilePath follows, so getIntersectCommand uses the new bed file.
	 */
	public void setBedFilepath(String bedFilepath) {
		this.bedFilepath = bedFilepath;
		this.mergedFilePath = this.bedFilepath;
	}
	
	/**
	 * Single-file variant. With useCustomPath false it falls back to the per-list builder and
	 * ignores both paths; with AgilentUtilityPath set it builds that tool's commands instead.
	 * Otherwise the first tracked output becomes outputPath, even when no sort command is made.
	 */
	public List<String[]> GetSortCommands (boolean useCustomPath, String inputPath, String outputPath){
		if(!useCustomPath) return GetSortCommands();
		if (this.AgilentUtilityPath != null) return getAgtUtilCoomand();
		String sortCommands[];
		List<String[]> commandList = new ArrayList<String[]>();
		// an existing, non-empty output file is used as the sort input
		if(new File(outputPath).exists() && new File(outputPath).length() != 0)
			inputPath = outputPath;
		// Sorting is skipped when toSort is false or when BamUtil already reports the file as
		// sorted.
		if(toSort && !BamUtil.isBAMSorted(inputPath)) {
			String outputSortTempBamFilePath = getBamFilePath(inputPath, outputPath);
			sortCommands = new String[]{samToolsExePath,SORT,M,Long.toString(sortMem),inputPath,outputSortTempBamFilePath};
			commandList.add(sortCommands);
		}
		if(outputBAMFilePaths != null && !outputBAMFilePaths.isEmpty())
			outputBAMFilePaths.set(0, outputPath);
		else
			outputBAMFilePaths.add(outputPath);
		
		return commandList;
	}
	
	/**
	 * Derives the sort target path, which carries no extension.
	 */
	private String getBamFilePath(String inputPath, String outputPath){
		String outputSortTempBamFilePath;
		// The stem is cut from outputPath at the last '.' of inputPath, so the cut is only right
		// when both paths have their last '.' at the same index, as when the same path is passed
		// twice.
		String outPath = outputPath.substring(0, inputPath.lastIndexOf("."));
		// RGID is taken to start with the RGSM text, and the rest is the sample suffix. With RGSM
		// "P1" and RGID "P1S5", sample is "S5". Without a read group map holding both keys the
		// sample is empty, and RGID must be at least as long as RGSM.
		String sample = "";
		List<HashMap<String, String>> rgMaps = getReadGroupInfoMap();
		if(rgMaps != null && !rgMaps.isEmpty() && rgMaps.get(0).get("RGID") != null && rgMaps.get(0).get("RGSM") != null)
			sample = rgMaps.get(0).get("RGID").substring(rgMaps.get(0).get("RGSM").length());
		// For "/a/s1_Sorted.bam" with sample "S5", the stem "/a/s1_Sorted" is cut back to "/a/s1"
		// and the suffix gives "/a/s1_Sorted". Because "/a/s1" lacks "S5", the result is
		// "/a/s1_SortedS5". An empty sample is contained in every stem, so nothing is added.
		if(outPath.contains(this.sortingSuffix)) //sortingSuffix = "_Sorted"
			outPath = outPath.substring(0, outPath.indexOf(this.sortingSuffix));
		outputSortTempBamFilePath = outPath + this.sortingSuffix;
		if(!outPath.contains(sample))//RGID - <RGSM><RGID=S5> i.e RGSM+RGID
			outputSortTempBamFilePath = outputSortTempBamFilePath  + sample;
		return outputSortTempBamFilePath;
	}
	
	/**
	 * Per-list variant. For each input it reads the tracked output at that index, or the input
	 * when none is tracked, adds a sort command if one is needed, and records the result.
	 */
	public List<String[]> GetSortCommands ()
	{
		if (this.AgilentUtilityPath != null) return getAgtUtilCoomand();
		String sortCommands[];
		List<String[]> commandList = new ArrayList<String[]>();
		String inputPath;
		String outputPath;
		// Each iteration reads and overwrites the tracked output at its own index.
		for (int i = 0; i < inputBAMFilePaths.size(); i++) {
			inputPath = inputBAMFilePaths.get(i);
			if(outputBAMFilePaths != null && outputBAMFilePaths.size() > i)
				inputPath = outputBAMFilePaths.get(i);
			outputPath = inputPath;
			
			if(toSort && !BamUtil.isBAMSorted(inputPath)) {
				String outputSortTempBamFilePath = getBamFilePath(inputPath, inputPath);
				// samtools sort gets the target without an extension, while the tracked path adds
				// ".bam"; the target "/a/s1_Sorted" is recorded as "/a/s1_Sorted.bam".
				outputPath= outputSortTempBamFilePath + ".bam";
				sortCommands = new String[]{samToolsExePath,SORT,M,Long.toString(sortMem),inputPath,outputSortTempBamFilePath};
				commandList.add(sortCommands);
			}

			if(outputBAMFilePaths != null && outputBAMFilePaths.size() > i)
				outputBAMFilePaths.set(i, outputPath);
			else
				outputBAMFilePaths.add(outputPath);
		}
		
		return commandList;
	}
	
	/**
	 * Builds the array without changing any state, and prints it to standard output.
	 */
	public String[] GetReHeaderCommands(String samFilePath, String headerFilePath, String bamFilePath)
	{
		String commandsWithArgs[];
		commandsWithArgs = new String[]{this.samToolsExePath, "samtools", REHEADER, samFilePath, headerFilePath, ">", bamFilePath};
		System.out.println("GetReHeaderCommands "+Arrays.toString(commandsWithArgs));
		return commandsWithArgs;
	}

	/**
	 * Returns null, not an empty list, when no region file is set, the file is missing, or
	 * intersection is already marked done, so callers must check for null. Inputs come from
	 * inputBAMFilePaths rather than from the tracked outputs. Each result is recorded as
	 * "<stem>_intersected.bam", so "/a/s1.bam" gives "/a/s1_intersected.bam", and intersectFile
	 * ends up holding the last one.
	 */
	public List<String[]> getIntersectCommand(){
		if(this.mergedFilePath == null || this.mergedFilePath.isEmpty() || !new File(this.mergedFilePath).exists() || this.isIntersected) return null;
		List<String[]> commandList = new ArrayList<String[]>();
		String inputPath;
		String outputPath;
		for (int i = 0; i < inputBAMFilePaths.size(); i++) {
			inputPath = inputBAMFilePaths.get(i);
			outputPath = inputBAMFilePaths.get(i);
			if(!this.isIntersected){
				String intersectFilePrefix = 
							inputBAMFilePaths.get(i).substring(0, inputBAMFilePaths.get(i).lastIndexOf("."))+this.intersect_suffix;
				this.intersectFile = intersectFilePrefix + ".bam";
				outputPath = this.intersectFile;
			    String intersectCommand[]= new String[]{samToolsExePath,VIEW, "-b","-L", 
			    					this.mergedFilePath, inputPath};
			    commandList.add(intersectCommand);
			}
			// The path at the same index is replaced, or appended when there is none yet.
			if(this.outputBAMFilePaths.size() > i)
				this.outputBAMFilePaths.set(i, outputPath);
			else
				this.outputBAMFilePaths.add(outputPath);
		}
		return commandList;
	}
	
	/**
	 * Tracks paths the same way as GetSortCommands(), but runs the AgilentUtilityPath tool with
	 * the preprocess subcommand. It passes the reference index path set by Validate, and an output
	 * that already ends in ".bam".
	 */
	private List<String[]> getAgtUtilCoomand(){
		List<String[]> commandList = new ArrayList<String[]>();
		String inputPath;
		String outputPath;
		for (int i = 0; i < inputBAMFilePaths.size(); i++) {
			inputPath = inputBAMFilePaths.get(i);
			if(outputBAMFilePaths != null && outputBAMFilePaths.size() > i)
				inputPath = outputBAMFilePaths.get(i);
			outputPath = inputPath;
			if(toSort && !BamUtil.isBAMSorted(inputPath)) {
				String outputSortTempBamFilePath = getBamFilePath(inputPath, inputPath);
				outputPath= outputSortTempBamFilePath + ".bam";
				String sortCommands[] = new String[]{this.AgilentUtilityPath,PREPOCESS, Input,inputPath,REFIDX,
						this.genomeReferenceIndexPath,OUT,outputPath};
				commandList.add(sortCommands);
			}

			if(outputBAMFilePaths != null && outputBAMFilePaths.size() > i)
				outputBAMFilePaths.set(i, outputPath);
			else
				outputBAMFilePaths.add(outputPath);
		}
		return commandList;
	}
	/**
	 * Only logs when the tracked outputs and the inputs differ in count, then indexes whatever is
	 * tracked. A command is added for an output only when toindex is set and no index exists; the
	 * outputs are not changed.
	 */
	public List<String[]> GetIndexCommands ()
	{
		List<String[]> commandList = new ArrayList<String[]>();
		
		if(this.outputBAMFilePaths == null || this.outputBAMFilePaths.isEmpty() || 
				this.outputBAMFilePaths.size() != inputBAMFilePaths.size())
			objLogger.error("GetIndexCommands failed. Need to call getSortCommands before this");
		
		String outputPath;
		for (int i = 0; i < this.outputBAMFilePaths.size(); i++) {
			outputPath = this.outputBAMFilePaths.get(i);
			if(toindex && !BamUtil.checkIfIndexFileIsPresent(outputPath)){
		    	String indexCommands [] = new String[]{samToolsExePath, INDEX, outputPath};
				commandList.add(indexCommands);
			}
		}
		
		return commandList;
	}
	
	/**
	 * An output whose path contains "processed" anywhere is skipped and becomes processedFile as
	 * it is; otherwise processedFile is "<stem>_processed.bam". Only the value from the last
	 * output survives, and the tracked outputs are not changed.
	 */
	public List<String[]> GetMDCommands()
	{
		List<String[]> commandList = new ArrayList<String[]>();
		String outputPath;
		
		if(this.outputBAMFilePaths == null || this.outputBAMFilePaths.isEmpty() || 
				this.outputBAMFilePaths.size() != inputBAMFilePaths.size())
			objLogger.error("GetMDCommands failed. Need to call getSortCommands before this");
		
		for (int i = 0; i < outputBAMFilePaths.size(); i++) {
			outputPath = outputBAMFilePaths.get(i);
			if(outputPath.indexOf("processed") == -1){ // skip MD calc if already performed
				processedFile = outputPath.substring(0,outputPath.lastIndexOf(".")) + this.processedSuffix + ".bam";
				String commandsWithArgs[] = new String[]{this.samToolsExePath, "calmd", "-A", "-r", 
						"-b",  outputPath, this.genomeReferencePath};
				commandList.add(commandsWithArgs);
			} else processedFile = outputPath;
		}
		
		return commandList;
	}
	
	/**
	 * Returns one command list per tracked output, in run order, and advances every tracked path.
	 * Reheader alone gives merge -rh writing "<stem>_reHeader.bam". Reheader together with rmdup
	 * and/or fixmate gives merge followed by those steps. Rmdup with fixmate gives rmdup then
	 * fixmate. Rmdup or fixmate alone reads the output and writes "<stem>_processed.bam". With no
	 * flag set, the list is empty but the path still advances.
	 */
	public List<List<String[]>> GetPipedCommands ()
	{
		List<List<String[]>> commandList = new ArrayList<List<String[]>>();
		String outputPath;
		String processedPath;
		
		if(this.outputBAMFilePaths == null || this.outputBAMFilePaths.isEmpty() || 
				this.outputBAMFilePaths.size() != inputBAMFilePaths.size())
			objLogger.error("GetPipedCommands failed. Need to call getSortCommands before this");
		
		// Reheadering needs exactly one header file per output; otherwise it is turned off, for
		// this call and for later ones.
		if(this.headerTempFilePaths == null || this.headerTempFilePaths.isEmpty() || 
				this.headerTempFilePaths.size() != this.outputBAMFilePaths.size())
			this.toReheader = false;
		
		// Design type 0 turns duplicate removal off for good.
		if(this.designType == 0)
			this.rmdup = false;
		if(isMultisample) {}
		for (int i = 0; i < this.outputBAMFilePaths.size(); i++) {
			List<String[]> pipedCommands = new ArrayList<String[]>();
			outputPath = this.outputBAMFilePaths.get(i);
			// The cut is at the last '.', so only the extension is replaced. For "/a/s1.bam" the
			// result is "/a/s1_processed.bam".
			processedPath = outputPath.substring(0,outputPath.lastIndexOf(".")) + this.processedSuffix + ".bam";
			// Used when fixmate is the last step in a chain; it writes to the processed path.
			String[] fixmate = {this.samToolsExePath, FIXMATE, processedPath}; 
			if(this.toReheader)
			{
				if(!this.rmdup && !this.tofixMates)
				{
					// Only this branch replaces the processed path, so its result ends in
					// "_reHeader" rather than "_processed".
					processedPath = outputPath.substring(0,outputPath.lastIndexOf(".")) + this._reheaderSuffix + ".bam";
					String[] mergeExt = {this.samToolsExePath, MERGE,RH,headerTempFilePaths.get(i), outputPath, processedPath};
					pipedCommands.add(mergeExt);
				}
				else
				{
					
					String[] mergeExt = {this.samToolsExePath, MERGE,RH,headerTempFilePaths.get(i), outputPath};
					if(this.rmdup && !this.tofixMates)
					{
						String[] rmdupExt = {this.samToolsExePath, RMDUP2, processedPath};
						pipedCommands.add(mergeExt);
						pipedCommands.add(rmdupExt);
					}
					else if(!this.rmdup)
					{
						pipedCommands.add(mergeExt);
						pipedCommands.add(fixmate);
					}
					else
					{
						String[] rmdupExt = {this.samToolsExePath, RMDUP2};
						pipedCommands.add(mergeExt);
						pipedCommands.add(rmdupExt);
						pipedCommands.add(fixmate);
					}
				}
			}
			else if(this.rmdup)
			{
				if(this.tofixMates)
				{
					String[] rmdupExt = {this.samToolsExePath, RMDUP2, outputPath};
					pipedCommands.add(rmdupExt);
					pipedCommands.add(fixmate);
				}
				else
				{
					String[] rmdupExt = {this.samToolsExePath, RMDUP2, outputPath, processedPath};
					pipedCommands.add(rmdupExt);
				}
			}
			else if(this.tofixMates)
			{
				String[] fixmateExt = {this.samToolsExePath, FIXMATE, outputPath, processedPath};
				pipedCommands.add(fixmateExt);
			}
			// Set even when the command list is empty, so later steps expect the processed path.
			outputBAMFilePaths.set(i, processedPath);
			commandList.add(pipedCommands);
		}
		// toReheader is cleared once every output has been reheadered in this call.
		this.toReheader = false;
		
		return commandList;
	}

	@Override
	public String getProcessedFile() {
		return processedFile;
	}

	public void setProcessedFile(String processedFile) {
		this.processedFile = processedFile;
	}

	public String getAgilentUtilityPath() {
		return AgilentUtilityPath;
	}

	public void setAgilentUtilityPath(String agilentUtilityPath) {
		AgilentUtilityPath = agilentUtilityPath;
	}
	/**
	 * Splits on '|'. StringTokenizer skips empty pieces, so "a||b" gives [a, b], and null gives an
	 * empty list. A non-null string must hold at least one character other than '|', because the
	 * first nextToken runs before any hasMoreTokens check.
	 */
	public static ArrayList<String> convertStringToList(String str) {
		ArrayList<String> ret = new ArrayList<String>();
		if (str != null) {
			StringTokenizer tok = new StringTokenizer(str, "|");
			do {
				ret.add(tok.nextToken());
			} while (tok.hasMoreTokens());
		}
		return ret;
	}

	/**
	 * Writes entries as "key:value" joined by ',' in the map's iteration order, with the trailing
	 * comma dropped; a null or empty map gives an empty string.
	 */
	public static String convertMapToString(Map maps) {
		StringBuffer buff = new StringBuffer();
		if (maps != null && !maps.isEmpty()) {
			for (Map.Entry entry : (Set<Map.Entry>) maps.entrySet()) {
				buff.append(entry.getKey() + ":" + entry.getValue() + ",");
			}

		}
		String str = buff.toString();
		if (str.endsWith(",")) {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}

	/**
	 * Reverses convertMapToString for non-null input: "RGID:P1S5,RGPL" gives RGID mapped to P1S5
	 * and RGPL mapped to an empty string. Text after a second ':' is dropped, and a repeated key
	 * keeps its last value.
	 */
	public static HashMap<String, String> convertStringToMap(String str) {
		HashMap<String, String> ret = new HashMap<String, String>();
		Map.Entry<String, String> entry = null;
		if (!str.isEmpty()) {
			StringTokenizer tok = new StringTokenizer(str, ",");
			StringTokenizer stok = null;

			String strDelim = null;
			while (tok.hasMoreTokens()) {
				strDelim = tok.nextToken();
				stok = new StringTokenizer(strDelim, ":");
				ret.put(stok.nextToken(), (stok.hasMoreTokens()) ? stok
						.nextToken() : "");
			}
		}
		return ret;
	}

	public String getMergedFilePath() {
		return mergedFilePath;
	}

	public void setMergedFilePath(String mergedFilePath) {
		this.mergedFilePath = mergedFilePath;
	}

	public HashMap<String, List<Interval>> getChrIntervals() {
		return chrIntervals;
	}

	public void setChrIntervals(HashMap<String, List<Interval>> chrIntervals) {
		this.chrIntervals = chrIntervals;
	}

	public boolean isIntersected() {
		return isIntersected;
	}

	/**
	 * Setting this to true makes getIntersectCommand return null.
	 */
	public void setIntersected(boolean isIntersected) {
		this.isIntersected = isIntersected;
	}

	public String getIntersectFile() {
		return intersectFile;
	}

	public void setIntersectFile(String intersectFile) {
		this.intersectFile = intersectFile;
	}

	public boolean isBam() {
		return isBam;
	}

	public void setBam(boolean isBam) {
		this.isBam = isBam;
	}
}
