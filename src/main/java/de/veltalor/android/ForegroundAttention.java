/*
 * Lets a background component bring MainActivity to the front, but only when the stored opt-in,
 * the overlay permission and the current device state allow it. The setting lives in the
 * "foreground_attention" preferences. The cooldown and deduplication rules come from one
 * BackgroundAttentionPolicy instance, which newEvent and openIfAllowed share and which is fed
 * elapsed realtime.
 */
package de.veltalor.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

/// Runtime gate and deduplication for the optional visible foreground wake.
final class ForegroundAttention {
  private final Context context;
  private final SharedPreferences preferences;
  private final BackgroundAttentionPolicy policy = new BackgroundAttentionPolicy();

  ForegroundAttention(Context context) {
    // The application context is kept, so holding this object does not keep an activity alive.
    this.context = context.getApplicationContext();
    preferences = this.context.getSharedPreferences("foreground_attention", Context.MODE_PRIVATE);
  }

  boolean enabled() {
    // A stored value of the wrong type reads as disabled instead of crashing.
    try { return preferences.getBoolean("enabled", false); } catch (ClassCastException e) { return false; }
  }

  RadioService.Json state() {
    boolean granted = Settings.canDrawOverlays(context);
    return RadioService.json("enabled", enabled()).put("permissionGranted", granted)
        .put("active", enabled() && granted);
  }

  void save(boolean value) {
    // Only enabling needs the overlay permission. A failed synchronous commit becomes an
    // exception, so the caller sees that the setting was not saved.
    if (value && !Settings.canDrawOverlays(context)) throw new IllegalStateException("Android-Freigabe fehlt");
    if (!preferences.edit().putBoolean("enabled", value).commit())
      throw new IllegalStateException("Einstellung konnte nicht gespeichert werden");
  }

  boolean newEvent(String key) {
    return policy.newEvent(key, SystemClock.elapsedRealtime());
  }

  void openIfAllowed() {
    int mode = context.getSystemService(AudioManager.class).getMode();
    // In-call, communication and ringtone modes all count as audio communication, which blocks the
    // launch.
    boolean audioCommunication = mode == AudioManager.MODE_IN_COMMUNICATION
        || mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE;
    if (!policy.shouldOpen(SystemClock.elapsedRealtime(), enabled(), Settings.canDrawOverlays(context),
        MainActivity.attentionBlocked(), context.getSystemService(KeyguardManager.class).isKeyguardLocked(),
        context.getSystemService(PowerManager.class).isInteractive(), audioCommunication)) return;
    try {
      // NEW_TASK is required because the context is not an activity. REORDER_TO_FRONT and
      // SINGLE_TOP bring an existing instance forward. A refused start is swallowed.
      context.startActivity(new Intent(context, MainActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
              | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    } catch (RuntimeException ignored) {}
  }
}
