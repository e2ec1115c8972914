/*
 * Tests of the smaller radio pieces: gain saving, SpeechLeveler arithmetic, a bound hardware
 * push-to-talk key, key learning in a dialog and the PcmQueue drop rules. The Android-side tests
 * go through Phone and read back the events the activity posts to the page. SpeechLeveler and
 * PcmQueue are called directly.
 */
package de.veltalor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RadioPartsTest {
  @After public void close() { Phone.closeAll(); }

  @Test public void microphoneGainIsSavedOnlyInSteps() throws Exception {
    Phone phone = new Phone();
    assertEquals(50, phone.request("microphoneGainSave", "{\"percent\":50}").getJSONObject("result").getInt("percent"));
    assertEquals(50, phone.request("microphoneGainState", "{}").getJSONObject("result").getInt("percent"));
    // 30 lies inside the range but is not a multiple of 25, so it is refused and the saved 50
    // stays.
    assertTrue(phone.request("microphoneGainSave", "{\"percent\":30}").has("error"));
    assertEquals(50, phone.request("microphoneGainState", "{}").getJSONObject("result").getInt("percent"));
  }

  @Test public void levelerAppliesGainAndClipsAtFullScale() {
    byte[] frame = {(byte) 0xe8, 0x03, 0x18, (byte) 0xfc, (byte) 0xff, 0x3f, 0x00, (byte) 0xc0};
    new SpeechLeveler(200).process(frame);
    // 1000 -> 2000, -1000 -> -2000, 16383 -> 32766, -16384 -> -32768
    assertArrayEquals(new byte[]{(byte) 0xd0, 0x07, 0x30, (byte) 0xf8, (byte) 0xfe, 0x7f, 0x00, (byte) 0x80}, frame);
    // 0x4000 is 16384, and times 4 gives 65536, clipped to 32767 (ff 7f); 0xb000 is -20480, and
    // times 4 gives -81920, clipped to -32768 (00 80).
    byte[] loud = {0x00, 0x40, 0x00, (byte) 0xb0};
    new SpeechLeveler(400).process(loud);
    assertArrayEquals(new byte[]{(byte) 0xff, 0x7f, 0x00, (byte) 0x80}, loud);
  }

  @Test public void boundHardwareKeySendsOnePressAndItsRelease() throws Exception {
    // The binding is written before the activity starts, so it is loaded at startup: key code 131,
    // scan code 59 and an empty descriptor.
    RuntimeEnvironment.getApplication().getSharedPreferences("hardware_ptt", Context.MODE_PRIVATE).edit()
        .putString("binding", "{\"keyCode\":131,\"scanCode\":59,\"descriptor\":\"\",\"label\":\"F1\"}").commit();
    Phone phone = new Phone();
    assertTrue(phone.request("hardwareKeyState", "{}").getJSONObject("result").getBoolean("configured"));
    phone.request("hardwarePttEnable", "{\"enabled\":true}");
    // The first press starts the hold and is consumed; the repeat (count 1) is consumed too but
    // sends nothing, and an unbound key is passed on.
    assertTrue(phone.activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 131, 0, 0, 0, 59)));
    assertTrue(phone.activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 131, 1, 0, 0, 59)));
    assertFalse(phone.activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 132, 0, 0, 0, 60)));
    // The press and its repeat together produce just one hardware_ptt event.
    assertEquals(1, Phone.count("hardware_ptt"));
    assertTrue(Phone.find("hardware_ptt", null).getBoolean("active"));
    // While the key is held, a ptt request from the hardware source is accepted; after release,
    // the same request answers false.
    assertEquals(true, phone.request("ptt", "{\"active\":true,\"source\":\"hardware\"}").get("result"));
    assertTrue(phone.activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, 131, 0, 0, 0, 59)));
    assertFalse(Phone.find("hardware_ptt", null).getBoolean("active"));
    assertEquals(false, phone.request("ptt", "{\"active\":true,\"source\":\"hardware\"}").get("result"));
  }

  @Test public void learnedKeyIsSavedAfterPressAndRelease() throws Exception {
    Phone phone = new Phone();
    assertTrue(phone.request("hardwareKeyLearn", "{}").getJSONObject("result").getBoolean("learning"));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The confirm button stays disabled until a whole press and release has been seen; a key down
    // alone does not enable it.
    assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    dialog.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 131, 0, 0, 0, 59));
    assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    dialog.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, 131, 0, 0, 0, 59));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertFalse(dialog.isShowing());
    JSONObject state = phone.request("hardwareKeyState", "{}").getJSONObject("result");
    assertTrue(state.getBoolean("configured"));
    // The saved label names the learned scan code.
    assertTrue(state.getString("label").contains("Scan 59"));
    // Clearing answers the new state, no longer configured.
    assertFalse(phone.request("hardwareKeyClear", "{}").getJSONObject("result").getBoolean("configured"));
  }

  @Test public void pcmQueueDropsTheOldestAndLateFrames() {
    PcmQueue queue = new PcmQueue();
    // 51 frames into a 50-frame queue push out frame 0, so the head is frame 1.
    for (int i = 0; i < 51; i++) queue.offer(new byte[]{(byte) i}, 0);
    assertEquals(1, queue.poll(0)[0]);
    queue.clear();
    queue.offer(new byte[]{1}, 0);
    queue.offer(new byte[]{2}, 900);
    // At 1500, frame 1 is 1500 ms old, past the 1 s limit, and is skipped; frame 2 is 600 ms old
    // and is returned, which leaves the queue empty.
    assertEquals(2, queue.poll(1500)[0]);
    assertNull(queue.poll(1500));
  }
}
