package de.veltalor.android;

/// A learned hardware PTT key: key code, scan code and input device.
final class PttKeyBinding {
  final int code, scan;
  final String descriptor, label;

  PttKeyBinding(int code, int scan, String descriptor, String label) {
    this.code = code;
    this.scan = scan;
    this.descriptor = descriptor;
    this.label = label;
  }

  boolean matches(int code, int scan, String descriptor) {
    return this.code == code && this.scan == scan && this.descriptor.equals(descriptor);
  }

  /// Whether the bound key is held: a press counts once, not on repeats or when cancelled.
  static final class Hold {
    private boolean held;

    /// Returns true only when this press starts a hold.
    boolean press(int repeatCount, boolean canceled) {
      if (held || repeatCount != 0 || canceled) return false;
      held = true;
      return true;
    }

    /// Returns whether a hold ended.
    boolean release() {
      boolean ended = held;
      held = false;
      return ended;
    }

    boolean isHeld() { return held; }
  }
}
