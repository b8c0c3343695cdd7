/*
 * Hosts an in-game phone page in a WebView layered over the owning activity, and bridges it to
 * three things: a relay WebSocket, the game's slash-command channel, and native code for radar,
 * camera and hand pose. Game packets enter through receive(). "bind" sets the account and photo
 * folder, and "grant" supplies the line grant that connect() needs to open the socket. Other ops
 * reach the page through event(), which buffers them until the page has loaded. The page calls
 * back through Controls, whose methods mostly repost to the main looper and compare their captured
 * generation with epoch. reset() increments epoch, so every callback, page request and socket from
 * the previous account becomes stale and is ignored.
 */
package com.zalrolio.online;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrolio.launcher.util.CitySecureData;
import com.zalrolio.launcher.util.CityUpdateLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/* Celular do jogo num WebView sobre a Activity; toques fora do retângulo do celular
 * seguem para o jogo. */
final class SpcPhoneBridge {
    /**
     * Base of the page URL. onPageFinished accepts only ORIGIN + "/index", and microphone requests
     * are granted only when their origin, with any trailing slash stripped, equals this value.
     */
    private static final String ORIGIN = "https://phone.spc.invalid";
    /**
     * shouldInterceptRequest serves content only for this host; a request for any other host falls
     * through to the empty 404 response.
     */
    private static final String HOST = "phone.spc.invalid";
    /**
     * remote() prefixes every relay path with this value. The authenticated interceptor separately
     * rejects any host other than phone-relay.example on port 443 over https, so this value and
     * that check must agree.
     */
    private static final String endpoint = "https://phone-relay.example";
    /**
     * Redirects are not followed, so a 3xx response comes back as is. OkHttp sends a WebSocket
     * ping every 22 seconds.
     */
    private static final OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
            .pingInterval(22L, TimeUnit.SECONDS).build();
    private final SAMP owner;
    private final RectF phoneBounds = new RectF();
    /**
     * Sends a slash command to the game and returns whether it was accepted. syncHand records a
     * mode only on true, requestGrant reports the "grant" state on false, and bank answers the
     * page with status 9 on false.
     */
    private final Function<String,Boolean> command;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Static single-thread executor, so JPEG saves, album listings and erases run off the main
     * thread one at a time, in submission order.
     */
    private static final ExecutorService photos = Executors.newSingleThreadExecutor();
    /**
     * Events produced before the page finishes loading. event() caps this list at 120 and
     * onPageFinished flushes it in order.
     */
    private final ArrayList<JSONObject> pending = new ArrayList<>();
    private final SpcMediaPlayer media;
    private WebView web;
    private boolean loaded;
    /**
     * connected means a call is in progress, and online is set only by the relay's "online"
     * message. socket is non-null from the start of an attempt until lostSocket or reset, so at
     * most one attempt exists at a time.
     */
    private volatile boolean connected;
    private volatile boolean online;
    private volatile WebSocket socket;
    /**
     * Current line grant, sent as the X-SPC-Line header. An empty string means no grant is held,
     * and the interceptor refuses any request whose header differs from this value.
     */
    private volatile String lineGrant = "";
    private static final String REALM = "main";
    private volatile boolean recording;
    private PermissionRequest mic;
    private boolean boxNear;
    private boolean boxPaired;
    private boolean routePending;
    /**
     * Bound account, 0 after reset. bind ignores values below 1000, and most page and media
     * operations require id >= 1000.
     */
    private volatile int id;
    private File folder;
    private JSONObject identity;
    private JSONObject availability;
    private volatile boolean visible;
    private boolean cameraMode;
    private ImageView preview;
    private SurfaceView source;
    private Bitmap frontBuffer;
    private Bitmap backBuffer;
    /**
     * True while a preview PixelCopy is in flight, so previewFrame never starts a second copy.
     */
    private boolean copying;
    private boolean shooting;
    /**
     * serial numbers each shot. exposure holds the serial of the shot in progress and is 0 when
     * none is, so stale timeouts and copy callbacks compare against it.
     */
    private int serial;
    private int exposure;
    /**
     * Incremented on every camera toggle; a preview copy that completes under an older session is
     * discarded.
     */
    private int lensSession;
    /**
     * Resends "/spclens 1" every 10 s while the camera is open and the phone visible. It stops
     * rescheduling itself once either condition is false, and camera() also removes it.
     */
    private final Runnable keepGrip = new Runnable() {
        @Override public void run() {
            if (cameraMode && visible) {
                command.apply("/spclens 1");
                ui.postDelayed(this, 10000);
            }
        }
    };
    private final Runnable live = this::previewFrame;
    private float zoom = 1f;
    /**
     * Generation counter compared by every deferred callback, page request and Controls call. Only
     * reset() changes it.
     */
    private volatile int epoch;
    /**
     * Consecutive failed connection attempts. It sets the backoff in lostSocket and returns to 0
     * on "online", reset or a manual retry.
     */
    private int failures;
    private Runnable retry;
    private Runnable watchdog;
    /**
     * When true, the interceptor asks for a fresh token on the next socket handshake only, then
     * clears the flag.
     */
    private volatile boolean refreshAuth;
    /**
     * elapsedRealtime before which requestGrant won't send "/spcphoneready" again; each send
     * pushes it 3.5 s ahead.
     */
    private long nextRequest;
    private int statusCode;
    /**
     * Last line state reported to the page. "starting" means no attempt has been made yet since
     * bind or reset.
     */
    private String lineState = "starting";
    /**
     * Last hand mode the game accepted. syncHand compares against it to avoid resending an
     * unchanged mode.
     */
    private int handMode;
    private TextView banner;
    private Runnable dismiss;
    private boolean voiceRouting;
    private int oldMode = AudioManager.MODE_NORMAL;
    private boolean oldSpeaker;
    private static final int DIR_OFF=0, DIR_READY=1, DIR_CALL=2, DIR_CAMERA=3;
    /**
     * Picks the mode by precedence: hidden, then camera, then call, then ready. For example,
     * visible with no camera and connected true gives DIR_CALL, sending "/spchand 2". handMode
     * changes only when the command is accepted, so a rejected send is tried again on the next
     * call. While visible outside camera mode, refreshHand forces a resend every 7 s; removing it
     * first keeps only one pending.
     */
    private void syncHand(boolean force){
     ui.removeCallbacks(refreshHand);
     int m=!visible?DIR_OFF:cameraMode?DIR_CAMERA:connected?DIR_CALL:DIR_READY;
     if((m!=handMode||force)&&command.apply("/spchand "+m)) handMode=m;
     if(visible&&!cameraMode) ui.postDelayed(refreshHand,7000);
    }
    private final Runnable refreshHand=()->syncHand(true);
    /**
     * Forwards media player events to the page's spcMediaEvent, but only once the page is loaded
     * and an account is bound. Unlike event(), anything earlier is dropped rather than queued.
     */
    private void mediaEvent(JSONObject e){
     if(loaded&&web!=null&&id>=1000) web.evaluateJavascript("spcMediaEvent("+e.toString()+")",null);
    }

