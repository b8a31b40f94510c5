/*
 * Averages one method's result files across runs and writes one merged CSV per data file in the
 * data folder. A result file belongs to a data set when its name starts with the data file's name,
 * an underscore and the method name. Its header is skipped and each row split on commas. Each
 * value is divided by the number of matching files and summed, so every output cell is the mean
 * over those files. Data sets without matching files produce no output.
 */
package de.zalbefen.hylap.results;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class MergeResultsFromDifferentFiles {

	public static void main(String[] args) throws IOException {
		String folderName = args.length > 0 ? args[0] : "/home/user2/Documents/hylap/ICTAI/1";
		String dataFolderName = args.length > 1 ? args[1] : "data/weka/sparse";
		String outputFolderName = args.length > 2 ? args[2] : "/home/user2/Documents/hylap/ICTAI/merged";
		// Only files for this fixed method name are merged, and the name is reused as the output
		// file suffix.
		String method = "fnne";
		int tries = 100;
		File resultOutputFolder = new File(outputFolderName);
		// Creates the output folder, including any missing parents, before a writer opens a file
		// in it.
		resultOutputFolder.mkdirs();
		File[] resultFiles = new File(folderName).listFiles();
		
		File[] dataFiles = new File(dataFolderName).listFiles();
		ArrayList<String[][]>[] results = new ArrayList[dataFiles.length];
		for (int i=0; i<dataFiles.length; i++){
			results[i] = new ArrayList<String[][]>();
			for (File f : resultFiles){
				// Any text after the method name, such as a run number, is allowed, so all runs of
				// the method land in one group.
				if (f.getName().startsWith(dataFiles[i].getName()+"_"+method)){
					int j = 0;
					BufferedReader br = new BufferedReader(new FileReader(f));
		            String line = br.readLine();
		            // Room for tries data rows per file; the header was consumed by the first
		            // readLine.
		            String[][] result = new String[tries][];
		            while ((line = br.readLine()) != null) {
		            	result[j++] = line.split(",");
		            }
		            br.close();
		            results[i].add(result);
				}
			}
		}
		for (int i=0; i<dataFiles.length; i++){
			// no result file for this data set: nothing to average
			if (results[i].size() == 0){
				continue;
			}
			// The column count is taken from the first row of the first matching file.
			double[][] averageResult = new double[tries][results[i].get(0)[0].length];
			for (String[][] result : results[i]){
				for (int j=0; j<result.length; j++){
					for (int k=0; k<result[j].length; k++){
						averageResult[j][k] += Double.parseDouble(result[j][k])/results[i].size();
					}
				}
			}
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFolderName+"/"+dataFiles[i].getName()+"_"+method), "utf-8"));
			bw.write("Accuracy(mean),sd,Time in ms");
			bw.newLine();
			for (int j=0; j<averageResult.length; j++){
				bw.write(averageResult[j][0]+"");
				for (int k=1; k<averageResult[j].length; k++){
					// Rounds to seven decimals through Math.round on the value times 1e7, e.g.
					// 2.000000049 becomes 2.0; the first column stays unrounded.
					bw.write(","+Math.round(averageResult[j][k]*10000000.)/10000000.);
				}
				bw.newLine();
			}
			bw.close();
		}
		
	}

}
