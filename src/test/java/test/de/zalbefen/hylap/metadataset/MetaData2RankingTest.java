/*
 * Runs MetaData2Ranking on twelve small meta-data sets and checks the SVMrank files it writes.
 */
package test.de.zalbefen.hylap.metadataset;

import de.zalbefen.hylap.metadataset.MetaData2Ranking;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetaData2RankingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void testRankingFilesForEveryTarget() throws Exception {
		File meta = folder.newFolder("meta");
		File out = folder.newFolder("out");
		// every set holds the same rows: target r/100, six hyperparameters, one meta-feature
		StringBuilder rows = new StringBuilder();
		for (int r = 0; r <= 100; r++) {
			rows.append(r / 100.0).append(" ").append(r).append(" 1 2 3 4 5 9\n");
		}
		for (int d = 0; d < 12; d++) {
			Files.write(new File(meta, "set" + d).toPath(), rows.toString().getBytes());
		}
		MetaData2Ranking.main(new String[] { meta.getPath(), out.getPath() });

		Assert.assertEquals(4, out.list().length);
		// the eleven other sets fully ranked, then the k = 100 known rows of the target
		List<String> train = Files.readAllLines(new File(out, "train_11_100.dat").toPath());
		Assert.assertEquals(11 * 101 + 100, train.size());
		List<String> test = Files.readAllLines(new File(out, "test_10_100.dat").toPath());
		Assert.assertEquals(101, test.size());
		StringBuilder best = new StringBuilder("101 qid:12");
		for (int k = 1; k <= 12; k++) {
			best.append(" ").append(k).append(k == 11 ? ":1.0" : ":0.0");
		}
		Assert.assertEquals(best + " 13:100.0 14:1.0 15:2.0 16:3.0 17:4.0 18:5.0", test.get(0));
	}
}
