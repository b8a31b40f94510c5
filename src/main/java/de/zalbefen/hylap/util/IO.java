package de.zalbefen.hylap.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Scanner;
import java.util.StringTokenizer;

public class IO
{

	public static void copyFile(File source, File dest) throws IOException
	{
		InputStream is = null;
		OutputStream os = null;
		try
		{
			is = new FileInputStream(source);
			os = new FileOutputStream(dest);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = is.read(buffer)) > 0)
			{
				os.write(buffer, 0, length);
			}
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			finally
			{
				if (os != null)
					os.close();
			}
		}
	}

	public static void copyFolder(File src, File dest) throws IOException
	{

		if (src.isDirectory())
		{

			// if directory not exists, create it
			if (!dest.exists())
			{
				dest.mkdirs();
				System.out.println("Directory copied from " + src + "  to " + dest);
			}

			// list all the directory contents
			String files[] = src.list();

			for (String file : files)
			{
				// construct the src and dest file structure
				File srcFile = new File(src, file);
				File destFile = new File(dest, file);
				// recursive copy
				copyFolder(srcFile, destFile);
			}

		}
		else
		{
			// if file, then copy it
			// Use bytes stream to support all file types
			InputStream in = new FileInputStream(src);
			OutputStream out = null;
			try
			{
				out = new FileOutputStream(dest);

				byte[] buffer = new byte[1024];

				int length;
				// copy the file content in bytes
				while ((length = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, length);
				}
			}
			finally
			{
				in.close();
				if (out != null)
					out.close();
			}
			System.out.println("File copied from " + src + " to " + dest);
		}
	}

	public static String[] readStringVector(File file) throws FileNotFoundException
	{
		return readStringVector(file.getAbsolutePath());
	}

	public static String[] readStringVector(String filename) throws FileNotFoundException
	{
		File file = new File(filename);
		Scanner scanner = new Scanner(file);
		int line = 0;

		while (scanner.hasNextLine())
		{
			scanner.nextLine();
			line++;
		}
		scanner.close();

		String[] ret = new String[line];

		Scanner input = new Scanner(file);
		int i = 0;
		while (input.hasNextLine())
		{
			ret[i] = input.nextLine();
			i++;
		}
		input.close();

		return ret;
	}

	public static String readFirstLine(String filename) throws FileNotFoundException
	{
		return readStringVector(filename, 1)[0];
	}

	public static String readFirstLine(File file) throws FileNotFoundException
	{
		return readStringVector(file.getAbsolutePath(), 1)[0];
	}

	/**
	 * Read only a certain number of lines from a file.
	 * 
	 * @param file
	 * @param nrLines
	 * @return
	 * @throws FileNotFoundException
	 */
	public static String[] readStringVector(File file, int nrLines) throws FileNotFoundException
	{
		return readStringVector(file.getAbsolutePath(), nrLines);
	}

	public static String[] readStringVector(String filename, int nrLines) throws FileNotFoundException
	{
		File file = new File(filename);
		String[] ret = new String[nrLines];

		Scanner input = new Scanner(file);
		int i = 0;
		while (input.hasNextLine() && i < nrLines)
		{
			ret[i] = input.nextLine();
			i++;
		}
		input.close();

		return ret;
	}

	/**
	 * Takes the strings in the given array and writes them to a file line by line. The filepath must contain both the
	 * complete path and the filename.
	 * 
	 * @param save
	 * @param filepath
	 * @throws IOException
	 */
	public static void writeStringVector(String[] save, String filepath) throws IOException
	{

		// Create file 
		File file = new File(filepath);
		FileWriter fileWriter = new FileWriter(file);
		for (int row = 0; row < save.length; row++)
		{
			fileWriter.write(save[row]);
			fileWriter.write(System.getProperty("line.separator"));
		}
		fileWriter.close();
	}

	public static void writeStringVector(String[] save, File file) throws IOException
	{
		writeStringVector(save, file.getAbsolutePath());
	}

	/**
	 * Takes the strings in the given array and appends them to a file line by line. The filepath must contain both the
	 * complete path and the filename. If no file exists at location, this method creates a new one.
	 * 
	 * @param save
	 * @param filepath
	 * @throws IOException
	 */
	public static void appendStringVector(String[] save, String filepath) throws IOException
	{
		// Create file
		File file = new File(filepath);
		FileWriter fileWriter = new FileWriter(file, true);
		for (int row = 0; row < save.length; row++)
		{
			fileWriter.write(save[row]);
			fileWriter.write(System.getProperty("line.separator"));
		}
		fileWriter.close();
	}

	public static void appendStringVector(String[] save, File file) throws IOException
	{
		appendStringVector(save, file.getAbsolutePath());
	}

	/**
	 * Appends a string as a new line to the end of a file. The filepath must contain both the complete path and the
	 * filename. If no file exists at location, this method creates a new one.
	 * 
	 * @param save
	 * @param filepath
	 * @throws IOException
	 */
	public static void appendString(String save, String filepath) throws IOException
	{
		// Create file

		File file = new File(filepath);
		FileWriter fileWriter = new FileWriter(file, true);
		fileWriter.write(save);
		fileWriter.write(System.getProperty("line.separator"));
		fileWriter.close();

	}

	public static void appendString(String save, File file) throws IOException
	{
		appendString(save, file.getAbsolutePath());
	}

	public static double[] readDoubleVector(String filename, int columnIdx, String delimiter)
			throws FileNotFoundException
	{
		File file = new File(filename);
		Scanner scanner = new Scanner(file);
		int line = 0;

		while (scanner.hasNextLine())
		{
			scanner.nextLine();
			line++;
		}
		scanner.close();

		double[] ret = new double[line];

		Scanner input = new Scanner(file);
		int i = 0;
		int currentCol;
		StringTokenizer stringTokenizer;
		while (input.hasNextLine())
		{
			stringTokenizer = new StringTokenizer(input.nextLine(), delimiter);
			currentCol = 0;

			while (currentCol < columnIdx)
			{
				stringTokenizer.nextToken();
				currentCol++;
			}
			ret[i] = Double.parseDouble(stringTokenizer.nextToken());
			i++;
		}
		input.close();

		return ret;
	}

	public static double[] readDoubleVector(String filename) throws FileNotFoundException
	{
		File file = new File(filename);
		Scanner scanner = new Scanner(file);
		int line = 0;

		while (scanner.hasNextLine())
		{
			scanner.nextLine();
			line++;
		}
		scanner.close();

		double[] ret = new double[line];

		Scanner input = new Scanner(file);
		int i = 0;
		while (input.hasNextLine())
		{
			ret[i] = Double.parseDouble(input.nextLine());
			i++;
		}
		return ret;
	}

	/**
	 * Read an entire data set where the delimiter is a comma.
	 * 
	 * @param filename
	 * @return
	 * @throws FileNotFoundException
	 */
	public static String[][] readData(String filename) throws FileNotFoundException
	{
		return readData(filename, ",");
	}

	/**
	 * Read an entire data set with the specified delimiter.
	 * 
	 * @param filename
	 * @param delimiter
	 * @return
	 * @throws FileNotFoundException
	 */
	public static String[][] readData(String filename, String delimiter) throws FileNotFoundException
	{
		int nrColumns = readNumberOfColumns(filename, delimiter);
		IntRange columns = new IntRange("0," + (nrColumns - 1));
		return readData(filename, delimiter, columns);
	}

	/**
	 * Read only a part of the data including the specified columns.
	 * 
	 * @param filename
	 * @param delimiter
	 * @param columns
	 *            the columns to include
	 * @return
	 * @throws FileNotFoundException
	 */
	public static String[][] readData(String filename, String delimiter, IntRange columns) throws FileNotFoundException
	{
		int nrRows = readNumberOfRows(filename);
		int nrColumns = columns.getUsedIndexes().length;
		File dataset = new File(filename);
		String[][] data = new String[nrRows][nrColumns];

		Scanner input = new Scanner(dataset);
		StringTokenizer line;
		int idxCol;
		String token;
		int row = 0;
		int column;
		int currCol;
		while (input.hasNextLine())
		{
			line = new StringTokenizer(input.nextLine(), delimiter);
			column = 0;
			idxCol = 0;
			while (line.hasMoreTokens())
			{
				currCol = columns.getUsedIndexes()[idxCol];
				token = line.nextToken();
				if (column == currCol)
				{
					try
					{
						data[row][idxCol] = token;
					}
					catch (NumberFormatException e)
					{
						System.err
								.println("There was a problem parsing floats, did you specify the right delimiter?");
						e.printStackTrace();
						System.exit(1);
					}
					if (idxCol + 1 == nrColumns) break;
					idxCol++;
				}
				column++;
			}
			row++;

		}

		return data;
	}

	public static void writeVector(float[] vector, String filename) throws FileNotFoundException
	{
		File file = new File(filename);
		PrintWriter output = new PrintWriter(file);
		for (int line = 0; line < vector.length; line++)
		{
			output.println(vector[line]);
		}
		output.close();
	}

	public static void writeVector(double[] vector, String filename) throws FileNotFoundException
	{
		File file = new File(filename);
		PrintWriter output = new PrintWriter(file);
		for (int line = 0; line < vector.length; line++)
		{
			output.println(vector[line]);
		}
		output.close();
	}

	public static int readNumberOfRows(String filename) throws FileNotFoundException
	{
		int nrLines = 0;
		Scanner input = new Scanner(new File(filename));
		while (input.hasNextLine())
		{
			input.nextLine();
			nrLines++;
		}
		return nrLines;
	}

	public static int readNumberOfColumns(String filename, String delimiter) throws FileNotFoundException
	{
		int nrColumns = 0;
		Scanner input = new Scanner(new File(filename));
		StringTokenizer line = new StringTokenizer(input.nextLine(), delimiter);
		while (line.hasMoreTokens())
		{
			line.nextToken();
			nrColumns++;
		}
		return nrColumns;
	}

	public static void writeData(String path, String[][] data) throws IOException
	{
		writeData(path, ",", data);
	}

	public static void writeData(File file, String[][] data) throws IOException
	{
		writeData(file.getAbsolutePath(), ",", data);
	}

	public static void writeData(File file, String delimiter, String[][] data) throws IOException
	{
		writeData(file.getAbsolutePath(), delimiter, data);
	}

	public static void writeData(String path, String delimiter, String[][] data) throws IOException
	{
		File writeTo = new File(path);
		writeTo.createNewFile();

		FileWriter writer = new FileWriter(writeTo);

		int nrRows = data.length;
		int nrColumns = data[0].length;

		for (int row = 0; row < nrRows; row++)
		{
			for (int col = 0; col < nrColumns - 1; col++)
			{
				writer.write(data[row][col]);
				writer.write(delimiter);
			}
			writer.write(data[row][nrColumns - 1]);
			writer.write(System.getProperty("line.separator"));
		}
		writer.flush();
		writer.close();
	}

	public static double[][] convertToDouble(String[][] input)
	{
		int nrRows = input.length;
		int nrColumns = input[0].length;
		double[][] ret = new double[nrRows][nrColumns];
		for (int i = 0; i < nrRows; i++)
		{
			for (int j = 0; j < nrColumns; j++)
			{
				try
				{
					ret[i][j] = Double.parseDouble(input[i][j]);
				}
				catch (NumberFormatException e)
				{
					System.err.println("Could not parse String value to Float value");
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	public static String[][] convertToStringArray(double[][] input)
	{
		int nrRows = input.length;
		int nrColumns = input[0].length;
		String[][] ret = new String[nrRows][nrColumns];
		for (int i = 0; i < nrRows; i++)
		{
			for (int j = 0; j < nrColumns; j++)
			{
				ret[i][j] = String.valueOf(input[i][j]);
			}
		}
		return ret;
	}

	/**
	 * Converts an array of primitive floats to an array of doubles.
	 *
	 * 
	 * @param input
	 *            a <code>float</code> array
	 * @return a <code>double</code> array or <code>null</code> if null array input
	 */
	public static double[] convertFloatsToDoubles(float[] input)
	{
		if (input == null) { return null; }
		double[] output = new double[input.length];
		for (int i = 0; i < input.length; i++)
		{
			output[i] = input[i];
		}
		return output;
	}

}