    /**
     * Builds {"op": op} plus alternating key/value pairs from f, whose keys must be Strings. With
     * org.json a null value removes its key. An odd trailing key is dropped, because the
     * out-of-range read is caught. For example, packet("end") gives {"op":"end"}.
     */
    private static JSONObject packet(String op,Object... f){
     JSONObject j=new JSONObject();
     try{
      j.put("op",op);
      for(int i=0;i<f.length;i+=2) j.put((String)f[i],f[i+1]);
     }catch(Exception ignored){}
     return j;
    }

    SpcPhoneBridge(SAMP owner,Function<String,Boolean> command){
     this.owner=owner;
     this.command=command;
     // The media player gets mediaEvent as its event sink and shares the game command function.
     media=new SpcMediaPlayer(owner,this::mediaEvent,command);
    }

    boolean active(){return visible;}

    void receive(JSONObject p){
     if("media".equals(p.optString("op"))){media.remote(p);return;}
     if("route".equals(p.optString("op"))){
      // Route updates for another account, or arriving before bind, are ignored. "paired" counts
      // only when "near" is also 1.
      if(id<1000||id!=p.optInt("id")) return;
      boolean near=p.optInt("near")==1,paired=near&&p.optInt("paired")==1;
      media.route(paired,p.optInt("gain",100));
      // The page hears about a route only when it changed or when mediaRoute is waiting for an
      // answer. A repeated near=1, paired=0 with nothing pending stays silent.
      if(routePending||near!=boxNear||paired!=boxPaired) mediaEvent(p);
      boxNear=near;boxPaired=paired;routePending=false;return;
     }
     if("bank".equals(p.optString("op"))){
      if(id>=1000&&p.optInt("id")==id) event(p);
      return;
     }
     if("reset".equals(p.optString("op"))){reset();return;}
     if("weather".equals(p.optString("op"))){
      // Storing the weather in identity lets a page that loads later start with the current value.
      if(identity!=null)try{identity.put("weather",p.optInt("weather"));}catch(Exception ignored){}
      event(p);
      return;
     }
     if("lineStatus".equals(p.optString("op"))){
      // Ignored once online. Otherwise the grant is dropped, and the retry 10 s later asks for a
      // new one.
      if(id<=0||id!=p.optInt("id")||online) return;
      lineGrant="";
      boolean provision="provision".equals(p.optString("status"));
      // A "provision" status passes its detail as the code; any other status is reported as "sign"
      // with code 0.
      state(provision?"provision":"sign",provision?p.optInt("detail"):0);
      scheduleRetry(10000);
      return;
     }
     if("grant".equals(p.optString("op"))){
      String grant=p.optString("grant");
      // A grant tem de ser desta conta e deste realm.
      if(id<=0||p.optInt("id")!=id||!grant.startsWith(REALM+"."+id+".")||
         !grant.matches("(dev|main)[.][0-9]{4,10}[.][0-9]{10}[.][a-fA-F0-9]{64}")) return;
      // An accepted grant cancels any pending retry. With no socket, a connection starts. If the
      // link is online, the grant is sent as "renew", and a failed send ends that socket with
      // reason "network". While a handshake is still pending nothing happens here; onFailure later
      // sees the new grant and reconnects with it.
      lineGrant=grant;
      if(retry!=null){ui.removeCallbacks(retry);retry=null;}
      if(socket==null) connect(); else if(online&&!socket.send(packet("renew","grant",grant).toString())){
       WebSocket closing=socket;lostSocket(closing,epoch,0,"network");closing.cancel();
      }
      return;
     }
     if("bind".equals(p.optString("op"))){
      int account=p.optInt("id");
      if(account<1000) return;
      // Switching accounts resets everything first, including the epoch increment, so the old page
      // and socket are discarded. Re-binding the same id keeps the connection and only refreshes
      // identity.
      if(id!=account){
       reset();
       id=account;
       folder=new File(owner.getFilesDir(),"spc-phone/"+id);
      }
      identity=packet("identity","id",id,"name",p.optString("name"),"weather",p.optInt("weather",-1),
       "points",p.optJSONArray("points"),"dev",false);
      // The first connection attempt is scheduled 5.5 s after bind, and only when no socket, grant
      // or retry already exists.
      if(!online&&socket==null&&lineGrant.isEmpty()&&retry==null) scheduleRetry(5500);
      if(p.optInt("open")==1) show();
     }
    }

    /**
     * Records the state for later and pushes it to the page if loaded. When the page is not
     * loaded, onPageFinished sends the recorded value instead.
     */
    private void state(String state,int code){
     lineState=state;
     statusCode=code;
     if(loaded) event(packet("lineState","state",state,"code",code));
    }

    /**
     * Keeps a single pending retry tied to the current epoch. When it fires, it acts only if the
     * same generation is still bound, offline and without a socket. It connects when a grant is
     * held and otherwise asks for one.
     */
    private void scheduleRetry(long delay){
     if(retry!=null)ui.removeCallbacks(retry);
     int generation=epoch;
     retry=()->{
      retry=null;
      if(generation==epoch&&id>=1000&&!online&&socket==null){
       if(!lineGrant.isEmpty()) connect();
       else{
        // The first grant request moves the state from "starting" to "grant", so the page can show
        // that it is waiting.
        if("starting".equals(lineState)) state("grant",0);
        requestGrant();
       }
      }
     };
     ui.postDelayed(retry,delay);
    }

    /**
     * The command is sent at most once per 3.5 s, but the 15 s retry is always re-armed, so
     * requests repeat until a grant or socket appears. For example, a call at t=0 sends and sets
     * nextRequest=3500; a call at t=2000 skips the send but still reschedules.
     */
    private void requestGrant(){
     if(id<1000||online||socket!=null) return;
     long now=android.os.SystemClock.elapsedRealtime();
     if(now>=nextRequest){
      nextRequest=now+3500;
      // Pede ao servidor do jogo uma nova grant.
      if(!command.apply("/spcphoneready")) state("grant",0);
     }
     scheduleRetry(15000);
    }

    private void lostSocket(WebSocket closed,int generation,int code,String reason){
     // Only the current socket of the current generation may tear down state. A late callback from
     // a replaced or cancelled socket returns here.
     if(generation!=epoch||socket!=closed) return;
     if(watchdog!=null)ui.removeCallbacks(watchdog);
     socket=null;
     online=false;
     availability=null;
     connected=false;
     recording=false;
     releaseCallAudio();
     // Rejections and expiry discard the grant. A new token is requested for "login", or for
     // "auth" only when it is the first failure in a row.
     if(code==401||code==403||"login".equals(reason)||"expired".equals(reason)){
      lineGrant="";
      if((failures==0&&"auth".equals(reason))||"login".equals(reason)) refreshAuth=true;
     }
     state(reason,code);
     if(loaded) event(packet("offline","state",reason,"code",code));
     // Espera exponencial, até 30 s.
     long delay=Math.min(30000,1500L<<Math.min(5,failures++));
     // Backoff doubles from 1.5 s, using failures before the increment: 0→1500, 1→3000, 2→6000,
     // 3→12000, 4→24000, and 5 or more is capped at 30000. Without a grant the wait is at least
     // 3500 ms, which lets requestGrant's rate limit expire.
     scheduleRetry(lineGrant.isEmpty()?Math.max(3500,delay):delay);
    }

