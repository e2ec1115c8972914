/*
 * Downloads an app update, checks it against the offer and the installed app, keeps it across
 * restarts and hands it to the Android package installer. begin starts a download. Its callback
 * validates the archive, then on the UI thread stores the offer as ready with autoLaunch set and
 * calls launch. launch either sends the user to the install-sources setting (marking
 * sourcesWaiting) or fires the install intent. resume continues from there and re-verifies the
 * file through verifyAndInstall on a single background executor. The ready offer and both flags
 * live in SharedPreferences, so a restart restores them, and close stops all pending work.
 */
package de.veltalor.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

final class UpdateInstaller {
    private final MainActivity activity;
    private final UpdateDownloadClient downloader;
    private final SharedPreferences preferences;
    /**
     * Single worker, so verifications run one at a time; verifyAndInstall submits only while not
     * destroyed, and close sets destroyed before shutting it down.
     */
    private final ExecutorService verification = Executors.newSingleThreadExecutor();
    private Call transfer;
    private AlertDialog progress;
    private AlertDialog prompt;
    private JSONObject ready;
    /**
     * Set only by close; every UI-thread callback checks it so no dialog, toast or state change
     * follows a close.
     */
    private volatile boolean destroyed;
    /**
     * downloadCancelled tells a user cancel apart from a failed transfer; autoLaunch means launch
     * should open the installer at the next chance; sourcesWaiting means the user was sent to the
     * install-sources setting and resume must recheck permission.
     */
    private boolean downloadCancelled, autoLaunch, sourcesWaiting, verifying;

    UpdateInstaller(MainActivity activity, OkHttpClient client) {
        this.activity = activity;
        downloader = new UpdateDownloadClient(client);
        preferences = activity.getSharedPreferences("app_update", Context.MODE_PRIVATE);
        try {
            // With no stored key the default "{}" has no versionCode, so getLong throws and the
            // catch clears everything. A stored versionCode not above the installed one, a missing
            // apk file, another applicationId or invalid size/hash metadata also discard the saved
            // download.
            JSONObject candidate = new JSONObject(preferences.getString("ready", "{}"));
            if (candidate.getLong("versionCode") <= BuildConfig.VERSION_CODE ||
                    !UpdateApkProvider.apk(activity).isFile() ||
                    !BuildConfig.APPLICATION_ID.equals(candidate.getString("applicationId")) ||
                    !UpdateDownloadClient.validMetadata(candidate.getLong("sizeBytes"), candidate.getString("sha256"))) {
                clear();
                return;
            }
            ready = candidate;
            // The flags are restored only for a stored offer that passed every check above.
            autoLaunch = preferences.getBoolean("autoLaunch", false);
            sourcesWaiting = preferences.getBoolean("sourcesWaiting", false);
        } catch (Exception ignored) {
            clear();
        }
    }

    /**
     * Writes with commit so a failed write is known at once; a null ready wipes every key rather
     * than leaving partial state, and a failed commit throws, which callers catch as
     * RuntimeException.
     */
    private void save() {
        SharedPreferences.Editor editor = preferences.edit();
        if (ready == null) {
            editor.clear();
        } else {
            editor.putString("ready", ready.toString())
                    .putBoolean("autoLaunch", autoLaunch)
                    .putBoolean("sourcesWaiting", sourcesWaiting);
        }
        if (!editor.commit()) {
            throw new IllegalStateException("Updatefortschritt konnte nicht gespeichert werden");
        }
    }

    private void clear() {
        ready = null;
        autoLaunch = false;
        sourcesWaiting = false;
        // Uses apply with no failure check, and deletes the apk file, so memory and file are reset
        // regardless of how the write ends.
        preferences.edit().clear().apply();
        UpdateApkProvider.apk(activity).delete();
    }

