package com.syvonix.utils.crypto;

/**
 * The SecureRandom seeding fault this guards against exists only up to Android 4.3 (API 18); the
 * app's minimum SDK is 22, so there is nothing to fix on any platform it runs on.
 */
public final class PRNGFixes {
	public static void apply() {
	}
}
