package de.veltalor.android;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/// Posts a status change with the session's bearer token and hands back the raw answer.
final class StatusHttpClient {
  interface Completion { void complete(int status, String text, String transportError); }

  private final OkHttpClient http;
  private final String url;

  StatusHttpClient(OkHttpClient http, String url) {
    this.http = http;
    this.url = url;
  }

  /// Completes on OkHttp's thread with the HTTP status and body, or with a transport error.
  void submit(String token, String jsonBody, Completion completion) {
    Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + token)
        .post(RequestBody.create(jsonBody, MediaType.get("application/json; charset=utf-8"))).build();
    http.newCall(request).enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException e) {
        completion.complete(0, null, "Status konnte nicht gesendet werden. Bitte Verbindung prüfen.");
      }
      @Override public void onResponse(Call call, Response response) {
        String text;
        try (Response r = response) {
          text = r.body() == null ? "" : r.body().string();
        } catch (IOException e) {
          onFailure(call, e);
          return;
        }
        completion.complete(response.code(), text, null);
      }
    });
  }
}
