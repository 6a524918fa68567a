/*
 * Spring Batch writer that walks each chunk of SNPs and gathers their rsIds into a local list,
 * skipping any id that is null, empty or a single dot.
 */
package com.telvizo.mutation.entityhandlers;

import com.telvizo.mutation.entities.SNP;

import java.util.ArrayList;
import java.util.List;

import org.springframework.batch.item.ItemStreamSupport;
import org.springframework.batch.item.ItemWriter;

public class SnpIdgeneratorForQuery extends ItemStreamSupport implements ItemWriter<SNP> {
		@Override
		public void write(List<? extends SNP> items) throws Exception {
			
			List<String> snpList = new ArrayList<String>();
			for (SNP item: items){
				if (item.getRsId()!=null && !item.getRsId().equals(".") && !item.getRsId().isEmpty()){
					snpList.add(item.getRsId());
				}
			}	
		}	
	}
