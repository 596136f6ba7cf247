package com.tallalin.gis.car;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;

import com.tallalin.gis.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * The Android Auto map surface. It renders the project's basemap tiles plus the project's
 * geometry offline: tiles come from the shared on-disk cache, vectors are drawn from the locally
 * stored feature coordinates. Input is delivered by the host as gestures, not touch events.
 */
final class CarMapSurface implements SurfaceCallback {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 20f;

    /** Half of the Web Mercator world extent (meters), for the EPSG:3857 view bounds. */
    static final double WEB_MERCATOR_HALF = 20037508.342789244;
    private static final int DEFAULT_COLOR = 0xFF5B3CF5;

    /** Tap hit radius, in dp. */
    private static final float TAP_THRESHOLD_DP = 48f;

    /** Smooths and dead-reckons the user location fixes. */
    private final CarMotion motion = new CarMotion();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    interface Listener {
        void onFeatureTapped(CarProjectStore.CarFeature feature);
    }

    private final Context context;
    private final CarTileCache tiles;
    private final CarAdminLabel adminLabels;
    private final Listener listener;

    // Surface geometry, all in physical pixels.
    private Surface surface;
    private int width;
    private int height;
    private float density = 1f;
    private Rect visibleArea;

    // Viewport.
    private double centerLon;
    private double centerLat;
    private float zoom = 17f;
    private boolean hasView;

    // Content.
    private CarBasemapStore.Basemap base;
    private List<CarBasemapStore.Basemap> overlays = Collections.emptyList();
    private String attribution = "";

    private List<CarProjectStore.CarFeature> features = Collections.emptyList();

    /** Fill/stroke colours keyed by layer id, so every geometry picks its own layer look. */
    private final Map<String, String> layerColors = new HashMap<>();

    private final Map<String, Float> layerOpacity = new HashMap<>();

    // Rendering state.
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // User location (raw last fix; smoothed estimate is sampled into these each frame).
    private boolean userHasFix;
    private boolean userHasBearing;
    // The displayed position/bearing actually drawn (interpolated + dead-reckoned).
    private boolean estimated; // true when dead-reckoned (GPS signal lost)

    // Map rotation in degrees.
    private float rotation;

    // Rendering flags.
    private boolean nightFilter;
    private boolean headingUp;

    /** True once {@link #close()} has released this surface's resources; no more frames are drawn. */
    private boolean closed;

    /** True while the host is on screen; a backgrounded surface stops drawing. */
    private boolean active = true;

    private boolean redrawScheduled;
    /** Steady frame loop that polls the motion model (dead reckoning, interpolation). */
    private final Runnable frame =
        () -> {
            // Clear the flag before drawing, so requestRedraw calls made during this frame can
            // queue the next one.
            redrawScheduled = false;
            if (!active || closed) return;
            // Poll the motion model each frame so movement between fixes stays smooth.
            updateMotion();
            draw();
            // The loop keeps itself alive only while a surface exists and the motion model still
            // wants frames. Otherwise it stops until the next requestRedraw.
            if (surface != null && motion.needsFrame(SystemClock.elapsedRealtime()))
                requestRedraw();
        };

    private boolean follow = true;

    private final Paint userPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint accuracyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint attributionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint attributionBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean darkMode;

    /**
     * Colour matrix that darkens a basemap tile in place: it inverts lightness, rotates hue and
     * pulls saturation down, reading as a "night" skin instead of a crude photo-negative. Built
     * once, reused every draw.
     */
    private final ColorMatrixColorFilter nightFilterColorFilter = buildNightFilter();

    CarMapSurface(Context context, Listener listener) {
        // Only the application context is held, so this surface does not keep a screen alive.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.tiles = new CarTileCache(context, this::requestRedraw);
        this.adminLabels = new CarAdminLabel(this::requestRedraw);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        attributionPaint.setColor(Color.WHITE);
    }

    /** Colour-matrix conversion of a tile to a dim dark-mode basemap. */
    private static ColorMatrixColorFilter buildNightFilter() {
        // 1. Invert RGB.
        ColorMatrix inv =
            new ColorMatrix(
                new float[] {
                    -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0,
                });
        // 2. Hue rotation applied after the inversion.
        ColorMatrix hue =
            new ColorMatrix(
                new float[] {
                    -0.574f, 1.43f, 0.144f, 0, 0,
                    0.426f, 0.42999998f, 0.144f, 0, 0,
                    0.426f, 1.43f, -0.85599995f, 0, 0,
                    0, 0, 0, 1, 0
                });
        // 3. Pull saturation down for a flat dark theme.
        ColorMatrix sat = new ColorMatrix();
        sat.setSaturation(0.55f);
        // Compose the final filter matrix sequentially
        hue.setConcat(hue, inv);
        sat.setConcat(sat, hue);
        return new ColorMatrixColorFilter(sat);
    }

    void setBase(CarBasemapStore.Basemap b) {
        this.base = b;
        requestRedraw();
    }

