/*
 * Runs SMBOModified once with every surrogate model (-s) on the shipped example data
 * (data/smbo/example: three training sets, one target set) and checks the CSV it writes. Started
 * from the project root, as the README's command is (-s scot runs exec/svmrank).
 */
package test.de.zalbefen.hylap;

import de.zalbefen.hylap.SMBOModified;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SMBOModifiedSurrogateTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs the README's base command with -tries 3 and the given options (which may set -tries
	 * again), writing the CSV into the temporary folder, and checks it: one row per step after the
	 * header, and a mean rank that never rises from one step to the next.
	 */
	private void runAndCheck(String options) throws Exception {
		File out = new File(folder.getRoot(), "out" + folder.getRoot().list().length);
		List<String> args = new ArrayList<String>(List.of("-f", "data/smbo/example/train", "-dataset",
				"data/smbo/example/target", "-hpRange", "6", "-hpIndicatorRange", "3", "-tries", "3", "-output", out.getPath()));
		args.addAll(List.of(options.split(" ")));
		SMBOModified.main(args.toArray(new String[0]));

		int tries = Integer.parseInt(args.get(args.lastIndexOf("-tries") + 1));
		List<String> rows = Files.readAllLines(out.toPath());
		Assert.assertEquals(options, "Accuracy(mean),Accuracy(sd),Rank(mean),Rank(sd),Time in ms", rows.get(0));
		Assert.assertEquals(options, tries + 1, rows.size());
		double rank = Double.POSITIVE_INFINITY;
		for (String row : rows.subList(1, rows.size())) {
			double next = Double.parseDouble(row.split(",")[2]);
			Assert.assertTrue(options + ": " + row, next >= 1 && next <= rank);
			rank = next;
		}
	}

	@Test
	public void testEverySurrogate() throws Exception {
		runAndCheck("-s none -a random -iter 2");
		// rf needs -alpha and -numTrees; rf++ searches them when they are not given
		runAndCheck("-s rf -a ei -iter 2 -alpha 0.01 -numTrees 10");
		runAndCheck("-s rf++ -a ei -iter 2");
		for (String s : new String[] { "gp", "spearmint", "fm", "fmscot", "pogpe", "sgpe", "spogpe", "rsgpe", "sbcm", "srbcm" }) {
			runAndCheck("-s " + s + " -a ei -iter 2");
		}
		// the second iteration reuses the kernel (mklgp, nngp, transferseardgp) or the fitted
		// surrogates (tst-*) of the first; transferseardgp, unlike the other two, needs no -k
		for (String s : new String[] { "mklgp", "nngp" }) {
			runAndCheck("-s " + s + " -a ei -iter 2 -k 2");
		}
		runAndCheck("-s transferseardgp -a ei -iter 2");
		for (String s : new String[] { "tst-m", "tst-r", "tst-poe" }) {
			runAndCheck("-s " + s + " -a ei -iter 2 -bandwidth 0.1");
		}
		// scot starts the ranking programs twice per fit, and the neural network surrogates train
		// for seconds: one iteration each, on the sparse grid for the networks
		runAndCheck("-s scot -a ei -iter 1 -tries 1 -c 0.01");
		for (String s : new String[] { "fnn", "mlp", "mlpe", "fnne", "hmlp", "hfmlp" }) {
			runAndCheck("-s " + s + " -a ei -iter 1 -tries 2 -sparseGrid true");
		}
	}
}
