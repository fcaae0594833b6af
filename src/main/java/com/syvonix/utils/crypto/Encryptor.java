/*
 * Reversible string transform; getFilename gives the name recorded for the active encryptor.
 */
package com.syvonix.utils.crypto;

import android.content.Context;

public interface Encryptor {
  void init(Context context);

  String encrypt(String value);

  String decrypt(String value);

  String getFilename();
}
