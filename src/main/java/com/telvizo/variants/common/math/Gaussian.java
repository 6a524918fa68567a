package com.telvizo.variants.common.math;

/**
 * The normal distribution.
 */
public class Gaussian {

	/** Density of N(mu, sigma^2) at x: exp(-(x - mu)^2 / (2 sigma^2)) / (sigma sqrt(2 pi)). */
	public static double normpdf(double x, double mu, double sigma) {
		// A sigma of zero makes z infinite or NaN. Example: normpdf(0, 0, 1) is about 0.3989.
		double z = (x - mu) / sigma;
		return Math.exp(-0.5 * z * z) / (sigma * Math.sqrt(2 * Math.PI));
	}
}
