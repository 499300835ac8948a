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
		File filePath = new File(path);
		return filePath.mkdir();
	}

	// BASIC FILE OP
	public static String readFile(String filename) {
		String content = null;
		try {
			content = new Scanner(new File(filename), "UTF-8")
					.useDelimiter("\\A").next();
		} catch (Exception e) {
			DE.initUserDir();//read不存在则说明读的目录文件不存在
			try {
				content = new Scanner(new File(filename), "UTF-8")
						.useDelimiter("\\A").next();
			} catch (Exception e1) {
			}
		}
		return content;
	}

	public static boolean writeFile(String filename, String content) {
		boolean result = false;
		try {
			new PrintStream(new FileOutputStream(filename)).print(content);
			result = true;
		} catch (Exception e) {
			DE.initUserDir();//write 不存在则说明写的目录文件不存在
			try {
				new PrintStream(new FileOutputStream(filename)).print(content);
			} catch (Exception e1) {
			}
		}
		return result;
	}

	public static boolean writeFile(String filename, byte[] content) {
		boolean result = false;
		try {
			new FileOutputStream(filename).write(content);
			result = true;
		} catch (Exception e) {
			DE.initUserDir();//write 不存在则说明写的目录文件不存在
			try {
				new FileOutputStream(filename).write(content);
			} catch (Exception e1) {
			}
		}
		return result;
	}

	public static boolean removeFile(String filename) {
		File f = new File(filename);
		return f.delete();
	}
}
