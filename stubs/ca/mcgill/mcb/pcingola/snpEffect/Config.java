// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.snpEffect;

import ca.mcgill.mcb.pcingola.interval.Chromosome;
import ca.mcgill.mcb.pcingola.interval.Gene;
import ca.mcgill.mcb.pcingola.interval.Genome;
import ca.mcgill.mcb.pcingola.interval.Marker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * Configuration: a properties file whose 'data_dir' names the data folder (relative paths are
 * taken from the config file's folder), and the gene model of one genome version, read from
 * '&lt;data_dir&gt;/&lt;genome version&gt;/genes.txt'.
 *
 * genes.txt is tab separated, one line per gene, transcript or exon; positions are one-based and
 * inclusive; '#' lines and empty lines are skipped; a transcript follows its gene, an exon its
 * transcript:
 * <pre>
 * gene        chrom  start  end  strand(+/-)  geneId        geneName
 * transcript  chrom  start  end  strand       transcriptId  geneId
 * exon        chrom  start  end  strand       exonId        transcriptId
 * </pre>
 */
public class Config {
	private final String genomeVersion;
	private final String dirData;
	private final Genome genome;
	private SnpEffectPredictor snpEffectPredictor;

	public Config(String genomeVersion, String configFileName) {
		this(genomeVersion, configFileName, null);
	}

	/**
	 * @param dataDir data folder to use instead of the config file's 'data_dir' (when not null)
	 */
	public Config(String genomeVersion, String configFileName, String dataDir) {
		this.genomeVersion = genomeVersion;
		if (dataDir == null) {
			Properties props = new Properties();
			File configFile = new File(configFileName);
			try (InputStream in = new FileInputStream(configFile)) {
				props.load(in);
			} catch (IOException e) {
				throw new RuntimeException("Cannot read config file '" + configFileName + "'", e);
			}
			dataDir = props.getProperty("data_dir", "./data/").trim();
			File dir = new File(dataDir);
			if (!dir.isAbsolute() && configFile.getAbsoluteFile().getParentFile() != null) dir = new File(configFile.getAbsoluteFile().getParentFile(), dataDir);
			dataDir = dir.getPath();
		}
		this.dirData = dataDir;
		this.genome = new Genome(genomeVersion);
		this.snpEffectPredictor = new SnpEffectPredictor(genome);
	}

	/**
	 * Read the genome's gene model into a new predictor
	 */
	public SnpEffectPredictor loadSnpEffectPredictor() {
		// Reads a text gene model from genes.txt; SnpEff itself loads the serialized
		// snpEffectPredictor.bin from the genome's data folder.
		String fileName = dirData + File.separator + genomeVersion + File.separator + "genes.txt";
		BufferedReader reader = ca.mcgill.mcb.pcingola.util.Gpr.reader(fileName);
		if (reader == null) throw new RuntimeException("Cannot read gene model '" + fileName + "'");
		genome.getGenes().clear();
		HashMap<String, Gene> genes = new HashMap<String, Gene>();
		HashMap<String, Marker> transcripts = new HashMap<String, Marker>();
		HashMap<String, Gene> geneByTranscript = new HashMap<String, Gene>();
		try {
			String line;
			int lineNum = 0;
			while ((line = reader.readLine()) != null) {
				lineNum++;
				if (line.isEmpty() || line.startsWith("#")) continue;
				String[] f = line.split("\t");
				if (f.length < 7) throw new RuntimeException("Gene model line " + lineNum + ": need 7 columns: '" + line + "'");
				Chromosome chr = genome.getOrCreateChromosome(f[1]);
				int start = Integer.parseInt(f[2].trim()) - 1;
				int end = Integer.parseInt(f[3].trim()) - 1;
				int strand = f[4].trim().equals("-") ? -1 : 1;
				if (end > chr.getEnd()) chr.setEnd(end);
				switch (f[0].trim()) {
				case "gene":
					Gene gene = new Gene(chr, start, end, strand, f[5], f[6]);
					genes.put(f[5], gene);
					genome.getGenes().add(gene);
					break;
				case "transcript":
					Gene g = genes.get(f[6]);
					if (g == null) throw new RuntimeException("Gene model line " + lineNum + ": unknown gene '" + f[6] + "'");
					transcripts.put(f[5], g.addTranscript(start, end, f[5]));
					geneByTranscript.put(f[5], g);
					break;
				case "exon":
					Marker tr = transcripts.get(f[6]);
					if (tr == null) throw new RuntimeException("Gene model line " + lineNum + ": unknown transcript '" + f[6] + "'");
					geneByTranscript.get(f[6]).addExon(tr, start, end, f[5]);
					break;
				default:
					throw new RuntimeException("Gene model line " + lineNum + ": unknown kind '" + f[0] + "'");
				}
			}
			reader.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		snpEffectPredictor = new SnpEffectPredictor(genome);
		return snpEffectPredictor;
	}

	public String getDirData() {
		return dirData;
	}

	public Genome getGenome() {
		return genome;
	}

	public SnpEffectPredictor getSnpEffectPredictor() {
		return snpEffectPredictor;
	}
}
