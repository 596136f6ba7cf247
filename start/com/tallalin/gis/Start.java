/*
 * Runs one JUnit test through three stages, in a fixed order, on a single Robolectric application:
 * the phone activity, then the widgets, then the car screens. The activity built by the phone
 * stage is passed to the widget stage, which talks to the ZeltaWidgets plugin through that
 * activity's bridge, so the widget stage cannot come first. Each stage prints what the code under
 * test exposes (plugin replies, page scripts, widget texts, car templates) to standard output. It
 * also renders views or car frames into PNG files in the out folder through the two save
 * overloads. Nothing is asserted, so the test fails only when some call throws.
 */
package com.tallalin.gis;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.PlaceListMapTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.MapWithContentTemplate;
import androidx.test.core.app.ApplicationProvider;

import com.tallalin.gis.car.CarData;
import com.tallalin.gis.car.CarHost;
import com.tallalin.gis.stubs.MapServer;
import com.tallalin.gis.widgets.Launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the three programs on Robolectric, their host here: the phone app from its launcher
 * intent (the page's part played through Capacitor's bridge), the home-screen widgets on a
 * launcher, and the Android Auto reader on app-testing's car host with the local map server.
 * It prints what each shows and saves PNGs under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Each key is turned into a provider class name by upper-casing its first letter, so "near"
     * becomes GNearWidget; a key with no matching class makes Class.forName throw and stops the
     * test.
     */
    private static final String[] WIDGETS = {"capture", "coord", "feature", "layers", "map", "near", "offline", "project", "records", "stats", "tools"};
    /**
     * One application context is shared by all three stages, so the permission and preferences
     * that car() writes land in the same app that the phone stage started.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    private final File out = new File("target/start");

    @Test
    public void run() throws Exception {
        // The result of mkdirs is ignored; if the folder cannot be made, the first save fails with
        // FileNotFoundException when it opens the PNG stream.
        out.mkdirs();
        MainActivity activity = phone();
        widgets(activity);
        car();
    }

    private MainActivity phone() throws Exception {
        System.out.println("== Phone app");
        // The launch intent is resolved from the app's manifest and carries the launcher action
        // and category, but Robolectric still instantiates MainActivity itself. setup() drives the
        // activity through create, start, postCreate, resume and visible before it is returned.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("launcher opened " + activity.getClass().getName() + ", page " + activity.getBridge().getWebView().getUrl());
        System.out.println("plugins: ZeltaShell " + (activity.getBridge().getPlugin("ZeltaShell") != null)
            + ", ZeltaWidgets " + (activity.getBridge().getPlugin("ZeltaWidgets") != null));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Two children under the content frame are read as the page plus a splash view on top of
        // it; any other count prints false.
        System.out.println("splash showing: " + (content.getChildCount() == 2));
        save(activity.getWindow().getDecorView(), "phone-splash.png");
        Page page = new Page(activity);
        System.out.println("page calls ZeltaShell.hideSplash -> " + page.call("ZeltaShell", "hideSplash", "{}"));
        // The main looper is paused under Robolectric, so nothing posted by hideSplash runs until
        // the clock is advanced. This runs every task due within the next 500 ms before the child
        // count is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("splash showing after hideSplash + 500 ms: " + (content.getChildCount() == 2));
        // %08X prints the ARGB int as eight hex digits with alpha first, for example opaque black
        // as #FF000000. The colour is printed before and after setTheme so the change is visible.
        System.out.printf("WebView background: #%08X%n", shadowOf(activity.getBridge().getWebView()).getBackgroundColor());
        System.out.println("page calls ZeltaShell.setTheme {dark:true} -> " + page.call("ZeltaShell", "setTheme", "{\"dark\":true}"));
        System.out.printf("WebView background: #%08X%n", shadowOf(activity.getBridge().getWebView()).getBackgroundColor());
        System.out.println("page calls ZeltaShell.updatePip -> " + page.call("ZeltaShell", "updatePip", "{\"width\":16,\"height\":9}"));
        System.out.println("page calls ZeltaShell.enterPip -> " + page.call("ZeltaShell", "enterPip", "{\"width\":16,\"height\":9}"));
        // The mode-change callback is called directly with true and the current configuration, as
        // the system would on entering the mode, so the activity's reaction is in place before the
        // page scripts are printed.
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        Page.settle();
        System.out.println("the page received:");
        for (String script : Page.scripts()) System.out.println("  " + script);
        save(activity.getWindow().getDecorView(), "phone.png");
        return activity;
    }

    private void widgets(MainActivity activity) throws Exception {
        System.out.println("== Widgets");
        Launcher launcher = new Launcher(app);
        for (String key : WIDGETS) {
            // For example, "capture" resolves to com.tallalin.gis.widgets.GCaptureWidget.
            Class<?> provider = Class.forName("com.tallalin.gis.widgets.G" + Character.toUpperCase(key.charAt(0)) + key.substring(1) + "Widget");
            // near and records are placed 280 wide and every other widget 250; capture is 110 tall
            // and the rest 220, in whatever unit Launcher.place takes.
            launcher.place(provider, key.equals("near") || key.equals("records") ? 280 : 250, key.equals("capture") ? 110 : 220);
        }
        Page page = new Page(activity);
        // The generation returned here is sent back unchanged in publish, together with the same
        // scope string. The publish reply is only printed, not checked, so a mismatch would show
        // only in the output.
        long generation = page.call("ZeltaWidgets", "setScope", "{\"scope\":\"user-1\"}").getJSONObject("data").getLong("generation");
        JSONArray instances = page.call("ZeltaWidgets", "getInstances", "{}").getJSONObject("data").getJSONArray("instances");
        System.out.println("getInstances -> " + instances.length() + " widgets");
        JSONArray snapshots = new JSONArray();
        for (int i = 0; i < instances.length(); i++) {
            JSONObject instance = instances.getJSONObject(i);
            String key = instance.getString("key");
            if (key.equals("g-offline")) continue; // left without data: it shows its "prepare" text
            // The keys come from getInstances, so snapshot's switch must match those prefixed keys
            // such as "g-stats", not the bare WIDGETS entries.
            snapshots.put(new JSONObject().put("key", key).put("id", instance.getInt("id")).put("snapshot", snapshot(key)));
        }
        System.out.println("publish -> " + page.call("ZeltaWidgets", "publish",
            new JSONObject().put("scope", "user-1").put("generation", generation).put("snapshots", snapshots).toString()));
        for (int i = 0; i < instances.length(); i++) {
            int id = instances.getJSONObject(i).getInt("id");
            String key = instances.getJSONObject(i).getString("key");
            View view = launcher.view(id);
            StringBuilder shown = new StringBuilder();
            texts(view, shown);
            System.out.println(key + " #" + id + ": " + shown);
            // Every widget is saved at 280 x 220 dp whatever size it was placed at. save measures
            // and lays out the live view at that size, so the view keeps that size afterwards.
            save(view, "widget-" + key + ".png", 280, 220);
        }
    }

    /**
     * Every snapshot carries the current time in milliseconds as generatedAt, and the switch adds
     * the fields for one widget kind. A key with no case falls to the default: a line chart titled
     * with the key itself.
     */
    private static JSONObject snapshot(String key) throws Exception {
        JSONObject snap = new JSONObject().put("generatedAt", System.currentTimeMillis());
        switch (key) {
            case "g-stats":
                return snap.put("title", "Santiago benches").put("subtitle", "This week")
                    .put("metrics", new JSONArray().put(new JSONObject().put("value", "128").put("label", "Records"))
                        .put(new JSONObject().put("value", "6").put("label", "Pending").put("tone", "warn")))
                    .put("chart", new JSONObject().put("type", "bars").put("values", new JSONArray("[3,5,2,8,6,9,4]")));
            case "g-records":
            case "g-near":
                JSONArray items = new JSONArray();
                // Eight items with subtitles from 40 m (i = 1) to 320 m (i = 8). Only item 2 gets
                // tone "bad".
                for (int i = 1; i <= 8; i++)
                    items.put(new JSONObject().put("title", "Bench " + i).put("subtitle", (i * 40) + " m").put("tone", i == 2 ? "bad" : "good").put("url", "/features/" + i));
                // g-records and g-near share the same items and differ only in title and scroll,
                // which is true only for g-near.
                return snap.put("title", key.equals("g-near") ? "Near you" : "Latest records").put("scroll", key.equals("g-near")).put("items", items);
            case "g-capture":
                return snap.put("actions", new JSONArray().put(new JSONObject().put("label", "Mark").put("url", "/capture"))
                    .put(new JSONObject().put("label", "Photo").put("url", "/capture/photo")));
            case "g-project":
                return snap.put("title", "Santiago benches").put("value", "72%").put("progress", 72).put("caption", "Synced 5 min ago");
            case "g-coord":
                return snap.put("title", "Position").put("value", "42.8806, -8.5446").put("subtitle", "±4 m");
            case "g-layers":
                return snap.put("title", "Layers").put("chart", new JSONObject().put("type", "segments").put("values", new JSONArray("[40,25,10]"))
                    .put("labels", new JSONArray("['Benches','Paths','Notes']")));
            case "g-feature":
                return snap.put("title", "Bench by the cathedral").put("subtitle", "Loose slat").put("pending", true).put("value", "Open");
            case "g-map":
                return snap.put("title", "Coverage").put("chart", new JSONObject().put("type", "ring").put("values", new JSONArray("[64]")));
            case "g-tools":
                return snap.put("title", "Tools").put("chart", new JSONObject().put("type", "month").put("year", 2026).put("month", 12)
                    .put("today", 16).put("marks", new JSONArray("[2,9,16]")));
            default:
                return snap.put("title", key).put("chart", new JSONObject().put("type", "line").put("values", new JSONArray("[1,3,2,5]")));
        }
    }

    private void car() throws Exception {
        System.out.println("== Android Auto");
        // The permission is granted on the shadow application before any car screen is built, so
        // code that checks ACCESS_FINE_LOCATION sees it as granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // commit() writes synchronously, so both values are in CapacitorStorage before any car
        // code reads them. Its boolean result is ignored.
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().putString("car_locale", "en")
            .putString("car_settings", "{\"overlays\":[\"municipios\"]}").commit();
        // try-with-resources stops the HTTP server when the car stage ends, even if a step throws.
        // The table path is resolved against the working directory.
        try (MapServer server = new MapServer(Paths.get("stubs/admin-areas.tsv"))) {
            System.out.println("map server stand-in at " + server.url());
            // The local server's URL goes into the sample index, so map requests made by the car
            // code reach this server and are counted in served.
            CarData.index(app, CarData.sampleIndex(server.url()));
            CarData.project(app, CarData.sampleProject());
            CarHost host = new CarHost(app, 8);
            Template list = host.template();
            System.out.println("car shows: " + describe(list));
            // The row is found by its title, and its click delegate is fired through the host; the
            // template is then read again to show the screen that replaced the list.
            host.click(CarHost.row(list, "Santiago benches").getOnClickDelegate());
            System.out.println("car shows: " + describe(host.template()));
            host.attachSurface(800, 480);
            CarHost.fix(app, -8.5440, 42.8795, 5, 0);
            Bitmap frame = null;
            // Draws up to 150 frames about 20 ms apart and stops early only once GetFeatureInfo
            // has been served and i is past 60. The earliest stop is therefore at i = 61, after 62
            // frames. frame ends as the last frame drawn and is what gets saved.
            for (int i = 0; i < 150; i++) {
                frame = host.frame();
                if (server.served.containsKey("GetFeatureInfo") && i > 60) break;
                Thread.sleep(20);
            }
            System.out.println("map server answered " + server.served);
            try (FileOutputStream png = new FileOutputStream(new File(out, "car-map.png"))) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("saved " + new File(out, "car-map.png"));
            // A second host is built with 6 instead of 8 and follows the same click on the same
            // row, so the two printed screens can be compared.
            CarHost older = new CarHost(app, 6);
            older.click(CarHost.row(older.template(), "Santiago benches").getOnClickDelegate());
            System.out.println("an older car host shows: " + describe(older.template()));
        }
    }

    /**
     * MapWithContentTemplate is unwrapped by recursing into its content template, and
     * MessageTemplate is printed as title and message. Any other template is cast to ListTemplate
     * or PlaceListMapTemplate, so a type outside these four throws ClassCastException, and each
     * list item is cast to Row.
     */
    private static String describe(Template template) {
        if (template instanceof MapWithContentTemplate)
            return "map drawn by the app, with " + describe(((MapWithContentTemplate) template).getContentTemplate());
        if (template instanceof MessageTemplate)
            return "message \"" + ((MessageTemplate) template).getTitle() + ": " + ((MessageTemplate) template).getMessage() + "\"";
        String title = template instanceof ListTemplate ? String.valueOf(((ListTemplate) template).getTitle())
            : String.valueOf(((PlaceListMapTemplate) template).getTitle());
        StringBuilder text = new StringBuilder(template.getClass().getSimpleName() + " \"" + title + "\"");
        ItemList items = template instanceof ListTemplate ? ((ListTemplate) template).getSingleList() : ((PlaceListMapTemplate) template).getItemList();
        for (Object item : items.getItems()) {
            Row row = (Row) item;
            // Only a row's first text line is shown; a row with no texts prints its title alone.
            text.append("\n    ").append(row.getTitle()).append(row.getTexts().isEmpty() ? "" : " - " + row.getTexts().get(0));
        }
        return text.toString();
    }

    /**
     * Walks the view tree depth-first, parent before children, and joins texts with " | ". A view
     * that Launcher.visible rejects is skipped along with its whole subtree. TextView subclasses
     * such as buttons count as text, and an ImageView with no drawable adds nothing.
     */
    private static void texts(View view, StringBuilder shown) {
        if (!Launcher.visible(view)) return;
        String text = view instanceof TextView ? ((TextView) view).getText().toString()
            : view instanceof ListView ? "[list of " + ((ListView) view).getAdapter().getCount() + " rows]"
            : view instanceof ImageView && ((ImageView) view).getDrawable() != null ? "[chart or image]" : "";
        if (!text.isEmpty()) shown.append(shown.length() > 0 ? " | " : "").append(text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), shown);
    }

    private void save(View view, String name) throws Exception {
        // Converts the view's current pixel size back to dp so that the other overload reproduces
        // the same pixels; for example, 720 px at density 2 gives 360 dp, which maps back to 720
        // px. A view that has not been laid out has width 0, and createBitmap then throws.
        save(view, name, view.getWidth() / view.getResources().getDisplayMetrics().density, view.getHeight() / view.getResources().getDisplayMetrics().density);
    }

    private void save(View view, String name, float widthDp, float heightDp) throws Exception {
        float density = view.getResources().getDisplayMetrics().density;
        // The cast truncates: at density 1.5, 250 dp gives 375 px and 280 dp gives 420 px.
        int width = (int) (widthDp * density), height = (int) (heightDp * density);
        // EXACTLY specs force this size whatever the view's layout params say, and layout at (0,
        // 0) places it at the bitmap's origin before drawing.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        // ARGB_8888 keeps transparency, so areas the view leaves empty stay transparent in the
        // PNG. The quality value 100 is ignored for the lossless PNG format.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("saved " + new File(out, name));
    }
}
