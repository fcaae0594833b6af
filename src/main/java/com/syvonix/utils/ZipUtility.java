package com.syvonix.utils;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtility {

	/**
	 * Unpacks every entry of the zip stream into destDir and closes the stream. An entry whose
	 * canonical path is not inside destDir is skipped.
	 */
	public static void unzipStream(InputStream in, File destDir) throws IOException {
		String base = destDir.getCanonicalPath() + File.separator;
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(destDir, entry.getName());
				if (!file.getCanonicalPath().startsWith(base)) {
					CTLog.getInstance().log("shell", 30000, "Skipped zip entry outside the target folder: " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					IOUtils.copy(zis, out);
				} finally {
					out.close();
				}
			}
		} finally {
			zis.close();
		}
	}
}
