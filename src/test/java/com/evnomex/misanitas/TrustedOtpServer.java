/*
 * Starts the local OTP stub on a free port and swaps the JVM-wide default HTTPS socket factory for
 * one that trusts only the stub's certificate. stop() shuts the stub down and puts back the
 * factory that was the default when this object was built.
 */
package com.evnomex.misanitas;

import com.evnomex.stubs.welrivan.OtpServer;

import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts the WelrivanEvnomex OTP replacement (HTTPS on 127.0.0.1) and has this JVM's HTTPS connections
 * trust its self-signed certificate, and only it, until stop(); the app's code keeps the default trust.
 */
public class TrustedOtpServer {

    public final OtpServer server;
    /**
     * Read during field initialisation, before the constructor body replaces the default, so
     * stop() restores the earlier factory and not the stub-only one.
     */
    private final SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();

    public TrustedOtpServer() throws Exception {
        // Port 0 lets the stub pick any free port.
        server = OtpServer.start(0);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null stream and password creates an empty store, which must happen before
        // an entry can be added.
        trusted.load(null, null);
        trusted.setCertificateEntry("otp", server.certificate());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and null randomness uses the
        // default source.
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    public void stop() {
        server.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(before);
    }
}
