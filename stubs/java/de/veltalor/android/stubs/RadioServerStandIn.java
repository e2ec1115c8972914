/*
 * STAND-IN for the servers the app talks to, which can't be had here: the radio server
 * (radio.example: the WebSocket /ws, GET /api/me, POST /api/me/status) and the update downloads
 * (app.radio.example: /downloads/android/latest.json and the APK it names). One HTTPS server on
 * 127.0.0.1:443 (OkHttp's MockWebServer) answers both names with the certificate that
 * stubs/prepare.sh made; users and channels come from stubs/radio-data.json. desk() is a
 * dispatcher's desk: a JSON line goes to every connected socket, "revoke TOKEN" makes a token
 * unknown, "close CODE" closes every socket with that code.
 */
package de.veltalor.android.stubs;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves both host names from one dispatch method that routes on the Host header (with any ":443"
 * suffix removed) and on the path, handing WebSocket upgrades on /ws to the inner listener. Desk
 * lines, HTTP requests and socket callbacks all hold this object's lock while they read or change
 * users, sessions or counters, so they never interleave. A socket is registered on open but gets
 * no user until its first text message is an auth with a known token; the same user signing in
 * again closes the older session with code 4002. Binary audio is relayed only from a speaking,
 * signed-in sender with a channel, prefixed with the sender's session number as a four-byte
 * big-endian int, to other signed-in sockets in that channel.
 */
public final class RadioServerStandIn extends Dispatcher {
  static final Path DIR = Paths.get("target/stubs");
  static final String VERSION_NAME = "1.0.0-preview.12";
  private static RadioServerStandIn running;

  /** One connected socket: its session number, its user and where it stands. */
  private static final class Session {
    final int id;
    final WebSocket socket;
    JSONObject user;
    int channelId = -1;
    boolean speaking;
    Session(int id, WebSocket socket) { this.id = id; this.socket = socket; }
    JSONObject describe() throws Exception {
      JSONObject entry = new JSONObject().put("session", id).put("name", user.getString("name"))
          .put("displayName", user.getString("displayName")).put("speaking", speaking);
      return channelId > 0 ? entry.put("channelId", channelId) : entry;
    }
  }

  private final Map<String, JSONObject> users = new HashMap<>();
  private final JSONArray channels;
  private final Map<WebSocket, Session> sessions = new LinkedHashMap<>();
  private final byte[] apk;
  private int nextSession = 1, nextMessage = 1;

  private RadioServerStandIn() throws Exception {
    JSONObject data = new JSONObject(Files.readString(Paths.get("stubs/radio-data.json")));
    JSONArray list = data.getJSONArray("users");
    for (int i = 0; i < list.length(); i++) users.put(list.getJSONObject(i).getString("token"), list.getJSONObject(i));
    channels = data.getJSONArray("channels");
    apk = Files.readAllBytes(DIR.resolve("update.apk"));
  }

  /** Starts the stand-in once per JVM and returns it. */
  public static synchronized RadioServerStandIn start() throws Exception {
    if (running != null) return running;
    RadioServerStandIn standIn = new RadioServerStandIn();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(DIR.resolve("server.p12").toFile())) {
      keys.load(input, "standin".toCharArray());
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, "standin".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    MockWebServer server = new MockWebServer();
    server.useHttps(tls.getSocketFactory(), false);
    server.setProtocols(List.of(Protocol.HTTP_1_1));
    server.setDispatcher(standIn);
    server.start(InetAddress.getByName("127.0.0.1"), 443);
    return running = standIn;
  }

  /** One line of the dispatcher's desk. */
  public synchronized void desk(String line) throws Exception {
    if (line.startsWith("revoke ")) users.remove(line.substring(7).trim());
    else if (line.startsWith("close ")) {
      int code = Integer.parseInt(line.substring(6).trim());
      for (Session session : new ArrayList<>(sessions.values())) session.socket.close(code, "Leitstelle");
    } else if (line.startsWith("{")) broadcast(new JSONObject(line));
  }

  private static String bearer(RecordedRequest request) {
    String header = request.getHeader("Authorization");
    return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
  }

  private static MockResponse json(int code, JSONObject body) {
    return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
        .setBody(body.toString());
  }

  @Override public synchronized MockResponse dispatch(RecordedRequest request) {
    try {
      String host = String.valueOf(request.getHeader("Host")).replaceFirst(":443$", "");
      String path = request.getRequestUrl().encodedPath();
      String apkPath = "/downloads/android/veltalor-android-" + VERSION_NAME + ".apk";
      if (host.equals("app.radio.example") && path.equals("/downloads/android/latest.json")) {
        return json(200, new JSONObject().put("applicationId", "de.veltalor.android")
            .put("versionName", VERSION_NAME).put("versionCode", 12).put("minSdk", 26)
            .put("url", "https://app.radio.example" + apkPath).put("sizeBytes", apk.length)
            .put("sha256", ByteString.of(MessageDigest.getInstance("SHA-256").digest(apk)).hex()));
      }
      if (host.equals("app.radio.example") && path.equals(apkPath)) {
        return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(new Buffer().write(apk));
      }
      if (!host.equals("radio.example")) return new MockResponse().setResponseCode(404);
      if (path.equals("/ws")) return new MockResponse().withWebSocketUpgrade(new Listener());
      JSONObject user = users.get(bearer(request));
      if (path.startsWith("/api/") && user == null) return json(401, new JSONObject().put("error", "Nicht angemeldet."));
      if (path.equals("/api/me") && request.getMethod().equals("GET")) {
        return json(200, new JSONObject().put("user", publicUser(user)));
      }
      if (path.equals("/api/me/status") && request.getMethod().equals("POST")) return status(user, request);
      return new MockResponse().setResponseCode(404);
    } catch (Exception e) {
      return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
    }
  }

