/*
 * Drives the ZeltaWidgets plugin through a real MainActivity and the Page helper, sending each
 * call as a JSON string and reading the success flag, data and error message from the answer.
 * setScope issues a generation, and publish must echo both that scope and that generation to be
 * accepted. The Launcher places widgets so that each answer can be checked against what the widget
 * draws. Events are covered too: a listener added through send receives widgetsChanged after a
 * pause and resume.
 */
package com.tallalin.gis.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tallalin.gis.MainActivity;
import com.tallalin.gis.Page;
import com.tallalin.gis.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ZeltaWidgetsPluginTest {
    /**
     * Kept so a test can pause and resume the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Page page;
    private Launcher launcher;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = new Page(activity);
        launcher = new Launcher(activity);
    }

    /**
     * Extracts the generation from a setScope answer; every call issues a new one.
     */
    private long scope(String scope) throws Exception {
        return page.call("ZeltaWidgets", "setScope", new JSONObject().put("scope", scope).toString())
            .getJSONObject("data").getLong("generation");
    }

    /**
     * Publishes one g-stats snapshot for the given widget id under the given scope and generation.
     */
    private JSONObject publish(String scope, long generation, int id, String title) throws Exception {
        JSONArray snapshots = new JSONArray().put(new JSONObject().put("key", "g-stats").put("id", id)
            .put("snapshot", new JSONObject().put("title", title).put("value", "42")));
        return page.call("ZeltaWidgets", "publish", new JSONObject().put("scope", scope).put("generation", generation)
            .put("snapshots", snapshots).toString());
    }

    @Test
    public void setScopeGivesANewGenerationAndRejectsEmptyOrLongScopes() throws Exception {
        long first = scope("user-1");
        // Repeating the same scope still yields a larger generation.
        assertTrue(scope("user-1") > first);
        // An empty scope and one of 301 characters both fail with invalid-widget-scope.
        for (String bad : new String[] {"", "x".repeat(301)}) {
            JSONObject answer = page.call("ZeltaWidgets", "setScope", new JSONObject().put("scope", bad).toString());
            assertFalse(answer.getBoolean("success"));
            assertEquals("invalid-widget-scope", answer.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void publishRedrawsAndRejectsStaleOrForeignPublications() throws Exception {
        int id = launcher.place(GStatsWidget.class, 250, 150);
        long generation = scope("user-1");
        assertTrue(publish("user-1", generation, id, "Stats").getBoolean("success"));
        assertEquals("Stats", launcher.text(id, R.id.zw_title));
        // A fresh setScope call makes the first generation stale.
        scope("user-1");
        // The whole batch fails because its second entry lacks id and snapshot, so the complete
        // first entry, Half, is not applied either.
        JSONObject malformed = page.call("ZeltaWidgets", "publish", new JSONObject().put("scope", "user-1").put("generation", generation + 1)
            .put("snapshots", new JSONArray().put(new JSONObject().put("key", "g-stats").put("id", id).put("snapshot", new JSONObject().put("title", "Half")))
                .put(new JSONObject().put("key", "g-stats"))).toString());
        // A stale generation, a different scope and the malformed batch all fail with
        // widget-publication-rejected.
        for (JSONObject answer : new JSONObject[] {publish("user-1", generation, id, "Stale"), publish("user-2", generation + 1, id, "Foreign"), malformed}) {
            assertFalse(answer.getBoolean("success"));
            assertEquals("widget-publication-rejected", answer.getJSONObject("error").getString("message"));
        }
        // None of the rejected publications changed the drawn title.
        assertEquals("Stats", launcher.text(id, R.id.zw_title));
    }

    @Test
    public void clearBringsBackThePrepareText() throws Exception {
        int id = launcher.place(GStatsWidget.class, 250, 150);
        publish("user-1", scope("user-1"), id, "Stats");
        // clear removes the published data, so the widget returns to its prepare subtitle.
        page.call("ZeltaWidgets", "clear", "{}");
        assertEquals(activity.getString(R.string.widget_prepare), launcher.text(id, R.id.zw_subtitle));
    }

    @Test
    public void getInstancesListsPlacedWidgetsWithKeyAndOptions() throws Exception {
        int stats = launcher.place(GStatsWidget.class, 250, 150);
        int map = launcher.place(GMapWidget.class, 180, 110);
        // getInstances reports each placed widget with its key and the size options given at
        // placement.
        JSONArray instances = page.call("ZeltaWidgets", "getInstances", "{}").getJSONObject("data").getJSONArray("instances");
        assertEquals(2, instances.length());
        for (int i = 0; i < 2; i++) {
            JSONObject instance = instances.getJSONObject(i);
            // Entries are matched by id, so their order does not matter.
            boolean isMap = instance.getInt("id") == map;
            assertEquals(isMap ? map : stats, instance.getInt("id"));
            assertEquals(isMap ? "g-map" : "g-stats", instance.getString("key"));
            assertEquals(isMap ? 180 : 250, instance.getJSONObject("options").getInt("minWidth"));
        }
    }

    @Test
    public void requestPinOfAnUnknownKeyIsNotRequested() throws Exception {
        // An unknown key still succeeds, but reports requested false instead of an error.
        JSONObject answer = page.call("ZeltaWidgets", "requestPin", "{\"key\":\"g-unknown\"}");
        assertTrue(answer.getBoolean("success"));
        assertFalse(answer.getJSONObject("data").getBoolean("requested"));
    }

    @Test
    public void widgetsChangedReachesThePageOnResume() throws Exception {
        // send returns a handle whose answer arrives later, when the event fires.
        String listener = page.send("ZeltaWidgets", "addListener", "{\"eventName\":\"widgetsChanged\"}");
        // Pausing and resuming emits widgetsChanged; settle lets it reach the page before the
        // answer is checked.
        controller.pause().resume();
        Page.settle();
        assertNotNull(Page.answer(listener));
    }
}
