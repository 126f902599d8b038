/*
 * Tests the video-call plug-in end to end under Robolectric. A host page opens the call through
 * the Capacitor bridge, the requested call screen is started, and the test then calls the screen's
 * VideoCallBridge methods and checks the scripts each side runs and the views the screen adds.
 * open() sets the shared page and call fields, so every test calls it first. Callback ids given to
 * exec come back as the first argument of __otResolve or __otReject. The ids registered by
 * addEvent stay live, so later session, publisher and subscriber events resolve through them.
 * OpenTokParty stands in for the remote participant in the same session.
 */
package com.evnomex.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.evnomex.misanitas.OpenTokParty;
import com.evnomex.misanitas.Page;
import com.evnomex.misanitas.ScreenPage;
import com.evnomex.videoconsulta.utils.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class EvnomexVideoCallTest {

    /**
     * The host page, set by open().
     */
    private Page page;
    /**
     * The call screen started from the plug-in's intent, set by open().
     */
    private ScreenPage call;

    /** Opens the call through the bridge and starts the screen it asks for. */
    private String open(String sessionId) throws Exception {
        page = Page.start();
        String id = page.capacitor("EvnomexVideoCall", "open", new JSONObject().put("sessionId", sessionId));
        // The open answer must arrive within 5000 ms, before the screen is started.
        assertTrue(page.answer(id, 5000).contains("\"type\":\"open\""));
        Intent started = Page.nextStartedActivity();
        assertEquals(EvnomexVideoCallActivity.class.getName(), started.getComponent().getClassName());
        // The session id reaches the screen inside the videocall_params string extra.
        assertTrue(started.getStringExtra("videocall_params").contains(sessionId));
        call = ScreenPage.start(started);
        return id;
    }

    private void exec(String action, JSONArray args, int cbId) throws Exception {
        // VideoCallBridge.opentokExec takes the action name, its argument array and the callback
        // id. After each call the page is settled so the resulting scripts can be inspected.
        call.call("VideoCallBridge.opentokExec", new JSONArray().put(action).put(args).put(cbId));
        page.settle();
    }

    /** The last script of the call page that contains every one of the given parts, or null. */
    private String script(String... parts) {
        String found = null;
        for (String script : call.scripts()) {
            boolean all = true;
            // &= keeps the flag false once any part is missing. Because later matches overwrite
            // found, the newest matching script wins.
            for (String part : parts) all &= script.contains(part);
            if (all) found = script;
        }
        return found;
    }

    /** The screen's layers: 0 the web view, 1 the subscribers' container, 2 the publisher's. */
    private ViewGroup container(int index) {
        // The web view's parent holds the layers in this order, and the cast assumes each layer is
        // a ViewGroup.
        return (ViewGroup) ((ViewGroup) call.webView.getParent()).getChildAt(index);
    }

    private static String streamId(String script) {
        // Only the first streamId in the script is taken, and the assertion fails with the script
        // text if there is none.
        Matcher m = Pattern.compile("\"streamId\":\"([^\"]+)\"").matcher(script);
        assertTrue(script, m.find());
        return m.group(1);
    }

    @Test
    public void openSendsEventsBothWaysAndCloseEndsTheKeptCall() throws Exception {
        String openId = open("s-open");

        page.capacitor("EvnomexVideoCall", "sendEvent", new JSONObject().put("type", "chat").put("data", new JSONObject().put("text", "hola")));
        page.settle();
        assertNotNull(script("pluginEvent", "\"text\":\"hola\""));

        // The screen sends its event as a JSON string. It must come back on the page's open
        // callback and also be broadcast, and the broadcast is limited to the app's package.
        call.call("VideoCallBridge.sendEvent", new JSONArray().put("{\"type\":\"colgar\",\"data\":{\"by\":\"paciente\"}}"));
        page.settle();
        String closeAnswer = "\"callbackId\":\"" + openId + "\"";
        assertTrue(page.scripts().stream().anyMatch(s -> s.contains(closeAnswer) && s.contains("\"type\":\"colgar\"")));
        List<Intent> sent = shadowOf(call.activity.getApplication()).getBroadcastIntents();
        assertEquals("the event goes to this app only", "com.evnomex.misanitas", sent.get(sent.size() - 1).getPackage());

        page.capacitor("EvnomexVideoCall", "close", null);
        page.settle();
        assertTrue(call.activity.isFinishing());
        // Close answers are counted before the screen's result is returned, so the +1 below shows
        // that the result added exactly one more close answer.
        long closes = page.scripts().stream().filter(s -> s.contains(closeAnswer) && s.contains("\"type\":\"close\"")).count();
        // the screen's result reaches the plug-in through its request code and ends the kept-alive call
        assertTrue(call.returnResultTo(page.activity));
        page.settle();
        assertEquals(closes + 1, page.scripts().stream().filter(s -> s.contains(closeAnswer) && s.contains("\"type\":\"close\"")).count());
    }

    @Test
    public void videoSessionPublishesSubscribesAndSignals() throws Exception {
        open("s-video");
        // org.json parses single-quoted strings and unquoted keys, so these short literals become
        // normal arrays and objects.
        exec("initSession", new JSONArray("['key','s-video',{guest:false}]"), 1);
        // Ids 2, 3 and 4 become the listeners for session, publisher and subscriber events, and
        // the later __otResolve(2|3|4, …) scripts depend on that order.
        exec("addEvent", new JSONArray("['sessionEvents']"), 2);
        exec("addEvent", new JSONArray("['publisherEvents']"), 3);
        exec("addEvent", new JSONArray("['subscriberEvents']"), 4);
        exec("connect", new JSONArray("['token']"), 5);
        assertNotNull(script("__otResolve(2,", "sessionConnected"));

        exec("initPublisher", new JSONArray("['TBPublisher',10,20,100,150]"), 6);
        exec("publish", new JSONArray(), 7);
        // Publishing adds exactly one view to the publisher layer.
        ViewGroup publishers = container(2);
        assertEquals(1, publishers.getChildCount());
        // The local stream is reported on publisher events and tagged with the patient userType.
        assertNotNull(script("__otResolve(3,", "streamCreated", "userType=patient"));

        OpenTokParty doctor = new OpenTokParty("s-video");
        doctor.publish("userType=professional");
        page.settle();
        // The remote stream arrives on session events carrying the professional userType, and its
        // streamId is parsed out for subscribe.
        String created = script("__otResolve(2,", "streamCreated", "\"userType\":\"professional\"");
        assertNotNull(created);
        String streamId = streamId(created);
        exec("subscribe", new JSONArray().put(streamId), 8);
        ViewGroup subscribers = container(1);
        assertEquals(1, subscribers.getChildCount());
        // Subscribing adds one view to the subscriber layer and reports the connected state for
        // that stream on subscriber events.
        assertNotNull(script("__otResolve(4,", "\"connected\"", streamId));

        // The signal arguments are the type, the data and an empty third value, and the remote
        // side records the signal as "type: data".
        exec("signal", new JSONArray("['chat','hola doctor','']"), 9);
        assertTrue(doctor.signals.contains("chat: hola doctor"));
        doctor.signal("chat", "hola paciente");
        page.settle();
        assertNotNull(script("__otResolve(2,", "signalReceived", "hola paciente"));

        exec("unsubscribe", new JSONArray().put(streamId), 10);
        // Unsubscribing removes the subscriber view, and disconnecting later empties the publisher
        // layer too.
        assertEquals(0, subscribers.getChildCount());
        exec("disconnect", new JSONArray(), 11);
        assertEquals(0, publishers.getChildCount());
        assertNotNull(script("__otResolve(2,", "sessionDisconnected"));
        doctor.disconnect();
        page.settle();
    }

    @Test
    public void deviceHelpersShareAndPickFilesAndAskForTheCamera() throws Exception {
        open("s-device");
        // The arguments are the file name, the MIME type, the base64 content and callback id 20.
        call.call("VideoCallBridge.shareFile", new JSONArray("['informe.txt','text/plain','SW5mb3JtZQ==',20]"));
        page.settle();
        Intent chooser = shadowOf(call.activity).peekNextStartedActivityForResult().intent;
        // The share intent is wrapped in a chooser, so the stream URI is read from the inner
        // EXTRA_INTENT.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evnomex.misanitas.fileprovider", shared.getAuthority());
        try (InputStream in = call.activity.getContentResolver().openInputStream(shared)) {
            // Reading through the content resolver shows the FileProvider serves the decoded
            // bytes.
            assertEquals("Informe", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Answering the chooser with RESULT_OK resolves share callback 20.
        call.answer(Activity.RESULT_OK, null);
        page.settle();
        assertNotNull(script("__shareResolve(20)"));

        File picked = File.createTempFile("analitica", ".txt");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write("hola".getBytes(StandardCharsets.UTF_8));
        }
        // The options travel as a JSON string inside the array, which is why the single quotes are
        // escaped.
        call.call("VideoCallBridge.pickFile", new JSONArray("['{\\'mimeTypes\\':\\'text/plain\\'}',21]"));
        page.settle();
        call.answer(Activity.RESULT_OK, picked);
        String media = null;
        // The picked file's answer can take longer than one settle, so the page is polled up to
        // 250 times 20 ms apart (about 5 s).
        for (int i = 0; i < 250 && media == null; i++) {
            Thread.sleep(20);
            page.settle();
            media = script("__mediaResolve(21");
        }
        // The result carries the callback id, the file name, the MIME type and the file's content
        // in base64.
        assertEquals("window.__mediaResolve(21, '" + picked.getName() + "', 'text/plain', \"aG9sYQ==\")", media);

        // The camera starts unauthorised. Granting the requested permission resolves callback 22
        // with GRANTED, and afterwards the check returns true.
        assertFalse((Boolean) call.call("VideoCallBridge.isCameraAuthorized", new JSONArray()));
        call.call("VideoCallBridge.requestCameraAuthorization", new JSONArray().put(22));
        call.answerPermissions(true);
        page.settle();
        assertNotNull(script("__diagResolve(22, 'GRANTED')"));
        assertTrue((Boolean) call.call("VideoCallBridge.isCameraAuthorized", new JSONArray()));
    }

    @Test
    public void guestInvitationGoesThroughAddWaitingStreamingLeftAndKick() throws Exception {
        open("s-guest");
        exec("initSession", new JSONArray("['key','s-guest',{guest:true}]"), 1);
        exec("addEvent", new JSONArray("['sessionEvents']"), 2);
        exec("connect", new JSONArray("['token']"), 3);
        exec("initPublisher", new JSONArray("['TBPublisher',10,20,100,150]"), 4);
        exec("publish", new JSONArray(), 5);
        ViewGroup publishers = container(2);
        // Tapping add-invitation tells the page through session events (didSelectInvite), and
        // userInvited then shows the waiting container.
        publishers.findViewById(R.id.btn_add_invitation).performClick();
        page.settle();
        assertNotNull(script("__otResolve(2,", "didSelectInvite"));
        exec("userInvited", new JSONArray(), 6);
        assertNotNull(publishers.findViewById(R.id.container_invitation_waiting));

        OpenTokParty guest = new OpenTokParty("s-guest");
        guest.publish("userType=invited");
        page.settle();
        exec("subscribe", new JSONArray().put(streamId(script("streamCreated", "\"userType\":\"invited\""))), 7);
        ViewGroup streaming = publishers.findViewById(R.id.container_invitation_streaming);
        // An invited guest's stream goes into the streaming container, which then holds two
        // children, and not into the subscriber layer.
        assertEquals(2, streaming.getChildCount());
        assertEquals(0, container(1).getChildCount());
        guest.disconnect();
        page.settle();
        // Once the guest has left, close returns the slot to the waiting state.
        publishers.findViewById(R.id.btn_close).performClick();
        assertNotNull(publishers.findViewById(R.id.container_invitation_waiting));

        OpenTokParty again = new OpenTokParty("s-guest");
        again.publish("userType=invited");
        page.settle();
        String created = script("streamCreated", "\"userType\":\"invited\"");
        exec("subscribe", new JSONArray().put(streamId(created)), 8);
        publishers.findViewById(R.id.btn_kick).performClick();
        page.settle();
        // Replaces the whole script with its first captured connectionId, so that id can be
        // expected in the kick-out event.
        String connection = created.replaceAll(".*\"connectionId\":\"([^\"]+)\".*", "$1");
        // The kick-out event names both the session and the kicked guest's connection.
        assertNotNull(script("didKickOutInvite", "\"sessionId\":\"s-guest\"", "\"connectionId\":\"" + connection + "\""));
        again.disconnect();
        page.settle();
        // a kicked-out guest's slot offers the invitation again
        assertNotNull(publishers.findViewById(R.id.btn_add_invitation));
        exec("disconnect", new JSONArray(), 9);
    }

    @Test
    public void failuresAreRejectedWithScriptsThePageCanRun() throws Exception {
        open("s-errors");
        // a parse error whose text holds a backslash and a line break arrives as one escaped string
        call.call("VideoCallBridge.opentokExec", new JSONArray().put("initSession").put("[\"C:\\x\n").put(30));
        page.settle();
        String rejected = script("__otReject(30,");
        // The rejection must contain no raw line break, a doubled backslash, and a closing quote
        // and parenthesis, so the page can run it as one string argument.
        assertFalse(rejected, rejected.contains("\n"));
        assertTrue(rejected, rejected.contains("C:\\\\x") && rejected.endsWith("')"));

        // Publishing before any session exists is rejected with a plain message.
        exec("publish", new JSONArray(), 31);
        assertNotNull(script("__otReject(31,\"publish: no session or publisher\")"));
        // A session without an options object is accepted, but subscribing to an unknown stream is
        // rejected.
        exec("initSession", new JSONArray("['key','s-errors']"), 32);
        exec("subscribe", new JSONArray("['stream-x']"), 33);
        assertNotNull(script("__otReject(33,\"subscribe: stream not found\")"));

        // The arguments are the license options as a JSON string, a second options string and
        // callback id 34, and the failure is rejected through __anuraReject with code 100.
        call.call("VideoCallBridge.anuraIniciar", new JSONArray("['{\\'license\\':\\'l\\'}','{}',34]"));
        page.settle();
        assertNotNull(script("__anuraReject(34,", "\"code\":100"));
    }
}
