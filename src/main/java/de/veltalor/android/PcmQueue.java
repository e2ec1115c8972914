package de.veltalor.android;

import java.util.ArrayDeque;

/// Received PCM frames between the WebSocket thread and the playback thread. Late audio is
/// dropped rather than played behind: at most 50 frames wait, the oldest giving way, and a frame
/// that waited longer than 1 s is skipped.
final class PcmQueue {
  private static final int MAX_FRAMES = 50;
  private static final long MAX_AGE_MS = 1_000L;
  private final ArrayDeque<byte[]> frames = new ArrayDeque<>();
  private final ArrayDeque<Long> times = new ArrayDeque<>();

  synchronized void offer(byte[] pcm, long nowMs) {
    if (frames.size() >= MAX_FRAMES) {
      frames.removeFirst();
      times.removeFirst();
    }
    frames.addLast(pcm);
    times.addLast(nowMs);
  }

  synchronized byte[] poll(long nowMs) {
    while (!frames.isEmpty()) {
      byte[] frame = frames.removeFirst();
      if (nowMs - times.removeFirst() <= MAX_AGE_MS) return frame;
    }
    return null;
  }

  synchronized void clear() {
    frames.clear();
    times.clear();
  }
}
