/*
 * Plain holder for one fitted Gaussian component: the mean, sigma and coefficient are stored as
 * given, and each can be replaced through its setter, so a component can be updated in place.
 */
package com.telvizo.variants.common.math;

/**
 * One Gaussian component of a fit: coeff * N(x; mean, sigma).
 */
public class GaussParams {

	private float mean;
	private float sigma;
	private float coeff;

	public GaussParams(float mean, float sigma, float coeff) {
		this.mean = mean;
		this.sigma = sigma;
		this.coeff = coeff;
	}

	public float getMean() {
		return mean;
	}

	public void setMean(float mean) {
		this.mean = mean;
	}

	public float getSigma() {
		return sigma;
	}

	public void setSigma(float sigma) {
		this.sigma = sigma;
	}

	public float getCoeff() {
		return coeff;
	}

	public void setCoeff(float coeff) {
		this.coeff = coeff;
	}
}
