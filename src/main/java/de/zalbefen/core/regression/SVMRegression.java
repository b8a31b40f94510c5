/*
 * Trains and applies a regression model by running SVMlight executables and exchanging data with
 * them through files. Each object gets its own random directory under tmp/svmlight, which holds
 * its training, test, model and prediction files. train writes the training file and runs
 * svm_learn to produce the model file. predict writes the test file, runs svm_classify against
 * that model and parses one prediction per line. train must therefore run before predict.
 */
package de.zalbefen.core.regression;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Scanner;

/*
 * 
 * implementation of SVM algorithm based on SVMlight
 * 
 */

public class SVMRegression implements Regression {
	
    private static SecureRandom random = new SecureRandom();

    private String classifyExecutableLocation;

    private String learnExecutableLocation;
    
    private File tmpFile;
    private File tmpModelFile;
    private File tmpTrainFile;
    private File tmpTestFile;
    private File tmpPredictionsFile;
    
    private double	C			= 0.01;
	private int		kernel 		= 2;
	private double	gamma		= 1.0;
	
	public SVMRegression(double C, double gamma) {
		
		setC(C);
		setKernel(2);
		setGamma(gamma);
		
		// The directory name is a 130-bit random number written in base 32, so separate objects do
		// not share files, and mkdirs creates tmp/svmlight as needed.
		tmpFile = new File("tmp/svmlight/" + new BigInteger(130, random).toString(32));
		tmpFile.mkdirs();
		tmpModelFile = new File(tmpFile.getAbsolutePath() + File.separator + "model.dat");
		tmpTrainFile = new File(tmpFile.getAbsolutePath() + File.separator + "train.dat");
		tmpTestFile = new File(tmpFile.getAbsolutePath() + File.separator + "test.dat");
		tmpPredictionsFile = new File(tmpFile.getAbsolutePath() + File.separator + "predictions.dat");
		
	}
	
	@Override
	public void train(Instances instances) {
		
		// An IOException while writing is only printed, and svm_learn then runs on whatever the
		// file holds.
		try {
			instances.saveToSVMLight(tmpTrainFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// figure out if learn executable is supposed to run on linux or windows machine
	    learnExecutableLocation = "exec/svmlight/" + (System.getProperty("os.name").startsWith("Windows") ? "svm_learn.exe" : "svm_learn");
	    // -z r asks for regression and -v 0 lowers verbosity; C, the kernel code and gamma pass as
	    // -c, -t and -g, followed by the training and model paths.
	    String[] learnExecutableCommand = { learnExecutableLocation, "-z", "r", "-v", "0", "-c", "" + C, "-t", "" + kernel, "-g", "" + gamma, tmpTrainFile.getPath(), tmpModelFile.getPath() };
	    
	    Runtime runtime = Runtime.getRuntime();
	    Process p = null;
		try {
			p = runtime.exec(learnExecutableCommand);
			// waitFor blocks until the process ends, and a launch failure or interruption is
			// rethrown unchecked.
			p.waitFor();
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
		
	    // show SVMlight output
	    Scanner s = new Scanner(p.getInputStream());
	    while (s.hasNextLine()) {
	    	System.out.println(s.nextLine());
	    }
	    s.close();
		
	}

	@Override
	public double[] predict(Instances instances) {
		
		double[] predictions = new double[instances.numInstances()];
		
		try {
			instances.saveToSVMLight(tmpTestFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

	    classifyExecutableLocation = "exec/svmlight/" + (System.getProperty("os.name").startsWith("Windows") ? "svm_classify.exe" : "svm_classify");
		String[] classifyExecutableCommand = { classifyExecutableLocation, "-v", "0", tmpTestFile.getPath(), tmpModelFile.getPath(), tmpPredictionsFile.getPath() };
		
		Runtime runtime = Runtime.getRuntime();
	    Process p = null;
		try {
			p = runtime.exec(classifyExecutableCommand);
			p.waitFor();
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
		
	    // show SVMlight output
	    Scanner s = new Scanner(p.getInputStream());
	    while (s.hasNextLine()) {
	    	System.out.println(s.nextLine());
	    }
	    s.close();
		
	    Scanner predictionsScanner = null;
		try {
			predictionsScanner = new Scanner(tmpPredictionsFile);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		
	    // Line n of the predictions file becomes predictions[n], which matches the order in which
	    // the instances were written.
	    int line = 0;
		while (predictionsScanner.hasNextLine()) {
			predictions[line] = Double.parseDouble(predictionsScanner.nextLine());
			line++;
		}
		
		return predictions;
		
	}

	@Override
	public double predict(Instance instance) {
		// Wraps the instance in a one-element set, with getValues().length as the constructor
		// argument, and reuses the file-based batch path, so each single prediction starts
		// svm_classify once.
		Instances instances = new Instances(instance.getValues().length);
		instances.add(instance);
		double[] predictions = predict(instances);
		return predictions[0];
	}
	
    public double getC() {
		return C;
	}

	public void setC(double c) {
		C = c;
	}

	public int getKernel() {
		return kernel;
	}

	public void setKernel(int kernel) {
		this.kernel = kernel;
	}

	public double getGamma() {
		return gamma;
	}

	public void setGamma(double gamma) {
		this.gamma = gamma;
	}

	

	
	
	    
    
}
