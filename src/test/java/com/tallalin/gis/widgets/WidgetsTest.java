/*
 * Robolectric tests that place app widgets through the Launcher helper, push snapshots through
 * WidgetStore as the page would, and inspect the drawn views, scheduled alarms and started
 * activities. The shared path is publish: setScope issues a generation, publish stores snapshots
 * under that scope and generation, and refreshAll redraws the placed widgets. The tests cover
 * sections drawn from a full snapshot, captions chosen by age and flags, list mode, taps before
 * and after a scope change, removal, the expiry alarm, each chart type and layout choices driven
 * by size and content.
 */
package com.tallalin.gis.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.getcapacitor.JSArray;
import com.tallalin.gis.MainActivity;
import com.tallalin.gis.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Native graphics mode gives bitmaps real pixels, which the chart checks and hasInk rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    /**
     * One day in milliseconds, the age at which the tests expect the old-data caption.
     */
    private static final long DAY = 86400000L;
    private Application app;
    private Launcher launcher;

    @Before
    public void start() {
        app = ApplicationProvider.getApplicationContext();
        launcher = new Launcher(app);
    }

    /** What ZeltaWidgets.setScope and publish do for the page. */
    static void publish(Context c, String key, int id, JSONObject snapshot) throws Exception {
        // setScope returns a long generation, but publish takes an int, so the value is narrowed.
        long generation = WidgetStore.setScope(c, "user-1");
        JSArray snapshots = new JSArray();
        snapshots.put(new JSONObject().put("key", key).put("id", id).put("snapshot", snapshot));
        WidgetStore.publish(c, "user-1", (int) generation, snapshots);
        // Redraws every placed widget so the assertions that follow see the new snapshot.
        WidgetProvider.refreshAll(c);
    }

    /**
     * Builds a snapshot using every section: title, subtitle, two metrics (one with a warn tone),
     * a bar chart, one item row and two actions.
     */
    static JSONObject full() throws Exception {
        return new JSONObject().put("title", "Project stats").put("subtitle", "Today")
            .put("metrics", new JSONArray().put(new JSONObject().put("value", "12").put("label", "Records"))
                .put(new JSONObject().put("value", "3").put("label", "Pending").put("tone", "warn")))
            .put("chart", new JSONObject().put("type", "bars").put("values", new JSONArray("[1,4,2,6]")))
            .put("items", new JSONArray().put(new JSONObject().put("title", "Bench 4").put("value", "OK").put("url", "/f/4")))
            .put("actions", new JSONArray().put(new JSONObject().put("label", "Capture").put("url", "/capture"))
                .put(new JSONObject().put("label", "Map").put("url", "/map")));
    }

    private ViewGroup group(int id, int viewId) {
        return launcher.view(id).findViewById(viewId);
    }

    /**
     * Reads the text size of the zw_action label inside the index-th child, used to compare
     * buttons within one row.
     */
    private float textSize(int id, int container, int index) {
        return ((TextView) group(id, container).getChildAt(index).findViewById(R.id.zw_action)).getTextSize();
    }

    private String childText(int id, int container, int index, int viewId) {
        return ((TextView) group(id, container).getChildAt(index).findViewById(viewId)).getText().toString();
    }

    @Test
    public void placedWidgetDrawsItsSnapshotAndRedrawsOnResize() throws Exception {
        int id = launcher.place(GStatsWidget.class, 320, 420);
        // Before any snapshot exists, the subtitle shows the prepare message.
        assertEquals(app.getString(R.string.widget_prepare), launcher.text(id, R.id.zw_subtitle));
        publish(app, "g-stats", id, full());
        assertEquals("Project stats", launcher.text(id, R.id.zw_title));
        assertEquals("12", childText(id, R.id.zw_metrics, 0, R.id.zw_metric_value));
        // The metric with tone warn is coloured WidgetCharts.WARN.
        assertEquals(WidgetCharts.WARN, ((TextView) group(id, R.id.zw_metrics).getChildAt(1).findViewById(R.id.zw_metric_value)).getCurrentTextColor());
        assertEquals("Bench 4", childText(id, R.id.zw_items, 0, R.id.zw_row_title));
        assertEquals("Capture", ((TextView) group(id, R.id.zw_actions).getChildAt(0)).getText().toString());
        ImageView chart = launcher.view(id).findViewById(R.id.zw_chart);
        assertTrue(Launcher.visible(chart));
        // The chart arrives as a bitmap on an ImageView, not as child views.
        Bitmap bars = ((BitmapDrawable) chart.getDrawable()).getBitmap();
        assertTrue(bars.getWidth() > 0);
        assertTrue(Launcher.visible(group(id, R.id.zw_metrics)));
        // At 150 by 90 dp the metric grid is hidden and the metrics appear in zw_metrics_text
        // instead.
        launcher.resize(id, 150, 90);
        assertFalse(Launcher.visible(group(id, R.id.zw_metrics)));
        assertTrue(Launcher.visible(launcher.view(id).findViewById(R.id.zw_metrics_text)));
    }

    @Test
    public void captionsShowOldDataAfter24HoursAndPendingOverIt() throws Exception {
        int id = launcher.place(GRecordsWidget.class, 250, 200);
        // A generatedAt one day and one second old yields the old-data caption.
        publish(app, "g-records", id, new JSONObject().put("title", "Records").put("value", "7").put("generatedAt", System.currentTimeMillis() - DAY - 1000));
        assertEquals(app.getString(R.string.widget_old_data), launcher.text(id, R.id.zw_caption));
        // The pending flag takes precedence over the old-data caption.
        publish(app, "g-records", id, new JSONObject().put("title", "Records").put("value", "7").put("generatedAt", System.currentTimeMillis() - DAY - 1000).put("pending", true));
        assertEquals(app.getString(R.string.widget_pending), launcher.text(id, R.id.zw_caption));
        // With no generatedAt, an explicit caption is shown as given.
        publish(app, "g-records", id, new JSONObject().put("title", "Records").put("value", "7").put("caption", "Synced"));
        assertEquals("Synced", launcher.text(id, R.id.zw_caption));
    }

    @Test
    public void scrollSnapshotDrawsAsAList() throws Exception {
        int id = launcher.place(GNearWidget.class, 250, 300);
        JSONArray items = new JSONArray();
        for (int i = 0; i < 12; i++) items.put(new JSONObject().put("title", "Feature " + i).put("url", "/f/" + i));
        // scroll:true switches to a ListView whose adapter holds all twelve items, not only those
        // that fit.
        publish(app, "g-near", id, new JSONObject().put("title", "Nearby").put("scroll", true).put("items", items));
        ListView list = launcher.view(id).findViewById(R.id.zw_list);
        assertNotNull(list);
        assertEquals(12, list.getAdapter().getCount());
        // Row 11 is built on demand through getView, the way a collection widget fills its rows.
        View row = list.getAdapter().getView(11, null, list);
        assertEquals("Feature 11", ((TextView) row.findViewById(R.id.zw_row_title)).getText().toString());
    }

    @Test
    public void tappingAnActionOpensTheAppAtItsUrlUnlessTheScopeIsStale() throws Exception {
        int id = launcher.place(GCaptureWidget.class, 250, 200);
        publish(app, "g-capture", id, full());
        // Clicking the first action starts WidgetLaunchActivity rather than the app itself.
        group(id, R.id.zw_actions).getChildAt(0).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetLaunchActivity.class.getName(), tap.getComponent().getClassName());
        // Creating that activity from the tap intent forwards to MainActivity, with data ending in
        // the action's /capture path.
        Robolectric.buildActivity(WidgetLaunchActivity.class, tap).create();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://localhost/capture", open.getDataString());

        // Changing the scope makes the earlier tap stale, so the same intent now opens
        // MainActivity without data.
        WidgetStore.setScope(app, "user-2");
        Robolectric.buildActivity(WidgetLaunchActivity.class, tap).create();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertNull(start.getData());
    }

    @Test
    public void removingAWidgetDropsItsSnapshot() throws Exception {
        int id = launcher.place(GLayersWidget.class, 250, 200);
        publish(app, "g-layers", id, full());
        // Snapshots are looked up by widget key and widget id.
        assertEquals("Project stats", WidgetStore.snapshot(app, "g-layers", id).getString("title"));
        launcher.remove(id);
        // After removal the lookup returns an empty object, not null.
        assertEquals(0, WidgetStore.snapshot(app, "g-layers", id).length());
    }

    @Test
    public void expiryAlarmFiresWhenTheEarliestSnapshotTurnsOldAndRedraws() throws Exception {
        int first = launcher.place(GMapWidget.class, 250, 200);
        int second = launcher.place(GToolsWidget.class, 250, 200);
        // generatedAt is 400 ms short of a day old, so the first snapshot turns old 400 ms into
        // the test.
        long generatedAt = System.currentTimeMillis() - DAY + 400;
        long generation = WidgetStore.setScope(app, "user-1");
        JSArray snapshots = new JSArray();
        snapshots.put(new JSONObject().put("key", "g-map").put("id", first).put("snapshot", new JSONObject().put("value", "1").put("generatedAt", generatedAt)));
        // The second snapshot is a minute newer, so the alarm must follow the earlier one.
        snapshots.put(new JSONObject().put("key", "g-tools").put("id", second).put("snapshot", new JSONObject().put("value", "2").put("generatedAt", generatedAt + 60000)));
        WidgetStore.publish(app, "user-1", (int) generation, snapshots);
        WidgetProvider.refreshAll(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm is set for the earliest generatedAt plus one day.
        assertEquals(generatedAt + DAY, alarm.getTriggerAtMs());
        // Not yet a day old, so no caption shows.
        assertNull(launcher.text(first, R.id.zw_caption));
        // Sleeping 500 ms pushes the first snapshot past a day before the alarm broadcast is
        // delivered by hand.
        Thread.sleep(500);
        // The intent saved in the alarm's PendingIntent goes to the receiver it names, as it would
        // at trigger time.
        launcher.send(shadowOf(alarm.operation).getSavedIntent());
        assertEquals(app.getString(R.string.widget_old_data), launcher.text(first, R.id.zw_caption));
    }

    @Test
    public void eachChartTypeDrawsAndRefusesWhatItCannotDraw() throws Exception {
        // Each plan holds what its chart type needs in order to draw.
        String[] drawn = {
            "{type:'bars',values:[1,2,3],labels:['a','b','c'],goal:2}",
            "{type:'line',values:[3,1,4,1,5]}",
            "{type:'ring',values:[40],max:100,tone:'good'}",
            "{type:'segments',values:[2,1],tones:['good','bad'],labels:['ok','ko']}",
            "{type:'month',year:2026,month:12,today:16,marks:[1,16]}"};
        for (String plan : drawn) {
            // render receives the plan, a 300 by 150 size, a factor and four colours. hasInk then
            // confirms that something was actually drawn.
            Bitmap bitmap = WidgetCharts.render(new JSONObject(plan), 300, 150, 1f, 0xFF5B3CF5, Color.BLACK, Color.GRAY, Color.LTGRAY);
            assertNotNull(plan, bitmap);
            assertTrue(plan, hasInk(bitmap));
        }
        // Expected refusals: bars with no values, a line with one point, a ring without values,
        // segments summing to zero, month 13 and an unknown type.
        String[] refused = {
            "{type:'bars',values:[]}", "{type:'line',values:[1]}", "{type:'ring'}",
            "{type:'segments',values:[0,0]}", "{type:'month',year:2026,month:13}", "{type:'pie',values:[1]}"};
        for (String plan : refused)
            assertNull(plan, WidgetCharts.render(new JSONObject(plan), 300, 150, 1f, 0xFF5B3CF5, Color.BLACK, Color.GRAY, Color.LTGRAY));
        // At 39 px wide, even a plan that drew above returns null.
        assertNull(WidgetCharts.render(new JSONObject(drawn[0]), 39, 150, 1f, 0, 0, 0, 0));
        assertEquals(WidgetCharts.BAD, WidgetCharts.tone("bad", 1));
        // tone maps a name to a colour and returns the fallback for null.
        assertEquals(1, WidgetCharts.tone(null, 1));
    }

    /**
     * Samples every third pixel in each direction and reports whether any is not fully
     * transparent, which is enough to tell a drawn chart from a blank one.
     */
    private static boolean hasInk(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x += 3)
            for (int y = 0; y < bitmap.getHeight(); y += 3)
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) return true;
        return false;
    }

    @Test
    public void layoutFollowsSizeAndContent() throws Exception {
        int id = launcher.place(GCoordWidget.class, 250, 200);
        // Actions only, with room: large action buttons in the body instead of the strip.
        JSONArray actions = new JSONArray().put(new JSONObject().put("label", "Copy").put("url", "/copy"))
            .put(new JSONObject().put("label", "Share position now").put("url", "/share"));
        publish(app, "g-coord", id, new JSONObject().put("actions", actions));
        assertTrue(Launcher.visible(group(id, R.id.zw_big)));
        assertFalse(Launcher.visible(group(id, R.id.zw_actions)));
        // Labels of one row share one text size, in the body and in the strip.
        assertEquals(textSize(id, R.id.zw_big, 0), textSize(id, R.id.zw_big, 1), 0);
        publish(app, "g-coord", id, new JSONObject().put("title", "Position").put("value", "42.88, -8.54").put("actions", actions));
        // Once a title and value occupy the body, the actions move back to the strip.
        assertTrue(Launcher.visible(group(id, R.id.zw_actions)));
        assertEquals(textSize(id, R.id.zw_actions, 0), textSize(id, R.id.zw_actions, 1), 0);
        // Masked values never show.
        publish(app, "g-coord", id, new JSONObject().put("title", "Position").put("value", "42.88, -8.54").put("masked", true));
        // A masked snapshot shows six bullets in place of the value.
        assertEquals("••••••", launcher.text(id, R.id.zw_value));
        // A tight widget drops the value that a taller one shows under its title and subtitle.
        publish(app, "g-coord", id, new JSONObject().put("title", "Position").put("subtitle", "GPS").put("value", "42.88, -8.54"));
        assertEquals("42.88, -8.54", launcher.text(id, R.id.zw_value));
        launcher.resize(id, 250, 60);
        assertEquals("GPS", launcher.text(id, R.id.zw_subtitle));
        assertNull(launcher.text(id, R.id.zw_value));
        // Corrupt stored data is dropped and the widget still draws.
        launcher.resize(id, 250, 200);
        // Writes unparseable JSON directly under the snapshot:<key>:<id> preference the store
        // reads.
        WidgetStore.prefs(app).edit().putString("snapshot:g-coord:" + id, "{broken").commit();
        WidgetProvider.refreshAll(app);
        // The redraw deletes the corrupt entry, and the widget falls back to its own name as the
        // title.
        assertFalse(WidgetStore.prefs(app).contains("snapshot:g-coord:" + id));
        assertEquals(app.getString(R.string.widget_g_coord), launcher.text(id, R.id.zw_title));
    }
}
