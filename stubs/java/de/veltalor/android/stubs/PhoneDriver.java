/*
 * STAND-IN for the host that runs the app: Android itself, the phone and its user. Robolectric
 * hosts MainActivity, RadioService and UpdateApkProvider here; this driver does the host's part and
 * no more. It starts the server stand-in in this JVM unless one already serves 127.0.0.1:443 (a
 * second phone), registers the keystore stand-in, gives the installed package the certificate that
 * signs the stand-in's update APK, starts MainActivity and then reads lines from standard input:
 * "ACTION {json}" calls the page's bridge, the other commands are listed in HELP. It prints what
 * the app shows: replies and events, toasts, dialogs, notifications, started activities and the
 * bytes the speaker played. Run it with stubs/start.sh, never as a test.
 */
package de.veltalor.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import de.veltalor.android.MainActivity;
import de.veltalor.android.RadioService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneDriver {
  static final String HELP = String.join("\n",
      "ACTION {json}            the page calls AndroidRadio.request (connect, send, ptt, setStatus, ...)",
      "button positive|negative|neutral   press a button of the dialog on top",
      "key down|up CODE [SCAN]  a hardware key (to the dialog on top, else the activity)",
      "grant | deny             answer the pending permission request",
      "overlay allow|deny       the overlay permission; sources allow|deny  install from this source",
      "choose                   the page's file input opens the picker; pick URI | pick cancel answers it",
      "link URL | download URL  a tap on a link or a download in the page; locate [ORIGIN]  geolocation",
      "back | pause | resume    the back key, leaving the app, coming back",
      "tap ID [ACTION_INDEX]    tap notification ID, or one of its action buttons",
      "installer                read the last installer intent's URI and count its bytes",
      "desk LINE                the dispatcher's desk of the server stand-in (first phone only)",
      "wait MS | help | quit");

  private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
  private final AtomicLong played = new AtomicLong();
  private final Map<Integer, String> shownNotifications = new HashMap<>();
  private RadioServerStandIn standIn;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  private Object bridge;
  private ServiceController<RadioService> service;
  private Intent installerIntent, pickerIntent;
  private ShadowActivity.PermissionsRequest answered;
  private int nextId, scriptsShown, dialogsShown, toastsShown, startId;
  private long playedShown, speakerShown;
  private boolean away, focusLost;

  @Test public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    try {
      standIn = RadioServerStandIn.start();
      say("server stand-in started on 127.0.0.1:443");
    } catch (BindException taken) {
      say("server stand-in already running: this is another phone");
    }
    AndroidKeyStoreStandIn.install();
    KeyStore signing = KeyStore.getInstance("PKCS12");
    try (InputStream keys = new FileInputStream(RadioServerStandIn.DIR.resolve("signing.p12").toFile())) {
      signing.load(keys, "standin".toCharArray());
    }
    PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    installed.signatures = new Signature[]{new Signature(signing.getCertificate("release").getEncoded())};
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      private long sample;
      @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        // A 440 Hz tone at 48 kHz, delivered no faster than a real microphone.
        for (int i = offset; i + 1 < offset + size; i += 2) {
          int value = (int) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 48000));
          data[i] = (byte) value;
          data[i + 1] = (byte) (value >> 8);
        }
        // The blocking flag is ignored: every read fills all size bytes and then sleeps, where a
        // real non-blocking read returns only what is ready. At 96 bytes a millisecond, a
        // 1920-byte read takes 20 ms.
        try { Thread.sleep(size / 96); } catch (InterruptedException ignored) { }
        return size;
      }
    });
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = (WebView) ((FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    bridge = shadowOf(web).getJavascriptInterface("AndroidRadio");
    WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(web.getUrl()));
    say("loaded " + web.getUrl() + ": " + page.getStatusCode() + " " + page.getMimeType() + ", "
        + page.getData().readAllBytes().length + " bytes");
    say("type help for the commands");
    Thread reader = new Thread(() -> {
      try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String line; (line = lines.readLine()) != null; ) input.add(line);
      } catch (Exception ignored) { }
      input.add("quit");
    }, "stdin");
    reader.setDaemon(true);
    reader.start();
    long last = System.nanoTime(), waitUntil = 0;
    while (true) {
      long now = System.nanoTime();
      // The main looper runs only here, advanced by the wall time since the last turn. Delayed
      // tasks fire once per loop turn, about every 10 ms, not at their exact time as on a phone.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
      last = now;
      report();
      if (System.currentTimeMillis() < waitUntil) { Thread.sleep(10); continue; }
      String line = input.poll(10, TimeUnit.MILLISECONDS);
      if (line == null || line.isBlank()) continue;
      line = line.trim();
      if (line.equals("quit")) break;
      if (line.startsWith("wait ")) { waitUntil = System.currentTimeMillis() + Long.parseLong(line.substring(5).trim()); continue; }
      try { command(line); } catch (Exception e) { say("! " + e); }
    }
    if (service != null) service.destroy();
    if (!away) controller.pause().stop();
    controller.destroy();
    say("quit");
    System.exit(0);
  }

  private static void say(String text) { System.out.println(text); System.out.flush(); }

  private void command(String line) throws Exception {
    String[] word = line.split("\\s+", 2);
    String rest = word.length > 1 ? word[1].trim() : "";
    Dialog top = ShadowDialog.getLatestDialog();
    if (top != null && !top.isShowing()) top = null;
    switch (word[0]) {
      case "help" -> say(HELP);
      case "button" -> {
        int which = rest.equals("positive") ? AlertDialog.BUTTON_POSITIVE
            : rest.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
        if (top instanceof AlertDialog alert) alert.getButton(which).performClick();
        else say("no dialog is showing");
      }
      case "key" -> {
        String[] part = rest.split("\\s+");
        int action = part[0].equals("down") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
        long time = android.os.SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(time, time, action, Integer.parseInt(part[1]), 0, 0, 0,
            part.length > 2 ? Integer.parseInt(part[2]) : 0);
        say("key " + part[0] + " consumed: " + (top != null ? top.dispatchKeyEvent(event) : activity.dispatchKeyEvent(event)));
      }
      case "grant", "deny" -> {
        ShadowActivity.PermissionsRequest pending = shadowOf(activity).getLastRequestedPermission();
        if (pending == null || pending == answered) { say("no permission request is pending"); return; }
        answered = pending;
        boolean grant = word[0].equals("grant");
        if (grant) shadowOf(activity.getApplication()).grantPermissions(pending.requestedPermissions);
        else shadowOf(activity.getApplication()).denyPermissions(pending.requestedPermissions);
        int[] results = new int[pending.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Android answers through the activity's result path, which also ends the pending request.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, pending.requestCode, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", pending.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        say((grant ? "granted " : "denied ") + Arrays.toString(pending.requestedPermissions));
      }
      case "overlay" -> ShadowSettings.setCanDrawOverlays(rest.equals("allow"));
      case "sources" -> shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(rest.equals("allow"));
      // FileChooserParams is passed as null, which a real WebView never does.
      case "choose" -> say("file chooser shown: " + shadowOf(web).getWebChromeClient().onShowFileChooser(web,
          value -> say("page got files: " + Arrays.toString(value)), null));
      case "pick" -> {
        if (pickerIntent == null) { say("no picker is open"); return; }
        shadowOf(activity).receiveResult(pickerIntent, rest.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            rest.equals("cancel") ? null : new Intent().setData(Uri.parse(rest)));
        pickerIntent = null;
        enter();
      }
      case "link" -> say(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(rest))
          ? "link not loaded in the page" : "link loads in the page");
      // Passes an empty user agent, an empty content disposition and a length of 0, where a
      // WebView passes the values of the real response.
      case "download" -> shadowOf(web).getDownloadListener().onDownloadStart(rest, "", "", "application/octet-stream", 0);
      case "locate" -> shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(
          rest.isEmpty() ? "https://app.radio-service.example" : rest,
          (origin, allow, retain) -> say("location for " + origin + ": " + (allow ? "allowed" : "refused")));
      // Calls onBackPressed directly, so, unlike a real back key, no KeyEvent reaches
      // dispatchKeyEvent first.
      case "back" -> activity.onBackPressed();
      case "pause" -> leave();
      case "resume" -> enter();
      case "tap" -> {
        String[] part = rest.split("\\s+");
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class))
            .getNotification(Integer.parseInt(part[0]));
        if (notification == null) { say("no such notification"); return; }
        (part.length > 1 ? notification.actions[Integer.parseInt(part[1])].actionIntent : notification.contentIntent).send();
      }
      case "installer" -> {
        if (installerIntent == null) { say("no installer was opened"); return; }
        try (InputStream apk = activity.getContentResolver().openInputStream(installerIntent.getData())) {
          say("installer reads " + installerIntent.getData() + ": " + apk.readAllBytes().length + " bytes");
        }
      }
      case "desk" -> {
        if (standIn == null) say("the desk is on the first phone");
        else standIn.desk(rest);
      }
      default -> page(word[0], rest.isEmpty() ? "{}" : rest);
    }
  }

  /** What the page does: a request through the bridge, with a fresh id. */
  private void page(String action, String payload) throws Exception {
    String id = "d" + ++nextId;
    say("page -> " + id + " " + action + " " + payload);
    Method request = bridge.getClass().getMethod("request", String.class, String.class, String.class);
    request.setAccessible(true);
    request.invoke(bridge, id, action, payload);
  }

  /** A main-frame request for url, as the WebView hands it to the app's WebViewClient. */
  public static WebResourceRequest request(String url) {
    // Whatever the url, this request claims the main frame, a user gesture, GET and no headers,
    // where a WebView reports these per request.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** Prints what the app showed since the last look, and does the host's part for it. */
  private void report() throws Exception {
    while (scriptsShown < RecordingWebViewShadow.SCRIPTS.size()) {
      String script = RecordingWebViewShadow.SCRIPTS.get(scriptsShown++);
      String prefix = "window.dispatchEvent(new CustomEvent('blackout-native',{detail:";
      if (script.startsWith(prefix)) {
        String detail = script.substring(prefix.length(), script.length() - 4);
        say("page <- " + detail);
        JSONObject event = new JSONObject(detail);
        // The page answers a hardware key as index.html does.
        if (event.optString("type").equals("hardware_ptt"))
          page("ptt", "{\"active\":" + event.optBoolean("active") + ",\"source\":\"hardware\"}");
      } else if (script.contains("blackout-native-resume")) {
        say("page <- resume");
        page("snapshot", "{}");
      } else say("page <- " + script);
    }
    for (ValueCallback<String> callback : RecordingWebViewShadow.CALLBACKS) {
      RecordingWebViewShadow.CALLBACKS.remove(callback);
      say("page lets back go on");
      callback.onReceiveValue("false");
    }
    if (shadowOf(activity).isTaskMovedToBack()) {
      // Android stops an activity whose task went to the back.
      Field moved = ShadowActivity.class.getDeclaredField("isTaskMovedToBack");
      moved.setAccessible(true);
      moved.setBoolean(shadowOf(activity), false);
      leave();
    }
    if (ShadowToast.shownToastCount() > toastsShown) {
      toastsShown = ShadowToast.shownToastCount();
      say("toast: " + ShadowToast.getTextOfLatestToast());
    }
    while (dialogsShown < ShadowDialog.getShownDialogs().size()) {
      Dialog dialog = ShadowDialog.getShownDialogs().get(dialogsShown++);
      if (dialog instanceof AlertDialog) {
        ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
        say("dialog: " + alert.getTitle() + (alert.getMessage() == null ? "" : " | " + alert.getMessage()));
      }
    }
    // A showing dialog takes the window focus from the activity, as on a phone.
    Dialog top = ShadowDialog.getLatestDialog();
    boolean covered = top != null && top.isShowing();
    if (covered != focusLost) controller.windowFocusChanged(!(focusLost = covered));
    // Only notifications 1 to 3 are watched; one posted under another id is never printed.
    for (int id = 1; id <= 3; id++) {
      Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(id);
      String text = notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
      if (text != null && !text.equals(shownNotifications.put(id, text))) say("notification " + id + ": " + text);
      if (text == null && shownNotifications.remove(id) != null) say("notification " + id + " removed");
    }
    for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
      if (Intent.ACTION_OPEN_DOCUMENT.equals(started.getAction())) pickerIntent = started;
      if (Intent.ACTION_INSTALL_PACKAGE.equals(started.getAction())) installerIntent = started;
      say("activity started: " + started.getAction() + " " + started.getData() + " " + started.getType()
          + (started.getComponent() == null ? "" : " " + started.getComponent().getShortClassName())
          + (started.getExtras() == null ? "" : " " + started.getExtras()));
      // Another app's screen covers this one; the app's own start brings it to the front.
      boolean own = started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName());
      if (own) enter();
      else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) leave();
    }
    for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
      say("service intent: " + intent.getAction());
      if (service == null) service = Robolectric.buildService(RadioService.class, intent).create();
      else service.withIntent(intent);
      service.startCommand(0, ++startId);
    }
    if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
      service.destroy();
      service = null;
      say("service stopped");
    }
    if (played.get() != playedShown && System.currentTimeMillis() - speakerShown >= 1000) {
      playedShown = played.get();
      speakerShown = System.currentTimeMillis();
      say("speaker played " + playedShown + " bytes in all");
    }
  }

  private void leave() {
    if (away) return;
    controller.pause().stop();
    away = true;
    say("app is in the background (resume brings it back)");
  }

  private void enter() {
    if (!away) return;
    away = false;
    controller.restart().resume();
    say("app is in the front");
  }
}
