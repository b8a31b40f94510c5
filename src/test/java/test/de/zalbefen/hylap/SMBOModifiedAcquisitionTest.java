/*
 * Runs SMBOModified on the shipped example data (data/smbo/example) with each acquisition function
 * and checks the CSV it writes with -output, and the algorithm shares it writes with
 * -numAlgorithms/-outputAlgorithms.
 */
package test.de.zalbefen.hylap;

import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.SMBOModified;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SMBOModifiedAcquisitionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final int TRIES = 10;

	private int indexRange, indicatorRange, algorithmRange;

	/** SMBOModified sets these globals from its options; they are given back after each test. */
	@Before
	public void saveGlobals() {
		indexRange = HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX;
		indicatorRange = HyperparameterCombination.HYPERPARAMETER_INDICATOR_RANGE_MAX;
		algorithmRange = HyperparameterCombination.HYPERPARAMETER_ALGORITHM_RANGE;
	}

	@After
	public void restoreGlobals() {
		HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX = indexRange;
		HyperparameterCombination.HYPERPARAMETER_INDICATOR_RANGE_MAX = indicatorRange;
		HyperparameterCombination.HYPERPARAMETER_ALGORITHM_RANGE = algorithmRange;
	}

	/**
	 * Starts SMBOModified as the README does (-tries 10 -iter 2) with the given options, writing the
	 * CSV to a new file.
	 * @return The lines of the CSV.
	 */
	private List<String> run(String name, String options) throws Exception {
		File output = new File(folder.getRoot(), name + ".csv");
		List<String> args = new ArrayList<String>(List.of("-f", "data/smbo/example/train", "-dataset",
				"data/smbo/example/target", "-hpRange", "6", "-hpIndicatorRange", "3", "-tries", "" + TRIES,
				"-iter", "2", "-output", output.getPath()));
		args.addAll(List.of(options.split(" ")));
		SMBOModified.main(args.toArray(new String[0]));
		return Files.readAllLines(output.toPath());
	}

	@Test
	public void testEachAcquisitionFunctionWritesOneRowPerStepAndTheRankNeverRises() throws Exception {
		String[] options = { "-a random", "-a ei -s gp", "-a optimal", "-a nnfei -s gp", "-a pi -s gp", "-a ar",
				"-a nnar", "-a war", "-a hom -tradeoff 0.5", "-a mlj-m -bandwidth 0.5", "-a mlj-r -bandwidth 0.5",
				"-a mlj-poe -bandwidth 0.5", "-a meta-random", "-a hom_rf -tradeoff 0.5",
				"-a ucb1hom -tradeoff 0.5 -explorationFactor 1" };
		for (int o = 0; o < options.length; o++) {
			List<String> lines = run("a" + o, options[o]);
			Assert.assertEquals(options[o], TRIES + 1, lines.size());
			double previous = Double.POSITIVE_INFINITY;
			for (String line : lines.subList(1, lines.size())) {
				double rank = Double.parseDouble(line.split(",")[2]);
				Assert.assertTrue(options[o] + ": " + line, rank >= 1 && rank <= previous);
				previous = rank;
			}
		}
	}

	/**
	 * The oracle takes the best configuration of the target (an rbf one) at step 1 and stops: all
	 * selections go to the second algorithm.
	 */
	@Test
	public void testOutputAndAlgorithmShares() throws Exception {
		File shares = new File(folder.getRoot(), "algorithms");
		List<String> lines = run("optimal", "-a optimal -numAlgorithms 3 -outputAlgorithms " + shares.getPath());
		Assert.assertEquals("Accuracy(mean),Accuracy(sd),Rank(mean),Rank(sd),Time in ms", lines.get(0));
		Assert.assertEquals(TRIES + 1, lines.size());
		Assert.assertTrue(lines.get(TRIES), lines.get(TRIES).startsWith("0.9011,0.0,1.0,0.0,"));
		Assert.assertEquals(List.of("0.0", "1.0", "0.0"), Files.readAllLines(shares.toPath()));
	}

	/**
	 * pi and meta-random draw from the seeded generator (they drew from unseeded ones): the same seed
	 * gives the same accuracies and ranks.
	 */
	@Test
	public void testSeededRunsRepeat() throws Exception {
		for (String options : new String[] { "-a pi -s gp", "-a meta-random" }) {
			List<String> first = run("first", options), second = run("second", options);
			for (int j = 1; j <= TRIES; j++) {
				Assert.assertEquals(options, first.get(j).replaceAll(",[^,]*$", ""), second.get(j).replaceAll(",[^,]*$", ""));
			}
		}
	}
}
