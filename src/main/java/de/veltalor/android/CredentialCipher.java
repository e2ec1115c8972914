/*
 * Encrypts and decrypts a string with AES-GCM under a caller-supplied key, stored as base64 IV, a
 * colon, then base64 ciphertext with tag. Both directions bind the fixed CONTEXT bytes as
 * associated data, so text encrypted with different associated data fails to decrypt.
 */
package de.veltalor.android;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class CredentialCipher {
  private static final byte[] CONTEXT = "VeltaLor login v1".getBytes(StandardCharsets.UTF_8);

  static String encrypt(SecretKey key, String plaintext) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the cipher generates one; getIV reads it back for the stored form.
    cipher.init(Cipher.ENCRYPT_MODE, key);
    cipher.updateAAD(CONTEXT);
    return Base64.getEncoder().encodeToString(cipher.getIV()) + ":"
        + Base64.getEncoder().encodeToString(
        cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)));
  }

  static String decrypt(SecretKey key, String encoded) throws GeneralSecurityException {
    try {
      // A limit of -1 keeps trailing empty parts, so "a:b:" splits into three parts and is
      // rejected.
      String[] parts = encoded.split(":", -1);
      if (parts.length != 2) throw new GeneralSecurityException("Invalid credential format");
      byte[] iv = Base64.getDecoder().decode(parts[0]);
      if (iv.length != 12) throw new GeneralSecurityException("Invalid credential IV");
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The 128-bit tag length must match the one used at encryption. A wrong key, IV, data or
      // context makes doFinal throw.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
      cipher.updateAAD(CONTEXT);
      return new String(cipher.doFinal(Base64.getDecoder().decode(parts[1])), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException exception) {
      // Base64 errors are mapped so callers only handle GeneralSecurityException.
      throw new GeneralSecurityException("Invalid credential format", exception);
    }
  }
}
