/*
 * Fetches an update archive and accepts it only if its byte count and SHA-256 match the announced
 * values. validMetadata screens the announcement. download streams the body through save, which
 * writes, hashes and reports percent progress in one pass. Any error deletes the target before the
 * single completion call. verifyFile and hex re-check a file already on disk against the same size
 * and hash.
 */
package de.veltalor.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/// Downloads the update archive into one file and checks its announced size and SHA-256.
final class UpdateDownloadClient {
  interface Completion { void complete(File file, String error); }

  private static final long MAX_BYTES = 200L * 1024 * 1024;
  private final OkHttpClient client;

  UpdateDownloadClient(OkHttpClient client) {
    // The 12 s cap of the update check would cut off an archive; read timeouts still apply.
    this.client = client.newBuilder().callTimeout(0, TimeUnit.MILLISECONDS).build();
  }

  static boolean validMetadata(long sizeBytes, String sha256) {
    // The hash must be 64 lowercase hex digits, the form hex produces, because every comparison is
    // plain string equality; an uppercase hash is rejected here instead of mismatching later.
    return sizeBytes > 0 && sizeBytes <= MAX_BYTES && sha256 != null && sha256.matches("[0-9a-f]{64}");
  }

  static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder(bytes.length * 2);
    // Two digits per byte, high nibble first; masking with 0xf undoes sign extension, so byte 0xA5
    // (-91) gives a then 5 rather than a negative digit.
    for (byte value : bytes) text.append(Character.forDigit((value >> 4) & 0xf, 16))
        .append(Character.forDigit(value & 0xf, 16));
    return text.toString();
  }

  static void verifyFile(File file, long sizeBytes, String sha256) throws IOException, GeneralSecurityException {
    // The length test comes first, so a file of the wrong size is never hashed.
    if (file.length() != sizeBytes) throw new IOException("Update size differs");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] chunk = new byte[8192];
      for (int read; (read = input.read(chunk)) > 0; ) digest.update(chunk, 0, read);
    }
    if (!hex(digest.digest()).equals(sha256)) throw new IOException("Update checksum differs");
  }

  /// Completes once, on OkHttp's thread, with the checked file or a German error message; a
  /// cancelled call completes with an error too.
  Call download(String url, long sizeBytes, String sha256, File target, IntConsumer progress,
      Completion completion) {
    Call call = client.newCall(new Request.Builder().url(url).build());
    call.enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException e) {
        completion.complete(null, "Update konnte nicht geladen werden. Bitte Verbindung prüfen.");
      }
      @Override public void onResponse(Call call, Response response) {
        String error = null;
        // try-with-resources closes the response, and with it the body stream, on every path
        // before completion runs.
        try (Response r = response) {
          if (!r.isSuccessful() || r.body() == null) {
            error = "Update-Server antwortet nicht wie erwartet (HTTP " + r.code() + ").";
          } else {
            error = save(r.body().byteStream(), sizeBytes, sha256, target, progress);
          }
        } catch (IOException | GeneralSecurityException e) {
          error = "Update konnte nicht geladen werden. Bitte Verbindung prüfen.";
        }
        // Deleting on any error keeps a partial or mismatched file from staying at the target
        // path.
        if (error != null) target.delete();
        completion.complete(error == null ? target : null, error);
      }
    });
    // The returned Call lets the caller cancel; cancelling ends in onFailure or in a read error
    // inside save, so completion still runs once, with an error.
    return call;
  }

  private static String save(InputStream input, long sizeBytes, String sha256, File target, IntConsumer progress)
      throws IOException, GeneralSecurityException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    long total = 0;
    // Starting at -1 makes the first chunk report, even when it is still 0 %.
    int reported = -1;
    try (OutputStream output = new FileOutputStream(target)) {
      byte[] chunk = new byte[16384];
      for (int read; (read = input.read(chunk)) > 0; ) {
        total += read;
        // Checked before writing, so an oversized body stops at once and never writes past
        // sizeBytes.
        if (total > sizeBytes) return "Update-Datei ist größer als angekündigt.";
        output.write(chunk, 0, read);
        digest.update(chunk, 0, read);
        // This assumes a positive sizeBytes, as validMetadata requires; e.g. 16384 of 1000000
        // bytes gives 1638400 / 1000000 = 1 %.
        int percent = (int) (total * 100 / sizeBytes);
        if (percent != reported) progress.accept(reported = percent);
      }
    }
    // A body that ends early is reported as incomplete before the hash is compared.
    if (total != sizeBytes) return "Update-Datei ist unvollständig.";
    if (!hex(digest.digest()).equals(sha256)) return "Update-Datei ist beschädigt (Prüfsumme stimmt nicht).";
    return null;
  }
}
