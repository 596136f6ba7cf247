package com.tallalin.gis;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the web page: sends its messages to Capacitor's "androidBridge" interface and reads what
 * the app sends back to it through the WebView.
 */
public final class Page {
    private final MessageHandler bridge;
    private int nextCallback;

    public Page(BridgeActivity activity) {
        bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Sends plugin.method(options) as the page's Capacitor script does; returns its callback id. */
    public String send(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++nextCallback);
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", new JSONObject(options)).toString());
        settle();
        return id;
    }

    /** Calls plugin.method(options) and returns the app's fromNative answer to it. */
    public JSONObject call(String plugin, String method, String options) throws Exception {
        JSONObject answer = answer(send(plugin, method, options));
        if (answer == null) throw new AssertionError("no answer to " + plugin + "." + method);
        return answer;
    }

    /** The latest fromNative message to this callback id, or null. */
    public static JSONObject answer(String callbackId) throws Exception {
        JSONObject found = null;
        for (String script : scripts()) {
            if (!script.startsWith("window.Capacitor.fromNative(")) continue;
            JSONObject answer = new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1));
            if (callbackId.equals(answer.optString("callbackId"))) found = answer;
        }
        return found;
    }

    /** Every script the app has sent to the page so far. */
    public static List<String> scripts() {
        synchronized (RecordingWebView.SCRIPTS) {
            return new ArrayList<>(RecordingWebView.SCRIPTS);
        }
    }

    /** Runs what is queued on Capacitor's plugin thread and on the main thread. */
    public static void settle() {
        for (int round = 0; round < 4; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
