/*
 * Models one genomic interval on a single chromosome, with padded and unpadded bounds, and turns
 * the candidate SNP, insertion and deletion calls attached to it into VcfEntry records. Callers
 * attach candidates with setSNPS, SetIns or setDels, which also raise the has-flags that the
 * getVCFEntries overloads and getKnownVCFEntries check. Those methods build tab-separated VCF
 * lines through GetEntryForSNP or LocusUtils.GetEntryForInDel, filter them on AF1 and alt-read
 * counts, sort them and collapse same-position records in Resolve. Known variants are stored per
 * integer key in knowns by addKnownEntry; getKnownVCFEntries removes each known once a call
 * matches it and reports the remainder as unobserved entries. Static readers parse tab-separated
 * region files into Locus arrays and can intersect two arrays, and Locus ordering is by chromosome
 * index, then start, then stop, with UNMAPPED last.
 */
package com.telvizo.mutation.entities;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.util.GPRException;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.entities.KnownVariantEntry;
import com.telvizo.genepanel.utility.PrecisStrings;
import com.telvizo.surecall.SamBamUtil;
import com.telvizo.variants.Algorithms.snppet.likelihoods.Likelihood;
import com.telvizo.variants.Algorithms.snppet.models.SnppetsModel;
import com.telvizo.variants.Algorithms.snppets.SnppetsFilter;
import com.telvizo.variants.common.Utils;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class Locus implements Serializable, Comparable<Locus> {

	private static final long serialVersionUID = -5483203142977441324L;
	/**
	 * Canonical unmapped locus; identify it with isUnmapped, which compares by
	 * identity.
	 */
	public static final Locus UNMAPPED = new Locus((String) null);
	/**
	 * Built by the single-name constructor, so like UNMAPPED its chromosome index is -1 and its
	 * start, stop, pad and length are all 0; only UNMAPPED is recognised by isUnmapped.
	 */
	public static final Locus WHOLE_GENOME = new Locus("all");

	/** Is this the UNMAPPED Locus? */
	public static final boolean isUnmapped(Locus l) {
		// Reference comparison, so a separately built Locus with a null name and zero bounds is
		// still not unmapped.
		return l == UNMAPPED;
	}

	protected final String chrName;
	protected final int chrIndex;
	/**
	 * The constructors set this from the start and stop arguments before padding is applied;
	 * setLength can overwrite it.
	 */
	protected int length = 0;
	/**
	 * start and stop are the padded bounds; compareTo, toString, getIntersecting, disjointP and
	 * the region readers all work on these, not on the unpadded pair.
	 */
	protected final int start;
	protected final int stop;
	public boolean hasSNP = false;
	public boolean hasIns = false;
	public boolean hasDels;
	/**
	 * Raised only through setHasVariants; HasVariants is true if this or any of the SNP, insertion
	 * or deletion flags is set.
	 */
	private boolean hasVars = false;
	/**
	 * Replaced wholesale by the setters; the getters create and store an empty map on first read
	 * when none is set.
	 */
	private TIntObjectHashMap<List> tumorVariants;
	private TIntObjectHashMap<List> normalVariants;
	public boolean hasTumorVariants = false;
	public boolean haNormalVariants = false;
	public boolean hascommonVariants = false;
	/**
	 * These stay null until the matching setter runs; the VCF builders read a list only when its
	 * has-flag is up, and the setters raise both together.
	 */
	private List<CandidateSNP> candidateSNPS = null;
	private List<CandidateIndel> candidateIns = null;
	private List<CandidateIndel> candidateDels = null;

	public int getChrIndex() {
		return chrIndex;
	}

	public List<Locus> getProbes() {
		return probes;
	}

	public void setProbes(List<Locus> probes) {
		this.probes = probes;
	}

	/**
	 * Public and also replaceable through setProbes; the copy constructor rebuilds each probe as a
	 * new Locus.
	 */
	public List<Locus> probes = new ArrayList<>();

	public int getStart() {
		return start;
	}

	public int getStop() {
		return stop;
	}

	public String getChr() {
		return chrName;
	}

	public int getUnpaddedStart() {
		return unpaddedStart;
	}

	public void setUnpaddedStart(int unpaddedStart) {
		this.unpaddedStart = unpaddedStart;
	}

	public int getUnpaddedStop() {
		return unpaddedStop;
	}

	public void setUnpaddedStop(int unpaddedStop) {
		this.unpaddedStop = unpaddedStop;
	}

	/**
	 * Distance between the padded and unpadded bounds; the inflating constructor path forces it to
	 * 0 unless the locus is a SNP.
	 */
	private int pad = 0;

	public void setPad(int pad) {
		this.pad = pad;
	}

	public int getPad() {
		return pad;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * Written by the constructors; the copy constructor leaves both at 0.
	 */
	private int unpaddedStart, unpaddedStop;

	public boolean hasIndels() {
		return hasDels || hasIns;
	}

	/**
	 * Each element holds four ints in the order given to addSNPTrack: start, stop, unpadded start,
	 * unpadded stop.
	 */
	private List<int[]> snpTrack = new ArrayList<>();

	public List<int[]> getSnpTrack() {
		return snpTrack;
	}

	public void setSnpTrack(List<int[]> snpTrack) {
		this.snpTrack = snpTrack;
	}

	/**
	 * Takes the inflating path with pad 0, so the bounds are kept as given except that a negative
	 * start becomes 0.
	 */
	public Locus(String name, int index, int start, int stop) {
		this(name, index, start, stop, 0 /* pad */, false, false);
	}

	/**
	 * Same as the indexed form, but the chromosome index comes from Utils.ChrAsInt applied to the
	 * name.
	 */
	public Locus(String name, int start, int stop) {
		this(name, start, stop, 0 /* pad */, false, false);
	}


	/**
	 * With noinflate the given bounds are treated as already padded and the unpadded bounds are
	 * derived inward; otherwise the given bounds are unpadded and the padded ones are derived
	 * outward.
	 */
	public Locus(final String chr, final int index, int start, int stop, int pad, boolean isSNP, boolean noinflate) {

		chrName = chr;
		chrIndex = index;

		this.probes = new ArrayList<>();
		this.pad = pad;

		// Example: start 100, stop 200, pad 10 gives padded 100..200 and unpadded 110..190; the
		// unpadded stop is clamped at 0 when pad exceeds stop.
		if (noinflate) {
			this.pad = pad;
			this.start = start;
			this.stop = stop;
			this.unpaddedStart = start + this.pad;
			this.unpaddedStop = Math.max(stop - this.pad, 0);
		} else {
			// Example: start 100, stop 200, pad 10 with isSNP gives padded 90..210 and unpadded
			// 100..200; without isSNP pad becomes 0 and both pairs are 100..200.
			if (isSNP)
				this.pad = pad;
			else
				this.pad = 0;
			// Clamps at 0, so start 5 with pad 10 gives a padded start of 0 rather than -5.
			this.start = Math.max(start - this.pad, 0);
			this.stop = stop + this.pad;
			this.unpaddedStart = start;
			this.unpaddedStop = stop;
		}

		// Uses the arguments, not the padded fields, so both examples above give length 101
		// whichever path ran.
		this.length = stop - start + 1;
	}

	/**
	 * Identical logic to the indexed constructor; only the chromosome index source differs.
	 */
	public Locus(final String chr, int start, int stop, int pad, boolean isSNP, boolean noinflate) {

		chrName = chr;
		chrIndex = Utils.ChrAsInt(chr);
		this.pad = pad;
		this.probes = new ArrayList<>();

		if (noinflate) {
			this.pad = pad;
			this.start = start;
			this.stop = stop;
			this.unpaddedStart = start + this.pad;
			this.unpaddedStop = Math.max(stop - this.pad, 0);
		} else {
			if (isSNP)
				this.pad = pad;
			else
				this.pad = 0;
			this.start = Math.max(start - this.pad, 0);
			this.stop = stop + this.pad;
			this.unpaddedStart = start;
			this.unpaddedStop = stop;
		}

		this.length = stop - start + 1;
	}

	/**
	 * Carries over chromosome, index, padded bounds, pad, probes, tracks, tumor and normal maps,
	 * candidate SNPs and three variant flags; unpadded bounds, indel lists, known maps,
	 * hasSNP/hasIns/hasDels and hasVars keep their field defaults in the copy.
	 */
	public Locus(Locus loci) {
		chrName = loci.getChr();
		chrIndex = loci.getChrIndex();

		start = loci.getStart();
		stop = loci.getStop();
		pad = loci.getPad();
		length = stop - start + 1;
		// Each probe goes through this same constructor, so nested probes are rebuilt to any
		// depth.
		probes = loci.getProbes().stream().map(p -> new Locus(p)).collect(Collectors.toList());
		
		// The track lists are new objects, but the int arrays inside them are the same arrays as
		// in the source.
		this.snpTrack = new ArrayList<>();
		if (snpTrack != null)
			this.snpTrack.addAll(loci.getSnpTrack());
		this.annotationTrack = new ArrayList<>();
		if (annotationTrack != null) {
			this.annotationTrack.addAll(loci.annotationTrack);
		}
		
		// The source getters create a map on the source if it had none, so source and copy end up
		// holding the same map objects.
		setTumorVars(loci.getTumorVariants());
		setNormalVars(loci.getNormalVariants());
		// A new list holding the same CandidateSNP objects as the source.
		this.candidateSNPS = new ArrayList<>();
		if (loci.candidateSNPS != null)
			this.candidateSNPS.addAll(loci.candidateSNPS);
		
		this.hascommonVariants = loci.hascommonVariants;
		this.haNormalVariants = loci.haNormalVariants;
		this.hasTumorVariants = loci.hasTumorVariants;
		
	}

	/**
	 * Used only for the two shared constants; it skips padding and leaves every numeric field at 0
	 * except the index of -1.
	 */
	private Locus(final String chr) {
		chrName = chr;
		chrIndex = -1;
		start = 0;
		stop = 0;
		this.probes = new ArrayList<>();

	}

	/**
	 * Each element is a start/stop pair appended by addAnnotationTrack.
	 */
	private List<int[]> annotationTrack = new ArrayList<>();
	public static void main(String[] args) {

	}

	/**
	 * UNMAPPED sorts after every other locus; the rest order by chromosome index, then padded
	 * start, then padded stop, so loci equal in those three compare as 0 regardless of other
	 * fields.
	 */
	@Override
	public int compareTo(Locus loci) {
		int result = 0;
		if (this == loci)
			result = 0;
		else if (isUnmapped(this))
			result = 1;
		else if (isUnmapped(loci))
			result = -1;
		else {
			// Compares chromosome indices only; two different names that map to the same index are
			// treated as the same chromosome.
			int chrRes = compareChrs(loci);

			if (chrRes != 0)
				result = chrRes;
			else {
				// same chromosome
				if (getStart() < loci.getStart())
					result = -1;
				else if (getStart() > loci.getStart())
					result = 1;

				else if (getStop() < loci.getStop())
					result = -1;
				else if (getStop() > loci.getStop())
					result = 1;
			}
		}
		return result;
	}

	/** return -1, 0 or 1 as this chromosome index is lower than, equal to or higher than that of l */
	public final int compareChrs(Locus l) {
		// Example: indices 3 and 7 give -1 when called on the first with the second as argument.
		return (chrIndex == l.chrIndex) ? 0 : (chrIndex > l.chrIndex) ? 1 : -1;
	}

	/**
	 * The flag goes up whatever the list holds, and the VCF builders then call size() on it, so
	 * pass a non-null list.
	 */
	public void setSNPS(List<CandidateSNP> snps) {
		this.candidateSNPS = snps;
		hasSNP = true;
	}

	public List<CandidateSNP> getCandidateSNPS() {
		return candidateSNPS;
	}

	/**
	 * Same contract as setSNPS for the insertion list and hasIns.
	 */
	public void SetIns(List<CandidateIndel> ins) {
		this.candidateIns = ins;
		this.hasIns = true;
	}

	public List<CandidateIndel> getCandidateIns() {
		return candidateIns;
	}

	/**
	 * Same contract as setSNPS for the deletion list and hasDels.
	 */
	public void setDels(List<CandidateIndel> dels) {
		this.candidateDels = dels;
		this.hasDels = true;
	}

	public List<CandidateIndel> getCandidateDels() {
		return candidateDels;
	}

	/**
	 * hasSNP is also raised by the child, mother and father setters, not just setSNPS.
	 */
	public boolean HasVariants() {
		return hasVars || hasIns || hasDels || hasSNP;
	}

	/**
	 * Builds entries for every candidate without any frequency or read-count filter; a candidate
	 * whose builder throws is dropped silently, then the list is sorted and same-start records are
	 * collapsed with keepAll false.
	 */
	public List<VcfEntry> getVCFEntries(String refGenome) {
		List<VcfEntry> results = new ArrayList<>();

		if (!HasVariants())
			return results;
		// One iterator per call, handed to every VcfEntry built below.
		VcfFileIterator freader = new VcfFileIterator(refGenome);
		if (hasSNP) {
			int s = candidateSNPS.size();
			for (int i = 0; i < s; i++) {
				try {
					// The loop index becomes the entry id, so ids restart at 0 for each of the
					// three lists and a SNP and an indel can share an id.
					VcfEntry e = GetEntryForSNP(freader, candidateSNPS.get(i), i);
					results.add(e);
				} catch (Exception ex) {
				}
			}
		}
		if (hasDels) {

			int s = candidateDels.size();
			for (int i = 0; i < s; i++) {
				try {
					VcfEntry e = LocusUtils.GetEntryForInDel(freader, candidateDels.get(i), i, this);
					results.add(e);
				} catch (Exception ex) {
				}
			}
		}
		if (hasIns) {
			int s = candidateIns.size();
			for (int i = 0; i < s; i++) {
				try {
					VcfEntry e = LocusUtils.GetEntryForInDel(freader, candidateIns.get(i), i, this);
					results.add(e);
				} catch (Exception ex) {

				}
			}
		}
		// Resolve compares neighbouring starts, so the list must be sorted first.
		Collections.sort(results);
		results = Resolve(results, false);
		return results;
	}

	/**
	 * Reuses the caller's iterator and keeps a SNP only when its entry is non-null, not marked
	 * fail, and passes both thresholds; e.g. with minAlleleFreq 0.05 and altReadsThresh 3, AF1
	 * 0.04 is dropped, AF1 0.1 with ALTCOUNT 2 is dropped, AF1 0.1 with ALTCOUNT 5 is kept.
	 */
	public List<VcfEntry> getVCFEntries(String refGenome, SnppetsFilter f, VcfFileIterator recycle) {
		List<VcfEntry> results = new ArrayList<>();
		int altThresh = f.altReadsThresh;
		if (!HasVariants())
			return results;
		if (hasSNP) {
			int s = candidateSNPS.size();
			for (int i = 0; i < s; i++) {
				try {
					VcfEntry e = GetEntryForSNP(recycle, candidateSNPS.get(i), i, f);
					// A null entry here means the four-argument builder caught an error and
					// returned null.
					if (e != null && !(e.getFilterPass().equalsIgnoreCase("fail")) && !(e.getFilterPass().equalsIgnoreCase("fail"))) {
						double af = e.getInfoFloat("AF1");
						int altTh = f.altReadsThresh;
						int aTotal = (int) e.getInfoInt("ALTCOUNT");
						if (af < f.minAlleleFreq || aTotal < altTh) {
						} else {
							results.add(e);
						}
					}
				} catch (Exception ex) {
				}
			}
		}
		if (hasDels) {

			int s = candidateDels.size();
			for (int i = 0; i < s; i++) {
				try {
					// For indels the alt count comes from the candidate itself rather than the
					// entry's INFO, and no FILTER check is made.
					VcfEntry e = LocusUtils.GetEntryForInDel(recycle, candidateDels.get(i), i, this, f);
					double af = e.getInfoFloat("AF1");
					if (af < f.minAlleleFreq || candidateDels.get(i).getAltCount() < f.altReadsThresh) {
					} else {
						results.add(e);
					}
				} catch (Exception ex) {
				}
			}
		}
		if (hasIns) {
			int s = candidateIns.size();
			for (int i = 0; i < s; i++) {
				try {
					VcfEntry e = LocusUtils.GetEntryForInDel(recycle, candidateIns.get(i), i, this, f);
					double af = e.getInfoFloat("AF1");

					if (af < f.minAlleleFreq || candidateIns.get(i).getAltCount() < f.altReadsThresh) {
					} else {
						results.add(e);
					}
				} catch (Exception ex) {

				}
			}
		}
		Collections.sort(results);
		// When reportMultiallelic is true every entry sharing a start survives Resolve; otherwise
		// same-shape records at one start are reduced.
		results = Resolve(results, f.reportMultiallelic);
		return results;
	}


	/**
	 * Returns two lists: element 0 holds calls that pass the filter, sorted; element 1 holds
	 * known-variant report entries in creation order. With no knowns both lists are empty and no
	 * candidate is processed at all.
	 */
	public List<List<VcfEntry>> getKnownVCFEntries(String refGenome, SnppetsFilter f) {
		VcfFileIterator recycle = new VcfFileIterator(refGenome);
		List<VcfEntry> results = new ArrayList<>();
		List<VcfEntry> matchedRes = new ArrayList<>();
		List<List<VcfEntry>> combinedRes = new ArrayList<>();
		if (!hasKnowns()) {
			combinedRes.add(results);
			combinedRes.add(matchedRes);

			return combinedRes;
		}
		// Working map of knowns still waiting for a matching call; whatever is left at the end is
		// reported as not observed.
		TIntObjectHashMap<List<KnownVariantEntry>> dups = new TIntObjectHashMap<>();
		if (knowns != null && !knowns.isEmpty()) {
			// The new map holds the same list objects as knowns, so removing an entry from one of
			// its lists also changes knowns; removing a key affects only this map.
			dups = new TIntObjectHashMap<List<KnownVariantEntry>>(knowns);
		}
		// Running id for known entries, shared by SNPs in known state 1 and the final pass over
		// unmatched knowns.
		int chk = 0;
		if (hasSNP) {
			int s = candidateSNPS.size();
			for (int i = 0; i < s; i++) {
				try {
					CandidateSNP snp = candidateSNPS.get(i);
					// Null entries skip to the next candidate before any known bookkeeping, so
					// their knowns remain in dups for the final pass.
					VcfEntry e = GetEntryForSNP(recycle, snp, i, f);
					if (e != null) {
						candidateSNPS.set(i, snp);
						// Whether the call passes thresholds and whether it matches a known are
						// decided separately; a failing call can still consume its known below.
						if (!(e.getFilterPass().equalsIgnoreCase("fail"))) {
							double af = e.getInfoFloat("AF1");
							int aTotal = (int) e.getInfoInt("ALTCOUNT");
							if (af >= f.minAlleleFreq && aTotal >= f.altReadsThresh) {
								results.add(e);
							}
						}
					} else {
						continue;
					}
					List<VcfEntry> tmpKnowns = new ArrayList<>();
					tmpKnowns.add(e);
					// A key whose list is missing or empty is dropped from dups so the final pass
					// does not report it.
					List<KnownVariantEntry> knownAlleles = dups.get(candidateSNPS.get(i).knownIndex);
					if (knownAlleles != null && !knownAlleles.isEmpty()) {
						dups.put(candidateSNPS.get(i).knownIndex, knownAlleles);
					} else {
						dups.remove(candidateSNPS.get(i).knownIndex);
					}
					// Candidates not in known state 1 use their list index as the entry id; those
					// in state 1 use chk, which advances only when a known list was found.
					if (candidateSNPS.get(i).knownState != 1) {
						String isKnown = e.getInfo("IsKnownVariant");
						if (knownAlleles != null) {
							// getWatchedVCFEntry removes the SNP-type knowns it reports from
							// knownAlleles, which is the list held in dups, so they are not
							// reported again at the end. If getInfo yields null the string switch
							// throws, and the catch below logs it.
							switch (isKnown) {
								case "1":
									List<VcfEntry> result = this.getWatchedVCFEntry(recycle, knownAlleles, e, i, 1, candidateSNPS.get(i).knownState);
									matchedRes.addAll(result);
									break;
								default:
									result = getWatchedVCFEntry(recycle, knownAlleles, e, i, 0, candidateSNPS.get(i).knownState);
									matchedRes.addAll(result);
									break;
							}
						}
					} else {
						String isKnown = e.getInfo("IsKnownVariant");
						if (knownAlleles != null) {
							switch (isKnown) {
								case "1":
									List<VcfEntry> result = this.getWatchedVCFEntry(recycle, knownAlleles, e, chk, 1, candidateSNPS.get(i).knownState);
									matchedRes.addAll(result);
									break;
								default:
									result = getWatchedVCFEntry(recycle, knownAlleles, e, chk, 0, candidateSNPS.get(i).knownState);
									matchedRes.addAll(result);
									break;
							}
							chk++;
						}
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}

		// Shared by the deletion and insertion loops below.
		float minFreq = f.minAlleleFreq;
		if (hasDels) {

			int s = candidateDels.size();
			for (int i = 0; i < s; i++) {
				try {
					// Deletions and insertions here use the overload without the filter argument,
					// unlike the filtered getVCFEntries.
					VcfEntry e = LocusUtils.GetEntryForInDel(recycle, candidateDels.get(i), i, this);

					// find matching known
					if (candidateDels.get(i).knownState == 1 && candidateDels.get(i).knownIndex != -1) {
						// Falling back to key - 1 lets a call match a known stored one position
						// earlier; e.g. knownIndex 120 with only 119 in dups reads the list at 119
						// and sets startedTolerance.
						int key = candidateDels.get(i).knownIndex;
						KnownVariantEntry foundEntry = null;
						boolean startedFound = false, startedTolerance = false;
						List<KnownVariantEntry> list = null;
						if (dups.containsKey(key)) {
							startedFound = true;
							list = dups.get(key);
						} else if (dups.containsKey(key - 1)) {
							startedFound = true;
							startedTolerance = true;
							list = dups.get(key - 1);
						}
						if (startedFound && list != null) {
							// Only the first Deletion-type entry in the list is taken as the
							// match.
							for (KnownVariantEntry km : list) {
								if (km.getType().equalsIgnoreCase("Deletion")) {
									foundEntry = km;
									break;
								}
							}
						}

						if (foundEntry != null) {
							// Removes the matched deletion from every key where it is the first
							// Deletion-type entry, so a known spread over several keys is consumed
							// once; keys() yields an array, so removing keys inside the loop does
							// not disturb the iteration.
							for (int k : dups.keys()) {
								KnownVariantEntry remove = null;
								List<KnownVariantEntry> knowns = dups.get(k);
								for (KnownVariantEntry km : knowns) {
									if (km.getType().equalsIgnoreCase("Deletion")) {
										remove = km;
										break;
									}
								}
								if (remove != null && remove.equals(foundEntry)) {
									// A known whose reference is one base long stays in its list
									// here and can be reported again in the final pass.
									if (remove.getRef().length() > 1)
										knowns.remove(remove);
									if (knowns.isEmpty()) {
										dups.remove(k);
									} else {
										dups.put(k, knowns);
									}
								}
							}

							// check if match
							VcfEntry watched = new VcfEntry(recycle, e.toString(), i, true);
							double alleleFreq = e.getInfoFloat("AF1");
							String[] obs = e.getAlts();
							if (!foundEntry.getAllele().equals(obs[0])) { // found but different variant
								watched.addInfo("InspectedState", PrecisStrings.getKnownInfo(2));
							} else if (alleleFreq < minFreq) {
								watched.addInfo("InspectedState", PrecisStrings.getKnownInfo(11));
							} else {
								watched.addInfo("InspectedState", PrecisStrings.getKnownInfo(1));
							}

							// Alt, start and end are replaced with the known's; e.g. a known
							// starting at 500 gives start 499 on a direct key hit and 500 when
							// matched through key - 1.
							watched.setAlts(new String[] { foundEntry.getAllele() });
							if (!startedTolerance) {
								watched.setStart(foundEntry.getStart() - 1);
							} else {
								watched.setStart(foundEntry.getStart());
							}
							watched.setEnd(foundEntry.getStop());

							// Only knowns with a multi-base reference are added to the report
							// list.
							if (foundEntry.getRef().length() > 1) {
								matchedRes.add(watched);
							}
						} else { // not found in knowns file
							// A deletion call flagged as known but with no Deletion-type known at
							// its key or key - 1 has its IsKnownVariant reset to 0.
							e.updateInfo("IsKnownVariant", "0");
						}
					}

					// The call enters results by AF1 and the candidate's alt count whether or not
					// a known was matched.
					double af;
					af = e.getInfoFloat("AF1");

					int altTh = f.altReadsThresh;
					if (af < minFreq || candidateDels.get(i).getAltCount() < altTh) {
					} else {
						results.add(e);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		}

		if (hasIns) {
			int s = candidateIns.size();
			for (int i = 0; i < s; i++) {
				try {
					// Mirrors the deletion loop with the differences noted below.
					VcfEntry e = LocusUtils.GetEntryForInDel(recycle, candidateIns.get(i), i, this);

					// find matching known
					if (candidateIns.get(i).knownState == 1 && candidateIns.get(i).knownIndex != -1) {
						// Same key or key - 1 lookup as for deletions, here for the first
						// Insertion-type known.
						int key = candidateIns.get(i).knownIndex;
						KnownVariantEntry foundEntry = null;
						boolean startedFound = false, startedTolerance = false;
						List<KnownVariantEntry> list = null;
						if (dups.containsKey(key)) {
							startedFound = true;
							list = dups.get(key);
						} else if (dups.containsKey(key - 1)) {
							startedFound = true;
							startedTolerance = true;
							list = dups.get(key - 1);
						}
						if (startedFound && list != null) {
							for (KnownVariantEntry km : list) {
								if (km.getType().equalsIgnoreCase("Insertion")) {
									foundEntry = km;
									break;
								}
							}
						}
						if (foundEntry != null) {

							// Unlike the deletion loop, the matched insertion is removed whatever
							// its reference length.
							for (int k : dups.keys()) {
								KnownVariantEntry remove = null;
								List<KnownVariantEntry> knowns = dups.get(k);
								for (KnownVariantEntry km : knowns) {
									if (km.getType().equalsIgnoreCase("Insertion")) {
										remove = km;
										break;
									}
								}
								if (remove != null && remove.equals(foundEntry)) {
									knowns.remove(remove);
									if (knowns.isEmpty()) {
										dups.remove(k);
									} else {
										dups.put(k, knowns);
									}
								}
							}

							// check if match
							String[] obs = e.getAlts();
							// On an allele match the call entry itself also gets InspectedState,
							// so the record in results carries it too.
							if (foundEntry.getAllele().equals(obs[0])) {
								e.addInfo("InspectedState", PrecisStrings.getKnownInfo(1));

							}
							try {
								// Alt and ref of equal string length get TYPE=Insertion added; a
								// NullPointerException from either getter is ignored.
								if (e.getAltsStr().length() == e.getRef().length()) {
									e.addInfo("TYPE", "Insertion");
								}
							} catch (NullPointerException err) {
							}
							// Built from the call's text after the additions above, so it inherits
							// any InspectedState and TYPE already set on the call.
							VcfEntry watched = new VcfEntry(recycle, e.toString(), i, true);
							double alleleFreq = e.getInfoFloat("AF1");
							if (!foundEntry.getAllele().equals(obs[0])) { // found but different variant
								watched.addInfo("InspectedState", PrecisStrings.getKnownInfo(2));
							} else if (alleleFreq < minFreq || e.getInfoFloat("DP") < f.indelReadDepthTheshold[0]) {
								// Low AF1 or depth below the first indel depth threshold gives
								// code 11 and the start rule of the deletion loop; a clean match
								// always uses the known start minus one, and a mismatch keeps the
								// call's start.
								watched.addInfo("InspectedState", PrecisStrings.getKnownInfo(11));
								if (!startedTolerance) {
									watched.setStart(foundEntry.getStart() - 1);
								} else {
									watched.setStart(foundEntry.getStart());
								}

							} else {
								watched.addInfo("InspectedState", PrecisStrings.getKnownInfo(1));
								watched.setStart(foundEntry.getStart() - 1);
							}

							watched.setAlts(new String[] { foundEntry.getAllele() });
							watched.setEnd(foundEntry.getStop());
							// Reported only when the known allele is longer than its reference;
							// e.g. allele AT over ref A is reported.
							if (foundEntry.getAllele().length() > foundEntry.getRef().length()) {
								matchedRes.add(watched);
							}
						}
					}
					double af;
					af = e.getInfoFloat("AF1");
					int altTh = f.altReadsThresh;
					if (af < minFreq || candidateIns.get(i).getAltCount() < altTh) {
					} else {
						results.add(e);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// remaining knowns that were not matched by a call
		if (dups != null && !dups.isEmpty()) {
			// Each remaining known gets a state from the map for its type; TIntIntHashMap.get
			// returns 0 for an absent key by default, so a missing state reads as 0.
			int  [] snpk = dups.keys();
			for (int i = 0; i < snpk.length; i++) {
				List<KnownVariantEntry> knowns = dups.get(snpk[i]);

				for (KnownVariantEntry km : knowns) {
					// Fallback state used when no stored state of at least 1 is found.
					int chek = 14;
					try {
						if (km.getType().equalsIgnoreCase("Deletion")) {
							chek = knownStatesDEL.get(snpk[i]);
							// For indels the duplicates of this known under other keys are removed
							// first, and the state they carried is used when this key has none.
							int neToUpdate = removeDuplicates(dups, snpk, km, snpk[i]);
							if (chek < 1)
								chek = neToUpdate;

						} else if (km.getType().equalsIgnoreCase("Insertion")) {
							chek = knownStatesINS.get(snpk[i]);
							int neToUpdate = removeDuplicates(dups, snpk, km, snpk[i]);
							if (chek < 1)
								chek = neToUpdate;
						} else if (km.getType().equalsIgnoreCase("SNP")) {
							chek = knownStatesSNP.get(snpk[i]);
						}
						// States below 1 become 14; if an exception is caught above, the entry is
						// still created with whatever state was reached.
						if (chek < 1) {
							chek = 14;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Ids continue from the last chk used in the SNP loop.
					VcfEntry e = createWatchedVCFEntry(recycle, km, chk++, chek);
					matchedRes.add(e);
				}
			}
		}

		// Only the call list is sorted; the report list keeps the order entries were added.
		Collections.sort(results);
		combinedRes.add(results);
		combinedRes.add(matchedRes);
		return combinedRes;
	}

	/**
	 * For every key other than kn, takes the first non-SNP entry of its list, records that key's
	 * deletion state and removes the entry when it equals km. Returns the state of the last such
	 * key in snpk order, or 14 if none has a non-SNP entry.
	 */
	private int removeDuplicates(TIntObjectHashMap<List<KnownVariantEntry>> dups, int[] snpk, KnownVariantEntry km, int kn) {
		int neToUpdate = 14;
		for (int k : snpk) {
			if (k != kn) {
				KnownVariantEntry remove = null;
				List<KnownVariantEntry> knowns2 = dups.get(k);
				for (KnownVariantEntry km2 : knowns2) {
					// The deletion state map is read here even when km is an insertion.
					if (!km2.getType().equalsIgnoreCase("SNP")) {
						neToUpdate = knownStatesDEL.get(k);
						remove = km2;
						break;
					}
				}
				if (remove != null && remove.equals(km)) {
					knowns2.remove(remove);
				}
			}
		}
		return neToUpdate;
	}

	/**
	 * Builds a VCF line for a known that no call matched: empty ID, the known's position,
	 * reference and allele, QUAL from the state, FILTER "." and empty INFO, followed by a fixed
	 * genotype column.
	 */
	private VcfEntry createWatchedVCFEntry(VcfFileIterator recycle, KnownVariantEntry km, int id, int st) {
		StringBuffer sb = new StringBuffer();
		String tab = "\t", name = "";
		sb.append(km.getChr());
		sb.append(tab);
		sb.append(km.getStart());
		sb.append(tab);
		sb.append(name);
		sb.append(tab);
		String alt = km.getAllele(), ref = km.getRef();
		// A known with no reference gets N so the REF column is never empty.
		if (ref == null) {
			ref = "N";
		}
		sb.append(ref);
		sb.append(tab);
		sb.append(alt);
		sb.append(tab);
		// QUAL is 1, or 0 when the state is 6.
		String result = "1";
		if (st == 6) {
			result = "0";
		}

		sb.append(result);
		sb.append(tab);
		sb.append(".");
		sb.append(tab);
		String info = "";
		sb.append(info);
		sb.append(tab);

		String format = "GT:PL:GQ";
		sb.append(format);

		String calls = "1/0:0,228,228:10";
		sb.append(tab);
		sb.append(calls);
		String entryString = sb.toString();
		// The three INFO fields are added after parsing because the INFO column was written empty.
		VcfEntry e = new VcfEntry(recycle, entryString, id, true);
		String typeString = PrecisStrings.getKnownInfo(st);
		e.addInfo("ObsAllele", ".");
		e.addInfo("InspectedState", typeString);

		e.addInfo("Comments", km.getComments());
		return e;

	}

	private VcfEntry GetKnownEntry(VcfFileIterator recycle, KnownVariantEntry km, int id) {
		StringBuffer sb = new StringBuffer();
		int st = knownStatesSNP.get(id);
		String tab = "\t", name = "";
		sb.append(km.getChr());
		sb.append(tab);
		sb.append(km.getStart());
		sb.append(tab);
		sb.append(name);
		sb.append(tab);
		String alt = km.getAllele();
		sb.append(".");
		sb.append(tab);
		sb.append(alt);
		sb.append(tab);

		String format = "GT:PL:GQ";
		return null;
	}

	/**
	 * Emits one entry per SNP-type known in knownAlleles, using the known's chromosome, position
	 * and allele with the call's reference, quality, INFO, FORMAT and genotype columns. The status
	 * comes from knownState, and with check 1 the call's first alt becomes ObsAllele.
	 */
	private List<VcfEntry> getWatchedVCFEntry(VcfFileIterator recycle, List<KnownVariantEntry> knownAlleles, VcfEntry snp, int id, int check, int knownState) {
		List<VcfEntry> ves = new ArrayList<>();
		List<KnownVariantEntry> knownsToRemove = new ArrayList<>();
		for (KnownVariantEntry km : knownAlleles) {
			if (!km.getType().equalsIgnoreCase("SNP")) {
				continue; // only SNP knowns are reported here
			}
			// Each entry's status is decided per known, so several known alleles at one key each
			// produce their own entry.
			StringBuffer sb = new StringBuffer();
			String tab = "\t", name = "";
			sb.append(km.getChr());
			sb.append(tab);
			sb.append(km.getStart());
			sb.append(tab);
			sb.append(name);
			sb.append(tab);
			String alt = km.getAllele(), ref = snp.getRef();
			sb.append(ref);
			sb.append(tab);
			sb.append(alt);
			sb.append(tab);
			double qual = snp.getQuality();
			sb.append(qual);
			sb.append(tab);
			sb.append(".");
			sb.append(tab);
			String info = snp.getInfoStr();
			sb.append(info);
			sb.append(tab);
			sb.append(snp.getFormat());
			sb.append(tab);
			sb.append(snp.genotypeFieldsStr);
			VcfEntry e = new VcfEntry(recycle, sb.toString(), id, true);

			String typeString = PrecisStrings.getKnownInfo(knownState);
			switch (check) {
				case 1:
					// In state 1 an allele that differs from the call's alt string gives code 2
					// and also resets IsKnownVariant on the call entry, which may already sit in
					// the caller's result list.
					if (knownState == 1 && !alt.equalsIgnoreCase(snp.getAltsStr())) { // known but different variant allele
						typeString = PrecisStrings.getKnownInfo(2);
						try {
							snp.updateInfo("IsKnownVariant", "0");
						} catch (GPRException ex) {
							ex.printStackTrace();
						}

					}
					e.addInfo("ObsAllele", snp.getAlts()[0]);

					e.addInfo("InspectedState", typeString);
					break;
				default:
					e.addInfo("ObsAllele", ".");
					e.addInfo("InspectedState", typeString);
					break;
			}

			e.addInfo("Comments", km.getComments());
			ves.add(e);
			knownsToRemove.add(km);
		}
		// Removal waits until after the loop because removing inside the for-each would throw
		// ConcurrentModificationException; non-SNP knowns stay in the list.
		for (KnownVariantEntry km : knownsToRemove) {
			knownAlleles.remove(km);
		}

		return ves;
	}

	/**
	 * Expects entries sorted by start. It drops records with a long first alt or ref, sets zero
	 * quality to 20 on the entry itself, reduces same-start runs unless keepAll, then removes
	 * adjacent duplicates of the same kind, chromosome, start and first alt.
	 */
	private List<VcfEntry> Resolve(final List<VcfEntry> entries, boolean keepAll) {

		// Zero or one entry is returned as is, with no length filter or quality change.
		if (entries.size() <= 1)
			return entries;
		List<VcfEntry> reduced = new ArrayList<>();
		int i = 1;
		while (i <= entries.size()) {
			VcfEntry e = entries.get(i - 1);
			// skip entries with alleles too long to process
			if ((e.isMnp() || e.isMixedInDel()) && (e.getAlts()[0].length() > 60 || e.getRef().length() > 60)) {
				// Any record whose first alt or reference exceeds 60 bases is skipped whatever its
				// type.
				i++;
				continue;
			} else if (e.getAlts()[0].length() > 60 || e.getRef().length() > 60) {
				i++;
				continue;
			}

			if (e.getQuality() == 0) {
				e.setQuality(20);
			}
			// Walks a run of equal starts, moving to the next record when its AF1 is at least the
			// current one and its alt and ref lengths match; otherwise the current one is emitted
			// and the next becomes current.
			if (!keepAll) {
				// multi-allelic site: keep the entry with the higher AF1 of the same shape
				while (i < entries.size() && e.getStart() == entries.get(i).getStart()) {
					// Trace: three SNPs at start 100 with AF1 0.1, 0.3, 0.2 emit 0.3 and 0.2 and
					// drop 0.1; equal AF1 values keep the later record.
					if (Float.parseFloat(e.getInfo("AF1")) <= Float.parseFloat(entries.get(i).getInfo("AF1")) && e.getAltsStr().length() == entries.get(i).getAltsStr().length() && e.getRef().length() == entries.get(i).getRef().length()) {
						e = entries.get(i);
						i++;
					} else {
						reduced.add(e);
						i++;
						e = entries.get(i - 1);
						continue;
					}
				}
			}
			reduced.add(e);
			i++;

		}

		// Resorted because the run walk can emit records out of their input order.
		Collections.sort(reduced);

		if (reduced.size() <= 1)
			return reduced;
		List<VcfEntry> nodups = new ArrayList<>();
		for (int j = 1; j < reduced.size(); j++) {
			VcfEntry current = reduced.get(j), prev = reduced.get(j - 1);
			// Only a SNP pair, a deletion pair or an insertion pair can be duplicates; on a match
			// the earlier record is kept and the extra j++ skips the later one.
			if (prev.isSnp() && current.isSnp()) {
				if (current.getChromosomeNameOri().equalsIgnoreCase(prev.getChromosomeNameOri()) && current.getStart() == prev.getStart() && current.getAlts()[0].equalsIgnoreCase(prev.getAlts()[0])) {
					nodups.add(prev);
					j++;
				} else {
					nodups.add(prev);
				}
			} else if (prev.isInDel() && current.isInDel()) {
				if (prev.isDel() && current.isDel() && current.getChromosomeNameOri().equalsIgnoreCase(prev.getChromosomeNameOri()) && current.getStart() == prev.getStart() && current.getAlts()[0].equalsIgnoreCase(prev.getAlts()[0])) {
					nodups.add(prev);
					j++;
				} else if (prev.isIns() && current.isIns() && current.getChromosomeNameOri().equalsIgnoreCase(prev.getChromosomeNameOri()) && current.getStart() == prev.getStart() && current.getAlts()[0].equalsIgnoreCase(prev.getAlts()[0])) {
					nodups.add(prev);
					j++;
				} else {
					nodups.add(prev);
				}
			} else {
				nodups.add(prev);
			}
		}
		// The loop only ever emits prev, so the final record is appended here unless it is already
		// present.
		if (!nodups.contains(reduced.get(reduced.size() - 1)))
			nodups.add(reduced.get(reduced.size() - 1));
		return nodups;
	}

	/**
	 * Unfiltered builder; an equal ref and alt (case-insensitive) throws, which getVCFEntries
	 * catches to drop the candidate.
	 */
	private VcfEntry GetEntryForSNP(VcfFileIterator recycle, CandidateSNP snp, int id) throws Exception {
		SnppetsModel model = new SnppetsModel(2, 0.0001f);
		StringBuffer sb = new StringBuffer();
		String tab = "\t", name = "";
		sb.append(getChr());
		sb.append(tab);
		sb.append(snp.getPosition());
		sb.append(tab);
		sb.append(name);
		sb.append(tab);
		// Alleles are stored as character codes and written as single-character strings.
		String alt = Character.toString((char) snp.getAltAllele()), ref = Character.toString((char) snp.getRefAllele());
		if (ref.equalsIgnoreCase(alt)) {
			throw new Exception("invalid alt");
		}
		sb.append(ref);
		sb.append(tab);
		sb.append(alt);
		sb.append(tab);
		// Example: logOdds 100 and altQuality 3 give |2 * 10 * 3| = 60; the result is capped at
		// 255 and truncated to int.
		int qscore = (int) Math.min(255, Math.abs(Math.log10(snp.getLogOdds()) * 10 * snp.getAltQuality()));
		if (qscore <= 0) {
			// Fallback when the first score is 0 or below, e.g. altQuality 2 and refQuality 1 give
			// |100 - 10| = 90.
			qscore = (int) Math.min(255, Math.abs(Math.pow(10, snp.getAltQuality()) - Math.pow(10, snp.getRefQuality())));
		}
		sb.append(qscore);
		sb.append(tab);

		// Marked fail, with knownState set to 6, only when the fallback score is still 0 or below.
		boolean fail = false;
		if (snp instanceof CandidateIndel) {
			if (qscore <= 0) {
				snp.knownState = 6;
				fail = true;
			}
		} else {
			if (qscore <= 0) {
				snp.knownState = 6;
				fail = true;
			}

		}

		// getDP4 must return at least four values, since all four are written into the DP4 field
		// below.
		int[] dp4 = (snp.getDP4());

		snp.getDirectionalDP4();

		float af = 0;

		float altCount = snp.getAltCount();
		float totalBasesDepth = snp.getTotalDepth();
		// Depth minus one is the divisor, e.g. 5 alt reads at depth 51 give 5 / 50 = 0.1; a depth
		// of 1 or less divides by 1. AF below 0.001 also marks the record fail.
		af = altCount / (totalBasesDepth > 1 ? totalBasesDepth - 1 : 1f);
		if (af < 0.001) {
			fail = true;
		}
		if (fail) {
			sb.append("fail");
		} else {
			sb.append("PASS");
		}

		sb.append(tab);
		StringBuffer info = new StringBuffer();
		String seperator = ";";
		info.append("ALTCOUNT=");
		info.append("" + snp.getAltCount());
		info.append(seperator);

		info.append("DP=");
		info.append((snp.getTotalDepth() > 1 ? snp.getTotalDepth() - 1 : 1f));
		info.append(seperator);
		String st = dp4[0] + "," + dp4[1] + "," + dp4[2] + "," + dp4[3];
		info.append("DP4=");
		info.append(st);
		info.append(seperator);

		info.append("AF1=");
		info.append("" + af);
		info.append(seperator);
		info.append("AF=");
		info.append("" + af);
		info.append(seperator);
		info.append("MQ=");
		info.append(Math.max(snp.getAltQuality(), snp.getRefQuality()));
		info.append(seperator);
		info.append("IsKnownVariant=");
		// IsKnownVariant is 0 for state -1 or an empty known-info list, otherwise 1.
		List<String> change = getKnownInfo(snp);
		String category = PrecisStrings.getKnownInfo(snp.knownState);
		if (snp.knownState == -1) {
			info.append(0);
			info.append(seperator);

		} else if (change.isEmpty()) {
			info.append(0);
			info.append(seperator);
		} else {
			info.append(1);
			info.append(seperator);
		}
		info.append("SINGLE_CONSENSUS=" + snp.getSingleConsensusRead() + seperator);
		info.append("DUPLEX_CONSENSUS=" + snp.getDuplexConsensusRead() + seperator);

		boolean add = true;
		String entryString = sb.toString() + info.toString();

		// Only the second VcfEntry, which adds FORMAT and the genotype from getGenotype(snp, af),
		// is returned.
		VcfEntry e = new VcfEntry(recycle, entryString, id, true);
		if (add) {
			String format = "GT:PL:GQ";
			String calls = getGenotype(snp, af);
			entryString = sb.toString() + info.toString() + tab + format + tab + calls;
			e = new VcfEntry(recycle, entryString, id, true);
		}
		return e;

	}

	/**
	 * Filtered builder: any exception, including an invalid allele, is caught and turned into a
	 * null return rather than thrown.
	 */
	private VcfEntry GetEntryForSNP(VcfFileIterator recycle, CandidateSNP snp, int id, SnppetsFilter f) throws Exception {
		try {
			SnppetsModel model = new SnppetsModel(2, 0.0001f);
			StringBuffer sb = new StringBuffer();
			String tab = "\t", name = "";
			sb.append(getChr());
			sb.append(tab);
			sb.append(snp.getPosition());
			sb.append(tab);
			sb.append(name);
			sb.append(tab);
			String alt = Character.toString((char) snp.getAltAllele());
			String ref = Character.toString((char) snp.getRefAllele());
			// The character 0 as either allele is rejected along with equal alleles.
			if (ref.equalsIgnoreCase(alt) || alt.isEmpty() || ref.isEmpty() || alt.equalsIgnoreCase("0") || ref.equalsIgnoreCase("0")) {
				throw new Exception("invalid alt");
			}
			sb.append(ref);
			sb.append(tab);
			sb.append(alt);
			sb.append(tab);
			// Same score and fallback as the unfiltered builder.
			int qscore = (int) Math.min(255, Math.abs(Math.log10(snp.getLogOdds()) * 10 * snp.getAltQuality()));
			if (qscore <= 0) {
				qscore = (int) Math.min(255, Math.abs(Math.pow(10, snp.getAltQuality()) - Math.pow(10, snp.getRefQuality())));
			}
			sb.append(qscore);
			sb.append(tab);

			boolean fail = false;
			if (snp instanceof CandidateIndel) {
				// The filter's quality threshold replaces the zero test; e.g. threshold 20 and
				// score 15 mark the record fail and set knownState to 6.
				if (qscore < f.getCalQThresh()) {
					snp.knownState = 6;
					fail = true;
				}
			} else {
				if (qscore < f.getCalQThresh()) {
					snp.knownState = 6;
					fail = true;
				}

			}

			int[] dp4 = (snp.getDP4());

			snp.getDirectionalDP4();

			float af = 0f;
			float altCount = snp.getAltCount();
			float totalBasesDepth = snp.getTotalDepth();
			// Same frequency rule as the unfiltered builder: altCount over depth minus one, and
			// below 0.001 means fail.
			af = altCount / (totalBasesDepth > 1 ? totalBasesDepth - 1 : 1f);
			if (af < 0.001) {
				fail = true;
			}
			if (fail) {
				sb.append("fail");
			} else {
				sb.append("PASS");
			}

			sb.append(tab);
			StringBuffer info = new StringBuffer();
			String seperator = ";";
			info.append("ALTCOUNT=");
			info.append("" + snp.getAltCount());
			info.append(seperator);

			info.append("DP=");
			info.append((snp.getTotalDepth() > 1 ? totalBasesDepth - 1 : 1f));
			info.append(seperator);
			String st = dp4[0] + "," + dp4[1] + "," + dp4[2] + "," + dp4[3];
			info.append("DP4=");
			info.append(st);
			info.append(seperator);

			info.append("AF1=");
			info.append("" + af);
			info.append(seperator);
			info.append("AF=");
			info.append("" + af);
			info.append(seperator);
			info.append("MQ=");
			info.append(Math.max(snp.getAltQuality(), snp.getRefQuality()));
			info.append(seperator);
			info.append("IsKnownVariant=");

			List<String> change = getKnownInfo(snp);
			String category = PrecisStrings.getKnownInfo(snp.knownState);
			// Here IsKnownVariant is 1 for every state other than -1, including state 6 set by a
			// failed quality check above.
			if (snp.knownState == -1) {
				info.append(0);
				info.append(seperator);

			} else if (change.isEmpty()) {
				if (snp.knownState != -1)
					info.append(1);
				else
					info.append(0);
				info.append(seperator);

			} else {
				info.append(1);
				info.append(seperator);
			}
			// Consensus counts are written only when the filter asks for them.
			if (f != null && f.reportConsensusStatsInVCF()) {
				info.append("SINGLE_CONSENSUS=" + snp.getSingleConsensusRead() + seperator);
				info.append("DUPLEX_CONSENSUS=" + snp.getDuplexConsensusRead() + seperator);

			}

			boolean add = true;
			String entryString = sb.toString() + info.toString();
			VcfEntry e = new VcfEntry(recycle, entryString, id, true);
			if (add) {
				String format = "GT:PL:GQ";
				String calls = getGenotype(snp, af);
				entryString = sb.toString() + info.toString() + tab + format + tab + calls;
				e = new VcfEntry(recycle, entryString, id, true);
			} else
				return null;

			return e;
		} catch (Exception q) {
		}
		// Reached only after an exception was caught.
		return null;

	}

	/**
	 * Returns an empty list when the candidate is not tied to a known; callers here only test
	 * whether the result is empty.
	 */
	private List<String> getKnownInfo(CandidateSNP snp) {
		List<String> info = new ArrayList<>();
		// Either marker being -1 means not known.
		if (snp.knownState == -1 || snp.knownIndex == -1)
			return info;// empty as not known
		String result = "";
		// Every state except 1 keeps the alt character as the first item, followed by a label and
		// a flag.
		info.add(result + (char) snp.getAltAllele());
		if (info.isEmpty())
			System.out.println("");

		switch (snp.knownState) {
			case 0:
				info.add("NO DATA");
				info.add("F");
				break;
			case 1:
				// State 1 starts over: non-indels get a fixed known label, and indels depend on
				// the known list at their knownIndex.
				info = new ArrayList<>();

				if (!(snp instanceof CandidateIndel)) {
					info.add("KNOWN VARIANT");
					info.add("T");
					break;
				}
				final String alt2 = ((CandidateIndel) snp).getAlt();

				int loc = snp.knownIndex;

				// A key with entries but knownIndex 0, or no exact allele match, leaves the list
				// empty, which callers read as not known.
				if (knowns.containsKey(loc)) { // there are known entries in this locus.
					List<KnownVariantEntry> km = knowns.get(loc);
					if (loc > 0) {
						populateExactInfoList(info, km, alt2, result, snp);
					}

				} else {
					info.add("KNOWN VARIANT");
					info.add("T");
				}

				break;
			case 2:
				info.add("FILTERED: ReadDepth");
				info.add("F");
				break;
			case 3:
				info.add("FILTERED: three prime");
				info.add("F");
				break;
			case 4:
				info.add("FILTERED: Allele Frequency");
				info.add("F");
				break;
			case 5:
				info.add("FILTERED: Five Prime");
				info.add("F");
				break;
			default:
				info.add("Unknown");
				info.add("F");
				break;
		}

		if (info.isEmpty()) {
			System.out.println("");
		}
		return info;
	}

	/**
	 * Adds alt, label and flag for the first known whose allele equals alt2 exactly
	 * (case-sensitive); a null list leaves info unchanged.
	 */
	private void populateExactInfoList(List<String> info, List<KnownVariantEntry> km, final String alt2, String result, CandidateSNP snp) {
		if (km == null)
			return;
		for (KnownVariantEntry variantEntry : km) {
			if (variantEntry.getAllele().equals(alt2)) { // exact allele match
				info.add(result + (char) snp.getAltAllele());
				info.add("KNOWN VARIANT");
				info.add("T");
				break;
			}
		}
	}

	/**
	 * Builder for a paired-sample SNP; FILTER is always Pass and the quality has no fallback when
	 * the log-odds score is 0.
	 */
	private VcfEntry GetCommonEntryForSNP(VcfFileIterator recycle, CommonPairSNP snp, int id) throws Exception {
		SnppetsModel model = new SnppetsModel(2, 0.0001f);
		double[] ll0 = model.getGenotypeLikelihoods(snp, 0), ll = model.getGenotypeLikelihoods(snp, 1);
		StringBuffer sb = new StringBuffer();
		String tab = "\t", name = "";
		sb.append(getChr());
		sb.append(tab);
		sb.append(snp.getPosition());
		sb.append(tab);
		sb.append(name);
		sb.append(tab);
		String alt = Character.toString((char) snp.getAltAllele()), ref = Character.toString((char) snp.getRefAllele());
		if (ref.equalsIgnoreCase(alt)) {
			throw new Exception("invalid alt");
		}
		sb.append(ref);
		sb.append(tab);
		sb.append(alt);
		sb.append(tab);
		// Same capped log-odds score as GetEntryForSNP, written straight into the QUAL column.
		sb.append((int) Math.min(255, Math.abs(Math.log10(snp.getLogOdds()) * 10 * snp.getAltQuality())));
		sb.append(tab);
		sb.append("Pass");
		sb.append(tab);
		StringBuffer info = new StringBuffer();
		String seperator = ";";

		info.append("DP=");
		info.append((snp.getTotalDepth() > 1 ? snp.getTotalDepth() - 1 : 1f));
		info.append(seperator);
		int[] dp4 = snp.getDP4();
		int[] cstats = snp.getDirectionalDP4();
		float af = 0f;
		if (dp4 != null) {
			// Example: DP4 10,10,5,5 at depth 31 gives (5 + 5) / 30 = 0.333; above 1 it becomes 1
			// minus the ref share, then is clamped to 1, and a negative value becomes 0.1.
			af = (float) (dp4[2] + dp4[3]) / (snp.getTotalDepth() > 1 ? snp.getTotalDepth() - 1 : 1f);
			if (af > 1) {
				af = 1 - (dp4[0] + dp4[1]) / (snp.getTotalDepth() > 1 ? snp.getTotalDepth() - 1 : 1f);
			}
			if (af > 1) {
				af = 1;
			} else if (af < 0) {
				af = 0.1f;
			}
		} else {
			throw new Exception("dp4 not set");
		}
		String st = dp4[0] + "," + dp4[1] + "," + dp4[2] + "," + dp4[3];
		// DP4 prefers the directional counts when present, while STDP4 below always holds the
		// plain DP4 counts.
		if (cstats != null) {
			st = cstats[0] + "," + cstats[1] + "," + cstats[2] + "," + cstats[3];
		}
		info.append("DP4=");
		info.append(st);
		info.append(seperator);

		st = "" + dp4[0] + "," + dp4[1] + "," + dp4[2] + "," + dp4[3];
		info.append("STDP4=");
		info.append(st);
		info.append(seperator);

		info.append("AF1=");
		info.append("" + af);
		info.append(seperator);
		info.append("AN=");
		info.append("" + snp.getTotalBasesInGenotype());
		info.append(seperator);
		info.append("MQ=");
		info.append(Math.max(snp.getAltQuality(), snp.getRefQuality()));

		boolean add = true;
		String entryString = sb.toString() + info.toString();

		VcfEntry e = new VcfEntry(recycle, entryString, id, true);
		if (add) {
			String format = "GT:PL:GQ";
			String calls = getGenotype(snp, af);
			entryString = sb.toString() + info.toString() + tab + format + tab + calls;
			e = new VcfEntry(recycle, entryString, id, true);
		} else
			return null;

		return e;

	}

	/**
	 * A known counts when its span covers the base before the indel start and both references, or
	 * both alleles, are longer than one base.
	 */
	private boolean isKnownIndel(CandidateIndel indel) {
		boolean result = false;
		if (knowns != null && !knowns.isEmpty()) {
			for (int k : knowns.keys()) {
				List<KnownVariantEntry> list2 = knowns.get(k);
				for (KnownVariantEntry km : list2) {
					// the known must span the base before the indel start
					if (km.getStart() > indel.getStart() - 1 || km.getStop() < indel.getStart() - 1) {
						// Example: an indel starting at 201 needs a known spanning position 200.
						continue;
					}
					if (km.getRef().length() > 1 && indel.getRef().length() > 1) {
						result = true;
						break;
					}
					if (km.getAllele().length() > 1 && indel.getAlt().length() > 1) {
						result = true;
						break;
					}
				}
			}
			if (!result) {
				// Fallback lookup by offset from the padded start, e.g. locus start 1000 and indel
				// position 1012 give key 12; this branch checks only the deletion states.
				int pos = indel.getPosition() - getStart();
				if (indel.getRef().length() > 1 && knownStatesDEL.containsKey(pos)) {
					return true;
				}
			}
			return result;
		}
		// With no knowns at all both deletion and insertion states are checked at the offset.
		int pos = indel.getPosition() - getStart();
		if (indel.getRef().length() > 1 && knownStatesDEL.containsKey(pos)) {
			return true;
		}
		if (indel.getAlt().length() > 1 && knownStatesINS.containsKey(pos)) {
			return true;
		}
		return result;
	}

	/**
	 * Picks the genotype with the lowest PL, ties going to the later index, and derives GQ from
	 * that genotype's likelihood.
	 */
	private String getGenotype(CandidateSNP snp) {
		double[] likelihoods = new SnppetsModel(2, 0.0001f).getGenotypeLikelihoods(snp);
		int best = -1;
		double lowest = Double.POSITIVE_INFINITY;
		DiploidGenotype genotype = DiploidGenotype.createDiploidGenotype(snp.getRefAllele(), snp.getAltAllele());
		DiploidGenotype[] genotypes = new DiploidGenotype[3];
		genotypes[0] = DiploidGenotype.createDiploidGenotype(snp.getRefAllele(), snp.getRefAllele());
		genotypes[1] = DiploidGenotype.createDiploidGenotype(snp.getRefAllele(), snp.getAltAllele());
		genotypes[2] = DiploidGenotype.createDiploidGenotype(snp.getAltAllele(), snp.getAltAllele());
		SnppetsModel.extractRefHetHom(likelihoods, snp.getRefAllele(), snp.getAltAllele(), genotypes);
		String pl = Likelihood.convertLikelihoodsToPLString(likelihoods, genotypes);
		String[] pls = pl.split(",");
		// lowest PL is the most likely genotype
		for (int j = 0; j < pls.length; j++) {
			// Comparing with <= means equal PLs pick the later genotype.
			if (Integer.parseInt(pls[j]) <= lowest) {
				lowest = Integer.parseInt(pls[j]);
				best = j;
			}
		}
		String gt = "*/*";
		switch (best) {
			case 0:
				gt = "1/0";
				genotype = DiploidGenotype.createDiploidGenotype(snp.getRefAllele(), snp.getRefAllele());
				break;
			case 1:
				gt = "0/1";
				break;
			case 2:
				gt = "1/1";
				genotype = DiploidGenotype.createDiploidGenotype(snp.getAltAllele(), snp.getAltAllele());
				break;
			default:
				break;
		}
		// GQ is 10 times 10 to the power of minus one tenth of the log10 value returned for the
		// chosen genotype, truncated to int.
		String gq = "" + (int) (10.0 * Math.pow(10.0,
				-1.0 * Likelihood.getGQLog10FromLikelihoods(genotype.ordinal(), likelihoods) / 10.0));
		return gt + ":" + pl + ":" + gq;
	}

	/**
	 * Used by both SNP builders. Reweights the ref, het and hom likelihoods by the observed allele
	 * frequency, log-normalises them and picks the highest, with forced outcomes for mid-range and
	 * near-1 frequencies.
	 */
	private String getGenotype(CandidateSNP snp, float af) {
		double[] likelihoods = new SnppetsModel(2, 0.0001f).getGenotypeLikelihoods(snp);
		int best = -1;
		double highest = Double.NEGATIVE_INFINITY;
		DiploidGenotype.createDiploidGenotype(snp.getRefAllele(), snp.getAltAllele());
		DiploidGenotype[] genotypes = new DiploidGenotype[3];
		genotypes[0] = DiploidGenotype.createDiploidGenotype(snp.getRefAllele(), snp.getRefAllele());
		genotypes[1] = DiploidGenotype.createDiploidGenotype(snp.getRefAllele(), snp.getAltAllele());
		genotypes[2] = DiploidGenotype.createDiploidGenotype(snp.getAltAllele(), snp.getAltAllele());
		// Returns the ref, het, hom triple that every later step indexes as 0, 1 and 2.
		double[] refHetHom = SnppetsModel.extractRefHetHom(likelihoods, snp.getRefAllele(), snp.getAltAllele(),
				genotypes);
		// weight the het/hom likelihoods by the observed allele frequency
		if (af > 0.3f && af < 0.75f) {
			// Only the hom value is scaled in this band, e.g. af 0.5 halves it.
			refHetHom[2] *= (double) af;
		}
		// Low frequency scales hom by af and het by 1 - af; high frequency scales only het.
		// Between 0.2 and 0.3 and between 0.75 and 0.8 no scaling happens.
		if (af < 0.2) {
			refHetHom[2] *= (double) af;
			refHetHom[1] *= (double) (1.0f - af);
		} else if (af > 0.8) {
			refHetHom[1] *= (double) (1.0f - af);
		}
		// PL is taken from the scaled triple, while the choice and GQ use the normalised values.
		double[] normalized = LocusUtils.logNormalize(refHetHom, false, false);
		String pl = Likelihood.convertLikelihoodsToPLString(refHetHom);
		pl.split(",");
		// Ties go to the later genotype because of the >= test.
		for (int j = 0; j < normalized.length; j++) {
			if (normalized[j] >= highest) {
				highest = normalized[j];
				best = j;
			}
		}
		String gt = "*/*";
		// Any frequency strictly between 0.3 and 0.75 is called heterozygous whatever the
		// likelihoods say.
		if (af > 0.3f && af < 0.75f) {
			best = 1;
		}
		switch (best) {
			case 0:
				gt = "0/0";
				DiploidGenotype.createDiploidGenotype(snp.getRefAllele(), snp.getRefAllele());
				break;
			case 1:
				gt = "0/1";
				break;
			case 2:
				gt = "1/1";
				DiploidGenotype.createDiploidGenotype(snp.getAltAllele(), snp.getAltAllele());
				break;
			default:
				break;
		}
		// GQ is the chosen normalised value times 100, clamped to 0..99 and truncated.
		String gq = "" + (int) Math.max(0.0, Math.min(99.0, normalized[best] * 100.0));
		// Example: af 0.97 always yields 1/1:0,0,255:99.
		if (af > 0.95) {
			gt = "1/1";
			pl = "0,0,255";
			gq = "99";
		}
		return gt + ":" + pl + ":" + gq;
	}

	/**
	 * Sample 0 goes through the single-sample genotype; any other sample uses likelihoods for
	 * sample 1 and altAlleleNorm for the heterozygous genotype.
	 */
	private String getGenotype(CommonPairSNP snp, int sample) {
		if (sample == 0) {
			return getGenotype(snp);
		}
		// The hom genotype below still uses the plain alt allele rather than altAlleleNorm.
		double[] likelihoods = new SnppetsModel(2, 0.0001f).getGenotypeLikelihoods(snp, 1);
		int best = -1;
		double lowest = Double.POSITIVE_INFINITY;
		DiploidGenotype genotype = DiploidGenotype.createDiploidGenotype(snp.getRefAllele(), snp.altAlleleNorm);
		DiploidGenotype[] genotypes = new DiploidGenotype[3];
		genotypes[0] = DiploidGenotype.createDiploidGenotype(snp.getRefAllele(), snp.getRefAllele());
		genotypes[1] = DiploidGenotype.createDiploidGenotype(snp.getRefAllele(), snp.altAlleleNorm);
		genotypes[2] = DiploidGenotype.createDiploidGenotype(snp.getAltAllele(), snp.getAltAllele());
		SnppetsModel.extractRefHetHom(likelihoods, snp.getRefAllele(), snp.altAlleleNorm, genotypes);
		String pl = Likelihood.convertLikelihoodsToPLString(likelihoods, genotypes);
		String[] pls = pl.split(",");
		for (int j = 0; j < pls.length; j++) {
			if (Integer.parseInt(pls[j]) <= lowest) {
				lowest = Integer.parseInt(pls[j]);
				best = j;
			}
		}
		String gt = "*/*";
		switch (best) {
			case 0:
				gt = "1/0";
				genotype = DiploidGenotype.createDiploidGenotype(snp.getRefAllele(), snp.getRefAllele());
				break;
			case 1:
				gt = "0/1";
				break;
			case 2:
				gt = "1/1";
				genotype = DiploidGenotype.createDiploidGenotype(snp.getAltAllele(), snp.getAltAllele());
				break;
			default:
				break;
		}
		String gq = "" + (int) (10.0 * Math.pow(10.0,
				-1.0 * Likelihood.getGQLog10FromLikelihoods(genotype.ordinal(), likelihoods) / 10.0));
		return gt + ":" + pl + ":" + gq;
	}

	/**
	 * Picks the highest likelihood but only among values of at least 0.0, so if all are negative
	 * best stays -1 and the call stays 1/1; GQ is always taken for index 1.
	 */
	private String getGenotypeIndel(CandidateIndel indel) {
		double[] likelihoods = new SnppetsModel(2, 0.0001f).getIndelGenotypeLikelihoods(indel);
		int best = -1;
		double highest = 0.0;
		// Ties go to the later genotype because of the >= test.
		for (int j = 0; j < likelihoods.length; j++) {
			if (likelihoods[j] >= highest) {
				highest = likelihoods[j];
				best = j;
			}
		}
		String gt = "1/1";
		switch (best) {
			case 0:
				gt = "0/0";
				break;
			case 1:
				gt = "0/1";
				break;
			case 2:
				gt = "1/1";
				break;
			default:
				break;
		}
		String pl = Likelihood.convertLikelihoodsToPLString(likelihoods);
		String gq = "" + (int) (10.0
				* Math.pow(10.0, -1.0 * Likelihood.getGQLog10FromLikelihoods(1, likelihoods) / 10.0));
		return gt + ":" + pl + ":" + gq;
	}

	/**
	 * Same selection as the one-argument form; af above 0.95 overrides the result with
	 * 1/1:0,0,255:255.
	 */
	private String getGenotypeIndel(CandidateIndel indel, float af) {
		double[] likelihoods = new SnppetsModel(2, 0.0001f).getIndelGenotypeLikelihoods(indel);
		int best = -1;
		double highest = 0.0;
		for (int j = 0; j < likelihoods.length; j++) {
			if (likelihoods[j] >= highest) {
				highest = likelihoods[j];
				best = j;
			}
		}
		String gt = "1/1";
		switch (best) {
			case 0:
				gt = "0/0";
				break;
			case 1:
				gt = "0/1";
				break;
			case 2:
				gt = "1/1";
				break;
			default:
				break;
		}
		String pl = Likelihood.convertLikelihoodsToPLString(likelihoods);
		String gq = "" + (int) (10.0
				* Math.pow(10.0, -1.0 * Likelihood.getGQLog10FromLikelihoods(1, likelihoods) / 10.0));
		if (af > 0.95) {
			gt = "1/1";
			pl = "0,0,255";
			gq = "255";
		}
		return gt + ":" + pl + ":" + gq;
	}

	/**
	 * Flags are left as they were, so call this only after the VCF builders are done with this
	 * locus.
	 */
	public void free() {
		candidateDels = null;
		candidateIns = null;
		candidateSNPS = null;
		tumorVariants = null;
		normalVariants = null;
	}

	@Override
	public String toString() {
		// Uses the padded bounds, e.g. chr1:90-210 for the padded SNP example.
		return getChr() + ":" + getStart() + "-" + getStop();
	}

	public void setHasVariants(boolean hasVariants) {
		this.hasVars = hasVariants;

	}

	/**
	 * A null here is replaced by an empty map on the next getter call.
	 */
	public void setTumorVars(TIntObjectHashMap<List> tumorVariants) {
		this.tumorVariants = tumorVariants;
	}

	/**
	 * Even a read stores a new map, so getters change state on a locus that had none.
	 */
	public TIntObjectHashMap getTumorVariants() {
		if (tumorVariants == null) {
			tumorVariants = new TIntObjectHashMap<List>();
		}
		return tumorVariants;
	}

	public TIntObjectHashMap getNormalVariants() {
		if (normalVariants == null) {
			normalVariants = new TIntObjectHashMap<List>();
		}
		return normalVariants;
	}

	public void setNormalVars(TIntObjectHashMap<List> normalVariants) {
		this.normalVariants = normalVariants;
	}

	/**
	 * Reads a tab-separated region file in file order; the header skip applies only before the
	 * first data line. An empty file, or one holding only header lines, leaves line null, and the
	 * resulting exception is printed and rethrown.
	 */
	public static Locus[] getCoordsUnsorted(String filePath) throws IOException {
		List<Locus> positions = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new FileReader(filePath))) {
			String line = in.readLine();
			// Skip comments, empty lines and header lines
			while (line.isEmpty() || line.startsWith("#") || line.trim().isEmpty() || line.contains("browser") || line.contains("track")) {
				// A line containing browser or track anywhere, not just at its start, counts as a
				// header here.
				line = in.readLine();
			}
			Locus chromosome = null;
			int chrIndex = 1;
			String[] toks = line.split("\t");
			chrIndex = Utils.ChrAsInt(toks[0]);
			while (line != null) {
				toks = line.split("\t");
				chrIndex = Utils.ChrAsInt(toks[0]);
				// Column count decides the constructor: 3 and 6 or more pass the parsed index, 4
				// and 5 let the name constructor compute it, and 1 or 2 columns throw invalid bed
				// file.
				switch (toks.length) {
					case 3:
						// Start and end are stored as read, with no padding; a negative start
						// becomes 0 through the constructor.
						positions.add(new Locus(toks[0], chrIndex, Integer.parseInt(toks[1]), Integer.parseInt(toks[2])));
						line = in.readLine();
						break;
					case 4:
					case 5:
						positions.add(new Locus(toks[0], Integer.parseInt(toks[1]), Integer.parseInt(toks[2])));
						line = in.readLine();
						// filter till next locus
						while (toks.length < 3 && line != null) {
							toks = line.split("\t");
							line = in.readLine();
						}
						break;
					case 6:
						if (toks[5].trim().equalsIgnoreCase("+")) {
							int strand = 0;
						}
						positions.add(new Locus(toks[0], chrIndex, Integer.parseInt(toks[1]), Integer.parseInt(toks[2])));
						line = in.readLine();
						break;
					default:
						// Only column 6 onward is consulted for a strand, and it does not change
						// the stored locus.
						if (toks.length > 6) {
							if (toks[5].trim().equalsIgnoreCase("+")) {
								int strand = 0;
							}
							positions.add(new Locus(toks[0], chrIndex, Integer.parseInt(toks[1]), Integer.parseInt(toks[2])));
							line = in.readLine();
						} else {
							// Fewer than three columns after the header means the file is
							// rejected.
							throw new IOException("invalid bed file");
						}
						break;
				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return positions.toArray(new Locus[0]);
	}

	public static Locus[] getCoords(String filePath) throws IOException {
		List<Locus> positions = new ArrayList<>();

		// Same parsing as getCoordsUnsorted but read through the stream that SamBamUtil opens for
		// the path, with an extra trailing locus and sorting afterwards.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(SamBamUtil.getStreamReader(filePath)))) {
			String line = in.readLine();
			// Skip comments, empty lines and header lines
			while (line.isEmpty() || line.startsWith("#") || line.trim().isEmpty() || line.contains("browser") || line.contains("track")) {
				line = in.readLine();
			}
			Locus chromosome = null;
			int chrIndex = 1;
			String[] toks = line.split("\t");
			chrIndex = Utils.ChrAsInt(toks[0]);
			while (line != null) {
				toks = line.split("\t");
				chrIndex = Utils.ChrAsInt(toks[0]);
				switch (toks.length) {
					case 3:
						positions.add(new Locus(toks[0], chrIndex, Integer.parseInt(toks[1]), Integer.parseInt(toks[2])));
						line = in.readLine();
						break;
					case 4:
					case 5:
						positions.add(new Locus(toks[0], Integer.parseInt(toks[1]), Integer.parseInt(toks[2])));
						line = in.readLine();
						// filter till next locus
						while (toks.length < 3 && line != null) {
							toks = line.split("\t");
							line = in.readLine();
						}
						break;
					case 6:
						if (toks[5].trim().equalsIgnoreCase("+")) {
							int strand = 0;
						}
						positions.add(new Locus(toks[0], chrIndex, Integer.parseInt(toks[1]), Integer.parseInt(toks[2])));
						line = in.readLine();
						break;
					default:
						if (toks.length > 6) {
							if (toks[5].trim().equalsIgnoreCase("+")) {
								int strand = 0;
							}
							positions.add(new Locus(toks[0], chrIndex, Integer.parseInt(toks[1]), Integer.parseInt(toks[2])));
							line = in.readLine();
						} else {
							throw new IOException("invalid bed file");
						}
						break;
				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		Locus[] coords;
		// Appends a locus from the last file-order locus's stop to stop + 1 on its chromosome,
		// e.g. chr1 500-600 adds chr1 600-601, before sorting.
		Locus endLocus = positions.get(positions.size() - 1);
		positions.add(new Locus(endLocus.getChr(), endLocus.getChrIndex(), endLocus.getStop(), endLocus.getStop() + 1));
		// After sorting, the appended locus sits among the loci of its chromosome by start rather
		// than necessarily at the end.
		Collections.sort(positions);
		coords = positions.toArray(new Locus[0]);

		return coords;
	}

	/**
	 * Returns one array for modes -1, 0 and 1 (reference, intersection, probes) and two for mode 2
	 * (reference then probes); any other mode with probes given returns an empty list.
	 */
	public static List<Locus[]> getFilteredCoords(String refGp, String probes, int both) throws IOException {
		Locus[] coords3 = {};
		List<Locus[]> result2 = new ArrayList<>();
		if (probes == null || probes.isEmpty()) {
			result2.add(getCoords(refGp));
		} else {

			// Without a probes path the mode is ignored and the reference regions are returned
			// alone.
			switch (both) {
				// Do Not Subset
				case -1:
					result2.add(getCoords(refGp));
					break;
				case 0:
					// Subset filter
					coords3 = getIntersecting(getCoords(refGp), getCoords(probes));
					result2.add(coords3);
					break;
				case 1:
					result2.add(getCoords(probes));
					break;
				case 2: // Add
					result2.add(getCoords(refGp));
					result2.add(getCoords(probes));

					break;
			}
		}
		return result2;
	}

	/**
	 * Both arrays should be sorted by chromosome index then start, as getCoords returns them. Each
	 * overlap becomes a new locus on a1's chromosome spanning the larger start to the smaller
	 * stop, with bounds inclusive.
	 */
	public static Locus[] getIntersecting(final Locus[] a1, final Locus[] a2) {
		int next = 0;

		Set<Locus> results = new LinkedHashSet<>();

		for (int i = 0; i < a1.length; i++) {
			Locus locus1 = a1[i];
			// Scanning resumes at next, the last a2 index that overlapped, so earlier a2 loci are
			// not rescanned for later a1 loci.
			for (int j = next; j < a2.length; j++) {
				Locus locus2 = a2[j];
				if (locus2.chrIndex < locus1.chrIndex)
					continue; // not up to matching chr yet

				if (locus2.chrIndex > locus1.chrIndex)
					break;
				// chromosomes match
				if (locus2.getStop() < locus1.getStart())
					continue; // not up to overlapping region yet

				if (locus2.getStart() > locus1.getStop())
					break;

				// Example: a1 chr1 100-200 and a2 chr1 150-300 give chr1 150-200; touching at 200
				// gives 200-200.
				int oLeft = Math.max(locus1.getStart(), locus2.getStart());
				int oRight = Math.min(locus1.getStop(), locus2.getStop());
				Locus result = new Locus(locus1.getChr(), locus1.getChrIndex(), oLeft, oRight);
				results.add(result);
				next = j;
			}
		}
		int total = results.size();
		List<Locus> array = new ArrayList<>(results);
		// Locus defines no equals here, so the set keeps every overlap object; the appended
		// stop..stop+1 locus mirrors getCoords, but the result is not resorted.
		if (total > 0) {
			Locus endLocus = array.get(total - 1);
			array.add(new Locus(endLocus.getChr(), endLocus.getChrIndex(), endLocus.getStop(), endLocus.getStop() + 1));
		}
		return array.toArray(new Locus[0]);
	}

	/**
	 * Ignores this and uses inclusive padded bounds, so loci sharing one coordinate are not
	 * disjoint.
	 */
	public final boolean disjointP(Locus l1, Locus l2) {
		return l1.chrIndex != l2.chrIndex || l1.start > l2.stop || l2.start > l1.stop;
	}

	/**
	 * Each of the three family setters also raises hasSNP, which makes HasVariants true.
	 */
	public void setChildVars(TIntObjectHashMap<List> intObjectHashMap) {
		this.haschildVariants = true;
		this.hasSNP = true;
		this.childVar = intObjectHashMap;
	}

	public void setMotherVars(TIntObjectHashMap<List> motherVariants2) {

		this.hasMotherVariants = true;
		this.hasSNP = true;
		this.motherVars = motherVariants2;
	}

	public void setFatherVars(TIntObjectHashMap<List> intObjectHashMap) {
		this.hasFatherVariants = true;
		this.hasSNP = true;
		this.fatherVars = intObjectHashMap;
	}

	public TIntObjectHashMap getChildVar() {
		return childVar;
	}

	public TIntObjectHashMap getFatherVars() {
		return fatherVars;
	}

	public TIntObjectHashMap getMotherVars() {
		return motherVars;
	}

	public boolean haschildVariants = false;
	public boolean hasMotherVariants = false, hasFatherVariants = false;
	private TIntObjectHashMap<List> fatherVars, motherVars;

	private TIntObjectHashMap<List> childVar = null;
	/**
	 * Key to every known entry covering that key, filled by addKnownEntry; one entry object
	 * appears under each key it covers.
	 */
	public TIntObjectHashMap<List<KnownVariantEntry>> knowns = new TIntObjectHashMap<>();
	/**
	 * State code per key for each known type; get returns 0 for an absent key, which
	 * getKnownVCFEntries treats as no state.
	 */
	public TIntIntHashMap knownStatesSNP = new TIntIntHashMap();
	public TIntIntHashMap knownStatesINS = new TIntIntHashMap();
	public TIntIntHashMap knownStatesDEL = new TIntIntHashMap();
	private final String NOT_FOUND = "The variant was not found in current data with anaysis method";

	/**
	 * Adds e under every key from stopCoords[0] inclusive to stopCoords[1] exclusive, e.g. a
	 * deletion over 10..13 lands under keys 9, 10, 11 and 12.
	 */
	public void addKnownEntry(final int[] stopCoords, KnownVariantEntry e) {
		int mini = stopCoords[0];
		if (e.getType().equalsIgnoreCase("Deletion")) {
			// Deletions start one key earlier, but never below 0; an empty range still adds that
			// one key for a deletion.
			mini = Math.max(stopCoords[0] - 1, 0);
		}
		// When stopCoords[1] is not above the start no key is added for other types.
		for (int i = mini; i < stopCoords[1]; i++) {
			List<KnownVariantEntry> list = new ArrayList<>();
			if (knowns.containsKey(i)) {
				list = knowns.get(i);
			}
			list.add(e);
			knowns.put(i, list);
		}
	}

	public boolean isKnown(int k) {
		return knowns.containsKey(k);

	}

	/**
	 * An absent key makes knowns.get return null and the loop throw, so check isKnown first.
	 */
	public List<char[]> getKnown(int i) {
		List<KnownVariantEntry> km = knowns.get(i);
		List<char[]> list = new ArrayList<>();
		for (int j = 0; j < km.size(); j++) {
			list.add(km.get(j).getAllele().toCharArray());
		}
		return list;
	}

	public boolean hasKnowns() {
		return knowns != null && !knowns.isEmpty();
	}

	public void addProbe(final Locus probe) {
		this.probes.add(probe);
	}

	/**
	 * Array order matches what the copy constructor and getSnpTrack callers receive.
	 */
	public void addSNPTrack(int trackStart, int trackStop, int trackUnpaddedStart, int trackUnpaddedStop) {
		this.snpTrack.add(new int[]{trackStart, trackStop, trackUnpaddedStart, trackUnpaddedStop, });
	}

	/**
	 * Stored as a two-element start/stop pair.
	 */
	public void addAnnotationTrack(int trackStart, int trackStop) {
		this.annotationTrack.add(new int[]{trackStart, trackStop});
	}
}
