/*
 * Converts a binary image dataset into per-label PNG folders. It reads fixed-size records, each
 * made of a super label byte, a label byte, then 1024 bytes each of red, green and blue, until end
 * of file. Each record becomes one 32x32 RGB image, written under a directory tree keyed by super
 * label, split name and label.
 */
package de.zalbefen.hylap.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ConvertCifarToPNG {

    public static void main(final String[] args) throws IOException {
        int imageCounter = 0;
        // Both arguments are optional positional values: args[0] is the base directory and args[1]
        // the split name, so "train" reads <dir>/train.bin.
        final String trainOrTest = args.length > 1 ? args[1] : "test";
        final String directory = args.length > 0 ? args[0] : "/home/user/Datasets/ImageClassification/CIFAR-100";
        final String binaryFile = directory + File.separator + trainOrTest + ".bin";
        final byte[] label = new byte[1];
        final byte[] superLabel = new byte[1];
        final byte[] red = new byte[32 * 32];
        final byte[] blue = new byte[32 * 32];
        final byte[] green = new byte[32 * 32];
        final FileInputStream fileInputStream = new FileInputStream(binaryFile);
        // A -1 from the super label read marks end of file; each pass consumes one 3074-byte
        // record (2 label bytes plus 3 * 1024 channel bytes) in this exact order.
        while (fileInputStream.read(superLabel) != -1) {
            fileInputStream.read(label);
            fileInputStream.read(red);
            fileInputStream.read(green);
            fileInputStream.read(blue);
            final int labelInt = label[0];
            final int superLabelInt = superLabel[0];
            // The layout is <dir>/<superLabel>/<split>/<label>; for example super label 3, label
            // 17 and split test give <dir>/3/test/17.
            final File newDirectory = new File(directory, superLabelInt + File.separator + trainOrTest + File.separator + labelInt);
            if (!newDirectory.exists()) {
                newDirectory.mkdirs();
            }
            final BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            int counter = 0;
            // Channel bytes are stored row by row: counter advances along y inside each x, so x is
            // the row and y the column, which is why setRGB receives (y, x).
            for (int x = 0; x < 32; x++) {
                for (int y = 0; y < 32; y++) {
                    // channel bytes are unsigned pixel values
                    int rgb = red[counter] & 0xFF;
                    // Packs the channels as 0xRRGGBB; for example r=0x12, g=0x34 and b=0x56 give
                    // 0x123456.
                    rgb = (rgb << 8) + (green[counter] & 0xFF);
                    rgb = (rgb << 8) + (blue[counter] & 0xFF);
                    image.setRGB(y, x, rgb);
                    counter++;
                }
            }
            // imageCounter is global across all records, so file names are unique over the whole
            // run rather than per label directory.
            ImageIO.write(image, "png", new File(newDirectory.getAbsolutePath() + File.separator + imageCounter + ".png"));
            imageCounter++;
        }
        System.out.println("Written " + imageCounter + " many images!");
    }

}
