/*
 * Records every script run in a WebView, whether passed to evaluateJavascript or loaded as a
 * javascript: URL, and then lets the stock shadow handle the call as it normally would.
 */
package com.evnomex.misanitas;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A WebView shadow that keeps every script evaluated in the view, not only the last one. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    /**
     * Readers such as Screen.scripts and ScreenPage.scripts copy the list while holding its lock
     * before they go through it.
     */
    public final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Override
    @Implementation
    protected void loadUrl(String url) {
        if (url != null && url.startsWith("javascript:")) {
            // Only the part after the scheme is kept, so loading "javascript:foo()" records
            // "foo()".
            scripts.add(url.substring("javascript:".length()));
        }
        super.loadUrl(url);
    }
}
