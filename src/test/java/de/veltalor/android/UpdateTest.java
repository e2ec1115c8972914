/*
 * Covers the in-app update: a Phone whose installed package carries the certificate of one of two
 * key stores checks for an update, and the offer dialog is accepted. The test then follows where
 * that ends: the unknown-sources settings, the package installer reading the downloaded file, or a
 * refusal toast when the signer differs. The last test checks the rules in UpdatePolicy and
 * UpdateDownloadClient directly, without a Phone.
 */
package de.veltalor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.provider.Settings;

import de.veltalor.android.stubs.RadioServerStandIn;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  @After public void close() { Phone.closeAll(); }

  /** Gives the installed app the certificate of that stand-in key store (signing.p12 signs the update). */
  private static Phone installedSignedBy(String keys, String alias) throws Exception {
    // The server must be running before the Phone is built.
    RadioServerStandIn.start();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream("target/stubs/" + keys)) { store.load(input, "standin".toCharArray()); }
    Context app = RuntimeEnvironment.getApplication();
    // Overwrites the signatures in the package record, so the app compares the download against
    // this certificate.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
        new Signature[]{new Signature(store.getCertificate(alias).getEncoded())};
    return new Phone();
  }

  private static Intent offerAcceptedThenStarted(Phone phone) throws Exception {
    assertEquals(true, phone.request("checkUpdate", "{}").get("result"));
    Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals("VeltaLor-Update verfügbar", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // A one-element array lets the lambda keep the intent it saw. The wait ends on either a
    // started activity or a toast, and null comes back when only a toast appeared.
    Intent[] started = new Intent[1];
    Phone.waitFor(() -> (started[0] = shadowOf(phone.activity).getNextStartedActivity()) != null
        || ShadowToast.shownToastCount() > 0);
    return started[0];
  }

  @Test public void offerDownloadsChecksAndEndsAtTheInstaller() throws Exception {
    Phone phone = installedSignedBy("signing.p12", "release");
    shadowOf(phone.activity.getPackageManager()).setCanRequestPackageInstalls(false);
    Intent settings = offerAcceptedThenStarted(phone);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    shadowOf(phone.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // With installs now allowed, leaving and returning to the activity must carry on to the
    // installer without a second click.
    phone.controller.pause().stop().restart().resume();
    Intent[] install = new Intent[1];
    Phone.waitFor(() -> (install[0] = shadowOf(phone.activity).getNextStartedActivity()) != null);
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, install[0].getAction());
    assertEquals(UpdateApkProvider.uri(phone.activity), install[0].getData());
    try (InputStream apk = phone.activity.getContentResolver().openInputStream(install[0].getData())) {
      // The installer's URI must serve exactly the bytes of update.apk.
      assertArrayEquals(Files.readAllBytes(Paths.get("target/stubs/update.apk")), apk.readAllBytes());
    }
  }

  @Test public void archiveFromAnotherSignerIsRefused() throws Exception {
    // The server.p12 certificate differs from the one that signs update.apk. The download is
    // therefore refused, the file deleted and no ready flag kept.
    Phone phone = installedSignedBy("server.p12", "server");
    shadowOf(phone.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    assertEquals(null, offerAcceptedThenStarted(phone));
    assertEquals("Die Update-Datei passt nicht zur installierten App. Installation wurde nicht gestartet.",
        ShadowToast.getTextOfLatestToast());
    assertFalse(UpdateApkProvider.apk(phone.activity).exists());
    assertFalse(phone.activity.getSharedPreferences("app_update", Context.MODE_PRIVATE).contains("ready"));
  }

  @Test public void downloadAddressesAndMetadataFollowTheRules() {
    String origin = BuildConfig.SERVER_ORIGIN;
    String good = "https://app.radio.example/downloads/android/veltalor-android-1.0.0-preview.12.apk";
    assertEquals(good, UpdatePolicy.trustedDownload(origin, good));
    // Each bad address changes one part of the good one: scheme, host, port, query, fragment,
    // folder or file-name prefix. The assertion message names the failing case.
    for (String bad : new String[]{good.replace("https", "http"), good.replace("app.radio", "evil"),
        good.replace(".example/", ".example:8443/"), good + "?x=1", good + "#f",
        good.replace("/android/", "/other/"), good.replace("veltalor-android-", "other-")}) {
      assertThrows(bad, IllegalArgumentException.class, () -> UpdatePolicy.trustedDownload(origin, bad));
    }
    // Only the first call counts as newer. An equal first pair, or other third and fourth values,
    // each make it false.
    assertTrue(UpdatePolicy.newer(12, 13, 30, 26));
    assertFalse(UpdatePolicy.newer(12, 13, 30, 24));
    assertFalse(UpdatePolicy.newer(13, 13, 30, 26));
    assertFalse(UpdatePolicy.newer(12, 13, 28, 29));
    String sha = "ab".repeat(32);
    // The sha must be 64 hex characters, so 62 is refused, and the size must be above 0 and below
    // the limit that 300 MiB exceeds.
    assertTrue(UpdateDownloadClient.validMetadata(1, sha));
    assertFalse(UpdateDownloadClient.validMetadata(0, sha));
    assertFalse(UpdateDownloadClient.validMetadata(300L * 1024 * 1024, sha));
    assertFalse(UpdateDownloadClient.validMetadata(1, sha.substring(2)));
    assertFalse(UpdateDownloadClient.validMetadata(1, null));
  }
}
