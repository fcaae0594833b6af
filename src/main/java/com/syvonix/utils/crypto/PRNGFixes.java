package com.syvonix.utils.crypto;

import android.os.Build;

import java.security.SecureRandom;

/**
 * The SecureRandom seeding fault this guards against exists only up to Android 4.3 (API 18).
 */
public final class PRNGFixes {
	public static void apply() {
		if (Build.VERSION.SDK_INT > 18) {
			return;
		}
		SecureRandom random = new SecureRandom();
		random.setSeed(random.generateSeed(32));
	}
}
