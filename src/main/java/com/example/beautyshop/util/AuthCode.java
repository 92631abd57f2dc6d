/*
 * Encrypts a string in the authcode format. The key is hashed into two MD5 halves, a 4-character
 * salt taken from a clock-based hash is mixed into the cipher key, and the plaintext is prefixed
 * with a 10-digit expiry time and a 16-character hash before an RC4-style stream cipher runs over
 * it. The result is the salt followed by unpadded Base64 of the cipher bytes.
 */
package com.example.beautyshop.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;

/** Discuz authcode 加密（ENCODE） */
public class AuthCode {

	/**
	 * 加密字符串
	 * @param string 明文
	 * @param key 秘钥
	 * @param expiry 有效期（秒），0 为永久
	 */
	public static String authcodeEncode(String string, String key, int expiry) {
		int ckeyLength = 4;
		key = md5(key);
		String keya = md5(key.substring(0, 16));
		// md5 yields 32 hex characters, so the key splits into two 16-character halves: keya
		// builds the cipher key, keyb the integrity hash.
		String keyb = md5(key.substring(16, 32));
		// 随机密钥（类似 microtime）
		String micro = "0." + System.nanoTime() % 1000000 + new Random().nextInt(100) + " "
				+ System.currentTimeMillis() / 1000;
		String md5Micro = md5(micro);
		// keyc is the last 4 hex characters; it leads the output in clear and goes into the cipher
		// key, so equal inputs encrypt differently on each call.
		String keyc = md5Micro.substring(md5Micro.length() - ckeyLength);
		String cryptkey = keya + md5(keya + keyc);

		// Absolute expiry in epoch seconds: 3600 at second 1000 gives 4600, written as
		// "0000004600"; 0 or a negative expiry gives ten zeros.
		long time = expiry > 0 ? expiry + System.currentTimeMillis() / 1000 : 0;
		String text = String.format(Locale.US, "%010d", time) + md5(string + keyb).substring(0, 16) + string;

		byte[] data = getBytes(text);
		byte[] rndkey = getBytes(cryptkey);
		int keyLength = rndkey.length;
		int[] box = new int[256];
		for (int i = 0; i < 256; i++) {
			box[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			// Key scheduling: the 64-character cryptkey is cycled over 256 rounds to shuffle the
			// permutation box.
			j = (j + box[i] + (rndkey[i % keyLength] & 0xff)) % 256;
			int tmp = box[i];
			box[i] = box[j];
			box[j] = tmp;
		}
		byte[] result = new byte[data.length];
		for (int i = 0, a = 0, j = 0; i < data.length; i++) {
			a = (a + 1) % 256;
			j = (j + box[a]) % 256;
			int tmp = box[a];
			box[a] = box[j];
			box[j] = tmp;
			// Each data byte is XORed with the next keystream byte taken from the evolving box.
			result[i] = (byte) (data[i] ^ box[(box[a] + box[j]) % 256]);
		}
		// NO_WRAP keeps the output on one line, and '=' padding is dropped after the 4-character
		// keyc prefix.
		return keyc + Base64.encodeToString(result, Base64.NO_WRAP).replace("=", "");
	}

	private static byte[] getBytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this fallback to the default charset is
			// not reached in practice.
			return s.getBytes();
		}
	}

	/** md5 小写十六进制 */
	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(getBytes(s));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0–255, so %02x always yields two lowercase
				// hex digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
