/*
 * Stand-in for the WebView's renderer, which Robolectric lacks: a Robolectric shadow of WebView,
 * named by shadows= in robolectric.properties. loadUrl reads the URL's content (file: pages, or
 * http: on this machine), then calls the WebViewClient's onPageFinished on the main thread;
 * evaluateJavascript answers document.documentElement.outerHTML with that content as a JSON
 * string. It runs no script and draws nothing.
 */
package com.velbenix.stubs;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@Implements(WebView.class)
public class WebViewRenderer extends ShadowWebView {
    private String content;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        try (InputStream in = new URL(url).openStream()) {
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e("WebViewRenderer", "cannot load " + url, e);
            content = null;
        }
        new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished((WebView) realView, url));
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // Unlike a real WebView, which runs any script and serializes the live DOM, this stub
        // answers only that exact script, with the fetched source unchanged; any other script gets
        // "null".
        String answer = "document.documentElement.outerHTML".equals(script) && content != null
                ? JSONObject.quote(content) : "null";
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
    }
}
