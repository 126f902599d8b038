// Stand-in for the OpenTok Android SDK's Session (a video service with native libraries that can't run here):
// a local in-process session. Every Session built with the same session id joins one room, and the connections,
// published streams, stream changes and signals of one party reach the other parties' listeners in this process.
// Listeners are called on the main looper, after the call that caused them.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public interface ReconnectionListener {
        void onReconnecting(Session session);

        void onReconnected(Session session);
    }

    public interface StreamPropertiesListener {
        void onStreamHasAudioChanged(Session session, Stream stream, boolean newValue);

        void onStreamHasVideoChanged(Session session, Stream stream, boolean newValue);

        void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height);

        void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType newValue);
    }

    /** The connected parties of each session id. */
    private static final Map<String, List<Session>> ROOMS = new HashMap<>();

    private final String sessionId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SessionListener sessionListener;
    private SignalListener signalListener;
    private ConnectionListener connectionListener;
    private StreamPropertiesListener streamPropertiesListener;
    private Connection connection;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public static class Builder {
        private final String sessionId;

        /**
         * The context and API key are ignored; only the session id decides which local room a
         * session joins, and no server is contacted.
         */
        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        this.signalListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    public void setReconnectionListener(ReconnectionListener listener) {
        // A local session never loses its connection, so it never reconnects.
    }

    /**
     * Only the has-audio and has-video callbacks are ever made here; video dimension and video
     * type changes never occur.
     */
    public void setStreamPropertiesListener(StreamPropertiesListener listener) {
        this.streamPropertiesListener = listener;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * The token is never checked, so any token, even null, connects, whereas the service rejects
     * an invalid token with an error.
     */
    public void connect(String token) {
        handler.post(() -> {
            if (connection != null) return;
            List<Session> others = room();
            connection = new Connection(null);
            synchronized (ROOMS) {
                if (!ROOMS.containsKey(sessionId)) ROOMS.put(sessionId, new ArrayList<>());
                ROOMS.get(sessionId).add(this);
            }
            if (sessionListener != null) sessionListener.onConnected(this);
            for (Session other : others) {
                if (other.connectionListener != null) other.connectionListener.onConnectionCreated(other, connection);
                if (connectionListener != null) connectionListener.onConnectionCreated(this, other.connection);
                for (PublisherKit publisher : other.publishers) {
                    if (sessionListener != null) sessionListener.onStreamReceived(this, publisher.stream);
                }
            }
        });
    }

    public void disconnect() {
        handler.post(() -> {
            if (connection == null) return;
            for (PublisherKit publisher : new ArrayList<>(publishers)) unpublishNow(publisher);
            for (SubscriberKit subscriber : subscribers) subscriber.session = null;
            subscribers.clear();
            synchronized (ROOMS) {
                ROOMS.get(sessionId).remove(this);
            }
            for (Session other : room()) {
                if (other.connectionListener != null) other.connectionListener.onConnectionDestroyed(other, connection);
            }
            connection = null;
            if (sessionListener != null) sessionListener.onDisconnected(this);
        });
    }

    public void publish(PublisherKit publisher) {
        handler.post(() -> {
            if (connection == null) {
                if (publisher.publisherListener != null) publisher.publisherListener.onError(publisher,
                        new OpentokError(OpentokError.ErrorCode.SessionNotConnected, "the session is not connected"));
                return;
            }
            if (publisher.stream != null) return;
            publisher.stream = new Stream(connection, publisher.name, publisher.audioTrack && publisher.publishAudio,
                    publisher.videoTrack && publisher.publishVideo, publisher.videoWidth, publisher.videoHeight);
            publisher.session = this;
            publishers.add(publisher);
            if (publisher.publisherListener != null) publisher.publisherListener.onStreamCreated(publisher, publisher.stream);
            for (Session other : others()) {
                if (other.sessionListener != null) other.sessionListener.onStreamReceived(other, publisher.stream);
            }
        });
    }

    public void unpublish(PublisherKit publisher) {
        handler.post(() -> {
            if (publishers.contains(publisher)) unpublishNow(publisher);
        });
    }

    private void unpublishNow(PublisherKit publisher) {
        Stream stream = publisher.stream;
        publishers.remove(publisher);
        publisher.stream = null;
        publisher.session = null;
        for (Session other : others()) {
            for (SubscriberKit subscriber : new ArrayList<>(other.subscribers)) {
                if (subscriber.getStream() == stream) {
                    other.subscribers.remove(subscriber);
                    subscriber.session = null;
                }
            }
            if (other.sessionListener != null) other.sessionListener.onStreamDropped(other, stream);
        }
        if (publisher.publisherListener != null) publisher.publisherListener.onStreamDestroyed(publisher, stream);
    }

    public void subscribe(SubscriberKit subscriber) {
        handler.post(() -> {
            if (connection == null || !isPublished(subscriber.getStream())) {
                if (subscriber.subscriberListener != null) subscriber.subscriberListener.onError(subscriber,
                        new OpentokError(OpentokError.ErrorCode.StreamNotFound, "the stream is not published"));
                return;
            }
            subscriber.session = this;
            subscribers.add(subscriber);
            if (subscriber.subscriberListener != null) subscriber.subscriberListener.onConnected(subscriber);
            // Video data is reported once, at subscription, when the subscriber takes video; the
            // real SDK reports it when the first frame arrives.
            if (subscriber.receivesVideo() && subscriber.videoListener != null) {
                subscriber.videoListener.onVideoDataReceived(subscriber);
            }
        });
    }

    public void unsubscribe(SubscriberKit subscriber) {
        handler.post(() -> {
            if (subscribers.remove(subscriber)) subscriber.session = null;
        });
    }

    /** Sends a signal to the party of the given connection, or to every party (this one too) when it is null. */
    public void sendSignal(String type, String data, Connection to) {
        handler.post(() -> {
            if (connection == null) return;
            for (Session party : room()) {
                if ((to == null || party.connection == to) && party.signalListener != null) {
                    party.signalListener.onSignalReceived(party, type, data, connection);
                }
            }
        });
    }

    /** A publisher of this session turned its audio or video on or off. */
    void streamPropertyChanged(PublisherKit publisher, boolean video, boolean value) {
        handler.post(() -> {
            Stream stream = publisher.stream;
            if (stream == null || (video ? stream.hasVideo : stream.hasAudio) == value) return;
            if (video) stream.hasVideo = value;
            else stream.hasAudio = value;
            for (Session other : others()) {
                if (other.streamPropertiesListener != null) {
                    if (video) other.streamPropertiesListener.onStreamHasVideoChanged(other, stream, value);
                    else other.streamPropertiesListener.onStreamHasAudioChanged(other, stream, value);
                }
                if (!video) continue;
                for (SubscriberKit subscriber : other.subscribers) {
                    if (subscriber.getStream() == stream && subscriber.subscribeToVideo) {
                        other.videoChanged(subscriber, value, "publishVideo");
                    }
                }
            }
        });
    }

    void videoChanged(SubscriberKit subscriber, boolean enabled, String reason) {
        handler.post(() -> {
            if (subscriber.videoListener == null) return;
            if (enabled) subscriber.videoListener.onVideoEnabled(subscriber, reason);
            else subscriber.videoListener.onVideoDisabled(subscriber, reason);
        });
    }

    private boolean isPublished(Stream stream) {
        for (Session party : room()) {
            for (PublisherKit publisher : party.publishers) {
                if (publisher.stream == stream) return true;
            }
        }
        return false;
    }

    private List<Session> room() {
        synchronized (ROOMS) {
            List<Session> parties = ROOMS.get(sessionId);
            return parties == null ? new ArrayList<>() : new ArrayList<>(parties);
        }
    }

    private List<Session> others() {
        List<Session> others = room();
        others.remove(this);
        return others;
    }
}
