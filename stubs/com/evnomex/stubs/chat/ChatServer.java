// Stand-in for the chat server that DaldarioChat's RestService talks to (the remote chat service
// can't be had here), and for the error server that ErrorRestService reports to. A small working
// replacement over HTTP on 127.0.0.1: it creates chats with their ids, keeps each transcript,
// adds posted messages and typing events with growing positions, answers from a position, ends a
// chat on disconnect, answers 401 to a token it doesn't know, and records every error report.
// The agent's side of a chat comes from the run through agent(...).
package com.evnomex.stubs.chat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatServer {

    private static final List<String> OPERATIONS = Arrays.asList("send", "refresh", "startTyping", "stopTyping", "disconnect");

    private final HttpServer server;
    private final List<String> tokens;
    private final Map<String, Room> chats = new LinkedHashMap<>();
    private final List<JSONObject> errors = new ArrayList<>();
    private Room latest;

    /** One chat: its ids, its participants and its transcript (positions start at 1). */
    private static class Room {
        String chatId, userId, secureKey, alias;
        JSONObject client;
        JSONArray transcript = new JSONArray();
        boolean ended;
    }

    /** Starts the server on a free port of 127.0.0.1; only the given tokens are accepted. */
    public ChatServer(String... tokens) throws IOException {
        this.tokens = Arrays.asList(tokens);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The chat service's base URL (a startChat's serverUrl). */
    public String chatUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/chat/";
    }

    /** The error endpoint (a startChat's serverErrorUrl). */
    public String errorUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/errors/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The error reports received so far. */
    public synchronized List<JSONObject> errors() {
        return new ArrayList<>(errors);
    }

    /** The transcript of the latest chat. */
    public synchronized JSONArray transcript() throws JSONException {
        return latest == null ? new JSONArray() : new JSONArray(latest.transcript.toString());
    }

    /** The agent's side of the latest chat: ParticipantJoined, Message, TypingStarted, TypingStopped, ParticipantLeft. */
    public synchronized void agent(String type, String nickname, String text) throws JSONException {
        JSONObject agent = new JSONObject().put("nickname", nickname).put("participantId", 2).put("type", "Agent");
        add(latest, type, agent, text);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject reply;
        try {
            String body = read(exchange.getRequestBody());
            List<String> path = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getPath().split("/")) {
                if (!segment.isEmpty()) path.add(segment);
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                if (!path.isEmpty() && path.get(0).equals("errors")) {
                    errors.add(new JSONObject(body));
                    reply = new JSONObject();
                } else if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                    code = 401;
                    reply = error(401, "Unauthorized");
                } else if (path.size() >= 3 && OPERATIONS.contains(path.get(path.size() - 1))) {
                    Map<String, String> form = form(body);
                    Room room = chats.get(path.get(path.size() - 2));
                    if (room == null || !room.secureKey.equals(form.get("secureKey")) || !room.userId.equals(form.get("userId"))) {
                        code = 404;
                        reply = error(404, "Chat not found");
                    } else {
                        reply = operate(room, path.get(path.size() - 1), form);
                    }
                } else {
                    Map<String, String> form = form(body);
                    if (empty(form.get("nickname")) || empty(form.get("firstName")) || empty(form.get("lastName"))) {
                        code = 400;
                        reply = error(400, "nickname, firstName and lastName are required");
                    } else {
                        reply = create(form);
                    }
                }
            }
        } catch (JSONException | RuntimeException e) {
            code = 400;
            reply = new JSONObject();
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JSONObject create(Map<String, String> form) throws JSONException {
        Room room = new Room();
        room.chatId = UUID.randomUUID().toString();
        room.userId = Long.toHexString(Double.doubleToLongBits(Math.random()));
        room.secureKey = UUID.randomUUID().toString().replace("-", "");
        room.alias = String.valueOf(100 + chats.size());
        room.client = new JSONObject().put("nickname", form.get("nickname")).put("participantId", 1).put("type", "Client");
        chats.put(room.chatId, room);
        latest = room;
        add(room, "ParticipantJoined", room.client, null);
        return reply(room, 1);
    }

    private JSONObject operate(Room room, String operation, Map<String, String> form) throws JSONException {
        if (operation.equals("refresh")) {
            return reply(room, position(form));
        }
        if (room.ended) {
            return reply(room, position(form)).put("statusCode", 1)
                    .put("errors", new JSONArray().put(new JSONObject().put("code", 410).put("advice", "The chat has ended")));
        }
        switch (operation) {
            case "send":
                add(room, "Message", room.client, form.get("message"));
                return reply(room, position(form));
            case "startTyping":
                add(room, "TypingStarted", room.client, null);
                break;
            case "stopTyping":
                add(room, "TypingStopped", room.client, null);
                break;
            default:
                add(room, "ParticipantLeft", room.client, null);
                room.ended = true;
        }
        return new JSONObject().put("statusCode", 0).put("chatEnded", room.ended);
    }

    private static void add(Room room, String type, JSONObject from, String text) throws JSONException {
        JSONObject message = new JSONObject().put("index", room.transcript.length() + 1).put("type", type)
                .put("from", from).put("utcTime", System.currentTimeMillis());
        if (text != null) message.put("text", text);
        room.transcript.put(message);
    }

    /** The chat's ids and state, with the transcript from the given position on. */
    private static JSONObject reply(Room room, int from) throws JSONException {
        JSONArray messages = new JSONArray();
        for (int i = Math.max(from, 1); i <= room.transcript.length(); i++) {
            messages.put(room.transcript.get(i - 1));
        }
        return new JSONObject().put("chatId", room.chatId).put("userId", room.userId).put("secureKey", room.secureKey)
                .put("alias", room.alias).put("statusCode", 0).put("chatEnded", room.ended)
                .put("nextPosition", room.transcript.length() + 1).put("messages", messages);
    }

    private static int position(Map<String, String> form) {
        String position = form.get("transcriptPosition");
        return position == null ? 1 : Integer.parseInt(position);
    }

    private static JSONObject error(int code, String advice) throws JSONException {
        return new JSONObject().put("statusCode", 1)
                .put("errors", new JSONArray().put(new JSONObject().put("code", code).put("advice", advice)));
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
