/*
 * Generates concrete configuration files for a network of two convolution-plus-pooling stages
 * followed by a final convolution by sweeping the Cartesian product of the grid arrays held in the
 * fields. For each combination writeAllConfs asks the integer acceptConfig which final kernel size
 * shrinks the feature map to 1x1. It skips the combination when the sizes do not fit, and
 * otherwise passes everything to writeConfig. writeConfig fills placeholders in a template file
 * and writes a numbered .conf file, with the running counter of accepted combinations serving as
 * the file number.
 */
package de.zalbefen.hylap.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Scanner;

public class CreateEBLearnConfs {

    /**
     * Each array is one axis of the grid; with the present lengths writeAllConfs tries
     * 3*4*3*3*3*3*2*2*2*3*3*1 = 69984 combinations in total.
     */
    private double[] learn = new double[] { 0.001, 0.0001, 0.00001 };

    private double[] reg = new double[] { 0.01, 0.001, 0.0001, 0.00001 };

    private int[] iterations = new int[] { 10, 20, 40 };

    private double[] momentum = new double[] { 0.001, 0.0001, 0.00001 };

    private String[] nonlinearities = new String[] { "tanh" };

    private int[] conv0_features = new int[] { 6, 12, 32 };

    private int[] conv2_features = new int[] { 6, 12, 32 };

    private int[] conv5_features = new int[] { 60, 120 };

    private double[] conv0_kernel_perc = new double[] { 0.1, 0.2, 0.3 };

    private double[] conv2_kernel_perc = new double[] { 0.1, 0.2, 0.3 };

    private int[] conv0_kernel = new int[] { 3, 5, 7 };

    private int[] conv2_kernel = new int[] { 3, 5, 7 };

    private int[] l2pool1_kernel = new int[] { 2, 3 };

    private int[] l2pool3_kernel = new int[] { 2, 3 };

    /**
     * Here kernel sizes are fractions of the current map size, rounded to whole pixels. A valid
     * convolution shrinks the size by kernel-1, and each pooling step must divide the size
     * exactly. The result is true only when the last convolution leaves exactly 1. Example:
     * datasize 32 with conv0 0.1 gives a kernel of 3 and size 30; pool 3 gives 10; conv2 0.3 gives
     * a kernel of 3 and size 8; pool 2 gives 4; conv5 1.0 gives a kernel of 4 and final size 1, so
     * the configuration is accepted.
     */
    public boolean acceptConfig(final int datasize, final double conv0_kernel, final double conv2_kernel, final double conv5_kernel, final int l2pool1_kernel,
        final int l2pool3_kernel) {
        boolean accepted = false;
        final int conv0_size = (int) Math.round(datasize * conv0_kernel);
        int sizeAt1 = datasize - conv0_size + 1;
        if (sizeAt1 % l2pool1_kernel != 0) {
            return false;
        }
        // The divisibility check above makes the integer division exact, so the rounding never
        // changes the value.
        sizeAt1 = (int) Math.round(sizeAt1 / l2pool1_kernel);
        final int conv2_size = (int) Math.round(sizeAt1 * conv2_kernel);
        int sizeAt3 = sizeAt1 - conv2_size + 1;
        if (sizeAt3 % l2pool3_kernel != 0) {
            return false;
        }
        sizeAt3 = (int) Math.round(sizeAt3 / l2pool3_kernel);
        final int conv5_size = (int) Math.round(sizeAt3 * conv5_kernel);
        final int finalSize = sizeAt3 - conv5_size + 1;
        if (finalSize == 1) {
            accepted = true;
        }
        return accepted;
    }

    /**
     * Traces the map size through the fixed-size kernels and returns the final convolution kernel
     * equal to the remaining size, so that the last layer outputs 1x1, or -1 on rejection.
     * Example: datasize 32 with conv0 5 gives 28; pool 2 gives 14; conv2 5 gives 10; pool 2 gives
     * 5, so the method returns 5. With conv0 7 the size is 26, and pool 3 rejects it because 26 %
     * 3 = 2.
     */
    public int acceptConfig(final int datasize, final int conv0_kernel, final int conv2_kernel, final int l2pool1_kernel, final int l2pool3_kernel) {
        // third layer - convolutional kernel
        int conv5_kernel = -1;
        // first layer - convolutional Kernel
        int sizeAt1 = datasize - conv0_kernel + 1;
        if (sizeAt1 < 1) {
            return -1;
        }
        // first layer - max pool kernel
        if (sizeAt1 % l2pool1_kernel != 0) {
            return -1;
        }
        sizeAt1 = (int) Math.round(sizeAt1 / l2pool1_kernel);
        // second layer - convolutional kernel
        int sizeAt3 = sizeAt1 - conv2_kernel + 1;
        if (sizeAt3 < -1) {
            return -1;
        }
        // second layer - max pool kernel
        if (sizeAt3 % l2pool3_kernel != 0) {
            return -1;
        }
        sizeAt3 = (int) Math.round(sizeAt3 / l2pool3_kernel);
        // Calculate the convolutional kernel needed
        conv5_kernel = sizeAt3;
        return conv5_kernel;
    }

