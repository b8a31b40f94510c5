/*
 * Static helpers compute sample statistics over double arrays; the t-tests, the confidence
 * interval and the correlation print their results to standard output instead of returning them.
 * The confidence interval reuses the mean and standard-deviation helpers, where standard deviation
 * is the square root of the variance and the variance reuses the mean. Sample variances divide by
 * n-1, so a one-element sample gives 0/0, which is NaN.
 */
package de.zalbefen.hylap.util;

public class Statistics
{
	/**
	 * Computes t-score for an independent two-sample t-test. The significance level is not given (--> ask the quantile
	 * calculator!)
	 * 
	 * @param x
	 * @param y
	 * @param omega
	 *            the difference between the expected values
	 */
	public static void computeTTest(double[] x, double[] y, double omega)
	{
		double expX = 0;
		double expY = 0;
		for (int i = 0; i < x.length; i++)
		{
			expX += x[i];
		}
		for (int i = 0; i < y.length; i++)
		{
			expY += y[i];
		}
		expX /= x.length;
		expY /= y.length;
		double sigmaXsq = 0;
		double sigmaYsq = 0;
		double xDiff;
		double yDiff;
		for (int i = 0; i < x.length; i++)
		{
			xDiff = x[i] - expX;
			sigmaXsq += xDiff * xDiff;
		}
		for (int i = 0; i < y.length; i++)
		{
			yDiff = y[i] - expY;
			sigmaYsq += yDiff * yDiff;
		}
		// Pooled variance: the squared deviations of both samples are summed and divided by
		// n_x+n_y-2 degrees of freedom, e.g. lengths 3 and 4 give 5.
		double numerator = sigmaXsq + sigmaYsq;
		double denominator = x.length + y.length - 2;
		double weightedSigmaSq = numerator / denominator;

		// The cast to double comes before the multiplication so the division is not done in
		// integers; lengths 3 and 4 give 12/7 ≈ 1.714, and its square root is ≈ 1.309.
		double firstTerm = ((double) x.length * y.length) / (x.length + y.length);
		firstTerm = Math.sqrt(firstTerm);

		double denominator2 = Math.sqrt(weightedSigmaSq);

		// Omega is subtracted from the difference of the means, so omega 0 tests for equal means.
		double numerator2 = expX - expY - omega;
		double secondTerm = numerator2 / denominator2;
		double t = firstTerm * secondTerm;

		System.out.println("t-value is: " + t);
		// The degrees of freedom are a double, so they print as, for example, "5.0".
		System.out.println("Ask t-quantile for t-distribution with " + denominator + " many degrees of freedom!");

	}

	/**
	 * Computes t-score for a paired two-sample t-test. The significance level is not given (--> ask the quantile
	 * calculator!)
	 * 
	 * @param x
	 * @param y
	 */
	public static void computePairedTTest(double[] x, double[] y)
	{
		// Mismatched lengths print a message and return before any t is computed.
		if (x.length != y.length)
		{
			System.out.println("Cannot compute the paired t-test as the two samples do not have equal sizes!");
			return;
		}
		double[] diff = new double[x.length];
		for (int i = 0; i < x.length; i++)
		{
			diff[i] = x[i] - y[i];
		}
		// sample mean
		double expD = 0;
		for (int i = 0; i < x.length; i++)
		{
			expD += diff[i];
		}
		expD = expD / x.length;

		// sample variance
		double sigmaDsq = 0;
		double dDiff;
		for (int i = 0; i < x.length; i++)
		{
			dDiff = diff[i] - expD;
			sigmaDsq = sigmaDsq + (dDiff * dDiff);
		}
		// The variance of the differences uses the n-1 divisor.
		sigmaDsq = sigmaDsq / (x.length - 1);
		double sigmaD = Math.sqrt(sigmaDsq);

		// For example, differences 1, 2, 3 give mean 2, variance (1+0+1)/2 = 1 and sd 1, so t =
		// sqrt(3)*2 ≈ 3.464.
		double t = Math.sqrt(x.length) * expD / sigmaD;
		System.out.println("T is: " + t);
		System.out.println("expected Value of D is: " + expD);
		System.out.println("Sample variance is: " + sigmaDsq);
		System.out.println("Sample standard deviation is: " + sigmaD);
	}

	/**
	 * Computes confidence interval for a data sample with significance level 95%.
	 * 
	 * @param results
	 */
	public static void computeConfidenceInterval(double[] results)
	{
		double mean = computeEmpiricalMean(results);
		double stdev = computeEmpiricalStandardDeviation(results);
		// The 1.96 normal quantile is used regardless of sample size, not a t quantile.
		double z = 1.96; // quantile for 95% confidence interval.
		// This is the half-width; the printed length is twice it.
		double length = (z * stdev) / Math.sqrt(results.length);
		double upper = mean + length;
		double lower = mean - length;

		System.out.println("Mean is: " + mean);
		System.out.println("Stdev is: " + stdev);
		System.out.println("Confidence interval length is: " + 2 * length);
		System.out.println("Upper boundary is: " + upper);
		System.out.println("Lower boundary is: " + lower);

	}

	public static double computeEmpiricalMean(double[] in)
	{
		double sum = 0;
		for (int i = 0; i < in.length; i++)
		{
			sum += in[i];
		}
		// An empty array gives 0/0, which is NaN.
		return (sum / in.length);
	}

	public static double computeEmpiricalVariance(double[] in)
	{
		double mean = computeEmpiricalMean(in);
		double variance = 0;
		for (int i = 0; i < in.length; i++)
		{
			variance += (in[i] - mean) * (in[i] - mean);
		}
		return (variance / (in.length - 1));
	}

	public static double computeEmpiricalStandardDeviation(double[] in)
	{
		return Math.sqrt(computeEmpiricalVariance(in));
	}

	public static void computeCorrelation(double[] x, double[] y)
	{
		if (x.length != y.length)
		{
			System.out.println("Cannot compute the correlation as the two samples do not have equal sizes!");
			return;
		}
		double expX = 0;
		double expY = 0;
		for (int i = 0; i < x.length; i++)
		{
			expX += x[i];
			expY += y[i];
		}
		// The two lengths are equal here because of the check above.
		expX /= x.length;
		expY /= y.length;
		double numerator = 0;
		double sigmaX = 0;
		double sigmaY = 0;
		double xDiff;
		double yDiff;
		for (int i = 0; i < x.length; i++)
		{
			xDiff = x[i] - expX;
			yDiff = y[i] - expY;
			numerator += xDiff * yDiff;
			sigmaX += xDiff * xDiff;
			sigmaY += yDiff * yDiff;
		}
		// These n-1 estimates are only printed; the correlation uses the raw sums, since the
		// scaling cancels. For x = 1,2,3 and y = 2,4,6 the numerator is 4 and sqrt(2)*sqrt(8) = 4,
		// so the correlation is 1.
		double estSigmaX = Math.sqrt(sigmaX / (x.length - 1));
		double estSigmaY = Math.sqrt(sigmaY / (y.length - 1));
		sigmaX = Math.sqrt(sigmaX);
		sigmaY = Math.sqrt(sigmaY);
		double denominator = sigmaX * sigmaY;
		double correlation = numerator / denominator;
		System.out.println("Sigma for X is: " + estSigmaX);
		System.out.println("Sigma for Y is: " + estSigmaY);
		System.out.println("Correlation is: " + correlation);
	}

}
