/*
 * Unpacks every entry of a zip file under a target folder, creating folders as needed and copying
 * each file through an 8 KB buffer.
 */
package com.symetix.utils.archive.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDecompressor {

	public static void extract2(String zipPath, String dir) throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath));
		try {
			byte[] buf = new byte[8192];
			ZipEntry e;
			while ((e = zin.getNextEntry()) != null) {
				File f = new File(dir, e.getName());
				if (e.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// Parent folders are made first because a zip may hold a file without a separate
				// entry for its folder.
				f.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(f);
				int n;
				while ((n = zin.read(buf)) > 0) out.write(buf, 0, n);
				out.close();
			}
		} finally {
			zin.close();
		}
	}

}
