/*
 * Robolectric tests that drive MainActivity through its WebView hooks and the AndroidRadio bridge.
 * Each test builds a Phone, which starts the activity and sends requests the way the page does.
 * The tests then read native_reply events from the scripts the WebView shadow records. Permission
 * dialogs are answered by hand with onRequestPermissionsResult. closeAll after each test destroys
 * the activities, so no late answer reaches the next test.
 */
package de.veltalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import de.veltalor.android.stubs.PhoneDriver;
import de.veltalor.android.stubs.RecordingWebViewShadow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
  @After public void close() { Phone.closeAll(); }

  /**
   * The origin the activity treats as its own app; pages under it stay in the WebView.
   */
  private static final String APP = "https://app.radio-service.example";

  @Test public void bundledPageIsServedFromAssets() throws Exception {
    Phone phone = new Phone();
    WebViewClient client = phone.shadow().getWebViewClient();
    WebResourceResponse page = client.shouldInterceptRequest(phone.web, PhoneDriver.request(APP + "/native-ui/"));
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("AndroidRadio.request"));
    // A path that climbs out of native-ui with .. is refused with 403 rather than resolved, and a
    // missing asset gives 404.
    assertEquals(403, client.shouldInterceptRequest(phone.web, PhoneDriver.request(APP + "/native-ui/../x")).getStatusCode());
    assertEquals(404, client.shouldInterceptRequest(phone.web, PhoneDriver.request(APP + "/native-ui/none.js")).getStatusCode());
  }

  @Test public void navigationKeepsTheAppAndHandsOnTheRest() throws Exception {
    Phone phone = new Phone();
    WebViewClient client = phone.shadow().getWebViewClient();
    // false lets the WebView load the app's own page itself, and no intent is started.
    assertFalse(client.shouldOverrideUrlLoading(phone.web, PhoneDriver.request(APP + "/native-ui/b.html")));
    assertNull(shadowOf(phone.activity).getNextStartedActivity());
    for (String url : new String[]{"https://example.org/a", "tel:110"}) {
      // https and tel links go to other apps as ACTION_VIEW with the URL unchanged; true keeps the
      // WebView from loading them.
      assertTrue(client.shouldOverrideUrlLoading(phone.web, PhoneDriver.request(url)));
      Intent view = shadowOf(phone.activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals(url, view.getDataString());
    }
    // Plain http is dropped: the WebView doesn't load it and no app is started.
    assertTrue(client.shouldOverrideUrlLoading(phone.web, PhoneDriver.request("http://example.org/a")));
    assertNull(shadowOf(phone.activity).getNextStartedActivity());
    // Downloads follow the same rule: https leaves as a view intent, http is ignored.
    phone.shadow().getDownloadListener().onDownloadStart("https://example.org/f.pdf", "", "", "", 1);
    assertEquals("https://example.org/f.pdf", shadowOf(phone.activity).getNextStartedActivity().getDataString());
    phone.shadow().getDownloadListener().onDownloadStart("http://example.org/f.pdf", "", "", "", 1);
    assertNull(shadowOf(phone.activity).getNextStartedActivity());
    // Back first asks the page through evaluateJavascript, and the test answers the recorded
    // callback itself: true keeps the task in front, false moves it to the back.
    phone.activity.onBackPressed();
    RecordingWebViewShadow.CALLBACKS.get(0).onReceiveValue("true");
    assertFalse(shadowOf(phone.activity).isTaskMovedToBack());
    phone.activity.onBackPressed();
    RecordingWebViewShadow.CALLBACKS.get(1).onReceiveValue("false");
    assertTrue(shadowOf(phone.activity).isTaskMovedToBack());
  }

  @Test public void pickerAnswersThePickedPictureOrNull() throws Exception {
    Phone phone = new Phone();
    List<Uri[]> answers = new ArrayList<>();
    // Returning true claims the chooser; the answer comes later through the callback, once per
    // opening.
    assertTrue(phone.shadow().getWebChromeClient().onShowFileChooser(phone.web, answers::add, null));
    Intent picker = shadowOf(phone.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertEquals("image/*", picker.getType());
    Uri picture = Uri.parse("content://media/picture/7");
    // A picked image comes back as a one-element array, and a cancelled pick answers null.
    shadowOf(phone.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
    phone.shadow().getWebChromeClient().onShowFileChooser(phone.web, answers::add, null);
    shadowOf(phone.activity).receiveResult(shadowOf(phone.activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    assertEquals(picture, answers.get(0)[0]);
    assertNull(answers.get(1));
  }

  @Test public void locationIsRefusedAbroadAndFollowsThePermissionAtHome() throws Exception {
    Phone phone = new Phone();
    List<String> answers = new ArrayList<>();
    phone.shadow().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://evil.example",
        (origin, allow, retain) -> answers.add(origin + " " + allow));
    // A foreign origin is refused at once, without asking for the Android permission.
    assertEquals(List.of("https://evil.example false"), answers);
    phone.shadow().getWebChromeClient().onGeolocationPermissionsShowPrompt(APP,
        (origin, allow, retain) -> answers.add(origin + " " + allow));
    // The app origin gets no answer yet: the activity first requests location with code 102 and
    // answers only when the result arrives.
    assertEquals(1, answers.size());
    assertEquals(102, shadowOf(phone.activity).getLastRequestedPermission().requestCode);
    shadowOf(phone.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // The grant and the result callback are both given, as on a real allow.
    phone.activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
        new int[]{PackageManager.PERMISSION_GRANTED});
    assertEquals(APP + " true", answers.get(1));
  }

  @Test public void homeShortcutIsOfferedOnce() throws Exception {
    Phone phone = new Phone();
    // Before pinning, the launcher reports support but no pinned shortcut.
    JSONObject state = phone.request("launcherState", "{}").getJSONObject("result");
    assertTrue(state.getBoolean("supported"));
    assertFalse(state.getBoolean("pinned"));
    assertTrue(phone.request("pinShortcut", "{}").getJSONObject("result").getBoolean("requested"));
    assertTrue(phone.request("launcherState", "{}").getJSONObject("result").getBoolean("pinned"));
    // Once pinned, no second request is made, so the shortcut is offered only once.
    assertFalse(phone.request("pinShortcut", "{}").getJSONObject("result").getBoolean("requested"));
  }

  @Test public void toneKeyboardAndMicrophoneStateAnswer() throws Exception {
    Phone phone = new Phone();
    assertEquals(true, phone.request("ackTone", "{}").get("result"));
    assertEquals(true, phone.request("hideKeyboard", "{}").get("result"));
    assertFalse(phone.request("microphoneState", "{}").getJSONObject("result").getBoolean("granted"));
    // send rather than request, because this reply waits on the permission dialog, which the test
    // must answer before it looks up the id.
    String asked = phone.send("prepareMicrophone", "{}");
    Phone.waitFor(() -> shadowOf(phone.activity).getLastRequestedPermission() != null);
    shadowOf(phone.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    phone.activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.RECORD_AUDIO},
        new int[]{PackageManager.PERMISSION_GRANTED});
    // The held request gets its reply only after the result for code 101 arrives.
    assertEquals(true, Phone.find("native_reply", asked).get("result"));
    assertTrue(phone.request("microphoneState", "{}").getJSONObject("result").getBoolean("granted"));
  }

  @Test public void foregroundAttentionNeedsTheOverlayPermission() throws Exception {
    Phone phone = new Phone();
    // With overlays forbidden, saving enabled attention must end in an error reply.
    ShadowSettings.setCanDrawOverlays(false);
    assertTrue(phone.request("foregroundAttentionSave", "{\"enabled\":true}").has("error"));
    // The permission action answers true and opens the system overlay settings screen.
    assertEquals(true, phone.request("foregroundAttentionPermission", "{}").get("result"));
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(phone.activity).getNextStartedActivity().getAction());
    ShadowSettings.setCanDrawOverlays(true);
    // Once overlays are allowed, the same save succeeds and the state reads back as active.
    assertTrue(phone.request("foregroundAttentionSave", "{\"enabled\":true}").getJSONObject("result").getBoolean("active"));
    assertTrue(phone.request("foregroundAttentionState", "{}").getJSONObject("result").getBoolean("active"));
  }

  @Test public void badRequestsGetAnErrorReply() throws Exception {
    Phone phone = new Phone();
    // Errors keep the request id, here r1 as the first id Phone hands out, so the page can match
    // the error to its call.
    JSONObject unknown = phone.request("fly", "{}");
    assertEquals("Unbekannte Aktion", unknown.getString("error"));
    assertEquals("r1", unknown.getString("id"));
    // Field errors name the exception class in the error text: a missing token gives
    // JSONException, a percent sent as a string fails, and a too-short token gives
    // IllegalArgument.
    assertTrue(phone.request("connect", "{}").getString("error").contains("JSONException"));
    assertTrue(phone.request("microphoneGainSave", "{\"percent\":\"50\"}").has("error"));
    assertTrue(phone.request("connect", "{\"token\":\"short\"}").getString("error").contains("IllegalArgument"));
  }
}
