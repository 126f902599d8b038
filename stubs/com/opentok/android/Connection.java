// Stand-in for the OpenTok Android SDK's Connection (a video service with native libraries that can't
// run here): one party's connection to a local in-process Session.
package com.opentok.android;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class Connection {

    /** Numbered in the order they are made in this process, so a run can name them. */
    private static final AtomicInteger COUNT = new AtomicInteger();
    private final String connectionId = "connection-" + COUNT.incrementAndGet();
    private final Date creationTime = new Date();
    private final String data;

    Connection(String data) {
        this.data = data;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public String getData() {
        return data;
    }
}
