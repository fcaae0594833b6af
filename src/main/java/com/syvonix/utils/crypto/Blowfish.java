/*
 * Encrypts and decrypts strings with one fixed Blowfish key. encrypt turns UTF-8 text into Base64,
 * and decrypt reverses it. No cipher state survives between calls.
 */
package com.syvonix.utils.crypto;

import org.apache.commons.codec.binary.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish/ECB/PKCS5Padding with the UTF-8 bytes of the key; ciphertext as Base64 text.
 */
public class Blowfish {
	private final SecretKeySpec key;

	public Blowfish(String key) {
		this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish");
	}

	public String encrypt(String text) {
		return Base64.encodeBase64String(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
	}

	public String decrypt(String text) {
		return new String(run(Cipher.DECRYPT_MODE, Base64.decodeBase64(text)), StandardCharsets.UTF_8);
	}

	private byte[] run(int mode, byte[] in) {
		try {
			Cipher c = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
			c.init(mode, key);
			return c.doFinal(in);
		} catch (Exception e) {
			// Every cipher failure, including a wrong key or bad padding on decrypt, comes out
			// unchecked as IllegalStateException.
			throw new IllegalStateException("Blowfish failed: " + e.getMessage(), e);
		}
	}
}
