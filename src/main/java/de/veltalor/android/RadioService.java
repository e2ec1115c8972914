/*
 * Runs a foreground service that keeps one authenticated WebSocket to a push-to-talk radio server,
 * mirrors its channel and user state from JSON text frames, plays incoming 16-bit mono 48 kHz PCM
 * frames and streams microphone frames while transmitting. Socket, HTTP and focus callbacks hand
 * their work to the main-thread handler, which owns the maps, status and scheduling. Separate
 * capture and playback threads coordinate with it through volatile flags. A UI attaches through
 * the static listener; while none is attached, selected events are buffered and notifications are
 * raised instead, and snapshot() replays the state. Lost connections are retried with capped
 * backoff, while close codes 4001 to 4003 end the session for good.
 */
package de.veltalor.android;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RadioService extends Service {
    /**
     * STOP is matched in onStartCommand and is also the action carried by the notification's stop
     * button.
     */
    static final String CONNECT="de.veltalor.CONNECT";
    static final String STOP="de.veltalor.STOP";
    /**
     * Every call passes exactly one non-null argument: a result on success, or a user-facing error
     * text. Early rejections arrive on the caller's thread; all later outcomes arrive on the main
     * thread.
     */
    interface StatusCompletion { void complete(JSONObject result,String error); }
    /**
     * The put overloads return this subclass so calls can be chained inside expressions, as in
     * json("type","x").put(...). Primitive values are boxed and routed through the Object
     * overload, which turns the checked JSONException (for example from a non-finite double) into
     * an unchecked IllegalArgumentException.
     */
    static final class Json extends JSONObject {
        @Override public Json put(String name,boolean value){return put(name,Boolean.valueOf(value));}
        @Override public Json put(String name,int value){return put(name,Integer.valueOf(value));}
        @Override public Json put(String name,long value){return put(name,Long.valueOf(value));}
        @Override public Json put(String name,double value){return put(name,Double.valueOf(value));}
        @Override public Json put(String name,Object value){
            try{super.put(name,value);return this;}catch(JSONException exception){throw new IllegalArgumentException(exception);}
        }
    }
    static Json json(String name,Object value){return new Json().put(name,value);}
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this service, so a
     * newer instance is never cleared by an older one.
     */
    static RadioService instance;

    /**
     * When non-null, emit forwards every message to it as JSON text, and alert notifications are
     * suppressed; when null, selected event types are queued in pending instead.
     */
    static Consumer<String> listener;

    private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * A read timeout of 0 disables the read timeout so an idle WebSocket is not dropped; the
     * 20-second ping keeps the link alive and detects dead connections.
     */
    private final OkHttpClient http=new OkHttpClient.Builder().connectTimeout(15,TimeUnit.SECONDS).readTimeout(0,TimeUnit.MILLISECONDS).pingInterval(20,TimeUnit.SECONDS).build();
    private final StatusHttpClient statusHttp=new StatusHttpClient(http,"https://radio.example/api/me/status");
    /**
     * Keyed by channel id and by user session. Insertion order is kept so snapshot() replays
     * entries in arrival order.
     */
    private final Map<Integer,JSONObject> channels=new LinkedHashMap<>();
    private final Map<Integer,JSONObject> users=new LinkedHashMap<>();
    /**
     * Holds at most 100 messages (enforced by emit) and is emptied by snapshot().
     */
    private final ArrayDeque<JSONObject> pending=new ArrayDeque<>();
    private final PcmQueue playback=new PcmQueue();

    /**
     * running, transmitting and focusPaused are volatile because the capture and playback threads
     * read them while the main thread changes them.
     */
    private volatile boolean running;
    private volatile boolean transmitting;
    private volatile boolean focusPaused;
    /**
     * Bearer token. A different token arriving in onStartCommand resets the whole connection.
     */
    private String token;
    private ConnectivityManager.NetworkCallback networkCallback;
    private volatile WebSocket socket;
    private String status="disconnected";
    private String currentGroup="Keine Rufgruppe";
    private String speaker="";
    /**
     * -1 until a connected message supplies this client's own session number.
     */
    private int mySession=-1;
    /**
     * -1 means no channel. Any positive value is rejoined automatically after a reconnect.
     */
    private int lastChannel=-1;
    /**
     * Backoff exponent. It grows with each loss and is reset by connected and by a new token.
     */
    private int retry;
    /**
     * Stops openSocket, the network callback and the profile poll. Set by closeSession and by
     * close codes 4001 to 4003; only a new token clears it.
     */
    private boolean blocked;
    /**
     * Focus is requested lazily when the first frame is played and given up after 1.8 s without
     * playback.
     */
    private boolean hasFocus;
    /**
     * Supplies unique fallback identifiers, so events without id, version or ts still count as
     * new.
     */
    private long attentionSequence;
    /**
     * The last connected, permission and status messages, cached so snapshot() can replay them.
     */
    private JSONObject connectedMessage;
    private JSONObject permissionMessage;
    private JSONObject statusMessage;
    private ForegroundAttention attention;
    private PowerManager.WakeLock wakeLock;

    /**
     * volatile so stopTransmit on the main thread can stop a recorder whose blocking read is
     * running on the capture thread.
     */
    private volatile AudioRecord recorder;
    private Thread captureThread;
    private Thread playbackThread;
    private AudioTrack track;
    private AudioManager audio;
    private AudioFocusRequest focus;
    /**
     * Kept as one Runnable so removeCallbacks(reconnect) can cancel a pending backoff before a new
     * one is scheduled.
     */
    private final Runnable reconnect=this::openSocket;
    /**
     * Posted for 120 s when transmission starts and removed when it stops, so it caps a single
     * transmission.
     */
    private final Runnable txTimeout=()->stopTransmit("Sendezeitbegrenzung erreicht");
    /**
     * Polls the profile every 60 s while running, holding a token and not blocked. A 401 or 403 is
     * treated as close code 4001 via lost, so it takes the same logout path. A successful reply
     * with a "user" field is cached and emitted as permission_update. Network failures and parse
     * errors are ignored.
     */
    private final Runnable profileCheck=new Runnable(){
        @Override public void run(){
            if(!running||token==null||blocked)return;
            http.newCall(new Request.Builder().url("https://radio.example/api/me").header("Authorization","Bearer "+token).build()).enqueue(new Callback(){
                @Override public void onFailure(Call call,IOException e){}
                // Runs on an OkHttp thread: the body is read here while the response is still
                // open, and all state changes are posted to the main thread.
                @Override public void onResponse(Call call,Response response){try(Response r=response){if(r.code()==401||r.code()==403){main.post(()->{if(socket!=null)lost(socket,4001);});return;}if(!r.isSuccessful()||r.body()==null)return;String body=r.body().string();main.post(()->{try{JSONObject me=new JSONObject(body);if(me.has("user")){permissionMessage=json("type","permission_update").put("user",me.get("user"));emit(permissionMessage);}}catch(JSONException ignored){}});}catch(IOException ignored){}}
            });
            // Reschedules itself before the reply arrives. The connected handler removes any
            // pending run first, so only one chain exists.
            main.postDelayed(this,60_000);
        }
    };

    @Override public void onCreate(){
        // running must be true before the playback thread starts, because its loop exits as soon
        // as the flag is false.
        super.onCreate();instance=this;running=true;attention=new ForegroundAttention(this);audio=(AudioManager)getSystemService(AUDIO_SERVICE);
        // The ongoing connection notification uses a low-importance channel; alerts for messages
        // and dispatch calls use a high-importance channel.
        var notifications=getSystemService(NotificationManager.class);notifications.createNotificationChannel(new NotificationChannel("radio","Funkverbindung",NotificationManager.IMPORTANCE_LOW));notifications.createNotificationChannel(new NotificationChannel("alerts","Lage, SDS und Sprechaufforderungen",NotificationManager.IMPORTANCE_HIGH));
        // Incoming speech gets its own high-importance channel with sound and vibration off, so
        // the alert is visual only.
        var incomingRadio=new NotificationChannel("incoming_radio","Eingehende Funksprüche",NotificationManager.IMPORTANCE_HIGH);incomingRadio.setSound(null,null);incomingRadio.enableVibration(false);notifications.createNotificationChannel(incomingRadio);
        wakeLock=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"VeltaLor:Radio");refreshWakeLock();
        // Any focus change recomputes focusPaused, so only a transient loss pauses; a full loss
        // brings no regain, so the next frame asks for focus again. A loss also ends transmission
        // and drops queued audio.
        focus=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener(change->{focusPaused=change==AudioManager.AUDIOFOCUS_LOSS||change==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;if(focusPaused){stopTransmit("Audio durch andere Anwendung unterbrochen");playback.clear();}if(change==AudioManager.AUDIOFOCUS_GAIN)focusPaused=false;if(change==AudioManager.AUDIOFOCUS_LOSS){hasFocus=false;focusPaused=false;}},main).build();
        // The network callback fires on a system thread, so it posts to main. When no socket
        // exists and the session is not blocked, it cancels any pending backoff and connects at
        // once.
        playbackThread=new Thread(this::playbackLoop,"VeltaLor-playback");playbackThread.start();networkCallback=new ConnectivityManager.NetworkCallback(){@Override public void onAvailable(Network network){main.post(()->{if(socket==null&&!blocked){main.removeCallbacks(reconnect);openSocket();}});}};getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
    }
    /**
     * Re-acquires a 10-minute timed wake lock every 5 minutes, so the lock never lapses while
     * running. It expires on its own within 10 minutes once refreshing stops.
     */
    private void refreshWakeLock(){if(!running)return;if(wakeLock.isHeld())wakeLock.release();wakeLock.acquire(10*60_000L);main.postDelayed(this::refreshWakeLock,5*60_000L);}
    @Override public int onStartCommand(Intent intent,int flags,int startId){
        // A null intent (a system restart) or the STOP action ends the session. Otherwise the
        // service goes foreground before any connecting.
        if(intent==null||STOP.equals(intent.getAction())){closeSession();return START_NOT_STICKY;}showForeground();String incoming=intent.getStringExtra("token");
        // For a new token, the old socket is detached before it is cancelled, so its late
        // callbacks fail the webSocket==socket checks and lost() ignores them. Cached state is
        // then cleared before the new connection opens.
        if(incoming!=null&&!incoming.equals(token)){token=incoming;blocked=false;retry=0;lastChannel=-1;stopTransmit("");if(socket!=null){WebSocket old=socket;socket=null;old.cancel();}clearState();openSocket();}
        else if(socket==null&&!blocked)openSocket();
        // Not sticky: after the process is killed the service is not recreated without a fresh
        // start intent.
        return START_NOT_STICKY;
    }
    void showForeground(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            // The microphone type is added only on R and later when RECORD_AUDIO is granted.
            // Otherwise only media playback is declared; below Q no type is passed at all.
            int type=Build.VERSION.SDK_INT>=Build.VERSION_CODES.R&&checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED?android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK|android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE:android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            startForeground(1,notification(),type);return;
        }
        startForeground(1,notification());
    }
    private Notification notification(){
        // Fixed request codes plus FLAG_UPDATE_CURRENT reuse the same two pending intents on every
        // rebuild.
        var open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        var stop=PendingIntent.getService(this,1,new Intent(this,RadioService.class).setAction(STOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        // Connected shows transmitting, then the current speaker, then ready, in that order of
        // priority. Connecting has its own text, and any other status shows as interrupted.
        String activity="connected".equals(status)?(transmitting?"Sie senden":speaker.isEmpty()?"Empfang bereit":speaker+" spricht"):("connecting".equals(status)?"Verbindung wird hergestellt …":"Verbindung unterbrochen");
        return new Notification.Builder(this,"radio").setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentTitle("VeltaLor · "+currentGroup).setContentText(activity).setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE).addAction(new Notification.Action.Builder(null,"Öffnen",open).build()).addAction(new Notification.Action.Builder(null,"Funk beenden",stop).build()).build();
    }
    /**
     * Reusing id 1 replaces the foreground notification in place.
     */
    private void updateNotification(){getSystemService(NotificationManager.class).notify(1,notification());}
    private void alert(String title,String text){showAlert(title,text,false);}
    private void showAlert(String title,String text,boolean incoming){
        // Does nothing while a UI listener is attached. Incoming-speech alerts use id 3 and vanish
        // after 10 s; all others use id 2. Each kind therefore replaces its previous alert. A
        // SecurityException from posting is swallowed so the caller continues.
        if(listener!=null)return;PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);var builder=new Notification.Builder(this,incoming?"incoming_radio":"alerts").setSmallIcon(android.R.drawable.ic_dialog_alert).setContentTitle(title).setContentText(text).setContentIntent(open).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).setCategory(incoming?Notification.CATEGORY_EVENT:Notification.CATEGORY_MESSAGE);if(incoming)builder.setTimeoutAfter(10_000);try{getSystemService(NotificationManager.class).notify(incoming?3:2,builder.build());}catch(SecurityException ignored){}
    }
    private void attentionAlert(JSONObject event,String title,String text){
        // The key joins type, circleId, actor and the first present of id, version or ts, falling
        // back to a counter. For example {"type":"dispatch_call","actor":"7","id":"42"} gives
        // "dispatch_call::7:42", because a missing circleId reads as an empty string.
        var identifier=event.has("id")?event.optString("id"):event.has("version")?event.optString("version"):event.has("ts")?event.optString("ts"):"event-"+(++attentionSequence);String attentionId=event.optString("type")+":"+event.optString("circleId")+":"+event.optString("actor")+":"+identifier;
        if(attention.newEvent(attentionId)&&listener==null){showAlert(title,text,false);attention.openIfAllowed();}
    }

    /**
     * Leaves status, token, lastChannel and pending untouched, so a reconnect can rejoin the
     * channel and queued events survive.
     */
    private void clearState(){channels.clear();users.clear();connectedMessage=null;permissionMessage=null;statusMessage=null;mySession=-1;speaker="";}
    private void openSocket(){
        // Guarantees a single live socket. It announces the connecting status to the UI before
        // dialling.
        if(!running||blocked||token==null||socket!=null)return;status="connecting";emit(json("type","native_connection").put("status",status));updateNotification();
        socket=http.newWebSocket(new Request.Builder().url("wss://radio.example/ws").build(),new WebSocketListener(){
            // The token travels in the first text frame rather than in the request itself.
            @Override public void onOpen(WebSocket webSocket,Response response){webSocket.send(json("type","auth").put("token",token).toString());}
            // Parsed on the main thread, and dropped if this socket was replaced in the meantime.
            @Override public void onMessage(WebSocket webSocket,String text){main.post(()->{if(webSocket==socket)receive(text);});}
            // Binary frames: 4-byte header followed by 16-bit PCM samples.
            @Override public void onMessage(WebSocket webSocket,ByteString data){if(webSocket==socket&&data.size()>4&&data.size()<=65536&&(data.size()-4)%2==0)playback.offer(Arrays.copyOfRange(data.toByteArray(),4,data.size()),SystemClock.elapsedRealtime());}
            // Answers the server's close so the handshake completes and onClosed follows.
            @Override public void onClosing(WebSocket webSocket,int code,String reason){webSocket.close(code,reason);}
            @Override public void onClosed(WebSocket webSocket,int code,String reason){main.post(()->lost(webSocket,code));}
            // A failure reports code 0, which is never terminal and always leads to a reconnect
            // attempt.
            @Override public void onFailure(WebSocket webSocket,Throwable throwable,Response response){main.post(()->lost(webSocket,0));}
        });
    }
    private void lost(WebSocket ws,int code){
        // Calls from a stale socket are ignored. Otherwise transmission stops, queued audio is
        // dropped and the UI learns of the disconnect.
        if(socket!=ws)return;socket=null;ws.cancel();stopTransmit("");playback.clear();connectedMessage=null;status="disconnected";emit(json("type","disconnected"));updateNotification();
        // Codes 4001 to 4003 are terminal: reconnects are blocked, the stored session is cleared
        // and the service stops itself. 4002 gets the signed-in-elsewhere message; the others get
        // the expired-or-locked message.
        if(code>=4001&&code<=4003){blocked=true;String message=code==4002?"Dieses Konto wurde auf einem anderen Gerät angemeldet. Bitte hier erneut anmelden.":"Anmeldung nicht mehr gültig oder Konto gesperrt. Bitte erneut anmelden.";emit(json("type","error").put("message",message));alert("Funkverbindung beendet",message);new SecureSession(this).clear();stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();return;}
        // The delay is 1000<<min(retry,4) ms, capped at 15000: losses give 1, 2, 4, 8 and then 15
        // s for every later attempt.
        if(running){main.removeCallbacks(reconnect);main.postDelayed(reconnect,Math.min(15000,1000L<<Math.min(retry++,4)));}
    }
    private void receive(String text){
        // Each parsed message, including unknown types, is emitted after the switch. If a required
        // field is missing, the JSONException skips the emit and the notification update for that
        // message.
        try{JSONObject message=new JSONObject(text);String type=message.optString("type");switch(type){
            case "state_reset"->clearState();
            // status must be set to connected before the rejoin, because sendControl only forwards
            // while connected.
            case "connected"->{connectedMessage=message;mySession=message.optInt("session",-1);status="connected";retry=0;if(lastChannel>0)sendControl(json("type","join_channel").put("channelId",lastChannel).toString());main.removeCallbacks(profileCheck);main.postDelayed(profileCheck,60_000);}
            case "permission_update"->permissionMessage=message;
            case "channel_update"->{JSONObject channel=message.getJSONObject("channel");channels.put(channel.getInt("id"),channel);}
            case "channel_remove"->channels.remove(message.optInt("channelId"));
            // A snapshot replaces the user map instead of merging into it.
            case "user_snapshot"->{users.clear();JSONArray list=message.optJSONArray("users");if(list!=null)for(int i=0;i<list.length();i++){JSONObject u=list.getJSONObject(i);users.put(u.getInt("session"),u);}}
            // Updates are merged key by key into the stored entry, so partial updates keep older
            // fields. wasSpeaking is read before the merge so the policy sees the transition. The
            // speaker name is cleared only when the update carries speaking:false.
            case "user_update"->{JSONObject u=message.getJSONObject("user");int session=u.getInt("session");JSONObject current=users.getOrDefault(session,new JSONObject());boolean wasSpeaking=current.optBoolean("speaking");Iterator<String>keys=u.keys();while(keys.hasNext()){String key=keys.next();current.put(key,u.get(key));}users.put(session,current);if(u.has("speaking")&&BackgroundAttentionPolicy.startsRemoteSpeech(session,mySession,current.optInt("channelId",-1),lastChannel,wasSpeaking,u.optBoolean("speaking"))&&listener==null&&attention.enabled()){showAlert("Funk in "+currentGroup,current.optString("displayName",current.optString("name","Teilnehmer"))+" spricht",true);attention.openIfAllowed();}if(u.optBoolean("speaking"))speaker=current.optString("displayName",current.optString("name","Teilnehmer"));else if(u.has("speaking"))speaker="";}
            case "user_remove"->users.remove(message.optInt("session"));
            // Direct messages marked direction "out" raise no alert. Title and text are chosen by
            // type.
            case "text_message","direct_message","circle_information_update"->{if(!type.equals("direct_message")||!"out".equals(message.optString("direction")))attentionAlert(message,type.equals("direct_message")?"Neue SDS":type.equals("circle_information_update")?"Neue Lageinformation":"Neue Gruppennachricht",type.equals("direct_message")?"Eine neue Direktnachricht liegt vor.":type.equals("circle_information_update")?"Die Lageinformation Ihrer aktuellen Kreisgruppe wurde aktualisiert.":"Eine neue Chatnachricht liegt vor.");}
            case "dispatch_call"->attentionAlert(message,"Sprechaufforderung","Die Leitstelle fordert Sie zum Sprechen auf.");
            case "status_update"->statusMessage=message;
            // After every message, lastChannel and the group name are recomputed from this
            // client's own user entry, if it carries a channelId.
            default->{}
        }JSONObject own=users.get(mySession);if(own!=null&&own.has("channelId")){lastChannel=own.optInt("channelId",lastChannel);JSONObject c=channels.get(lastChannel);if(c!=null)currentGroup=c.optString("name",currentGroup);}emit(message);updateNotification();}catch(JSONException ignored){}
    }
    /**
     * The listener is read once into a local variable. Without a listener, only the five event
     * types are queued, and the oldest is dropped once 100 are held.
     */
    private void emit(JSONObject message){Consumer<String>target=listener;if(target!=null)target.accept(message.toString());else if(Set.of("text_message","direct_message","dispatch_call","circle_information_update","error").contains(message.optString("type"))){while(pending.size()>=100)pending.removeFirst();pending.addLast(message);}}
    JSONArray snapshot(){
        // state_reset comes first so the receiver discards its old state before the replay.
        JSONArray messages=new JSONArray();messages.put(json("type","state_reset"));if(permissionMessage!=null)messages.put(permissionMessage);if(connectedMessage!=null)messages.put(connectedMessage);
        for(JSONObject c:channels.values())messages.put(json("type","channel_update").put("channel",c));
        // The connection status is added only when no connected message exists. Draining pending
        // means each queued event is delivered once.
        messages.put(json("type","user_snapshot").put("users",new JSONArray(users.values())));if(statusMessage!=null)messages.put(statusMessage);if(connectedMessage==null)messages.put(json("type","native_connection").put("status",status));while(!pending.isEmpty())messages.put(pending.removeFirst());return messages;
    }

    /**
     * self_mute is handled locally: muted true or absent stops, and false starts a transmission.
     * Only join_channel and text_message are forwarded, unchanged and only while connected;
     * anything else is dropped silently.
     */
    void sendControl(String jsonText){try{JSONObject msg=new JSONObject(jsonText);String type=msg.optString("type");if("self_mute".equals(type)){if(msg.optBoolean("muted",true))stopTransmit("");else startTransmit();return;}if(Set.of("join_channel","text_message").contains(type)&&socket!=null&&"connected".equals(status))socket.send(jsonText);}catch(JSONException ignored){}}

    void submitStatus(JSONObject payload,StatusCompletion completion){
        // The code must be exactly one digit; a null payload gives an empty code and is rejected
        // before it is read. The token is captured so a reply that arrives after a token change is
        // refused.
        if(token==null||blocked||!running){completion.complete(null,"Keine aktive Anmeldung für den Statusversand.");return;}String code=payload==null?"":payload.optString("code","");if(!code.matches("[0-9]")){completion.complete(null,"Ungültiger Statuscode.");return;}String boundToken=token;Json body=json("code",code);if(payload.optJSONObject("location")!=null)body.put("location",payload.optJSONObject("location"));if(payload.optString("restoreCode","").matches("[0-9]"))body.put("restoreCode",payload.optString("restoreCode"));statusHttp.submit(boundToken,body.toString(),(status,text,transportError)->main.post(()->{
            // Success requires a 2xx status, ok:true and a status.code equal to the sent code. For
            // example, sending "3" and receiving {"ok":true,"status":{"code":"3"}} succeeds, and
            // the status is emitted as status_current.
            if(!running||!boundToken.equals(token)){completion.complete(null,"Anmeldung hat sich während des Statusversands geändert.");return;}if(transportError!=null){completion.complete(null,transportError);return;}try{JSONObject result=new JSONObject(text);if(status<200||status>=300){completion.complete(null,result.optString("error","Status abgelehnt (HTTP "+status+")."));return;}JSONObject current=result.optJSONObject("status");if(!result.optBoolean("ok")||current==null||!code.equals(current.optString("code"))){completion.complete(null,"Serverantwort enthält keine Bestätigung für Status "+code+".");return;}receive(json("type","status_current").put("status",current).toString());completion.complete(result,null);}catch(JSONException error){completion.complete(null,"Ungültige Serverantwort beim Statusversand (HTTP "+status+").");}
        }));
    }

    private void startTransmit(){
        // Refuses to start while already transmitting, while a capture thread still exists,
        // without a connected socket, or while focus is paused.
        if(transmitting||captureThread!=null||socket==null||!"connected".equals(status)||focusPaused)return;
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){emit(json("type","error").put("message","Bitte Mikrofon in den App-Berechtigungen erlauben."));return;}
        // Stays silent when another session on the same channel is speaking.
        boolean busy=users.values().stream().anyMatch(u->u.optInt("session")!=mySession&&u.optInt("channelId",-1)==lastChannel&&u.optBoolean("speaking"));if(busy)return;
        // The thread is bound to the current socket, so capture ends once that socket is replaced.
        transmitting=true;updateNotification();main.removeCallbacks(txTimeout);main.postDelayed(txTimeout,120_000);WebSocket target=socket;captureThread=new Thread(()->capture(target),"VeltaLor-microphone");captureThread.start();
    }
    private void capture(WebSocket target){
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        AudioRecord activeRecorder=null;AcousticEchoCanceler localEchoCanceler=null;NoiseSuppressor activeNoiseSuppressor=null;try{if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)return;
            // Uses 48 kHz mono 16-bit input with a buffer of at least 7680 bytes (80 ms).
            int minimum=AudioRecord.getMinBufferSize(48000,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);activeRecorder=new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,48000,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,Math.max(7680,minimum));
            if(activeRecorder.getState()!=AudioRecord.STATE_INITIALIZED)throw new IllegalStateException("Mikrofon nicht verfügbar");recorder=activeRecorder;if(AcousticEchoCanceler.isAvailable()){localEchoCanceler=AcousticEchoCanceler.create(activeRecorder.getAudioSessionId());if(localEchoCanceler!=null)localEchoCanceler.setEnabled(true);}
            if(NoiseSuppressor.isAvailable()){activeNoiseSuppressor=NoiseSuppressor.create(activeRecorder.getAudioSessionId());if(activeNoiseSuppressor!=null)activeNoiseSuppressor.setEnabled(true);}
            // Announces unmute before recording starts. Each frame of 1920 bytes (20 ms) is filled
            // completely by blocking reads before it is processed.
            if(transmitting&&socket==target){target.send(json("type","self_mute").put("muted",false).toString());activeRecorder.startRecording();byte[]frame=new byte[1920];SpeechLeveler speechLeveler=new SpeechLeveler(new MicrophoneSettings(this).gainPercent());while(running&&transmitting&&socket==target){int read=0;while(read<frame.length&&transmitting){int value=activeRecorder.read(frame,read,frame.length-read,AudioRecord.READ_BLOCKING);if(value<0)throw new IllegalStateException("Mikrofonaufnahme unterbrochen");read+=value;}
                // More than 38400 queued bytes (400 ms of audio) cancels the socket, which leads
                // to lost() and a reconnect. A partial frame is never sent, and a failed send ends
                // the loop.
                if(!transmitting)break;if(target.queueSize()>38400){main.post(()->emit(json("type","error").put("message","Mobilfunkverbindung zu langsam. Bitte erneut senden.")));target.cancel();break;}if(read==frame.length){speechLeveler.process(frame);if(!target.send(ByteString.of(frame)))break;}}
            }
        }catch(Exception error){main.post(()->emit(json("type","error").put("message","Mikrofonaufnahme fehlgeschlagen. Bitte Berechtigungen und Audiogerät prüfen.")));}
        finally{if(activeRecorder!=null){try{activeRecorder.stop();}catch(IllegalStateException ignored){}activeRecorder.release();}if(localEchoCanceler!=null)localEchoCanceler.release();if(activeNoiseSuppressor!=null)activeNoiseSuppressor.release();if(socket==target)target.send(json("type","self_mute").put("muted",true).toString());main.post(()->{recorder=null;transmitting=false;captureThread=null;main.removeCallbacks(txTimeout);updateNotification();});}
    }
    /**
     * Clearing the flag ends the capture loop at its next check, and stopping the recorder ends a
     * blocking read; the real cleanup happens in capture's finally block. An empty reason emits no
     * message.
     */
    void stopTransmit(String reason){transmitting=false;main.removeCallbacks(txTimeout);AudioRecord activeRecorder=recorder;if(activeRecorder!=null)try{activeRecorder.stop();}catch(IllegalStateException ignored){}if(!reason.isEmpty())emit(json("type","error").put("message",reason));}
    private void playbackLoop(){
        // Frames that arrive while focus is paused or refused are dropped, not held back. After
        // 1.8 s without playback, focus is given up. The 5 ms sleep is also where the interrupt
        // from onDestroy ends the loop.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);try{int min=AudioTrack.getMinBufferSize(48000,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT);track=new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setAudioFormat(new AudioFormat.Builder().setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()).setBufferSizeInBytes(Math.max(min,7680)).setTransferMode(AudioTrack.MODE_STREAM).build();track.play();long lastPlaybackElapsedMs=0;while(running){var frame=playback.poll(SystemClock.elapsedRealtime());if(frame!=null){if(focusPaused)continue;if(!hasFocus)hasFocus=audio.requestAudioFocus(focus)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED;if(!hasFocus)continue;lastPlaybackElapsedMs=SystemClock.elapsedRealtime();int written=0;while(written<frame.length&&running){int result=track.write(frame,written,frame.length-written,AudioTrack.WRITE_BLOCKING);if(result<=0)break;written+=result;}}else{if(hasFocus&&SystemClock.elapsedRealtime()-lastPlaybackElapsedMs>1800){audio.abandonAudioFocusRequest(focus);hasFocus=false;}try{Thread.sleep(5);}catch(InterruptedException interrupted){break;}}}}catch(Exception error){main.post(()->emit(json("type","error").put("message","Audiowiedergabe konnte nicht gestartet werden.")));}
        finally{if(track!=null){try{track.stop();}catch(IllegalStateException ignored){}track.release();track=null;}}
    }
    /**
     * Setting blocked stops reconnects; the open socket is closed later in onDestroy.
     */
    void closeSession(){blocked=true;status="disconnected";emit(json("type","disconnected"));new SecureSession(this).clear();stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();}
    @Override public void onDestroy(){
        // running is cleared first so both threads and the wake-lock refresh stop. The socket is
        // detached before the close with code 1000, so lost() ignores the callbacks it triggers.
        running=false;transmitting=false;main.removeCallbacksAndMessages(null);AudioRecord activeRecorder=recorder;if(activeRecorder!=null)try{activeRecorder.stop();}catch(IllegalStateException ignored){}WebSocket current=socket;socket=null;if(current!=null)current.close(1000,"Funk beendet");if(playbackThread!=null)playbackThread.interrupt();playback.clear();if(focus!=null)audio.abandonAudioFocusRequest(focus);if(wakeLock!=null&&wakeLock.isHeld())wakeLock.release();if(networkCallback!=null)getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);http.dispatcher().executorService().shutdown();http.connectionPool().evictAll();if(instance==this)instance=null;super.onDestroy();
    }
    /**
     * Not bindable; other code reaches the service through the static instance and listener.
     */
    @Override public IBinder onBind(Intent intent){return null;}
}
