// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.vcf;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.interval.Genome;
import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.interval.SeqChange;
import ca.mcgill.mcb.pcingola.interval.SeqChange.ChangeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One line of a VCF file: CHROM POS ID REF ALT QUAL FILTER INFO [FORMAT samples...]. Positions
 * are zero-based (start = POS - 1, end = start + length(REF) - 1). toString() gives the line back.
 */
public class VcfEntry extends Marker {
	private static final long serialVersionUID = 1L;

	protected transient VcfFileIterator vcfFileIterator;
	protected int lineNum;
	protected String chromosomeNameOri;
	protected String ref;
	protected String[] alts;
	protected String qualStr;
	protected double quality;
	protected String filterPass;
	protected LinkedHashMap<String, Object> info = new LinkedHashMap<String, Object>(); // Flags hold Boolean.TRUE
	protected String format;
	public String genotypeFieldsStr; // Sample columns, tab separated, as in the file
	protected List<VcfGenotype> vcfGenotypes;

	/**
	 * Parse a VCF line (parseNow is accepted for the callers; the line is always parsed at once)
	 */
	public VcfEntry(VcfFileIterator vcfFileIterator, String line, int lineNum, boolean parseNow) {
		this.vcfFileIterator = vcfFileIterator;
		this.lineNum = lineNum;
		String[] f = line.split("\t", 10);
		if (f.length < 8) throw new RuntimeException("VCF line " + lineNum + " has less than 8 columns: '" + line + "'");
		chromosomeNameOri = f[0].trim();
		parent = vcfFileIterator != null ? vcfFileIterator.getChromosome(chromosomeNameOri) : new Genome("genome").getOrCreateChromosome(chromosomeNameOri);
		start = Integer.parseInt(f[1].trim()) - 1;
		id = f[2].equals(".") ? "" : f[2];
		setRef(f[3]);
		alts = f[4].split(",");
		qualStr = f[5];
		quality = qualStr.equals(".") ? 0 : Double.parseDouble(qualStr);
		filterPass = f[6];
		if (!f[7].equals(".") && !f[7].isEmpty()) {
			for (String kv : f[7].split(";")) {
				if (kv.isEmpty()) continue;
				int eq = kv.indexOf('=');
				if (eq < 0) info.put(kv, Boolean.TRUE);
				else info.put(kv.substring(0, eq), kv.substring(eq + 1));
			}
		}
		if (f.length > 8) format = f[8];
		if (f.length > 9) genotypeFieldsStr = f[9];
	}

	public void addInfo(String flag) {
		info.put(flag, Boolean.TRUE);
	}

	public void addInfo(String key, String value) {
		info.put(key, value);
	}

	/**
	 * Set an INFO value, whether the key is there or not
	 */
	public void updateInfo(String key, String value) {
		info.put(key, value);
	}

	public void removeInfo(String key) {
		info.remove(key);
	}

	/**
	 * INFO key to value (a String, or Boolean.TRUE for a flag); changes to the map change the entry
	 */
	public HashMap<String, Object> getInfo() {
		return info;
	}

	/**
	 * INFO value ("true" for a flag), null when absent
	 */
	public String getInfo(String key) {
		Object v = info.get(key);
		return v == null ? null : v.toString();
	}

	/**
	 * Is the INFO key present?
	 */
	public boolean getInfoFlag(String key) {
		return info.containsKey(key);
	}

