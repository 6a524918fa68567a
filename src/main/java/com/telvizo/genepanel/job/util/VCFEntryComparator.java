/*
 * Orders VcfEntry objects by chromosome, start, end and then ID. The reversed constructor flips
 * the chromosome, start and end comparisons, but null entries still sort first and the ID order
 * stays ascending.
 */
package com.telvizo.genepanel.job.util;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.utility.ChromosomeUtil;

import java.util.Comparator;

public class VCFEntryComparator implements Comparator<VcfEntry> {
	/**
	 * Set to 1, or to -1 for reversed order; it multiplies the chromosome and position
	 * comparisons.
	 */
	int order = 1;

	public VCFEntryComparator() {
	}

	public VCFEntryComparator(boolean reversed) {
		if(reversed) {
			order = -1;
		}
	}

	@Override
	public int compare(VcfEntry va1, VcfEntry va2) {
		if(va1 == null && va2 == null) {
			return 0;
		} else if(va1 == null) {
			return -1;
		} else if(va2 == null) {
			return 1;
		}
		// A chromosome number of zero or less is replaced by the ChromosomeUtil sequence number
		// plus one. If either side then ends up as 0 or -1, the original names are compared as
		// strings, and equal names fall through to the position checks.
		double id1 = va1.getChromosomeNum();
		if (id1 <= 0) {
			id1 = ChromosomeUtil.getSequenceNumberForChromosome(va1.getChromosomeName()) + 1;
		}
		double id2 = va2.getChromosomeNum();
		if (id2 <= 0) {
			id2 = ChromosomeUtil.getSequenceNumberForChromosome(va2.getChromosomeName()) + 1;
		}
		if(id1 == 0 || id1 == -1 || id2 == 0 || id2 == -1) {
			int comp = va1.getChromosomeNameOri().compareTo(va2.getChromosomeNameOri());
			if(comp != 0)
				return order * comp;
		} else if (id1 > id2)
			return (order);
		else if (id1 < id2)
			return (-order);

		if(va1.getStart() > va2.getStart())
			return order;
		else if(va1.getStart() < va2.getStart())
			return -order;
		if(va1.getEnd() > va2.getEnd())
			return order;
		else if(va1.getEnd() < va2.getEnd())
			return -order;
		// The order setting is not applied here: an entry with an ID sorts before one without, and
		// two IDs compare as strings.
		if(va1.getId() == null && va2.getId() == null)
			return 0;
		else if(va1.getId() != null && va2.getId() == null)
			return -1;
		else if(va1.getId() == null && va2.getId() != null)
			return 1;
		else
			return va1.getId().compareTo(va2.getId());
	}

}
