/*
 * Checks the car map against pixels of the frames drawn on an 800x480 bitmap surface. Each test
 * writes the sample index and project, opens the project through a fake host and attaches the
 * surface. It then polls frames until background tile and area-name loads show up. Several tests
 * serve tiles from a local MapServer stub, or point at a dead address so that only files cached
 * under tiles/<layer>/<z>/<x>/<y>.png can appear.
 */
package com.tallalin.gis.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.car.app.model.MessageTemplate;
import androidx.car.app.navigation.model.MapWithContentTemplate;
import androidx.test.core.app.ApplicationProvider;

import com.tallalin.gis.stubs.MapServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Bitmap and Canvas draw real pixels, which the getPixel checks depend
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarMapTest {
    /**
     * The colour the tests wait for at pixel (20, 100) once the OSM base has been drawn there.
     */
    private static final int OSM = 0xFFDDE8D0;
    /**
     * The colour the tests wait for at (20, 100) once the orthophoto base has been drawn there.
     */
    private static final int PHOTO = 0xFF3E5C3A;
    private Application app;

    @Before
    public void start() {
        app = ApplicationProvider.getApplicationContext();
        // Fixes the car locale before each test so that the app's own text does not depend on the
        // device locale.
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().putString("car_locale", "en").commit();
    }

    /**
     * settings is stored as car_settings JSON, for example {"overlays":["municipios"]} or
     * {"base":"satellite"}, before the session starts, so the map opens with it.
     */
    private CarHost openMap(String mapUrl, String settings) throws Exception {
        CarData.index(app, CarData.sampleIndex(mapUrl));
        CarData.project(app, CarData.sampleProject());
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().putString("car_settings", settings).commit();
        // Binds the app's CarAppService with car API level 8 and resumes its session.
        CarHost host = new CarHost(app, 8);
        CarAppTest.openProject(host, "Santiago benches");
        // Makes the map screen produce its template before the surface is handed over.
        host.template();
        // With 800x480 the view centre is pixel (400, 240), which the pixel checks use as the
        // project centre.
        host.attachSurface(800, 480);
        return host;
    }

    /** Frames until the drawn map passes the check; tiles and names arrive from other threads. */
    private static Bitmap until(CarHost host, Predicate<Bitmap> check) throws Exception {
        // Takes up to 150 frames. The real 20 ms sleep lets the tile and lookup threads make
        // progress between frames.
        for (int i = 0; i < 150; i++) {
            Bitmap frame = host.frame();
            if (check.test(frame)) return frame;
            Thread.sleep(20);
        }
        throw new AssertionError("the map never showed it");
    }

    /**
     * Screen x of a longitude at zoom 17 with -8.5446 at the centre column 400. For example,
     * x(-8.5446) = 400 and x(-8.5425) lies to the right of the centre.
     */
    private static int x(double lon) {
        return (int) Math.round(400 + CarMercator.lonToWorldX(lon, 17) - CarMercator.lonToWorldX(-8.5446, 17));
    }

    @Test
    public void mapDrawsDownloadedTilesFeaturesPositionAndTheAreaName() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try (MapServer server = new MapServer(Paths.get("stubs/admin-areas.tsv"))) {
            CarHost host = openMap(server.url(), "{\"overlays\":[\"municipios\"]}");
            File overlay = new File(app.getFilesDir(), "tiles/municipios/17");
            // Also waits for the zoom 17 folder of the municipios overlay, so the overlay has been
            // cached as well as drawn.
            until(host, frame -> frame.getPixel(20, 100) == OSM && overlay.exists());
            assertTrue(new File(app.getFilesDir(), "tiles/osm/17").list().length > 0);
            Bitmap frame = host.frame();
            // f1 sits exactly at the centre and takes its element colour; f2 at x(-8.5425) takes
            // its layer colour.
            assertEquals(0xFFFB8C00, frame.getPixel(400, 240));
            assertEquals(0xFF1E88E5, frame.getPixel(x(-8.5425), 240));
            // The path runs along latitude 42.8790, south of the centre, so its row is 240 plus
            // the world-y difference at zoom 17.
            assertEquals(0xFF43A047, frame.getPixel(x(-8.5445), 240 + (int) Math.round(CarMercator.latToWorldY(42.8790, 17) - CarMercator.latToWorldY(42.8806, 17))));
            // The area card at the top right, after the debounce, names the centre.
            until(host, map -> Color.red(map.getPixel(775, 24)) > 0xEA);
            // Confirms that the area name came from a WMS GetFeatureInfo request.
            assertTrue(server.served.get("GetFeatureInfo").get() > 0);

            // A fix at zero speed near the centre; the test then waits for the centre pixel to
            // take the position colour.
            CarHost.fix(app, -8.5440, 42.8795, 5, 0);
            until(host, map -> map.getPixel(400, 240) == 0xFF5B3CF5);
            frame.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/car-map-test.png"));
        }
        // With the server gone, the tiles still come from the disk cache.
        CarHost again = openMap("http://127.0.0.1:9", "{}");
        // Nothing listens on this address, so these tiles can only come from the files the first
        // run saved.
        until(again, map -> map.getPixel(20, 100) == OSM);
    }

    @Test
    public void satelliteInSpainUsesTheOrthophoto() throws Exception {
        try (MapServer server = new MapServer(Paths.get("stubs/admin-areas.tsv"))) {
            CarHost host = openMap(server.url(), "{\"base\":\"satellite\"}");
            File orthophoto = new File(app.getFilesDir(), "tiles/pnoa/17");
            until(host, frame -> frame.getPixel(20, 100) == PHOTO && orthophoto.exists());
            assertTrue(server.served.get("tiles/pnoa").get() > 0);
            // Inside Spain the satellite base is served from pnoa: no satellite tile is requested
            // and none is cached.
            assertFalse(server.served.containsKey("tiles/satellite"));
            assertFalse(new File(app.getFilesDir(), "tiles/satellite").exists());
        }
    }

    @Test
    public void tapScrollZoomAndPinchMoveTheViewAndOpenTheFeature() throws Exception {
        CarHost host = openMap("http://127.0.0.1:9", "{}");
        CarMapSurface map = (CarMapSurface) host.surface();
        // Taps 10 px right of and 5 px below f2 (which lies on row 240), so the hit test accepts a
        // tap near the feature.
        map.onClick(x(-8.5425) + 10, 245);
        host.resumeTop();
        assertEquals("Bench in the park", ((MessageTemplate) host.template()).getTitle().toString());
        host.top().getScreenManager().pop();
        host.resumeTop();

        double lon = map.getCenterLon(), lat = map.getCenterLat();
        // A positive x distance moves the centre east, and a negative y distance moves it north.
        map.onScroll(120, -60);
        assertTrue(map.getCenterLon() > lon);
        assertTrue(map.getCenterLat() > lat);

        // The zoom-in button shows the next zoom's tiles (one is cached, in red, under the centre).
        tile("osm", 18, (int) (CarMercator.lonToWorldX(map.getCenterLon(), 18) / 256), (int) (CarMercator.latToWorldY(map.getCenterLat(), 18) / 256), Color.RED);
        // The action at index 1 of the strip is the zoom-in button.
        host.click(((MapWithContentTemplate) host.template()).getActionStrip().getActions().get(1).getOnClickDelegate());
        until(host, frame -> frame.getPixel(400, 240) == Color.RED);

        lon = map.getCenterLon();
        // Scaling about the view centre keeps the centre where it is.
        map.onScale(400, 240, 2f);
        assertEquals(lon, map.getCenterLon(), 1e-9);
        // Scaling about a point right of the centre pulls the centre east.
        map.onScale(700, 240, 2f);
        assertTrue(map.getCenterLon() > lon);
    }

    @Test
    public void missingTilesFallBackToAShallowerAncestorAndWrapAcrossTheAntimeridian() throws Exception {
        // Only the zoom 16 parent of the view's tiles is cached, in red: the base falls back to it.
        int z = 16, tx = (int) (CarMercator.lonToWorldX(-8.5446, z) / 256), ty = (int) (CarMercator.latToWorldY(42.8806, z) / 256);
        // The zoom 16 tile is drawn scaled up under the zoom 17 view, so the pixel 40 px above the
        // centre is red as well.
        tile("osm", z, tx, ty, Color.RED);
        CarHost host = openMap("http://127.0.0.1:9", "{}");
        assertEquals(Color.RED, until(host, frame -> frame.getPixel(400, 240 - 40) == Color.RED).getPixel(400, 200));

        // East of 180 the map shows column 0 again.
        tile("osm", 17, 0, (int) (CarMercator.latToWorldY(0, 17) / 256), Color.BLUE);
        CarMapSurface map = (CarMapSurface) host.surface();
        // At zoom 17 the world is 2^25 px wide, so 0.0005 degrees is about 47 px. Pixel x=600 is
        // 200 px east of the centre, about 153 px past 180°, in column 0. Pixel y=300 is 60 px
        // below a centre about 47 px north of the equator, so it falls in the row that starts at
        // the equator.
        map.centerOnFeature(179.9995, 0.0005);
        until(host, frame -> frame.getPixel(600, 300) == Color.BLUE);
    }

    /**
     * Writes a solid 256x256 PNG where the cache looks for tile z/x/y of the layer.
     */
    private void tile(String layer, int z, int x, int y, int color) throws Exception {
        File file = new File(app.getFilesDir(), "tiles/" + layer + "/" + z + "/" + x + "/" + y + ".png");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void tileRequestsForXyzAndWms() throws Exception {
        JSONObject wms = CarData.sampleIndex("http://maps.test").getJSONArray("overlays").getJSONObject(0);
        CarBasemapStore.Basemap layer = new CarBasemapStore.Basemap("municipios", "wms", wms.getString("url"), "", wms.getJSONObject("params"), null, null, 2, 20, 1f, null);
        // At z=1 each tile spans half the Web Mercator extent of ±20037508.342789 m, so x=1, y=0
        // is the north-east quadrant. The params are appended after the fixed query, and the
        // values are URL-encoded.
        assertEquals("http://maps.test/wms?SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&SRS=EPSG%3A3857&WIDTH=256&HEIGHT=256"
            + "&BBOX=0.000000%2C0.000000%2C20037508.342789%2C20037508.342789&LAYERS=municipios&FORMAT=image%2Fpng&TRANSPARENT=true",
            CarTileCache.tileUrl(layer, 1, 1, 0));
        CarBasemapStore.Basemap xyz = new CarBasemapStore.Basemap("osm", "xyz", "https://t/{z}/{x}/{y}.png", "", null, null, null, 2, 20, 1f, null);
        // For XYZ layers, z, x and y simply replace the placeholders.
        assertEquals("https://t/5/3/7.png", CarTileCache.tileUrl(xyz, 5, 3, 7));
        // Tiles in neighbouring rows must get different bounding boxes.
        assertNotEquals(CarTileCache.tileUrl(layer, 2, 0, 0), CarTileCache.tileUrl(layer, 2, 0, 1));
    }
}
