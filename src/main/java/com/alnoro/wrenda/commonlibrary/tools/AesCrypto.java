/*
 * Decrypts Base64 text laid out as two version bytes, a 16-byte IV, a 32-byte HMAC-SHA256, then
 * AES/CBC/PKCS5Padding ciphertext. AESDecrypt splits the decoded buffer and checks the HMAC over
 * the ciphertext using the key's bytes. Only when the HMAC matches does it pass ciphertext, key
 * and IV to decryptBlock, which returns the plain text.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
	public static String symbols = "*()&^%$#";
	private static byte[] defaultKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

	// AES decrypt
	public static String AESDecrypt(String data, String key) throws IndexOutOfBoundsException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException {
		// decode base64
		byte[] buffer = Base64.decode(data, Base64.NO_PADDING);
		// retrieve version, init vector, hmac, and message
		byte[] version = new byte[2];
		byte[] iv = new byte[16];
		byte[] hmacSha256 = new byte[32];
		// Everything after the first 50 bytes is ciphertext. For example, a 98-byte decoded buffer
		// leaves 48 bytes of message, while a buffer shorter than 50 bytes makes this size
		// negative and throws.
		byte[] message = new byte[buffer.length - version.length - iv.length - hmacSha256.length];
		System.arraycopy(buffer, 0, version, 0, version.length);
		System.arraycopy(buffer, 2, iv, 0, iv.length);
		System.arraycopy(buffer, iv.length + 2, hmacSha256, 0, hmacSha256.length);
		System.arraycopy(buffer, iv.length + hmacSha256.length + 2, message, 0, message.length);

		// perform hmac check to verify message integrity
		try {
			byte[] hmacKey = key.getBytes();
			Mac hmacSha256Digest = Mac.getInstance("HmacSHA256");
			SecretKeySpec signingKey = new SecretKeySpec(hmacKey, "HmacSHA256");
			hmacSha256Digest.init(signingKey);
			// A mismatch returns null instead of throwing, so callers must treat null as rejected
			// input.
			if (!MessageDigest.isEqual(hmacSha256Digest.doFinal(message), hmacSha256))
				return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// pass key, message, and init vector to decrypt and get plain text
		return decryptBlock(message, key, iv);
	}

	// decrypt data using key, return plain text
	private static String decryptBlock(byte[] data, String key, byte[] iv)
			throws NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException,
			BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException {
		byte[] mkey = key.getBytes();
		// check key length
		if (mkey.length % 16 != 0) {
			return null;
		}
		SecretKeySpec keySpec = new SecretKeySpec(mkey, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
		byte[] plainData = cipher.doFinal(data);
		return new String(plainData);
	}
}
