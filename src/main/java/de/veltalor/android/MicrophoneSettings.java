/*
 * Stores the microphone gain percentage in the "microphone" preferences. gainPercent returns only
 * stored values from 25 to 400 in steps of 25 and falls back to 100. For example, 150 is returned
 * as is, while 130 or 500 give 100.
 */
package de.veltalor.android;

import android.content.Context;
import android.content.SharedPreferences;

final class MicrophoneSettings {
  private final SharedPreferences preferences;

  MicrophoneSettings(Context context) {
    preferences = context.getApplicationContext()
        .getSharedPreferences("microphone", Context.MODE_PRIVATE);
  }

  int gainPercent() {
    try {
      int value = preferences.getInt("gain_percent", 100);
      if (value >= 25 && value <= 400
          && value % 25 == 0) return value;
    } catch (ClassCastException ignored) {}
    return 100;
  }

  void save(int value) {
    // The SpeechLeveler is built before anything is written, so if its constructor throws, the
    // stored gain stays unchanged.
    new SpeechLeveler(value);
    if (!preferences.edit().putInt("gain_percent", value).commit())
      throw new IllegalStateException("Mikrofonverstärkung konnte nicht gespeichert werden");
  }
}
