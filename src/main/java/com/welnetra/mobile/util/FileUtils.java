package com.welnetra.mobile.util;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers. Paths are absolute; the folders given to expandIntoDirectory are relative to
 * NetUtils.PLATFORM_DOCUMENTS.
 */
public class FileUtils {

	private static final long DOWNLOAD_TIMEOUT_SECONDS = 30;

	public static boolean fileExistsAtPath(String path) {
		return path != null && new File(path).exists();
	}

	public static void deleteFileAtPath(String path) {
		new File(path).delete();
	}

	/**
	 * Deletes the folder and everything in it. A folder that does not exist is left alone.
	 */
	public static void deleteDirectory(String path) throws IOException {
		deleteRecursively(new File(path));
	}

	private static void deleteRecursively(File file) throws IOException {
		if (!file.exists()) return;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) deleteRecursively(child);
		}
		if (!file.delete()) throw new IOException("Could not delete " + file);
	}

	// -----------------------------------------------------
	// assets
	// -----------------------------------------------------

	/**
	 * Unzips the asset into PLATFORM_DOCUMENTS + destDir. With overwrite false, files that are
	 * already there are kept.
	 */
	public static void expandIntoDirectory(AssetManager assets, String assetZip, String destDir, boolean overwrite) throws IOException {
		File root = new File(NetUtils.PLATFORM_DOCUMENTS + destDir);
		ZipInputStream zip = new ZipInputStream(new BufferedInputStream(assets.open(assetZip)));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File target = new File(root, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				if (!overwrite && target.exists()) continue;
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					copyStream(zip, out);
				} finally {
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Copies every .xml file of the asset folder into PLATFORM_DOCUMENTS, replacing older copies.
	 */
	public static void copyXmlFilesFromAssets(AssetManager assets, String folder) throws IOException {
		String[] names = assets.list(folder);
		if (names == null) return;
		new File(NetUtils.PLATFORM_DOCUMENTS).mkdirs();
		for (String name : names) {
			if (!name.toLowerCase().endsWith(".xml")) continue;
			InputStream in = assets.open(folder + "/" + name);
			try {
				writeStream(in, new File(NetUtils.PLATFORM_DOCUMENTS + name));
			} finally {
				in.close();
			}
		}
	}

	// -----------------------------------------------------
	// reading and writing
	// -----------------------------------------------------

	public static String slurpFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(in, out);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static void writeToDisk(String text, String path) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Moves src to dst, replacing dst. Returns false when the move fails.
	 */
	public static boolean moveFile(String src, String dst) {
		File from = new File(src);
		File to = new File(dst);
		if (!from.exists()) return false;
		if (to.getParentFile() != null) to.getParentFile().mkdirs();
		if (to.exists()) to.delete();
		if (from.renameTo(to)) return true;
		try {
			copyLocalFile(src, dst);
			from.delete();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void copyLocalFile(String src, String dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			writeStream(in, new File(dst));
		} finally {
			in.close();
		}
	}

	public static boolean areBinaryFilesEqual(String a, String b) {
		File fileA = new File(a);
		File fileB = new File(b);
		if (!fileA.exists() || !fileB.exists() || fileA.length() != fileB.length()) return false;
		try {
			InputStream inA = new BufferedInputStream(new FileInputStream(fileA));
			InputStream inB = new BufferedInputStream(new FileInputStream(fileB));
			try {
				int byteA;
				do {
					byteA = inA.read();
					if (byteA != inB.read()) return false;
				} while (byteA != -1);
				return true;
			} finally {
				inA.close();
				inB.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	// -----------------------------------------------------
	// downloading
	// -----------------------------------------------------

	/**
	 * Saves what the URL (http(s), bundle://, documents:// or file://) holds at path. Returns false
	 * when it cannot be fetched; a file already at path is only touched once the answer arrives.
	 */
	public static boolean copyFileFromURL(String url, String path) {
		return copyFileFromURL(url, path, 0);
	}

	/**
	 * As copyFileFromURL, except that a file at path younger than minutesUntilRefresh minutes is
	 * kept as it is (and counts as fetched). 0 always fetches.
	 */
	public static boolean copyFileFromURL(String url, String path, int minutesUntilRefresh) {
		File file = new File(path);
		if (minutesUntilRefresh > 0 && file.exists()
				&& System.currentTimeMillis() - file.lastModified() < minutesUntilRefresh * Conversions.MillisecondsPerMinute) {
			return true;
		}
		InputStream in;
		try {
			in = NetUtils.openStream(url, DOWNLOAD_TIMEOUT_SECONDS, null);
		} catch (IOException e) {
			return false;
		}
		try {
			writeStream(in, file);
			return true;
		} catch (IOException e) {
			file.delete();
			return false;
		} finally {
			try { in.close(); } catch (IOException e) {}
		}
	}

	// -----------------------------------------------------
	// streams
	// -----------------------------------------------------

	private static void writeStream(InputStream in, File file) throws IOException {
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			copyStream(in, out);
		} finally {
			out.close();
		}
	}

	static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[16384];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
