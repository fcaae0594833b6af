/*
 * Holds the app's settings behind static accessors in two stores: the encrypted one built by
 * create and the plain default preferences. create must run before anything else, because get
 * returns null until it has set the store. Each typed getter maps one fixed key to a default, and
 * each setter commits at once. clearForNewUser drops only the account keys, while eraseAllSettings
 * empties the whole encrypted store.
 */
package com.syvonix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.syvonix.utils.crypto.EncryptionSwitcher;
import com.syvonix.utils.crypto.Encryptor;
import com.syvonix.utils.crypto.NoEncryptor;
import com.syvonix.utils.crypto.RSAKeyEncryptor;
import com.syvonix.utils.crypto.SomewhatSecureEncryptor;

import java.io.File;

/**
 * The app's settings. get() is encrypted (SecurePrefs); getOld() is the plain default
 * preferences, holding only the name of the current encryptor ("encryptor") and "secretkey".
 */
public class Prefs {
	private static Context context;
	private static SharedPreferences prefs;

	/**
	 * Picks the encryptor named under "encryptor" (none yet: NoEncryptor) and, when it is not the
	 * one for this platform, re-encrypts every value through EncryptionSwitcher. Each call redoes
	 * this.
	 */
	public static synchronized void create(Context ctx) {
		// The application context is kept because the static fields outlive any single activity;
		// the given context is the fallback when none is returned.
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		String name = getOld().getString("encryptor", null);
		Encryptor current = new NoEncryptor();
		// Only these two encryptors are matched by filename, so a missing or unknown name leaves
		// NoEncryptor as the current one.
		for (Encryptor e : new Encryptor[] { new SomewhatSecureEncryptor(), new RSAKeyEncryptor() }) {
			if (e.getFilename().equals(name)) {
				current = e;
			}
		}
		// API 18 (JELLY_BEAN_MR2) and later get RSAKeyEncryptor, older ones
		// SomewhatSecureEncryptor. For example, on API 22 with "encryptor" unset, current is
		// NoEncryptor, the names differ, and the else branch re-encrypts.
		Encryptor target = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? new RSAKeyEncryptor() : new SomewhatSecureEncryptor();
		if (current.getFilename().equals(target.getFilename())) {
			target.init(context);
		} else {
			// Both encryptors are initialised before switchEncryptor receives them.
			current.init(context);
			target.init(context);
			EncryptionSwitcher.create(context).switchEncryptor(current, target);
		}
		// The store is rebuilt on every call, so a SharedPreferences taken from get() earlier
		// still points at the previous instance.
		prefs = new SecurePrefs(context, target);
	}

	public static SharedPreferences get() {
		return prefs;
	}

	public static SharedPreferences getOld() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getUsername() {
		return get().getString("usernameCredentialEdit", "");
	}

	public static void setUsername(String username) {
		get().edit().putString("usernameCredentialEdit", username).commit();
	}

	public static String getPassword() {
		return get().getString("passwordCredentialEdit", "");
	}

	public static void setPassword(String password) {
		get().edit().putString("passwordCredentialEdit", password).commit();
	}

	public static String getPasswordForNotificationsPList() {
		String password = getPassword();
		// The account password wins; the separate notifications password is read only when the
		// account password is empty.
		return password.isEmpty() ? get().getString("notificationsPListPassword", "") : password;
	}

	public static void setPasswordForNotificationsPList(String password) {
		get().edit().putString("notificationsPListPassword", password).commit();
	}

	public static boolean getUseSSL() {
		return get().getBoolean("secureConnectionCheck", false);
	}

	public static void setUseSSL(boolean useSSL) {
		get().edit().putBoolean("secureConnectionCheck", useSSL).commit();
	}

	public static String getHost() {
		return get().getString("hostConnectionEdit", "0.0.0.0");
	}

	public static String getPort() {
		// An empty saved port counts as unset, so "616" comes back both when the key is missing
		// and when it holds "".
		String port = get().getString("portConnectionEdit", "616");
		return port.isEmpty() ? "616" : port;
	}

	public static boolean getIsPPA() {
		return get().getBoolean("isPPA", false);
	}

	public static void eraseAllSettings() {
		get().edit().clear().commit();
	}

	/**
	 * Host, port and SSL settings stay, so the next user connects to the same server.
	 */
	public static void clearForNewUser() {
		get().edit().remove("usernameCredentialEdit").remove("passwordCredentialEdit")
				.remove("notificationsPListPassword").remove("zumoUserId").remove("zumoUserToken").commit();
	}

	/**
	 * Deletes everything inside the attachments folder; the folder itself stays.
	 */
	public static void clearAttachments(Context ctx) {
		File[] files = Files.getAttachmentsDir().listFiles();
		// listFiles returns null when the path is not a readable directory, and that case deletes
		// nothing.
		if (files != null) {
			for (File f : files) {
				Utils.DeleteRecursive(f);
			}
		}
	}
}
