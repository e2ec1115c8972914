/*
 * Lets the user teach the app a hardware key for push-to-talk, then turns that key's presses into
 * hardware_ptt messages. The constructor loads any binding from the "hardware_ptt" preferences.
 * showLearning opens a dialog whose key listener feeds learn(), which only offers a key after a
 * matching press and release; save() stores it. dispatch() matches later events against the
 * binding, PttKeyBinding.Hold tracks the press, and release() stops transmission. The dialog
 * callbacks, the 60-second timeout and dispatch share the dialog, learning, pending and candidate
 * fields, and state changes go out through emit as JSON strings.
 */
package de.veltalor.android;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.function.Consumer;

import org.json.JSONObject;

/// Guided, confirm-before-save Android learning for a button exposed as a KeyEvent.
final class HardwarePtt {
  private final MainActivity activity;
  private final Consumer<String> emit;
  private final SharedPreferences preferences;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final PttKeyBinding.Hold hold = new PttKeyBinding.Hold();
  /**
   * Holds the last 12 learning events for the dialog text and the copied diagnosis.
   */
  private final ArrayDeque<String> log = new ArrayDeque<>();
  /**
   * Runs on the main looper 60 s after the dialog opens. It stops learning and disables saving but
   * leaves the dialog open; the dismiss listener does the rest.
   */
  private final Runnable timeout = () -> {
    learning = false;
    pending = null;
    candidate = null;
    if (this.dialog != null) {
      this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
      render("Erkennung nach 60 Sekunden beendet. Zum Wiederholen dieses Fenster schließen und erneut öffnen.");
    }
  };
  private AlertDialog dialog;
  private TextView details;
  private PttKeyBinding binding;
  private boolean enabled, learning;
  private PttKeyBinding pending, candidate;

  HardwarePtt(MainActivity activity, Consumer<String> emit) {
    this.activity = activity;
    this.emit = emit;
    preferences = activity.getSharedPreferences("hardware_ptt", Context.MODE_PRIVATE);
    try {
      // The "{}" default has no keyCode, so getInt throws and binding stays null. A malformed or
      // unassignable stored key is ignored the same way.
      JSONObject value = new JSONObject(preferences.getString("binding", "{}"));
      int code = value.getInt("keyCode"), scan = value.getInt("scanCode");
      if (assignable(code, scan)) binding = new PttKeyBinding(code, scan,
          value.optString("descriptor"), value.optString("label"));
    } catch (Exception ignored) {}
  }

  private String descriptor(KeyEvent event) {
    InputDevice device = event.getDevice();
    return device == null ? "" : device.getDescriptor();
  }

  private String label(KeyEvent event) {
    InputDevice device = event.getDevice();
    // Produces text such as "VOLUME_UP · Scan 42 · device name".
    return KeyEvent.keyCodeToString(event.getKeyCode()).replace("KEYCODE_", "")
        + " · Scan " + event.getScanCode() + " · "
        + (device == null ? "Gerät unbekannt" : device.getName());
  }

  RadioService.Json state() {
    return RadioService.json("configured", binding != null)
        .put("label", binding == null ? "" : binding.label)
        .put("learning", learning);
  }

  private void changed() { emit.accept(state().put("type", "hardware_key_state").toString()); }

  /**
   * Reports held only while enabled and not learning, even if hold still holds a press.
   */
  boolean isHeld() { return enabled && hold.isHeld() && !learning; }

  boolean hasDialog() { return dialog != null; }

  /**
   * Disabling also releases a held key, so transmission stops.
   */
  void enable(boolean value) { enabled = value; if (!value) release(); }

  void release() {
    // A false result from hold.release() means nothing was held, so neither stopTransmit nor a
    // message is sent.
    if (!hold.release()) return;
    if (RadioService.instance != null) RadioService.instance.stopTransmit("");
    emit.accept(RadioService.json("type", "hardware_ptt").put("active", false).toString());
  }

  /// Returns whether the event is a configured hardware-PTT event.
  boolean dispatch(KeyEvent event) {
    // Do not consume key events while the learning dialog is open.
    if (dialog != null || binding == null || (!enabled && !hold.isHeld())
        || (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) != 0
        || !binding.matches(event.getKeyCode(), event.getScanCode(), descriptor(event))) return false;
    // A matching event is still handled when not enabled if hold reports held, so its key-up can
    // release it. Active true is only emitted when hold.press accepts the down (it gets the repeat
    // count and cancel flag). Every matching event, including repeats, is consumed.
    if (event.getAction() == KeyEvent.ACTION_UP) release();
    else if (event.getAction() == KeyEvent.ACTION_DOWN && hold.press(event.getRepeatCount(), event.isCanceled()))
      emit.accept(RadioService.json("type", "hardware_ptt").put("active", true).toString());
    return true;
  }

  void clear() {
    release();
    // Clears the whole preferences file. A failed commit throws before binding is reset, so memory
    // and storage stay in step.
    if (!preferences.edit().clear().commit())
      throw new IllegalStateException("Tastenzuordnung konnte nicht gelöscht werden");
    binding = null;
    changed();
  }

