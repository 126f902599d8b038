/*
 * Robolectric tests that start the chat from the web page, through a Cordova exec or a Capacitor
 * call. They then drive the chat screen startChat opened against a local chat server and check
 * what the user sees, what the server received and what answer goes back to the page. Each test
 * starts a new Page, posts startChat, settles the loopers so the screen gets launched, and opens
 * it with ChatScreen.open. The chat server is shared by all tests, so state left by one test can
 * reach the next.
 */
package com.daldario.chat;

import static com.evnomex.misanitas.ChatScreen.await;
import static com.evnomex.misanitas.ChatScreen.dialogMessage;
import static com.evnomex.misanitas.ChatScreen.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.daldario.chat.ui.layout.DaldarioEditText;
import com.daldario.chat.utils.PreferencesManager;
import com.evnomex.misanitas.ChatScreen;
import com.evnomex.misanitas.Page;
import com.evnomex.stubs.chat.ChatServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** startChat through the bridge (Cordova and Capacitor) and the chat screen against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DaldarioChatTest {

    /**
     * Builds startChat's options with both URLs of the given server. A null token leaves the key
     * out entirely, which the missing-token test relies on. nickName passes through unchanged, so
     * a test can send an empty one.
     */
    private static JSONObject chat(ChatServer server, String token, String nickName) throws Exception {
        JSONObject options = new JSONObject().put("name", "Ana").put("lastName", "Ruiz").put("nickName", nickName)
                .put("serverUrl", server.chatUrl()).put("serviceName", "Salud").put("serverErrorUrl", server.errorUrl());
        return token == null ? options : options.put("token", token);
    }

    private static boolean has(List<String> rows, String row) {
        return rows.contains(row);
    }

    @Test
    public void cordovaStartChatRunsTheChatAndAnswersOk() throws Exception {
        ChatServer server = ChatScreen.server();
        Page page = Page.start();
        // Cordova takes the options as the first element of its args array, while Capacitor takes
        // the object itself.
        String id = page.cordova("DaldarioChatPlugin", "startChat", new JSONArray().put(chat(server, ChatScreen.TOKEN, "ana").put("lang", "es")));
        page.settle();
        ChatScreen chat = ChatScreen.open(page);
        View edit = chat.view("edit_chat");
        assertTrue(await(5000, () -> has(chat.rows(), "info ana se ha unido a la conversación")));
        // The input is disabled right after the user joins; the checks below find it enabled once
        // an agent has joined and written.
        assertFalse(edit.isEnabled());

        server.agent("ParticipantJoined", "Laura", null);
        server.agent("Message", "Laura", "Buenos días");
        server.agent("TypingStarted", "Laura", null);
        // The agent's events come back from the server asynchronously, so the test waits on the
        // rendered row rather than on the calls.
        assertTrue(await(8000, () -> has(chat.rows(), "agent Laura  Buenos días")));
        List<String> rows = chat.rows();
        assertTrue(has(rows, "info Laura te atenderá en esta conversación"));
        // The typing indicator is the last row, an agent row without a visible time.
        assertTrue(rows.get(rows.size() - 1), rows.get(rows.size() - 1).endsWith("(typing)"));
        assertTrue(edit.isEnabled());

        chat.send("Hola");
        // Right after sending, the row carries the pending marker; the next wait finds the same
        // row without it once the server confirms.
        assertTrue(chat.rows().toString(), has(chat.rows(), "me Hola (pending)"));
        assertTrue(await(3000, () -> has(chat.rows(), "me Hola")));
        JSONArray transcript = server.transcript();
        String said = transcript.toString();
        // The transcript shows that typing was reported under the user's nickname and that the
        // text reached the server.
        assertTrue(said, said.contains("\"type\":\"TypingStarted\",\"from\":{\"nickname\":\"ana\""));
        assertTrue(said, said.contains("\"text\":\"Hola\""));

        // Finishing asks for confirmation. Confirming posts ParticipantLeft, adds the end row and
        // hides the finish button.
        chat.view("btn_finish_chat").performClick();
        assertEquals("¿Quieres finalizar la conversación?", dialogMessage());
        press(true);
        assertTrue(await(3000, () -> has(chat.rows(), "info La conversación ha finalizado.")));
        assertEquals(View.GONE, chat.view("btn_finish_chat").getVisibility());
        assertTrue(server.transcript().toString().contains("\"type\":\"ParticipantLeft\""));

        // Back after the end finishes the screen with RESULT_OK. closed hands that result to the
        // page's activity, which answers the Cordova callback with OK; either quote style is
        // accepted.
        chat.activity.onBackPressed();
        assertEquals("OK", chat.closed());
        assertTrue(page.answer(id, 3000).contains("['OK']") || page.answer(id, 3000).contains("[\"OK\"]"));
    }

    @Test
    public void sendAnsweredWithTheChatEndedFinishesTheChat() throws Exception {
        ChatServer server = ChatScreen.server();
        Page page = Page.start();
        page.capacitor("DaldarioChat", "startChat", chat(server, ChatScreen.TOKEN, "ana"));
        page.settle();
        ChatScreen chat = ChatScreen.open(page);
        assertTrue(await(5000, () -> has(chat.rows(), "info ana se ha unido a la conversación")));
        // The chat ends on the server (its other side) while the screen still shows it open.
        PreferencesManager p = PreferencesManager.getInstance();
        // Ends the chat on the server with the same service, chat id, secure key and user id the
        // app stored, so the screen's next send meets a chat that has already ended.
        HttpURLConnection end = (HttpURLConnection) new URL(server.chatUrl() + p.getChatServiceName() + "/" + p.getChatId() + "/disconnect").openConnection();
        end.setDoOutput(true);
        end.setRequestProperty("Authorization", "Bearer " + ChatScreen.TOKEN);
        end.getOutputStream().write(("secureKey=" + p.getSecureKey() + "&userId=" + p.getUserId()).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, end.getResponseCode());

        chat.send("Hola");
        assertTrue(await(3000, () -> "The chat has ended".equals(dialogMessage())));
        assertEquals(View.GONE, chat.view("btn_finish_chat").getVisibility());
        // Its typing countdown would otherwise end the typing in the next test's chat.
        ((DaldarioEditText) chat.view("edit_chat")).resetStatus();
    }

    @Test
    public void capacitorStartChatWithoutTokenShowsTheErrorAndAnswersCanceled() throws Exception {
        ChatServer server = ChatScreen.server();
        Page page = Page.start();
        // Without a token startChat still opens the screen, which shows the validation error.
        // Accepting it finishes the screen as Canceled, and that result reaches the page's
        // callback.
        String id = page.capacitor("DaldarioChat", "startChat", chat(server, null, "ana"));
        page.settle();
        ChatScreen chat = ChatScreen.open(page);
        String error = "Los datos de conexión (serverUrl, serviceName y authToken) son obligatorios";
        assertEquals(error, dialogMessage());
        press(true);
        assertEquals("Canceled", chat.closed());
        assertTrue(page.answer(id, 3000).contains("\"result\":\"Canceled\""));
        // The same error is also posted to the error URL. Every report's date must be UTC with
        // milliseconds, for example 2000-01-01T00:00:00.000Z.
        assertTrue(await(3000, () -> server.errors().toString().contains(error)));
        for (JSONObject report : server.errors()) {
            assertTrue(report.getString("date"), report.getString("date").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        }
    }

    @Test
    public void unknownTokenShowsSessionExpiredAndEachPageGetsItsCanceled() throws Exception {
        ChatServer server = ChatScreen.server();
        Page page = Page.start();
        // The server accepts only ChatScreen.TOKEN, so "expired" is refused and the screen shows
        // the expired-session dialog.
        String capacitor = page.capacitor("DaldarioChat", "startChat", chat(server, "expired", "ana"));
        page.settle();
        ChatScreen chat = ChatScreen.open(page);
        assertTrue(await(3000, () -> "Tu sesión ha caducado. Vuelve a iniciar sesión.".equals(dialogMessage())));
        press(true);
        assertEquals("Canceled", chat.closed());
        assertTrue(page.answer(capacitor, 3000).contains("\"result\":\"Canceled\""));

        // A second startChat, now through Cordova, must get its own Canceled under its own
        // callback id.
        String cordova = page.cordova("DaldarioChatPlugin", "startChat", new JSONArray().put(chat(server, "expired", "ana")));
        page.settle();
        ChatScreen second = ChatScreen.open(page);
        assertTrue(await(3000, () -> ChatScreen.dialog() != null));
        press(true);
        assertEquals("Canceled", second.closed());
        // String.valueOf turns a missing answer into "null", so the assertion fails instead of
        // throwing.
        assertTrue(String.valueOf(page.answer(cordova, 3000)).contains("Canceled"));
    }

    @Test
    public void serverErrorShowsTheGenericErrorAndReachesTheErrorServer() throws Exception {
        ChatServer server = ChatScreen.server();
        Page page = Page.start();
        // An empty nickName makes the server reject the start. The screen shows only a generic
        // error, while the server's own message goes to the error server.
        page.capacitor("DaldarioChat", "startChat", chat(server, ChatScreen.TOKEN, ""));
        page.settle();
        ChatScreen.open(page);
        assertTrue(await(3000, () -> "Se ha producido un error. Inténtalo de nuevo más tarde.".equals(dialogMessage())));
        assertTrue(await(3000, () -> server.errors().toString().contains("nickname, firstName and lastName are required")));
    }
}
