package com.syvonix.utils.crypto;

import org.apache.commons.codec.binary.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DESede/ECB/PKCS5Padding; the 24-byte key is the UTF-8 bytes of the key string, padded or cut to
 * 24. Output is Base64 text.
 */
public class TripleDES {
	private final SecretKeySpec key = new SecretKeySpec(
			Arrays.copyOf("TRIPLEDES_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), 24), "DESede");

	public String encrypt(String text) {
		try {
			Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, key);
			return Base64.encodeBase64String(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException("TripleDES failed: " + e.getMessage(), e);
		}
	}
}
