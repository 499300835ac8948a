/*
 * Extracts every zip entry into a folder and creates directories as needed. It stops with a
 * ZipException at the first entry that resolves outside the folder, and closes the streams and the
 * zip file even when a step throws.
 */
package com.meltano.hnu.uitls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * 压缩文件工具类
 */
public class ZipUtils {

	/**
	 * 把zip文件解压到目录folderPath下，保留压缩包内的目录结构，已有文件被覆盖
	 * 
	 * @param zipFile 压缩文件
	 * @param folderPath 解压目录
	 */
	public static void upZipFile(File zipFile, String folderPath)
			throws ZipException, IOException {
		File desDir = new File(folderPath);
		if (!desDir.exists()) {
			desDir.mkdirs();
		}
		// Adding the separator stops "/data/out2/x" from passing for "/data/out", and the
		// canonical form resolves ".." and symbolic links before the comparison.
		String desPath = desDir.getCanonicalPath() + File.separator;
		ZipFile zf = new ZipFile(zipFile);
		try {
			for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries
					.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				File desFile = new File(desDir, entry.getName());
				// Example: an entry named "../a.txt" resolves to the parent of the folder and
				// stops the extraction; files written before it stay.
				if (!desFile.getCanonicalPath().startsWith(desPath)) {
					throw new ZipException("Entry is outside of the target dir: " + entry.getName());
				}
				if (entry.isDirectory()) {
					desFile.mkdirs();
					continue;
				}
				File parent = desFile.getParentFile();
				// Parent directories are created because a zip may list files without separate
				// directory entries.
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				InputStream in = zf.getInputStream(entry);
				OutputStream out = new FileOutputStream(desFile);
				try {
					byte[] buffer = new byte[1024];
					int realLength;
					// Copies until read returns 0 or -1.
					while ((realLength = in.read(buffer)) > 0) {
						out.write(buffer, 0, realLength);
					}
				} finally {
					in.close();
					out.close();
				}
			}
		} finally {
			zf.close();
		}
	}
}
