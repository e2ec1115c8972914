package de.veltalor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

/// Saved login, stored as one CredentialCipher value under a key kept in the Android keystore.
final class SecureCredentials {
  private static final String ALIAS = "veltalor_login";
  private final SharedPreferences preferences;

  SecureCredentials(Context context) {
    preferences = context.getApplicationContext()
        .getSharedPreferences("secure_credentials", Context.MODE_PRIVATE);
  }

  /// The app's AES key, made in the keystore on first use; SecureSession shares it.
  static SecretKey key() throws GeneralSecurityException, IOException {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).setKeySize(256).build());
      return generator.generateKey();
    }
    return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
  }

  /// Writes value encrypted under name with commit, so a failed write throws.
  static void store(SharedPreferences preferences, String name, String value)
      throws GeneralSecurityException, IOException {
    if (!preferences.edit().putString(name, CredentialCipher.encrypt(key(), value)).commit())
      throw new IllegalStateException("Anmeldedaten konnten nicht gespeichert werden");
  }

  void save(String username, String password) throws GeneralSecurityException, IOException {
    store(preferences, "login", RadioService.json("username", username).put("password", password).toString());
  }

  /// Changes the password only for the saved user; any other name, or no saved login, gives false.
  boolean updatePassword(String username, String password)
      throws GeneralSecurityException, IOException, JSONException {
    Object saved = load();
    if (!(saved instanceof JSONObject) || !username.equals(((JSONObject) saved).getString("username")))
      return false;
    save(username, password);
    return true;
  }

  void clear() {
    if (!preferences.edit().remove("login").commit())
      throw new IllegalStateException("Anmeldedaten konnten nicht gelöscht werden");
  }

  boolean exists() { return preferences.contains("login"); }

  /// The saved {username, password}, or JSONObject.NULL when nothing is saved.
  Object load() throws GeneralSecurityException, IOException, JSONException {
    String value = preferences.getString("login", null);
    return value == null ? JSONObject.NULL : new JSONObject(CredentialCipher.decrypt(key(), value));
  }
}
