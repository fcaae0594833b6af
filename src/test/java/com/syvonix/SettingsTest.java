package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.syvonix.utils.Prefs;
import com.syvonix.utils.SecurePrefs;
import com.syvonix.utils.crypto.EncryptionSwitcher;
import com.syvonix.utils.crypto.NoEncryptor;
import com.syvonix.utils.crypto.SomewhatSecureEncryptor;

import org.junit.Test;

public class SettingsTest extends HostBase {

	private void assertStoredEncrypted(String file, String plain) {
		for (Object value : app.getSharedPreferences(file, Context.MODE_PRIVATE).getAll().values()) {
			assertFalse(file + " holds " + plain, String.valueOf(value).contains(plain));
		}
	}

	/** Job 25: a value from the unencrypted store survives No -> SomewhatSecure -> RSA key encryption and restarts. */
	@Test
	public void valueSurvivesEncryptorSwitchesAndRestarts() {
		Prefs.getOld().edit().putString("encryptor", "no").commit();
		new SecurePrefs(app, new NoEncryptor()).edit().putString("usernameCredentialEdit", "carol-the-user").commit();
		SomewhatSecureEncryptor salted = new SomewhatSecureEncryptor();
		salted.init(app);
		EncryptionSwitcher.create(app).switchEncryptor(new NoEncryptor(), salted);
		assertEquals("saltedAES", Prefs.getOld().getString("encryptor", ""));
		assertStoredEncrypted("saltedAES", "carol-the-user");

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
		Prefs.setPasswordForNotificationsPList("plist-pw");
		assertEquals("plist-pw", Prefs.getPasswordForNotificationsPList());
		Prefs.setPassword("user-pw");
		assertEquals("user-pw", Prefs.getPasswordForNotificationsPList());
		Prefs.get().edit().putString("portConnectionEdit", "").commit();
		assertEquals("616", Prefs.getPort());
		Prefs.setUsername("alice");
		Prefs.clearForNewUser();
		assertEquals("", Prefs.getUsername());
		assertEquals("", Prefs.getPasswordForNotificationsPList());
	}
}
