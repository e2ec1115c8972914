package de.veltalor.android;

import java.util.LinkedHashMap;

/// The exact attention decisions that can be evaluated without Android objects.
final class BackgroundAttentionPolicy {
  private long nextLaunch;
  private final LinkedHashMap<String,Long> seen = new LinkedHashMap<>();

  boolean shouldOpen(long now, boolean preferenceEnabled, boolean overlayAllowed, boolean privacyShowing,
      boolean locked, boolean interactive, boolean audioCommunication) {
    if (!preferenceEnabled || !overlayAllowed || privacyShowing || locked || !interactive || audioCommunication
        || now < nextLaunch) return false;
    // A launch blocks further launches for 3 s. A refused call does not move this window.
    nextLaunch = now + 3_000L;
    return true;
  }

  /// Two equivalent events within a minute are one condition; at most 64 keys are remembered.
  boolean newEvent(String key, long now) {
    // Entries 60000 ms old or older are dropped before the lookup, so a repeated key counts as new
    // after a minute.
    seen.entrySet().removeIf(e -> now - e.getValue() >= 60_000L);
    if (seen.containsKey(key)) return false;
    // LinkedHashMap keeps insertion order, so the first key is the oldest one and is evicted at 64
    // entries.
    if (seen.size() >= 64) seen.remove(seen.keySet().iterator().next());
    seen.put(key, now);
    return true;
  }

  /// Only a different speaker on the currently active receive channel may attract attention.
  static boolean startsRemoteSpeech(int oldSpeaker, int newSpeaker, int eventChannel,
      int activeChannel, boolean alreadyActive, boolean speakingOnActiveChannel) {
    return oldSpeaker >= 0 && newSpeaker >= 0 && newSpeaker != oldSpeaker && activeChannel > 0
        && eventChannel == activeChannel && speakingOnActiveChannel && !alreadyActive;
  }
}
