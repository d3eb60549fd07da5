/*
 * Reads a whole asset file into a string, copying it through a 4 KB buffer into memory and
 * decoding it as UTF-8.
 */
package com.fenvozo.messenger.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

	/**
	 * The whole asset file as UTF-8 text.
	 */
	public static String readAssetText(Context context, String assetPath) throws IOException {
		InputStream in = context.getAssets().open(assetPath);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			// Decoding once after all reads keeps multi-byte characters split across buffer
			// boundaries intact.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
