package com.fenvozo.messenger.util;

import android.content.Context;

import com.fenvozo.messenger.Define;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MediaUtils {

	/**
	 * Skips until n bytes are skipped or the stream ends.
	 */
	public static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream in) {
			super(in);
		}

		@Override
		public long skip(long n) throws IOException {
			long total = 0;
			while (total < n) {
				long skipped = in.skip(n - total);
				if (skipped == 0) {
					if (read() < 0) {
						break;
					}
					skipped = 1;
				}
				total += skipped;
			}
			return total;
		}
	}

	public static ByteBuffer readToByteBuffer(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return ByteBuffer.wrap(out.toByteArray());
	}

	public static void checkDir(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Extracts every entry into targetDir; entries that would land outside it are skipped.
	 */
	public static void unzip(String zipFilePath, String targetDir) throws IOException {
		File target = new File(targetDir);
		String targetPath = target.getCanonicalPath() + File.separator;
		ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(zipFilePath));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(target, entry.getName());
				if (!file.getCanonicalPath().startsWith(targetPath)) {
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						copy(zip, out);
					} finally {
						out.close();
					}
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Downloads the voice file into MEGA_VOICE_PATH; its path, or null when it fails.
	 */
	public static String loadVoiceFile(Context context, String fileName, String fileUrl) {
		if (fileUrl == null) {
			return null;
		}
		checkDir(Define.MEGA_VOICE_PATH);
		File file = new File(Define.MEGA_VOICE_PATH + "/" + fileName);
		try {
			InputStream in = new URL(fileUrl).openStream();
			OutputStream out = new FileOutputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
				out.close();
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			file.delete();
			return null;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
	}
}
