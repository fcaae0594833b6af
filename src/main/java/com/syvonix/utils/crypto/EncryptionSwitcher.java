/*
 * Moves stored secure preferences from one encryptor to another. It reads every encrypted entry,
 * decrypts it with the old encryptor, encrypts it with the new one, and writes it back without
 * another encryption pass. Afterwards it records the new encryptor's filename in the old
 * preference store and removes the "secure" and "AES" keys. Call create before switchEncryptor.
 */
package com.syvonix.utils.crypto;

import android.content.Context;

import com.syvonix.utils.CTLog;
import com.syvonix.utils.Prefs;
import com.syvonix.utils.SecurePrefs;

import java.util.Map;

public class EncryptionSwitcher {
  private Context context;
  private static EncryptionSwitcher INSTANCE;

  private EncryptionSwitcher(Context context) {
    this.context = context;
  }

  /**
   * Only the first call builds an instance, so later calls ignore their context and reuse the
   * first one.
   */
  public static EncryptionSwitcher create(Context context) {
    if (INSTANCE == null) {
      INSTANCE = new EncryptionSwitcher(context);
    }

    return INSTANCE;
  }

  public void switchEncryptor(Encryptor oldEncryptor, Encryptor newEncryptor) {
    CTLog.getInstance().log("shell", 20000,
        "Performing secure preferences upgrade from: " + oldEncryptor.getFilename() +
            " to: " + newEncryptor.getFilename());

    SecurePrefs old = new SecurePrefs(context, oldEncryptor);
    Map all = old.getAllEncrypted();
    SecurePrefs newPrefs = new SecurePrefs(context, newEncryptor);
    // Re-encrypt every stored value with the new encryptor
    for (Object o : all.keySet()) {
      String key = (String) o;
      newPrefs.setAlreadyEncrypted(key, newEncryptor.encrypt(oldEncryptor.decrypt((String) all.get(key))));
    }

    // This runs only after the loop finishes, so an exception while rewriting values leaves the
    // old encryptor name recorded.
    Prefs.getOld().edit().putString("encryptor", newEncryptor.getFilename()).commit();
    if (Prefs.getOld().contains("secure")) Prefs.getOld().edit().remove("secure").commit();
    if (Prefs.getOld().contains("AES")) Prefs.getOld().edit().remove("AES").commit();
  }

}
