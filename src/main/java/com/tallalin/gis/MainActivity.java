/*
 * Hosts the Capacitor web app in an edge-to-edge window, covers it with a splash overlay, and
 * tells the page about window insets and picture-in-picture changes. The splash goes away in one
 * of two ways. Either hideBrandSplash is called (ZeltaShellPlugin.hideSplash does this), and the
 * overlay is removed once it has been up for SPLASH_MIN_MS, or a fallback timer removes it after
 * SPLASH_MAX_MS. removeSplash fades the overlay at most once, whichever path runs first. Every
 * inset change is forwarded through ZeltaShellPlugin.pushInsets.
 */
package com.tallalin.gis;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.tallalin.gis.widgets.ZeltaWidgetsPlugin;

public class MainActivity extends BridgeActivity {
    private static final long SPLASH_MIN_MS = 300;
    private static final long SPLASH_MAX_MS = 1500;
    private static final int INK = 0xFF16141C;
    private static final int PAPER = 0xFFF3F0E8;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View splashView;
    private long splashShownAt;
    private boolean splashRemoved;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate builds the bridge, so the bridge includes
        // them.
        registerPlugin(ZeltaWidgetsPlugin.class);
        registerPlugin(ZeltaShellPlugin.class);
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) webView.setBackgroundColor(brandBackgroundColor(isNight()));
        View decor = getWindow().getDecorView();
        // The listener returns the insets unchanged so they still reach child views;
        // requestApplyInsets below triggers the first dispatch.
        ViewCompat.setOnApplyWindowInsetsListener(decor, (view, insets) -> {
            ZeltaShellPlugin.pushInsets(this, getBridge() != null ? getBridge().getWebView() : null, insets);
            return insets;
        });
        ViewCompat.requestApplyInsets(decor);
        splashView = LayoutInflater.from(this).inflate(R.layout.splash_overlay, null);
        addContentView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        splashShownAt = SystemClock.elapsedRealtime();
        // Fallback that removes the overlay even if hideBrandSplash is never called.
        handler.postDelayed(this::removeSplash, SPLASH_MAX_MS);
    }

    @Override
    public void onDestroy() {
        // Drops any pending splash removal so none runs after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public boolean isNight() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public void hideBrandSplash() {
        long elapsed = SystemClock.elapsedRealtime() - splashShownAt;
        // Waits out the rest of the minimum display time: a splash shown 120 ms ago gets a 180 ms
        // delay, and one shown 500 ms ago gets 0.
        long delay = Math.max(0, SPLASH_MIN_MS - elapsed);
        handler.postDelayed(this::removeSplash, delay);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPictureInPictureMode, newConfig);
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) return;
        webView.post(() -> webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('zeltapip',{detail:{pip:" + (inPictureInPictureMode ? "true" : "false") + "}}))",
            null
        ));
    }

    private void removeSplash() {
        // The flag turns every later call, from the fallback timer or from hideBrandSplash, into a
        // no-op.
        if (splashRemoved) return;
        splashRemoved = true;
        if (splashView == null) return;
        View view = splashView;
        splashView = null;
        // Fades the overlay over 180 ms, then detaches it from its parent.
        view.animate().alpha(0f).setDuration(180).withEndAction(() -> {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) parent.removeView(view);
        }).start();
    }

    public int brandBackgroundColor(boolean dark) {
        return dark ? INK : PAPER;
    }
}
