/*
 * Starts the screen named by an intent and acts on it from outside. It acts as its page through
 * JavaScript interfaces, as its user through clicks and permission answers, and as other apps by
 * answering activities it started for a result. Unlike Screen, it never settles loopers. It hands
 * its result back only when returnResultTo is called, which StartExample does after every step.
 */
package com.evnomex.misanitas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen the app started, run under Robolectric (which starts none itself), and the page's side of the
 * JavaScript interface of its WebView: calls its methods, clicks its views, answers what it asks the system for.
 */
public class ScreenPage {

    public final Activity activity;
    public final WebView webView;
    /**
     * Kept so that returnResultTo can name the request that started this screen.
     */
    private final Intent intent;

    private ScreenPage(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
        // The first WebView found depth-first, or null if the screen has none.
        this.webView = findWebView(activity.getWindow().getDecorView());
    }

    public static ScreenPage start(Intent intent) throws Exception {
        // The intent must name a component; an implicit intent has no class to build.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return new ScreenPage(Robolectric.buildActivity(cls, intent).setup().get(), intent);
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Calls "Interface.method" of the web view as the page does; JSON numbers become ints, arrays and objects JSON text. */
    public Object call(String target, JSONArray args) throws Exception {
        // target looks like "Bridge.method"; only the first two dot-separated parts are used.
        String[] parts = target.split("\\.");
        Object bridge = shadowOf(webView).getJavascriptInterface(parts[0]);
        for (Method method : bridge.getClass().getMethods()) {
            // The first public method with a matching name and argument count wins. Overloads that
            // share the count are not told apart.
            if (method.getName().equals(parts[1]) && method.getParameterCount() == args.length()) {
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    // int and boolean parameters read the JSON value as that type. Every other
                    // type gets the value's string form, so an object {"a":1} arrives as that text
                    // and the number 5 arrives as "5".
                    values[i] = type == int.class ? args.getInt(i) : type == boolean.class ? args.getBoolean(i) : args.get(i).toString();
                }
                method.setAccessible(true);
                return method.invoke(bridge, values);
            }
        }
        throw new NoSuchMethodException(target);
    }

    /** Clicks the view with the given id name. */
    public void click(String idName) {
        // Looks the id up by name in the app's package, so idName is the bare resource entry,
        // without "R.id.".
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        activity.getWindow().getDecorView().findViewById(id).performClick();
    }

    /** Answers the last screen this one started for a result, with a copy of the file (shared by FileProvider) or none. */
    public void answer(int resultCode, File file) throws Exception {
        // Takes the oldest recorded start-for-result not yet taken.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = null;
        if (file != null) {
            // The copy goes in the cache dir for FileProvider to share. The authority is the
            // package name plus ".fileprovider", and FileProvider rejects a file outside its
            // configured paths.
            File copy = new File(activity.getCacheDir(), file.getName());
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            data = new Intent().setData(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", copy));
        }
        // receiveResult matches started.intent to its request code and calls onActivityResult.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    /** Answers the last permission request as the user would. */
    public void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One result per requested permission, either all granted or all denied.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // On a grant the application state changes too, so later permission checks agree with the
        // answer; a denial leaves that state as it was.
        if (grant) shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Once the screen has finished, hands its result to the screen that started it, as Android does. */
    public boolean returnResultTo(Activity caller) {
        // Returns false while the screen is still running, so the caller can try again after later
        // steps.
        if (!activity.isFinishing()) return false;
        // Each call made while finishing delivers the result again; StartExample drops its
        // ScreenPage after the first true.
        shadowOf(caller).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        return true;
    }

    /** Every script evaluated in the screen's web view so far. */
    public List<String> scripts() {
        List<String> scripts = ((RecordingWebView) Shadow.extract(webView)).scripts;
        synchronized (scripts) {
            return new ArrayList<>(scripts);
        }
    }
}
