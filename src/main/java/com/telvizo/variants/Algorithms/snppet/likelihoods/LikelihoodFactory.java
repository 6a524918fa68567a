/*
 * Builds ILike likelihood objects from a type name, giving the pairwise kind the maximum read and
 * haplotype lengths fixed at construction; each getLikelihood call makes a new object.
 */
package com.telvizo.variants.Algorithms.snppet.likelihoods;

/** Make likelihood objects based on readlength and haplength */
public class LikelihoodFactory
{
	private int maxReadLength = 0; 
	private int maxHapLength = 0;

	public LikelihoodFactory(int maxReadLength, int maxHapLength)
	{
		this.maxReadLength = maxReadLength;
		this.maxHapLength = maxHapLength;
	}
	
	public ILike getLikelihood(String likeType)
	{
		ILike likeObj = null;
		// A null likeType throws NullPointerException here, since switching on a String
		// dereferences it.
		switch (likeType)
		{
		case "PAIRWISE":
			likeObj = MakePairwise();
			break;

		case "READWISE":
			likeObj = MakeReadWise();
			break;
			
		case "HATSLIKE":
			likeObj = MakeHatsLike();
			break;
			
		// Any unrecognized name falls back to pairwise.
		default:
			likeObj = MakePairwise();
			break;
		}
		return likeObj;
	}
	
	/** Not implemented; always returns null. */
	private static ILike MakeHatsLike()
	{
		return null;
	}

	/** Not implemented; always returns null. */
	private static ILike MakeReadWise()
	{
		return null;
	}

	private ILike MakePairwise()
	{
		PairwiseLikelihood likeObj = new PairwiseLikelihood((byte)10);
		// Initialized with the stored lengths before being returned.
		likeObj.initialize(this.maxReadLength, this.maxHapLength);
		
		return likeObj;
	}


	
	public static void main(String[] args)
	{
		
	}

}
