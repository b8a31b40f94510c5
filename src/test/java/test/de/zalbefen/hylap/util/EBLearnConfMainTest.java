/*
 * Runs EBLearnConfMain in a temporary working directory that holds a one-line template and counts
 * the configuration files it writes.
 */
package test.de.zalbefen.hylap.util;

import de.zalbefen.hylap.util.EBLearnConfMain;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EBLearnConfMainTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void testConfigurationsFromTemplate() throws Exception {
		Files.write(new File(folder.getRoot(), "mnist.conf.init").toPath(), "%dataset% %conv0_kernel% %conv5_kernel%\n".getBytes());
		// the template is read from the working directory, so the main runs in its own process there;
		// the data set name holds a dollar sign, which the template's placeholder takes as it is
		String classes = new File(EBLearnConfMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, EBLearnConfMain.class.getName(), "demo$1", "10")
				.directory(folder.getRoot()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		Assert.assertEquals(output, 0, process.waitFor());

		File confs = new File(folder.getRoot(), "datasets/demo$1/confs");
		Assert.assertEquals(1944, confs.list().length);
		Assert.assertEquals("demo$1 3 1", Files.readAllLines(new File(confs, "0.conf").toPath()).get(0));
	}
}
