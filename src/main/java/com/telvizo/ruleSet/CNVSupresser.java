package com.telvizo.ruleSet;

import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.ruleSet.ImportRuleSetForAnalysis.Rule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Suppresses the CNV segments that a rule set's SUPPRESS_CNV regions, or the regions of its
 * selected CNV track, overlap.
 */
public class CNVSupresser {

	private static Logger objLogger = Logger.getLogger(CNVSupresser.class.getName());

	private final List<StreamBed> cnvs;
	private final List<Rule> autoSuppress;
	private final String trackName;
	private final String trackFile;
	private final double overlapPercentage;
	private final boolean considerTypeColumn;

	public CNVSupresser(List<StreamBed> cnvs, List<Rule> autoSuppress, String trackName, String trackFile,
			double overlapPercentage, boolean considerTypeColumn) {
		this.cnvs = cnvs;
		this.autoSuppress = autoSuppress;
		this.trackName = trackName;
		this.trackFile = trackFile;
		this.overlapPercentage = overlapPercentage;
		this.considerTypeColumn = considerTypeColumn;
	}

	/**
	 * The suppressed segments, each with its Suppress value ("true"). With useOverlapPercentage a
	 * region must cover at least the rule set's overlap percentage of a segment, otherwise any
	 * overlap suppresses. When types are considered, a region suppresses only segments of the type
	 * (AMP, DEL, LOH) in its type column.
	 */
	public Map<StreamBed, String> applySupression(boolean useOverlapPercentage) throws IOException {
		// A copy, so adding the track regions leaves the rule set's list unchanged.
		List<Rule> regions = new ArrayList<>(autoSuppress);
		// The track is read again on every call; a null or empty file name adds no regions.
		List<Rule> track = ImportRuleSetForAnalysis.readTrack(trackFile);
		regions.addAll(track);
		Map<StreamBed, String> suppressed = new LinkedHashMap<>();
		int byTrack = 0;
		for (StreamBed cnv : cnvs) {
			for (Rule region : regions) {
				double covered = region.percentCovered(cnv.getChr(), cnv.getStart(), cnv.getStop());
				// Some overlap is always required. A region covering 300 of a 1000-base segment
				// gives 30.0, which suppresses at 30 but not at 50.
				boolean overlaps = covered > 0 && (!useOverlapPercentage || covered >= overlapPercentage);
				// An untyped segment is "NA". A region without a type value gives "null", so with
				// types considered it suppresses nothing.
				if (overlaps && (!considerTypeColumn || type(cnv).equalsIgnoreCase(String.valueOf(region.getValue(0))))) {
					suppressed.put(cnv, "true");
					// Rule has no equals, so contains matches only the very objects read from the
					// track. The rule set's own regions come first, so a segment they also cover
					// is not counted by track.
					if (track.contains(region)) {
						byTrack++;
					}
					// The first matching region decides; later regions are not checked.
					break;
				}
			}
		}
		objLogger.info(suppressed.size() + " CNV segments suppressed, " + byTrack + " by track " + trackName);
		return suppressed;
	}

	private static String type(StreamBed cnv) {
		// LOH is tested first, so a segment that is both LOH and DEL is typed LOH.
		return cnv.isLOH() ? "LOH" : cnv.isDel() ? "DEL" : cnv.isAmp() ? "AMP" : "NA";
	}
}
