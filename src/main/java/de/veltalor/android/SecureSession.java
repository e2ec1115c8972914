/*
 * Stores the radio login token in a private preferences file of its own, encrypted with the
 * keystore key that SecureCredentials creates.
 */
package de.veltalor.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.GeneralSecurityException;

/// The radio login token, encrypted like the saved login.
final class SecureSession {
  private final SharedPreferences preferences;

  SecureSession(Context context) {
    preferences = context.getApplicationContext()
        .getSharedPreferences("secure_session", Context.MODE_PRIVATE);
  }

  void save(String token) throws GeneralSecurityException, IOException {
    // Reuses the commit-based write, so a failed save throws IllegalStateException.
    SecureCredentials.store(preferences, "token", token);
  }

  void clear() { preferences.edit().remove("token").apply(); }
}
