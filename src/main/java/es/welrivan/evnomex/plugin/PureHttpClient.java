/*
 * Sends one HTTP request on a new thread and hands the outcome to the listener when it ends, as a
 * Response for both server answers and I/O failures. Response keeps the raw status and body text.
 * toJson parses the body only when asked and throws for text that is not JSON, including the empty
 * body of a failed request.
 */
package es.welrivan.evnomex.plugin;

import com.getcapacitor.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain HTTP(S) request on its own thread; the listener runs on that thread (never the UI thread),
 * so it may wait. A request that fails to connect answers status code 0.
 */
public class PureHttpClient {

    public interface ResponseListener {
        void onResponse(Response response);
    }

    public static class Response {
        private final int statusCode;
        private final String body;

        Response(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }

        public JSONObject toJson() throws JSONException {
            return new JSONObject(body);
        }
    }

    public static void request(String url, String method, String body, Map<String, String> headers, ResponseListener listener) {
        new Thread(() -> {
            // These defaults are the failure result: an IOException leaves status 0 and an empty
            // body.
            int statusCode = 0;
            String text = "";
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                // Connect and read each give up after 15 s; that surfaces as an IOException and so
                // as status 0.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                // A null body sends no payload at all, while an empty string still opens the
                // output stream and writes zero bytes.
                if (body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                statusCode = connection.getResponseCode();
                // Codes of 400 and above keep their body in the error stream, where getInputStream
                // would throw. getErrorStream may return null, and then the body stays empty.
                InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                if (in != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    in.close();
                    // The body is decoded as UTF-8 whatever charset the server declares.
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
                connection.disconnect();
            } catch (IOException e) {
                Logger.error("PureHttpClient " + method + " " + url + ": " + e);
                // getResponseCode may already have set a status before a later read failed, so a
                // 200 with a broken body still reports 0.
                statusCode = 0;
            }
            listener.onResponse(new Response(statusCode, text));
        }, "PureHttpClient").start();
    }
}
