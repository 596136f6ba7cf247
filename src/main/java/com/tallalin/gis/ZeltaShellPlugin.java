/*
 * Exposes a plugin named ZeltaShell that lets the web page hide the native splash, switch the
 * system bar and background colours between dark and light, and enter or resize
 * picture-in-picture. Inset pixels are converted to CSS pixels and written as --safe-area-inset-*
 * custom properties on the document root. This happens when the plugin loads, after each theme
 * change, and from MainActivity's inset listener through the static pushInsets. Window and view
 * work is moved onto the UI thread, and the PiP methods resolve with an entered or updated flag
 * instead of rejecting.
 */
package com.tallalin.gis;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.os.Build;
import android.util.Rational;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ZeltaShell")
public class ZeltaShellPlugin extends Plugin {
    private static final int INK = 0xFF16141C;
    private static final int PAPER = 0xFFF3F0E8;

    @Override
    public void load() {
        super.load();
        applyInsets();
    }

    @PluginMethod
    public void hideSplash(PluginCall call) {
        if (getActivity() instanceof MainActivity) {
            getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).hideBrandSplash());
        }
        // Resolves without waiting for the splash to go, and also when the host is not a
        // MainActivity.
        call.resolve();
    }

    @PluginMethod
    public void setTheme(PluginCall call) {
        // A missing dark option means light, and Boolean.TRUE.equals turns a null result into
        // false as well.
        boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));
        getActivity().runOnUiThread(() -> {
            applyTheme(dark);
            applyInsets();
        });
        // Resolves at once, before the queued theme and inset work has run.
        call.resolve();
    }

    @PluginMethod
    public void enterPip(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            call.resolve(new JSObject().put("entered", false));
            return;
        }
        // PiP needs API 26 (O), so older devices report entered as false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.resolve(new JSObject().put("entered", false));
            return;
        }
        int width = Math.max(1, call.getInt("width", 16));
        int height = Math.max(1, call.getInt("height", 9));
        // Sizes below 1 become 1, which also prevents dividing by zero. The ratio is clamped to
        // the range 0.41841003 to 2.39 and rounded to hundredths. For example, 16x9 gives 1.7778,
        // so 178/100; 1x10 gives 0.1, which is raised to 0.4184, so 42/100.
        float ratio = Math.min(2.39f, Math.max(0.41841003f, width / (float) height));
        PictureInPictureParams params = new PictureInPictureParams.Builder()
            .setAspectRatio(new Rational(Math.round(ratio * 100), 100))
            .build();
        activity.runOnUiThread(() -> {
            boolean entered = false;
            try {
                entered = activity.enterPictureInPictureMode(params);
            } catch (Exception ignored) {
                entered = false;
            }
            call.resolve(new JSObject().put("entered", entered));
        });
    }

    @PluginMethod
    public void updatePip(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            call.resolve(new JSObject().put("updated", false));
            return;
        }
        // Only updates a PiP window that is already active, using the same clamping as enterPip.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !activity.isInPictureInPictureMode()) {
            call.resolve(new JSObject().put("updated", false));
            return;
        }
        int width = Math.max(1, call.getInt("width", 16));
        int height = Math.max(1, call.getInt("height", 9));
        float ratio = Math.min(2.39f, Math.max(0.41841003f, width / (float) height));
        PictureInPictureParams params = new PictureInPictureParams.Builder()
            .setAspectRatio(new Rational(Math.round(ratio * 100), 100))
            .build();
        activity.runOnUiThread(() -> {
            boolean updated = false;
            try {
                activity.setPictureInPictureParams(params);
                updated = true;
            } catch (Exception ignored) {
                updated = false;
            }
            call.resolve(new JSObject().put("updated", updated));
        });
    }

    private void applyTheme(boolean dark) {
        Window window = getActivity().getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(!dark);
        controller.setAppearanceLightNavigationBars(!dark);
        // Bar colours are set only below API 35 (VANILLA_ICE_CREAM); from that level on, only the
        // light or dark icon appearance changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setNavigationBarColor(dark ? INK : PAPER);
            window.setStatusBarColor(dark ? INK : PAPER);
        }
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) webView.setBackgroundColor(dark ? INK : PAPER);
    }

    private void applyInsets() {
        Activity activity = getActivity();
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (activity == null || webView == null) return;
        View decor = activity.getWindow().getDecorView();
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decor);
        // Root insets are null until the decor view is attached, so the method reposts itself to
        // the view's queue and retries.
        if (insets == null) {
            decor.post(this::applyInsets);
            return;
        }
        pushInsets(activity, webView, insets);
    }

    public static void pushInsets(Activity activity, WebView webView, WindowInsetsCompat insets) {
        if (activity == null || webView == null || insets == null) return;
        float density = activity.getResources().getDisplayMetrics().density;
        // A density of zero or less falls back to 1 so the division below still gives usable
        // numbers.
        if (density <= 0) density = 1;
        // Each side takes the larger of its bar and cutout insets, then converts pixels to CSS
        // pixels: a 96 px status bar at density 3 gives 32px. Top uses status bars, bottom uses
        // navigation bars, and left and right use all system bars.
        int top = Math.round(insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout()).top / density);
        int bottom = Math.round(insets.getInsets(WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.displayCutout()).bottom / density);
        int left = Math.round(insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).left / density);
        int right = Math.round(insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).right / density);
        String script =
            "document.documentElement.style.setProperty('--safe-area-inset-top','" + top + "px');" +
            "document.documentElement.style.setProperty('--safe-area-inset-bottom','" + bottom + "px');" +
            "document.documentElement.style.setProperty('--safe-area-inset-left','" + left + "px');" +
            "document.documentElement.style.setProperty('--safe-area-inset-right','" + right + "px');";
        // Posted to the WebView so evaluateJavascript runs on the WebView's thread.
        webView.post(() -> webView.evaluateJavascript(script, null));
    }
}
