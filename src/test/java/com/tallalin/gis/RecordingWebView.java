package com.tallalin.gis;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

/**
 * The WebView as the page sees it: it reports an installed WebView package, which Capacitor's
 * version check asks for, and keeps every script the app evaluates, in order.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> SCRIPTS = new ArrayList<>();

    @Resetter
    public static void clearScripts() {
        synchronized (SCRIPTS) {
            SCRIPTS.clear();
        }
    }

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.6099.0";
        return info;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (SCRIPTS) {
            SCRIPTS.add(script);
        }
        super.evaluateJavascript(script, callback);
    }
}
