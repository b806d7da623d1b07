/*
 * Builds one shared AesCipher when the class loads, using KEY as both key and IV; if construction
 * fails the error is logged and getCipher returns null.
 */
package com.example.earpick.utils;

import android.util.Log;

import java.util.Objects;

public class AesHolder {
  /**
   * 后续使用此key编解码
   */
  private static final String KEY = "AES_KEY_16_BYTES";
  public static AesCipher cipher;
  private static final String TAG = AesHolder.class.getName();

  static {
    try {
      cipher = new AesCipher(KEY, KEY);
    } catch (Exception e) {
      Log.e(TAG, Objects.requireNonNull(e.getMessage()));
    }
  }

  public static AesCipher getCipher() {
    return cipher;
  }
}