    private void toast(String message) {
        if (!destroyed) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For steps where a failed save must not throw: both flags are dropped in memory so no
     * automatic install follows state that did not persist, and the failure is reported by toast
     * and a false result.
     */
    private boolean saveOrReport() {
        try {
            save();
            return true;
        } catch (RuntimeException e) {
            autoLaunch = false;
            sourcesWaiting = false;
            toast("Updatefortschritt konnte nicht gespeichert werden. Bitte erneut versuchen.");
            return false;
        }
    }

    private void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Busy while a download runs, a background check is pending, or either dialog is showing;
     * callers use it to avoid stacking dialogs or starting a second download.
     */
    boolean isBusy() {
        return transfer != null || verifying || progress != null || prompt != null;
    }

    boolean hasReady(long versionCode) {
        return ready != null && ready.optLong("versionCode") == versionCode;
    }

    boolean offerPending() {
        // Shows nothing and returns false when no update is stored, another step is active, or the
        // activity cannot present an update now.
        if (ready == null || isBusy() || !activity.canPresentUpdate()) {
            return false;
        }
        prompt = new AlertDialog.Builder(activity)
                .setTitle("Update zur Installation bereit")
                .setMessage("Version " + ready.optString("versionName") + " ist bereits heruntergeladen. Jetzt die Android-Installation öffnen?")
                .setPositiveButton("Installieren", (dialog, button) -> verifyAndInstall())
                .setNegativeButton("Später", null)
                .setNeutralButton("Download löschen", (dialog, button) -> clear())
                .create();
        // Clearing the field on any dismissal, including "Später", which keeps the download, makes
        // isBusy false again so resume and later offers can proceed.
        prompt.setOnDismissListener(dialog -> prompt = null);
        prompt.show();
        return true;
    }

    void begin(JSONObject offer) {
        if (isBusy() || destroyed) {
            return;
        }
        // Any earlier stored update and its file are discarded first, so a failed or cancelled
        // download leaves nothing ready.
        clear();
        downloadCancelled = false;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(30, 20, 30, 20);
        TextView status = new TextView(activity);
        status.setText("Update wird heruntergeladen …");
        content.addView(status);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        content.addView(bar);
        progress = new AlertDialog.Builder(activity).setTitle("VeltaLor aktualisieren").setView(content)
                .setCancelable(false).setNegativeButton("Abbrechen", (dialog, button) -> {
                    downloadCancelled = true;
                    Call current = transfer;
                    if (current != null) {
                        current.cancel();
                    }
                }).create();
        progress.show();
        try {
            // trustedDownload throws for an address outside the allowed host and path, and
            // getString/getLong throw for missing offer keys; both end in the catch, which closes
            // the progress dialog without starting a transfer.
            transfer = downloader.download(UpdatePolicy.trustedDownload(BuildConfig.SERVER_ORIGIN, offer.getString("url")),
                    offer.getLong("sizeBytes"), offer.getString("sha256"), UpdateApkProvider.apk(activity),
                    value -> activity.runOnUiThread(() -> {
                        if (!destroyed) {
                            bar.setProgress(value);
                            status.setText("Update wird geladen: " + value + " %");
                        }
                    }), (file, error) -> {
                        // The package check runs before switching threads; a mismatch deletes the
                        // file and replaces error, so the UI step treats it as a failure.
                        if (file != null) {
                            try {
                                validatePackage(file, offer);
                            } catch (Exception invalidPackage) {
                                file.delete();
                                error = "Die Update-Datei passt nicht zur installierten App. Installation wurde nicht gestartet.";
                            }
                        }
                        String message = error;
                        activity.runOnUiThread(() -> {
                            // transfer and the dialog are reset before the destroyed check, so
                            // isBusy reflects the finished call even after close.
                            transfer = null;
                            dismissProgress();
                            if (destroyed) {
                                return;
                            }
                            // Checked first so a user cancel is reported as such, whatever error
                            // accompanied it.
                            if (downloadCancelled) {
                                clear();
                                toast("Download abgebrochen.");
                            } else if (message != null) {
                                toast(message);
                            } else {
                                try {
                                    // On success the offer becomes the ready update with
                                    // autoLaunch set; if saving fails everything is cleared, since
                                    // unsaved state would not survive a restart.
                                    ready = offer;
                                    autoLaunch = true;
                                    sourcesWaiting = false;
                                    save();
                                } catch (RuntimeException e) {
                                    clear();
                                    toast("Update konnte nicht gespeichert werden.");
                                    return;
                                }
                                // When the activity cannot present now, the saved autoLaunch lets
                                // resume start verification later.
                                if (activity.canPresentUpdate()) {
                                    launch();
                                } else {
                                    toast("Update geladen. Die Installation öffnet sich bei Rückkehr zur App.");
                                }
                            }
                        });
                    });
        } catch (Exception configuration) {
            dismissProgress();
            toast("Update konnte nicht gestartet werden. Bitte erneut prüfen.");
        }
    }

    /**
     * Returns the SHA-256 hex of each signing certificate, taken from signingInfo content signers
     * on API 28 and above, otherwise from the signatures array; a null array gives an empty set.
     */
    private Set<String> signers(PackageInfo packageInfo) throws Exception {
        Signature[] entries = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null
                ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;
        Set<String> result = new HashSet<>();
        if (entries != null) {
            for (Signature entry : entries) {
                result.add(UpdateDownloadClient.hex(MessageDigest.getInstance("SHA-256").digest(entry.toByteArray())));
            }
        }
        return result;
    }

    private void validatePackage(File archive, JSONObject offer) throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        // The flag must match the branch in signers: GET_SIGNING_CERTIFICATES fills signingInfo,
        // GET_SIGNATURES fills signatures.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = packageManager.getPackageArchiveInfo(archive.getAbsolutePath(), flags);
        if (candidate == null || !BuildConfig.APPLICATION_ID.equals(candidate.packageName)) {
            throw new IllegalArgumentException("Wrong app");
        }
        long candidateVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? candidate.getLongVersionCode() : candidate.versionCode;
        // The archive's version must equal the offered versionCode exactly and exceed the installed
        // VERSION_CODE, the same floor the constructor applies to a stored offer.
        if (candidateVersion != offer.getLong("versionCode") || candidateVersion <= BuildConfig.VERSION_CODE) {
            throw new IllegalArgumentException("Wrong version");
        }
        PackageInfo installed = packageManager.getPackageInfo(BuildConfig.APPLICATION_ID, flags);
        Set<String> currentSigners = signers(installed), candidateSigners = signers(candidate);
        // An empty installed set is rejected so absent signature data on both sides cannot compare
        // equal; the sets must match exactly, so installed {a} against archive {a, b} fails.
        if (currentSigners.isEmpty() || !currentSigners.equals(candidateSigners)) {
            throw new IllegalArgumentException("Wrong signing certificate");
        }
    }

