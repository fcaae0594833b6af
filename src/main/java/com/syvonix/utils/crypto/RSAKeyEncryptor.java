/*
 * Keeps values under AES/CBC with a 16-byte key and IV made once per install; both are stored in
 * the app-private file "key" as hex of their RSA/PKCS#1 encryption by a keystore pair under
 * "encryptedSettings". init loads or creates that pair, then unwraps the file or writes a fresh
 * one, and last builds the two AES ciphers. encrypt and decrypt re-initialise those ciphers with
 * the shared key and a per-value IV on every call, so they depend on init having run and pass
 * input through when it has not.
 */
package com.syvonix.utils.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import com.syvonix.utils.CTLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * Encryptor that keeps a random AES key and IV in the private file "key", wrapped with an RSA pair
 * stored in the Android keystore under "encryptedSettings". Each value carries its own IV; the
 * file's IV reads values stored without one. init must run before encrypt or decrypt.
 */
public class RSAKeyEncryptor implements Encryptor {

    /**
     * Null until the last step of init succeeds; encrypt and decrypt check them to decide whether
     * to pass values through.
     */
    private Cipher decryptCipher;
    private Cipher encryptCipher;
    /**
     * Raw 16-byte AES key, unwrapped from or freshly written to the key file by init.
     */
    private byte[] aesKey;
    /**
     * Used only for values stored without their own IV prefix.
     */
    private byte[] aesIv;

    @Override
    public String decrypt(String in) {

        // Input is Base64 of AES/CBC ciphertext, behind the Base64 of its own IV and a colon as
        // encrypt writes it; without them it is a value written with the key file's IV. Any
        // decode or padding failure, or an init that failed, returns the input as is.
        if (decryptCipher == null) {
            // init was not run or failed early.
            return in;
        }
        try {
            // -1 when there is no prefix, and then substring(colon + 1) is substring(0), the whole
            // input. For "abc:def" the IV is decoded from "abc" and the ciphertext from "def"; for
            // plain "def" all of it is ciphertext under aesIv.
            int colon = in.indexOf(':');
            decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(colon < 0 ? aesIv : Base64.decodeBase64(in.substring(0, colon).getBytes("UTF-8"))));
            in = new String(decryptCipher.doFinal(Base64.decodeBase64(in.substring(colon + 1).getBytes("UTF-8"))));
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        return in;
    }

