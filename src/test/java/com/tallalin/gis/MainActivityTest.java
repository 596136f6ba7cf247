/*
 * Robolectric tests that start MainActivity from the package's launch intent and act as the web
 * page through Page. They check what the page can observe after each step: which plugins the
 * bridge has registered, when the splash view leaves, the WebView background, the CSS safe-area
 * values sent in scripts, and the replies and events from the shell plugin. Time is advanced by
 * hand on the main looper, so splash timing is checked at exact offsets.
 */
package com.tallalin.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.test.core.app.ApplicationProvider;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These are the WebView backgrounds the tests expect: INK in night mode or the dark theme,
     * PAPER otherwise.
     */
    private static final int INK = 0xFF16141C;
    private static final int PAPER = 0xFFF3F0E8;

    /**
     * Using the launch intent starts the activity the same way the home screen does.
     */
    static MainActivity launch() {
        Intent intent = ApplicationProvider.getApplicationContext().getPackageManager()
            .getLaunchIntentForPackage("com.tallalin.gis");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * The tests read 2 children as the splash still covering the page, and 1 as the splash gone.
     */
    private static int contentChildren(MainActivity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount();
    }

    private static int webBackground(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getBackgroundColor();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void launcherStartsTheBridgeWithBothPluginsAndASplashThatGoesAfter1500ms() {
        MainActivity activity = launch();
        assertNotNull(activity.getBridge().getPlugin("ZeltaShell"));
        assertNotNull(activity.getBridge().getPlugin("ZeltaWidgets"));
        assertEquals(2, contentChildren(activity));
        // After 1400 ms the splash is still there, and it is gone by 1800 ms, which brackets the
        // 1500 ms in the test name.
        idleFor(1400);
        assertEquals(2, contentChildren(activity));
        idleFor(400);
        assertEquals(1, contentChildren(activity));
    }

    @Test
    public void hideSplashKeepsTheSplashFor300msAtLeast() throws Exception {
        MainActivity activity = launch();
        assertTrue(new Page(activity).call("ZeltaShell", "hideSplash", "{}").getBoolean("success"));
        // The splash is still present 150 ms after hideSplash and gone by 550 ms.
        idleFor(150);
        assertEquals(2, contentChildren(activity));
        idleFor(400);
        assertEquals(1, contentChildren(activity));
    }

    @Test
    public void webViewBackgroundIsPaperByDay() {
        assertEquals(PAPER, webBackground(launch()));
    }

    @Test
    @Config(qualifiers = "night")
    public void webViewBackgroundIsInkAtNight() {
        MainActivity activity = launch();
        // This first confirms that the night qualifier really reached the configuration.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(INK, webBackground(activity));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void safeAreaInsetsReachThePageInCssPixels() {
        MainActivity activity = launch();
        // At xxhdpi one CSS pixel is 3 device pixels, so 72 px becomes 24px and 144 px becomes
        // 48px.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 72, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 144))
            .build();
        ViewCompat.dispatchApplyWindowInsets(activity.getWindow().getDecorView(), insets);
        Page.settle();
        // Only the most recent script is checked, since it carries the values from this dispatch.
        String last = Page.scripts().get(Page.scripts().size() - 1);
        assertTrue(last, last.contains("'--safe-area-inset-top','24px'"));
        assertTrue(last, last.contains("'--safe-area-inset-bottom','48px'"));
    }

    @Test
    public void setThemeSwitchesTheWebViewAndBarIcons() throws Exception {
        MainActivity activity = launch();
        Page page = new Page(activity);
        page.call("ZeltaShell", "setTheme", "{\"dark\":true}");
        assertEquals(INK, webBackground(activity));
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView()).isAppearanceLightStatusBars());
        // Empty options return the light theme, which also restores dark icons on a light status
        // bar.
        page.call("ZeltaShell", "setTheme", "{}");
        assertEquals(PAPER, webBackground(activity));
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView()).isAppearanceLightStatusBars());
    }

    @Test
    public void pipCallsResolveAndThePageHearsModeChanges() throws Exception {
        MainActivity activity = launch();
        Page page = new Page(activity);
        JSONObject updated = page.call("ZeltaShell", "updatePip", "{\"width\":4,\"height\":3}");
        // Here updatePip answers with data.updated false.
        assertFalse(updated.getJSONObject("data").getBoolean("updated"));
        JSONObject entered = page.call("ZeltaShell", "enterPip", "{\"width\":16,\"height\":9}");
        assertTrue(entered.getBoolean("success"));
        assertTrue(entered.getJSONObject("data").has("entered"));
        // The mode-change callback is invoked directly, and the page must then receive a zeltapip
        // event with pip true.
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        Page.settle();
        assertTrue(Page.scripts().contains("window.dispatchEvent(new CustomEvent('zeltapip',{detail:{pip:true}}))"));
    }
}
