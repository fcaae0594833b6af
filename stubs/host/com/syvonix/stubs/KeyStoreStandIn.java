/*
 * Registers two JCA providers under the Android names, built on the JDK's own RSA code: generated
 * pairs go into the static ENTRIES map, which every Store instance reads and writes, and RsaCipher
 * hands each call to a JDK cipher.
 */
package com.syvonix.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * Stand-in for the device's Android keystore service, which the host (Robolectric) lacks: JCA
 * providers "AndroidKeyStore" (KeyStore "AndroidKeyStore" over an in-memory, process-wide map and
 * KeyPairGenerator "RSA" taking a KeyPairGeneratorSpec) and "AndroidOpenSSL" (Cipher
 * "RSA/ECB/PKCS1Padding", done by the JDK's own). Installed by tests and the start command only.
 */
public final class KeyStoreStandIn {
	/**
	 * Held only in memory, so keys are gone when the JVM ends, unlike the Android keystore, which
	 * keeps them on the device across restarts.
	 */
	static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<String, KeyStore.PrivateKeyEntry>();

	private KeyStoreStandIn() {
	}

	/** Adds both providers unless they are there already. */
	public static synchronized void install() {
		if (Security.getProvider("AndroidKeyStore") == null) {
			Security.addProvider(new StandInProvider("AndroidKeyStore", "KeyStore", "AndroidKeyStore", "KeyPairGenerator", "RSA"));
		}
		if (Security.getProvider("AndroidOpenSSL") == null) {
			Security.addProvider(new StandInProvider("AndroidOpenSSL", "Cipher", "RSA/ECB/PKCS1Padding"));
		}
	}

	static final class StandInProvider extends Provider {
		/** services: pairs of type and algorithm. */
		StandInProvider(String name, String... services) {
			super(name, "1.0", "Stand-in for the Android keystore service");
			for (int i = 0; i < services.length; i += 2) {
				putService(new Svc(this, services[i], services[i + 1]));
			}
		}
	}

	/** Builds its engine directly: lookup by class name can fail under a sandbox class loader. */
	static final class Svc extends Provider.Service {
		Svc(Provider p, String type, String algorithm) {
			super(p, type, algorithm, KeyStoreStandIn.class.getName(), null, null);
		}

		@Override
		public Object newInstance(Object constructorParameter) {
			String type = getType();
			return type.equals("KeyStore") ? new Store() : type.equals("KeyPairGenerator") ? new Generator() : new RsaCipher();
		}
	}

	/** A certificate that only carries the public key. */
	static final class KeyCertificate extends Certificate {
		private final PublicKey key;

		KeyCertificate(PublicKey key) {
			super("X.509");
			this.key = key;
		}

		@Override
		public PublicKey getPublicKey() {
			return key;
		}

		// Not used by the app.
		@Override public byte[] getEncoded() { return key.getEncoded(); }
		@Override public void verify(PublicKey k) { throw new UnsupportedOperationException(); }
		@Override public void verify(PublicKey k, String sigProvider) { throw new UnsupportedOperationException(); }
		@Override public String toString() { return "KeyCertificate " + key; }
	}

	/** Key entries by alias, in ENTRIES; load, containsAlias and getEntry are what the app uses. */
	static final class Store extends KeyStoreSpi {
		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return ENTRIES.containsKey(alias);
		}

		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
			return ENTRIES.get(alias);
		}

		// Not used by the app.
		@Override public Key engineGetKey(String alias, char[] password) { throw new UnsupportedOperationException(); }
		/**
		 * getKey, getCertificateChain and getCertificate throw in this stub, whereas the Android
		 * keystore returns the stored private key and its certificate for an alias.
		 */
		@Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
		@Override public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }
		@Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
		@Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
		@Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
		@Override public int engineSize() { return ENTRIES.size(); }
		@Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
		@Override public boolean engineIsCertificateEntry(String alias) { return false; }
		@Override public String engineGetCertificateAlias(Certificate cert) { return null; }
		@Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
	}

	/** Makes a 2048-bit RSA pair and stores it under the spec's keystore alias. */
	static final class Generator extends KeyPairGeneratorSpi {
		private String alias;

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			// By name and reflection: the spec's class may come from another (sandbox) class loader.
			if (params == null || !params.getClass().getName().equals("android.security.KeyPairGeneratorSpec")) {
				throw new InvalidAlgorithmParameterException("a KeyPairGeneratorSpec is required");
			}
			try {
				alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
			} catch (ReflectiveOperationException e) {
				throw new InvalidAlgorithmParameterException(e);
			}
		}

		@Override
		public void initialize(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("initialize with a KeyPairGeneratorSpec");
		}

		@Override
		public KeyPair generateKeyPair() {
			if (alias == null) {
				throw new IllegalStateException("not initialized");
			}
			try {
				KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
				// Always 2048 bits, with the key size in the spec left unread, whereas the Android
				// generator uses the key size that the KeyPairGeneratorSpec carries.
				gen.initialize(2048);
				KeyPair pair = gen.generateKeyPair();
				ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] { new KeyCertificate(pair.getPublic()) }));
				return pair;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The JDK's RSA/ECB/PKCS1Padding under the "AndroidOpenSSL" name. */
	static final class RsaCipher extends CipherSpi {
		private final Cipher jdk;

		RsaCipher() {
			try {
				jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override protected void engineSetMode(String mode) { }
		@Override protected void engineSetPadding(String padding) { }
		@Override protected int engineGetBlockSize() { return jdk.getBlockSize(); }
		@Override protected int engineGetOutputSize(int inputLen) { return jdk.getOutputSize(inputLen); }
		@Override protected byte[] engineGetIV() { return jdk.getIV(); }
		@Override protected AlgorithmParameters engineGetParameters() { return jdk.getParameters(); }

		@Override
		protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
			jdk.init(opmode, key, random);
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
			jdk.init(opmode, key, params, random);
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
			jdk.init(opmode, key, params, random);
		}

		@Override
		protected byte[] engineUpdate(byte[] input, int offset, int len) {
			return jdk.update(input, offset, len);
		}

		@Override
		protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException {
			return jdk.update(input, offset, len, output, outputOffset);
		}

		@Override
		protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
			return jdk.doFinal(input, offset, len);
		}

		@Override
		protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
			return jdk.doFinal(input, offset, len, output, outputOffset);
		}
	}
}
