/*
 * Robolectric tests of the activity's start: the page it loads, the version the bridge reports,
 * and the order of the startup prompts. The update offer comes first and the home shortcut after
 * it. The update test starts RadioServerStandIn first, so the activity's update check gets an
 * answer.
 */
package de.veltalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import de.veltalor.android.stubs.RadioServerStandIn;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @After public void close() { Phone.closeAll(); }

  @Test public void startsLoadsAppUrlAndAnswersVersion() throws Exception {
    Phone phone = new Phone();
    assertEquals("https://app.radio-service.example/native-ui/", phone.web.getUrl());
    // The bridge is reached as the page reaches it, by method name; setAccessible keeps the
    // class's access from blocking the call.
    Object bridge = phone.shadow().getJavascriptInterface("AndroidRadio");
    Method version = bridge.getClass().getMethod("version");
    version.setAccessible(true);
    assertEquals("1.0.0-preview.11", version.invoke(bridge));
  }

  @Test public void startupChecksOfferTheUpdateThenTheHomeShortcut() throws Exception {
    RadioServerStandIn.start();
    Phone phone = new Phone();
    // Advancing the main looper 1.5 s runs the delayed startup work; waitFor then polls until the
    // dialog appears.
    Phone.advance(1_500);
    Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals("VeltaLor-Update verfügbar", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    // Declining the update must not pin the shortcut at once; the shortcut is pinned only after
    // another 1.5 s.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    assertFalse(phone.request("launcherState", "{}").getJSONObject("result").getBoolean("pinned"));
    Phone.advance(1_500);
    assertTrue(phone.request("launcherState", "{}").getJSONObject("result").getBoolean("pinned"));
  }
}
