/*
 * Maps a Spring Batch FieldSet to an SNP by column index: 0 is the chromosome string, 1 the
 * integer position and 2 the rs identifier.
 */
package com.telvizo.mutation.fieldsetmappers;

import com.telvizo.mutation.entities.SNP;

import org.springframework.batch.item.file.mapping.FieldSetMapper;
import org.springframework.batch.item.file.transform.FieldSet;

public class SnpFieldSetMapper implements FieldSetMapper<SNP> {

	@Override
	public SNP mapFieldSet(FieldSet fieldSet) {
		SNP snp = new SNP();

		snp.setChr(fieldSet.readString(0));
		snp.setPosition(fieldSet.readInt(1));
		snp.setRsId(fieldSet.readString(2));
		return snp;
	}

}
