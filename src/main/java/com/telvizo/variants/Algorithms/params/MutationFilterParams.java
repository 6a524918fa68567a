/*
 * Holds the settings for one VCF filtering run: the VCF path, an optional output path and a
 * multimap from a joining keyword to filter conditions. Conditions come from a text file, from
 * parallel key and condition lists, or as a ready map, and only the first two routes check that
 * exactly one key equals "start" in any case. GetCommands then flattens the stored conditions into
 * a single token array: an opening quote, the start condition in parentheses, then each other key
 * followed by its condition. getConditionForKey is the lookup GetCommands uses to read each key's
 * conditions back.
 */
package com.telvizo.variants.Algorithms.params;

import com.telvizo.genepanel.utility.BamUtil;
import com.telvizo.variants.Algorithms.Parameters;
import com.telvizo.variants.common.MultiHashMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class MutationFilterParams extends Parameters {

	
	
	
	private static Logger objLogger = Logger.getLogger(MutationFilterParams.class.getName());
	private static final long serialVersionUID = 4617665207048582145L;
	private String vcfToFilter = null;
	/**
	 * Keys are joining words such as "start"; several conditions can share a key, which is why
	 * lookups return a collection.
	 */
	private MultiHashMap<String, FilterCondition> filter = new MultiHashMap<String, FilterCondition>();
	/**
	 * Stays -1 unless the file constructor counts conditions or setConditionForKey recounts keys.
	 */
	private int  numCondition = -1;
	private boolean generateOutput = false;
	private String outPutFileName = null;
	
	
	
	
	public MutationFilterParams(String vcfToFilter, String filePath,boolean generateOutput,String outPutFileName) throws IOException {
		this.vcfToFilter = vcfToFilter;
		this.generateOutput = generateOutput;
		if (this.generateOutput) {

			// When output is requested the name must be non-empty and pass BamUtil.checkFile,
			// otherwise an IOException is thrown; when output is not requested the name is ignored
			// and outPutFileName stays null.
			if (outPutFileName == null || outPutFileName.isEmpty() || !BamUtil.checkFile(outPutFileName) ) {

				throw new IOException("Need to specify an outputVCF if it is to be written: file doesnt exist or is not accessible ");
			}

		}

		if (this.generateOutput) {
			this.outPutFileName = outPutFileName;
		}
		
		// first line holds the algorithm name, every further line is "key,cond;cond..." with ':'-separated condition fields
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		// algoName is inherited from Parameters; on an empty file readLine gives null, the loop
		// never runs and the empty-keys check below throws.
		this.algoName = reader.readLine();
		String line = null;
		
		List<String> keys = new ArrayList<String>();
		List<FilterCondition> conditions = new ArrayList<FilterCondition>();
		
		String[] fields = null;
		String[] subFields = null;
		FilterCondition condition = null;
		
		// A line such as "and,QUAL:>:30" yields key "and" and one condition. A line with two
		// ';'-separated conditions adds its key once for each condition.
		while ((line = reader.readLine()) != null) {
			fields = line.split(",");
			// "and," splits to one field and "and,A:>:1,2" to three, so both are rejected; only
			// lines with exactly one comma pass.
			if (fields.length != 2) {
				throw new IOException("invalid line :" + line);
			}
			String key = fields[0];
			fields = fields[1].split(";");
			for (String s : fields) {
			  keys.add(key);
			  subFields = s.split(":");	
			  condition = new FilterCondition(subFields);
			  conditions.add(condition);
			}	
		}
		
		if (keys.isEmpty() || conditions.isEmpty()) {
			MutationFilterParams.objLogger.error("no conditions passed or invalid conditions",
					new IllegalArgumentException("no conditions passed or invalid conditions"));
			throw new IllegalArgumentException("no conditions passed or invalid conditions");
		}

		if (keys.size() != conditions.size()) {
			MutationFilterParams.objLogger.error(" invalid conditions : operators and conditiosn dont match",
					new IllegalArgumentException(" invalid conditions : operators and conditiosn dont match"));
			throw new IllegalArgumentException(" invalid conditions : operators and conditiosn dont match");
		}

		
		int numStart = 0;
		
		// Matching ignores case, so "start" on one line and "START" on another count as two; so
		// does one "start" line with two ';'-separated conditions, because its key is added once
		// per condition.
		for (String key : keys) {
			
			if (key.equalsIgnoreCase("start"))
				numStart++;
		}
		
		if (numStart == 0) {
			MutationFilterParams.objLogger.error(" invalid conditions : first condition not specified ",
					new IllegalArgumentException(" invalid conditions : first condition not specified "));
			throw new IllegalArgumentException(" invalid conditions : first condition not specified ");
		} else if (numStart != 1) {
			MutationFilterParams.objLogger.error(" invalid conditions : multiple conditions specified as first",
					new IllegalArgumentException(" invalid conditions : multiple conditions specified as first"));
			throw new IllegalArgumentException(" invalid conditions : multiple conditions specified as first");
		}
		
		// Counts conditions, not keys: "start,A:>:1" plus "and,B:<:2;C:=:3" gives 3.
		this.numCondition = conditions.size();
		for(int i = 0 ; i < keys.size() ; i++) {
			this.filter.put(keys.get(i), conditions.get(i));
		}
		
		reader.close();
	}
	
	/**
	 * Leaves the filter empty and numCondition at -1; conditions must be supplied later through
	 * setFilter or setConditionForKey.
	 */
	public MutationFilterParams(String vcfToFilter, boolean generateOutput,String outPutFileName) throws IOException {
		this.vcfToFilter = vcfToFilter;
		this.generateOutput = generateOutput;
		if (this.generateOutput) {

			if (outPutFileName == null || outPutFileName.isEmpty() || !BamUtil.checkFile(outPutFileName) ) {

				throw new IOException("Need to specify an outputVCF if it is to be written: file doesnt exist or is not accessible ");
			}

		}

		if (this.generateOutput) {
			this.outPutFileName = outPutFileName;
		}
	}
	
	/**
	 * Takes the map as given with no start-key check; output stays off and numCondition stays -1.
	 */
	public MutationFilterParams(String vcfToFilter, MultiHashMap<String, FilterCondition> map) {
		this.vcfToFilter = vcfToFilter;
		this.filter = map;
	}
	
	/**
	 * Runs the same empty, size and single-start checks as the file constructor but leaves
	 * numCondition at -1.
	 */
	public MutationFilterParams(String vcfToFilter, List<String> keys, List<FilterCondition> conditions) {
		
		this.vcfToFilter = vcfToFilter;
		
		if (keys.isEmpty() || conditions.isEmpty()) {
			MutationFilterParams.objLogger.error("no conditions passed or invalid conditions",
					new IllegalArgumentException("no conditions passed or invalid conditions"));
			throw new IllegalArgumentException("no conditions passed or invalid conditions");
		}

		if (keys.size() != conditions.size()) {
			MutationFilterParams.objLogger.error(" invalid conditions : operators and conditiosn dont match",
					new IllegalArgumentException(" invalid conditions : operators and conditiosn dont match"));
			throw new IllegalArgumentException(" invalid conditions : operators and conditiosn dont match");
		}

		
		int numStart = 0;
		
		for (String key : keys) {
			
			if (key.equalsIgnoreCase("start"))
				numStart++;
		}
		
		if (numStart == 0) {
			MutationFilterParams.objLogger.error(" invalid conditions : first condition not specified ",
					new IllegalArgumentException(" invalid conditions : first condition not specified "));
			throw new IllegalArgumentException(" invalid conditions : first condition not specified ");
		} else if (numStart != 1) {
			MutationFilterParams.objLogger.error(" invalid conditions : multiple conditions specified as first",
					new IllegalArgumentException(" invalid conditions : multiple conditions specified as first"));
			throw new IllegalArgumentException(" invalid conditions : multiple conditions specified as first");
		}
		
		
		// Keys and conditions are paired by position, so keys.get(i) labels conditions.get(i).
		for(int i = 0 ; i < keys.size() ; i++) {
			this.filter.put(keys.get(i), conditions.get(i));
		}
	}
	
	@Override
	public List<String[]> GetCommands() {
		
		List<String[]> commands = new ArrayList<String[]>();
		List<String> list = new ArrayList<String>();
		FilterCondition condition = null;
		list.add(" \"");
		// Looked up with the stored key matching "start" in any case, as validation accepted.
		String startKey = "start";
		for (String key : this.filter.keySet()) {
			if (key.equalsIgnoreCase("start"))
				startKey = key;
		}
		// Only the first start condition is emitted; the validating constructors guarantee there
		// is just one.
		condition = this.getConditionForKey(startKey).get(0);
		list.add("(");
		if (condition.function != null) {
			list.add(condition.function + "(");
			list.add(condition.field);
			list.add(")");
		} else {
			list.add(condition.field);
		}
		
		list.add(condition.operator);
		list.add(condition.value);
		list.add(")");
		
		
		for (String key : this.filter.keySet()) {
			
			// This skip ignores case, so a "Start" key emitted above is not emitted again.
			if (key.equalsIgnoreCase("start"))
				continue;
			
			for (FilterCondition cond : this.getConditionForKey(key)) {
				
				list.add(key);
				
				list.add("(");
				if (cond.function != null) {
					list.add(cond.function + "(");
					list.add(cond.field);
					list.add(")");
				} else {
					list.add(cond.field);
				}
				
				list.add(cond.operator);
				list.add(cond.value);
				list.add(")");
			}
		}
		
		commands.add(list.toArray(new String[0]));
		return commands;
	}
	 
	public static void main(String[] args) {
		
	}

    
	
	public int getNumCondition() {
		return numCondition;
	}

	public void setNumCondition(int numCondition) {
		this.numCondition = numCondition;
	}

    public String getVcfToFilter() {
		return vcfToFilter;
	}

	public void setVcfToFilter(String vcfToFilter) {
		this.vcfToFilter = vcfToFilter;
	}

	public MultiHashMap<String, FilterCondition> getFilter() {
		return filter;
	}

	public void setFilter(MultiHashMap<String, FilterCondition> filter) {
		this.filter = filter;
	}

	@Override
	public String getInputFiles() {
		return this.vcfToFilter;
	}

	
	
	@Override
	public String getOutputFiles() {
		
		return this.outPutFileName;
		
	}
	
	/**
	 * A collection that is not a List is copied into a new ArrayList so callers can index it, as
	 * GetCommands does with get(0); a List is returned without copying.
	 */
	public List<FilterCondition> getConditionForKey(String key) {
		
		List<FilterCondition> list = null;
		Collection<FilterCondition> values = this.filter.getCollection(key);

		if (values instanceof List) {
			list = (List<FilterCondition>)values;
		} else {
			list = new ArrayList<FilterCondition>(values);
		}
		
		return list;
	}
	
	public void setConditionForKey(String key, FilterCondition condition) {
		
		this.filter.put(key, condition);
		// After adding, the count becomes the number of distinct keys, so two conditions under
		// "and" count once.
		this.numCondition = this.filter.keySet().size();
		
	}

	public boolean isGenerateOutput() {
		return generateOutput;
	}

	public void setGenerateOutput(boolean generateOutput) {
		this.generateOutput = generateOutput;
	} 
	
}
