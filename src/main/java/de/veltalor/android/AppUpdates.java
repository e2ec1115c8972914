/*
 * Checks the server's latest.json manifest for an app update and then, on the UI thread, reports
 * the result, hands an already-downloaded version to the installer, or shows a dialog whose
 * confirm button passes the manifest to installer.begin. check starts at most one network call at
 * a time. Its callback reads and validates the manifest off the main thread and always ends in
 * finish, which clears inFlight on the UI thread. The inFlight, dialog, lastCheck and
 * offeredVersion fields are shared by these paths, and close() makes any later callback a no-op.
 */
package de.veltalor.android;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

final class AppUpdates {
  private final MainActivity activity;
  /**
   * Redirects are off, so the manifest is only accepted from the exact URL requested; a 3xx
   * response is not successful and counts as a failed check. The same client is passed to the
   * installer.
   */
  private final OkHttpClient client = new OkHttpClient.Builder()
      .connectTimeout(8, TimeUnit.SECONDS)
      .readTimeout(8, TimeUnit.SECONDS)
      .callTimeout(12, TimeUnit.SECONDS)
      .followRedirects(false)
      .followSslRedirects(false)
      .build();
  private final UpdateInstaller installer;
  private Call inFlight;
  private AlertDialog dialog;
  private boolean destroyed;
  /**
   * -1 means no check has run yet or no version has been offered yet.
   */
  private long lastCheck = -1, offeredVersion = -1;

  AppUpdates(MainActivity activity) {
    this.activity = activity;
    installer = new UpdateInstaller(activity, client);
  }

  void check(boolean manual) {
    // A manual check calls installer.offerPending(), and a true result ends the check here.
    if (destroyed || inFlight != null || dialog != null || installer.isBusy()
        || (manual && installer.offerPending())) return;
    long now = SystemClock.elapsedRealtime();
    // Automatic checks run at most once per 15 minutes (900000 ms) of elapsed realtime. For
    // example, a check at 0 blocks automatic checks until 900000. Manual checks skip this limit
    // but still restart the timer.
    if (!manual && lastCheck >= 0 && now - lastCheck < 15L * 60L * 1000L) return;
    lastCheck = now;
    Request request = new Request.Builder()
        .url(BuildConfig.SERVER_ORIGIN + "/downloads/android/latest.json")
        .header("Cache-Control", "no-cache, no-store")
        .build();
    inFlight = client.newCall(request);
    inFlight.enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException e) { finish(null, manual); }
      @Override public void onResponse(Call call, Response response) {
        JSONObject manifest = null;
        // try-with-resources closes the response on every path, including the exceptions thrown
        // below.
        try (response) {
          if (!response.isSuccessful() || response.body() == null) throw new IOException("Update check failed");
          InputStream input = response.body().byteStream();
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          byte[] chunk = new byte[2048];
          int read;
          // Each read is capped at the bytes left up to one past 16 KiB, so at most 16385 bytes
          // are read. Reaching that count is enough to reject the body without reading all of it.
          // For example, after 16384 bytes the next read asks for 1 byte.
          while ((read = input.read(chunk, 0, Math.min(chunk.length,
              16 * 1024 + 1 - buffer.size()))) > 0) {
            buffer.write(chunk, 0, read);
            if (buffer.size() > 16 * 1024) break;
          }
          byte[] bytes = buffer.toByteArray();
          if (bytes.length > 16 * 1024) throw new IOException("Update manifest too large");
          manifest = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
          // Every failed check here, including missing or wrongly typed JSON fields, throws. The
          // catch below turns the exception into a null manifest.
          if (!BuildConfig.APPLICATION_ID.equals(manifest.getString("applicationId")))
            throw new IOException("Wrong app");
          // The manifest's url is replaced by the value UpdatePolicy.trustedDownload returns, so
          // the dialog and installer only see that value.
          manifest.put("url", UpdatePolicy.trustedDownload(BuildConfig.SERVER_ORIGIN, manifest.getString("url")));
          if (!manifest.getString("versionName").matches("[A-Za-z0-9._-]{1,60}")
              || manifest.getLong("versionCode") < 1 || manifest.getInt("minSdk") < 26)
            throw new IOException("Invalid version");
          if (!UpdateDownloadClient.validMetadata(manifest.getLong("sizeBytes"), manifest.getString("sha256")))
            throw new IOException("Invalid download metadata");
        } catch (Exception e) {
          manifest = null;
        }
        finish(manifest, manual);
      }
    });
  }

  /**
   * inFlight is cleared before any early return, so a new check can always start afterwards.
   */
  private void finish(JSONObject manifest, boolean manual) {
    activity.runOnUiThread(() -> {
      inFlight = null;
      if (destroyed || activity.isFinishing() || activity.isDestroyed()) return;
      if (!activity.canPresentUpdate()) {
        // Allow a later check.
        lastCheck = -1;
        return;
      }
      if (manifest == null) {
        if (manual) Toast.makeText(activity,
            "Updateprüfung derzeit nicht möglich. Bitte später erneut versuchen.",
            Toast.LENGTH_LONG).show();
        return;
      }
      long version = manifest.optLong("versionCode");
      // When UpdatePolicy.newer rejects the update, a manual check shows a toast. A versionCode
      // above the installed one is blamed on the Android version; any other value reports the app
      // as current.
      if (!UpdatePolicy.newer(BuildConfig.VERSION_CODE, version,
          android.os.Build.VERSION.SDK_INT, manifest.optInt("minSdk"))) {
        if (manual) Toast.makeText(activity, version > BuildConfig.VERSION_CODE
            ? "Das Update benötigt eine neuere Android-Version."
            : "VeltaLor ist aktuell (" + BuildConfig.VERSION_NAME + ").",
            Toast.LENGTH_LONG).show();
        return;
      }
      // Automatic checks offer each version once per instance; manual checks offer it again.
      if (!manual && offeredVersion == version) return;
      offeredVersion = version;
      // A version the installer already has ready goes through offerPending instead of a new
      // dialog.
      if (installer.hasReady(version)) {
        installer.offerPending();
        return;
      }
      dialog = new AlertDialog.Builder(activity)
          .setTitle("VeltaLor-Update verfügbar")
          .setMessage("Version " + manifest.optString("versionName") + " ist verfügbar. "
              + "Die App lädt das Update und öffnet anschließend die Android-Installation. "
              + "Anmeldung und Einstellungen bleiben erhalten.")
          .setPositiveButton("Jetzt aktualisieren", (ignored, which) -> installer.begin(manifest))
          .setNegativeButton("Später", null)
          .create();
      // Clearing dialog on dismiss lets check() run again and lets isBusy() return false.
      dialog.setOnDismissListener(ignored -> dialog = null);
      dialog.show();
    });
  }

  void close() {
    // destroyed is set first so that callbacks arriving after the cancel return early in finish.
    destroyed = true;
    installer.close();
    if (inFlight != null) inFlight.cancel();
    if (dialog != null) dialog.dismiss();
  }

  void resume() {
    installer.resume();
  }

  boolean isBusy() {
    return inFlight != null || dialog != null || installer.isBusy();
  }
}
