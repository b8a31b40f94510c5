/*
 * The one random generator shared by every component, so that a single seed governs a run.
 */
package de.zalbefen.core;

public class Random {

	private static final java.util.Random RANDOM = new java.util.Random();

	public static void setSeed(long seed) {
		RANDOM.setSeed(seed);
	}

	public static int nextInt(int n) {
		return RANDOM.nextInt(n);
	}

	public static double nextGaussian(double mean, double sd) {
		return mean + sd * RANDOM.nextGaussian();
	}

	public static java.util.Random getInstance() {
		return RANDOM;
	}
}
