/*
 * Drives the chat screen under Robolectric for tests and scripted start examples. One shared
 * ChatServer is started lazily. open builds ChatActivity from the intent the page's last startChat
 * launched, and view, send and rows work and read the screen like a user. closed feeds the
 * screen's result back to the page's activity so the bridge can answer the original call. step
 * runs one scripted action on the screen kept in a static field, waits, then prints the rows, any
 * dialog and the result.
 */
package com.evnomex.misanitas;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.daldario.chat.ChatActivity;
import com.daldario.chat.ui.layout.ChatMessageAgentLayout;
import com.daldario.chat.ui.layout.ChatMessageUserLayout;
import com.daldario.chat.ui.layout.DaldarioEditText;
import com.evnomex.stubs.chat.ChatServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The chat's outside for tests and the start example: the chat server stand-in, the chat screen a
 * startChat started (run, driven and read as a user sees it), and its result handed back to the page.
 */
public class ChatScreen {

    /**
     * Given to the server as its accepted token and sent by tests as the user's token.
     */
    public static final String TOKEN = "demo-token";
    private static ChatServer server;

    public final ActivityController<ChatActivity> controller;
    public final ChatActivity activity;
    private final Page page;
    private final Intent intent;

    /** The chat server stand-in (accepting TOKEN), started once. */
    public static synchronized ChatServer server() throws Exception {
        if (server == null) {
            // The Retrofit class must be loaded while the VM name reads Dalvik; it keeps what it
            // detected once loaded, so this runs before the server uses it.
            onAndroid();
            server = new ChatServer(TOKEN);
        }
        return server;
    }

    /** Retrofit answers on the main looper on a device; it only knows it is on Android from the VM's name. */
    private static void onAndroid() throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        // The name is swapped only for the class load and restored in finally, even if loading
        // fails.
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** A calls file's {chatServer} and {chatErrors} become the stand-in's URLs (started if named). */
    static String urls(String calls) throws Exception {
        onAndroid();
        // A calls file without placeholders comes back unchanged and never starts the server.
        if (!calls.contains("{chat")) return calls;
        return calls.replace("{chatServer}", server().chatUrl()).replace("{chatErrors}", server().errorUrl());
    }

    private ChatScreen(Page page, Intent intent) {
        this.page = page;
        this.intent = intent;
        // setup drives the activity through create, start and resume, so the screen is live on
        // return.
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Runs the chat screen the page's last startChat started. */
    public static ChatScreen open(Page page) {
        // Takes and consumes the activity the page launched for a result, so startChat must have
        // been posted and settled first. With none, started is null and this throws.
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        return new ChatScreen(page, started.intent);
    }

    public <T extends View> T view(String id) {
        // Views are found by resource name, and the caller's variable type fixes T, so a wrong
        // type fails with ClassCastException at the assignment.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    public void send(String text) {
        DaldarioEditText edit = view("edit_chat");
        edit.setText(text);
        // Fires the send action the keyboard would, which is how the screen sends text.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /** The dialog on screen, or null. */
    public static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog counts only while it is showing, so a dismissed one reads as null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String dialogMessage() {
        return dialog() == null ? null : shadowOf(dialog()).getMessage().toString();
    }

    /** Presses the dialog's positive (yes, accept) or negative (no) button. */
    public static void press(boolean positive) {
        dialog().getButton(positive ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles the main looper, so whatever the button triggers has run on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows on screen, oldest first: "info ...", "me ..." (with "(pending)" until confirmed), "agent ...". */
    public List<String> rows() {
        ViewGroup list = view("rv_chat");
        List<String> rows = new ArrayList<>();
        if (list == null) return rows;
        // Measures and lays out the list at its current size, so changes not yet laid out show up
        // as children before they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getVisibility() != View.VISIBLE) continue;
            String who = row instanceof ChatMessageUserLayout ? "me " : row instanceof ChatMessageAgentLayout ? "agent " : "info ";
            TextView text = row.findViewById(id(row instanceof ChatMessageUserLayout || row instanceof ChatMessageAgentLayout ? "tv_messagetext" : "tv_text"));
            String line = who + text.getText();
            // An agent row with a hidden time is the typing row. "(typing)" is appended right
            // after the text, with no space.
            if (row instanceof ChatMessageAgentLayout && row.findViewById(id("tv_time")).getVisibility() != View.VISIBLE) line += "(typing)";
            // A user row whose container is below full alpha is a message the server has not
            // confirmed yet.
            if (row instanceof ChatMessageUserLayout && row.findViewById(id("container")).getAlpha() < 1) line += " (pending)";
            rows.add(line);
        }
        return rows;
    }

    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** Lets the screen, its timers and its HTTP calls run (real time) until the condition holds or the time is up. */
    public static boolean await(long ms, BooleanSupplier condition) throws InterruptedException {
        // Uses wall-clock time because HTTP calls run on real threads. Each round advances the
        // main looper 50 ms, checks, then sleeps 50 ms of real time, with one more check after the
        // deadline.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }

    /** Once the screen finished: hands its result to the page's activity and returns "OK" or "Canceled", else null. */
    public String closed() {
        // A screen that has not finished yields null and leaves the page untouched.
        if (!activity.isFinishing()) return null;
        ShadowActivity shadow = shadowOf(activity);
        // Delivers the result with the original intent, by which receiveResult finds the startChat
        // request that launched the screen.
        shadowOf(page.activity).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        // The screen is torn down first, then the page is settled so its answer script reaches the
        // web view.
        controller.pause().stop().destroy();
        page.settle();
        // Any result code other than RESULT_OK reads as Canceled.
        return shadow.getResultCode() == ChatActivity.RESULT_OK ? "OK" : "Canceled";
    }

    /**
     * Set by an open step and used by every other screen step, so a script must open before it
     * sends, finishes or goes back.
     */
    private static ChatScreen current;

    /**
     * A start-example step {"chat": open | send (text) | agent (type, nickname, text) | finish | back | yes | no | errors};
     * prints what the screen shows afterwards.
     */
    static void step(Page page, JSONObject call) throws Exception {
        String action = call.getString("chat");
        System.out.println("> chat " + action + " " + call.optString("type") + " " + call.optString("text"));
        switch (action) {
            case "open": current = open(page); break;
            case "send": current.send(call.getString("text")); break;
            case "agent": server().agent(call.getString("type"), call.optString("nickname", "Agente"), call.optString("text", null)); break;
            case "finish": current.view("btn_finish_chat").performClick(); break;
            case "back": current.activity.onBackPressed(); break;
            case "yes": press(true); break;
            case "no": press(false); break;
            case "errors": System.out.println("error server received: " + server().errors()); return;
            default: throw new IllegalArgumentException(action);
        }
        // The condition never holds, so this always waits the full time (1500 ms by default),
        // letting timers and server replies land before printing.
        await(call.optLong("wait", 1500), () -> false);
        System.out.println("chat rows: " + current.rows());
        if (dialogMessage() != null) System.out.println("chat dialog: " + dialogMessage());
        // When the screen has finished, closed delivers its result to the page and destroys it.
        String result = current.closed();
        if (result != null) System.out.println("chat closed: " + result);
    }
}
