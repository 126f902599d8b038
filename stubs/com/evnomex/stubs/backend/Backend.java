// Stands in for the health backend at the session's endPoint (the remote server can't be had here):
// a small working HTTP server on 127.0.0.1 with the resources RTHConnectionService and
// RTHConnectionUtils use. Tokens come from /oauth/token (password grant, Basic client); every
// /Usuarios/{usuarioId}/... call needs a Bearer token issued to that user (401 otherwise).
package com.evnomex.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Backend {

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private final Map<String, String> clients = new HashMap<>();       // client id -> secret
    private final Map<String, String[]> users = new HashMap<>();       // login -> {password, usuarioId}
    private final Map<String, String> tokens = new HashMap<>();        // access token -> usuarioId
    private final Map<String, JSONArray> data = new HashMap<>();       // usuarioId + "/" + resource -> records
    private final List<String> log = new ArrayList<>();
    private HttpServer server;
    private int port;
    private int nextId = 1;

    /** Registers an OAuth client (its Basic credentials). */
    public synchronized Backend client(String id, String secret) {
        clients.put(id, secret);
        return this;
    }

    /** Registers a user account. */
    public synchronized Backend user(String login, String password, String usuarioId) {
        users.put(login, new String[]{password, usuarioId});
        return this;
    }

    /** Starts listening on 127.0.0.1 (port 0: any free port); a stopped server keeps its data. */
    public synchronized Backend start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int port() {
        return port;
    }

    public String endPoint() {
        return "http://127.0.0.1:" + port();
    }

    /** What the server stored for a user under a resource ("Medidas", "Dispositivos", "Localizaciones", ...). */
    public synchronized JSONArray stored(String usuarioId, String resource) {
        JSONArray records = data.get(usuarioId + "/" + resource);
        try {
            return records == null ? new JSONArray() : new JSONArray(records.toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One line per request answered: "METHOD path -> status". */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        int status;
        JSONObject answer;
        synchronized (this) {
            try {
                Object[] result = route(method, path, body, exchange.getRequestHeaders().getFirst("Authorization"));
                status = (Integer) result[0];
                answer = (JSONObject) result[1];
            } catch (Exception e) {
                status = 400;
                answer = error(String.valueOf(e.getMessage()));
            }
            log.add(method + " " + path + " -> " + status);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object[] route(String method, String path, String body, String authorization) throws Exception {
        if (path.equals("/oauth/token") && method.equals("POST")) {
            return token(body, authorization);
        }
        String[] parts = path.split("/");   // "", "Usuarios", id, resource, ...
        if (parts.length < 4 || !parts[1].equals("Usuarios")) {
            return new Object[]{404, error("Recurso no encontrado")};
        }
        String usuarioId = parts[2];
        String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        if (bearer == null || !tokens.containsKey(bearer)) {
            return new Object[]{401, error("invalid_token")};
        }
        if (!tokens.get(bearer).equals(usuarioId)) {
            return new Object[]{403, error("Acceso denegado")};
        }
        String resource = parts[3];
        JSONArray records = data.get(usuarioId + "/" + resource);
        if (records == null) {
            records = new JSONArray();
            data.put(usuarioId + "/" + resource, records);
        }
        switch (resource) {
            case "Medidas":
                return medidas(method, parts, body, records);
            case "Dispositivos":
                return dispositivos(method, parts, body, records);
            case "Localizaciones":
            case "ReproduccionAsistida":
            case "Obesidad":
                if (method.equals("POST")) {
                    return new Object[]{201, add(records, new JSONObject(body))};
                }
                break;
        }
        return new Object[]{405, error("Método no permitido")};
    }

    private Object[] token(String body, String authorization) throws Exception {
        String[] client = authorization != null && authorization.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)
                : new String[0];
        if (client.length != 2 || !client[1].equals(clients.get(client[0]))) {
            return new Object[]{401, error("invalid_client")};
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        String[] account = users.get(form.get("username"));
        if (!"password".equals(form.get("grant_type"))) {
            return new Object[]{400, error("unsupported_grant_type")};
        }
        if (account == null || !account[0].equals(form.get("password"))) {
            return new Object[]{400, error("invalid_grant")};
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account[1]);
        return new Object[]{200, new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 3600)};
    }

    // POST /Medidas, GET /Medidas/Tipos/{tipo}/Ultima, DELETE /Medidas/Tipos/{tipo}/Fecha/{fecha}
    private Object[] medidas(String method, String[] parts, String body, JSONArray records) throws Exception {
        if (method.equals("POST") && parts.length == 4) {
            JSONObject medida = new JSONObject(body);
            String tipo = medida.getString("tipo");
            long fecha = millis(medida.getString("fecha"));
            if (find(records, tipo, fecha) >= 0) {
                return new Object[]{409, error("La medida ya existe")};
            }
            JSONObject stored = new JSONObject()
                    .put("tipo", new JSONObject().put("nombre", tipo))
                    .put("valor", medida.getString("valor"))
                    .put("device", medida.optString("device"))
                    .put("fecha", format(fecha));
            return new Object[]{201, add(records, stored)};
        }
        if (parts.length == 7 && parts[4].equals("Tipos")) {
            String tipo = parts[5];
            if (method.equals("GET") && parts[6].equals("Ultima")) {
                JSONObject latest = null;
                for (int i = 0; i < records.length(); i++) {
                    JSONObject medida = records.getJSONObject(i);
                    if (tipo.equals(nombre(medida)) && (latest == null
                            || millis(medida.getString("fecha")) > millis(latest.getString("fecha")))) {
                        latest = medida;
                    }
                }
                return latest == null ? new Object[]{404, error("No hay medidas de " + tipo)} : new Object[]{200, latest};
            }
        }
        if (method.equals("POST") && parts.length == 7 && parts[4].equals("Tipos") && parts[6].equals("Intervalos")) {
            // a device's history of one type: every record not stored yet is added
            JSONArray history = new JSONArray(body);
            int added = 0;
            for (int i = 0; i < history.length(); i++) {
                JSONObject medida = history.getJSONObject(i);
                long fecha = millis(medida.getString("fecha"));
                if (find(records, parts[5], fecha) < 0) {
                    add(records, new JSONObject().put("tipo", new JSONObject().put("nombre", parts[5]))
                            .put("valor", medida.getString("valor")).put("device", medida.optString("device"))
                            .put("fecha", format(fecha)));
                    added++;
                }
            }
            return new Object[]{201, new JSONObject().put("guardadas", added)};
        }
        if (method.equals("DELETE") && parts.length == 8 && parts[4].equals("Tipos") && parts[6].equals("Fecha")) {
            int index = find(records, parts[5], millis(parts[7]));
            if (index < 0) {
                return new Object[]{404, error("La medida no existe")};
            }
            return new Object[]{200, (JSONObject) records.remove(index)};
        }
        return new Object[]{405, error("Método no permitido")};
    }

    // POST /Dispositivos, PUT and DELETE /Dispositivos/{nombre}
    private Object[] dispositivos(String method, String[] parts, String body, JSONArray records) throws Exception {
        String nombre = parts.length == 5 ? parts[4] : new JSONObject(body).getString("nombre");
        int index = -1;
        for (int i = 0; i < records.length(); i++) {
            if (nombre.equals(records.getJSONObject(i).optString("nombre"))) {
                index = i;
            }
        }
        if (method.equals("POST") && parts.length == 4) {
            return index >= 0 ? new Object[]{409, error("Dispositivo ya vinculado")} : new Object[]{201, add(records, new JSONObject(body))};
        }
        if (method.equals("PUT") && parts.length == 5) {
            if (index >= 0) {
                records.remove(index);
            }
            return new Object[]{200, add(records, new JSONObject(body))};
        }
        if (method.equals("DELETE") && parts.length == 5) {
            return index < 0 ? new Object[]{404, error("El dispositivo no existe")} : new Object[]{200, (JSONObject) records.remove(index)};
        }
        return new Object[]{405, error("Método no permitido")};
    }

    private JSONObject add(JSONArray records, JSONObject record) throws Exception {
        record.put("id", nextId++);
        records.put(record);
        return record;
    }

    private int find(JSONArray records, String tipo, long fecha) throws Exception {
        for (int i = 0; i < records.length(); i++) {
            JSONObject medida = records.getJSONObject(i);
            if (tipo.equals(nombre(medida)) && millis(medida.getString("fecha")) == fecha) {
                return i;
            }
        }
        return -1;
    }

    private static String nombre(JSONObject medida) {
        JSONObject tipo = medida.optJSONObject("tipo");
        return tipo == null ? null : tipo.optString("nombre");
    }

    /** A date as epoch millis, or in the app's pattern (2024-01-31T10:00:00.000+0100). */
    private static long millis(String fecha) throws ParseException {
        if (fecha.matches("-?[0-9]+")) {
            return Long.parseLong(fecha);
        }
        return new SimpleDateFormat(DATE_PATTERN).parse(fecha).getTime();
    }

    private static String format(long millis) {
        return new SimpleDateFormat(DATE_PATTERN).format(new java.util.Date(millis));
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static String decode(String s) throws IOException {
        return URLDecoder.decode(s, "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
