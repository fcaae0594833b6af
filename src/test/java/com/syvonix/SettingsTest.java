/*
 * Checks the settings store under the host: how re-creating Prefs carries stored values from one
 * encryptor to the next, the fallback and reset rules of the credential getters, and how the
 * keystore-backed encryption hides values and copes with a lost key pair or a missing cipher
 * provider. The tests open the raw SharedPreferences files by name to show that the plaintext they
 * wrote is not stored there.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.syvonix.utils.Prefs;
import com.syvonix.utils.SecurePrefs;
import com.syvonix.utils.crypto.EncryptionSwitcher;
import com.syvonix.utils.crypto.NoEncryptor;
import com.syvonix.utils.crypto.RSAKeyEncryptor;
import com.syvonix.utils.crypto.SomewhatSecureEncryptor;

import java.security.KeyStore;
import java.security.Security;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class SettingsTest extends HostBase {

	private void assertStoredEncrypted(String file, String plain) {
		for (Object value : app.getSharedPreferences(file, Context.MODE_PRIVATE).getAll().values()) {
			assertFalse(file + " holds " + plain, String.valueOf(value).contains(plain));
		}
	}

	/** A value from the unencrypted store survives No -> SomewhatSecure -> RSA key encryption and restarts. */
	@Test
	public void valueSurvivesEncryptorSwitchesAndRestarts() {
		// The encryptor marker lives in the old, plain preferences; setting it to no makes the
		// first switch start from the unencrypted store.
		Prefs.getOld().edit().putString("encryptor", "no").commit();
		new SecurePrefs(app, new NoEncryptor()).edit().putString("usernameCredentialEdit", "carol-the-user").commit();
		SomewhatSecureEncryptor salted = new SomewhatSecureEncryptor();
		salted.init(app);
		EncryptionSwitcher.create(app).switchEncryptor(new NoEncryptor(), salted);
		assertEquals("saltedAES", Prefs.getOld().getString("encryptor", ""));
		assertStoredEncrypted("saltedAES", "carol-the-user");

		// Re-creating Prefs moves the salted values on to the RSA key encryptor: the marker
		// becomes encrypted and the username is still readable through the new store.
		Prefs.create(app);
		assertEquals("encrypted", Prefs.getOld().getString("encryptor", ""));
		assertEquals("carol-the-user", Prefs.getUsername());
		assertStoredEncrypted("encrypted", "carol-the-user");

		Prefs.get().edit().putString("passwordCredentialEdit", "pa55-word").putBoolean("isPPA", true).commit();
		assertStoredEncrypted("encrypted", "pa55-word");
		Prefs.create(app);
		assertEquals("pa55-word", Prefs.getPassword());
		assertEquals("carol-the-user", Prefs.getUsername());
		assertEquals(true, Prefs.getIsPPA());
	}

	/** The plist password is the fallback for a missing user password; an empty port is the default; a new user starts clean. */
	@Test
	public void credentialRules() {
		// The plist password getter gives the user password once one is set, and the plist
		// password only while the user password is missing.
		Prefs.setPasswordForNotificationsPList("plist-pw");
		assertEquals("plist-pw", Prefs.getPasswordForNotificationsPList());
		Prefs.setPassword("user-pw");
		assertEquals("user-pw", Prefs.getPasswordForNotificationsPList());
		// An empty port is not kept as empty; the getter falls back to 616.
		Prefs.get().edit().putString("portConnectionEdit", "").commit();
		assertEquals("616", Prefs.getPort());
		Prefs.setUsername("alice");
		// Both getters giving empty after the reset shows it clears the user password and the
		// plist password, since either would otherwise be returned.
		Prefs.clearForNewUser();
		assertEquals("", Prefs.getUsername());
		assertEquals("", Prefs.getPasswordForNotificationsPList());
	}

	/** Equal values encrypt unlike; a key file whose keystore pair is lost is made anew; a keystore init that fails leaves settings working. */
	@Test
	public void keystoreEncryptionRules() throws Exception {
		// Two keys hold the same value; with a fresh IV per value their stored strings differ, yet
		// both decrypt.
		Prefs.get().edit().putString("a", "same-value").putString("b", "same-value").commit();
		Map<String, ?> stored = app.getSharedPreferences("encrypted", Context.MODE_PRIVATE).getAll();
		assertNotEquals(stored.get("a"), stored.get("b"));
		assertEquals("same-value", Prefs.get().getString("b", ""));
		// a value stored before values carried their own IV: the key file's IV reads it
		Object encryptor = field(Prefs.get(), SecurePrefs.class, "encryptor");
		// The plaintext carries an s: prefix, and the Base64 result holds no IV of its own;
		// getString still gives back older, without the prefix.
		Cipher old = Cipher.getInstance("AES/CBC/PKCS5Padding");
		old.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((byte[]) field(encryptor, RSAKeyEncryptor.class, "aesKey"), "AES"),
				new IvParameterSpec((byte[]) field(encryptor, RSAKeyEncryptor.class, "aesIv")));
		((SecurePrefs) Prefs.get()).setAlreadyEncrypted("c", Base64.getEncoder().encodeToString(old.doFinal("s:older".getBytes("UTF-8"))));
		assertEquals("older", Prefs.get().getString("c", ""));

		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		// With the keystore pair gone the key file cannot be read, so the next create must make a
		// new key, and a value written then survives another create.
		keyStore.deleteEntry("encryptedSettings");
		Prefs.create(app);
		Prefs.setUsername("dave");
		Prefs.create(app);
		assertEquals("dave", Prefs.getUsername());
		assertStoredEncrypted("encrypted", "dave");

		// Without the RSA cipher provider the keystore init fails, yet setting and reading a value
		// still works in the same process.
		Security.removeProvider("AndroidOpenSSL");
		Prefs.create(app);
		Prefs.setUsername("erin");
		assertEquals("erin", Prefs.getUsername());
	}
}