    /**
     * Re-hashes the stored file and repeats the package checks on the worker, as the file may have
     * changed since download; ready is captured into offer so the worker uses the offer current at
     * submission.
     */
    private void verifyAndInstall() {
        if (ready == null || verifying || destroyed) {
            return;
        }
        verifying = true;
        JSONObject offer = ready;
        verification.execute(() -> {
            String error = null;
            try {
                UpdateDownloadClient.verifyFile(UpdateApkProvider.apk(activity), offer.getLong("sizeBytes"),
                        offer.getString("sha256"));
                validatePackage(UpdateApkProvider.apk(activity), offer);
            } catch (Exception invalid) {
                error = "Die geladene Update-Datei ist nicht mehr gültig. Bitte das Update erneut laden.";
            }
            String message = error;
            activity.runOnUiThread(() -> {
                // Cleared before the destroyed check so isBusy drops in every case.
                verifying = false;
                if (destroyed) {
                    return;
                } else if (message != null) {
                    // A failed recheck discards the download entirely; the user has to download
                    // again.
                    clear();
                    toast(message);
                    return;
                }
                // autoLaunch is saved before launching so an interrupted launch can be resumed; if
                // saving fails it is reset and nothing opens.
                autoLaunch = true;
                try {
                    save();
                    if (activity.canPresentUpdate()) {
                        launch();
                    }
                } catch (RuntimeException e) {
                    autoLaunch = false;
                    toast("Installation konnte nicht vorbereitet werden.");
                }
            });
        });
    }

    private void launch() {
        // Proceeds only for a ready update marked for automatic launch while the activity can
        // present it.
        if (ready == null || !autoLaunch || !activity.canPresentUpdate()) {
            return;
        } else if (!activity.getPackageManager().canRequestPackageInstalls()) {
            // Without install permission, sourcesWaiting is persisted before opening this app's
            // install-sources setting, so resume rechecks permission when the user returns.
            sourcesWaiting = true;
            if (!saveOrReport()) {
                return;
            }
            toast("Bitte VeltaLor als Installationsquelle erlauben und anschließend zur App zurückkehren.");
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + BuildConfig.APPLICATION_ID)));
            } catch (ActivityNotFoundException | SecurityException e) {
                // If the settings screen cannot open, both flags are dropped so resume does not
                // retry; the download stays ready for a later offerPending.
                sourcesWaiting = false;
                autoLaunch = false;
                saveOrReport();
                toast("Bitte die Installation für VeltaLor in den Android-Einstellungen erlauben.");
            }
            return;
        }
        // Flags are cleared and saved before starting the installer so a return to the activity
        // does not reopen it; if saving fails nothing is launched.
        sourcesWaiting = false;
        autoLaunch = false;
        if (!saveOrReport()) {
            return;
        }
        Uri updateUri = UpdateApkProvider.uri(activity);
        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(updateUri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The read grant applies to the data uri, and the same uri is also attached as ClipData.
        install.setClipData(ClipData.newRawUri("VeltaLor-Update", updateUri));
        try {
            activity.startActivity(install);
        } catch (ActivityNotFoundException | SecurityException e) {
            // ready is kept, so offerPending can offer the download again.
            toast("Android-Installer konnte nicht geöffnet werden. Das Update bleibt für einen erneuten Versuch gespeichert.");
        }
    }

    /**
     * Continues a pending install: after the settings trip it rechecks permission once, and with
     * autoLaunch set it re-verifies the file before launching.
     */
    void resume() {
        if (destroyed || ready == null || isBusy() || !activity.canPresentUpdate()) {
            return;
        }
        if (sourcesWaiting) {
            sourcesWaiting = false;
            // sourcesWaiting is already cleared in memory; if permission is still missing,
            // autoLaunch is turned off and saved so later resumes do not retry.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                autoLaunch = false;
                saveOrReport();
                toast("Installation nicht freigegeben. Du kannst sie über die Updateprüfung erneut starten.");
                return;
            }
        }
        if (autoLaunch) {
            verifyAndInstall();
        }
    }

    void close() {
        // Set first so callbacks already queued see it and skip all UI work; shutdownNow attempts
        // to interrupt a running verification, and any result it still posts is ignored.
        destroyed = true;
        Call current = transfer;
        if (current != null) {
            current.cancel();
        }
        dismissProgress();
        if (prompt != null) {
            prompt.dismiss();
        }
        verification.shutdownNow();
    }
}