    /** Raster overlays painted above the base. */
    void setOverlays(List<CarBasemapStore.Basemap> list) {
        this.overlays = list == null ? Collections.emptyList() : list;
        // A different overlay set changes which admin labels apply; drop the stale admin strip.
        adminLabels.clear();
        requestRedraw();
    }

    void setAttribution(String text) {
        this.attribution = text == null ? "" : text;
        requestRedraw();
    }

    /** Per-layer look used to colour that layer's geometry. */
    void setProjectLayers(List<CarProjectStore.CarLayer> list) {
        layerColors.clear();
        layerOpacity.clear();
        for (CarProjectStore.CarLayer l : list) {
            // Layers without a colour get no entry, so their features use DEFAULT_COLOR. Opacity
            // is recorded for every layer.
            if (l.color != null) layerColors.put(l.id, l.color);
            layerOpacity.put(l.id, (float) l.opacity);
        }
        requestRedraw();
    }

    void setFeatures(List<CarProjectStore.CarFeature> list) {
        this.features = list == null ? Collections.emptyList() : list;
        requestRedraw();
    }

    void setDarkMode(boolean dark) {
        this.darkMode = dark;
        requestRedraw();
    }

    void setNightFilter(boolean on) {
        this.nightFilter = on;
        requestRedraw();
    }

    void centerOn(double lon, double lat, float z) {
        this.centerLon = lon;
        this.centerLat = lat;
        this.zoom = (float) CarMercator.clamp(z, MIN_ZOOM, MAX_ZOOM);
        this.hasView = true;
        requestRedraw();
    }

    double getCenterLon() {
        return centerLon;
    }

    double getCenterLat() {
        return centerLat;
    }

    boolean hasView() {
        return hasView;
    }

    void zoomBy(float delta) {
        // Zoom gestures are ignored until a view centre exists.
        if (!hasView) return;
        this.zoom = (float) CarMercator.clamp(zoom + delta, MIN_ZOOM, MAX_ZOOM);
        requestRedraw();
    }

    /** Recenters the view at the current zoom. */
    void recenter(double lon, double lat) {
        centerOn(lon, lat, zoom);
    }

    /** The surface draws the smoothed estimate; the raw fix never reaches the canvas directly. */
    boolean setUserLocation(Location location) {
        long now = SystemClock.elapsedRealtime();
        CarMotion.Fix fix =
            new CarMotion.Fix(
                location.getLongitude(),
                location.getLatitude(),
                location.hasAccuracy() ? location.getAccuracy() : Double.NaN,
                location.hasSpeed() ? location.getSpeed() : Double.NaN,
                location.getBearing(),
                location.hasBearing(),
                location.getElapsedRealtimeNanos() / 1_000_000L);
        // The motion model may reject a fix; nothing changes then.
        if (!motion.accept(fix, now)) return false;
        userHasFix = true;
        updateMotion();
        requestRedraw();
        return true;
    }

    /** Sample the latest position for this frame and align view center/heading immediately. */
    private void updateMotion() {
        CarMotion.Position pos = motion.sample(SystemClock.elapsedRealtime());
        if (pos == null) return;
        userLon = pos.lon;
        userLat = pos.lat;
        userAccuracy = (float) pos.accuracy;
        userBearing = (float) pos.bearing;
        userHasBearing = pos.hasBearing;
        estimated = pos.estimated;
        // North-up forces rotation to 0. Heading-up rotates only while following with a known
        // bearing; otherwise the last rotation is kept.
        if (!headingUp) rotation = 0f;
        else if (follow && userHasBearing) rotation = -userBearing;
        // While following, every sample overwrites the centre. Any pan or feature jump must clear
        // follow first, or the next frame snaps back onto the user.
        if (follow) {
            centerLon = userLon;
            centerLat = userLat;
            hasView = true;
        }
    }

    boolean isHeadingUp() {
        return headingUp;
    }

    void setHeadingUp(boolean value) {
        this.headingUp = value;
        requestRedraw();
    }

    /** Pause drawing while the host isn't on screen. */
    void setActive(boolean value) {
        // Deactivating drops the queued frame and clears the flag, so reactivating can queue a new
        // one.
        this.active = value;
        if (!value) {
            mainHandler.removeCallbacks(frame);
            redrawScheduled = false;
        } else {
            requestRedraw();
        }
    }

    /** Stops drawing for good and releases the admin-label loader and the tile cache. */
    void close() {
        // closed is set first, so redraw requests raised while the loaders shut down are dropped.
        closed = true;
        setActive(false);
        adminLabels.close();
        tiles.close();
    }

    boolean hasUserFix() {
        return userHasFix;
    }

    private double userLon;

    private double userLat;

    private float userAccuracy;

    private float userBearing;

    double getUserLon() {
        return userLon;
    }

    double getUserLat() {
        return userLat;
    }

    boolean isFollowing() {
        return follow;
    }

    void setFollow(boolean value) {
        this.follow = value;
        requestRedraw();
    }

    /** Re-engages follow and snaps the view back onto the user. */
    void recenterOnUser() {
        // Without a fix there is nothing to recentre on, and follow stays as it was.
        if (!userHasFix) return;
        this.follow = true;
        centerOn(userLon, userLat, zoom);
    }

