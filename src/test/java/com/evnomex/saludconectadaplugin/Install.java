/*
 * Shared test setup. fresh clears EvnomexApplication's static instance by reflection, so every
 * Robolectric application gets its own stores. backend and login build a stub server with one
 * client and one user and fetch a real token from its token endpoint. session packs that token
 * into the object that sync takes, and until polls a condition while running the main looper so
 * that callbacks posted from other threads are delivered.
 */
package com.evnomex.saludconectadaplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evnomex.stubs.backend.Backend;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** A fresh install for each test (EvnomexApplication is a process-wide singleton) and a backend for it. */
public class Install {

    /**
     * The base64 of client and secret, used both in the token request's Basic header and in the
     * session's clientBasic.
     */
    static final String CLIENT_BASIC = Base64.getEncoder().encodeToString("misanitas:secreto".getBytes(StandardCharsets.UTF_8));

    /** Forgets the singleton built on a previous test's application, so stores open on this one. */
    public static EvnomexApplication fresh() throws Exception {
        Field instance = EvnomexApplication.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A static field is set with a null target; getInstance then builds a new instance on the
        // current application.
        instance.set(null, null);
        return EvnomexApplication.getInstance(RuntimeEnvironment.getApplication());
    }

    public static Backend backend() throws Exception {
        // User id 42 is the id that the device tests read measures for.
        return new Backend().client("misanitas", "secreto").user("ana", "clave", "42").start(0);
    }

    /** The session the web app passes to "sync", with the given access token. */
    public static JSONObject session(Backend backend, String token) throws Exception {
        return new JSONObject().put("access_token", token).put("usuarioId", "42").put("usuarioLogin", "ana")
                .put("password", "clave").put("endPoint", backend.endPoint()).put("clientBasic", CLIENT_BASIC);
    }

    /** A token the backend issued, as the web app holds after logging in. */
    public static String login(Backend backend) throws Exception {
        // setDoOutput turns the request into a POST that carries the password-grant form body.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.endPoint() + "/oauth/token").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + CLIENT_BASIC);
        try (OutputStream out = c.getOutputStream()) {
            out.write("grant_type=password&username=ana&password=clave".getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter makes the scanner return the whole response as one token.
            return new JSONObject(in.useDelimiter("\\A").next()).getString("access_token");
        }
    }

    /** Lets the network threads answer and the main looper deliver, until done (at most 10 s). */
    public static void until(Callable<Boolean> done) throws Exception {
        // The condition is checked before any sleep, so one that already holds returns at once;
        // after 10 s an AssertionError fails the test instead of letting it hang.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            // Idling the main looper runs the callbacks that network threads posted there, and the
            // condition may depend on them.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
