/*
 * Resolves app storage locations and copies files. When external storage is mounted it picks the
 * external app directories, and otherwise the internal files directory. Path methods return a
 * directory string ending in a separator, ready for a file name to be appended, while the File
 * methods return the matching directory itself. getAudioCacheFile and getAudioCachePath must name
 * the same folder, because recordings are created in the first and found again by name through the
 * second.
 */
package com.quarivio.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtility {

	private static final String CACHE_FILE = "Cache";
	private static final String PICTURE_CACHE_FILE = "Pictures";
	private static final String AUDIO_CACHE_FILE = "Podcasts";

	public static boolean isSDCardExist() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static String getSDPath() throws IOException {
		return Environment.getExternalStorageDirectory().getCanonicalPath();
	}

	public static String getCachePath(Context context) {
		String path;
		// Storage state is checked on every call, so the result can change if storage is mounted
		// or removed between calls.
		if (isSDCardExist()) {
			path = context.getExternalCacheDir() + File.separator;
		} else {
			path = context.getFilesDir() + File.separator;
		}
		return path;
	}

	public static File getCacheFile(Context context) {
		if (isSDCardExist()) {
			return context.getExternalCacheDir();
		} else {
			return context.getFilesDir();
		}
	}

	public static String getPicCachePath(Context context) {
		String path;
		if (isSDCardExist()) {
			path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
					+ File.separator;
		} else {
			// Without external storage, pictures go to a "Pictures" subfolder of the files
			// directory.
			path = context.getFilesDir() + File.separator + PICTURE_CACHE_FILE
					+ File.separator;
		}
		return path;

	}

	public static String getAudioCachePath(Context context) {
		String path;
		if (isSDCardExist()) {
			path = context
					.getExternalFilesDir(Environment.DIRECTORY_PODCASTS)
					+ File.separator;
		} else {
			path = context.getFilesDir() + File.separator + AUDIO_CACHE_FILE
					+ File.separator;
		}
		return path;
	}

	public static File getAudioCacheFile(Context context) {
		if (isSDCardExist()) {
			return context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
		} else {
			return new File(context.getFilesDir() + File.separator
					+ AUDIO_CACHE_FILE);
		}
	}

	/**
	 * Keeps the text after the last separator, so "a/b/c.amr" gives "c.amr". A string with no
	 * separator comes back whole, because lastIndexOf returns -1 and substring(0) keeps
	 * everything; null gives null.
	 */
	public static String getFileName(String str) {
		String fileName = null;
		if (str == null) {
			fileName = null;
		} else {
			int index = str.lastIndexOf(File.separator);
			fileName = str.substring(index + 1);
		}
		return fileName;
	}

	/**
	 * Returns true only after a full copy. It returns false when the source is not a readable
	 * regular file, when the target exists and rewrite is false, or when any exception occurs
	 * during the copy. Missing parent directories of the target are created first.
	 */
	public static boolean copyFile(File fromFile, File toFile, Boolean rewrite) {
		boolean bRstl = false;
		if (fromFile.exists() && fromFile.isFile() && fromFile.canRead()) {
			if (!toFile.getParentFile().exists()) {
				toFile.getParentFile().mkdirs();
			}
			if (toFile.exists() && rewrite) {
				toFile.delete();
			} else if (toFile.exists()) {
				return bRstl;
			}
			try (FileInputStream fosfrom = new FileInputStream(fromFile);
					FileOutputStream fosto = new FileOutputStream(toFile)) {
				byte[] bt = new byte[1024];
				// read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
				// bytes is written using the actual count c.
				while (true) {
					int c;
					c = fosfrom.read(bt);
					if (c <= 0) {
						break;
					}
					fosto.write(bt, 0, c);
				}

				bRstl = true;
			} catch (Exception e) { // 捕捉异常

			}
		}

		return bRstl;
	}
}
