// Stand-in for the OpenTok Android SDK's Stream: a stream published by one party of a local in-process Session.
package com.opentok.android;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class Stream {

    public enum StreamVideoType {
        StreamVideoTypeCamera,
        StreamVideoTypeScreen,
        StreamVideoTypeCustom
    }

    /** Numbered in the order they are made in this process, so a run can name them. */
    private static final AtomicInteger COUNT = new AtomicInteger();
    private final String streamId = "stream-" + COUNT.incrementAndGet();
    private final Date creationTime = new Date();
    private final Connection connection;
    private final String name;
    private final int videoWidth;
    private final int videoHeight;
    boolean hasAudio;
    boolean hasVideo;

    Stream(Connection connection, String name, boolean hasAudio, boolean hasVideo, int videoWidth, int videoHeight) {
        this.connection = connection;
        this.name = name;
        this.hasAudio = hasAudio;
        this.hasVideo = hasVideo;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public String getStreamId() {
        return streamId;
    }

    public Connection getConnection() {
        return connection;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public String getName() {
        return name;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Always camera here, whatever was published; the SDK reports the stream's actual type, such
     * as StreamVideoTypeScreen for a screen share.
     */
    public StreamVideoType getStreamVideoType() {
        return StreamVideoType.StreamVideoTypeCamera;
    }
}
