/*
 * Loads a reference sequence from a fixed FASTA path, prints what getMaxValueForChrom returns for
 * each chromosome name from ChromosomeUtil, then prints the map passed to every call.
 */
import com.telvizo.genepanel.utility.ChromosomeUtil;
import com.telvizo.mutation.entities.ReferenceSequence;

import java.util.HashMap;

public class Test {
	public static void main(String[] args) {
		
		ReferenceSequence ref = new ReferenceSequence("//fileserver.example/CommonStorage/GenomeReferences/hg19/hg19/hg19.fasta");
		
		HashMap<String,Integer> contigs = new HashMap<>();
		
		for(String chromName : ChromosomeUtil.getChrNames()){
			
			System.out.println(ref.getMaxValueForChrom(chromName,contigs));
		}
		
		System.out.println(contigs);
	}
}