    /**
     * Needs a grant and no existing socket. remote() stamps the current grant into the request,
     * and the authenticated client adds the bearer token at handshake time.
     */
    private void connect(){
     int generation=epoch;
     if(lineGrant.isEmpty()||socket!=null) return;
     if(retry!=null){ui.removeCallbacks(retry);retry=null;}
     // "starting" is shown only on the first attempt, so backoff retries keep the last failure
     // reason visible on the page.
     if(failures==0) state("starting",0);
     Request request=remote("/phone/socket").build();
     // Listener callbacks arrive on OkHttp threads. Each one reposts to the main looper and
     // rechecks the generation and socket identity, so messages from a replaced socket are
     // dropped.
     socket=authenticated.newWebSocket(request, new WebSocketListener(){
      @Override public void onMessage(WebSocket open, String text){
       ui.post(()->{
        if(generation!=epoch||socket!=open) return;
        try{
         JSONObject event=new JSONObject(text);
         String op=event.optString("op");
         if(op.equals("online")){
          if(watchdog!=null)ui.removeCallbacks(watchdog);
          availability=event;
          online=true;
          failures=0;
          lineState="ready";
          statusCode=0;
          // If the grant changed after the handshake request was built, the current grant is sent
          // as "renew".
          if(!lineGrant.equals(request.header("X-SPC-Line")))
           open.send(packet("renew","grant",lineGrant).toString());
          // When the page isn't loaded, "online" is not queued; onPageFinished sends the stored
          // availability instead.
          if(loaded) event(event); else return;
         } else {
          // A call that connects or dials while the phone is hidden is ended at once.
          if(!visible&&(op.equals("connected")||op.equals("dialing"))){open.send(packet("end").toString());return;}
          if(op.equals("connected")){connected=true;syncHand(false);}
          if(op.equals("end")) releaseCallAudio();
          if(op.equals("ring")) {
            // With the "air" preference on, incoming rings are rejected; otherwise a ring opens
            // the phone.
            if(owner.getSharedPreferences("phone"+id,Context.MODE_PRIVATE).getBoolean("air",false)){
             open.send(packet("end").toString());return;
            }
            show();
          }
          // A social notice produces a banner only while hidden, with that app enabled (its
          // preference is keyed by the "app" value, as written by installed()), notices on and
          // "air" off. A short tone plays unless "silent" is set, and the generator is released
          // after 300 ms.
          if(op.equals("socialNotice")&&!visible){
           SharedPreferences settings=owner.getSharedPreferences("phone"+id,Context.MODE_PRIVATE);
           if(settings.getBoolean(event.optString("app"),false)&&
              settings.getBoolean("notice",true)&&!settings.getBoolean("air",false)){
            messageBanner(event);
            if(!settings.getBoolean("silent",false)){try{
             ToneGenerator tone=new ToneGenerator(AudioManager.STREAM_MUSIC,70);
             tone.startTone(ToneGenerator.TONE_PROP_ACK,170);ui.postDelayed(tone::release,300);
            }catch(RuntimeException ignored){}}
           }
          }
          // getJSONObject throws when "row" is missing; the outer catch then drops the whole
          // message, including the page event.
          if(op.equals("message")&&!visible&&
             event.getJSONObject("row").optInt("sender")!=id){
           SharedPreferences settings=owner.getSharedPreferences("phone"+id,Context.MODE_PRIVATE);
           if(settings.getBoolean("notice",true)&&!settings.getBoolean("air",false)){
            messageBanner(event.getJSONObject("row"));
            if(!settings.getBoolean("silent",false)){try{
             ToneGenerator tone=new ToneGenerator(AudioManager.STREAM_MUSIC,70);
             tone.startTone(ToneGenerator.TONE_PROP_ACK,170);ui.postDelayed(tone::release,300);
            }catch(RuntimeException ignored){}}
           }
          }
          // Every message other than "online" is also forwarded to the page, including ones that
          // raised a banner.
          event(event);
         }
        }catch(Exception ignored){}
       });
      }
      @Override public void onFailure(WebSocket open, Throwable error, Response response){
       int code=response==null?0:response.code();
       String relayError=response==null?"":response.header("X-SPC-Phone-Error","");
       // The relay's error header wins; otherwise the stage comes from the exception or status.
       // For example, a 403 with no header gives "auth", no response with SocketTimeoutException
       // gives "timeout", and a LoginFailure from the interceptor gives "login".
       String stage=switch(relayError){case "line-config"->"lineConfig";case "line-key"->"lineKey";
        case "line-clock"->"lineClock";case "line"->"lineAuth";case "login"->"login";
        default->error instanceof LoginFailure?"login":
         code==401||code==403?"auth":
         code>0?"service":error instanceof SocketTimeoutException?"timeout":"network";};
       CityUpdateLog.i("SPC_PHONE","realm="+REALM+" status="+code+" stage="+stage);
       ui.post(()->{
        if(generation!=epoch||socket!=open) return;
        // Chegou uma grant nova durante a tentativa: reconecta com ela.
        if(!online&&!lineGrant.isEmpty()&&!lineGrant.equals(request.header("X-SPC-Line"))){
         // This path neither counts a failure nor waits for backoff.
         if(watchdog!=null)ui.removeCallbacks(watchdog);
         socket=null;
         connect();
         return;
        }
        lostSocket(open,generation,code,stage);
       });
      }
      @Override public void onClosed(WebSocket open, int code, String reason){
       // A normal close is handled as "expired", so lostSocket drops the grant and a new one is
       // requested.
       ui.post(()->lostSocket(open,generation,0,"expired"));
      }
      // Echoing the peer's close code completes the close handshake, after which onClosed runs.
      @Override public void onClosing(WebSocket open, int code, String reason){ open.close(code,null); }
     });
     WebSocket opening=socket;
     // If the link isn't online within 40 s, the attempt counts as a timeout. lostSocket runs
     // before cancel, so the onFailure caused by cancel sees socket != open and is ignored.
     watchdog=()->{
      if(generation!=epoch||opening!=socket||online) return;
      lostSocket(opening,generation,0,"timeout");
      opening.cancel();
     };
     ui.postDelayed(watchdog,40000);
    }

    /**
     * Removes the banner and its pending auto-dismiss; it is called before any new banner and
     * whenever the phone is shown.
     */
    private void clearBanner(){
     if(dismiss!=null)ui.removeCallbacks(dismiss);
     if(banner!=null&&banner.getParent() instanceof ViewGroup) ((ViewGroup)banner.getParent()).removeView(banner);
     banner=null;
     dismiss=null;
    }