  void showLearning() {
    // Only one dialog, and only while in the foreground. Transmission is stopped first so a held
    // key cannot keep sending during learning.
    if (dialog != null || !activity.isForeground()) return;
    release();
    if (RadioService.instance != null) RadioService.instance.stopTransmit("");
    log.clear();
    pending = null;
    candidate = null;
    learning = true;
    details = new TextView(activity);
    details.setTextColor(0xffe2e8f0);
    details.setTextSize(13);
    details.setTypeface(Typeface.MONOSPACE);
    details.setPadding(28, 20, 28, 20);
    ScrollView scroll = new ScrollView(activity);
    scroll.setBackgroundColor(0xff0f172a);
    scroll.addView(details);
    dialog = new AlertDialog.Builder(activity).setTitle("PTT-Taste erkennen")
        .setMessage("Jetzt die gewünschte Seitentaste drücken und wieder loslassen. Dabei wird nicht gesendet.")
        .setView(scroll).setPositiveButton("Als PTT-Taste merken", null)
        .setNegativeButton("Schließen", null).setNeutralButton("Diagnose kopieren", null).create();
    // Key events reaching the dialog feed the learning log.
    dialog.setOnKeyListener((ignored, keyCode, event) -> learn(event));
    // Resets all learning state and cancels the timeout however the dialog closes: a button,
    // pause(), or save().
    dialog.setOnDismissListener(ignored -> {
      main.removeCallbacks(timeout);
      learning = false;
      pending = null;
      candidate = null;
      dialog = null;
      details = null;
      log.clear();
      changed();
    });
    dialog.setOnShowListener(ignored -> {
      // The listener is replaced after show, so a click runs save() without the dialog's default
      // dismiss; save dismisses only after a successful commit. The button stays disabled until a
      // candidate exists.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> save());
      dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(button -> {
        String report = "VeltaLor " + BuildConfig.VERSION_NAME + "\n" + Build.MANUFACTURER + " " + Build.MODEL
            + " · Android " + Build.VERSION.RELEASE + "\n" + String.join("\n", log);
        activity.getSystemService(ClipboardManager.class)
            .setPrimaryClip(ClipData.newPlainText("PTT-Tastendiagnose", report));
        render("Diagnose kopiert. Du kannst sie in deine Rückmeldung einfügen.");
      });
      render("Noch keine Taste erkannt. Wenn keine Ereignisse erscheinen, gibt Android diese Taste möglicherweise nicht an die App weiter.");
    });
    dialog.show();
    // The timeout is scheduled 60000 ms after the dialog is shown.
    main.postDelayed(timeout, 60_000L);
    changed();
  }

  private boolean learn(KeyEvent event) {
    int code = event.getKeyCode();
    // Returning false leaves system keys, soft-keyboard events and events after the timeout to the
    // dialog's normal handling, so Back still closes it.
    if (!learning || !assignable(code, event.getScanCode()) || (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) != 0)
      return false;
    // Other actions are consumed but not logged.
    if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) return true;

    String state = event.getAction() == KeyEvent.ACTION_DOWN ? "GEDRÜCKT" : "LOSGELASSEN";
    log.addLast(state + "  " + KeyEvent.keyCodeToString(code) + " (" + code + ")\n"
        + "Scan: " + event.getScanCode() + " · Wiederholung: " + event.getRepeatCount()
        + " · Quelle: 0x" + Integer.toHexString(event.getSource())
        + (event.isCanceled() ? " · ABGEBROCHEN" : "")
        + "\n" + label(event));
    while (log.size() > 12) log.removeFirst();

    // Only the first down (repeat 0) sets pending, and a canceled down sets nothing. The up
    // becomes the candidate only if it is not canceled and matches pending's code, scan code and
    // device. For example, press A, press B, release A: pending is B, A does not match, so there
    // is no candidate.
    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
      candidate = null;
      pending = event.isCanceled() ? null : new PttKeyBinding(code, event.getScanCode(),
          descriptor(event), label(event));
    } else if (event.getAction() == KeyEvent.ACTION_UP) {
      candidate = !event.isCanceled() && pending != null
          && pending.matches(code, event.getScanCode(), descriptor(event)) ? pending : null;
      pending = null;
    }
    // A new down clears the candidate, so only the most recent complete press and release can be
    // saved.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(candidate != null);
    render(candidate == null
        ? "Taste bitte drücken UND loslassen. Erst dann kann sie gespeichert werden."
        : "Erkannt: " + candidate.label + "\nMit „Als PTT-Taste merken“ bestätigen.");
    return true;
  }

  private void render(String text) {
    if (details != null) details.setText(text + "\n\n" + String.join("\n\n", log));
  }

  private void save() {
    // The candidate may already have been cleared by the timeout.
    if (candidate == null) return;
    JSONObject value = RadioService.json("keyCode", candidate.code)
        .put("scanCode", candidate.scan)
        .put("descriptor", candidate.descriptor)
        .put("label", candidate.label);
    // On a failed commit the dialog stays open and binding is unchanged. On success, dismiss
    // triggers the listener, whose changed() reports the new binding.
    if (!preferences.edit().putString("binding", value.toString()).commit()) {
      render("Speichern fehlgeschlagen. Bitte erneut versuchen.");
      return;
    }
    binding = candidate;
    dialog.dismiss();
  }

  void pause() {
    enable(false);
    if (dialog != null) dialog.dismiss();
  }

  /**
   * Removes the timeout even when no dialog was open, so no dismiss listener ran.
   */
  void close() { pause(); main.removeCallbacks(timeout); }

  // System keys (back, home, power, app switch, sleep, wakeup, soft sleep) are never assignable.
  private boolean assignable(int code, int scan) {
    // A key needs a positive key code or scan code. For example, code 0 with scan 42 is accepted.
    return (code > 0 || scan > 0) && code != KeyEvent.KEYCODE_BACK
        && code != KeyEvent.KEYCODE_HOME && code != KeyEvent.KEYCODE_POWER
        && code != KeyEvent.KEYCODE_APP_SWITCH && code != KeyEvent.KEYCODE_SLEEP
        && code != KeyEvent.KEYCODE_WAKEUP && code != KeyEvent.KEYCODE_SOFT_SLEEP;
  }
}
