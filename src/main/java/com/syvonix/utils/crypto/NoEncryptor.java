/*
 * Identity encryptor whose encrypt and decrypt return the value unchanged, so entries are kept as
 * plain text under the name "no".
 */
package com.syvonix.utils.crypto;

import android.content.Context;

public class NoEncryptor implements Encryptor {
  @Override
  public void init(Context context) {
    // no operation required
  }

  @Override
  public synchronized String encrypt(String value) {
    return value;
  }

  @Override
  public synchronized String decrypt(String value) {
    return value;
  }

  @Override
  public String getFilename() {
    return "no";
  }
}
