/*
 * Exercises a connected radio session end to end. setUp starts the server of RadioServerStandIn
 * and builds a Phone, and each test connects that Phone with a token through the page bridge. The
 * tests then check events, bridge replies, the foreground notification and audio. Tests that need
 * a second user open their own websocket through otherUserInChannel, which authenticates it and
 * waits until it is in channel 1. microphone() must run before connect, so that recording is
 * granted when talking starts. tearDown cancels that socket, destroys the service while
 * RadioService.instance is set and calls Phone.closeAll.
 */
package de.veltalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import de.veltalor.android.stubs.RadioServerStandIn;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class RadioSessionTest {
  /**
   * Payload for the bridge action send: its message field holds the join_channel request for
   * channel 1 as a JSON string, hence the double escaping.
   */
  private static final String JOIN = "{\"message\":\"{\\\"type\\\":\\\"join_channel\\\",\\\"channelId\\\":1}\"}";
  private Phone phone;
  private ServiceController<RadioService> service;
  private WebSocket other;
  /**
   * Each text frame the second client receives lands here in order. otherUserInChannel drains the
   * frames up to its join, so later lookups only see what came after.
   */
  private final BlockingQueue<String> otherTexts = new LinkedBlockingQueue<>();
  /**
   * Only the sizes of binary frames are summed, which is enough to count audio frames without
   * keeping them.
   */
  private final AtomicLong otherBytes = new AtomicLong();

  @Before public void setUp() throws Exception {
    RadioServerStandIn.start();
    phone = new Phone();
  }

  @After public void tearDown() {
    if (other != null) other.cancel();
    // service stays null in tests that never connect, and destroy runs only while
    // RadioService.instance is set.
    if (RadioService.instance != null) service.destroy();
    Phone.closeAll();
  }

  /** A granted microphone that delivers 48 kHz 16-bit samples no faster than real time. */
  private void microphone() {
    shadowOf(phone.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        java.util.Arrays.fill(data, offset, offset + size, (byte) 1);
        // At 48 kHz with 2 bytes a sample the source yields 96 bytes a millisecond. A 1920-byte
        // read therefore sleeps 20 ms, and integer division lets reads under 96 bytes return at
        // once.
        try { Thread.sleep(size / 96); } catch (InterruptedException ignored) { }
        return size;
      }
    });
  }

  /** Ben's own client on the stand-in, in channel 1. */
  private void otherUserInChannel() throws Exception {
    other = new OkHttpClient().newWebSocket(new Request.Builder().url("wss://radio.example/ws").build(),
        new WebSocketListener() {
          @Override public void onMessage(WebSocket socket, String text) { otherTexts.add(text); }
          @Override public void onMessage(WebSocket socket, ByteString bytes) { otherBytes.addAndGet(bytes.size()); }
        });
    // Authentication goes first; the join that follows is only confirmed by the loop below.
    other.send("{\"type\":\"auth\",\"token\":\"ben-token-0123456789\"}");
    other.send("{\"type\":\"join_channel\",\"channelId\":1}");
    // Each poll waits up to 10 s for the next text. The first user_update naming channel 1 ends
    // the wait, and a silent gap of 10 s ends the loop and fails.
    for (String text; (text = otherTexts.poll(10, TimeUnit.SECONDS)) != null; )
      if (text.contains("\"channelId\":1") && text.contains("user_update")) return;
    throw new AssertionError("other user did not join");
  }

  @Test public void connectDeliversServerStateAsEventsAndSnapshot() throws Exception {
    service = phone.connect("anna-token-0123456789");
    assertTrue(Phone.find("connected", null).getInt("session") > 0);
    assertEquals(2, Phone.count("channel_update"));
    assertEquals("Anna Berger", Phone.find("permission_update", null).getJSONObject("user").getString("displayName"));
    // The snapshot returns the state as a list whose first entry must be state_reset, followed by
    // channel and user entries.
    JSONArray snapshot = phone.request("snapshot", "{}").getJSONArray("result");
    assertEquals("state_reset", snapshot.getJSONObject(0).getString("type"));
    assertTrue(snapshot.toString().contains("Rufgruppe Süd"));
    assertTrue(snapshot.toString().contains("\"type\":\"user_snapshot\""));
    assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
    Notification foreground = shadowOf(phone.activity.getSystemService(NotificationManager.class)).getNotification(1);
    assertEquals("Empfang bereit", foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test public void joinChannelMovesTheUser() throws Exception {
    service = phone.connect("anna-token-0123456789");
    phone.request("send", JOIN);
    Phone.waitFor(() -> Phone.find("user_update", null) != null);
    // The first user_update is the user's own move, and the foreground title switches to the new
    // channel's name.
    assertEquals(1, Phone.find("user_update", null).getJSONObject("user").getInt("channelId"));
    Notification current = shadowOf(phone.activity.getSystemService(NotificationManager.class)).getNotification(1);
    assertEquals("VeltaLor · Rufgruppe Nord", current.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
  }

  @Test public void statusIsConfirmedOrRefused() throws Exception {
    service = phone.connect("anna-token-0123456789");
    // A valid code is echoed in result.status and also arrives as a status_current event. Code x
    // is refused with an error text in place of a result.
    JSONObject confirmed = phone.request("setStatus", "{\"body\":{\"code\":\"3\",\"location\":{\"latitude\":52.5}}}");
    assertEquals("3", confirmed.getJSONObject("result").getJSONObject("status").getString("code"));
    assertEquals("3", Phone.find("status_current", null).getJSONObject("status").getString("code"));
    assertEquals("Ungültiger Statuscode.", phone.request("setStatus", "{\"body\":{\"code\":\"x\"}}").getString("error"));
  }

  @Test public void talkSendsMicrophoneFramesToTheChannelUntilReleased() throws Exception {
    microphone();
    service = phone.connect("anna-token-0123456789");
    phone.request("send", JOIN);
    otherUserInChannel();
    // Refused while Ben speaks in the channel.
    other.send("{\"type\":\"self_mute\",\"muted\":false}");
    // The third user_update comes from the other client's unmute. Waiting for it makes sure the
    // app sees the channel as busy before the first press.
    Phone.waitFor(() -> Phone.count("user_update") == 3);
    phone.request("ptt", "{\"active\":true}");
    other.send("{\"type\":\"self_mute\",\"muted\":true}");
    Phone.waitFor(() -> Phone.count("user_update") == 4);
    // The press made while the other client spoke sent nothing. It also did not resume by itself
    // once that client muted again, which is the fourth user_update.
    assertEquals(0, otherBytes.get());
    phone.request("ptt", "{\"active\":true}");
    // The second press is granted. At least five frames must arrive, and the remainder check
    // proves that only whole 1924-byte frames were sent.
    Phone.waitFor(() -> otherBytes.get() >= 5 * 1924);
    assertEquals(0, otherBytes.get() % 1924);
    phone.request("ptt", "{\"active\":false}");
    // After release the other client must receive speaking false. 200 ms later the byte count must
    // not have moved, so capture stopped as well.
    Phone.waitFor(() -> otherTexts.stream().anyMatch(text -> text.contains("\"speaking\":false")));
    long after = otherBytes.get();
    Thread.sleep(200);
    assertEquals(after, otherBytes.get());
  }

  @Test public void transmissionEndsAfter120Seconds() throws Exception {
    microphone();
    service = phone.connect("anna-token-0123456789");
    phone.request("ptt", "{\"active\":true}");
    // The clock is only moved once the notification says the phone is sending, so the 120 s
    // advance starts from a running transmission.
    Phone.waitFor(() -> shadowOf(phone.activity.getSystemService(NotificationManager.class)).getNotification(1)
        .extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals("Sie senden"));
    // Phone.advance moves the clock 120 s at once. The limit must raise an error event, and the
    // notification must fall back to ready.
    Phone.advance(120_000);
    assertEquals("Sendezeitbegrenzung erreicht", Phone.find("error", null).getString("message"));
    Phone.waitFor(() -> shadowOf(phone.activity.getSystemService(NotificationManager.class)).getNotification(1)
        .extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals("Empfang bereit"));
  }

  @Test public void notificationStopActionEndsTheSession() throws Exception {
    service = phone.connect("anna-token-0123456789");
    Notification foreground = shadowOf(phone.activity.getSystemService(NotificationManager.class)).getNotification(1);
    // actions[1] is the stop button. Sending its PendingIntent only records a service start, so
    // the test hands that intent to the controller itself with start id 2.
    assertEquals("Funk beenden", foreground.actions[1].title.toString());
    foreground.actions[1].actionIntent.send();
    Intent stop = shadowOf(phone.activity.getApplication()).getNextStartedService();
    service.withIntent(stop).startCommand(0, 2);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertEquals("disconnected", Phone.find("disconnected", null).getString("type"));
  }

  @Test public void listenPlaysFramesFromAnotherSpeaker() throws Exception {
    AtomicLong played = new AtomicLong();
    // The listener sums the bytes each AudioTrack writes, so played counts what reached the
    // speaker.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
    service = phone.connect("anna-token-0123456789");
    phone.request("send", JOIN);
    otherUserInChannel();
    other.send("{\"type\":\"self_mute\",\"muted\":false}");
    // Five 1920-byte binary frames from the unmuted other client must all be played.
    for (int i = 0; i < 5; i++) other.send(ByteString.of(new byte[1920]));
    Phone.waitFor(() -> played.get() >= 5 * 1920);
    // Another app takes the focus for good; the next speech asks for it again.
    shadowOf(phone.activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest()
        .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    // Read after the focus loss, so that only frames played for the following speech count.
    long before = played.get();
    for (int i = 0; i < 5; i++) other.send(ByteString.of(new byte[1920]));
    Phone.waitFor(() -> played.get() >= before + 5 * 1920);
  }

  @Test public void revokedTokenEndsTheLogin() throws Exception {
    service = phone.connect("carla-token-0123456789");
    RadioServerStandIn.start().desk("revoke carla-token-0123456789");
    // Revoking alone shows nothing yet; moving the clock 60 s lets timed work in the app meet the
    // revoked token. After that the service stops itself, reports the login error and drops the
    // token from secure_session.
    Phone.advance(60_000);
    Phone.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    assertTrue(Phone.find("error", null).getString("message").startsWith("Anmeldung nicht mehr gültig"));
    assertFalse(phone.activity.getSharedPreferences("secure_session", Context.MODE_PRIVATE).contains("token"));
  }

  @Test public void droppedConnectionReconnects() throws Exception {
    service = phone.connect("anna-token-0123456789");
    // The server closes the socket with code 1001. Exactly one disconnected event must follow, and
    // 1 s on the clock must then bring a second connected event.
    RadioServerStandIn.start().desk("close 1001");
    Phone.waitFor(() -> Phone.count("disconnected") == 1);
    Phone.advance(1_000);
    Phone.waitFor(() -> Phone.count("connected") == 2);
  }

  @Test public void dispatchCallInTheBackgroundNotifiesAndBringsTheAppBack() throws Exception {
    // The overlay permission and the page setting are both in place before connect. Pausing and
    // stopping the activity puts the app in the background before the dispatcher's call arrives.
    ShadowSettings.setCanDrawOverlays(true);
    phone.request("foregroundAttentionSave", "{\"enabled\":true}");
    service = phone.connect("anna-token-0123456789");
    phone.controller.pause().stop();
    RadioServerStandIn.start().desk("{\"type\":\"dispatch_call\",\"id\":\"call-1\"}");
    NotificationManager notifications = phone.activity.getSystemService(NotificationManager.class);
    // Id 2 is the call notification, apart from the foreground notification 1, and MainActivity
    // must be started again to bring the app forward.
    Phone.waitFor(() -> shadowOf(notifications).getNotification(2) != null);
    assertEquals("Sprechaufforderung", shadowOf(notifications).getNotification(2).extras
        .getCharSequence(Notification.EXTRA_TITLE).toString());
    Intent front = shadowOf(phone.activity.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
  }
}
