/*
 * Runs SMBOModified with every -init value (two initialization steps, then random picks) on the
 * shipped example data (data/smbo/example: three training sets and a target set) and checks the
 * CSV it writes.
 */
package test.de.zalbefen.hylap;

import de.zalbefen.hylap.SMBOModified;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SMBOModifiedInitializationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Starts SMBOModified with -a random and the given initialization for 2 steps.
	 * @return The CSV rows after the header
	 */
	private List<String> run(String init, int tries, int iter) throws Exception {
		File out = new File(folder.getRoot(), init);
		SMBOModified.main(new String[] { "-f", "data/smbo/example/train", "-dataset", "data/smbo/example/target",
				"-hpRange", "6", "-hpIndicatorRange", "3", "-tries", "" + tries, "-iter", "" + iter, "-a", "random",
				"-init", init, "-init_steps", "2", "-output", out.getPath() });
		List<String> lines = Files.readAllLines(out.toPath());
		return lines.subList(1, lines.size());
	}

	@Test
	public void testEveryInitialization() throws Exception {
		// initLearn learns its points with 100 restarts of 1000 epochs (several seconds), and
		// adaptiveInitLearn does so for every step, so both run once with the fewest steps.
		Object[][] inits = { { "initLearn", 2, 1 }, { "adaptiveInitLearn", 1, 1 }, { "average", 4, 2 },
				{ "nearest", 4, 2 }, { "randomBest", 4, 2 }, { "predictiveBest", 4, 2 },
				{ "adaptivePredictiveBest", 4, 2 }, { "activePredictiveBest", 4, 2 }, { "hom_init_gp", 4, 2 },
				{ "hom_init_rf", 4, 2 }, { "none", 4, 2 } };
		for (Object[] init : inits) {
			List<String> rows = run((String) init[0], (Integer) init[1], (Integer) init[2]);
			Assert.assertEquals((String) init[0], init[1], rows.size());
			double previous = Double.POSITIVE_INFINITY;
			for (String row : rows) {
				double rank = Double.parseDouble(row.split(",")[2]);
				Assert.assertTrue(init[0] + ": " + row, rank <= previous);
				previous = rank;
			}
		}
	}
}
