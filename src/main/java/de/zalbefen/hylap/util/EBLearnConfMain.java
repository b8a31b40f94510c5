/*
 * Reads a dataset name and an integer size from the command line and passes both to writeAllConfs.
 */
package de.zalbefen.hylap.util;

import java.io.FileNotFoundException;

public class EBLearnConfMain
{

	public static void main(String[] args) throws FileNotFoundException
	{
		String dataset = args[0];
		int datasize = Integer.parseInt(args[1]);
		CreateEBLearnConfs confs = new CreateEBLearnConfs();
		confs.writeAllConfs(dataset, datasize);

	}

}
