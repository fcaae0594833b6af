/*
 * Pads each value with 15 random characters on both sides, AES/CBC-encrypts it through Crypto with
 * a key kept in the old preferences, then runs it through bf2 and bf1. init must run first, since
 * it sets both the key and the random source that random() draws from.
 */
package com.syvonix.utils.crypto;

import android.annotation.SuppressLint;
import android.content.Context;

import com.syvonix.utils.Prefs;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SomewhatSecureEncryptor implements Encryptor {

    private SecretKeySpec key;
    private SecureRandom random;
    // length of the random salt added on each side, as produced by random()
    private int saltLength = 15;

    Blowfish bf1 = new Blowfish("BLOWFISH_KEY_1_PLACEHOLDER");
    Blowfish bf2 = new Blowfish("BLOWFISH_KEY_2_PLACEHOLDER");

    @Override
    public String decrypt(String text) {

        // Layers come off in reverse: bf1 first, then bf2, then AES.
        String blowfish2 = bf1.decrypt(text);

        String salted = Crypto.decryptAesCbc(bf2.decrypt(blowfish2), key);

        // For "abc", the salted form is 15 + 3 + 15 = 33 characters and substring(15, 18) gives
        // "abc" back.
        return salted.substring(saltLength, salted.length() - saltLength);
    }


    @Override
    public String encrypt(String text) {

        String sfx = random();
        String pfx = random();

        saltLength = sfx.length();

        String aesEncoded = Crypto.encryptAesCbc(pfx + text + sfx, key);
        String blowfish2 = bf2.encrypt(aesEncoded);
        return bf1.encrypt(blowfish2);
    }

    @Override
    public String getFilename() {
        return "saltedAES";
    }

    @SuppressLint("TrulyRandom")
    @Override
    public void init(Context context) {

        // Guards only the stored AES key; values go through bf1 and bf2.
        Blowfish bf = new Blowfish("BLOWFISH_KEY_3_PLACEHOLDER");
        PRNGFixes.apply();
        random = new SecureRandom();
        if (Prefs.getOld().contains("secretkey")) {
            byte[] bytes = Crypto.fromBase64(bf.decrypt(Prefs.getOld().getString("secretkey", "")));
            key = new SecretKeySpec(bytes, "AES");
        } else {
            SecretKey rawKey = Crypto.generateAesKey();
            key = (SecretKeySpec) rawKey;
            String encodedKey = Crypto.toBase64(rawKey.getEncoded());
            String encryptedKey = bf.encrypt(encodedKey);

            // commit writes before init returns, so the key is stored before any value is
            // encrypted with it.
            Prefs.getOld().edit().putString("secretkey", encryptedKey).commit();
        }
    }

    public String random() {
        // 130 random bits give up to 26 base-32 digits; the first 15 are kept as a salt.
        return new BigInteger(130, random).toString(32).substring(0, 15);
    }

}
