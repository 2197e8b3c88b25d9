package com.ixvoza.config.center.client.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES between client, server and the local snapshot: the key is the appkey (its first 8 bytes),
 * the text form is single-line Base64.
 */
public class DESCoder {

  public static String encrypt(String data, String key) throws Exception {
    // A null data or key throws NullPointerException.
    byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(bytes);
  }

  public static String decrypt(String data, String key) throws Exception {
    // trim drops surrounding whitespace and line ends, which the basic Base64 decoder would
    // reject.
    byte[] bytes = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(data.trim()));
    return new String(bytes, StandardCharsets.UTF_8);
  }

  private static Cipher cipher(int mode, String key) throws Exception {
    // DESKeySpec takes the first 8 bytes and throws if the UTF-8 key is shorter; "k3y-1001" is
    // exactly 8.
    DESKeySpec spec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
    // ECB: equal plaintexts give equal ciphertexts under one key.
    Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
    cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
    return cipher;
  }
}
