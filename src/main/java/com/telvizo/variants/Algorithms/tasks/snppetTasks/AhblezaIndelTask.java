/*
 * Processes one inclusive slice of a shared loci array by reading pileups for that slice from one
 * alignment file through SingleSampleFileReader. For each locus it writes the result of
 * getVariants back into the same position. The slice bounds, the loci array, the file paths, the
 * reference and the filter are inherited fields.
 */
package com.telvizo.variants.Algorithms.tasks.snppetTasks;

import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.pileup.LocusPileup;
import com.telvizo.mutation.entityhandlers.SingleSampleFileReader;
import com.telvizo.variants.Algorithms.snppets.SnppetsFilter;

import java.util.concurrent.Phaser;

public class AhblezaIndelTask extends PhasedSnppetTask {
	public AhblezaIndelTask(Phaser phaser, Locus[] loci, String files,
			String indexfiles, int chunkWidth, ReferenceSequence ref, SnppetsFilter filter) {
		super(phaser, loci, files, indexfiles, chunkWidth, ref,filter);
	}

	public AhblezaIndelTask(int left, int right, Phaser phaser, Locus[] loci,
			String files, String indexfiles, int chunkWidth, ReferenceSequence ref,
			SnppetsFilter filter) {
		super(left, right, phaser, loci, files, indexfiles, chunkWidth, ref,filter);
	}

	@Override
	protected Locus[] process() {
		// processing..
		Locus[] temp = new Locus[right - this.left + 1];
		for (int j = this.left; j <= this.right; j++) {
			temp[j - this.left] = (loci[j]);
		}
		try {

			SingleSampleFileReader reader = new SingleSampleFileReader(files, indexfiles,ref, filter);
			try {
				LocusPileup[] pileups = null;
				pileups = reader.queryPileupFromFiles(temp, filter.isBaq);
				if (pileups != null) {
					for (int i = 0; i < pileups.length; i++) {
						// pileups[i] pairs with temp[i], which is loci[left + i]; slots where
						// either is null are left unchanged.
						if (temp[i] != null && pileups[i] != null) {
							loci[i + this.left] = getVariants(temp[i], pileups[i]);
							// Each pileup is freed as soon as its locus has been handled.
							pileups[i].free();
						}
					}

				}
			} finally {
				// The reader is closed even when the query throws.
				reader.close();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// Failures are printed and then rethrown unchecked, since process declares no checked
			// exceptions.
			throw new RuntimeException(ex);
		}

		return loci;
	}

}
