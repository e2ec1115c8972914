/*
 * STAND-IN for the part of the host that Robolectric's WebView lacks: it keeps every script the
 * app evaluates (replies and blackout-native events), not only the last, and every callback
 * waiting for the page's answer, so the start and the tests can read and answer them as the page.
 */
package de.veltalor.android.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebViewShadow extends ShadowWebView {
  public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
  public static final List<ValueCallback<String>> CALLBACKS = new CopyOnWriteArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    SCRIPTS.add(script);
    if (callback != null) CALLBACKS.add(callback);
  }

  /** Forgets what was recorded; tests call it before each start. */
  public static void clear() {
    SCRIPTS.clear();
    CALLBACKS.clear();
  }
}
