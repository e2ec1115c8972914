/*
 * Checks that the bridge keeps the saved login and the session token encrypted in
 * SharedPreferences, and that CredentialCipher refuses altered or malformed values. Each test uses
 * its own Phone; the cipher test builds one only before calling SecureCredentials.key().
 */
package de.veltalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
  @After public void close() { Phone.closeAll(); }

  @Test public void savedLoginRoundTripsThroughTheBridge() throws Exception {
    Phone phone = new Phone();
    // Before any save, credentialsLoad returns JSON null as its result rather than an error.
    assertEquals(JSONObject.NULL, phone.request("credentialsLoad", "{}").get("result"));
    assertEquals(true, phone.request("credentialsSave", "{\"username\":\"anna\",\"password\":\"geheim\"}").get("result"));
    assertEquals(true, phone.request("credentialsState", "{}").getJSONObject("result").getBoolean("saved"));
    String stored = phone.activity.getSharedPreferences("secure_credentials", Context.MODE_PRIVATE)
        .getString("login", "");
    // The stored login must not contain the password in plain text.
    assertFalse(stored.contains("geheim"));
    assertEquals(true, phone.request("credentialsUpdate", "{\"username\":\"anna\",\"password\":\"neu\"}").get("result"));
    // An update for another username is refused with false and leaves the login unchanged, as the
    // load below shows.
    assertEquals(false, phone.request("credentialsUpdate", "{\"username\":\"ben\",\"password\":\"x\"}").get("result"));
    JSONObject login = phone.request("credentialsLoad", "{}").getJSONObject("result");
    assertEquals("anna", login.getString("username"));
    assertEquals("neu", login.getString("password"));
    assertEquals(true, phone.request("credentialsClear", "{}").get("result"));
    assertEquals(false, phone.request("credentialsState", "{}").getJSONObject("result").getBoolean("saved"));
  }

  @Test public void connectStoresTheSessionEncryptedAndDisconnectClearsIt() throws Exception {
    Phone phone = new Phone();
    SharedPreferences session = phone.activity.getSharedPreferences("secure_session", Context.MODE_PRIVATE);
    assertEquals(true, phone.request("connect", "{\"token\":\"anna-token-0123456789\"}").get("result"));
    // The stored token decrypts with SecureCredentials.key(), so it is written encrypted and not
    // as given.
    assertEquals("anna-token-0123456789", CredentialCipher.decrypt(SecureCredentials.key(), session.getString("token", "")));
    assertNotNull(org.robolectric.Shadows.shadowOf(phone.activity.getApplication()).getNextStartedService());
    assertEquals(true, phone.request("disconnect", "{}").get("result"));
    // The token is removed after disconnect has returned, hence the wait.
    Phone.waitFor(() -> !session.contains("token"));
  }

  @Test public void cipherRefusesTamperedAndMalformedValues() throws Exception {
    new Phone();
    SecretKey key = SecureCredentials.key();
    String value = CredentialCipher.encrypt(key, "geheim");
    assertEquals("geheim", CredentialCipher.decrypt(key, value));
    // An encrypted value is two Base64 parts split at a colon, IV first. Flipping one bit of the
    // sealed part, adding a third part or using an 8-byte IV must each end in
    // GeneralSecurityException.
    String[] parts = value.split(":");
    byte[] sealed = java.util.Base64.getDecoder().decode(parts[1]);
    sealed[0] ^= 1;
    String tampered = parts[0] + ":" + java.util.Base64.getEncoder().encodeToString(sealed);
    assertThrows(GeneralSecurityException.class, () -> CredentialCipher.decrypt(key, tampered));
    assertThrows(GeneralSecurityException.class, () -> CredentialCipher.decrypt(key, value + ":x"));
    String shortIv = java.util.Base64.getEncoder().encodeToString(new byte[8]) + ":" + parts[1];
    assertThrows(GeneralSecurityException.class, () -> CredentialCipher.decrypt(key, shortIv));
  }
}
