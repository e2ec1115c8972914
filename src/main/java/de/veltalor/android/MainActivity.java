/*
 * Hosts one full-screen WebView that loads a page bundled in the app's assets under a fixed HTTPS
 * origin, and connects that page to native features. The page calls the AndroidRadio JavaScript
 * interface with an id, an action name and a JSON payload. Each request is handled on the UI
 * thread and usually answered through reply, which dispatches a blackout-native CustomEvent
 * carrying the same id back into the page. RadioService pushes its own events through the same
 * channel while the activity is resumed, because onResume installs event as its listener and
 * onPause removes it. Lifecycle and pending-request flags decide when the delayed startup checks,
 * update prompts and hardware key handling may run.
 */
package de.veltalor.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Its scheme, host and /native-ui/ path match the checks in trusted and in the request
     * interceptor, so this load is answered from assets. NativeBridge also requires the current
     * page URL to start with this prefix.
     */
    private static final String APP_URL = "https://app.radio-service.example/native-ui/";
    /**
     * Static and weak, so attentionBlocked can be asked without an instance and does not keep a
     * destroyed activity alive. onCreate replaces it with each new instance.
     */
    private static WeakReference<MainActivity> currentActivity = new WeakReference<>(null);
    private WebView web;
    /**
     * Pending file chooser callback from the page. It is set from onShowFileChooser until the
     * matching onActivityResult, and while set it counts towards attentionBlocked.
     */
    private ValueCallback<Uri[]> files;
    /**
     * Bridge request id waiting for the RECORD_AUDIO result. Only one can wait at a time; a second
     * prepareMicrophone is refused while this is set.
     */
    private String microphoneRequest;
    /**
     * resumed spans onResume to onPause and visible spans onStart to onStop. Request code 103
     * clears notificationPermissionPending, the next onResume clears attentionSettingsOpen, and
     * shortcutAttempted limits the pin request to once per instance.
     */
    private boolean resumed, visible, notificationPermissionPending, attentionSettingsOpen,
            shortcutAttempted;
    private final android.os.Handler startupHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so that removeCallbacks in onResume, onPause and onDestroy
     * cancels exactly the posted startup check.
     */
    private final Runnable startupChecks = this::runStartupChecks;
    /**
     * Tone that is currently playing. It is released either by the next ackTone request or by its
     * own delayed cleanup.
     */
    private android.media.ToneGenerator acknowledgementTone;
    /**
     * Geolocation prompt parked until request code 102 returns. The origin is kept so the callback
     * can be answered for the same origin.
     */
    private GeolocationPermissions.Callback locationCallback;
    private String locationOrigin;
    private HardwarePtt hardwarePtt;
    private AppUpdates updates;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Replaced on every creation, so attentionBlocked always refers to the most recently
        // created activity.
        currentActivity = new WeakReference<>(this);
        // On Android 13 and later, back gestures reach navigateBack through this dispatcher; older
        // versions reach it through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout layout = new FrameLayout(this); layout.setBackgroundColor(Color.rgb(15, 23, 42));
        web = new WebView(this); layout.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)); setContentView(layout);
        // Pads the container by the system bar and cutout insets, using the larger of the bar and
        // keyboard bottom insets for the bottom edge. For example, a bar bottom of 48 and a
        // keyboard bottom of 800 give a bottom padding of 800, so the page sits above the
        // keyboard. This is only installed on Android 11 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) layout.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsets.Type.ime()); v.setPadding(bars.left, bars.top, bars.right,
                    Math.max(bars.bottom, ime.bottom)); return insets; });
        // The page needs JavaScript and DOM storage. File and content access are off and mixed
        // content is refused, so the page reaches local data only through the bridge and the asset
        // interception.
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Geolocation is enabled here, but each page request still passes through
        // onGeolocationPermissionsShowPrompt below.
        settings.setMediaPlaybackRequiresUserGesture(false); settings.setGeolocationEnabled(true);
        // Appends an app marker and the version name to the default user agent.
        settings.setUserAgentString(settings.getUserAgentString() + " VeltaLorAndroid/" + BuildConfig.VERSION_NAME);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Makes NativeBridge visible to page scripts as window.AndroidRadio. request acts only
        // while the current page URL starts with APP_URL.
        web.addJavascriptInterface(new NativeBridge(), "AndroidRadio");
        web.setWebViewClient(new WebViewClient() {
            // Serves the bundled UI from the app's assets under the trusted origin.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only requests to the trusted origin under /native-ui/ are answered here.
                // Returning null leaves every other request to the WebView's normal loading.
                Uri uri = request.getUrl(); String path = uri.getPath();
                if (!trusted(uri) || path == null || !path.startsWith("/native-ui/")) return null;
                String relative = path.substring("/native-ui/".length());
                // The bare directory, as in APP_URL itself, maps to index.html.
                if (relative.isEmpty()) relative = "index.html";
                // Paths containing parent references or backslashes are refused with 403 before
                // any asset is opened, so a path such as a/../b never reaches the asset folder.
                if (relative.contains("..") || relative.contains("\\")) return failure(403, "Forbidden");
                // A missing asset throws IOException and is answered with 404 instead of falling
                // through to the network.
                try { java.io.InputStream stream = getAssets().open("www/" + relative);
                    // JavaScript and CSS types are set explicitly, and anything
                    // guessContentTypeFromName cannot name becomes application/octet-stream. With
                    // nosniff set, the browser relies on this type.
                    String type = relative.endsWith(".js") ? "application/javascript"
                            : relative.endsWith(".css") ? "text/css" : URLConnection.guessContentTypeFromName(relative);
                    if (type == null) type = "application/octet-stream";
                    Map<String, String> headers = new HashMap<>(); headers.put("Cache-Control", "no-store");
                    headers.put("X-Content-Type-Options", "nosniff");
                    // Only HTML responses carry the policy header, which blocks frames and plugins
                    // and limits base URLs to the same origin.
                    if (relative.endsWith(".html")) headers.put("Content-Security-Policy",
                            "frame-src 'none'; object-src 'none'; base-uri 'self'");
                    return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, stream);
                } catch (IOException exception) { return failure(404, "Not Found"); }
            }
            // Returns false only for in-app pages, which lets the WebView navigate to them. Every
            // other URL is blocked inside the WebView; main-frame https, mailto and tel links are
            // handed to another app, and other schemes or subframe navigations are simply dropped.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (trusted(uri) && uri.getPath() != null && uri.getPath().startsWith("/native-ui/")) return false;
                if (request.isForMainFrame() && Set.of("https", "mailto", "tel").contains(uri.getScheme()))
                    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException ignored) {}
                return true; }
            // Only a failed main-frame load shows the toast; failing subresources are ignored.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) Toast.makeText(MainActivity.this,
                        "Oberfläche konnte nicht geladen werden. App bitte erneut öffnen.", Toast.LENGTH_LONG).show(); }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // A chooser that is still pending is answered with null first, because the WebView
            // waits for each callback. The method always returns true, because the callback is
            // answered either here or in onActivityResult for request code 201. If no document
            // picker exists, it is answered with null at once.
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (files != null) files.onReceiveValue(null); files = callback;
                // Asks only for images, whatever accept types params carries.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                        .addCategory(Intent.CATEGORY_OPENABLE);
                try { startActivityForResult(intent, 201); return true; }
                catch (ActivityNotFoundException exception) { files = null; callback.onReceiveValue(null); return true; }
            }
            // Untrusted origins are refused. If coarse location is already granted, the prompt is
            // allowed at once; otherwise the callback is parked until request code 102 returns.
            // The false third argument keeps the decision from being retained, so later prompts
            // come back here.
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (!trusted(Uri.parse(origin))) {
                    callback.invoke(origin, false, false);
                    return;
                }
                if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // A newer prompt overwrites a parked one, so only the latest callback is answered.
                locationOrigin = origin; locationCallback = callback;
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION}, 102);
            }
            // Every web permission request is denied. Native microphone permission is requested
            // through the bridge's prepareMicrophone action instead.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
        });
        // Only https downloads are passed to an external viewer; other URLs are ignored.
        web.setDownloadListener((url, agent, disposition, mime, length) -> {
            if (url.startsWith("https://")) try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (ActivityNotFoundException ignored) {}
        });
        // The helpers exist before the first page load. HardwarePtt receives event, so its
        // messages reach the page through the same channel as replies.
        updates = new AppUpdates(this); hardwarePtt = new HardwarePtt(this, this::event); web.loadUrl(APP_URL);
        // On Android 13 and later without POST_NOTIFICATIONS, the pending flag holds back the
        // startup checks and update prompts until request code 103 returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionPending = true;
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 103); }
    }
    /**
     * Accepts only https on the exact host, with no explicit port or port 443. For example, an
     * http URL or the same host on port 8443 is rejected.
     */
    private boolean trusted(Uri uri) { return "https".equals(uri.getScheme())
            && "app.radio-service.example".equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443); }
    /**
     * Builds a plain-text error response whose body repeats the status text, with no headers.
     */
    private WebResourceResponse failure(int code, String text) { return new WebResourceResponse("text/plain", "UTF-8",
            code, text, java.util.Collections.emptyMap(), new java.io.ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))); }
    /**
     * Delivers a JSON string to the page as the detail of a blackout-native CustomEvent. The
     * string is pasted into the script as an object expression, so callers must pass valid JSON.
     * Once onDestroy has nulled web, this does nothing.
     */
    private void event(String json) { WebView view = web; if (view == null) return;
        view.evaluateJavascript("window.dispatchEvent(new CustomEvent('blackout-native',{detail:" + json + "}));", null); }
    /**
     * Wraps a bridge answer as a native_reply event carrying the id given to request. The error
     * field is added only when failure is non-null.
     */
    private void reply(String id, Object result, String failure) {
        RadioService.Json json = RadioService.json("type", "native_reply").put("id", id).put("result", result);
        if (failure != null) json.put("error", failure); event(json.toString()); }

    /**
     * Reports whether the launcher supports pinning and whether a shortcut with the fixed id is
     * already pinned. A missing ShortcutManager makes both false.
     */
    private RadioService.Json homeShortcutState() {
        ShortcutManager shortcuts = getSystemService(ShortcutManager.class);
        boolean supported = shortcuts != null && shortcuts.isRequestPinShortcutSupported();
        boolean pinned = shortcuts != null && shortcuts.getPinnedShortcuts().stream()
                .anyMatch(shortcut -> "veltalor-home".equals(shortcut.getId()));
        return RadioService.json("supported", supported).put("pinned", pinned)
                .put("version", BuildConfig.VERSION_NAME);
    }

    /**
     * Returns false without asking when pinning is unsupported or already done. Otherwise it
     * returns whether the system accepted the pin request. The shortcut's intent opens this
     * activity as a launcher entry and clears the activities above it.
     */
    private boolean requestHomeShortcut() {
        RadioService.Json state = homeShortcutState();
        if (!state.optBoolean("supported") || state.optBoolean("pinned")) return false;
        Intent launcherIntent = new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "veltalor-home")
                .setShortLabel("VeltaLor").setLongLabel("VeltaLor Funk")
                .setIcon(android.graphics.drawable.Icon.createWithResource(this, R.drawable.ic_radio))
                .setIntent(launcherIntent).build();
        return getSystemService(ShortcutManager.class).requestPinShortcut(shortcut, null);
    }

    boolean isForeground() { return resumed; }
    /**
     * Static, so other components can ask without an instance. It is true while the latest
     * activity is started, has a file chooser open, or has sent the user to the overlay settings
     * screen. It is false when there is no activity or it has been collected.
     */
    static boolean attentionBlocked() {
        MainActivity activity = currentActivity.get();
        return activity != null
                && (activity.visible || activity.files != null || activity.attentionSettingsOpen);
    }
    boolean hasHardwareKeyDialog() { return hardwarePtt != null && hardwarePtt.hasDialog(); }
    /**
     * Update prompts wait until the activity is resumed and no notification, microphone, location
     * or hardware key dialog is in progress. These are the same conditions runStartupChecks waits
     * on.
     */
    boolean canPresentUpdate() {
        return resumed && !notificationPermissionPending && microphoneRequest == null
                && locationCallback == null && !hasHardwareKeyDialog();
    }
    /**
     * Runs 1500 ms after each resume and reposts itself every 1500 ms while a dialog is pending or
     * updates are busy. The order is: resume pending update work, run the automatic check, and
     * only when both are idle ask once to pin the shortcut.
     */
    private void runStartupChecks() {
        // Ends the cycle after pause or destroy; the next onResume starts a new one.
        if (!resumed || web == null) return;
        if (notificationPermissionPending || microphoneRequest != null || locationCallback != null
                || hasHardwareKeyDialog()) {
            startupHandler.postDelayed(startupChecks, 1500);
            return;
        }
        updates.resume();
        if (updates.isBusy()) {
            startupHandler.postDelayed(startupChecks, 1500);
            return;
        }
        // Passes false for the automatic path; the checkUpdate bridge action passes true.
        updates.check(false);
        if (updates.isBusy()) {
            startupHandler.postDelayed(startupChecks, 1500);
            return;
        }
        // An exception from the shortcut service is swallowed. shortcutAttempted stays true, so
        // the request is not repeated in this instance.
        if (!shortcutAttempted) {
            shortcutAttempted = true;
            try { requestHomeShortcut(); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Dispatches by the codes used elsewhere: 103 for notifications, 101 for a bridge microphone
     * request, and 102 for a WebView location prompt. The microphone and location outcomes are
     * read back with checkSelfPermission instead of from results, so a dismissed dialog counts as
     * denied unless the permission was already held.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == 103) notificationPermissionPending = false;
        if (request == 101 && microphoneRequest != null) {
            boolean granted = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
            // When microphone access is granted, the running service is asked to show its
            // foreground state, just as prepareMicrophone does when the permission already exists.
            if (granted && RadioService.instance != null) RadioService.instance.showForeground();
            reply(microphoneRequest, granted, null); microphoneRequest = null;
        }
        if (request == 102 && locationCallback != null) {
            // Answers the parked prompt for its saved origin, then clears it so that
            // canPresentUpdate and the startup checks can go ahead.
            locationCallback.invoke(locationOrigin, checkSelfPermission(
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED, false);
            locationCallback = null;
        }
    }

    /**
     * The WebView calls these methods on a background thread. version returns at once, while
     * request moves to the UI thread before touching views or activity state.
     */
    private final class NativeBridge {
        @JavascriptInterface public String version() { return BuildConfig.VERSION_NAME; }
        /**
         * Each accepted request ends in a reply with the same id. prepareMicrophone may reply
         * later from onRequestPermissionsResult, and setStatus replies from the service callback.
         * JSON errors, missing keys and failed argument checks all become a failure reply that
         * names only the exception class.
         */
        @JavascriptInterface public void request(String id, String action, String payload) {
            runOnUiThread(() -> {
                // Checked when the request is handled on the UI thread. A request arriving while
                // the page is outside APP_URL, or after destroy, gets no reply at all.
                if (web == null || web.getUrl() == null || !web.getUrl().startsWith(APP_URL)) return;
                // A null payload is treated as an empty object, so actions that read required keys
                // then fail through the catch below.
                try { JSONObject body = new JSONObject(payload == null ? "{}" : payload);
                    switch (action) {
                        // Each credential action builds a fresh SecureCredentials for the call; no
                        // instance is kept.
                        case "credentialsSave" -> { new SecureCredentials(MainActivity.this).save(
                                body.getString("username"), body.getString("password")); reply(id, true, null); }
                        case "credentialsUpdate" -> reply(id, new SecureCredentials(MainActivity.this)
                                .updatePassword(body.getString("username"), body.getString("password")), null);
                        case "credentialsClear" -> { new SecureCredentials(MainActivity.this).clear();
                            reply(id, true, null); }
                        case "credentialsState" -> reply(id, RadioService.json("saved",
                                new SecureCredentials(MainActivity.this).exists()), null);
                        case "credentialsLoad" -> reply(id, new SecureCredentials(MainActivity.this).load(), null);
                        // The token must be 16 to 8192 characters. It is stored through
                        // SecureSession and also passed in the CONNECT intent. The reply only
                        // confirms that the service was started.
                        case "connect" -> { String token = body.getString("token");
                            if (token.length() < 16 || token.length() > 8192)
                                throw new IllegalArgumentException("Ungültige Anmeldung");
                            new SecureSession(MainActivity.this).save(token);
                            startForegroundService(new Intent(MainActivity.this, RadioService.class)
                                    .setAction(RadioService.CONNECT).putExtra("token", token)); reply(id, true, null); }
                        // Turns off hardware PTT first, closes the service session if a service is
                        // running, and then clears the stored token.
                        case "disconnect" -> { hardwarePtt.enable(false);
                            if (RadioService.instance != null) RadioService.instance.closeSession();
                            new SecureSession(MainActivity.this).clear(); reply(id, true, null); }
                        // Without a running service this fails at once. Otherwise the reply comes
                        // from the service callback with its result and failure.
                        case "setStatus" -> { if (RadioService.instance == null) reply(id, false,
                                "Funkdienst ist nicht verbunden. Bitte Funk verbinden.");
                            else RadioService.instance.submitStatus(body.optJSONObject("body"),
                                (result, failure) -> reply(id, result, failure)); }
                        // Replies true whether or not a service was there to take the message.
                        case "send" -> { if (RadioService.instance != null)
                                RadioService.instance.sendControl(body.getString("message"));
                            reply(id, true, null); }
                        // With no service, the page gets an empty array.
                        case "snapshot" -> reply(id, RadioService.instance == null ? new JSONArray()
                                : RadioService.instance.snapshot(), null);
                        // There are three outcomes. If permission is already granted, it replies
                        // true at once. If no request is waiting, it parks the id and asks with
                        // code 101. If a request is already waiting, it refuses this one.
                        case "prepareMicrophone" -> {
                            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                                    == PackageManager.PERMISSION_GRANTED) {
                                if (RadioService.instance != null) RadioService.instance.showForeground();
                                reply(id, true, null); }
                            else if (microphoneRequest == null) { microphoneRequest = id; requestPermissions(
                                    new String[]{android.Manifest.permission.RECORD_AUDIO}, 101); }
                            else reply(id, false, "Mikrofonfreigabe wird bereits abgefragt");
                        }
                        case "microphoneState" -> reply(id, RadioService.json("granted",
                                checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                                        == PackageManager.PERMISSION_GRANTED), null);
                        case "microphoneGainState" -> reply(id, RadioService.json("percent",
                                new MicrophoneSettings(MainActivity.this).gainPercent()), null);
                        case "microphoneGainSave" -> {
                            // Accepts only a JSON number with a whole value. For example, 50 and
                            // 50.0 pass, 50.5 fails because 50.5 differs from 50, and the string
                            // "50" fails the instanceof check. The reply reads gainPercent back
                            // after saving, so it shows what MicrophoneSettings kept.
                            Object rawPercent = body.get("percent");
                            if (!(rawPercent instanceof Number)
                                    || ((Number) rawPercent).doubleValue()
                                    != ((Number) rawPercent).intValue())
                                throw new IllegalArgumentException("Ungültige Mikrofonverstärkung");
                            MicrophoneSettings settings =
                                    new MicrophoneSettings(MainActivity.this);
                            settings.save(((Number) rawPercent).intValue()); reply(id,
                                    RadioService.json("percent", settings.gainPercent()), null); }
                        case "hardwareKeyState" -> reply(id, hardwarePtt.state(), null);
                        case "launcherState" -> reply(id, homeShortcutState(), null);
                        // The state is read before asking, so supported and pinned describe the
                        // situation before the request. requested says whether the system accepted
                        // it.
                        case "pinShortcut" -> {
                            RadioService.Json state = homeShortcutState();
                            boolean requested = requestHomeShortcut();
                            reply(id, state.put("requested", requested), null); }
                        // Any earlier tone is stopped and released first, so only one
                        // ToneGenerator is held. The new tone plays for 180 ms at volume 80.
                        case "ackTone" -> {
                            if (acknowledgementTone != null) { acknowledgementTone.stopTone();
                                acknowledgementTone.release(); }
                            android.media.ToneGenerator tone = new android.media.ToneGenerator(
                                    android.media.AudioManager.STREAM_MUSIC, 80);
                            acknowledgementTone = tone;
                            boolean started = tone.startTone(android.media.ToneGenerator.TONE_PROP_ACK, 180);
                            // After 400 ms the tone is released, but only if no newer ackTone has
                            // replaced it; the identity check keeps a later tone playing.
                            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                                if (acknowledgementTone == tone) {
                                    tone.release(); acknowledgementTone = null;
                                }
                            }, 400);
                            reply(id, started, started ? null : "Quittungston konnte nicht gestartet werden"); }
                        case "hardwareKeyLearn" -> { hardwarePtt.showLearning();
                            reply(id, hardwarePtt.state(), null); }
                        case "hardwareKeyClear" -> { hardwarePtt.clear();
                            reply(id, hardwarePtt.state(), null); }
                        // Hardware PTT can only be switched on while resumed. A request made while
                        // paused disables it instead.
                        case "hardwarePttEnable" ->
                                { hardwarePtt.enable(body.optBoolean("enabled") && resumed);
                                    reply(id, true, null); }
                        // A release is always forwarded. A press is forwarded unless it comes from
                        // the hardware source and the key is no longer held, which drops a
                        // hardware press whose key was let go before the request arrived. muted is
                        // the inverse of active, so active true sends muted false.
                        case "ptt" -> { if (!body.optBoolean("active")
                                    || !"hardware".equals(body.optString("source"))
                                    || hardwarePtt.isHeld()) {
                                if (RadioService.instance != null)
                                    RadioService.instance.sendControl(RadioService.json("type", "self_mute")
                                            .put("muted", !body.optBoolean("active")).toString());
                                reply(id, true, null); }
                            else reply(id, false, "PTT-Taste bereits losgelassen"); }
                        // Clears WebView focus and closes the soft keyboard for the WebView's
                        // window.
                        case "hideKeyboard" -> { web.clearFocus();
                            ((android.view.inputmethod.InputMethodManager) getSystemService(
                                    INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(web.getWindowToken(), 0);
                            reply(id, true, null); }
                        case "foregroundAttentionState" -> reply(id,
                                new ForegroundAttention(MainActivity.this).state(), null);
                        case "foregroundAttentionSave" -> {
                            // Requires a real JSON boolean; the string "true" is refused.
                            Object enabled = body.get("enabled");
                            if (!(enabled instanceof Boolean)) {
                                throw new IllegalArgumentException("Ungültige Einstellung");
                            }
                            ForegroundAttention setting = new ForegroundAttention(MainActivity.this);
                            setting.save((Boolean) enabled);
                            reply(id, setting.state(), null);
                        }
                        case "foregroundAttentionPermission" -> {
                            // Only allowed in the foreground; break skips the settings launch.
                            if (!resumed) {
                                reply(id, false, "Bitte die App zuerst öffnen");
                                break;
                            }
                            Uri packageUri = Uri.parse("package:" + getPackageName());
                            Intent settings = new Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri);
                            // Set before leaving for the overlay settings screen so that
                            // attentionBlocked covers that time. onResume clears it on return, and
                            // it is reset here if no such screen exists.
                            attentionSettingsOpen = true;
                            try {
                                startActivity(settings);
                                reply(id, true, null);
                            } catch (ActivityNotFoundException exception) {
                                attentionSettingsOpen = false;
                                reply(id, false,
                                        "Diese Android-Freigabe ist auf dem Gerät nicht verfügbar");
                            }
                        }
                        // Passes true, unlike the automatic check, and replies true as soon as
                        // check returns.
                        case "checkUpdate" -> {
                            updates.check(true);
                            reply(id, true, null);
                        }
                        default -> reply(id, false, "Unbekannte Aktion"); } }
                catch (Exception exception) { reply(id, false,
                        "Android-Funktion konnte nicht ausgeführt werden: "
                                + exception.getClass().getSimpleName()); }
            });
        }
    }

    /**
     * Answers the chooser with the single picked Uri, or with null when the pick was cancelled or
     * returned nothing. It then clears files so attentionBlocked stops counting it.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 201 && files != null) {
            files.onReceiveValue(result == RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null); files = null; }
    }
    /**
     * visible, set here and cleared in onStop, feeds attentionBlocked.
     */
    @Override protected void onStart() { super.onStart(); visible = true; }
    @Override protected void onStop() { visible = false; super.onStop(); }
    /**
     * Restarts the startup check cycle, connects RadioService events to this page, and signals the
     * page with blackout-native-resume. Removing the check before posting keeps only one check
     * pending.
     */
    @Override protected void onResume() {
        super.onResume(); resumed = true; attentionSettingsOpen = false;
        startupHandler.removeCallbacks(startupChecks);
        startupHandler.postDelayed(startupChecks, 1500);
        RadioService.listener = this::event;
        if (web != null) { web.onResume(); web.evaluateJavascript(
                "window.dispatchEvent(new Event('blackout-native-resume'));", null); }
        if (updates != null) updates.resume();
    }
    /**
     * Undoes onResume. It stops the check cycle, pauses hardware PTT, asks the service to stop
     * transmitting, and detaches the listener so service events no longer reach a page in the
     * background.
     */
    @Override protected void onPause() {
        startupHandler.removeCallbacks(startupChecks); if (hardwarePtt != null) hardwarePtt.pause();
        if (RadioService.instance != null) RadioService.instance.stopTransmit("");
        RadioService.listener = null; resumed = false;
        if (web != null) web.onPause(); super.onPause();
    }
    // Lets the page cancel the back gesture; otherwise goes back in history or leaves the app.
    private void navigateBack() {
        // Without a WebView, the task is moved to the background instead of finishing.
        if (web == null) { moveTaskToBack(true); return; }
        // The script returns e.defaultPrevented, which arrives as the text true or false; only
        // true cancels. The callback runs later, so web and resumed are checked again inside it.
        web.evaluateJavascript("(function(){var e=new Event('blackout-native-back',"
                + "{cancelable:true});window.dispatchEvent(e);return e.defaultPrevented;})()", value -> {
            if (!"true".equals(value) && web != null && resumed) {
                if (web.canGoBack()) web.goBack();
                else moveTaskToBack(true);
            }
        });
    }
    /**
     * Older versions route the back key through here into the same logic as the Android 13
     * callback.
     */
    @Override public void onBackPressed() { navigateBack(); }
    /**
     * While resumed, HardwarePtt sees each key event first and consumes it by returning true;
     * otherwise normal dispatch continues.
     */
    @Override public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        if (resumed && hardwarePtt != null && hardwarePtt.dispatch(event)) return true;
        return super.dispatchKeyEvent(event); }
    /**
     * Losing window focus calls release on hardwarePtt, because key-up events stop arriving at an
     * unfocused window.
     */
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused); if (!focused && hardwarePtt != null) hardwarePtt.release(); }
    /**
     * Frees what onCreate and later actions created: the check cycle, the helpers, the tone, any
     * pending chooser (answered with null), the listener and the WebView with its bridge. web is
     * nulled last so that event and late callbacks see null and return.
     */
    @Override protected void onDestroy() {
        startupHandler.removeCallbacks(startupChecks);
        if (hardwarePtt != null) hardwarePtt.close();
        if (updates != null) updates.close();
        if (acknowledgementTone != null) { acknowledgementTone.release();
            acknowledgementTone = null; }
        if (files != null) files.onReceiveValue(null);
        // Cleared only when onPause has not run, so a listener installed by a newer resumed
        // instance is left in place.
        if (resumed) RadioService.listener = null;
        if (web != null) { web.removeJavascriptInterface("AndroidRadio");
            web.destroy(); web = null; }
        super.onDestroy();
    }
}
