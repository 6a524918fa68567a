/*
 * Turns a BAM file into a single-sample VCF. Stream walks the covered reference positions with
 * htsjdk's locus iterator and gathers each position's read bases and mapping qualities into a
 * Wind. A WindmillUpdater then decides whether that position is written as a variant line.
 * setOutput must run before Stream, because Stream reads the VCF path, genome build and version
 * that it sets. The updater is Stream's argument or, when that is null, the one given to
 * SetUpdater.
 */
package com.telvizo.suresquall.windmill;

import com.telvizo.copynumber.entities.ReferenceSequence;
import com.telvizo.suresquall.snppet.SnppetParamsPredicates;
import com.telvizo.suresquall.windmill.entities.Wind;

import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.SamLocusIterator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Streams a BAM file column by column and writes the variants its updater calls to a single-sample
 * VCF.
 */
public class WindmillStreamer {

	private static final int MIN_BASE_QUALITY = 20;

	private final SnppetParamsPredicates filters;
	private WindmillUpdater updater;
	private Path output;
	private String genomeBuild;
	private String version;

	public WindmillStreamer(SnppetParamsPredicates filters) {
		this.filters = filters;
	}

	public void SetUpdater(WindmillUpdater updater) {
		this.updater = updater;
	}

	public void setOutput(Path output, String genomeBuild, String version) {
		this.output = output;
		this.genomeBuild = genomeBuild;
		this.version = version;
	}

	/**
	 * Piles up the primary, non-duplicate reads of the BAM file (bases of quality 20 or more) and
	 * writes one VCF line per called column, in file order.
	 */
	public void Stream(String bamFile, Path cytobands, WindmillUpdater updater, ReferenceSequence reference)
			throws IOException {
		WindmillUpdater caller = updater != null ? updater : this.updater;
		// SILENT validation reads records that have format problems without raising errors.
		try (SamReader reader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT)
				.open(new File(bamFile)); BufferedWriter w = Files.newBufferedWriter(output)) {
			List<SAMReadGroupRecord> groups = reader.getFileHeader().getReadGroups();
			// The sample column takes the SM of the first read group; when there are no read
			// groups or that group has no sample, it is DefaultSample.
			String sample = groups.isEmpty() || groups.get(0).getSample() == null ? "DefaultSample"
					: groups.get(0).getSample();
			w.write(Wind.getHeaderSingleSample(sample, genomeBuild, version));
			SamLocusIterator loci = new SamLocusIterator(reader);
			loci.setEmitUncoveredLoci(false);
			// Bases below quality 20 are left out of each locus's records, so they add to neither
			// the depth nor the base counts.
			loci.setQualityScoreCutoff(MIN_BASE_QUALITY);
			for (SamLocusIterator.LocusInfo locus : loci) {
				Wind wind = new Wind(locus.getSequenceName(), locus.getPosition(),
						reference.getBase(locus.getSequenceName(), locus.getPosition()));
				for (SamLocusIterator.RecordAndOffset r : locus.getRecordAndOffsets()) {
					wind.addBase(r.getReadBase(), r.getRecord().getMappingQuality());
				}
				if (caller.update(wind)) {
					w.write(wind.toVcfLine() + "\n");
				}
			}
			loci.close();
		}
	}
}
