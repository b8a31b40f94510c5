/*
 * Runs ConvertCifarToPNG on a two-record CIFAR-100 binary file and checks the colours of the PNGs.
 */
package test.de.zalbefen.hylap.util;

import de.zalbefen.hylap.util.ConvertCifarToPNG;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertCifarToPNGTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void testImagesKeepTheirColours() throws Exception {
		// records: coarse label, fine label, 1024 red, 1024 green, 1024 blue bytes
		int[][] records = { { 3, 17, 200, 100, 10 }, { 5, 42, 1, 2, 250 } };
		// Each record fills all 1024 bytes of a channel with one value, so every pixel of its
		// image has the same colour and any pixel can be checked.
		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		byte[] channel = new byte[1024];
		for (int[] record : records) {
			bin.write(record[0]);
			bin.write(record[1]);
			for (int c = 2; c < 5; c++) {
				// The cast keeps the low eight bits, so 200 and 250 are written as the unsigned
				// bytes 200 and 250.
				Arrays.fill(channel, (byte) record[c]);
				bin.write(channel);
			}
		}
		Files.write(new File(folder.getRoot(), "train.bin").toPath(), bin.toByteArray());
		ConvertCifarToPNG.main(new String[] { folder.getRoot().getPath(), "train" });

		// The first record (index 0, coarse 3, fine 17) should read back as red 200, green 100,
		// blue 10, that is 0xC8640A; the mask drops the alpha byte.
		Assert.assertEquals(0xC8640A, ImageIO.read(new File(folder.getRoot(), "3/train/17/0.png")).getRGB(5, 7) & 0xFFFFFF);
		// The second record has index 1, so its file is 1.png.
		Assert.assertEquals(0x0102FA, ImageIO.read(new File(folder.getRoot(), "5/train/42/1.png")).getRGB(31, 0) & 0xFFFFFF);
	}
}