    @Override
    public String encrypt(String text) {
        // Output is Base64 text: a fresh random IV, a colon, then the ciphertext, so equal values
        // encrypt differently. If encryption fails, or init did, the plaintext is returned
        // unchanged.
        if (encryptCipher == null) {
            return text;
        }
        try {
            byte[] decrypted = text.getBytes("UTF-8");
            // 16 bytes is the AES block size, the IV length CBC requires.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            // Re-initialising with this call's IV replaces the IV set in init.
            encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
            byte[] result = encryptCipher.doFinal(decrypted);
            // For "hello", 5 UTF-8 bytes pad to one 16-byte block, so both parts are 24 Base64
            // characters and the result is 49 long, with the colon at index 24.
            return new String(Base64.encodeBase64(iv), "UTF-8") + ":" + new String(Base64.encodeBase64(result), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        // Reached only after one of the exceptions above.
        return text;
    }

    @Override
    public String getFilename() {
        // Fixed name, distinct from the "saltedAES" of SomewhatSecureEncryptor.
        return "encrypted";
    }

    @SuppressLint("NewApi")
    @Override
    public void init(Context context) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");


            // The Android keystore takes no stream, but loading is still needed before
            // containsAlias, which otherwise throws KeyStoreException.
            ks.load(null);


            KeyStore.PrivateKeyEntry keyEntry;
            PublicKey publicKey;
            PrivateKey privateKey;

            // Only the first run creates the pair; later runs reuse it, which reading back a key
            // file wrapped under it requires.
            if (!ks.containsAlias("encryptedSettings")) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The pair's self-signed certificate spans one year from now.
                end.add(Calendar.YEAR, 1);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias("encryptedSettings")
                        .setSubject(new X500Principal(String.format("CN=%s, OU=%s", "encryptedSettings", context.getPackageName())))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                // Asking the AndroidKeyStore provider stores the new pair under the alias as well
                // as returning it.
                KeyPairGenerator gen = KeyPairGenerator
                        .getInstance("RSA", "AndroidKeyStore");
                gen.initialize(spec);
                KeyPair keyPair = gen.generateKeyPair();
                publicKey = keyPair.getPublic();
                privateKey = keyPair.getPrivate();
            } else {
                // No password is passed; the cast expects the alias to hold a key pair entry.
                keyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry("encryptedSettings", null);
                publicKey = keyEntry.getCertificate().getPublicKey();
                privateKey = keyEntry.getPrivateKey();
            }
            // The public key wraps the AES key and IV for writing, and the private key unwraps
            // them on reading.
            Cipher wrapCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            wrapCipher.init(Cipher.ENCRYPT_MODE, publicKey);

            Cipher unwrapCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            unwrapCipher.init(Cipher.DECRYPT_MODE, privateKey);

            try {
                FileInputStream fis = context.openFileInput("key");
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                // Line one is the hex of the wrapped key and line two the hex of the wrapped IV,
                // the layout the catch below writes.
                String key = reader.readLine();
                String iv = reader.readLine();
                reader.close();
                fis.close();
                // Non-hex text or an odd length makes decodeHex throw DecoderException, which the
                // outer catch logs, leaving the ciphers unset.
                aesKey = unwrapCipher.doFinal(Hex.decodeHex(key.toCharArray()));
                aesIv = unwrapCipher.doFinal(Hex.decodeHex(iv.toCharArray()));
            } catch (FileNotFoundException | BadPaddingException e) {
                // No key file yet, or one wrapped with a pair the keystore no longer holds (the
                // values it kept can't be read any more): a new key and IV, written anew.
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                aesKey = key;
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                aesIv = iv;

                // Only the wrapped bytes reach the file; the raw key stays in memory.
                char[] hexKey = Hex.encodeHex(wrapCipher.doFinal(key));

                // MODE_PRIVATE replaces any existing file, dropping the wrapping made under an
                // older pair.
                FileOutputStream fos = context.openFileOutput("key", Context.MODE_PRIVATE);
                PrintWriter writer = new PrintWriter(fos, true);
                writer.println(new String(hexKey));
                char[] hexiv = Hex.encodeHex(wrapCipher.doFinal(iv));
                writer.println(new String(hexiv));

                writer.flush();
                writer.close();
            }

            // Both ciphers get the same key; encrypt and decrypt then set each value's IV. If this
            // step fails, both ciphers stay unset.
            try {
                encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                SecretKeySpec sKeySpec = new SecretKeySpec(aesKey, "AES");
                IvParameterSpec ivs = new IvParameterSpec(aesIv);
                encryptCipher.init(Cipher.ENCRYPT_MODE, sKeySpec, ivs);
                decryptCipher.init(Cipher.DECRYPT_MODE, sKeySpec, ivs);

            } catch (Exception e) {
                e.printStackTrace();
                CTLog.getInstance().log("shell", 30000, "Encrypt Preferences fail: " + e.getMessage());
            }
        } catch (InvalidKeyException e) {
            // Each failure before the cipher step is logged and leaves encryptCipher and
            // decryptCipher as they were, null on a first call, so values then pass through
            // unencrypted.
            CTLog.getInstance().log("shell", 50000, e.getMessage());
            e.printStackTrace();
        } catch (KeyStoreException e) {
            CTLog.getInstance().log("shell", 50000, e.getMessage());
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            CTLog.getInstance().log("shell", 50000, e.getMessage());
            e.printStackTrace();
        } catch (CertificateException e) {
            CTLog.getInstance().log("shell", 50000, e.getMessage());
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            CTLog.getInstance().log("shell", 50000, e.getMessage());
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            CTLog.getInstance().log("shell", 50000, e.getMessage());
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            CTLog.getInstance().log("shell", 50000, e.getMessage());
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            CTLog.getInstance().log("shell", 50000, e.getMessage());
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            CTLog.getInstance().log("shell", 50000, e.getMessage());
            e.printStackTrace();
        } catch (BadPaddingException e) {
            CTLog.getInstance().log("shell", 50000, e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            CTLog.getInstance().log("shell", 50000, e.getMessage());
            e.printStackTrace();
        } catch (DecoderException e) {
            CTLog.getInstance().log("shell", 50000, e.getMessage());
            e.printStackTrace();
        }

    }


}
