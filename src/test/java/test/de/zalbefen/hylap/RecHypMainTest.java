/*
 * Runs RecHypMain with each of its regression models on three generated data sets (multiboost
 * layout: two hyperparameter columns) and checks the files it writes; and its exit without -o or -f.
 */
package test.de.zalbefen.hylap;

import de.zalbefen.hylap.RecHypMain;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecHypMainTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final int NUM_DATASETS = 3;

	/**
	 * The accuracy of configuration (x1, x2) on data set d.
	 */
	private static double target(int d, double x1, double x2) {
		return 0.25 + 0.1 * d + 0.4 * x1 * x1 + 0.1 * x2;
	}

	/**
	 * Writes the data sets d0, d1, d2 (40 rows each) to multiboost/data.
	 * @return The standard deviation of all targets: the RMSE of predicting their mean.
	 */
	private double writeData(File data) throws Exception {
		data.mkdirs();
		Random random = new Random(7);
		List<Double> targets = new ArrayList<Double>();
		for (int d = 0; d < NUM_DATASETS; d++) {
			try (PrintWriter writer = new PrintWriter(new File(data, "d" + d))) {
				for (int i = 0; i < 40; i++) {
					double x1 = 2 * random.nextDouble() - 1, x2 = 2 * random.nextDouble() - 1;
					targets.add(target(d, x1, x2));
					writer.println(targets.get(i + 40 * d) + " " + x1 + " " + x2);
				}
			}
		}
		double mean = targets.stream().mapToDouble(t -> t).average().getAsDouble();
		return Math.sqrt(targets.stream().mapToDouble(t -> (t - mean) * (t - mean)).average().getAsDouble());
	}

	/**
	 * Starts RecHypMain with the given model on multiboost/data, with a test part of 40% per data set.
	 */
	private File run(String name, String... modelArgs) throws Exception {
		File out = new File(folder.getRoot(), "out-" + name);
		List<String> args = new ArrayList<String>(List.of("-f", new File(folder.getRoot(), "multiboost/data").getPath(),
				"-o", out.getPath(), "-p_train", "0.5", "-r", name));
		args.addAll(List.of(modelArgs));
		RecHypMain.main(args.toArray(new String[0]));
		return out;
	}

	private static double read(File file) throws Exception {
		return Double.parseDouble(Files.readAllLines(file.toPath()).get(0));
	}

	@Test
	public void testEachModelBeatsTheMean() throws Exception {
		double meanRMSE = writeData(new File(folder.getRoot(), "multiboost/data"));
		String nn = "-nn_learn 0.01 -nn_layer 1 -nn_nodes 10 -nn_mom 0.5 -epochs 20";
		String[][] models = { { "rf", "-rf_alpha 0.05 -rf_numtrees 20" }, { "gp" },
				{ "fm", "-fm_reg 0.001 -fm_k 2 -fm_stdev 0.1 -epochs 20" },
				{ "fmnn", nn + " -fm_reg 0.001 -fm_k 2 -fm_stdev 0.1 -fm_learn 0.01" }, { "fnn", nn + " -fm_k 2" },
				{ "mlp", nn }, { "pr", "-pr_reg 0 -pr_deg 2 -fm_stdev 0.01 -epochs 20" }, { "svm", "-svm_c 1 -svm_gamma 0.5" } };
		for (String[] model : models) {
			File out = run(model[0], model.length == 1 ? new String[0] : model[1].split(" "));
			double rmse = read(new File(out, "overall-rmse"));
			Assert.assertTrue(model[0] + ": " + rmse, Double.isFinite(rmse) && rmse < meanRMSE);
			for (int d = 0; d < NUM_DATASETS; d++) {
				Assert.assertTrue(model[0], new File(out, "d" + d).isFile() && new File(out, "d" + d + "-rmse").isFile());
			}
			Assert.assertTrue(model[0], new File(out, "rmse").isFile());
		}
	}

	@Test
	public void testPolynomialRegressionExpandsEverySetItPredicts() throws Exception {
		// the targets are linear in the degree-2 columns, so pr fits them; without those columns an error of 0.4 x1^2 is left
		writeData(new File(folder.getRoot(), "multiboost/data"));
		File out = run("pr", "-pr_reg", "0", "-pr_deg", "2", "-fm_stdev", "0.01", "-epochs", "20", "-d", "d0,d2");
		List<String> history = Files.readAllLines(new File(out, "rmse").toPath());
		Assert.assertEquals(0, Double.parseDouble(history.get(history.size() - 1).split(",")[1]), 0.01);
		for (int d = 0; d <= 2; d += 2) {
			Assert.assertEquals(0, read(new File(out, "d" + d + "-rmse")), 0.01);
			// the written predictions of the test, train and validation rows: target = prediction, then x1 x2
			for (String row : Files.readAllLines(new File(out, "d" + d).toPath())) {
				String[] v = row.split(" ");
				Assert.assertEquals(row, target(d, Double.parseDouble(v[1]), Double.parseDouble(v[2])), Double.parseDouble(v[0]), 0.01);
			}
		}
	}

	/**
	 * Without -o, or without -f, the program names the missing option, prints its options and exits
	 * with status 1 (it ran into a NullPointerException, or exited with 0).
	 */
	@Test
	public void testMissingOutputOrDataFolderFails() throws Exception {
		String[][] runs = { { "-f", "data/svm/example", "-r", "gp" }, { "-o", folder.getRoot().getPath(), "-r", "gp" } };
		String[] messages = { "No output folder specified!", "No dataset specified!" };
		for (int i = 0; i < runs.length; i++) {
			List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), RecHypMain.class.getName()));
			command.addAll(List.of(runs[i]));
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes());
			Assert.assertEquals(output, 1, process.waitFor());
			Assert.assertTrue(output, output.startsWith(messages[i]));
		}
	}
}
