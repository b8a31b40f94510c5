/*
 * Stand-in for the SVMrank programs svm_rank_learn and svm_rank_classify, as SCoT runs them (kernel 0):
 *   svm_rank_learn -c C -t 0 train.dat model.dat
 *   svm_rank_classify train.dat model.dat predictions.dat
 * A linear ranking SVM. It reads lines "rank qid:N idx:val ..." (indices from 1) and minimises
 * 1/2 |w|^2 + C * sum of max(0, 1 - w.(x_a - x_b)) over all pairs of lines a, b with the same qid
 * and rank(a) > rank(b), by coordinate descent on the dual (one variable in [0, C] per pair). The
 * model file holds the weights, one "idx:weight" a line; the classifier writes the score w.x of
 * every input line, one a line, in the order of the input.
 * Started by the sh scripts beside it: java SVMRank.java learn|classify <arguments>.
 */

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class SVMRank {

	/** Stop once no pair's projected gradient is larger than this. */
	private static final double EPSILON = 0.001;
	private static final int MAX_EPOCHS = 1000;

	/** One input line: its rank, its query id and its features. */
	private static class Row {
		double rank;
		String qid = "";
		List<Integer> indices = new ArrayList<Integer>();
		List<Double> values = new ArrayList<Double>();
	}

	public static void main(String[] args) throws IOException {
		if (args.length >= 3 && args[0].equals("learn")) {
			double C = 0.01;
			for (int i = 1; i < args.length - 2; i += 2) {
				if (args[i].equals("-c")) {
					C = Double.parseDouble(args[i + 1]);
				} else if (!(args[i].equals("-t") && args[i + 1].equals("0"))) {
					fail("option " + args[i] + " " + args[i + 1] + " is not served (linear kernel only: -t 0)");
				}
			}
			learn(C, args[args.length - 2], args[args.length - 1]);
		} else if (args.length == 4 && args[0].equals("classify")) {
			classify(args[1], args[2], args[3]);
		} else {
			fail("usage: learn [-c C] [-t 0] train model | classify test model predictions");
		}
	}

	private static void fail(String message) {
		System.err.println("SVMrank stand-in: " + message);
		System.exit(1);
	}

	private static List<Row> read(String file) throws IOException {
		List<Row> rows = new ArrayList<Row>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				Row row = new Row();
				String[] tokens = line.split("#", 2)[0].trim().split("\\s+");
				for (int t = 0; t < tokens.length; t++) {
					if (tokens[t].isEmpty()) {
						continue;
					} else if (t == 0) {
						row.rank = Double.parseDouble(tokens[t]);
					} else if (tokens[t].startsWith("qid:")) {
						row.qid = tokens[t].substring(4);
					} else {
						String[] pair = tokens[t].split(":");
						row.indices.add(Integer.parseInt(pair[0]));
						row.values.add(Double.parseDouble(pair[1]));
					}
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** The rows as dense vectors over the indices 0..dimension-1 (index 0 stays unused). */
	private static double[][] dense(List<Row> rows, int dimension) {
		double[][] x = new double[rows.size()][dimension];
		for (int r = 0; r < rows.size(); r++) {
			Row row = rows.get(r);
			for (int k = 0; k < row.indices.size(); k++) {
				if (row.indices.get(k) < dimension) {
					x[r][row.indices.get(k)] += row.values.get(k);
				}
			}
		}
		return x;
	}

	private static double dot(double[] w, double[] x) {
		double sum = 0;
		for (int i = 0; i < w.length; i++) {
			sum += w[i] * x[i];
		}
		return sum;
	}

	private static void learn(double C, String trainFile, String modelFile) throws IOException {
		List<Row> rows = read(trainFile);
		int dimension = 1;
		for (Row row : rows) {
			for (int index : row.indices) {
				dimension = Math.max(dimension, index + 1);
			}
		}
		double[][] x = dense(rows, dimension);
		// pairs {a, b} of lines of the same query with a ranked above b
		List<int[]> pairs = new ArrayList<int[]>();
		for (int a = 0; a < rows.size(); a++) {
			for (int b = 0; b < rows.size(); b++) {
				if (rows.get(a).qid.equals(rows.get(b).qid) && rows.get(a).rank > rows.get(b).rank) {
					pairs.add(new int[] { a, b });
				}
			}
		}
		double[] w = new double[dimension];
		double[] alpha = new double[pairs.size()];
		List<Integer> order = new ArrayList<Integer>();
		for (int p = 0; p < pairs.size(); p++) {
			order.add(p);
		}
		Random random = new Random(0);
		int epoch = 0;
		double violation = Double.POSITIVE_INFINITY;
		while (violation > EPSILON && epoch < MAX_EPOCHS) {
			violation = 0;
			Collections.shuffle(order, random);
			for (int p : order) {
				double[] above = x[pairs.get(p)[0]];
				double[] below = x[pairs.get(p)[1]];
				double squaredNorm = 0;
				for (int i = 0; i < dimension; i++) {
					squaredNorm += (above[i] - below[i]) * (above[i] - below[i]);
				}
				if (squaredNorm == 0) {
					continue;
				}
				double gradient = dot(w, above) - dot(w, below) - 1;
				double projected = alpha[p] == 0 ? Math.min(gradient, 0) : alpha[p] == C ? Math.max(gradient, 0) : gradient;
				violation = Math.max(violation, Math.abs(projected));
				double updated = Math.min(Math.max(alpha[p] - gradient / squaredNorm, 0), C);
				for (int i = 0; i < dimension; i++) {
					w[i] += (updated - alpha[p]) * (above[i] - below[i]);
				}
				alpha[p] = updated;
			}
			epoch++;
		}
		try (PrintWriter writer = new PrintWriter(modelFile)) {
			for (int i = 1; i < dimension; i++) {
				writer.println(i + ":" + w[i]);
			}
		}
		System.out.println("SVMrank stand-in: " + rows.size() + " lines, " + pairs.size() + " pairs, " + epoch + " epochs");
	}

	private static void classify(String testFile, String modelFile, String predictionsFile) throws IOException {
		// the model file is read as one line of features: index:weight
		Row model = new Row();
		try (BufferedReader reader = new BufferedReader(new FileReader(modelFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] pair = line.trim().split(":");
				model.indices.add(Integer.parseInt(pair[0]));
				model.values.add(Double.parseDouble(pair[1]));
			}
		}
		double[] w = dense(Collections.singletonList(model), model.indices.size() + 1)[0];
		double[][] x = dense(read(testFile), w.length);
		try (PrintWriter writer = new PrintWriter(predictionsFile)) {
			for (double[] row : x) {
				writer.println(dot(w, row));
			}
		}
	}
}
