/*
 * Runs both merge tools on SMBO result files and checks the averages they write.
 */
package test.de.zalbefen.hylap.results;

import de.zalbefen.hylap.results.MergeResults;
import de.zalbefen.hylap.results.MergeResultsFromDifferentFiles;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeResultsTest {

	/**
	 * Each test gets its own temporary folder, removed afterwards, so the input and output folders
	 * of the two tests never meet.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A result file as SMBOModified writes it: a header, then one row per try.
	 */
	private void writeResults(File file, double accuracy, int tries) throws Exception {
		// Row j holds the given accuracy, deviation 0.1, rank j, rank deviation 1.0 and time 10 j,
		// so 108 tries give 109 lines and the last row reads rank 108, time 1080.
		StringBuilder sb = new StringBuilder("Accuracy(mean),Accuracy(sd),Rank(mean),Rank(sd),Time in ms\n");
		for (int j = 1; j <= tries; j++) {
			sb.append(accuracy).append(",0.1,").append(j).append(",1.0,").append(10.0 * j).append("\n");
		}
		Files.write(file.toPath(), sb.toString().getBytes());
	}

	@Test
	public void testMergeResultsAveragesEachDataset() throws Exception {
		File in = folder.newFolder("in");
		File out = folder.newFolder("out");
		// abc_1 and abc_10 share a prefix: the two abc_1 runs must average into one file, while
		// abc_10 keeps its own.
		writeResults(new File(in, "abc_1_run1"), 0.25, 108);
		writeResults(new File(in, "abc_1_run2"), 0.75, 108);
		writeResults(new File(in, "abc_10_run1"), 0.125, 108);
		MergeResults.main(new String[] { in.getPath(), out.getPath() });

		List<String> merged = Files.readAllLines(new File(out, "abc_1").toPath());
		Assert.assertEquals(109, merged.size());
		// Row 1 averages 0.25 and 0.75 to 0.5; the other columns agree in both runs and come
		// through unchanged.
		Assert.assertEquals("0.5,0.1,1.0,1.0,10.0", merged.get(1));
		Assert.assertEquals("0.125,0.1,108.0,1.0,1080.0", Files.readAllLines(new File(out, "abc_10").toPath()).get(108));
	}

	@Test
	public void testMergeResultsFromDifferentFilesAveragesEachDataset() throws Exception {
		File in = folder.newFolder("in");
		File data = folder.newFolder("data");
		// out is not created here, so the tool must create it before it writes.
		File out = new File(folder.getRoot(), "out");
		// Data set files abc and abc_1 sit beside results named by data set, fnne and run number;
		// the merged files drop the run number.
		Files.write(new File(data, "abc").toPath(), "1 1\n".getBytes());
		Files.write(new File(data, "abc_1").toPath(), "1 1\n".getBytes());
		writeResults(new File(in, "abc_fnne_1"), 0.25, 100);
		writeResults(new File(in, "abc_fnne_2"), 0.75, 100);
		writeResults(new File(in, "abc_1_fnne_1"), 0.125, 100);
		MergeResultsFromDifferentFiles.main(new String[] { in.getPath(), data.getPath(), out.getPath() });

		List<String> merged = Files.readAllLines(new File(out, "abc_fnne").toPath());
		Assert.assertEquals(101, merged.size());
		// Row 100 of the two abc_fnne runs gives (0.25 + 0.75) / 2 = 0.5, rank 100 and time 1000.
		Assert.assertEquals("0.5,0.1,100.0,1.0,1000.0", merged.get(100));
		Assert.assertEquals("0.125,0.1,1.0,1.0,10.0", Files.readAllLines(new File(out, "abc_1_fnne").toPath()).get(1));
	}
}
