// Replacement for the WelrivanEvnomex service's OTP endpoint (GET https://{endpointHost}/api/evnomex/otp?id=...),
// a remote service that can't be had: an HTTPS server on 127.0.0.1 that issues a new one-time password per
// patient id and keeps the last one issued for each. Its self-signed certificate (for 127.0.0.1) is made by
// the JDK's keytool at start; only a run that chooses to trust certificate() can reach it.
package com.evnomex.stubs.welrivan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OtpServer {

    private static final char[] PASSWORD = "otp-server".toCharArray();

    private final HttpsServer server;
    private final X509Certificate certificate;
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private OtpServer(int port) throws Exception {
        File keyStoreFile = File.createTempFile("otp-server", ".p12");
        keyStoreFile.delete();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "otp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        Files.delete(keyStoreFile.toPath());
        certificate = (X509Certificate) keyStore.getCertificate("otp");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/evnomex/otp", this::otp);
        server.start();
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port). */
    public static OtpServer start(int port) throws Exception {
        return new OtpServer(port);
    }

    /** The endpointHost that reaches this server, e.g. "127.0.0.1:41234". */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public X509Certificate certificate() {
        return certificate;
    }

    /** The last OTP issued for the patient id, or null. */
    public String issued(String patientId) {
        return issued.get(patientId);
    }

    public void stop() {
        server.stop(0);
    }

    private void otp(HttpExchange exchange) throws java.io.IOException {
        String id = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("id=")) {
                    id = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
                }
            }
        }
        int status;
        JSONObject body = new JSONObject();
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405;
                body.put("error", "method not allowed");
            } else if (id == null || id.trim().isEmpty()) {
                status = 400;
                body.put("error", "id required");
            } else {
                String otp = String.format("%06d", random.nextInt(1000000));
                issued.put(id, otp);
                status = 200;
                body.put("otp", otp);
            }
        } catch (org.json.JSONException e) {
            throw new java.io.IOException(e);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
