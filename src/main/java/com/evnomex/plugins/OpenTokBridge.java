/*
 * Connects a WebView's JavaScript layer to the OpenTok Android SDK. Actions come into execute with
 * a callback id and are posted to the main thread. A dispatcher routes each one to a handler that
 * creates or drives the Session, Publisher and Subscribers and places their views in the two
 * containers. Most handlers finish by calling window.__otResolve or window.__otReject. SDK
 * listener callbacks go back through triggerEvent, which looks up the callback id stored by
 * addEvent and reuses __otResolve with an event flag. The handlers share the session, the
 * publisher, the subscribers map keyed by streamId, the stream cache that subscribe needs, and the
 * connection cache that signal uses.
 */
package com.evnomex.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.evnomex.plugins.invitation.InvitationManager;
import com.evnomex.plugins.invitation.InvitationManagerListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ponte nativo OpenTok: executa ações pedidas pelo WebView ({@link #execute}) e devolve
 * resultados e eventos via JavaScript.
 *
 * <p>As views OT são colocadas em dois containers:</p>
 * <ul>
 *   <li>{@code publisherContainer} — contém o vídeo local.</li>
 *   <li>{@code subscriberContainer} — contém os vídeos remotos.</li>
 * </ul>
 */
public class OpenTokBridge implements
        Session.SessionListener,
        Session.SignalListener,
        Session.ConnectionListener,
        Session.ReconnectionListener,
        Session.StreamPropertiesListener,
        PublisherKit.PublisherListener,
        SubscriberKit.SubscriberListener,
        SubscriberKit.VideoListener {

    private static final String TAG = "OpenTokBridge";

    // Valores de userType no nome do stream
    private static final String USER_TYPE_PROFESSIONAL = "professional";
    /**
     * Only an exact match on this value sends a subscriber to the invitation manager. A stream
     * name with no userType counts as USER_TYPE_PROFESSIONAL in userTypeFromStream.
     */
    private static final String USER_TYPE_INVITED = "invited";

    // WebView e containers — referências de acesso à camada nativa
    private final WebView webView;
    private final ViewGroup publisherContainer;
    private final ViewGroup subscriberContainer;
    /**
     * Screen density is read once, at construction. px() multiplies JS logical units by it, so 100
     * at density 2.75 becomes 275 pixels.
     */
    private final float density;

    // OT SDK objects — criados e destruídos por sessão
    private Session session;
    /**
     * Null until initPublisher, and null again after destroyPublisher, disconnect or cleanup.
     * While it is null, publish rejects and the audio, video and camera actions do nothing but
     * still resolve.
     */
    private Publisher publisher;
    /** Subscritores activos, indexados por streamId. */
    private final Map<String, Subscriber> subscribers = new HashMap<>();
    /** Cache de streams por streamId. */
    private final Map<String, Stream> streamDictionary = new HashMap<>();
    /** Conexões conhecidas, indexadas por connectionId. */
    private final Map<String, Connection> connectionDictionary = new HashMap<>();

    // Callbacks de eventos, indexados pelo nome do evento
    private final Map<String, Integer> eventCallbacks = new HashMap<>();

    // Flags de capacidade preferidas, definidas em initSession
    private boolean video = true;
    /**
     * Both flags fall back to true when a prefs object omits the key. If no prefs object is passed
     * at all, the values from the previous initSession stay.
     */
    private boolean audio = true;
    /** Modo convidado, definido em initSession. */
    private boolean guest = false;

    /** Tratamento de convidados. */
    private final InvitationManager invitationManager;

    /**
     * Each action is posted through this handler, and each JS evaluation is posted again. View and
     * WebView calls therefore run on the UI thread whichever thread calls execute.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public OpenTokBridge(WebView webView, ViewGroup publisherContainer, ViewGroup subscriberContainer) {
        this.webView = webView;
        this.publisherContainer = publisherContainer;
        this.subscriberContainer = subscriberContainer;
        this.density = webView.getResources().getDisplayMetrics().density;

        // activityFromContext may return null when no Activity is in the WebView's context chain,
        // and that null is passed on to InvitationManager. The inner handler turns the manager's
        // callbacks into session events.
        this.invitationManager = new InvitationManager(
                activityFromContext(webView.getContext()),
                this.publisherContainer,
                new InvitationManagerEventsHandler()
        );
    }

    /** Desembrulha ContextWrappers até encontrar uma Activity; devolve null se não existir. */
    private static Activity activityFromContext(Context context) {
        Context ctx = context;
        // Each pass peels one wrapper layer. The loop ends at the first context that is not a
        // ContextWrapper and returns null if no Activity was met on the way.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) return (Activity) ctx;
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    /**
     * Ponto de entrada das ações (muda para a thread principal).
     * Resolve ou rejeita o callback JS no final.
     */
    public void execute(final String action, final JSONArray args, final int cbId) {
        // Posting means execute returns before the action runs, so results always arrive
        // asynchronously through the JS callback.
        mainHandler.post(() -> {
            try {
                // A runtime exception from any handler is caught here, so that action's callback
                // is rejected rather than left open.
                dispatchAction(action, args, cbId);
            } catch (Exception e) {
                Log.e(TAG, "execute error for action '" + action + "'", e);
                // An exception with no message falls back to fixed text, so rejectCallback always
                // gets a string to quote.
                rejectCallback(cbId, e.getMessage() != null ? e.getMessage() : "native error");
            }
        });
    }

    private void dispatchAction(String action, JSONArray args, int cbId) {
        // Action names are matched exactly. An unknown name is logged and resolved with null, so
        // the JS call still settles successfully.
        switch (action) {

            case "initSession":    initSession(args, cbId);    break;
            case "connect":        connectSession(args, cbId); break;
            case "disconnect":     disconnect(cbId);           break;
            // addEvent is the only branch that does not settle its callback on success. Its id
            // stays open and is reused for every later event of that name.
            case "addEvent":       addEvent(args, cbId);       break;

            case "initPublisher":  initPublisher(args, cbId);     break;
            case "publish":        publish(cbId);                 break;
            case "unpublish":      unpublish(cbId);               break;
            case "destroyPublisher": destroyPublisher(cbId);      break;

            case "publishAudio":     publishAudio(args, cbId);    break;
            case "publishVideo":     publishVideo(args, cbId);    break;
            case "setCameraPosition": setCameraPosition(args, cbId); break;

            case "subscribe":    subscribe(args, cbId);    break;
            case "unsubscribe":  unsubscribe(args, cbId);  break;

            case "updateView":   updateView(args, cbId);   break;
            case "setVisibility": setVisibility(args, cbId); break;
            case "userInvited":  userInvited(cbId);         break;
            case "signal":       signal(args, cbId);        break;

            // Resolve imediatamente.
            case "exceptionHandler": resolveCallback(cbId, null); break;

            default:
                Log.w(TAG, "unknown action: " + action);
                resolveCallback(cbId, null);
                break;
        }
    }

    /**
     * Cria a {@link Session} com os parâmetros recebidos.
     * args[0]=apiKey, args[1]=sessionId, args[2]=JSONObject{video, audio, guest}.
     */
    private void initSession(JSONArray args, int cbId) {
        // A missing index yields null and causes the rejection below. An empty string still passes
        // this check.
        String apiKey    = args.optString(0, null);
        String sessionId = args.optString(1, null);
        if (apiKey == null || sessionId == null) {
            rejectCallback(cbId, "initSession: missing apiKey or sessionId");
            return;
        }

        // Prefer flags passed from JS.
        JSONObject prefs = args.optJSONObject(2);
        if (prefs != null) {
            video = prefs.optBoolean("video", true);
            audio = prefs.optBoolean("audio", true);
            guest = prefs.optBoolean("guest", false);
        }

        // This bridge registers itself for all five session listener interfaces, so each session
        // callback further down reaches this object.
        session = new Session.Builder(webView.getContext(), apiKey, sessionId).build();
        session.setSessionListener(this);
        session.setSignalListener(this);
        session.setConnectionListener(this);
        session.setReconnectionListener(this);
        session.setStreamPropertiesListener(this);

        // The per-session caches are emptied so that stream and connection ids from an earlier
        // session cannot be subscribed to or signalled. eventCallbacks is kept, so listeners
        // registered before initSession still work afterwards.
        subscribers.clear();
        streamDictionary.clear();
        connectionDictionary.clear();

        Log.d(TAG, "session initialized (apiKey=" + apiKey + ")");
        resolveCallback(cbId, null);
    }

    /** args[0]=token. */
    private void connectSession(JSONArray args, int cbId) {
        String token = args.optString(0, null);
        if (token == null) {
            rejectCallback(cbId, "connect: missing token");
            return;
        }
        if (session == null) {
            rejectCallback(cbId, "connect: no session");
            return;
        }
        // connect only starts connecting, and the callback resolves at once. Success or failure
        // comes later as a sessionConnected or sessionError event.
        session.connect(token);
        resolveCallback(cbId, null);
    }

    /**
     * Desconecta a sessão e liberta todos os recursos nativos.
     */
    private void disconnect(int cbId) {
        // Remove publisher view from container.
        if (publisher != null) {
            if (publisher.getView() != null) {
                publisherContainer.removeView(publisher.getView());
            }
            // The publisher is destroyed without unpublish. The session reference is kept, while
            // cleanup sets it to null.
            publisher.destroy();
            publisher = null;
        }

        // Remove subscriber views from container.
        for (Subscriber sub : subscribers.values()) {
            // Subscribers are not unsubscribed one by one. Their views are detached and the map is
            // emptied, and session.disconnect below ends the session as a whole.
            if (sub.getView() != null) subscriberContainer.removeView(sub.getView());
        }
        subscribers.clear();
        // connectionDictionary and eventCallbacks are left in place. Handlers registered through
        // addEvent therefore still receive the sessionDisconnected event that onDisconnected
        // sends.
        streamDictionary.clear();

        // Destrói o tratamento de convidados.
        invitationManager.destroy();

        if (session != null) {
            session.disconnect();
        }
        // The callback resolves as soon as disconnection is requested. The matching event follows
        // from onDisconnected.
        resolveCallback(cbId, null);
    }

    /**
     * Regista um listener de eventos. O cbId é resolvido a cada evento futuro.
     */
    private void addEvent(JSONArray args, int cbId) {
        String eventType = args.optString(0, null);
        // A missing event name returns without settling the callback at all.
        if (eventType == null) return;
        // There is one id per event name. Registering the same name again replaces the earlier id,
        // so two addEvent('sessionEvents') calls leave only the second one receiving events.
        eventCallbacks.put(eventType, cbId);
        Log.d(TAG, "registered event listener for '" + eventType + "' (cbId=" + cbId + ")");
    }

    /**
     * Cria o {@link Publisher} com as definições de vídeo/áudio e adiciona a view.
     * args[1..4] = y, x, width, height.
     */
    private void initPublisher(JSONArray args, int cbId) {
        // Builder defaults are 40000 bps audio, both tracks on, medium resolution and 30 fps.
        // Later arguments override these only when the array is long enough. The name sets
        // userType=patient, which is neither professional nor invited when this bridge parses it.
        Publisher.Builder builder = new Publisher.Builder(webView.getContext())
                .name("userType=patient&videoType=camera")
                .audioBitrate(40000)
                .audioTrack(true)
                .videoTrack(true)
                .resolution(Publisher.CameraCaptureResolution.MEDIUM)
                .frameRate(Publisher.CameraCaptureFrameRate.FPS_30);

        boolean publishAudio = true;
        boolean publishVideo = true;

        // One length check guards both indexes. With exactly 7 elements, optString(7) returns an
        // empty string, which is not "false", so video stays on. A JSON boolean false also reads
        // as "false" here.
        if (args.length() > 6) {
            publishAudio = !"false".equals(args.optString(6));
            publishVideo = !"false".equals(args.optString(7));
        }

        // Each optional setting is read only if its index exists: 12 is audio bitrate, 13 and 14
        // are the audio and video tracks, 15 is fps and 16 is the resolution text.
        if (args.length() > 12) builder.audioBitrate(args.optInt(12, 40000));
        if (args.length() > 13) builder.audioTrack(!"false".equals(args.optString(13)));
        if (args.length() > 14) builder.videoTrack(!"false".equals(args.optString(14)));
        if (args.length() > 15) {
            // Frame rates other than 1, 7 and 15 fall back to 30, so 10 or 24 gives FPS_30.
            int fps = args.optInt(15, 30);
            switch (fps) {
                case 1:  builder.frameRate(Publisher.CameraCaptureFrameRate.FPS_1);  break;
                case 7:  builder.frameRate(Publisher.CameraCaptureFrameRate.FPS_7);  break;
                case 15: builder.frameRate(Publisher.CameraCaptureFrameRate.FPS_15); break;
                default: builder.frameRate(Publisher.CameraCaptureFrameRate.FPS_30); break;
            }
        }
        if (args.length() > 16) {
            String res = args.optString(16, "");
            // Resolution is chosen by substring, with HIGH tested first. "1280x720" gives HIGH,
            // "320x240" or "352x288" gives LOW, and "640x480" gives MEDIUM. Any text containing
            // "720" also matches HIGH.
            if (res.contains("1280") || res.contains("720")) {
                builder.resolution(Publisher.CameraCaptureResolution.HIGH);
            } else if (res.contains("320") || res.contains("240") || res.contains("352") || res.contains("288")) {
                builder.resolution(Publisher.CameraCaptureResolution.LOW);
            } else {
                builder.resolution(Publisher.CameraCaptureResolution.MEDIUM);
            }
        }

        publisher = builder.build();
        publisher.setPublisherListener(this);
        // These apply the index 6 and 7 choices after build. They are separate from audioTrack and
        // videoTrack, which come from indexes 13 and 14.
        publisher.setPublishAudio(publishAudio);
        publisher.setPublishVideo(publishVideo);

        // Index 11 changes audio fallback only when present. Index 8 equal to "back" calls
        // cycleCamera once, moving away from the builder's starting camera.
        if (args.length() > 11) publisher.setAudioFallbackEnabled(!"false".equals(args.optString(11)));
        if (args.length() > 8 && "back".equals(args.optString(8))) publisher.cycleCamera();

        View pubView = publisher.getView();
        if (pubView != null) {
            // The args give y before x. Missing x or y default to 0, while a missing width or
            // height defaults to 100 logical units, which is 300 pixels at density 3.0.
            int y      = px(intFromArg(args, 1));
            int x      = px(intFromArg(args, 2));
            int width  = px(intFromArg(args, 3, 100));
            int height = px(intFromArg(args, 4, 100));

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.leftMargin = x;
            lp.topMargin  = y;
            // Margins position the view inside the container. forceZOrderOnTop then adjusts any
            // SurfaceView the SDK placed inside it.
            publisherContainer.addView(pubView, lp);
            forceZOrderOnTop(pubView);
            Log.d(TAG, "publisher view type: " + pubView.getClass().getName());
        }

        Log.d(TAG, "publisher initialized, view=" + (pubView != null)
                + (pubView != null ? " size=" + pubView.getLayoutParams().width + "x" + pubView.getLayoutParams().height : ""));
        resolveCallback(cbId, null);
    }

    /** Publica o vídeo local na sessão. */
    private void publish(int cbId) {
        if (session == null || publisher == null) {
            rejectCallback(cbId, "publish: no session or publisher");
            return;
        }
        // The callback resolves once publishing is requested. The stream itself is reported later
        // through onStreamCreated.
        session.publish(publisher);
        Log.d(TAG, "publishing");
        resolveCallback(cbId, null);
    }

    /** Destroi o publisher e faz cleanup. */
    private void destroyPublisher(int cbId) {
        if (publisher != null) {
            // This path unpublishes first, then removes the view, then destroys. disconnect and
            // cleanup destroy without unpublishing.
            if (session != null) session.unpublish(publisher);
            if (publisher.getView() != null) publisherContainer.removeView(publisher.getView());
            publisher.destroy();
        }
        // The field is cleared even if it was already null, so this action always resolves.
        publisher = null;
        resolveCallback(cbId, null);
    }

    /** Despublica o vídeo local. */
    private void unpublish(int cbId) {
        if (session != null && publisher != null) {
            // The publisher and its view stay in place, so publish can be called again with the
            // same object.
            session.unpublish(publisher);
        }
        resolveCallback(cbId, null);
    }

    /** args[0]="true"|"false". */
    private void publishAudio(JSONArray args, int cbId) {
        // Anything except "false" enables audio, so a missing argument, read as an empty string,
        // turns audio on.
        boolean enabled = !"false".equals(args.optString(0));
        if (publisher != null) publisher.setPublishAudio(enabled);
        resolveCallback(cbId, null);
    }

    /** args[0]="true"|"false". */
    private void publishVideo(JSONArray args, int cbId) {
        // Same rule as publishAudio: a missing argument or "true" enables video.
        boolean enabled = !"false".equals(args.optString(0));
        if (publisher != null) publisher.setPublishVideo(enabled);
        resolveCallback(cbId, null);
    }

    /** Alterna entre câmara frontal e traseira. */
    private void setCameraPosition(JSONArray args, int cbId) {
        if (publisher != null) {
            // The arguments are ignored and each call toggles the camera. Calling it twice with
            // "back" returns to the starting camera.
            publisher.cycleCamera();
        }
        resolveCallback(cbId, null);
    }

    /**
     * Subscreve a um stream remoto e adiciona a view.
     * args[0]=streamId, args[6]=subscribeToAudio, args[7]=subscribeToVideo.
     * Para invited: a view é entregue ao {@link #invitationManager}.
     * Para os restantes: adiciona ao {@link #subscriberContainer}.
     */
    private void subscribe(JSONArray args, int cbId) {
        String streamId = args.optString(0, null);
        if (streamId == null) {
            rejectCallback(cbId, "subscribe: missing streamId");
            return;
        }

        // The stream must already be cached by onStreamReceived or onStreamCreated. An id that was
        // never seen, or that onStreamDropped has removed, is rejected.
        Stream stream = streamDictionary.get(streamId);
        if (stream == null) {
            rejectCallback(cbId, "subscribe: stream not found");
            return;
        }

        // The subscriber's listeners point back to this bridge, so the subscriber and video
        // callbacks further down come from here.
        Subscriber subscriber = new Subscriber.Builder(webView.getContext(), stream).build();
        subscriber.setSubscriberListener(this);
        subscriber.setVideoListener(this);

        if (session != null) {
            // Without a session the subscriber is still stored and its view placed, but no
            // subscribe call is made.
            session.subscribe(subscriber);
        }
        // Storing the subscriber under streamId lets unsubscribe, updateView and onStreamDropped
        // find it. A previous entry for the same id is replaced.
        subscribers.put(streamId, subscriber);

        String userType = userTypeFromStream(stream);
        View subView = subscriber.getView();

        // Só invited streams recebem tratamento de convite.
        boolean isInvited = USER_TYPE_INVITED.equals(userType);

        if (isInvited) {
            // Invited: configura renderer para FILL (corte de bordas).
            subscriber.getRenderer().setStyle(
                    "STYLE_VIDEO_SCALE",
                    "STYLE_VIDEO_FILL");
        }

        if (isInvited) {
            // A null view is treated the same as no free slot. Otherwise attachInvitedSubscriber
            // decides whether the view is taken.
            boolean granted = subView != null && invitationManager.attachInvitedSubscriber(subscriber, subView);
            if (!granted) {
                // Sem slot disponível: desfazer a subscrição.
                if (session != null) session.unsubscribe(subscriber);
                subscribers.remove(streamId);
                Log.w(TAG, "invited stream received but no invitation slot available: " + streamId);
                resolveCallback(cbId, null);
                return;
            }
        } else if (subView != null) {
            // Non-invited views fill the whole subscriber container until updateView resizes them.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // Screen share: FIT para vídeo completo sem corte; restantes: FILL.
            String videoType = videoTypeFromStream(stream);
            // The check uses videoType from the stream name, not the SDK's video type. Only a name
            // containing videoType=screenShare gets FIT; every other stream gets FILL.
            if ("screenShare".equals(videoType)) {
                subscriber.getRenderer().setStyle(
                        "STYLE_VIDEO_SCALE",
                        "STYLE_VIDEO_FIT");
            } else {
                subscriber.getRenderer().setStyle(
                        "STYLE_VIDEO_SCALE",
                        "STYLE_VIDEO_FILL");
            }
            subscriberContainer.addView(subView, lp);
        }

        // Opcional: subscribeToAudio / subscribeToVideo.
        if (args.length() > 6 && "false".equals(args.optString(6))) subscriber.setSubscribeToAudio(false);
        if (args.length() > 7 && "false".equals(args.optString(7))) subscriber.setSubscribeToVideo(false);

        Log.d(TAG, "subscribed to stream " + streamId + ", view=" + (subView != null)
                + (subView != null ? " size=" + subView.getLayoutParams().width + "x" + subView.getLayoutParams().height : ""));
        resolveCallback(cbId, null);
    }

    /** args[0]=streamId. */
    private void unsubscribe(JSONArray args, int cbId) {
        String streamId = args.optString(0, null);
        if (streamId == null) {
            // A missing id still resolves, and an unknown id is a silent no-op.
            resolveCallback(cbId, null);
            return;
        }

        Subscriber sub = subscribers.get(streamId);
        if (sub != null) {
            if (session != null) session.unsubscribe(sub);
            View subView = sub.getView();
            if (subView != null) subscriberContainer.removeView(subView);
            subscribers.remove(streamId);
        }
        resolveCallback(cbId, null);
    }

    /**
     * Reposiciona e redimensiona uma view OT no ecrã.
     * args[0]=id ("TBPublisher" ou streamId), args[1]=y, args[2]=x,
     * args[3]=width, args[4]=height.
     */
    private void updateView(JSONArray args, int cbId) {
        // Six arguments are required even though only indexes 0 to 4 are read. Shorter calls
        // resolve without changing anything.
        if (args.length() < 6) {
            resolveCallback(cbId, null);
            return;
        }
        String id  = args.optString(0, "");
        int y      = px(intFromArg(args, 1));
        int x      = px(intFromArg(args, 2));
        // Missing or non-numeric sizes become 0 here, unlike initPublisher's default of 100. An
        // empty width therefore gives a view 0 pixels wide.
        int width  = px(intFromArg(args, 3));
        int height = px(intFromArg(args, 4));

        Log.d(TAG, "updateView: id=" + id + " pos=(" + x + "," + y + ") size=" + width + "x" + height);

        // "TBPublisher" selects the local view. Any other id is looked up as a subscriber
        // streamId, and an unknown id changes nothing.
        if ("TBPublisher".equals(id)) {
            if (publisher != null && publisher.getView() != null) {
                View view = publisher.getView();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                lp.leftMargin = x;
                lp.topMargin  = y;
                view.setLayoutParams(lp);
                // Only the publisher view is raised to translationZ 10. That value is also what
                // onStreamCreated passes to InvitationManager.initialize.
                view.setTranslationZ(10f);
            }
        } else {
            Subscriber sub = subscribers.get(id);
            if (sub != null && sub.getView() != null) {
                View view = sub.getView();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                lp.leftMargin = x;
                lp.topMargin  = y;
                view.setLayoutParams(lp);
            }
        }
        resolveCallback(cbId, null);
    }

    /** args[0]=boolean (por omissão true). */
    private void setVisibility(JSONArray args, int cbId) {
        // optBoolean accepts a boolean or the strings "true" and "false". Anything else, or no
        // argument at all, leaves everything visible. Hiding uses GONE, so the containers also
        // drop out of layout.
        boolean visible = args.optBoolean(0, true);
        int visibility  = visible ? View.VISIBLE : View.GONE;
        publisherContainer.setVisibility(visibility);
        subscriberContainer.setVisibility(visibility);
        invitationManager.setVisibility(visibility);
        resolveCallback(cbId, null);
    }

    /** Notifica o InvitationManager de um pedido de convite. */
    private void userInvited(int cbId) {
        // This only forwards the request. Any reply to JS comes through
        // InvitationManagerEventsHandler.
        invitationManager.invitationRequested();
        resolveCallback(cbId, null);
    }

    /**
     * Envia um sinal OT.
     * args[0]=type, args[1]=data, args[2]=recipientConnectionId (opcional).
     */
    private void signal(JSONArray args, int cbId) {
        // All three arguments must be present, even when the recipient is empty. A short array or
        // a missing session resolves without sending anything.
        if (args.length() < 3 || session == null) {
            resolveCallback(cbId, null);
            return;
        }
        String type     = args.optString(0, "");
        String signalData = args.optString(1, "");
        String connId   = args.optString(2, "");

        // An empty id gives a null recipient. A non-empty id missing from connectionDictionary
        // also gives null, so both cases send the same way.
        Connection recipient = connId.isEmpty() ? null : connectionDictionary.get(connId);
        session.sendSignal(type, signalData, recipient);
        resolveCallback(cbId, null);
    }

    // =========================================================================
    // Cleanup
    // =========================================================================

    /**
     * Limpa todos os recursos nativos sem resolver callbacks no WebView.
     */
    public void cleanup() {
        // Liberta o publisher (sem unpublish).
        if (publisher != null) {
            View v = publisher.getView();
            if (v != null) publisherContainer.removeView(v);
            publisher.destroy();
            publisher = null;
        }

        // Remove e liberta todos os subscritores.
        for (Subscriber sub : subscribers.values()) {
            View v = sub.getView();
            if (v != null) subscriberContainer.removeView(v);
        }
        subscribers.clear();

        // Destrói o estado de convite.
        invitationManager.destroy();

        // Desconecta a sessão.
        if (session != null) {
            // Unlike disconnect, this drops the session reference and empties every map, including
            // eventCallbacks. A later start therefore needs initSession and fresh addEvent calls.
            session.disconnect();
            session = null;
        }

        streamDictionary.clear();
        connectionDictionary.clear();
        // With eventCallbacks empty, any sessionDisconnected event that onDisconnected raises
        // afterwards finds no listener and is only logged.
        eventCallbacks.clear();
    }

    // =========================================================================
    // Resolução de callbacks JS
    // =========================================================================

    /** Resolve o callback identificado por {@code cbId}. */
    private void resolveCallback(int cbId, JSONObject result) {
        // A null result is sent as the JS literal null. An object is inlined as JSON text, which
        // is also valid JS.
        String resultJson = result != null ? result.toString() : "null";
        // The guard skips the call if the page has not defined __otResolve. The third argument,
        // false, marks this as a reply rather than an event.
        String js = "if(window.__otResolve)window.__otResolve(" + cbId
                + "," + resultJson + ",false)";
        // The evaluation is posted again, so it runs after the current main-thread work, including
        // the rest of the handler that called this.
        mainHandler.post(() -> webView.evaluateJavascript(js, null));
    }

    /** Rejeita o callback identificado por {@code cbId} com {@code message}. */
    private void rejectCallback(int cbId, String message) {
        // Literal de string JS com escape completo da mensagem.
        String escaped = JSONObject.quote(message);
        // quote wraps the message in double quotes and escapes quotes and control characters. This
        // keeps text such as bad "id" from breaking the script.
        String js = "if(window.__otReject)window.__otReject(" + cbId + "," + escaped + ")";
        mainHandler.post(() -> webView.evaluateJavascript(js, null));
    }

    // =========================================================================
    // Disparo de eventos
    // =========================================================================

    /**
     * Dispara um evento para o listener registado via {@code addEvent(eventName)}.
     * Recorre a {@code window.__otResolve} com {@code isEvent=true} para re-usar o
     * canal de callbacks já existente.
     *
     * @param eventName chave do listener (ex.: "sessionEvents", "subscriberEvents")
     * @param eventType tipo do evento (ex.: "streamCreated", "connected")
     * @param data      objecto com os dados do evento (pode ser {@code null})
     */
    private void triggerEvent(String eventName, String eventType, JSONObject data) {
        // An event with no registered listener is dropped after logging. Nothing is queued for a
        // later addEvent.
        Integer cbId = eventCallbacks.get(eventName);
        if (cbId == null) {
            Log.d(TAG, "no callback registered for event '" + eventName + "' (type=" + eventType + ")");
            return;
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("eventType", eventType);
            // The payload is {eventType, data}, with data omitted when null. sessionReconnecting,
            // for example, sends only its eventType.
            if (data != null) payload.put("data", data);
            String js = "if(window.__otResolve)window.__otResolve(" + cbId + ","
                    + payload.toString() + ",true)";
            mainHandler.post(() -> webView.evaluateJavascript(js, null));
        } catch (JSONException e) {
            Log.e(TAG, "failed to serialize event", e);
        }
    }

    // =========================================================================
    // Helpers de serialização
    // =========================================================================

    /**
     * Serializa uma {@link Connection} para o formato esperado pelo webview.
     * Timestamp convertido de milissegundos para segundos.
     */
    private JSONObject connectionData(Connection connection) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("connectionId", connection.getConnectionId());
        // Segundos
        obj.put("creationTime", String.valueOf(connection.getCreationTime().getTime() / 1000L));
        if (connection.getData() != null) {
            obj.put("data", connection.getData());
        }
        return obj;
    }

    /**
     * Serializa um {@link Stream} para o formato esperado pelo webview.
     *
     * @param stream  stream em causa.
     * @return JSONObject com os dados do stream, da conexão, dimensões e tipos.
     */
    private JSONObject streamData(Stream stream) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("streamId", stream.getStreamId());
        // connectionId appears both at the top level and inside the nested connection object.
        obj.put("connectionId", stream.getConnection().getConnectionId());
        obj.put("connection", connectionData(stream.getConnection()));
        // Segundos
        obj.put("creationTime", String.valueOf(stream.getCreationTime().getTime() / 1000L));
        obj.put("hasAudio", stream.hasAudio());
        obj.put("hasVideo", stream.hasVideo());
        // null-safe
        obj.put("name", stream.getName() != null ? stream.getName() : "");

        // These are the dimensions at serialization time. streamPropertyChanged sends the new size
        // separately, in newValue.
        JSONObject videoDims = new JSONObject();
        videoDims.put("width",  stream.getVideoWidth());
        videoDims.put("height", stream.getVideoHeight());
        obj.put("videoDimensions", videoDims);

        String videoType;
        // This videoType comes from the SDK enum, so a screen stream reports "screen". That
        // differs from the name-derived "screenShare" that subscribe checks. Any other enum value
        // is reported as "custom".
        switch (stream.getStreamVideoType()) {
            case StreamVideoTypeCamera: videoType = "camera"; break;
            case StreamVideoTypeScreen: videoType = "screen"; break;
            default:                    videoType = "custom"; break;
        }
        obj.put("videoType", videoType);
        obj.put("userType", userTypeFromStream(stream));

        return obj;
    }


    /**
     * Extrai o {@code userType} do nome do stream; default "professional".
     */
    private String userTypeFromStream(Stream stream) {
        String raw = stream.getName() != null ? stream.getName() : "";
        Map<String, String> params = parametersFromStreamName(raw);
        String userType = params.get("userType");
        // A name without userType, such as "videoType=camera", counts as professional.
        // "userType=patient" returns "patient".
        return userType != null ? userType : USER_TYPE_PROFESSIONAL;
    }

    /** Extrai o {@code videoType} do nome do stream; default "camera". */
    private String videoTypeFromStream(Stream stream) {
        String raw = stream.getName() != null ? stream.getName() : "";
        Map<String, String> params = parametersFromStreamName(raw);
        String videoType = params.get("videoType");
        // A name such as "userType=invited" has no videoType, so it yields "camera".
        return videoType != null ? videoType : "camera";
    }

    /**
     * true se o stream não é de um profissional ou se não resta nenhum profissional.
     */
    private boolean isStreamHangUp(Stream stream) {
        // A dropped non-professional stream always counts as a hang-up. A professional one counts
        // only when no professional stream is left in streamDictionary.
        return !isStreamProfessional(stream) || !hasAtLeastOneProfessional();
    }

    private boolean isStreamProfessional(Stream stream) {
        return USER_TYPE_PROFESSIONAL.equals(userTypeFromStream(stream));
    }

    private boolean hasAtLeastOneProfessional() {
        // Every cached stream is checked, including the local publisher's own stream added by
        // onStreamCreated.
        for (Stream s : streamDictionary.values()) {
            if (isStreamProfessional(s)) return true;
        }
        return false;
    }

    /**
     * Parse do nome do stream no formato {@code "key1=val1&key2=val2"}.
     */
    private Map<String, String> parametersFromStreamName(String name) {
        Map<String, String> params = new HashMap<>();
        if (name == null || name.isEmpty()) return params;
        for (String pair : name.split("&")) {
            // Splitting on the first "=" keeps later "=" signs in the value, so "a=b=c" maps a to
            // "b=c". Pairs without "=" are skipped, and a repeated key keeps its last value.
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) params.put(kv[0], kv[1]);
        }
        return params;
    }

    // =========================================================================
    // Helpers de vista
    // =========================================================================

    /** Converte lógico (dp do CSS) → pixels Android. */
    private int px(int logical) {
        // Math.round rounds halves up: 10 at density 1.5 gives 15, and 11 gives 16.5, which
        // becomes 17.
        return Math.round(logical * density);
    }

    /**
     * Percorre a hierarquia de vistas e força {@code setZOrderOnTop(true)} em todas
     * as {@link SurfaceView}s encontradas, com formato transparente.
     */
    private void forceZOrderOnTop(View view) {
        if (view instanceof SurfaceView) {
            SurfaceView sv = (SurfaceView) view;
            // setZOrderOnTop places the surface above its window. The transparent format lets
            // areas without video show what lies beneath.
            sv.setZOrderOnTop(true);
            sv.getHolder().setFormat(PixelFormat.TRANSPARENT);
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            // The recursion reaches SurfaceViews at any depth, but only among the children present
            // at call time.
            for (int i = 0; i < vg.getChildCount(); i++) {
                forceZOrderOnTop(vg.getChildAt(i));
            }
        }
    }

    /** Extrai int do args evitando crashes por tipo inesperado. */
    private int intFromArg(JSONArray args, int idx) {
        return intFromArg(args, idx, 0);
    }

    private int intFromArg(JSONArray args, int idx, int defaultValue) {
        // An out-of-range index returns the default before any JSON access.
        if (idx >= args.length()) return defaultValue;
        try {
            // There are three attempts in order: getInt, then getDouble truncated toward zero,
            // then parseInt of the string. If all fail, for example with "abc" or a nested object,
            // the default is returned.
            return args.getInt(idx);
        } catch (JSONException e) {
            try {
                return (int) args.getDouble(idx);
            } catch (JSONException e2) {
                try {
                    return Integer.parseInt(args.getString(idx));
                } catch (Exception e3) {
                    return defaultValue;
                }
            }
        }
    }

    // =========================================================================
    // SessionListener
    // =========================================================================

    @Override
    public void onConnected(Session session) {
        Log.d(TAG, "session connected");
        // The local connection is cached so that signal() can address it by id, just like remote
        // connections.
        Connection conn = session.getConnection();
        if (conn != null) {
            connectionDictionary.put(conn.getConnectionId(), conn);
        }
        try {
            JSONObject data = new JSONObject();
            // If getConnection returns null, the event still fires, with an empty data object.
            if (conn != null) data.put("connection", connectionData(conn));
            triggerEvent("sessionEvents", "sessionConnected", data);
        } catch (JSONException e) {
            Log.e(TAG, "sessionConnected event error", e);
        }
    }

    @Override
    public void onDisconnected(Session session) {
        Log.d(TAG, "session disconnected");
        // Limpa as views OT.

        for (Subscriber sub : subscribers.values()) {
            View v = sub.getView();
            if (v != null) subscriberContainer.removeView(v);
        }
        subscribers.clear();


        if (publisher != null && publisher.getView() != null) {
            publisherContainer.removeView(publisher.getView());
        }

        invitationManager.destroy();

        try {
            JSONObject data = new JSONObject();
            // The reason is always the fixed text "clientDisconnected", whatever ended the
            // session.
            data.put("reason", "clientDisconnected");
            triggerEvent("sessionEvents", "sessionDisconnected", data);
        } catch (JSONException e) {
            Log.e(TAG, "sessionDisconnected event error", e);
        }
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Log.d(TAG, "stream created: " + stream.getStreamId() + " name=" + stream.getName());
        // This cache is what makes subscribe possible. JS takes the streamId from the
        // streamCreated payload and passes it back.
        streamDictionary.put(stream.getStreamId(), stream);

        try {
            JSONObject data = new JSONObject();
            data.put("stream", streamData(stream));
            triggerEvent("sessionEvents", "streamCreated", data);
        } catch (JSONException e) {
            Log.e(TAG, "streamCreated event error", e);
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.d(TAG, "stream destroyed: " + stream.getStreamId());
        String userType = userTypeFromStream(stream);
        // userType is worked out from the stream name alone, before the stream is removed from the
        // cache.
        boolean isInvited = USER_TYPE_INVITED.equals(userType);

        Subscriber sub = subscribers.get(stream.getStreamId());
        if (sub != null) {
            // Invited subscribers are unsubscribed and handed to InvitationManager. Others only
            // lose their view, without an unsubscribe call.
            if (isInvited) {
                if (session != null) session.unsubscribe(sub);
                invitationManager.handleInvitedStreamDropped(sub);
            } else {
                View v = sub.getView();
                if (v != null) subscriberContainer.removeView(v);
            }
            subscribers.remove(stream.getStreamId());
        }
        // The stream is removed before isStreamHangUp runs, so it does not count as a remaining
        // professional.
        streamDictionary.remove(stream.getStreamId());

        // Invited streams não geram streamDestroyed.
        if (!isInvited && isStreamHangUp(stream)) {
            try {
                JSONObject data = new JSONObject();
                data.put("stream", streamData(stream));
                triggerEvent("sessionEvents", "streamDestroyed", data);
            } catch (JSONException e) {
                Log.e(TAG, "streamDestroyed event error", e);
            }
        }
    }

    @Override
    public void onError(Session session, OpentokError error) {
        Log.e(TAG, "session error: " + error.getMessage());
        try {
            JSONObject data = new JSONObject();
            data.put("message", error.getMessage());
            // getErrorCode() returns the SDK enum, and its own getErrorCode() gives the numeric
            // code sent to JS.
            data.put("code", error.getErrorCode().getErrorCode());
            triggerEvent("sessionEvents", "sessionError", data);
        } catch (JSONException e) {
            Log.e(TAG, "sessionError event error", e);
        }
    }


    // =========================================================================
    // SignalListener
    // =========================================================================

    @Override
    public void onSignalReceived(Session session, String type, String data, Connection connection) {
        try {
            JSONObject payload = new JSONObject();
            // A null type or null data becomes an empty string. connectionId is left out when
            // there is no sender connection.
            payload.put("type", type != null ? type : "");
            payload.put("data", data != null ? data : "");
            if (connection != null) payload.put("connectionId", connection.getConnectionId());
            triggerEvent("sessionEvents", "signalReceived", payload);
        } catch (JSONException e) {
            Log.e(TAG, "signalReceived event error", e);
        }
    }


    // =========================================================================
    // ConnectionListener
    // =========================================================================

    @Override
    public void onConnectionCreated(Session session, Connection connection) {
        // Remote connections are cached so signal() can target them by id. onConnectionDestroyed
        // removes them again and sends no event.
        connectionDictionary.put(connection.getConnectionId(), connection);
        try {
            JSONObject data = new JSONObject();
            data.put("connection", connectionData(connection));
            triggerEvent("sessionEvents", "connectionCreated", data);
        } catch (JSONException e) {
            Log.e(TAG, "connectionCreated event error", e);
        }
    }

    @Override
    public void onConnectionDestroyed(Session session, Connection connection) {
        connectionDictionary.remove(connection.getConnectionId());
    }


    // =========================================================================
    // ReconnectionListener
    // =========================================================================

    @Override
    public void onReconnecting(Session session) {
        // No data object is passed, so the payload carries only eventType, both here and in
        // onReconnected.
        triggerEvent("sessionEvents", "sessionReconnecting", null);
    }

    @Override
    public void onReconnected(Session session) {
        triggerEvent("sessionEvents", "sessionReconnected", null);
    }


    // =========================================================================
    // StreamPropertiesListener
    // =========================================================================

    @Override
    public void onStreamHasAudioChanged(Session session, Stream stream, boolean newValue) {
        try {
            JSONObject data = new JSONObject();
            data.put("stream", streamData(stream));
            // changedProperty names the field that changed. newValue is the SDK's boolean, while
            // the stream object is serialized at the same moment.
            data.put("changedProperty", "hasAudio");
            data.put("newValue", newValue);
            triggerEvent("sessionEvents", "streamPropertyChanged", data);
        } catch (JSONException e) {
            Log.e(TAG, "streamPropertyChanged event error", e);
        }
    }

    @Override
    public void onStreamHasVideoChanged(Session session, Stream stream, boolean newValue) {
        try {
            JSONObject data = new JSONObject();
            data.put("stream", streamData(stream));
            data.put("changedProperty", "hasVideo");
            data.put("newValue", newValue);
            triggerEvent("sessionEvents", "streamPropertyChanged", data);
        } catch (JSONException e) {
            Log.e(TAG, "streamPropertyChanged event error", e);
        }
    }

    @Override
    public void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height) {
        try {
            JSONObject data = new JSONObject();
            data.put("stream", streamData(stream));
            data.put("changedProperty", "videoDimensions");
            JSONObject dims = new JSONObject();
            dims.put("width",  width);
            dims.put("height", height);
            // For dimension changes, newValue is a {width, height} object rather than a single
            // value.
            data.put("newValue", dims);
            triggerEvent("sessionEvents", "streamPropertyChanged", data);
        } catch (JSONException e) {
            Log.e(TAG, "streamPropertyChanged event error", e);
        }
    }

    /**
     * Video type changes produce no event.
     */
    @Override
    public void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType newValue) {
    }

    // =========================================================================
    // PublisherKit.PublisherListener
    // =========================================================================

    @Override
    public void onStreamCreated(PublisherKit publisher, Stream stream) {
        Log.d(TAG, "publisher stream created");
        // The local stream joins streamDictionary, so JS can subscribe to it by id and
        // hasAtLeastOneProfessional iterates over it.
        streamDictionary.put(stream.getStreamId(), stream);
        // This runs only in guest mode and is skipped once isInitialized reports true. The same
        // guard is checked again inside the posted task.
        if (guest && !invitationManager.isInitialized()) {
            if (this.publisher != null && this.publisher.getView() != null) {
                View publisherView = this.publisher.getView();
                // post defers the measurement to a later main-thread turn, when layout may have
                // run. A width of 0 means it has not run yet.
                publisherView.post(() -> {
                    if (invitationManager.isInitialized()) return;
                    // Tenta obter dimensões reais primeiro; se ainda for 0, usa
                    // os width/height dos LayoutParams.
                    ViewGroup.LayoutParams lp = publisherView.getLayoutParams();
                    // Example: before layout, getWidth returns 0, so an lp.width of 300 pixels set
                    // by initPublisher is used instead.
                    int w = publisherView.getWidth() > 0
                            ? publisherView.getWidth()
                            : (lp != null ? lp.width : 0);
                    int h = publisherView.getHeight() > 0
                            ? publisherView.getHeight()
                            : (lp != null ? lp.height : 0);
                    // Position stays at 0,0 unless the params are FrameLayout ones, which carry
                    // the margins that initPublisher or updateView set.
                    int x = 0, y = 0;
                    if (lp instanceof FrameLayout.LayoutParams) {
                        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                        x = flp.leftMargin;
                        y = flp.topMargin;
                    }
                    invitationManager.initialize(w, h, x, y, publisherView.getTranslationZ());
                });
            }
        }
        try {
            JSONObject data = new JSONObject();
            data.put("stream", streamData(stream));
            // The local stream is reported under publisherEvents, while remote streams use
            // sessionEvents.
            triggerEvent("publisherEvents", "streamCreated", data);
        } catch (JSONException e) {
            Log.e(TAG, "publisher streamCreated event error", e);
        }
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisher, Stream stream) {
        Log.d(TAG, "publisher stream destroyed");
        // Only the stream cache and the JS event change here; the publisher object and its view
        // stay.
        streamDictionary.remove(stream.getStreamId());
        try {
            JSONObject data = new JSONObject();
            data.put("stream", streamData(stream));
            triggerEvent("publisherEvents", "streamDestroyed", data);
        } catch (JSONException e) {
            Log.e(TAG, "publisher streamDestroyed event error", e);
        }
    }

    @Override
    public void onError(PublisherKit publisher, OpentokError error) {
        // Publisher errors are only logged; no event reaches JS.
        Log.e(TAG, "publisher error: " + error.getMessage());
    }


    // =========================================================================
    // SubscriberKit.SubscriberListener
    // =========================================================================

    @Override
    public void onConnected(SubscriberKit subscriber) {
        Log.d(TAG, "subscriber connected to stream");
        // An empty id is sent when the subscriber has no stream.
        String streamId = subscriber.getStream() != null ? subscriber.getStream().getStreamId() : "";

        try {
            JSONObject data = new JSONObject();
            data.put("streamId", streamId);
            // The same data goes to two listeners: to subscriberEvents as "connected" and to
            // sessionEvents as "subscribedToStream".
            triggerEvent("subscriberEvents", "connected",          data);
            triggerEvent("sessionEvents",    "subscribedToStream", data);
        } catch (JSONException e) {
            Log.e(TAG, "subscriber connected event error", e);
        }
    }

    @Override
    public void onDisconnected(SubscriberKit subscriber) {
        String streamId = subscriber.getStream() != null ? subscriber.getStream().getStreamId() : "";
        try {
            JSONObject data = new JSONObject();
            data.put("streamId", streamId);
            triggerEvent("subscriberEvents", "disconnected", data);
        } catch (JSONException e) {
            Log.e(TAG, "subscriber disconnected event error", e);
        }
    }

    @Override
    public void onError(SubscriberKit subscriber, OpentokError error) {
        Log.e(TAG, "subscriber error: " + error.getMessage());
        String streamId = subscriber.getStream() != null ? subscriber.getStream().getStreamId() : "";
        try {
            JSONObject data = new JSONObject();
            data.put("streamId", streamId);
            // A subscriber error is reported as a "disconnected" event with the fixed errorCode
            // 1600, not the SDK's own code.
            data.put("errorCode", 1600);
            triggerEvent("subscriberEvents", "disconnected", data);
        } catch (JSONException e) {
            Log.e(TAG, "subscriber error event error", e);
        }
    }


    // =========================================================================
    // SubscriberKit.VideoListener
    // =========================================================================

    @Override
    public void onVideoDataReceived(SubscriberKit subscriber) {
        // In guest mode, video from a professional stream asks InvitationManager to redraw. This
        // happens on each video-data callback, and the event carries no stream id.
        if (guest && subscriber.getStream() != null
                && isStreamProfessional(subscriber.getStream())) {
            invitationManager.reDrawView();
        }
        triggerEvent("subscriberEvents", "videoDataReceived", null);
    }

    /**
     * Video disable warnings, and the lifting of those warnings, produce no event.
     */
    @Override
    public void onVideoDisableWarning(SubscriberKit subscriber) {
    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriber) {
    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriber, String reason) {
        try {
            JSONObject data = new JSONObject();
            // A null reason is sent as an empty string, here and in onVideoEnabled.
            data.put("reason", reason != null ? reason : "");
            triggerEvent("subscriberEvents", "videoDisabled", data);
        } catch (JSONException e) {
            Log.e(TAG, "videoDisabled event error", e);
        }
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriber, String reason) {
        try {
            JSONObject data = new JSONObject();
            data.put("reason", reason != null ? reason : "");
            triggerEvent("subscriberEvents", "videoEnabled", data);
        } catch (JSONException e) {
            Log.e(TAG, "videoEnabled event error", e);
        }
    }


    // =========================================================================
    // InvitationManagerListener
    // =========================================================================

    private class InvitationManagerEventsHandler implements InvitationManagerListener {

        @Override
        public void onInvitationRequest() {
            // InvitationManager callbacks become sessionEvents through the same triggerEvent path.
            triggerEvent("sessionEvents", "didSelectInvite", null);
        }

        @Override
        public void onInvitationKickedOut(Connection connection) {
            try {
                JSONObject data = new JSONObject();
                // sessionId is added only while a session exists. After cleanup the field is
                // absent.
                if (session != null) data.put("sessionId", session.getSessionId());
                if (connection != null) data.put("connectionId", connection.getConnectionId());
                triggerEvent("sessionEvents", "didKickOutInvite", data);
            } catch (JSONException e) {
                Log.e(TAG, "didKickOutInvite event error", e);
            }
        }
    }
}
