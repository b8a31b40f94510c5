/*
 * Averages result files that share a data-set name and writes one merged CSV per name. The name is
 * the first two underscore-separated tokens of each file name. Every file whose name, with an
 * underscore appended, starts with that name plus an underscore is read, its header line skipped
 * and its rows split on commas. Values are divided by the file count and summed, giving a
 * column-wise mean per row.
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
import java.util.StringTokenizer;

public class MergeResults {

	public static void main(String[] args) throws IOException {
		String folderName = args.length > 0 ? args[0] : "/home/user1/hylap/Results/SMBO/Multiboost/MLP_non_merged";
		String outputName = args.length > 1 ? args[1] : "/home/user1/hylap/Results/SMBO/Multiboost/MLP";
		int tries = 108;
		ArrayList<String> dataNames = new ArrayList<String>();
		File[] allFiles = new File(folderName).listFiles();
		for (int i=0; i<allFiles.length; i++){
			String name = allFiles[i].getName();
			StringTokenizer stringTokenizer = new StringTokenizer(name,"_");
			// Expects each file name to have at least two underscore-separated tokens; otherwise
			// nextToken throws.
			String dataName = stringTokenizer.nextToken()+"_"+stringTokenizer.nextToken();
			if (!dataNames.contains(dataName)){
				dataNames.add(dataName);
			}
		}
		ArrayList<String[][]>[] results = new ArrayList[dataNames.size()];
		for (int i=0; i<dataNames.size(); i++){
			results[i] = new ArrayList<String[][]>();
			for (File f : allFiles){
				// Appending an underscore lets a file named exactly after the data set match too,
				// while the separator keeps a name like a_b from matching a_bc.
				if ((f.getName()+"_").startsWith(dataNames.get(i)+"_")){
					int j = 0;
					BufferedReader br = new BufferedReader(new FileReader(f));
		            String line = br.readLine();
		            // Room for tries data rows; the first readLine above has already consumed the
		            // header.
		            String[][] result = new String[tries][];
		            while ((line = br.readLine()) != null) {
		            	result[j++] = line.split(",");
		            }
		            br.close();
		            results[i].add(result);
				}
			}
		}
		for (int i=0; i<results.length; i++){
			// The column count comes from the first row of the first file read for this name.
			double[][] averageResult = new double[tries][results[i].get(0)[0].length];
			for (String[][] result : results[i]){
				for (int j=0; j<result.length; j++){
					for (int k=0; k<result[j].length; k++){
						averageResult[j][k] += Double.parseDouble(result[j][k])/results[i].size();
					}
				}
			}
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputName+"/"+dataNames.get(i)), "utf-8"));
			bw.write("Accuracy(mean),sd,Time in ms");
			bw.newLine();
			for (int j=0; j<averageResult.length; j++){
				bw.write(averageResult[j][0]+"");
				for (int k=1; k<averageResult[j].length; k++){
					// Columns after the first are rounded to seven decimals, e.g. 0.123456789
					// becomes 0.1234568; the first column is written unrounded.
					bw.write(","+Math.round(averageResult[j][k]*10000000.)/10000000.);
				}
				bw.newLine();
			}
			bw.close();
		}
	}

}
