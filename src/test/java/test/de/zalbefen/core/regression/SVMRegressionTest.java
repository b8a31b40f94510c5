package test.de.zalbefen.core.regression;

import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.SVMRegression;
import de.zalbefen.hylap.RecHypMain;
import de.zalbefen.hylap.util.ErrorMetrics;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Trains and predicts through exec/svmlight (the libsvm-tools stand-in), started from the project root.
 */
public class SVMRegressionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void testPredictionsTrackTheTargets() {
		// three periods on [0, 1]: the RBF kernel fits them with the given gamma, not with SVMlight's default 1
		Instances instances = new Instances(1);
		for (int i = 0; i < 40; i++) {
			double x = i / 39.0;
			instances.add(InstanceUtils.createDenseInstance(Math.sin(6 * Math.PI * x), x));
		}
		SVMRegression svm = new SVMRegression(10, 50);
		svm.train(instances);
		double[] predictions = svm.predict(instances);
		Assert.assertTrue(ErrorMetrics.computeRMSE(predictions, instances.getTargets()) < 0.15);
		Assert.assertEquals(predictions[7], svm.predict(instances.instance(7)), 1e-9);
	}

	@Test
	public void testWorkingDirectoryWithSpace() throws Exception {
		// the files under tmp/ are passed with the working directory's path, here with a space in it,
		// so RecHypMain -r svm runs in its own process there
		File dir = folder.newFolder("with space");
		Files.createSymbolicLink(new File(dir, "exec").toPath(), new File("exec").getAbsoluteFile().toPath());
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				RecHypMain.class.getName(), "-f", new File("data/svm/example").getAbsolutePath(), "-o", "out", "-r", "svm", "-svm_c", "1", "-svm_gamma", "0.5")
				.directory(dir).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		Assert.assertEquals(output, 0, process.waitFor());
		Assert.assertTrue(Double.parseDouble(Files.readAllLines(new File(dir, "out/overall-rmse").toPath()).get(0)) < 0.2);
	}
}
