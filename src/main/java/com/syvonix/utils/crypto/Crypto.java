/*
 * Static AES helpers that share one SecureRandom for IVs and keys. encryptAesCbc puts its IV in
 * front of the ciphertext so that decryptAesCbc can split the two apart again. Cipher failures
 * surface as IllegalStateException.
 */
package com.syvonix.utils.crypto;

import org.apache.commons.codec.binary.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding helpers. encryptAesCbc returns Base64 of a random 16-byte IV followed by
 * the ciphertext.
 */
public class Crypto {
	private static final SecureRandom random = new SecureRandom();

	public static String encryptAesCbc(String plain, SecretKey key) {
		byte[] iv = new byte[16];
		// A fresh random IV per call makes equal plaintexts encrypt differently.
		random.nextBytes(iv);
		byte[] ct = aes(Cipher.ENCRYPT_MODE, key, iv, plain.getBytes(StandardCharsets.UTF_8));
		// copyOf grows the IV array to the full length, and the ciphertext fills the rest. For
		// example, 5 plaintext bytes pad to one 16-byte block, giving 32 bytes before Base64.
		byte[] out = Arrays.copyOf(iv, iv.length + ct.length);
		System.arraycopy(ct, 0, out, iv.length, ct.length);
		return toBase64(out);
	}

	public static String decryptAesCbc(String encoded, SecretKey key) {
		byte[] in = fromBase64(encoded);
		// The first 16 decoded bytes are the IV and the rest is the ciphertext, the reverse of the
		// layout encryptAesCbc writes.
		byte[] plain = aes(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 16), Arrays.copyOfRange(in, 16, in.length));
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static byte[] aes(int mode, SecretKey key, byte[] iv, byte[] in) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, key, new IvParameterSpec(iv));
			return c.doFinal(in);
		} catch (Exception e) {
			throw new IllegalStateException("AES failed: " + e.getMessage(), e);
		}
	}

	/** A random 128-bit AES key (a SecretKeySpec). */
	public static SecretKey generateAesKey() {
		byte[] key = new byte[16];
		random.nextBytes(key);
		return new SecretKeySpec(key, "AES");
	}

	public static String toBase64(byte[] bytes) {
		return Base64.encodeBase64String(bytes);
	}

	public static byte[] fromBase64(String text) {
		return Base64.decodeBase64(text);
	}
}