  private static JSONObject publicUser(JSONObject user) throws Exception {
    return new JSONObject().put("name", user.getString("name")).put("displayName", user.getString("displayName"));
  }

  private MockResponse status(JSONObject user, RecordedRequest request) throws Exception {
    JSONObject body = new JSONObject(request.getBody().readUtf8());
    String code = body.optString("code");
    if (!code.matches("[0-9]")) return json(400, new JSONObject().put("error", "Ungültiger Statuscode."));
    JSONObject status = new JSONObject().put("code", code).put("ts", System.currentTimeMillis());
    if (body.has("location")) status.put("location", body.get("location"));
    if (body.has("restoreCode")) status.put("restoreCode", body.get("restoreCode"));
    for (Session session : sessions.values()) {
      if (session.user == user) session.socket.send(new JSONObject().put("type", "status_update")
          .put("status", status).toString());
    }
    return json(200, new JSONObject().put("ok", true).put("status", status));
  }

  private void broadcast(Object message) {
    for (Session session : sessions.values()) if (session.user != null) session.socket.send(message.toString());
  }

  private final class Listener extends WebSocketListener {
    @Override public void onOpen(WebSocket socket, Response response) {
      synchronized (RadioServerStandIn.this) { sessions.put(socket, new Session(nextSession++, socket)); }
    }

    @Override public void onMessage(WebSocket socket, String text) {
      synchronized (RadioServerStandIn.this) {
        Session session = sessions.get(socket);
        try {
          if (session != null) receive(session, new JSONObject(text));
        } catch (Exception e) {
          socket.send("{\"type\":\"error\",\"message\":\"Ungültige Nachricht\"}");
        }
      }
    }

    @Override public void onMessage(WebSocket socket, ByteString pcm) {
      synchronized (RadioServerStandIn.this) {
        Session from = sessions.get(socket);
        if (from == null || from.user == null || !from.speaking || from.channelId < 1) return;
        ByteString frame = new Buffer().writeInt(from.id).write(pcm).readByteString();
        for (Session session : sessions.values()) {
          if (session != from && session.user != null && session.channelId == from.channelId) session.socket.send(frame);
        }
      }
    }

    @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(code, reason); }

    @Override public void onClosed(WebSocket socket, int code, String reason) { gone(socket); }

    @Override public void onFailure(WebSocket socket, Throwable error, Response response) { gone(socket); }

    private void gone(WebSocket socket) {
      synchronized (RadioServerStandIn.this) {
        Session session = sessions.remove(socket);
        if (session != null && session.user != null) broadcast("{\"type\":\"user_remove\",\"session\":" + session.id + "}");
      }
    }
  }

  private void receive(Session session, JSONObject message) throws Exception {
    String type = message.optString("type");
    if (session.user == null) {
      JSONObject user = type.equals("auth") ? users.get(message.optString("token")) : null;
      if (user == null) { session.socket.close(4001, "Anmeldung ungültig"); return; }
      for (Session older : new ArrayList<>(sessions.values())) {
        if (older.user == user) { sessions.remove(older.socket); older.socket.close(4002, "Anderswo angemeldet"); }
      }
      session.user = user;
      session.socket.send(new JSONObject().put("type", "connected").put("session", session.id).toString());
      session.socket.send(new JSONObject().put("type", "permission_update").put("user", publicUser(user)).toString());
      for (int i = 0; i < channels.length(); i++) {
        session.socket.send(new JSONObject().put("type", "channel_update").put("channel", channels.get(i)).toString());
      }
      JSONArray list = new JSONArray();
      for (Session other : sessions.values()) if (other.user != null) list.put(other.describe());
      session.socket.send(new JSONObject().put("type", "user_snapshot").put("users", list).toString());
      return;
    }
    switch (type) {
      case "join_channel" -> {
        int channelId = message.getInt("channelId");
        boolean known = false;
        for (int i = 0; i < channels.length(); i++) known |= channels.getJSONObject(i).getInt("id") == channelId;
        if (!known) return;
        session.channelId = channelId;
        broadcast(new JSONObject().put("type", "user_update").put("user", new JSONObject()
            .put("session", session.id).put("channelId", channelId)));
      }
      case "text_message" -> {
        JSONObject out = new JSONObject().put("type", "text_message").put("id", "m" + nextMessage++)
            .put("channelId", session.channelId).put("actor", session.user.getString("name"))
            .put("text", message.optString("text")).put("ts", System.currentTimeMillis());
        for (Session other : sessions.values()) {
          if (other.user != null && other.channelId == session.channelId) other.socket.send(out.toString());
        }
      }
      case "self_mute" -> {
        session.speaking = !message.optBoolean("muted", true);
        broadcast(new JSONObject().put("type", "user_update").put("user", new JSONObject()
            .put("session", session.id).put("speaking", session.speaking)));
      }
      default -> { }
    }
  }
}
