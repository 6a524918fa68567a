/*
 * Builds external command lines for variant calling over a list of regions. Each builder first
 * writes the regions as a four-column BED file (sequence, start, end, name) in a temp directory,
 * then returns argument arrays that point at that file. processPaths turns Windows paths into
 * cygwin form for the bash-based variant, and getArgsforInput applies it to every argument.
 */
package com.telvizo.variants.Algorithms.snppet;

import htsjdk.samtools.util.Interval;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SnippetUtils {
	
	/*
	 * Converts each argument path to its cygwin form.
	 */
	
	
	public static String[] getArgsforInput(String[] args) throws Exception{
		
		String[] newArgs=new String[args.length];
		
		for (int i=0;i<args.length;i++){
			newArgs[i]=processPaths(args[i]);
		}
		
		return newArgs;
	}
	
	/**
	 * A drive path is split at the colon, so "D:\data\a.bam" becomes "/cygdrive/d" plus
	 * "/data/a.bam". More than one colon, or nothing after the colon, raises an exception that the
	 * empty catch swallows, so the path falls through to plain backslash-to-slash replacement.
	 */
	public static String processPaths(String filePath) throws Exception{
		
		//DOS
		try{
		
		// Matches a backslash followed by a colon, as in the string getSamtoolsExe returns; the
		// split itself is on the colon alone.
		if (filePath.indexOf("\\:")!= -1) { //Special char in window
			String[] paths=filePath.split("\\:");
			if (paths.length>2) {
				throw new Exception("invalid Path");
			}
			else{
				paths[0]=paths[0].replace("\\","" );
				String tmp="/cygdrive/"+paths[0].toLowerCase();
				paths[1]=paths[1].replace("\\","/");
				tmp = tmp + paths[1];
				return tmp;
			}
		}
		else if (filePath.indexOf(":")!= -1) { //DOS
			String[] paths=filePath.split(":");
			if (paths.length>2) {
				throw new Exception("invalid Path");
			}
			else{
				paths[0]=paths[0].replace("\\","" );
				String tmp="/cygdrive/"+paths[0].toLowerCase();
				paths[1]=paths[1].replace("\\","/");
				tmp = tmp + paths[1];
				return tmp;
			}
		}
		}
		catch (Exception e) {}
		//unix
		filePath=filePath.replace("\\\\", "//").replace("\\", "/");
		return filePath;
	}

	
	public static void main(String[] args) {

	}
	
	
	public static String[] getTransform(String tmpdirPath,String inputBam,String inputRef, List<Interval> snippetRegion, String bedFile){
		String[] commandLine=null;
		
		String samtoolsExe = null;
		String tmpDir = null;
		
		// Any failure here, including the BED write, is printed and leaves commandLine null.
		try{
		samtoolsExe=getSamtoolsExe();
		samtoolsExe = processPaths(samtoolsExe);
		tmpDir = processPaths(tmpdirPath);
		tmpdirPath=tmpDir+"/"+bedFile;
		bedFile=tmpDir+"/"+bedFile+".out";
		//create a bedfile.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(tmpdirPath))) {
			Iterator<Interval> it = snippetRegion.iterator();
			while (it.hasNext()) {
				Interval interval =it.next();
				bw.write(interval.getSequence()+"\t"+interval.getStart()+"\t"+interval.getEnd()+"\t"+interval.getName()+"\n" );
			}
		}
		// Runs through cygwin bash -c, and the output path is the BED path with ".out" appended.
		commandLine  = new String []{
				"C:\\cygwin\\bin\\bash.exe","-c","\"",
				samtoolsExe,
				"-b", inputBam,
				"-f", inputRef,
				"--bonf auto-ign-zero-cov",
				"-Q","30",
				"-o",bedFile,
				"-l",tmpdirPath,
				"-s","0.001","\""
		};		

		
		} catch (Exception e) {e.printStackTrace(); }
		
		return commandLine;
	}
	
	
	public static List<String[]> getTransformedCommand(String tmpdirPath,String inputBam,String inputRef, List<Interval> snippetRegion, String bedFile, String samtoolsExe, String bcfToolsExe) {
		
		List<String[]> commandLine= new ArrayList<String[]>();
		
		String samtoolsExe1=samtoolsExe;
		String bcfToolsExe1=bcfToolsExe;
		
		String tmpDir=tmpdirPath;
		// Paths here are joined with backslashes and not converted, unlike in getTransform.
		tmpdirPath=tmpDir+"\\"+bedFile;
		bedFile=tmpDir+"\\"+bedFile+".vcf";
		//create a bedfile.
		try{
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(tmpdirPath))) {
			Iterator<Interval> it = snippetRegion.iterator();
			while (it.hasNext()) {
				Interval interval =it.next();
				bw.write(interval.getSequence()+"\t"+interval.getStart()+"\t"+interval.getEnd()+"\t"+interval.getName()+"\n" );
			}
		}
		
		
		// The list holds three arrays in order: the mpileup command, the bcftools command whose
		// "-" makes it read standard input, and a one-element array with the VCF output path. If
		// the BED write fails, the list comes back empty.
		String[] mpileupCommand={samtoolsExe1,"mpileup","-E","-C50","-q","0","-Q","35","-d","50000",
				"-l",tmpdirPath,"-uf",inputRef,inputBam};
		String[] bcftoolsCommand={bcfToolsExe1,"view","-t","0.001","-vcg","-"};
		String[] outputVcf={bedFile};
		
		commandLine.add(mpileupCommand);
		commandLine.add(bcftoolsCommand);
		commandLine.add(outputVcf);
		
		} catch (Exception e) {e.printStackTrace(); }
		
		return commandLine;
	}
	
	
	
	private static String getSamtoolsExe(){
		return "C\\:\\Users\\sampleuser\\callers\\exe\\bin\\snppet.py";
	}
}
