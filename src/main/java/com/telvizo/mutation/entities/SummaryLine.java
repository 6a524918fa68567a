/*
 * Holds one output row per gene: SNP/indel and translocation counters, gain and loss flags, and an
 * optional design gene. The design gene's type text decides which columns toString fills and which
 * print NA.
 */
package com.telvizo.mutation.entities;

import com.telvizo.genepanel.entities.design.AioDesignGene;

public class SummaryLine {

	private String gene;
	private Long snps = new Long(0); //No of SNPs / indel
	private Long trans = new Long(0);
	private AioDesignGene aioDesignGene;
	private boolean gainFlag;
	private boolean lossFlag;

	public SummaryLine(String gene) {
		setGene(gene);
	}

	public void setGainFlag(boolean gainFlag) {
		this.gainFlag = gainFlag;
	}

	public void setLossFlag(boolean lossFlag) {
		this.lossFlag = lossFlag;
	}

	public void incrementSnps() {
		snps++;
	}

	public void incrementTrans() {
		trans++;
	}

	public Long getTrans() {
		return trans;
	}

	public void setTrans(Long trans) {
		this.trans = trans;
	}

	public Long getSnps() {
		return snps;
	}

	public void setSnps(Long snps) {
		this.snps = snps;
	}

	public String getGene() {
		return gene;
	}

	public void setGene(String gene) {
		this.gene = gene;
	}


	/**
	 * Returns 0 when neither flag is set; toString prints this column only for CNV genes.
	 */
	public String getGainLoss() {
		String res = "0";
		if (gainFlag && lossFlag) {
			res = "GAIN, LOSS";
		} else if (gainFlag) {
			res = "GAIN";
		} else if (lossFlag) {
			res = "LOSS";
		}
		return res;
	}
	
	@Override
	public String toString() {
		// Columns are gene, gain/loss, SNP count and translocation count, then the design gene if
		// there is one. With type SNP_CNV, a gain only and 3 SNPs, the row starts G, GAIN, 3, NA.
		StringBuilder res =new StringBuilder(getGene() + "\t" 
				+ (this.isCNVGene() ? getGainLoss() : "NA") + "\t" +
				((this.isSNPGene() || this.isCNVGene()) ? getSnps() :  "NA") + "\t" + 
				(this.isSVGene() ? getTrans() : "NA"));
			
		if(getAioDesignGene() != null) {
			res.append("\t" + getAioDesignGene());
		}
		return res.toString();
	}

	public void setAioDesignGene(AioDesignGene aioDesignGene) {
		this.aioDesignGene = aioDesignGene;
	}

	public AioDesignGene getAioDesignGene() {
		return aioDesignGene;
	}

	/**
	 * The type test is a case-insensitive substring match, so one type string can make several of
	 * these three checks true. Each check returns false when there is no design gene.
	 */
	public boolean isCNVGene() {
		boolean isCNVGene = false;
		if (this.aioDesignGene != null
				&& this.aioDesignGene.getGeneType().toLowerCase()
						.contains("CNV"
								.toLowerCase())) {
			isCNVGene = true;
		}

		return isCNVGene;
	}

	public boolean isSVGene() {
		boolean isSVGene = false;
		if (this.aioDesignGene != null
				&& this.aioDesignGene.getGeneType().toLowerCase()
						.contains("TL"
								.toLowerCase())) {
			isSVGene = true;
		}

		return isSVGene;
	}

	public boolean isSNPGene() {
		boolean isSNPGene = false;
		if (this.aioDesignGene != null
				&& this.aioDesignGene.getGeneType().toLowerCase()
						.contains("SNP"
								.toLowerCase())) {
			isSNPGene = true;
		}

		return isSNPGene;
	}
}
