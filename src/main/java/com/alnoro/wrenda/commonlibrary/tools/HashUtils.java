/*
 * Computes message digests and returns them as lowercase hex strings. getStringHash hashes a
 * string's bytes with MD5, and getStreamHash reads a stream to its end in 4096-byte chunks using
 * the chosen algorithm. Both pass the digest to toHex, and any failure is printed and yields null.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class HashUtils {

	/**
	 * 获取字符串的MD5Hash值
	 */
	public static String getStringHash(String sKey) {
		String sResult = null;
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			md.update(sKey.getBytes());
			sResult = toHex(md.digest());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sResult;
	}

	/**
	 * 获取文件的MD5Hash值
	 */
	public static String getStreamHash(InputStream stream) {
		return getStreamHash(stream, "MD5");
	}

	/**
	 * 获取文件的算法Hash值
	 *
	 * @param sAlgorithm "MD5", "SHA-256", "SHA-384", and "SHA-512".
	 */
	public static String getStreamHash(InputStream stream, String sAlgorithm) {
		String sResult = null;
		final int BUFFER_SIZE = 4096;
		byte[] sBuffer = new byte[BUFFER_SIZE];
		BufferedInputStream is = null;

		try {
			is = new BufferedInputStream(stream);
			MessageDigest md = MessageDigest.getInstance(sAlgorithm);
			int nRead = 0;
			// read returns -1 at end of stream, which ends the loop. The stream is closed in
			// finally, so callers must not reuse it.
			while ((nRead = is.read(sBuffer)) > 0) {
				md.update(sBuffer, 0, nRead);
			}
			sResult = toHex(md.digest());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return sResult;
	}

	static final char HEX_DIGITS[] =
			{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	/**
	 * 转换成16进制字符串
	 */
	private static String toHex(byte[] sBuffer) {
		StringBuilder sResult = new StringBuilder(sBuffer.length * 2);
		for (int i = 0; i < sBuffer.length; i++) {
			// Masking with 0xf0 before shifting drops the sign extension of negative bytes. For
			// example, byte 0xA7 yields 'a' then '7'.
			sResult.append(HEX_DIGITS[(sBuffer[i] & 0xf0) >>> 4]);
			sResult.append(HEX_DIGITS[sBuffer[i] & 0x0f]);
		}
		return sResult.toString();
	}
}