    /** Pans to a feature without engaging follow. */
    void centerOnFeature(double lon, double lat) {
        // Follow is cleared before centring, otherwise the next motion sample would pull the view
        // back to the user.
        this.follow = false;
        centerOn(lon, lat, zoom);
    }

    // SurfaceCallback lifecycle.

    @Override
    public void onSurfaceAvailable(SurfaceContainer surfaceContainer) {
        this.surface = surfaceContainer.getSurface();
        this.width = surfaceContainer.getWidth();
        this.height = surfaceContainer.getHeight();
        // Density is dpi/160 with a floor of 1. 240 dpi gives 1.5, and 120 dpi gives 1.
        this.density = Math.max(1f, surfaceContainer.getDpi() / 160f);
        requestRedraw();
    }

    @Override
    public void onSurfaceDestroyed(SurfaceContainer surfaceContainer) {
        this.surface = null;
        // The frame is cancelled and the flag cleared, so the next surface can schedule drawing
        // again.
        mainHandler.removeCallbacks(frame);
        redrawScheduled = false;
    }

    @Override
    public void onVisibleAreaChanged(Rect rect) {
        this.visibleArea = rect;
        requestRedraw();
    }

    @Override
    public void onStableAreaChanged(Rect rect) {
        // The stable area is used only until the host reports a visible area.
        if (this.visibleArea == null) this.visibleArea = rect;
    }

    // SurfaceCallback gestures (delivered by the host, already in surface pixels).

    @Override
    public void onScroll(float distanceX, float distanceY) {
        if (!hasView) return;
        follow = false;
        // Distances are finger movement in surface pixels; dragging moves the content with us.
        double[] d = unrotate(distanceX, distanceY);
        double cx = CarMercator.lonToWorldX(centerLon, zoom) + d[0];
        double cy = CarMercator.latToWorldY(centerLat, zoom) + d[1];
        centerLon = CarMercator.worldXToLon(cx, zoom);
        centerLat = CarMercator.worldYToLat(cy, zoom);
        requestRedraw();
    }

    @Override
    public void onScale(float focusX, float focusY, float scaleFactor) {
        if (!hasView || scaleFactor <= 0f) return;
        follow = false;
        // Zoom changes by log2 of the scale factor, so 2 gives +1 and 0.5 gives -1. The guard
        // above is needed because the log of zero or a negative factor is undefined.
        float newZoom = zoom + (float) (Math.log(scaleFactor) / Math.log(2));
        newZoom = (float) CarMercator.clamp(newZoom, MIN_ZOOM, MAX_ZOOM);
        // Once the clamp pins the zoom at a limit, return before touching the centre, so pinching
        // past the limit does not drift the map.
        if (newZoom == zoom) return;
        // Zoom about the pinch focus so that point stays put under the fingers.
        double[] d = unrotate(focusX - anchorX(), focusY - anchorY());
        double lon0 = CarMercator.worldXToLon(CarMercator.lonToWorldX(centerLon, zoom) + d[0], zoom);
        double lat0 = CarMercator.worldYToLat(CarMercator.latToWorldY(centerLat, zoom) + d[1], zoom);
        zoom = newZoom;
        centerLon = CarMercator.worldXToLon(CarMercator.lonToWorldX(lon0, newZoom) - d[0], zoom);
        centerLat = CarMercator.worldYToLat(CarMercator.latToWorldY(lat0, newZoom) - d[1], zoom);
        requestRedraw();
    }

    @Override
    public void onFling(float velocityX, float velocityY) {
        // Flings are ignored.
    }

    @Override
    public void onClick(float x, float y) {
        if (!hasView || listener == null) return;
        // Taps are mapped back into the unrotated screen frame. This is the frame where a feature
        // sits at world pixel minus origin.
        double[] d = unrotate(x - anchorX(), y - anchorY());
        double wx = d[0] + anchorX();
        double wy = d[1] + anchorY();
        CarProjectStore.CarFeature hit = null;
        double best = Double.MAX_VALUE;
        double originX = originX();
        double originY = originY();
        // The tap radius scales with density: 48 dp at density 2 is 96 px.
        double threshold = TAP_THRESHOLD_DP * density;
        for (CarProjectStore.CarFeature f : features) {
            if (!f.hasPoint) continue;
            double fx = CarMercator.lonToWorldX(f.lon, zoom) - originX;
            double fy = CarMercator.latToWorldY(f.lat, zoom) - originY;
            double dist = Math.hypot(fx - wx, fy - wy);
            // A strict < means that among equally distant features the first in list order wins.
            // Features outside the threshold never match.
            if (dist < best && dist <= threshold) {
                best = dist;
                hit = f;
            }
        }
        if (hit != null) listener.onFeatureTapped(hit);
    }

