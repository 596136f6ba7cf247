/*
 * Robolectric tests for the car-screen data layer and its helpers. Each test seeds the app's
 * CapacitorStorage preferences or project JSON files in the files directory, then checks how the
 * project, settings, capture and basemap stores parse, skip bad entries and fall back. Other tests
 * cover the pure helpers: fix filtering, region checks, Mercator projection and hex colours.
 * Several steps reuse one preference key, so the order of writes within a test matters. For
 * example, the legacy project list appears only after the index key has been overwritten with
 * unparseable text.
 */
package com.tallalin.gis.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarRulesTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void start() {
        app = ApplicationProvider.getApplicationContext();
        // The stores under test see values written through this handle, so each test seeds them
        // here. commit() writes synchronously, so the next store call reads the new value.
        prefs = app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }

    /**
     * Writes car_project_<id>.json into the files directory, the file readProject(app, id) loads.
     * The content may be deliberately malformed.
     */
    private void projectFile(String id, String json) throws Exception {
        Files.write(new File(app.getFilesDir(), "car_project_" + id + ".json").toPath(), json.getBytes("UTF-8"));
    }

    @Test
    public void projectIndexSkipsIncompleteEntriesAndFallsBackToTheLegacyList() {
        // Only entries with both id and name survive: b lacks a name, C lacks an id and 'x' is not
        // an object, which leaves two. The count comes from feature_count for a and from features
        // for d.
        prefs.edit().putString("car_snapshot_index", "{projects:[{id:'a',name:'A',feature_count:3},{id:'b'},{name:'C'},{id:'d',name:'D',features:7},'x']}").commit();
        List<CarProjectStore.CarProjectSummary> index = CarProjectStore.readIndex(app);
        assertEquals(2, index.size());
        assertEquals(3, index.get(0).featureCount);
        assertEquals(7, index.get(1).featureCount);
        // An index that parses but lists no projects yields an empty list rather than the legacy
        // car_projects entry. An empty generated_at reads as null.
        prefs.edit().putString("car_snapshot_index", "{generated_at:''}").putString("car_projects", "[{id:'l',name:'L'}]").commit();
        assertTrue(CarProjectStore.readIndex(app).isEmpty());
        assertNull(CarProjectStore.readGeneratedAt(app));
        // Only an unparseable index makes readIndex fall back to car_projects, whose single entry
        // is named L.
        prefs.edit().putString("car_snapshot_index", "{not json").commit();
        assertEquals("L", CarProjectStore.readIndex(app).get(0).name);
        assertNull(CarProjectStore.readGeneratedAt(app));
    }

    @Test
    public void projectLanguageIsTheSavedOneThenTheIndexOnesThenGalician() {
        // With nothing saved, the locale defaults to gl.
        assertEquals("gl", CarProjectStore.readLocale(app));
        // The saved fr is passed over for the index's es, while the saved en on the next step is
        // returned. A saved locale therefore does not win in every case.
        prefs.edit().putString("car_locale", "fr").putString("car_snapshot_index", "{locale:'es'}").commit();
        assertEquals("es", CarProjectStore.readLocale(app));
        prefs.edit().putString("car_locale", "en").commit();
        assertEquals("en", CarProjectStore.readLocale(app));
    }

    @Test
    public void projectSnapshotParsesMetadataLayersElementsAndGeometry() throws Exception {
        // Three malformed parts are planted: center starts with a string, the second layer has no
        // id and the third feature has no id. Each is expected to be ignored rather than fail the
        // whole read.
        projectFile("p", "{id:'p',name:'P',center:['x',1],"
            + "layers:[{id:'l1',visible:false},{name:'no id'}],elements:[{id:'e1'}],"
            + "features:[{id:'0123456789ab',layer_id:'l1'},{id:'poly',geometry:{type:'Polygon',coordinates:[[[1,2],[3,4],[5,6]]]}},{layer_id:'x'}]}");
        CarProjectStore.CarProject p = CarProjectStore.readProject(app, "p");
        assertFalse(p.hasCenter);
        assertEquals(1, p.layers.size());
        // A layer with no declared geometry type reads as Point.
        assertEquals("Point", p.layers.get(0).geometryType);
        assertFalse(p.isLayerVisible("l1"));
        // Layers absent from the snapshot count as visible, so only an explicit visible:false
        // hides one.
        assertTrue(p.isLayerVisible("unknown"));
        assertEquals("e1", p.elements.get(0).label);
        // With no feature_count given, the count is the two features that parsed. The third has no
        // id.
        assertEquals(2, p.featureCount);
        CarProjectStore.CarFeature noGeometry = p.features.get(0);
        // A feature without a title is labelled by the first eight characters of its id, so
        // 0123456789ab gives 01234567.
        assertEquals("01234567", noGeometry.title);
        assertFalse(noGeometry.hasPoint);
        assertEquals(0, noGeometry.coordinates.length());
        CarProjectStore.CarFeature polygon = p.features.get(1);
        assertTrue(polygon.hasPoint);
        // The polygon's point is its first ring's first vertex: [1,2] gives lon 1 and lat 2, where
        // a centroid would give 3 and 4.
        assertEquals(1, polygon.lon, 0);
        assertEquals(2, polygon.lat, 0);

        // Metadata may also sit under a nested project object. There feature_count 9 is taken
        // although features is empty, and a numeric center sets hasCenter.
        projectFile("q", "{project:{id:'q',name:'Q',center:[-8.5,42.9],feature_count:9},features:[]}");
        CarProjectStore.CarProject q = CarProjectStore.readProject(app, "q");
        assertTrue(q.hasCenter);
        assertEquals(9, q.featureCount);
        projectFile("bad", "{broken");
        // An unparseable file, an absent file and an empty id all yield null rather than throwing.
        assertNull(CarProjectStore.readProject(app, "bad"));
        assertNull(CarProjectStore.readProject(app, "missing"));
        assertNull(CarProjectStore.readProject(app, ""));
    }

    @Test
    public void settingsReadOldKeysRoundTripAndFallBackToDefaults() {
        // With no car_settings stored, read returns the defaults: standard base, follow on, theme
        // auto.
        CarSettingsStore.Settings defaults = CarSettingsStore.read(app);
        assertEquals("standard", defaults.base);
        assertTrue(defaults.follow);
        assertEquals("auto", defaults.theme);
        // Older key names still load: base_map sets base, empty strings are dropped from overlays
        // and an empty default_element becomes null.
        prefs.edit().putString("car_settings", "{base_map:'satellite',overlays:['catastro',''],default_element:'',parked_only:true}").commit();
        CarSettingsStore.Settings old = CarSettingsStore.read(app);
        assertTrue(old.isSatellite());
        assertEquals(Collections.singletonList("catastro"), old.overlays);
        assertNull(old.defaultElement);
        assertTrue(old.parkedOnly);
        // The write-then-read round trip must keep the overlay list, the null default element, the
        // hidden layer l1 and follow off.
        CarSettingsStore.write(app, new CarSettingsStore.Settings("standard", Arrays.asList("municipios"), "night", null,
            Arrays.asList("l1"), false, false));
        CarSettingsStore.Settings back = CarSettingsStore.read(app);
        assertFalse(back.isSatellite());
        assertTrue(back.hasOverlay("municipios"));
        assertNull(back.defaultElement);
        assertTrue(back.isLayerHidden("l1"));
        assertFalse(back.follow);
        // A JSON array where an object is expected falls back to the defaults.
        prefs.edit().putString("car_settings", "[]").commit();
        assertEquals("standard", CarSettingsStore.read(app).base);
    }

    @Test
    public void captureQueueKeepsProjectsApartAndSkipsBadRecords() throws Exception {
        // The queue starts corrupt; append is expected to replace it rather than fail.
        prefs.edit().putString("car_pending_captures", "{corrupt").commit();
        CarCaptureStore.append(app, new CarCaptureStore.PendingCapture("c1", "p1", null, "bench", null, -8.5, 42.9, 7f, "gps", "2026-12-16T10:00:00Z"));
        CarCaptureStore.append(app, new CarCaptureStore.PendingCapture("c2", "p2", "l1", null, "new", -8.4, 42.8, 9f, "map-center", "2026-12-16T10:01:00Z"));
        // A capture with a NaN longitude is not stored, so p1 ends up holding only c1.
        CarCaptureStore.append(app, new CarCaptureStore.PendingCapture("c3", "p1", null, null, "new", Double.NaN, 42.8, 0f, "gps", "x"));
        CarCaptureStore.PendingCapture gps = CarCaptureStore.read(app, "p1").get(0);
        assertEquals(1, CarCaptureStore.read(app, "p1").size());
        // c1 was built with a null status, which reads back as new.
        assertEquals("new", gps.status);
        assertEquals(7f, gps.accuracy, 0);
        assertNull(gps.layerId);
        CarCaptureStore.PendingCapture map = CarCaptureStore.read(app, "p2").get(0);
        // A map-center capture stores no accuracy, so the 9 given reads back as 0.
        assertEquals(0f, map.accuracy, 0);
        assertEquals("l1", map.layerId);
        assertNull(map.element);
        // Index 1 is c2: the corrupt value was discarded before c1, and c3 was never stored.
        JSONObject stored = new org.json.JSONArray(prefs.getString("car_pending_captures", "")).getJSONObject(1);
        assertTrue(stored.getJSONObject("properties").isNull("accuracy"));
        // Every stored record also carries a fixed source property, separate from its gps or
        // map-center origin.
        assertEquals("android-auto", stored.getJSONObject("properties").getString("source"));
    }

    /**
     * The two remaining Fix fields stay at 0 and false, so each test varies only position,
     * accuracy, speed and time.
     */
    private static CarMotion.Fix fix(double lon, double lat, double accuracy, double speed, long time) {
        return new CarMotion.Fix(lon, lat, accuracy, speed, 0, false, time);
    }

    @Test
    public void motionTakesGoodFixesAndRejectsStaleInaccurateAndIsolatedJumps() {
        CarMotion motion = new CarMotion();
        // accept takes a fix and the current time. A fix 20 s older than now is refused, one with
        // 120 m accuracy is refused, and one stamped 2 s ahead of now is refused too.
        assertFalse(motion.accept(fix(-8.5, 42.9, 5, 0, 0), 20_000));
        assertFalse(motion.accept(fix(-8.5, 42.9, 120, 0, 20_000), 20_000));
        assertFalse(motion.accept(fix(-8.5, 42.9, 5, 0, 22_000), 20_000));
        assertTrue(motion.accept(fix(-8.5, 42.9, 5, 0, 20_000), 20_000));
        // Standing still, a 2 m wobble keeps the position.
        assertTrue(motion.accept(fix(-8.50002, 42.9, 5, 0, 21_000), 21_000));
        assertEquals(-8.5, motion.sample(21_000).lon, 1e-9);
        // A lone 1 km jump is refused; three consistent readings are followed.
        assertFalse(motion.accept(fix(-8.488, 42.9, 5, 0, 22_000), 22_000));
        assertFalse(motion.accept(fix(-8.488, 42.9, 5, 0, 23_000), 23_000));
        assertTrue(motion.accept(fix(-8.488, 42.9, 5, 0, 24_000), 24_000));
        // Sampling 100 ms after the last fix gives a measured position; 3 s after, the sample is
        // marked estimated.
        assertFalse(motion.sample(24_100).estimated);
        assertTrue(motion.sample(27_000).estimated);
        // angleDelta wraps across north: 350 to 10 degrees is 20, not 340.
        assertEquals(20, CarMotion.angleDelta(350, 10), 0);
        // 0.001 degree at the equator comes out near 111, so distances are in metres.
        assertEquals(111, CarMotion.distance(0, 0, 0, 0.001), 1);
    }

    @Test
    public void geographyMercatorAndColours() {
        assertTrue(CarGeography.isInSpain(-3.7, 40.4));
        assertTrue(CarGeography.isInSpain(-15.4, 28.1));
        assertFalse(CarGeography.isInSpain(-9.14, 38.72));
        // Arguments are longitude then latitude, and a NaN coordinate counts as outside.
        assertFalse(CarGeography.isInSpain(Double.NaN, 40));
        assertTrue(CarGeography.isInGalicia(-8.54, 42.88));
        assertFalse(CarGeography.isInGalicia(-3.7, 40.4));

        // Longitude 0 mapping to 128 at zoom 0 means a 256-pixel world at that zoom. Latitude 90
        // lands on the top edge, 0.
        assertEquals(128, CarMercator.lonToWorldX(0, 0), 1e-9);
        assertEquals(0, CarMercator.latToWorldY(90, 0), 1e-6);
        // Forward and inverse projections round-trip within 1e-9 degrees at zoom 17.
        assertEquals(-8.5446, CarMercator.worldXToLon(CarMercator.lonToWorldX(-8.5446, 17), 17), 1e-9);
        assertEquals(42.8806, CarMercator.worldYToLat(CarMercator.latToWorldY(42.8806, 17), 17), 1e-9);

        // Six hex digits get full alpha, eight are read as ARGB with or without the #, and a
        // colour name or null gives null.
        assertEquals(0xFF336699, CarColors.fromHex("#336699").getColor());
        assertEquals(0x80112233, CarColors.fromHex("80112233").getColor());
        assertNull(CarColors.fromHex("blue"));
        assertNull(CarColors.fromHex(null));
    }

    @Test
    public void basemapsNeedKeyAndUrlAndOverlaysShowOnlyInTheirRegion() {
        // Only basemaps with both key and url are kept. The missing type and min zoom default to
        // xyz and 2.
        prefs.edit().putString("car_snapshot_index", "{basemaps:[{key:'osm',url:'u'},{key:'nourl'},{url:'nokey'}],"
            + "overlays:[{key:'o',url:'u',scope:null,type:'WMS'}]}").commit();
        List<CarBasemapStore.Basemap> basemaps = CarBasemapStore.read(app);
        assertEquals(1, basemaps.size());
        assertEquals("xyz", basemaps.get(0).type);
        assertEquals(2, basemaps.get(0).minZoom);
        // byKey still returns a basemap for an unknown key (here the only one, osm), while
        // byKeyOrNull returns null.
        assertEquals("osm", CarBasemapStore.byKey(basemaps, "unknown").key);
        assertNull(CarBasemapStore.byKeyOrNull(basemaps, "unknown"));
        CarBasemapStore.Basemap overlay = CarBasemapStore.readOverlays(app).get(0);
        // An explicit null scope stays null, and a type written as uppercase WMS is still
        // recognised.
        assertNull(overlay.scope);
        assertTrue(overlay.isWms());
        // An overlay without a scope is available with both flags off. One scoped to galicia needs
        // the third argument true; the second alone is not enough.
        assertTrue(ZeltaGisCarMapScreen.overlayAvailable(overlay, false, false));
        CarBasemapStore.Basemap galicia = new CarBasemapStore.Basemap("p", "wms", "u", "", null, null, null, 2, 20, 1, "galicia");
        assertFalse(ZeltaGisCarMapScreen.overlayAvailable(galicia, true, false));
        assertTrue(ZeltaGisCarMapScreen.overlayAvailable(galicia, true, true));
        // An attribution is filled in although the index supplied none.
        assertNotNull(basemaps.get(0).attribution);
    }
}
