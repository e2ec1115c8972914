package de.veltalor.android;

/// Applies the microphone gain to 16-bit little-endian mono PCM, clipping at full scale.
final class SpeechLeveler {
  private final int gainPercent;

  SpeechLeveler(int gainPercent) {
    // The same range MicrophoneSettings reads back: 25 to 400 in steps of 25.
    if (gainPercent < 25 || gainPercent > 400 || gainPercent % 25 != 0)
      throw new IllegalArgumentException("Ungültige Mikrofonverstärkung");
    this.gainPercent = gainPercent;
  }

  void process(byte[] frame) {
    for (int i = 0; i + 1 < frame.length; i += 2) {
      int sample = (short) ((frame[i] & 0xff) | (frame[i + 1] << 8)) * gainPercent / 100;
      sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
      frame[i] = (byte) sample;
      frame[i + 1] = (byte) (sample >> 8);
    }
  }
}
