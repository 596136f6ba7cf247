/*
 * Robolectric tests of the Android Auto screens, driven through CarHost at a chosen car API level.
 * Level 8 gets the app's own MapWithContentTemplate and level 6 gets a PlaceListMapTemplate.
 * Before each test, data() sets the car language to English and stores the sample index and
 * project in CapacitorStorage. Tests reach screens by clicking rows and actions, then assert on
 * the resulting templates, toasts, intents, permission requests, queued captures and stored
 * settings.
 */
package com.tallalin.gis.car;

import static com.tallalin.gis.car.CarHost.row;
import static com.tallalin.gis.car.CarHost.rows;
import static com.tallalin.gis.car.CarHost.toggle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.car.app.CarContext;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.PlaceListMapTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.MapWithContentTemplate;
import androidx.car.app.testing.TestCarContext;
import androidx.test.core.app.ApplicationProvider;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarAppTest {
    private Application app;

    @Before
    public void data() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // English is set here so the asserted texts match; a later test shows what the texts are
        // with no locale stored.
        prefs().edit().putString("car_locale", "en").commit();
        CarData.index(app, CarData.sampleIndex("http://127.0.0.1:9"));
        CarData.project(app, CarData.sampleProject());
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }

    /** Opens the first project from the list and shows its map. */
    static ZeltaGisCarMapScreen openProject(CarHost host, String name) {
        // This clicks the project row with that title and returns the screen now on top, cast to
        // the map screen.
        host.click(row(host.template(), name).getOnClickDelegate());
        return (ZeltaGisCarMapScreen) host.top();
    }

    private static String message(Template template) {
        return ((MessageTemplate) template).getMessage().toString();
    }

    private static Action action(ActionStrip strip, int index) {
        return strip.getActions().get(index);
    }

    /**
     * The settings are stored as one JSON string under car_settings, which CarSettingsStore reads.
     */
    private void settings(String json) {
        prefs().edit().putString("car_settings", json).commit();
    }

    @Test
    public void serviceSessionOpensTheProjectList() throws Exception {
        CarHost host = new CarHost(app, 8);
        assertTrue(host.top() instanceof ZeltaGisCarScreen);
        ListTemplate list = (ListTemplate) host.template();
        assertEquals("Projects", list.getTitle().toString());
        assertEquals("4 features", rows(list).get(0).getTexts().get(0).toString());
        assertEquals("Lugo parks", rows(list).get(1).getTitle().toString());
        assertEquals("5 features", rows(list).get(1).getTexts().get(0).toString());

        // With the snapshot index removed, the list falls back to the older car_projects entry.
        prefs().edit().remove("car_snapshot_index")
            .putString("car_projects", "[{\"id\":\"p9\",\"name\":\"Old list\",\"features\":2}]").commit();
        assertEquals("Old list", rows(host.template()).get(0).getTitle().toString());

        prefs().edit().remove("car_projects").commit();
        // With neither source present, the screen shows the empty message instead of a list.
        assertEquals(app.getString(com.tallalin.gis.R.string.car_empty), message(host.template()));
    }

    @Test
    public void ownMapTemplateHasItsStripsListZoomOrientationAndAsksForLocationOnce() throws Exception {
        CarHost host = new CarHost(app, 8);
        ZeltaGisCarMapScreen map = openProject(host, "Santiago benches");
        MapWithContentTemplate template = (MapWithContentTemplate) host.template();
        // Building the first map template asks for fine location.
        TestCarContext.PermissionRequestInfo asked = host.car.getLastPermissionRequestInfo();
        assertEquals(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION), asked.getPermissionsRequested());
        assertEquals("4 features on the map", message(template.getContentTemplate()));
        ActionStrip mapStrip = template.getMapController().getMapActionStrip();
        assertEquals(Action.TYPE_PAN, action(mapStrip, 0).getType());
        assertFalse(action(mapStrip, 1).isEnabled());
        assertEquals(4, template.getActionStrip().getActions().size());
        // Building the template twice more must neither ask again nor repeat the permission toast.
        host.template();
        host.template();
        assertSame(asked, host.car.getLastPermissionRequestInfo());
        assertEquals(1, Collections.frequency(host.toasts(), "Location permission is needed to show your position"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission is granted, then the result is delivered through the stored listener, as the
        // host would do.
        asked.getListener().onRequestPermissionsResult(asked.getPermissionsRequested(), Collections.emptyList());
        // The arguments are lon, lat, accuracy and speed, the same order markAfterFix uses.
        CarHost.fix(app, -8.5440, 42.8800, 5, 0);
        template = (MapWithContentTemplate) host.template();
        // Once permission and a fix exist, the second map action becomes enabled.
        assertTrue(action(template.getMapController().getMapActionStrip(), 1).isEnabled());

        // The fourth action switches to heading up, which is both toasted and persisted in
        // car_map_view.
        host.click(action(template.getActionStrip(), 3).getOnClickDelegate());
        assertEquals("Heading up", host.toasts().get(host.toasts().size() - 1).toString());
        assertTrue(app.getSharedPreferences("car_map_view", Context.MODE_PRIVATE).getBoolean("heading_up", false));

        // The third map action shows the nearest features as content; the action strip goes away
        // while the same map screen stays on top.
        host.click(action(template.getMapController().getMapActionStrip(), 2).getOnClickDelegate());
        template = (MapWithContentTemplate) host.template();
        List<Row> nearest = rows(template);
        assertEquals(4, nearest.size());
        assertEquals("Bench by the cathedral", nearest.get(0).getTitle().toString());
        assertNull(template.getActionStrip());
        assertSame(map, host.top());
    }

    @Test
    public void olderHostsGetAPlaceListMapWithColouredMarkers() throws Exception {
        // Level 6 has no map surface, so the host gets a place list map with one coloured marker
        // per feature.
        CarHost host = new CarHost(app, 6);
        openProject(host, "Santiago benches");
        PlaceListMapTemplate template = (PlaceListMapTemplate) host.template();
        assertEquals("Santiago benches", template.getTitle().toString());
        List<Row> places = rows(template);
        assertEquals(4, places.size());
        // Element colour, else layer colour, else project colour.
        int[] expected = {0xFFFB8C00, 0xFF1E88E5, 0xFF8E24AA, 0xFF43A047};
        for (int i = 0; i < 4; i++) {
            CarColor color = places.get(i).getMetadata().getPlace().getMarker().getColor();
            assertEquals(places.get(i).getTitle().toString(), expected[i], color.getColor());
        }
    }

    @Test
    public void featureDetailShowsItsDataAndNavigatesOrShowsItOnTheMap() throws Exception {
        CarHost host = new CarHost(app, 8);
        openProject(host, "Santiago benches");
        host.template();
        // An 800x480 surface is attached and one frame is drawn, so that a click at its centre,
        // 400,240, lands on a feature.
        host.attachSurface(800, 480);
        host.frame();
        ((CarMapSurface) host.surface()).onClick(400, 240);
        ZeltaGisCarFeatureScreen detail = (ZeltaGisCarFeatureScreen) host.resumeTop();
        MessageTemplate template = (MessageTemplate) host.template();
        assertEquals("Bench by the cathedral", template.getTitle().toString());
        // The message lists the element name, then one line per attribute, then coordinates as
        // lat, lon with five decimals, then the description.
        assertEquals("Bench\nSeverity: Low\nStatus: Open\nCoordinates: 42.88060, -8.54460\nDescription: Loose slat", message(template));
        host.click(template.getActions().get(1).getOnClickDelegate());
        Intent navigate = host.car.getStartCarAppIntents().get(0);
        assertEquals(CarContext.ACTION_NAVIGATE, navigate.getAction());
        // The navigate intent carries a geo uri with lat,lon at seven decimals.
        assertEquals("geo:42.8806000,-8.5446000", navigate.getDataString());

        CarMapSurface surface = (CarMapSurface) host.surface();
        // The map is scrolled away first, so that "show on map" visibly recentres on the feature
        // and stops following.
        surface.onScroll(300, 0);
        host.click(template.getActions().get(0).getOnClickDelegate());
        assertTrue(host.top() instanceof ZeltaGisCarMapScreen);
        assertEquals(-8.5446, surface.getCenterLon(), 1e-9);
        assertFalse(surface.isFollowing());
        assertNotNull(detail);
    }

    /** Opens the sample project's map with these settings, feeds a fix at this speed and presses Mark. */
    private CarHost markAfterFix(String settingsJson, float speed) throws Exception {
        // Permission is granted before the host starts, so no request interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        settings(settingsJson);
        CarHost host = new CarHost(app, 8);
        openProject(host, "Santiago benches");
        MapWithContentTemplate template = (MapWithContentTemplate) host.template();
        CarHost.fix(app, -8.5431, 42.8799, 6, speed);
        // The fourth map action is Mark.
        host.click(action(template.getMapController().getMapActionStrip(), 3).getOnClickDelegate());
        return host;
    }

    @Test
    public void captureFromAFreshFixQueuesTheRecordAndShowsItOnTheMap() throws Exception {
        // defaultElement "lamp" puts Lamp first, with a second text naming it as the default.
        CarHost host = markAfterFix("{\"default_element\":\"lamp\"}", 0);
        ListTemplate types = (ListTemplate) host.template();
        assertEquals("New record", types.getTitle().toString());
        Row first = rows(types).get(0);
        assertEquals("Lamp", first.getTitle().toString());
        assertEquals("Position: vehicle (±6 m)", first.getTexts().get(0).toString());
        assertEquals("Default element", first.getTexts().get(1).toString());
        host.click(row(types, "Bench").getOnClickDelegate());

        // Captures are queued per project id, here p1.
        List<CarCaptureStore.PendingCapture> queued = CarCaptureStore.read(app, "p1");
        assertEquals(1, queued.size());
        assertEquals("bench", queued.get(0).element);
        assertEquals("gps", queued.get(0).positionSource);
        assertEquals(6f, queued.get(0).accuracy, 0);
        assertEquals(-8.5431, queued.get(0).lon, 1e-9);
        assertEquals("new", queued.get(0).status);
        assertEquals("Record saved", host.toasts().get(host.toasts().size() - 1).toString());
        assertTrue(host.top() instanceof ZeltaGisCarMapScreen);
        // The count goes from 4 to 5 because the queued record is drawn with the synced features.
        assertEquals("5 features on the map", message(((MapWithContentTemplate) host.template()).getContentTemplate()));
    }

    @Test
    public void captureFallsBackToTheMapCentreThenTheProjectCentreElseNothing() throws Exception {
        // No permission is granted here, so there is no fix and capture falls back to the map
        // centre.
        CarHost host = new CarHost(app, 8);
        openProject(host, "Santiago benches");
        MapWithContentTemplate own = (MapWithContentTemplate) host.template();
        ((CarMapSurface) host.surface()).onScroll(0, 200);
        host.click(action(own.getMapController().getMapActionStrip(), 3).getOnClickDelegate());
        assertEquals("Position: map centre", rows(host.template()).get(0).getTexts().get(0).toString());
        host.click(rows(host.template()).get(0).getOnClickDelegate());
        CarCaptureStore.PendingCapture fromMap = CarCaptureStore.read(app, "p1").get(0);
        assertEquals("map-center", fromMap.positionSource);
        // A latitude below the feature's 42.8806 shows that the scroll moved the centre south.
        assertTrue(fromMap.lat < 42.8806);

        // A level 6 host has no surface and so no map centre; the capture takes the project
        // centre, which here equals the single feature's position.
        CarHost older = new CarHost(app, 6);
        openProject(older, "Santiago benches");
        older.click(action(((PlaceListMapTemplate) older.template()).getActionStrip(), 1).getOnClickDelegate());
        older.click(rows(older.template()).get(0).getOnClickDelegate());
        CarCaptureStore.PendingCapture fromProject = CarCaptureStore.read(app, "p1").get(1);
        assertEquals(-8.5446, fromProject.lon, 1e-9);
        assertEquals(42.8806, fromProject.lat, 1e-9);

        // Project p2 with no features has no centre, so Mark leaves the map on top and nothing
        // opens.
        JSONObject bare = new JSONObject().put("project", new JSONObject().put("id", "p2").put("name", "Lugo parks"))
            .put("features", new JSONArray());
        CarData.project(app, bare);
        CarHost nowhere = new CarHost(app, 6);
        ZeltaGisCarMapScreen lugo = openProject(nowhere, "Lugo parks");
        nowhere.click(action(((PlaceListMapTemplate) nowhere.template()).getActionStrip(), 1).getOnClickDelegate());
        assertSame(lugo, nowhere.top());

        // On level 8 the surface still gives a map centre for the empty project, and with no
        // elements the only row is the confirm row.
        CarHost drawn = new CarHost(app, 8);
        openProject(drawn, "Lugo parks");
        drawn.click(action(((MapWithContentTemplate) drawn.template()).getMapController().getMapActionStrip(), 3).getOnClickDelegate());
        assertEquals("Mark here", rows(drawn.template()).get(0).getTitle().toString());
    }

    @Test
    public void parkedOnlyRefusesToCaptureWhileMoving() throws Exception {
        // A speed of 5 with parked_only set makes Mark show the refusal toast and queue nothing.
        CarHost host = markAfterFix("{\"parked_only\":true}", 5);
        assertTrue(host.top() instanceof ZeltaGisCarMapScreen);
        assertEquals("Stop the vehicle to mark", host.toasts().get(host.toasts().size() - 1).toString());
        assertTrue(CarCaptureStore.read(app, "p1").isEmpty());
    }

    @Test
    public void settingsPersistEachChangeAndChooseThemeAndDefaultElement() throws Exception {
        CarHost host = new CarHost(app, 6);
        openProject(host, "Santiago benches");
        // On level 6 the third strip action opens settings.
        host.click(action(((PlaceListMapTemplate) host.template()).getActionStrip(), 2).getOnClickDelegate());
        host.resumeTop();
        Template settings = host.template();
        // Each toggle is saved as soon as it changes, so reading the store right afterwards shows
        // every change.
        toggle(row(settings, "Satellite"), true);
        toggle(row(settings, "Municipalities"), true);
        toggle(row(settings, "Follow my position"), false);
        toggle(row(settings, "Mark only when parked"), true);
        toggle(row(settings, "Paths"), false);
        CarSettingsStore.Settings saved = CarSettingsStore.read(app);
        assertTrue(saved.isSatellite());
        assertEquals(Collections.singletonList("municipios"), saved.overlays);
        assertFalse(saved.follow);
        assertTrue(saved.parkedOnly);
        assertEquals(Collections.singletonList("paths"), saved.hiddenLayerIds);

        // Theme opens the choice screen, where the stored value "Automatic" is marked Selected.
        host.click(row(settings, "Theme").getOnClickDelegate());
        ListTemplate themes = (ListTemplate) host.template();
        assertEquals("Selected", row(themes, "Automatic").getTexts().get(0).toString());
        host.click(row(themes, "Night").getOnClickDelegate());
        assertEquals("night", CarSettingsStore.read(app).theme);
        // Choosing a theme pops back to settings, whose Theme row now shows the new value.
        assertTrue(host.top() instanceof ZeltaGisCarSettingsScreen);
        assertEquals("Night", row(host.template(), "Theme").getTexts().get(0).toString());

        host.click(row(host.template(), "Default element").getOnClickDelegate());
        host.click(row(host.template(), "Bench").getOnClickDelegate());
        assertEquals("bench", CarSettingsStore.read(app).defaultElement);
        // Changing the default element keeps the earlier satellite toggle.
        assertTrue(CarSettingsStore.read(app).isSatellite());

        settings = host.template();
        // Data and Synced at are read from the stored sample index.
        assertEquals("2 projects synced", row(settings, "Data").getTexts().get(0).toString());
        assertEquals("2026-12-16T09:30:00Z", row(settings, "Synced at").getTexts().get(0).toString());
        host.click(row(settings, "Allow location").getOnClickDelegate());
        assertEquals(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION),
            host.car.getLastPermissionRequestInfo().getPermissionsRequested());
    }

    @Test
    public void overlaysOutsideTheirRegionShowWithoutAToggle() throws Exception {
        CarHost host = new CarHost(app, 8);
        // Settings are opened from the project list, before any map or fix exists.
        host.click(action(((ListTemplate) host.template()).getActionStrip(), 0).getOnClickDelegate());
        Template settings = host.template();
        // Regional overlays get no toggle here, only a text naming their region.
        assertNull(row(settings, "Municipalities").getToggle());
        assertEquals("Only in Spain", row(settings, "Municipalities").getTexts().get(0).toString());
        assertEquals("Only in Galicia", row(settings, "Parishes").getTexts().get(0).toString());
    }

    @Test
    public void carTextsFollowTheLanguageChosenOnThePhone() throws Exception {
        // With no stored locale the texts come out in Galician.
        prefs().edit().remove("car_locale").commit();
        CarHost host = new CarHost(app, 8);
        assertEquals("Proxectos", ((ListTemplate) host.template()).getTitle().toString());
        prefs().edit().putString("car_locale", "es").commit();
        // The locale is read again on each template, so a change shows without restarting the
        // session.
        assertEquals("Proyectos", ((ListTemplate) host.template()).getTitle().toString());
        assertEquals("4 elementos", rows(host.template()).get(0).getTexts().get(0).toString());
        prefs().edit().putString("car_locale", "en").commit();
        assertEquals("Projects", ((ListTemplate) host.template()).getTitle().toString());
    }
}
