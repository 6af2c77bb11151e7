/*
 * Extracts a zip stream into a sibling folder: pack.zip in Download/Open University gives the
 * folder pack beside it. An IOException is logged, not thrown, so the caller learns nothing of a
 * partial extraction.
 */
package com.mb.unofficialopenuniversity;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	/**
	 * Unpacks the zip into a folder beside zipFile, named after it without
	 * ".zip".
	 */
	public static void unzip(InputStream zip, File zipFile) {
		String name = zipFile.getName();
		// The check ignores case, so "NOTES.ZIP" also loses its four-character suffix.
		if (name.toLowerCase().endsWith(".zip")) {
			name = name.substring(0, name.length() - 4);
		}
		File folder = new File(zipFile.getParentFile(), name);
		try {
			ZipInputStream in = new ZipInputStream(zip);
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// A file entry can come before, or without, its folder entry, so its parent
				// folders are made each time.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					int read;
					// read() returns -1 at the end of the current entry, not of the whole archive.
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
			Log.e("ZipUtils", "Unable to extract " + zipFile, e);
		}
	}
}
