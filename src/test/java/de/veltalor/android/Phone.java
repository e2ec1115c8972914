package de.veltalor.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.veltalor.android.stubs.AndroidKeyStoreStandIn;
import de.veltalor.android.stubs.RecordingWebViewShadow;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: the started activity, and the page's side of the bridge. */
final class Phone {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;
  final Object bridge;
  private int nextId;
  private static final java.util.List<Phone> OPEN = new java.util.ArrayList<>();

  Phone() {
    AndroidKeyStoreStandIn.install();
    RecordingWebViewShadow.clear();
    // Answered before the start, so no notification request stays pending.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) layout.getChildAt(0);
    bridge = shadow().getJavascriptInterface("AndroidRadio");
    OPEN.add(this);
  }

  /** Destroys the test's activities, so no update check of theirs answers into the next test. */
  static void closeAll() {
    for (Phone phone : OPEN) if (!phone.activity.isDestroyed()) phone.controller.pause().stop().destroy();
    OPEN.clear();
  }

  ShadowWebView shadow() { return shadowOf(web); }

  /** Calls the bridge as the page does and returns the request's id. */
  String send(String action, String payload) throws Exception {
    String id = "r" + ++nextId;
    Method method = bridge.getClass().getMethod("request", String.class, String.class, String.class);
    method.setAccessible(true);
    method.invoke(bridge, id, action, payload);
    return id;
  }

  /** Calls the bridge as the page does and returns the reply. */
  JSONObject request(String action, String payload) throws Exception {
    String id = send(action, payload);
    JSONObject[] reply = new JSONObject[1];
    waitFor(() -> (reply[0] = find("native_reply", id)) != null);
    return reply[0];
  }

  /** connect through the bridge, then runs the service intent it sent, as Android would. */
  ServiceController<RadioService> connect(String token) throws Exception {
    request("connect", "{\"token\":\"" + token + "\"}");
    Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
    ServiceController<RadioService> service = Robolectric.buildService(RadioService.class, intent).create()
        .startCommand(0, 1);
    waitFor(() -> find("user_snapshot", null) != null);
    return service;
  }

  /** The newest blackout-native event of that type (and id, for replies), or null. */
  static JSONObject find(String type, String id) {
    for (int i = RecordingWebViewShadow.SCRIPTS.size() - 1; i >= 0; i--) {
      JSONObject event = detail(RecordingWebViewShadow.SCRIPTS.get(i));
      if (event != null && type.equals(event.optString("type")) && (id == null || id.equals(event.optString("id"))))
        return event;
    }
    return null;
  }

  /** How many blackout-native events of that type arrived. */
  static int count(String type) {
    int count = 0;
    for (String script : RecordingWebViewShadow.SCRIPTS) {
      JSONObject event = detail(script);
      if (event != null && type.equals(event.optString("type"))) count++;
    }
    return count;
  }

  private static JSONObject detail(String script) {
    String prefix = "window.dispatchEvent(new CustomEvent('blackout-native',{detail:";
    if (!script.startsWith(prefix)) return null;
    try { return new JSONObject(script.substring(prefix.length(), script.length() - 4)); }
    catch (Exception e) { return null; }
  }

  /** Runs the main looper until the condition holds, for at most 10 s of real time. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
      Thread.sleep(10);
    }
  }

  static void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
}
