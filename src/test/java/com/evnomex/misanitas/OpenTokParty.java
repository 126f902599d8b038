/*
 * Plays a second participant in an OpenTok session. It builds and connects a Session on
 * construction, can publish and unpublish one named stream and send signals, and records each
 * signal it receives as "type: data".
 */
package com.evnomex.misanitas;

import com.opentok.android.Connection;
import com.opentok.android.Publisher;
import com.opentok.android.Session;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Another party (a professional or an invited guest) of a local session of the OpenTok stand-in in stubs/. */
public class OpenTokParty implements Session.SignalListener {

    /**
     * Synchronized so the listener can add entries while a test reads the list from another
     * thread.
     */
    public final List<String> signals = Collections.synchronizedList(new ArrayList<>());
    private final Session session;
    private Publisher publisher;

    public OpenTokParty(String sessionId) {
        session = new Session.Builder(RuntimeEnvironment.getApplication(), "apiKey", sessionId).build();
        session.setSignalListener(this);
        session.connect("token");
    }

    /** Publishes a stream with the given name, e.g. "userType=invited". */
    public void publish(String name) {
        // Each publish replaces the kept publisher, so unpublish removes only the latest stream.
        publisher = new Publisher.Builder(RuntimeEnvironment.getApplication()).name(name).build();
        session.publish(publisher);
    }

    public void unpublish() {
        session.unpublish(publisher);
    }

    public void signal(String type, String data) {
        session.sendSignal(type, data, null);
    }

    public void disconnect() {
        session.disconnect();
    }

    @Override
    public void onSignalReceived(Session session, String type, String data, Connection connection) {
        signals.add(type + ": " + data);
    }
}
