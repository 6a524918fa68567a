package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.utility.BamUtil;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.variants.Algorithms.params.Categories;
import com.telvizo.variants.Algorithms.params.IParams;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * a class to perform a priori sureCall categorization.
 * it uses pre-determined rules to classify variant calls based on
 * no other resources than the content of the call itself.
 * 
 * the rules are created by SureCallRulesFactory from the specified Categories;
 * each rule is evaluated on each call and, in the non-weighted mode, the call
 * is tagged with the index of the best scoring rule as its "Category" INFO field.
 * 
 * It is thus possible to change the set of rules and to give different weights
 * to their importance in the decision making process.
 * 
 * format of the vcf INFO header is " ID = object, Number = cardinality(i.e number), 
 * Type="type" where type can be 
 *  integer 
 *  Float 
 *  String/Character
 *  Flag
 *
 * TODO: revise
 */
public class APrioriCategorizer implements Algorithm{

	//set this; this will determine whether the weighted ensemble is used.
	public boolean useWeighted = true;
	public Categories classes=null;
	private static Logger objLogger = Logger.getLogger(APrioriCategorizer.class.getName());
	
	private List<VcfEntry> entries=null;
	private String vcfHeader=null;
	private String vcfFilePath=null;
	
	//constructor should indicate which categories to use. 
	//TODO: make categories loadable from file, DB or service -> JSON, text

	public APrioriCategorizer(Categories categories, boolean useWeighted,String vcfFilePath){
		this.classes = categories;
		this.useWeighted = useWeighted;
		this.vcfFilePath = vcfFilePath;	
	}
	
	/** construct from already loaded entries
	 * @param categories
	 * @param useWeighted
	 * @param entries
	 * @param vcfHeader
	 */
	public APrioriCategorizer(Categories categories, boolean useWeighted, List<VcfEntry> entries,String vcfHeader){
		this.classes = categories;
		this.useWeighted = useWeighted;
		this.entries = entries;
		this.vcfHeader = vcfHeader;
	}
	public boolean PreProcess(){
		boolean valid = false;
		if (classes==null || classes.getCategories()==null || classes.getCategories().isEmpty() ){
			ConsoleWriter.writeToFile(true, Messages.getMessage(150981));
			return valid;
		}
		// Either loaded entries or a readable VCF path must be present; a non-empty entries list
		// wins and the file is then never read.
		if ( (entries==null || entries.isEmpty()) && ( vcfFilePath==null || !BamUtil.checkFile( vcfFilePath ) ) ) {
			objLogger.error("Need to supply an accessible vcf file or vcf entries", new Throwable() );
			ConsoleWriter.writeToFile(true, Messages.getMessage(150982));
			return valid;
		}
		if ( entries==null || entries.isEmpty()) {
			if( vcfFilePath==null || !BamUtil.checkFile( vcfFilePath ) 	) {
				objLogger.error("Need to provide either entries or valid VCF file path", 
					new Exception("Need to provide either entries or valid VCF file path"));
				ConsoleWriter.writeToFile(true, Messages.getMessage(150982));
				return valid;
			}
			// The header is taken from the same iterator as the entries, so a file-loaded run
			// always carries its own header rather than one set earlier.
			final VcfFileIterator vcfIt = new VcfFileIterator(vcfFilePath );
			entries = vcfIt.load();
			vcfHeader = vcfIt.getHeader();
		}
		// A file that loads but holds no records is still rejected here, so Process only runs on
		// at least one entry.
		if (entries==null || entries.isEmpty() ) {
			objLogger.error("No mutations found", new Throwable() );;
			ConsoleWriter.writeToFile(true, Messages.getMessage(150982));
			return valid;
		}
		
		valid = true;
		
		return valid;
	}
	
	/** perform the a priori categorization on the provided list of vcfEntries.
	 * this functionality can be executed in 2 flavors: weighted (where the entire rule set is used to
	 * determine the category a call belongs to) or not weighted (where the rule returning the highest
	 * score determines the category).
	 * 
	 *  in the non-weighted mode the index of the selected category is pushed back
	 *  to the call as the "Category" INFO field.
	 * @return true
	 * 
	 * TODO: address how category info is expressed (just pushing the indexes of the category
	 * is a bit non-informative and may lead to inconsistency when category names are refactored...).
	 * on balance, JSON encoding might be the most flexible approach to capture this in the call!
	 * 
	 * TODO: need to remove the linearly numbered categories from Categories classes...
	 */