    /** Nearest point feature within {@code thresholdPx} of the touch point, or null. */
    static CarProjectStore.CarFeature findFeatureAt(
        List<CarProjectStore.CarFeature> candidates,
        double touchX,
        double touchY,
        double zoom,
        double originX,
        double originY,
        double thresholdPx) {
        CarProjectStore.CarFeature hit = null;
        double best = Double.MAX_VALUE;
        // Same nearest-within-threshold rule as onClick. touchX/touchY must already be in the
        // unrotated screen frame that originX/originY describe.
        for (CarProjectStore.CarFeature feature : candidates) {
            if (!feature.hasPoint) continue;
            double px = CarMercator.lonToWorldX(feature.lon, zoom) - originX;
            double py = CarMercator.latToWorldY(feature.lat, zoom) - originY;
            double distance = Math.hypot(px - touchX, py - touchY);
            if (distance < best && distance <= thresholdPx) {
                best = distance;
                hit = feature;
            }
        }
        return hit;
    }

    /** Top-left of the viewport in world-pixel coordinates. */
    private double originX() {
        // The centre lands on the anchor, not the surface centre, so a visible area offset by the
        // host's chrome still centres the map inside it.
        return CarMercator.lonToWorldX(centerLon, zoom) - anchorX();
    }

    private double originY() {
        return CarMercator.latToWorldY(centerLat, zoom) - anchorY();
    }

    /** The screen point that maps to the viewport center, inside the visible area. */
    private float anchorX() {
        // An absent or empty visible area falls back to the surface centre.
        return visibleArea != null && !visibleArea.isEmpty()
            ? visibleArea.exactCenterX()
            : width / 2f;
    }

    private float anchorY() {
        return visibleArea != null && !visibleArea.isEmpty()
            ? visibleArea.exactCenterY()
            : height / 2f;
    }

    /** Maps a screen-space delta into the unrotated (map) frame. */
    private double[] unrotate(double dx, double dy) {
        // The canvas is rotated by +rotation about the anchor, so screen deltas are turned by
        // -rotation to reach map space. With rotation 90, a screen delta of (1,0) becomes (0,-1).
        double rad = Math.toRadians(-rotation);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        return new double[] {dx * cos - dy * sin, dx * sin + dy * cos};
    }

    // Drawing.

