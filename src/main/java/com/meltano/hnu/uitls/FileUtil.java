/*
 * Reads and writes whole files as UTF-8 text and takes base names from paths; I/O errors are
 * printed and turned into "" or nothing instead of being thrown.
 */
package com.meltano.hnu.uitls;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具类
 */
public class FileUtil {

	/**
	 * SD卡是否可用
	 */
	public static boolean checkSdcard() {
		// Only the exact MEDIA_MOUNTED state counts, so a read-only mount reports false.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * 读取文件内容（UTF-8），文件不存在或读取失败时返回""
	 */
	public static String readFileData(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			return "";
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1; the whole file is held in memory.
			while ((len = fis.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			return new String(bos.toByteArray(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 把内容（UTF-8）写入目录dirPath下的文件fileName，目录不存在时先创建，已有文件被覆盖
	 */
	public static void writeFileData(String dirPath, String fileName, String content) {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			// The result of mkdirs is not checked; if creation fails, the FileOutputStream below
			// throws and the catch handles it.
			dir.mkdirs();
		}
		FileOutputStream fos = null;
		try {
			// Without append mode, an existing file is truncated.
			fos = new FileOutputStream(new File(dir, fileName));
			fos.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 由绝对路径取文件名（不含扩展名），如 /sdcard/a/test.zip 得到 test
	 */
	public static String getFileNameByAbsolutePath(String absolutePath) {
		// With no slash, lastIndexOf gives -1 and the whole string is kept.
		String name = absolutePath.substring(absolutePath.lastIndexOf("/") + 1);
		int dot = name.lastIndexOf(".");
		// dot > 0 keeps names that start with a dot, such as .nomedia, whole; "a.b.c" becomes
		// "a.b".
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		return name;
	}
}