	public boolean Process() throws Exception{
	    // When PreProcess fails nothing is scored or tagged, yet true is still returned below, so
	    // callers cannot tell a skipped run from a finished one by the result.
	    if ( PreProcess() ) {
			/**
			 * do the scoring for each variant, then place it per the 
			 * category determined as max      
			 */
			final SureCallRulesFactory rulesFactory   = new SureCallRulesFactory( classes );
			// Rule index and name index line up, so a rule's position in this array is the number
			// written to the Category field.
			SureCallDecisionRule[] rules  = rulesFactory.createRules();
			String[] ruleNames   = rulesFactory.getNames();
			for(VcfEntry v: entries){
				
				//evaluate each rule on the call
				float[] categoryScores= new float[rules.length];
				for(int ruleNum = 0; ruleNum< rules.length; ruleNum++){
					try{
						categoryScores[ruleNum] = rules[ruleNum].evaluate(v);
					}
					catch(Exception e){//it is possible the rule evaluation throws an exception,
						//in that case for this specific rule, the category score is left at 0
					}
				}
				//if not weighted, then the announced category will be the category with the highest score
				//this may give contradictory results
				if(!useWeighted){
					// Starting at 0 means only non-negative scores can win; a call whose rules all
					// score negative gets no winner.
					float maxval = 0f;
					int valindex = -1;
					for(int index = 0; index< categoryScores.length; index++){
						// Using >= lets a later rule win a tie, e.g. scores {0.5, 0.5} give index
						// 1, and scores {0, 0} give index 1 as well.
						if(categoryScores[index] >= maxval ) {
							// In Java 0f != -0f is false, so this test never skips a zero score;
							// zero scores still compete through the >= above.
							if(categoryScores[index] != -0f){
								maxval = categoryScores[index];
								valindex = index;
							}
						}
					}
					// valindex stays -1 only when every score is negative or NaN, since NaN fails
					// >=.
					if(valindex != -1){//there was a max score
						v.addInfo( "Category", valindex+"" );  
					} 
					else{//could not evaluate (all 0 or broken calculations) TODO: ascertain
						//force the last Category as the default.
						v.addInfo("Category", (ruleNames.length-1)+"" );
					}
				}
			}	
		}	
		
		return true;

	}
	
	/**
	 * the custom writelist function, writing the header as well
	 */
	//TODO: fix!
	public void annotate(String filename, List<VcfEntry> l) throws IOException{
		
		// The writer is closed only after the loop; an exception while writing leaves it open.
		BufferedWriter output = new BufferedWriter(new FileWriter(filename));	
		int i = 0, tot = 0;
		boolean firstVariant = true;
		
			for(VcfEntry e: l){
				// Output VCF header
				if( firstVariant) {
					VcfFileIterator vcfIt = e.getVcfFileIterator();
					// The Category INFO line is added before the header text is read, so it
					// appears in the written header.
					addHeader(vcfIt);
					output.write( vcfIt.getHeader() );
					output.write("\n");
					firstVariant = false;
				}
				output.write(e + "\n");
				++tot;
			}
			output.close();
	}
	
	/**
	 * adds the Category INFO header line
	 * @param vcfIt
	 */
	protected void addHeader( VcfFileIterator vcfIt) {

		// Add INFO
		vcfIt.addHeader( "##INFO=<ID=Category,Number=A,Type=String,Description=\"Category\">" );


	}
	
	public static void main(String[] args) {
	}
	public boolean isUseWeighted() {
		return useWeighted;
	}

	public void setUseWeighted(boolean useWeighted) {
		this.useWeighted = useWeighted;
	}

	public List<VcfEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<VcfEntry> entries) {
		this.entries = entries;
	}

	public String getVcfHeader() {
		return vcfHeader;
	}
	public void setVcfHeader(String vcfHeader) {
		this.vcfHeader = vcfHeader;
	}
	public String getVcfFilePath() {
		return vcfFilePath;
	}

	public void setVcfFilePath(String vcfFilePath) {
		this.vcfFilePath = vcfFilePath;
	}

	@Override
	public Object GetOutPut() {
		//TODO: what need to go here
		return null;
	}

	public String[] getExplanations() {
		return null;
	}
	@Override
	public String getAlgoName() {
		return "APrioriCategorizer";
	}

	@Override
	public HashMap<? extends Object, ? extends Object> getOutputInfo() {
		//TODO: what need to go here
		return null;
	}

	@Override
	public IParams getParameters() {
		//TODO: what need to go here
		return null;
	}

	@Override
	public void setParameters(IParams params) throws Exception {
		//TODO: what need to go here
	}
	
}