    /**
     * Shows one banner, 245 dp wide, at the top right of the activity. The body is the subject for
     * mail or the text otherwise, with a placeholder when empty. A tap opens the phone and sends
     * the matching open event to the page, and the banner dismisses itself after 5 s.
     */
    private void messageBanner(JSONObject event){
     clearBanner();
     int peer=event.optInt("sender");
     boolean mail="mail".equals(event.optString("kind"));
     String body=event.optString(mail?"subject":"body");
     if(body.isEmpty())body=mail?"Novo e-mail":"Foto";
     boolean social="socialNotice".equals(event.optString("op"));
     String title=social?("wa".equals(event.optString("app"))?"WhatsApp":"Instagram")+"  ·  "+
      event.optString("name"):(mail?"Mail":"Mensagens")+"  ·  9"+peer;
     float d=owner.getResources().getDisplayMetrics().density;
     banner=new TextView(owner);
     banner.setTextColor(Color.WHITE);banner.setTextSize(14);banner.setMaxLines(2);
     banner.setEllipsize(android.text.TextUtils.TruncateAt.END);
     banner.setText(title+"\n"+body);
     GradientDrawable shape=new GradientDrawable();
     shape.setCornerRadius(16*d);shape.setColor(0xeb24262c);banner.setBackground(shape);
     banner.setPadding((int)(14*d),(int)(7*d),(int)(14*d),(int)(7*d));
     FrameLayout.LayoutParams slot=new FrameLayout.LayoutParams((int)(245*d),
      ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.TOP|Gravity.RIGHT);
     slot.setMargins(0,(int)(12*d),(int)(14*d),0);
     owner.addContentView(banner,slot);banner.setElevation(8*d);
     banner.setOnClickListener(v->{clearBanner();show();
      event(social?packet("openSocial","app",event.optString("app"),"room",event.optInt("room"),"post",event.optInt("post")):
       packet("openMessage","peer",peer,"mail",mail));});
     dismiss=this::clearBanner;
     ui.postDelayed(dismiss,5000);
    }

    /**
     * Without a WebView, events are dropped. Before load they are queued up to 120, and anything
     * beyond that is discarded.
     */
    private void event(JSONObject payload){
     if(web==null) return;
     if(loaded){
      web.evaluateJavascript("phoneEvent("+payload.toString()+")",null);
      return;
     }
     // Guarda eventos até a página carregar.
     if(pending.size()<120) pending.add(payload);
    }

    /**
     * Every relay request passes here. Foreign hosts are refused, and a request whose X-SPC-Line
     * no longer equals the current grant fails before a token is fetched. Any failure to get a
     * token becomes LoginFailure, which onFailure reports as the "login" stage.
     */
    private final OkHttpClient authenticated=http.newBuilder().addInterceptor(chain->{
     Request request=chain.request();
     if(!request.url().isHttps()||!request.url().host().equals("phone-relay.example")||
        request.url().port()!=443) throw new IOException("Origem do celular inválida");
     String scopedLine=request.header("X-SPC-Line");
     if(scopedLine==null||!scopedLine.equals(lineGrant)) throw new IOException("Linha alterada");
     final String token;
     try{
      boolean refresh=refreshAuth&&"/phone/socket".equals(request.url().encodedPath());
      token=CitySecureData.token(refresh);
      if(refresh)refreshAuth=false;
     }catch(IOException | RuntimeException error){throw new LoginFailure();}
     // A grant não pode ter mudado enquanto o token era obtido.
     if(!scopedLine.equals(lineGrant)) throw new IOException("Linha alterada");
     // The Authorization header exists only on the outgoing request built here; the builder
     // returned by remote() never carries it.
     return chain.proceed(request.newBuilder().header("Authorization","Bearer "+token).build());
    }).build();

    /**
     * The grant is read when the builder is created, so a grant change before execution makes the
     * interceptor refuse the request.
     */
    private Request.Builder remote(String path){
     return new Request.Builder().url(endpoint+path).header("X-SPC-Line",lineGrant);
    }