    public void writeConfig(final String nonlinearity, final double learn, final double reg, final double momentum, final int iterations, final int conv0_features,
        final int conv2_features, final int conv5_features, final int conv0_kernel, final double conv0_kernel_perc, final int conv2_kernel,
        final double conv2_kernel_perc, final int conv5_kernel, final int l2pool1_kernel, final int l2pool3_kernel, final String dataset, final String data_path,
        final int counter, final File directory) throws FileNotFoundException {
        // The template is read from the working directory; the \Z delimiter makes next() return
        // the whole file as one token. A missing file throws FileNotFoundException, and an empty
        // one makes next() throw NoSuchElementException.
        final Scanner scanner = new Scanner(new File("mnist.conf.init")).useDelimiter("\\Z");
        String content = scanner.next();
        scanner.close();
        // replaceAll takes the placeholder as a regex, in which % and letters match literally. The
        // substituted values are numbers or the nonlinearity name.
        content = content.replaceAll("%nonlin%", nonlinearity);
        // first layer values
        content = content.replaceAll("%conv0_kernel%", String.valueOf(conv0_kernel));
        content = content.replaceAll("%conv0_features%", String.valueOf(conv0_features));
        content = content.replaceAll("%l2pool1_kernel%", String.valueOf(l2pool1_kernel));
        // second layer values
        content = content.replaceAll("%conv2_kernel%", String.valueOf(conv2_kernel));
        content = content.replaceAll("%conv2_features%", String.valueOf(conv2_features));
        content = content.replaceAll("%l2pool3_kernel%", String.valueOf(l2pool3_kernel));
        // third layer values
        content = content.replaceAll("%conv5_kernel%", String.valueOf(conv5_kernel));
        content = content.replaceAll("%conv5_features%", String.valueOf(conv5_features));
        // data path
        content = content.replace("%data_path%", String.valueOf(data_path));
        // dataset
        content = content.replace("%dataset%", String.valueOf(dataset));
        // learning properties
        content = content.replaceAll("%learn%", String.valueOf(learn));
        content = content.replaceAll("%reg%", String.valueOf(reg));
        content = content.replaceAll("%momentum%", String.valueOf(momentum));
        content = content.replaceAll("%iterations%", String.valueOf(iterations));
        // percentage of kernel size
        content = content.replaceAll("%conv0_kernel_perc%", String.valueOf(conv0_kernel_perc));
        content = content.replaceAll("%conv2_kernel_perc%", String.valueOf(conv2_kernel_perc));
        // write out the concrete configuration file
        final PrintWriter out = new PrintWriter(directory.getAbsolutePath() + File.separator + counter + ".conf");
        out.println(content);
        out.close();
    }

    /**
     * Paths resolve against the working directory: data comes from datasets/<dataset>/data, and
     * configurations go to datasets/<dataset>/confs, which is created if absent.
     */
    public void writeAllConfs(final String dataset, final int datasize) throws FileNotFoundException {
        final String data_path = new File("datasets" + File.separator + dataset + File.separator + "data").getAbsolutePath();
        final File directory = new File("datasets" + File.separator + dataset + File.separator + "confs");
        directory.mkdirs();
        int counter = 0;
        int rejected = 0;
        for (final double learn : this.learn) {
            for (final double reg : this.reg) {
                for (final double momentum : this.momentum) {
                    for (final int iterations : this.iterations) {
                        for (final int c0_f : this.conv0_features) {
                            for (final int c2_f : this.conv2_features) {
                                for (final int c5_f : this.conv5_features) {
                                    for (final int l1_k : this.l2pool1_kernel) {
                                        for (final int l3_k : this.l2pool3_kernel) {
                                            for (final int c0_k : this.conv0_kernel) {
                                                for (final int c2_k : this.conv2_kernel) {
                                                    for (final String nonlinearity : this.nonlinearities) {
                                                        // The result depends only on datasize and the four
                                                        // kernel values, so it is recomputed identically for
                                                        // every combination of the outer training and
                                                        // feature-count loops.
                                                        final int conv5_kernel = acceptConfig(datasize, c0_k, c2_k, l1_k, l3_k);
                                                        // A zero size after the second convolution passes
                                                        // both checks in acceptConfig and comes back as 0;
                                                        // this test rejects it together with -1.
                                                        if (conv5_kernel > 0) {
                                                            // Both percentage placeholders are always filled
                                                            // with 1.0 here, and counter numbers the accepted
                                                            // files consecutively from 0.
                                                            writeConfig(nonlinearity, learn, reg, momentum, iterations, c0_f, c2_f, c5_f, c0_k, 1.0, c2_k,
                                                                1.0, conv5_kernel, l1_k, l3_k, dataset, data_path, counter, directory);
                                                            counter++;
                                                        } else {
                                                            rejected++;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }

        System.out.println("Configurations have been created in folder: " + directory.getAbsolutePath());
        System.out.println("Number of rejected configurations: " + rejected);
        System.out.println("Number of accepted configurations: " + counter);
        System.out.println("Number of all configurations: " + (counter + rejected));
    }
}
