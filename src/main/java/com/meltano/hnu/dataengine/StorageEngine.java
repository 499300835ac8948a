/*
 * Wraps whole-file text and byte I/O so that failures come back as null or false instead of
 * exceptions. Each read or write is retried once after DE.initUserDir() recreates the user
 * directories.
 */
package com.meltano.hnu.dataengine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Scanner;

public class StorageEngine {
	/**
	 * 创建单个的目录
	 */
	public static boolean createPath(String path) {
		// mkdir makes only the last level: it returns false if the parent is missing or the
		// directory already exists.
		File filePath = new File(path);
		return filePath.mkdir();
	}

	// BASIC FILE OP
	public static String readFile(String filename) {
		String content = null;
		try {
			// readAll uses the \A delimiter to return the whole file as one token. An empty file
			// has no token and throws like a missing one, so it also ends as null after the retry.
			content = readAll(filename);
		} catch (Exception e) {
			DE.initUserDir();//read不存在则说明读的目录文件不存在
			try {
				content = readAll(filename);
			} catch (Exception e1) {
			}
		}
		return content;
	}

	public static boolean writeFile(String filename, String content) {
		boolean result = false;
		try {
			// PrintStream records write errors instead of throwing them, so only a failure to open
			// the file leads to the retry or a false result.
			writeText(filename, content);
			result = true;
		} catch (Exception e) {
			DE.initUserDir();//write 不存在则说明写的目录文件不存在
			try {
				writeText(filename, content);
				result = true;
			} catch (Exception e1) {
			}
		}
		return result;
	}

	public static boolean writeFile(String filename, byte[] content) {
		boolean result = false;
		try {
			writeBytes(filename, content);
			result = true;
		} catch (Exception e) {
			DE.initUserDir();//write 不存在则说明写的目录文件不存在
			try {
				writeBytes(filename, content);
				result = true;
			} catch (Exception e1) {
			}
		}
		return result;
	}

	public static boolean removeFile(String filename) {
		File f = new File(filename);
		// Returns false when the file does not exist or cannot be deleted.
		return f.delete();
	}

	private static String readAll(String filename) throws Exception {
		Scanner scanner = new Scanner(new File(filename), "UTF-8");
		try {
			return scanner.useDelimiter("\\A").next();
		} finally {
			scanner.close();
		}
	}

	private static void writeText(String filename, String content) throws Exception {
		PrintStream ps = new PrintStream(new FileOutputStream(filename));
		try {
			ps.print(content);
		} finally {
			ps.close();
		}
	}

	private static void writeBytes(String filename, byte[] content) throws Exception {
		FileOutputStream fos = new FileOutputStream(filename);
		try {
			fos.write(content);
		} finally {
			fos.close();
		}
	}
}