    private void show(){
     // Needs a bound account and identity. The first call builds the preview, WebView, clients and
     // JavaScript bridge, all tied to the epoch at that moment; later calls reuse them.
     if(id==0||identity==null) return;
     clearBanner();
     if(web==null){
      int generation=epoch;
      File album=folder;
      // Prévia da câmera; posição e tamanho vêm de frame().
      preview=new ImageView(owner);
      preview.setScaleType(ImageView.ScaleType.FIT_XY);
      preview.setVisibility(View.GONE);
      // Added before the WebView, so the WebView draws above it; frame() later gives the preview
      // its real size and position.
      owner.addContentView(preview,new FrameLayout.LayoutParams(1,1));
      // Toques iniciados fora do celular não são tratados pelo WebView.
      web=new WebView(owner){
       // Only ACTION_DOWN is filtered. Returning false for it keeps the rest of that gesture away
       // from the WebView too. Empty bounds, before the page has reported any, let every touch
       // through.
       @Override public boolean dispatchTouchEvent(MotionEvent e){
        if(e.getActionMasked()==MotionEvent.ACTION_DOWN&&!phoneBounds.isEmpty()&&
           !phoneBounds.contains(e.getX(),e.getY())) return false;
        return super.dispatchTouchEvent(e);
       }
      };
      web.setBackgroundColor(Color.TRANSPARENT);
      WebSettings s=web.getSettings();
      s.setJavaScriptEnabled(true);
      s.setDomStorageEnabled(true);
      s.setTextZoom(100);
      s.setAllowFileAccess(false); s.setAllowContentAccess(false);
      s.setMediaPlaybackRequiresUserGesture(false);
      web.setWebViewClient(new WebViewClient(){
       // Every navigation is refused, so the WebView stays on the index page.
       @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return true;}
       @Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){
        try{String p=request.getUrl().getPath();
         // Content is served only for the page host while the generation is current; anything else
         // ends in the empty 404.
         if(generation==epoch&&HOST.equals(request.getUrl().getHost())&&p!=null){
          if(p.equals("/radar.png")) return resource("image/png",SpcAssets.open(owner,"zalrolio_radar/map_minimap.png"));
          // O token só é acrescentado pelo interceptor; o WebView nunca o recebe.
          if(p.matches("/audio/[0-9a-f]{64}")&&!lineGrant.isEmpty())try(Response response=authenticated.newCall(
             remote("/phone"+p).build()).execute()){
           // The audio body is read fully into memory, and it is returned only if the generation
           // is still current when the download finishes.
           if(generation==epoch&&response.isSuccessful()&&response.body()!=null)
            return resource("audio/webm",new ByteArrayInputStream(response.body().bytes()));
          }
          if(p.equals("/index")) return SpcAssets.page(owner,"phone");
          // Catálogo de música: só GET e com o celular aberto.
          if(p.equals("/music/search")||p.equals("/music/cover")){
           if(!visible||id<1000||!"GET".equals(request.getMethod())) throw new IOException();
           return SpcMusicCatalog.request(request.getUrl());
          }
          // substring(7) drops "/bundle" and keeps the slash, so "/bundle/ring.ogg" opens asset
          // "spc_phone/ring.ogg".
          if(p.matches("/bundle/[a-z0-9_]+\\.(webp|ogg)"))
           return resource(p.endsWith(".ogg")?"audio/ogg":"image/webp",
            SpcAssets.open(owner,"spc_phone"+p.substring(7)));
          // substring(7) drops "/album/", leaving the "<key>.thumb.jpg" or "<key>.full.jpg" name
          // inside the folder captured when the WebView was built.
          if(p.matches("/album/[a-f0-9-]{36}\\.(thumb|full)\\.jpg"))
           return resource("image/jpeg",new FileInputStream(new File(album,p.substring(7))));
          if(p.matches("/shared/[0-9a-f]{64}/(thumb|full)")&&!lineGrant.isEmpty()){
           // substring(8) drops "/shared/", and the slash is replaced, so "<hash>/thumb" is cached
           // as "<hash>_thumb". A cached file is served without any network request.
           File cache=new File(owner.getCacheDir(),"phone-shared/"+id),file=
            new File(cache,p.substring(8).replace('/','_'));
           if(file.isFile()) return resource("image/jpeg",new FileInputStream(file));
           try(Response response=authenticated.newCall(remote("/phone/media/"+p.substring(8)).build()).execute()){
            if(response.isSuccessful()&&response.body()!=null&&generation==epoch){
             // The download goes to a temporary .part file and is renamed into place, so the
             // cached name only ever holds a complete copy. If the rename fails, the temp file is
             // removed and the open below throws, ending in the 404.
             cache.mkdirs();File temp=File.createTempFile("img",".part",cache);
             try(InputStream input=response.body().byteStream();OutputStream out=new FileOutputStream(temp)){copy(input,out);}
             if(!temp.renameTo(file)) temp.delete();
             return resource("image/jpeg",new FileInputStream(file));
            }
           }
          }
         }
         // Any unmatched path or exception gets an empty 404, so the page never sees error
         // details.
         return new WebResourceResponse("text/plain","UTF-8",404,"Not found",
          Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));
        }catch(Exception ignored){
         return new WebResourceResponse("text/plain","UTF-8",404,"Not found",
          Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));
        }
       }
       @Override public void onPageFinished(WebView view,String url){
        // Only the current WebView's index load in the current generation counts. Identity goes
        // first, then availability or the stored line state, then queued events in order. Because
        // loaded is set first, event() delivers them directly rather than re-queuing.
        if(view!=web||!url.equals(ORIGIN+"/index")||generation!=epoch) return;
        loaded=true;
        event(identity);
        if(online&&availability!=null) event(availability); else event(packet("lineState","state",
         lineState,"code",statusCode));
        for(JSONObject saved:pending) event(saved);
        pending.clear();
       }
      });
      web.setWebChromeClient(new WebChromeClient(){
       @Override public void onPermissionRequest(PermissionRequest request){
        // Audio capture is granted only to the page origin while visible, online and in a call or
        // voice recording. Any other request, or one that lacks audio capture, is denied.
        if(generation!=epoch||!visible||!online||(!connected&&!recording)||
           !ORIGIN.equals(request.getOrigin().toString().replaceAll("/$",""))||
           !java.util.Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)){
         request.deny(); return;
        }
        if(owner.checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED)
         request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        else{
         // Without the app permission, the request is held in mic and the system dialog opens with
         // request code 317; permissionResult finishes it.
         mic=request;
         owner.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},317);
        }
       }
       @Override public void onPermissionRequestCanceled(PermissionRequest request){
        if(mic==request) mic=null;
       }
      });
      // The bridge carries the generation that built this page, so the page stops being able to
      // act once reset changes epoch.
      web.addJavascriptInterface(new Controls(generation),"PhoneNative");
      owner.addContentView(web,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT));
      web.loadUrl(ORIGIN+"/index");
     }
     visible=true;
     nativePhone(true);
     syncHand(false);
     web.setVisibility(View.VISIBLE);
     // Every show marks the phone visible, enables the native phone flag, updates the hand mode
     // and resumes the WebView. The page gets "shown" only if it has loaded.
     web.onResume();
     if(loaded) event(packet("shown"));
    }

    void permissionResult(int requestCode){
     if(requestCode==317&&mic!=null){
      // Conditions are checked again because the call or link may have ended while the dialog was
      // open.
      if(visible&&online&&(connected||recording)&&
         owner.checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED)
       mic.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
      else mic.deny();
      mic=null;
     }
    }

    private void routeCall(boolean on,boolean speaker){
     // Turning routing on needs a visible, online, connected call. Turning it off does nothing
     // unless routing was applied. The first "on" saves the previous mode and speaker state; a
     // repeated "on" only switches the speaker.
     if(on&&(!visible||!online||!connected)||!on&&!voiceRouting) return;
     AudioManager audio=(AudioManager)owner.getSystemService(Context.AUDIO_SERVICE);
     if(audio==null) return;
     try{
      if(on&&!voiceRouting){oldMode=audio.getMode();oldSpeaker=audio.isSpeakerphoneOn();voiceRouting=true;}
      audio.setMode(on?AudioManager.MODE_IN_COMMUNICATION:oldMode);
      audio.setSpeakerphoneOn(on?speaker:oldSpeaker);
     }catch(SecurityException ignored){
      // Sem permissão para mudar o áudio; a chamada segue sem troca de rota.
     }finally{
      // Cleared even after a SecurityException, so a later "on" saves the current audio state
      // again.
      if(!on) voiceRouting=false;
     }
    }

    /**
     * Ends call state: clears connected, refreshes the hand mode, denies a pending microphone
     * request unless voice recording still needs it, and restores audio routing.
     */
    private void releaseCallAudio(){
     connected=false;
     syncHand(false);
     if(mic!=null&&!recording){mic.deny();mic=null;}
     routeCall(false,false);
    }

    void pause(){
     media.suspend();
     // Com um pedido de microfone pendente, a pausa vem do diálogo de permissão; o celular fica aberto.
     if(mic==null) leave();
    }
    void resume(){
     media.resume();
    }

    boolean leave(){
     // Returns false when already hidden. Sending "end" ends any call, but the socket stays open.
     // The page gets "hidden", and the camera is stopped before the native phone flag is cleared.
     if(!visible) return false;
     if(socket!=null) socket.send(packet("end").toString());
     visible=false;
     recording=false;
     releaseCallAudio();
     event(packet("hidden"));
     camera(false);
     nativePhone(false);
     web.setVisibility(View.GONE);
     return true;
    }

    void reset(){
     // Clears the media box route and banner, then hides the phone, before tearing down the
     // connection and page.
     media.reset();
     routePending=false;boxPaired=false;boxNear=false;
     clearBanner();
     leave();
     // Devolve o modo de áudio anterior à chamada.
     recording=false;
     releaseCallAudio();
     // Invalida callbacks e a página da geração anterior.
     epoch++;
     shooting=false;
     loaded=false; connected=false; online=false; failures=0;
     if(socket!=null){socket.cancel();socket=null;}
     if(mic!=null){mic.deny();mic=null;}
     if(retry!=null)ui.removeCallbacks(retry);
     if(watchdog!=null)ui.removeCallbacks(watchdog);
     retry=null;watchdog=null;refreshAuth=false;lineState="starting";nextRequest=0;statusCode=0;
     pending.clear(); id=0; availability=null; identity=null;lineGrant="";
     if(preview!=null){
      if(preview.getParent() instanceof ViewGroup) ((ViewGroup)preview.getParent()).removeView(preview);
      preview=null;
     }
     if(web!=null){
      // The JavaScript interface is removed before the WebView is destroyed.
      web.removeJavascriptInterface("PhoneNative");
      ((ViewGroup)web.getParent()).removeView(web);
      web.destroy();
      web=null;
     }
    }

    private static WebResourceResponse resource(String mime,InputStream input){
     // A charset is given only for text types; binary bodies pass null.
     return new WebResourceResponse(mime,mime.startsWith("text/")?"UTF-8":null,input);
    }

    private static void copy(InputStream input,OutputStream output) throws IOException {
     byte[] buffer=new byte[16384];
     int read;
     while((read=input.read(buffer))!=-1) output.write(buffer,0,read);
    }

    /**
     * Depth-first search for the first laid-out SurfaceView whose surface is valid; null when
     * there is none.
     */
    private static SurfaceView surface(View view){
     if(view instanceof SurfaceView&&view.getWidth()>0&&((SurfaceView)view).getHolder().getSurface().isValid())
      return (SurfaceView)view;
     if(view instanceof ViewGroup)
      for(int i=0;i<((ViewGroup)view).getChildCount();i++){
       SurfaceView result=surface(((ViewGroup)view).getChildAt(i));
       if(result!=null)return result;
      }
     return null;
    }

    private static void jpeg(Bitmap bitmap,File target,int quality) throws IOException {
     try(OutputStream out=new FileOutputStream(target)){
      // compress returning false becomes an IOException, so savePicture deletes both files.
      if(!bitmap.compress(Bitmap.CompressFormat.JPEG,quality,out)) throw new IOException();
     }
    }

    private void camera(boolean wanted){
     // Repeated calls with the same value do nothing. The session increment invalidates preview
     // copies in flight, and zoom goes back to 1.
     if(wanted==cameraMode) return;
     cameraMode=wanted;
     lensSession++;
     zoom=1f;
     if(wanted) syncHand(false);
     nativeLens(wanted,0,0,false);
     ui.removeCallbacks(live);
     ui.removeCallbacks(keepGrip);
     if(wanted){
      // The game's surface is found when the camera opens, and the preview loop's first frame is
      // requested after 32 ms.
      source=surface(owner.getWindow().getDecorView());
      keepGrip.run();
      ui.postDelayed(live,32);
     }
     else{
      command.apply("/spclens 0");
      syncHand(false);
      // An unfinished shot is closed out, and both buffers are released.
      if(exposure!=0) finishExposure(exposure);
      source=null;preview.setVisibility(View.GONE);preview.setImageDrawable(null);
      backBuffer=null;frontBuffer=null;
     }
    }

    /**
     * Returns the largest centred 3:4 rectangle, shrunk by zoom; "unit" is a quarter of the
     * rectangle's height. For a 1920x1080 surface at zoom 1, min(640, 270)=270, giving
     * Rect(555,0,1365,1080). At zoom 2 it is 135, giving Rect(757,270,1162,810). A result below 2
     * px returns null.
     */
    private Rect sensor(){
     if(source==null||!source.getHolder().getSurface().isValid()) source=surface(owner.getWindow().getDecorView());
     if(source==null) return null;
     Rect frame=source.getHolder().getSurfaceFrame();
     int unit=(int)(Math.min(frame.width()/3f,frame.height()/4f)/zoom);
     if(unit<2) return null;
     int width=unit*3;
     int left=(frame.width()-width)/2,top=(frame.height()-unit*4)/2;
     return new Rect(left,top,left+width,top+unit*4);
    }

    private void previewFrame(){
     if(!cameraMode||!visible) return;
     // A negative native state closes the camera and tells the page. A state below 2, a copy in
     // flight, a pending shot or an unlaid preview retries after 48 ms.
     int state=nativeFrame(0,0);
     if(state<0){camera(false);event(packet("lensExit"));return;}
     if(state<2||copying||exposure!=0||preview.getWidth()<2){ui.postDelayed(live,48);return;}
     Rect area=sensor();
     if(area==null){ui.postDelayed(live,120);return;}
     // Prévia em 240x320, a mesma proporção 3:4 do recorte.
     if(backBuffer==null) backBuffer=Bitmap.createBitmap(240,320,Bitmap.Config.ARGB_8888);
     Bitmap target=backBuffer;
     int session=lensSession;
     copying=true;
     // PixelCopy scales the crop into the 240x320 back buffer and calls back on the main looper.
     try{PixelCopy.request(source,area,target,result->{
      copying=false;
      if(session!=lensSession||!cameraMode) return;
      // Dois bitmaps: a próxima cópia nunca grava sobre o bitmap exibido.
      if(result==PixelCopy.SUCCESS&&exposure==0){
       backBuffer=frontBuffer;frontBuffer=target;preview.setImageBitmap(frontBuffer);
      }
      // The next frame is requested 27 ms after each completed copy, successful or not.
      ui.postDelayed(live,27);
     },ui);}catch(IllegalArgumentException ignored){copying=false;ui.postDelayed(live,120);}
    }

    private void finishExposure(int session){
     // A stale session does nothing. Otherwise native code is told the shot ended, and the camera
     // becomes free for the next shoot().
     if(session!=exposure)return;
     nativeFrame(session,-1);
     exposure=0;shooting=false;
    }

    private void failedShot(int session){
     if(session!=exposure)return;
     finishExposure(session);
     event(packet("error","message","Não foi possível capturar a foto. Tente novamente."));
    }

    /**
     * Allows one shot at a time, only when native code reports state 2 or higher and a crop
     * exists. It arms a 950 ms failure timeout and starts polling on the next animation frame.
     */
    private void shoot(){
     if(shooting||!visible||!cameraMode) return;
     if(nativeFrame(0,0)<2||sensor()==null){event(packet("error","message","Aguarde a câmera ficar pronta."));return;}
     int session=++serial;
     shooting=true;
     exposure=session;
     nativeFrame(session,1);
     // Sem foto em 950 ms, a captura falha.
     ui.postDelayed(()->failedShot(session),950);
     web.postOnAnimation(()->captureClean(session));
    }

    private void captureClean(int session){
     if(exposure!=session)return;
     int state=nativeFrame(session,0);
     if(state<0||!cameraMode||!visible){failedShot(session);return;}
     // Polls each animation frame until native code reports state 3 or higher, or until the
     // timeout clears exposure.
     if(state<3){web.postOnAnimation(()->captureClean(session));return;}
     Rect area=sensor();
     if(area==null){failedShot(session);return;}
     // Caps the photo at 1280 px tall with a 3:4 width. A 1080-tall crop becomes 810x1080, and a
     // 1620-tall crop becomes 960x1280.
     int target=Math.min(1280,area.height());
     Bitmap bitmap=Bitmap.createBitmap(target*3/4,target,Bitmap.Config.ARGB_8888);
     int epochAtCapture=epoch;File targetFolder=folder;
     try{PixelCopy.request(source,area,bitmap,result->{
      if(session!=exposure){bitmap.recycle();return;}
      // The native state is checked again after the copy, and a result from a changed generation
      // is discarded.
      if(result!=PixelCopy.SUCCESS||epochAtCapture!=epoch||nativeFrame(session,0)<3){
       bitmap.recycle();failedShot(session);return;
      }
      finishExposure(session);
      event(packet("shutter"));
      // Ownership of the bitmap passes to savePicture, which recycles it.
      savePicture(bitmap,epochAtCapture,targetFolder);
     },ui);}catch(IllegalArgumentException ignored){bitmap.recycle();failedShot(session);}
    }

    private void savePicture(final Bitmap bitmap,final int generation,final File targetFolder){
     photos.execute(()->{
      // The random UUID is 36 characters, matching the album, erase and upload key patterns.
      String key=UUID.randomUUID().toString();
      boolean saved=false;
      targetFolder.mkdirs();File full=new File(targetFolder,key+".full.jpg"),thumb=
       new File(targetFolder,key+".thumb.jpg");
      try{
       jpeg(bitmap,full,83);
       // The thumbnail's longest side is at most 240 px, so 810x1080 scales by 240/1080 to
       // 180x240. Smaller images are not enlarged.
       float scale=Math.min(1f,240f/Math.max(bitmap.getWidth(),bitmap.getHeight()));
       Bitmap small=Bitmap.createScaledBitmap(bitmap,Math.max(1,(int)(bitmap.getWidth()*scale)),
        Math.max(1,(int)(bitmap.getHeight()*scale)),true);
       // createScaledBitmap can return the source itself when the size is unchanged, so only a
       // separate thumbnail is recycled here.
       try{jpeg(small,thumb,70);}finally{if(small!=bitmap)small.recycle();}
       saved=true;
      }catch(IOException ignored){full.delete();thumb.delete();}
      finally{bitmap.recycle();}
      boolean ok=saved;
      ui.post(()->{
       // The result reaches the page only if the account generation is unchanged since capture.
       if(generation==epoch)
        event(ok?packet("captured","key",key):packet("error","message","Sem espaço para salvar a foto."));
      });
     });
    }

    private static native void nativePhone(boolean enabled);
    private static native float[] nativeRadar();
    private static native void nativeLens(boolean enabled,float x,float y,boolean touch);
    private static native void nativeLensZoom(float zoom);
    private static native int nativeFrame(int serial,int capture);

    /**
     * Thrown by the interceptor when no token can be obtained; onFailure reports it as the "login"
     * stage.
     */
    private static final class LoginFailure extends IOException{
     LoginFailure(){super("Sessão indisponível");}
    }

    /**
     * JavaScript bridge. Its methods run on the WebView's bridge thread, so most repost to the
     * main looper. Every method first checks that its generation still equals epoch.
     */
    final class Controls {
     final int gen;
     Controls(int gen){this.gen=gen;}
     @android.webkit.JavascriptInterface public void frame(float x,float y,float w,float h){
      ui.post(()->{
       // Arguments are fractions of the WebView size, with 0.01 tolerance at the far edges. On a
       // 1080x2400 view, x=0.1, y=0.2, w=0.8, h=0.3 places an 864x720 preview at (108,480).
       if(gen!=epoch||!cameraMode||x<0||y<0||w<=0||h<=0||x+w>1.01f||y+h>1.01f)return;
       int width=web.getWidth(),height=web.getHeight();
       FrameLayout.LayoutParams layout=new FrameLayout.LayoutParams(Math.round(width*w),Math.round(height*h),
        Gravity.TOP|Gravity.LEFT);
       layout.leftMargin=Math.round(width*x);layout.topMargin=Math.round(height*y);
       preview.setLayoutParams(layout);preview.setVisibility(View.VISIBLE);
      });
     }
     @android.webkit.JavascriptInterface public void bounds(float x,float y,float w,float h){
      ui.post(()->{
       if(gen!=epoch||web==null||w<=0||h<=0)return;
       float width=web.getWidth(),height=web.getHeight();
       // Converts fractions to pixels with 7 px horizontal and 6 px vertical slack. On a 1080-wide
       // view, x=0.25 and w=0.5 give left 263 and right 817.
       phoneBounds.set(width*x-7f,height*y-6f,width*(x+w)+7f,height*(y+h)+6f);
      });
     }
     @android.webkit.JavascriptInterface public void bank(int op,int target,int limit,int amount){
      ui.post(()->{
       // Only ops 0, 1 and 4 pass, with a limit between 0 and 1,000,000,000 and a non-negative
       // amount. A rejected command answers the page with status 9; accepted ones are answered by
       // the game through receive's "bank" op.
       if(gen==epoch&&visible&&id>=1000&&(op==0||op==1||op==4)&&limit>=0&&limit<=1000000000&&
          amount>=0&&!command.apply("/spcphonebank "+op+" "+target+" "+limit+" "+amount))
        event(packet("bank","id",id,"status",9,"token",0));
      });
     }
     @android.webkit.JavascriptInterface public void gps(int zone){
      // Zones 0 to 13 only, and only while the phone is visible.
      ui.post(()->{if(gen==epoch&&visible&&zone>=0&&zone<=13)command.apply("/spcphonegps "+zone);});
     }
     @android.webkit.JavascriptInterface public void mediaRoute(String mode){
      ui.post(()->{
       // "off" is allowed while hidden, and it clears pairing at once. Every mode sets
       // routePending, so the next route packet reaches the page.
       if(gen!=epoch||id<1000||(!visible&&!"off".equals(mode))||
          !("scan".equals(mode)||"pair".equals(mode)||"off".equals(mode)))return;
       if("off".equals(mode)){media.route(false,100);boxPaired=false;}
       routePending=true;command.apply("/spcmedia "+mode);
      });
     }
     @android.webkit.JavascriptInterface public void cameraMode(boolean wanted){
      ui.post(()->{if(gen==epoch&&visible)camera(wanted);});
     }
     @android.webkit.JavascriptInterface public void aim(float x,float y,boolean touch,float zoomLevel){
      ui.post(()->{
       if(gen!=epoch||!cameraMode||exposure!=0)return;
       // A zoom outside [1, 2] keeps the previous value. Aiming is ignored while a shot is
       // pending.
       if(zoomLevel>=1f&&zoomLevel<=2f)zoom=zoomLevel;
       nativeLensZoom(zoom);nativeLens(true,x,y,touch);
      });
     }
     @android.webkit.JavascriptInterface public void shootPhoto(){
      ui.post(()->{if(gen==epoch)shoot();});
     }
     @android.webkit.JavascriptInterface public void mediaControl(String op,String key,int value){
      ui.post(()->{
       if(gen!=epoch||id<1000)return;
       // "stop" always works. During a call or voice recording, seek is ignored and play is
       // reported back as paused.
       if("stop".equals(op)){media.stop();return;}
       // Durante chamada ou gravação a música não toca nem avança.
       if((connected||recording)&&!"play".equals(op)) return;
       if("play".equals(op)&&(connected||recording)){
        mediaEvent(packet("playback","k",key,"ms",value,"state","paused"));return;
       }
       if("seek".equals(op))media.seek(value);
       if("play".equals(op))media.play(key,value);
      });
     }
     @android.webkit.JavascriptInterface public void mediaVolumes(int voice,int music){
      ui.post(()->{if(gen==epoch&&id>=1000)media.volumes(voice,music);});
     }
     @android.webkit.JavascriptInterface public void retryLine(){
      ui.post(()->{
       // A manual retry is refused while the rate limit from requestGrant is running. It resets
       // failures, so backoff starts again at 1.5 s.
       if(gen!=epoch||!visible||online||id==0||socket!=null||android.os.SystemClock.elapsedRealtime()<nextRequest)return;
       failures=0;
       // Login and auth states drop the grant and request a new token. States starting with "line"
       // drop only the grant.
       if("auth".equals(lineState)||"login".equals(lineState)||lineState.startsWith("line")){
        lineGrant="";nextRequest=0;
        // Erros de login pedem token novo; erros da linha só pedem nova grant.
        refreshAuth=!lineState.startsWith("line");
       }
       if(!lineGrant.isEmpty())connect();else requestGrant();
      });
     }
     @android.webkit.JavascriptInterface public boolean send(String raw){
      // Runs directly on the bridge thread. Frames up to 25000 characters go to whichever socket
      // is current when socket is read, once.
      if(gen!=epoch||!online||raw==null||raw.length()>25000) return false;
      WebSocket current=socket;
      return current!=null&&current.send(raw);
     }
     @android.webkit.JavascriptInterface public void speaker(boolean enabled,boolean output){
      ui.post(()->{if(gen!=epoch)return;if(enabled)routeCall(true,output);else releaseCallAudio();});
     }
     @android.webkit.JavascriptInterface public void close(){
      ui.post(()->{if(gen==epoch)leave();});
     }
     @android.webkit.JavascriptInterface public void installed(boolean wa,boolean insta){
      // Stores which social apps the page reports; socialNotice banners check these keys by app
      // name.
      if(gen==epoch)owner.getSharedPreferences("phone"+id,Context.MODE_PRIVATE).edit()
       .putBoolean("wa",wa).putBoolean("insta",insta).apply();
     }
     @android.webkit.JavascriptInterface public void prefs(boolean muteCalls,boolean notice,boolean air){
      // "silent" suppresses notification tones, "notice" enables banners, and "air" rejects rings
      // and banners.
      if(gen==epoch)owner.getSharedPreferences("phone"+id,Context.MODE_PRIVATE).edit()
       .putBoolean("silent",muteCalls).putBoolean("notice",notice).putBoolean("air",air).apply();
     }
     @android.webkit.JavascriptInterface public String radar(){
      // Returns the native values formatted as "[a, b, ...]", or "[]" when the bridge is stale or
      // the phone hidden.
      return gen==epoch&&visible?java.util.Arrays.toString(nativeRadar()):"[]";
     }
     @android.webkit.JavascriptInterface public void voiceMode(boolean enabled){
      // Voice recording is flagged only outside a call; it allows microphone grants and pauses
      // music.
      if(gen==epoch)recording=enabled&&visible&&online&&!connected;
     }
     @android.webkit.JavascriptInterface public boolean audio(String base64,String request){
      // Base64 of the 512000-byte maximum is 682668 characters, so the 683000 limit admits it. The
      // decoded size must also be between 32 and 512000 bytes.
      if(gen!=epoch||!visible||!online||base64==null||base64.length()>683000||!request.matches("[a-f0-9]{32}"))return false;
      final byte[] encoded;
      try{encoded=Base64.decode(base64,Base64.DEFAULT);}catch(IllegalArgumentException invalid){return false;}
      if(encoded.length>512000||encoded.length<32)return false;
      // Returns true once the upload is queued. The result arrives later as an "uploaded" event
      // carrying the request id, with an empty asset on failure.
      authenticated.newCall(remote("/phone/audio").post(RequestBody.create(MediaType.parse("audio/webm"),encoded)).build())
       .enqueue(new Callback(){
        @Override public void onFailure(Call call, IOException error){finish("");}
        @Override public void onResponse(Call call, Response response){
         try{finish(response.isSuccessful()?new JSONObject(response.body().string()).getString("id"):"");}
         catch(Exception ignored){finish("");}
         finally{response.close();}
        }
        void finish(String asset){ui.post(()->{if(gen==epoch)
         event(packet("uploaded","req",request,"asset",asset));});}
       });
      return true;
     }
     @android.webkit.JavascriptInterface public void album(int offset){
      if(gen!=epoch||offset<0)return;
      File target=folder;
      photos.execute(()->{
       // Lists thumbnails newest first, 36 per page. The first 36 characters of each name are the
       // photo key. An offset past the end yields an empty page with the real total.
       File[] files=target.listFiles((dir,name)->name.endsWith(".thumb.jpg"));
       if(files==null)files=new File[0];
       java.util.Arrays.sort(files,(first,second)->Long.compare(second.lastModified(),first.lastModified()));
       JSONArray keys=new JSONArray();
       for(int i=offset;i<files.length&&i<offset+36;i++)keys.put(files[i].getName().substring(0,36));
       JSONObject page=packet("album","offset",offset,"keys",keys,"total",files.length);
       ui.post(()->{if(gen==epoch)event(page);});
      });
     }
     @android.webkit.JavascriptInterface public void erase(String key){
      if(gen!=epoch||!key.matches("[a-f0-9-]{36}"))return;
      File target=folder;
      photos.execute(()->{
       // Deletes both files off the main thread, then tells the page if the generation is
       // unchanged.
       new File(target,key+".full.jpg").delete();
       new File(target,key+".thumb.jpg").delete();
       ui.post(()->{if(gen==epoch)event(packet("erased","key",key));});
      });
     }
     @android.webkit.JavascriptInterface public void upload(String key,String request){
      if(gen!=epoch||!online||!key.matches("[a-f0-9-]{36}")||!request.matches("[a-f0-9]{32}"))return;
      // Uploads the full image and thumbnail as one multipart form; the result comes back as
      // "uploaded", with an empty asset on failure.
      File full=new File(folder,key+".full.jpg"),thumb=new File(folder,key+".thumb.jpg");
      MediaType jpeg=MediaType.parse("image/jpeg");
      RequestBody body=new MultipartBody.Builder().setType(MultipartBody.FORM)
       .addFormDataPart("full","photo.jpg",RequestBody.create(jpeg,full))
       .addFormDataPart("thumb","thumb.jpg",RequestBody.create(jpeg,thumb)).build();
      if(gen!=epoch)return;
      authenticated.newCall(remote("/phone/media").post(body).build()).enqueue(new Callback(){
       @Override public void onFailure(Call call, IOException e){finish("");}
       @Override public void onResponse(Call call, Response response){
        try{
         finish(response.isSuccessful()?new JSONObject(response.body().string()).getString("id"):"");
        }catch(Exception ignored){finish("");}
        finally{response.close();}
       }
       void finish(String asset){ui.post(()->{if(gen==epoch)event(packet("uploaded","req",request,"asset",asset));});}
      });
     }
    }
}