	/**
	 * First number of an INFO value; 0 when absent or not a number
	 */
	public double getInfoFloat(String key) {
		String v = getInfo(key);
		if (v == null) return 0;
		try {
			return Double.parseDouble(v.split(",")[0]);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * First integer of an INFO value; 0 when absent or not a number
	 */
	public long getInfoInt(String key) {
		return (long) getInfoFloat(key);
	}

	/**
	 * INFO column as in the file ("." when empty)
	 */
	public String getInfoStr() {
		if (info.isEmpty()) return ".";
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : info.entrySet()) {
			if (sb.length() > 0) sb.append(';');
			sb.append(e.getKey());
			if (!(e.getValue() instanceof Boolean)) sb.append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * Kind of change over all ALTs: MIXED when they differ, null when there is no ALT
	 */
	public ChangeType getChangeType() {
		ChangeType type = null;
		for (String alt : alts) {
			if (alt.equals(".") || alt.isEmpty()) continue;
			ChangeType t = SeqChange.changeType(ref, alt);
			if (type == null) type = t;
			else if (type != t) type = ChangeType.MIXED;
		}
		return type;
	}

	public boolean isSnp() {
		return getChangeType() == ChangeType.SNP;
	}

	public boolean isMnp() {
		return getChangeType() == ChangeType.MNP;
	}

	public boolean isIns() {
		return getChangeType() == ChangeType.INS;
	}

	public boolean isDel() {
		return getChangeType() == ChangeType.DEL;
	}

	public boolean isInDel() {
		return isIns() || isDel();
	}

	public boolean isMixedInDel() {
		return getChangeType() == ChangeType.MIXED;
	}

	/**
	 * One sequence change per ALT
	 */
	public List<SeqChange> seqChanges() {
		List<SeqChange> list = new ArrayList<SeqChange>();
		for (String alt : alts) {
			if (alt.equals(".") || alt.isEmpty()) continue;
			list.add(new SeqChange(parent, start, ref, alt, id));
		}
		return list;
	}

	/**
	 * Is the first sample heterozygous (two different alleles)? null when there is no genotype
	 */
	public Boolean calcHeteroMultiAllele() {
		List<VcfGenotype> gts = getVcfGenotypes();
		if (gts.isEmpty()) return null;
		String gt = gts.get(0).get("GT");
		if (gt == null || gt.contains(".")) return null;
		String[] a = gt.split("[/|]");
		for (int i = 1; i < a.length; i++)
			if (!a[i].equals(a[0])) return true;
		return false;
	}

	/**
	 * Index (as text) of the effect of highest impact in an EFF value; the first of equal ones
	 */
	public String getIndexForPrimaryEffect(String effects) {
		String[] effs = effects.split(",");
		int best = 0, bestRank = Integer.MAX_VALUE;
		for (int i = 0; i < effs.length; i++) {
			int rank = new VcfEffect(effs[i]).impactRank();
			if (rank < bestRank) {
				bestRank = rank;
				best = i;
			}
		}
		return Integer.toString(best);
	}

	/**
	 * Of the index-th effect of an EFF value: { transcript id, value of the field (e.g. "EFF.GENE") };
	 * the effect's value ("EFF.EFFECT") names its transcript after a '|' ("EXON|T1"), which the
	 * callers that match HGVS names to effects read.
	 */
	public String[] getPrimaryEffectTranscript(String effects, int index, String fieldName) {
		String[] effs = effects.split(",");
		if (index < 0 || index >= effs.length) return null;
		VcfEffect eff = new VcfEffect(effs[index]);
		String value = eff.get(fieldName);
		if (fieldName.replace("EFF.", "").equals("EFFECT") && eff.get("TRID") != null)
			value = value + "|" + eff.get("TRID");
		return new String[] { eff.get("TRID"), value };
	}

	/**
	 * Genotypes of the samples, in sample order
	 */
	public List<VcfGenotype> getVcfGenotypes() {
		if (vcfGenotypes == null) {
			vcfGenotypes = new ArrayList<VcfGenotype>();
			if (format != null && genotypeFieldsStr != null) {
				for (String g : genotypeFieldsStr.split("\t"))
					vcfGenotypes.add(new VcfGenotype(format, g));
			}
		}
		return vcfGenotypes;
	}

	public void setVcfGenotypes(List<VcfGenotype> vcfGenotypes) {
		this.vcfGenotypes = vcfGenotypes;
		List<String> strs = new ArrayList<String>();
		for (VcfGenotype g : vcfGenotypes)
			strs.add(g.toString());
		genotypeFieldsStr = strs.isEmpty() ? null : String.join("\t", strs);
	}

	/**
	 * Number of the chromosome: 1..22, X = 23, Y = 24, M = 25, otherwise 0
	 */
	public double getChromosomeNum() {
		return getChromosome() != null ? getChromosome().chromosomeNum() : 0;
	}

	/**
	 * Chromosome name as written in the file (e.g. "chr1"; getChromosomeName() gives "1")
	 */
	public String getChromosomeNameOri() {
		return chromosomeNameOri;
	}

	public String[] getAlts() {
		return alts;
	}

	public void setAlts(String[] alts) {
		this.alts = alts;
	}

	public String getAltsStr() {
		return String.join(",", alts);
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
		end = start + Math.max(ref.length(), 1) - 1;
	}

	public double getQuality() {
		return quality;
	}

	public void setQuality(double quality) {
		this.quality = quality;
		qualStr = quality == Math.rint(quality) && !Double.isInfinite(quality) ? Long.toString((long) quality) : Double.toString(quality);
	}

	public String getFilterPass() {
		return filterPass;
	}

	public String getFormat() {
		return format;
	}

	public int getLineNum() {
		return lineNum;
	}

	public VcfFileIterator getVcfFileIterator() {
		return vcfFileIterator;
	}

	/**
	 * The VCF line
	 */
	@Override
	public String toString() {
		return toString(true, "\t");
	}

	/**
	 * The entry's columns joined by the separator, with or without FORMAT and sample columns
	 */
	public String toString(boolean showGenotypes, String separator) {
		StringBuilder sb = new StringBuilder();
		sb.append(chromosomeNameOri).append(separator).append(start + 1) //
				.append(separator).append(id == null || id.isEmpty() ? "." : id) //
				.append(separator).append(ref) //
				.append(separator).append(getAltsStr()) //
				.append(separator).append(qualStr) //
				.append(separator).append(filterPass) //
				.append(separator).append(getInfoStr());
		if (showGenotypes && format != null) {
			sb.append(separator).append(format);
			if (genotypeFieldsStr != null) sb.append(separator).append(genotypeFieldsStr.replace("\t", separator));
		}
		return sb.toString();
	}
}
