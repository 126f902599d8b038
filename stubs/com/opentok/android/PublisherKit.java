// Stand-in for the OpenTok Android SDK's PublisherKit: the local party's audio/video, published into a local
// in-process Session. Its view is a plain View.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    final String name;
    final boolean audioTrack;
    final boolean videoTrack;
    final int videoWidth;
    final int videoHeight;
    private final View view;
    PublisherListener publisherListener;
    boolean publishAudio = true;
    boolean publishVideo = true;
    Session session;
    Stream stream;

    PublisherKit(Context context, String name, boolean audioTrack, boolean videoTrack, int videoWidth, int videoHeight) {
        this.name = name;
        this.audioTrack = audioTrack;
        this.videoTrack = videoTrack;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.view = new View(context);
        view.setBackgroundColor(Color.DKGRAY);
    }

    public void setPublisherListener(PublisherListener listener) {
        this.publisherListener = listener;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
        if (session != null) session.streamPropertyChanged(this, false, audioTrack && publishAudio);
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
        if (session != null) session.streamPropertyChanged(this, true, videoTrack && publishVideo);
    }

    /**
     * The argument is ignored here, so nothing changes; in the SDK this switches the publisher's
     * fallback to audio only.
     */
    public void setAudioFallbackEnabled(boolean enabled) {
    }

    public View getView() {
        return view;
    }

    /** Releases the capturer; the stand-in holds no camera. */
    public void destroy() {
    }
}
