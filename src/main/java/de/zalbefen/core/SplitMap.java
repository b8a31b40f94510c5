package de.zalbefen.core;

import java.util.ArrayList;

public class SplitMap {

	/* each entry contains the original index of an example that belongs to the validation/train/test dataset*/
	public ArrayList<Integer> validationSamples = new ArrayList<Integer>();
	public ArrayList<Integer> trainSamples = new ArrayList<Integer>();
	public ArrayList<Integer> testSamples = new ArrayList<Integer>();

}