    private void requestRedraw() {
        // Callers on other threads are re-posted to the main looper, so redrawScheduled and the
        // view state are only touched there. The tile cache and label loader receive this method
        // as their callback.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::requestRedraw);
            return;
        }
        // At most one frame is ever queued. Repeated requests within the 33 ms window merge into
        // it.
        if (redrawScheduled || !active || closed) return;
        redrawScheduled = true;
        // Frames are throttled to ~30 fps. The loop stops itself once motion.needsFrame() goes
        // false.
        mainHandler.postDelayed(frame, 33);
    }

    private void draw() {
        Surface target = surface;
        // Nothing is drawn before a view centre exists or while the surface has no size.
        if (target == null || width <= 0 || height <= 0 || !hasView) return;
        Canvas canvas;
        try {
            // lockCanvas can throw once the host has released the surface; the frame is then
            // skipped.
            canvas = target.lockCanvas(null);
        } catch (Exception e) {
            return;
        }
        if (canvas == null) return;
        try {
            drawBackground(canvas);
            // Raster + vectors, then the user dot — all rotate together about the anchor,
            // so the dot sits exactly over its map coordinates in every mode.
            canvas.save();
            canvas.rotate(rotation, anchorX(), anchorY());
            drawTiles(canvas);
            drawGeometries(canvas);
            drawUserLocation(canvas);
            canvas.restore();
            // Labels and the attribution box stay screen-stable, upright and legible.
            scheduleAdminLabels();
            drawAdminLabels(canvas);
            drawAttribution(canvas);
        } catch (Exception e) {
            // Drawing must never take the host process down.
        } finally {
            try {
                target.unlockCanvasAndPost(canvas);
            } catch (Exception ignored) {
                // The surface may be torn down between lock and unlock.
            }
        }
    }

    private void drawBackground(Canvas canvas) {
        // The background shows wherever a tile and its ancestors are all missing.
        canvas.drawColor(darkMode ? 0xFF1B1B1B : 0xFFE9E9E9);
    }

    private void drawTiles(Canvas canvas) {
        drawLayerTiles(canvas, base, 1f, nightFilter);
        for (CarBasemapStore.Basemap overlay : overlays)
            drawLayerTiles(canvas, overlay, overlay.opacity, nightFilter);
    }

    /**
     * One raster layer at the current zoom: cached tiles at the rounded zoom (clamped to the
     * layer's range) scaled to the view, base misses filled from a shallower ancestor, plus a
     * prefetched neighbour ring.
     */
    private void drawLayerTiles(
        Canvas canvas, CarBasemapStore.Basemap layer, float alpha, boolean night) {
        if (layer == null) return;
        // The tile zoom is the rounded view zoom clamped to the layer's range, and the fraction is
        // made up by scaling. At zoom 16.6, z=17 and tilePx = 256 * 2^-0.4 ≈ 194. With maxZoom 15
        // at zoom 17.2, tilePx = 256 * 2^2.2 ≈ 1176.
        int z = (int) CarMercator.clamp(Math.round(zoom), layer.minZoom, layer.maxZoom);
        // Tile size in screen pixels at the fractional view zoom.
        double scale = Math.pow(2, zoom - z);
        double tilePx = CarMercator.TILE * scale;
        // Bounding box of the rotated viewport, in unrotated screen coordinates.
        double originX = originX();
        double originY = originY();
        double minWx = Double.MAX_VALUE;
        double maxWx = -Double.MAX_VALUE;
        double minWy = Double.MAX_VALUE;
        double maxWy = -Double.MAX_VALUE;
        // Unrotate all four surface corners about the anchor. The axis-aligned box around them
        // covers every tile the rotated canvas can show, which is more than width x height
        // whenever rotation is not a multiple of 90.
        for (int cx : new int[] {0, width}) {
            for (int cy : new int[] {0, height}) {
                double[] d = unrotate(cx - anchorX(), cy - anchorY());
                minWx = Math.min(minWx, d[0] + anchorX());
                maxWx = Math.max(maxWx, d[0] + anchorX());
                minWy = Math.min(minWy, d[1] + anchorY());
                maxWy = Math.max(maxWy, d[1] + anchorY());
            }
        }
        // floor rather than an int cast, so world positions left of or above the origin give
        // negative tile indices instead of rounding toward zero.
        int startX = (int) Math.floor((originX + minWx) / tilePx);
        int endX = (int) Math.floor((originX + maxWx) / tilePx);
        int startY = (int) Math.floor((originY + minWy) / tilePx);
        int endY = (int) Math.floor((originY + maxWy) / tilePx);
        int n = 1 << z;

        // Overlay opacity is clamped into 0..255 before use as paint alpha.
        tilePaint.setAlpha((int) CarMercator.clamp(255f * alpha, 0, 255));
        tilePaint.setColorFilter(night ? nightFilterColorFilter : null);
        try {
            for (int tx = startX; tx <= endX; tx++) {
                for (int ty = startY; ty <= endY; ty++) {
                    // Rows above the top or below the bottom of the world are skipped. Only x
                    // wraps.
                    if (ty < 0 || ty > n - 1) continue;
                    // Columns wrap around the antimeridian, and the double modulo keeps negative
                    // indices in range. For tx=-1 and n=4: ((-1 % 4) + 4) % 4 = 3. left still uses
                    // the unwrapped tx, so the wrapped copy lands where that column sits on
                    // screen.
                    int wx = ((tx % n) + n) % n;
                    float left = (float) (tx * tilePx - originX);
                    float top = (float) (ty * tilePx - originY);
                    Bitmap bitmap = tiles.get(layer, z, wx, ty);
                    // On a base-layer miss, try the parent one level up and then the grandparent.
                    // The matching sub-square is cropped and stretched over this tile. For step 1,
                    // wx=5, ty=3: parent (2,1), quadrant (1,1), and on a 256-px parent src is
                    // (128,128,256,256). bitmap stays null, so the normal draw below is skipped.
                    if (bitmap == null && layer == base) {
                        // Only the base falls back to a cropped, shallower ancestor tile;
                        // overlays just miss.
                        for (int step = 1; step <= 2; step++) {
                            int pz = z - step;
                            // Ancestors shallower than the layer's minimum zoom are never
                            // requested.
                            if (pz < layer.minZoom) break;
                            int f = 1 << step;
                            Bitmap parent = tiles.get(layer, pz, wx / f, ty / f);
                            if (parent == null) continue;
                            int sub = parent.getWidth() / f;
                            Rect src =
                                new Rect(
                                    (wx % f) * sub,
                                    (ty % f) * sub,
                                    (wx % f + 1) * sub,
                                    (ty % f + 1) * sub);
                            canvas.drawBitmap(
                                parent, src, new RectF(left, top, left + (float) tilePx,
                                    top + (float) tilePx), tilePaint);
                            break;
                        }
                    }
                    if (bitmap != null) {
                        canvas.drawBitmap(
                            bitmap,
                            null,
                            new RectF(left, top, left + (float) tilePx, top + (float) tilePx),
                            tilePaint);
                    }
                }
            }
            // Prefetch the ring of tiles just outside the view.
            for (int tx = startX - 1; tx <= endX + 1; tx++) {
                for (int ty = startY - 1; ty <= endY + 1; ty++) {
                    // Only the one-tile border around the drawn range is prefetched. Interior
                    // tiles were already fetched by get above.
                    if (tx >= startX && tx <= endX && ty >= startY && ty <= endY) continue;
                    if (ty < 0 || ty > n - 1) continue;
                    int wx = ((tx % n) + n) % n;
                    tiles.prefetch(layer, z, wx, ty);
                }
            }
        } finally {
            // tilePaint is shared by the base and every overlay, so alpha and filter are reset
            // even if drawing throws.
            tilePaint.setAlpha(255);
            tilePaint.setColorFilter(null);
        }
    }

    /**
     * Asks the admin-label loader for the names covering the current view, keyed by the info
     * overlays and the viewport. Without such overlays the labels are cleared.
     */
    private void scheduleAdminLabels() {
        if (overlays.isEmpty()) {
            adminLabels.clear();
            return;
        }
        StringBuilder tree = new StringBuilder();
        boolean hasInfo = false;
        for (CarBasemapStore.Basemap layer : overlays) {
            if (layer.infoParams == null) continue;
            hasInfo = true;
            // Only overlays carrying infoParams take part. Each key is followed by a comma,
            // including the last.
            tree.append(layer.key).append(',');
        }
        if (!hasInfo) {
            adminLabels.clear();
            return;
        }
        // EPSG:3857 meter bbox of the (unrotated) screen rect.
        double mPerPx = 2 * WEB_MERCATOR_HALF / CarMercator.worldSize(zoom);
        double originX = originX();
        double originY = originY();
        double minX = -WEB_MERCATOR_HALF + originX * mPerPx;
        double maxY = WEB_MERCATOR_HALF - originY * mPerPx;
        // The bbox spans the whole surface unrotated, not the visible area or the rotated view.
        double maxX = minX + width * mPerPx;
        double minY = maxY - height * mPerPx;
        // The key changes only when the info-overlay set, the centre (to 4 decimals), the zoom (to
        // 2 decimals) or the surface size changes.
        String key =
            String.format(
                Locale.US,
                "%s|%.4f|%.4f|%.2f|%d|%d",
                tree,
                centerLon,
                centerLat,
                zoom,
                width,
                height);
        adminLabels.update(
            key,
            overlays,
            new double[] {minX, minY, maxX, maxY},
            (int) anchorX(),
            (int) anchorY(),
            width,
            height);
    }

    /** Paints the joined admin names as a small card at the top-right of the visible area. */
    private void drawAdminLabels(Canvas canvas) {
        List<String> names = adminLabels.labels();
        if (names.isEmpty()) return;
        StringBuilder joined = new StringBuilder();
        for (String name : names) {
            if (joined.length() > 0) joined.append(" \u00B7 ");
            joined.append(name);
        }
        Rect area =
            visibleArea == null || visibleArea.isEmpty()
                ? new Rect(0, 0, width, height)
                : visibleArea;
        float margin = 12 * density;
        float pad = 9 * density;
        attributionPaint.setTextSize(12 * density);
        attributionPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // Long names are elided with an ellipsis inside a max-width budget.
        float maxTextWidth = Math.max(80 * density, area.width() * 0.62f - pad * 2f);
        String text = joined.toString();
        // The first pass drops two characters and adds an ellipsis. Later passes drop the previous
        // ellipsis plus one character. "Abcdefgh" becomes "Abcdef…", then "Abcde…". The loop stops
        // at four characters even if the text is still too wide.
        while (attributionPaint.measureText(text) > maxTextWidth && text.length() > 4) {
            text = text.substring(0, text.length() - 2) + "\u2026";
        }
        Paint.FontMetrics labelFm = attributionPaint.getFontMetrics();
        float textW = attributionPaint.measureText(text);
        float labelH = labelFm.descent - labelFm.ascent + pad * 2;
        float labelW = textW + pad * 2;
        float right = area.right - margin;
        float top = area.top + margin;
        RectF r = new RectF(right - labelW, top, right, top + labelH);
        attributionBgPaint.setColor(darkMode ? 0xE616141C : 0xE6F3F0E8);
        attributionPaint.setColor(darkMode ? 0xFFF3F0E8 : 0xFF16141C);
        canvas.drawRoundRect(r, 16 * density, 16 * density, attributionBgPaint);
        float baseline = r.top + pad - labelFm.ascent;
        canvas.drawText(text, r.left + pad, baseline, attributionPaint);
        // attributionPaint is shared with drawAttribution, which never sets a typeface, so bold
        // must be undone here.
        attributionPaint.setTypeface(Typeface.DEFAULT);
    }

    private void drawAttribution(Canvas canvas) {
        if (attribution == null || attribution.isEmpty()) return;
        // Attribution card at the bottom-left, word-wrapped to the surface width.
        attributionPaint.setTextSize(11 * density);
        float margin = 12 * density;
        float pad = 10 * density;
        Rect area =
            visibleArea == null || visibleArea.isEmpty()
                ? new Rect(0, 0, width, height)
                : visibleArea;
        float bottom = area.bottom - margin;
        float maxWidth = Math.max(1f, width - margin * 2f - pad * 2f);
        String fullText =
            estimated
                ? CarStrings.get(context, R.string.car_position_estimated) + "\n" + attribution
                : attribution;
        List<String> lines = new ArrayList<>();
        for (String paragraph : fullText.split("\n")) {
            String current = "";
            for (String word : paragraph.split(" ")) {
                String candidate = current.isEmpty() ? word : current + " " + word;
                // A word is never split. A single word wider than maxWidth gets a line of its own
                // and overflows it.
                if (!current.isEmpty() && attributionPaint.measureText(candidate) > maxWidth) {
                    lines.add(current);
                    current = word;
                } else current = candidate;
            }
            // Empty paragraphs add no line, so a blank attribution line takes no height.
            if (!current.isEmpty()) lines.add(current);
        }
        Paint.FontMetrics fm = attributionPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent + 2 * density;
        float textWidth = 0f;
        for (String line : lines) textWidth = Math.max(textWidth, attributionPaint.measureText(line));
        // The box grows upward from the bottom margin: line count times lineHeight plus padding on
        // both sides.
        float top = bottom - pad * 2f - lines.size() * lineHeight;
        attributionBgPaint.setColor(darkMode ? 0xE616141C : 0xE6F3F0E8);
        attributionPaint.setColor(darkMode ? 0xFFF3F0E8 : 0xFF16141C);
        RectF box = new RectF(margin, top, textWidth + margin + 2f * pad, bottom);
        canvas.drawRoundRect(box, 16 * density, 16 * density, attributionBgPaint);
        float baseline = top + pad - fm.ascent;
        for (String line : lines) {
            canvas.drawText(line, margin + pad, baseline, attributionPaint);
            baseline += lineHeight;
        }
    }

    private void drawGeometries(Canvas canvas) {
        double originX = originX();
        double originY = originY();
        for (CarProjectStore.CarFeature f : features) {
            if (f.geometryType == null || f.coordinates == null) continue;
            // Colour precedence is feature colour, then layer colour, then DEFAULT_COLOR. An
            // unparsable feature colour goes straight to the default and skips the layer colour.
            int color =
                f.elementColor != null
                    ? parseColor(f.elementColor, DEFAULT_COLOR)
                    : parseColor(layerColors.get(f.layerId), DEFAULT_COLOR);
            // Layers with no recorded opacity draw at full opacity. Points never use opacity.
            float op =
                layerOpacity.containsKey(f.layerId) ? layerOpacity.get(f.layerId) : 1f;
            switch (f.geometryType) {
                case "Point":
                    drawPoint(canvas, f.coordinates, originX, originY, color);
                    break;
                case "MultiPoint":
                    eachChild(f.coordinates, c -> drawPoint(canvas, c, originX, originY, color));
                    break;
                case "LineString":
                    drawLine(canvas, f.coordinates, originX, originY, color, op);
                    break;
                case "MultiLineString":
                    eachChild(f.coordinates, c -> drawLine(canvas, c, originX, originY, color, op));
                    break;
                case "Polygon":
                    drawPolygon(canvas, f.coordinates, originX, originY, color, op);
                    break;
                case "MultiPolygon":
                    eachChild(f.coordinates, c -> drawPolygon(canvas, c, originX, originY, color, op));
                    break;
                default:
                    break;
            }
        }
    }

    private interface ChildVisitor {
        void visit(JSONArray child);
    }

    private static void eachChild(JSONArray multi, ChildVisitor visitor) {
        // Children that are not arrays are skipped.
        if (multi == null) return;
        for (int i = 0; i < multi.length(); i++) {
            JSONArray child = multi.optJSONArray(i);
            if (child != null) visitor.visit(child);
        }
    }

    private void drawPoint(
        Canvas canvas, JSONArray coord, double originX, double originY, int color) {
        // A point needs numeric lon and lat in its first two slots, or it is skipped.
        if (coord == null || coord.length() < 2) return;
        double lon = coord.optDouble(0, Double.NaN);
        double lat = coord.optDouble(1, Double.NaN);
        if (Double.isNaN(lon) || Double.isNaN(lat)) return;
        float x = (float) (CarMercator.lonToWorldX(lon, zoom) - originX);
        float y = (float) (CarMercator.latToWorldY(lat, zoom) - originY);
        float radius = 7f * density;
        fillPaint.setColor(color);
        canvas.drawCircle(x, y, radius, fillPaint);
        strokePaint.setStrokeWidth(2f * density);
        strokePaint.setColor(darkMode ? 0xFF101010 : Color.WHITE);
        canvas.drawCircle(x, y, radius, strokePaint);
    }

    private void drawLine(
        Canvas canvas, JSONArray coords, double originX, double originY, int color, float op) {
        if (coords == null || coords.length() < 2) return;
        Path path = new Path();
        boolean started = false;
        for (int i = 0; i < coords.length(); i++) {
            JSONArray p = coords.optJSONArray(i);
            if (p == null || p.length() < 2) continue;
            float x = (float) (CarMercator.lonToWorldX(p.optDouble(0), zoom) - originX);
            float y = (float) (CarMercator.latToWorldY(p.optDouble(1), zoom) - originY);
            if (!started) {
                path.moveTo(x, y);
                started = true;
            } else path.lineTo(x, y);
        }
        if (!started) return;
        strokePaint.setStrokeWidth(3f * density);
        strokePaint.setColor(withAlpha(color, op));
        canvas.drawPath(path, strokePaint);
    }

    private void drawPolygon(
        Canvas canvas, JSONArray rings, double originX, double originY, int color, float op) {
        if (rings == null) return;
        // All rings share one Path under its default winding fill. An inner ring leaves a hole
        // only when it runs opposite to its outer ring.
        Path path = new Path();
        for (int r = 0; r < rings.length(); r++) {
            JSONArray ring = rings.optJSONArray(r);
            if (ring == null || ring.length() < 3) continue;
            for (int i = 0; i < ring.length(); i++) {
                JSONArray p = ring.optJSONArray(i);
                if (p == null || p.length() < 2) continue;
                float x = (float) (CarMercator.lonToWorldX(p.optDouble(0), zoom) - originX);
                float y = (float) (CarMercator.latToWorldY(p.optDouble(1), zoom) - originY);
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            path.close();
        }
        // The fill is 35% of the layer opacity. Opacity 0.8 gives alpha 0.28 * 255 ≈ 71.
        fillPaint.setColor(withAlpha(color, op * 0.35f));
        canvas.drawPath(path, fillPaint);
        strokePaint.setStrokeWidth(2f * density);
        strokePaint.setColor(withAlpha(color, op));
        canvas.drawPath(path, strokePaint);
    }

    /** Paints the user puck at the smoothed position, with a heading arrow when there is a bearing. */
    private void drawUserLocation(Canvas canvas) {
        if (!userHasFix) return;
        float ux = (float) (CarMercator.lonToWorldX(userLon, zoom) - originX());
        float uy = (float) (CarMercator.latToWorldY(userLat, zoom) - originY());

        // Accuracy circle, clamped to a readable size.
        if (userAccuracy > 0f) {
            // 156543.03392 is 2 * WEB_MERCATOR_HALF / 256, the metres per 256-px-tile pixel at
            // zoom 0 on the equator. It is scaled by cos(lat) and halved per zoom level. At lat 60
            // and zoom 16 this is ≈1.19 m/px, so 20 m of accuracy gives r ≈ 16.8 px before
            // clamping.
            double metersPerPx = 156543.03392 * Math.cos(Math.toRadians(userLat)) / Math.pow(2, zoom);
            if (metersPerPx > 0) {
                float r = (float) (userAccuracy / metersPerPx);
                r = (float) CarMercator.clamp(r, 8f * density, 240f * density);
                accuracyPaint.setColor(darkMode ? 0x335B3CF5 : 0x225B3CF5);
                canvas.drawCircle(ux, uy, r, accuracyPaint);
            }
        }

        canvas.save();
        canvas.translate(ux, uy);
        // Point the arrow along the bearing; without one, undo the map rotation so the puck
        // stays upright on screen.
        canvas.rotate(userHasBearing ? userBearing : -rotation);

        userPaint.setStyle(Paint.Style.FILL);
        userPaint.setColor(0x335B3CF5);
        canvas.drawCircle(0f, 0f, 22f * density, userPaint);

        // Grey body while the position is only estimated.
        int body = estimated ? 0xFF777281 : DEFAULT_COLOR;
        if (userHasBearing) {
            Path arrow = new Path();
            arrow.moveTo(0f, -19f * density);
            arrow.lineTo(13f * density, 13f * density);
            arrow.lineTo(0f, 7f * density);
            arrow.lineTo(-13f * density, 13f * density);
            arrow.close();

            userPaint.setColor(Color.WHITE);
            userPaint.setStyle(Paint.Style.STROKE);
            userPaint.setStrokeWidth(5f * density);
            userPaint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawPath(arrow, userPaint);

            userPaint.setStyle(Paint.Style.FILL);
            userPaint.setColor(body);
            canvas.drawPath(arrow, userPaint);

            // Light highlight on the left half of the arrow.
            Path highlight = new Path();
            highlight.moveTo(0f, -16f * density);
            highlight.lineTo(0f, 5f * density);
            highlight.lineTo(-10f * density, 10f * density);
            highlight.close();
            userPaint.setColor(0x55FFFFFF);
            canvas.drawPath(highlight, userPaint);
        } else {
            // No bearing: a plain dot with a white ring.
            userPaint.setColor(Color.WHITE);
            canvas.drawCircle(0f, 0f, 12f * density, userPaint);
            userPaint.setColor(body);
            canvas.drawCircle(0f, 0f, 9f * density, userPaint);
        }
        canvas.restore();
    }

    /** Parses {@code #RRGGBB} / {@code #AARRGGBB} to an ARGB int. */
    private static int parseColor(String color, int fallback) {
        if (color == null) return fallback;
        try {
            String hex = color.startsWith("#") ? color.substring(1) : color;
            long v = Long.parseLong(hex, 16);
            // Six hex digits get an opaque alpha, and eight are taken as AARRGGBB. Any other
            // length is used as parsed, so "#FFF" gives 0x00000FFF. The int cast keeps the low 32
            // bits.
            if (hex.length() == 6) v |= 0xFF000000L;
            return (int) v;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int withAlpha(int color, float opacity) {
        // Opacity outside 0..1 is clamped to a valid alpha.
        int a = (int) CarMercator.clamp(255f * opacity, 0, 255);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }
}
