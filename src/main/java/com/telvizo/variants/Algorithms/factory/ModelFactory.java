/*
 * Only algorithm code 2 with isRegionalVarInit false yields a model, a DiploidModel for the sample
 * size; every other combination returns null.
 */
package com.telvizo.variants.Algorithms.factory;

import com.telvizo.variants.Algorithms.snppet.models.DiploidModel;
import com.telvizo.variants.Algorithms.snppet.models.Model;

public class ModelFactory {
	
	public static Model CreateModel(int sampleSize, boolean isRegionalVarInit, int algTypeCode){
		Model model = null;
		
		switch(algTypeCode){
		  case 2:
			if (!isRegionalVarInit) model = new DiploidModel(sampleSize); 
			
		}
		return model;
	}

}
