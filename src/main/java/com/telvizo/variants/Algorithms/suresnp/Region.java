package com.telvizo.variants.Algorithms.suresnp;

import java.util.ArrayList;
import java.util.List;

/**
 * A genomic region (inclusive start and end) with its average log ratio, the log ratios of its
 * data points, its cluster id, a spacing flag and an assigned average copy number.
 */
public class Region {

	/**
	 * Kind of region a parser reads.
	 */
	public enum RegionType {
		GENERIC, AMPLICON
	}

	protected RegionType regionType = RegionType.GENERIC;
	protected String chr = null;
	protected int start = 0;
	protected int end = 0;
	/**
	 * NaN marks "not set" for both the average log ratio and the copy number.
	 */
	protected float avlogRatio = Float.NaN;
	protected float avgCN = Float.NaN;
	protected int clusterid = 0;
	protected int flag = 0;
	protected List<Float> logratios = new ArrayList<Float>();

	public Region() {
	}

	public Region(String chr, int start, int end, int clusterid) {
		this.chr = chr;
		this.start = start;
		this.end = end;
		this.clusterid = clusterid;
	}

	/**
	 * A region with one data point: the ratio is both the average and the only log ratio.
	 */
	public Region(String chr, int start, int end, float avlogRatio, int clusterid) {
		this(chr, start, end, clusterid);
		this.avlogRatio = avlogRatio;
		this.logratios.add(avlogRatio);
	}

	/**
	 * The cluster id stays 0 here.
	 */
	public Region(String chr, int start, int end, float avlogRatio, float avgCN) {
		this.chr = chr;
		this.start = start;
		this.end = end;
		this.avlogRatio = avlogRatio;
		this.logratios.add(avlogRatio);
		this.avgCN = avgCN;
	}

	/**
	 * The part split_start..split_end of a region, holding the log ratio of the given data point
	 * of that region (its average when the point is out of range).
	 */
	public Region(Region region, int split_start, int split_end, int dataPoint, String chr) {
		this.regionType = region.regionType;
		this.chr = chr;
		this.start = split_start;
		this.end = split_end;
		this.clusterid = region.clusterid;
		this.flag = region.flag;
		this.avgCN = region.avgCN;
		// The split holds a single ratio. A data point outside the source's list falls back to the
		// source's average.
		if (dataPoint >= 0 && dataPoint < region.logratios.size())
			this.avlogRatio = region.logratios.get(dataPoint);
		else
			this.avlogRatio = region.avlogRatio;
		this.logratios.add(this.avlogRatio);
	}

	public String getChr() {
		return chr;
	}

	public void setChr(String chr) {
		this.chr = chr;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public float getAvlogRatio() {
		return avlogRatio;
	}

	public float getAvgCN() {
		return avgCN;
	}

	public void setAvgCN(float avgCN) {
		this.avgCN = avgCN;
	}

	public int getClusterid() {
		return clusterid;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public List<Float> getLogratios() {
		return logratios;
	}

	/**
	 * Number of positions, both ends included.
	 */
	public int size() {
		// Example: start 100, end 100 gives 1.
		return end - start + 1;
	}

	/**
	 * A region read from a file is usable when it names a chromosome and does not end before it
	 * starts.
	 */
	public boolean isValid() {
		return chr != null && end >= start;
	}

	/**
	 * True when both regions are on the same chromosome and share at least one position.
	 */
	public boolean intersects(Region region) {
		// The names are compared ignoring case, but unlike the Interval overload a "chr" prefix is
		// not dropped: "chr1" does not match "1". Both ends count.
		return region != null && chr != null && chr.equalsIgnoreCase(region.getChr())
				&& start <= region.getEnd() && region.getStart() <= end;
	}

	/**
	 * True when the interval (e.g. a VCF entry) lies on this region's chromosome, a leading
	 * "chr" ignored on either name, and shares at least one position with it.
	 */
	public boolean intersects(ca.mcgill.mcb.pcingola.interval.Interval interval) {
		return interval != null && chr != null && bareChr(chr).equalsIgnoreCase(bareChr(interval.getChromosomeName()))
				&& start <= interval.getEnd() && interval.getStart() <= end;
	}

	private static String bareChr(String name) {
		if (name == null)
			return "";
		// "chr1", "CHR1" and "1" all become "1". A null name becomes an empty string.
		return name.regionMatches(true, 0, "chr", 0, 3) ? name.substring(3) : name;
	}

	/**
	 * Length of the overlap with the given region (end minus start of the shared part), 0 when
	 * they do not intersect.
	 */
	public int getIntersect(Region region) {
		if (!intersects(region))
			return 0;
		// Example: 100..200 and 150..300 give 200 - 150 = 50. Regions sharing a single position
		// give 0.
		return Math.min(end, region.getEnd()) - Math.max(start, region.getStart());
	}
}
