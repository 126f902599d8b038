// Stand-in for the OpenTok Android SDK's SubscriberKit: receives another party's Stream from a local in-process
// Session. Its view is a plain View.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    private final Stream stream;
    private final View view;
    private final BaseVideoRenderer renderer = new BaseVideoRenderer();
    SubscriberListener subscriberListener;
    VideoListener videoListener;
    Session session;
    private boolean subscribeToAudio = true;
    boolean subscribeToVideo = true;

    SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        // A plain gray View that never shows video, unlike the SDK's subscriber view, which
        // renders the received stream.
        this.view = new View(context);
        view.setBackgroundColor(Color.GRAY);
    }

    public void setSubscriberListener(SubscriberListener listener) {
        this.subscriberListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
    }

    public Stream getStream() {
        return stream;
    }

    public View getView() {
        return view;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    /**
     * Only records the flag here; the SDK stops playing the stream's audio when it is false.
     */
    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        if (this.subscribeToVideo == subscribeToVideo) return;
        this.subscribeToVideo = subscribeToVideo;
        if (session != null && stream.hasVideo()) session.videoChanged(this, subscribeToVideo, "subscribeToVideo");
    }

    boolean receivesVideo() {
        return subscribeToVideo && stream.hasVideo();
    }
}
