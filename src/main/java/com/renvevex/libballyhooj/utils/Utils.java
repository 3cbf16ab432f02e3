package com.renvevex.libballyhooj.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
	/**
	 * Accepts null and swallows IOException from close.
	 */
	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) { }
	}

	/**
	 * Hashes getBytes() in the platform default charset, so results depend on it. A null text
	 * throws NPE. Returns "" if MD5 is unavailable.
	 */
	public static String convertToMD5(String text) {
		final String MD5 = "MD5";
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			digest.update(text.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				hexString.append(String.format("%02x", 0xFF & aMessageDigest));
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}

	//returns float array from an array of objects
	public static float[] getFloatArrayFromObjectArray(Object[] array) {
		float[] floatArray = new float[array.length];
		for (int a = 0; a < array.length; a++) {
			floatArray[a] = ((Number)array[a]).floatValue();
		}

		return floatArray;
	}

	public static String getSanitizedUrl(String url) {
		return (url != null) ? url : "";
	}

	/**
	 * Copies in 10 KiB chunks. On success both streams stay open for the caller. On any exception
	 * both are closed and the exception is rethrown.
	 */
	public static void transferTo(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[10 * 1024];

			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (Exception e) {
			closeQuietly(in);
			closeQuietly(out);
			throw e;
		}
	}
}
