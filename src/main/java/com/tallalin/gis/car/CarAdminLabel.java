/*
 * Resolves one administrative place name per queryable WMS overlay for the current map view and
 * exposes them as a list for display. update() runs on the main thread: it stores the latest view
 * in the pending fields and restarts a delayed fetchTask. When that task fires, fetch() snapshots
 * those fields and hands one job to a single worker thread, which queries each overlay through a
 * cache shared by overlay and rounded centre. Results are posted back to the main thread and kept
 * only if their view key is still the latest, so stale lookups are dropped. clear() empties the
 * names, and after close() every later call does nothing.
 */
package com.tallalin.gis.car;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up the administrative name for the map centre via WMS GetFeatureInfo on the
 * overlays that carry info parameters.
 *
 * <p>The lookup hits the network, so it's debounced ({@value #DEBOUNCE_MS} ms) and cached by
 * overlay key and map centre. It's a best-effort display feature: any failure just leaves the
 * previous (or empty) label, and results are posted to the main thread for the listener.
 */
final class CarAdminLabel {

    /**
     * Called from the main thread, either from a posted result or from clear(); close() never
     * calls it.
     */
    interface Listener {
        /** New labels are available from {@link #labels()} — safe to invalidate the template. */
        void onLabelsChanged();
    }

    /** Debounce for pans. */
    private static final long DEBOUNCE_MS = 650;

    /**
     * Debounced fetches run on this main-looper handler and results are posted back to it, so the
     * pending fields are written and read on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so overlay lookups run one after another in submission order;
     * shutdownNow() in close() attempts to interrupt the one running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Read and written by the worker and cleared by close(). Keys are overlayKey|cx|cy using the
     * bbox centre to four decimals; values are names, or "" for a definitive miss.
     */
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private final Listener listener;

    /**
     * Replaced as a whole and never mutated, so a reader on any thread sees a complete list;
     * volatile publishes each swap.
     */
    private volatile List<String> labels = Collections.emptyList();
    /**
     * Checked by the worker between overlays and before posting, so a closed instance stops
     * issuing requests and publishing.
     */
    private volatile boolean closed;
    // All accessed on the main thread.
    private String lastKey = "";
    private List<CarBasemapStore.Basemap> pendingOverlays = Collections.emptyList();
    private double[] pendingBbox;
    private int pendingX, pendingY, pendingWidth, pendingHeight;
    /**
     * Null until the first update; fetch() returns early in that case.
     */
    private String pendingKey;

    /**
     * One shared Runnable instance, so removeCallbacks() can cancel the fetch scheduled earlier.
     */
    private final Runnable fetchTask = this::fetch;

    CarAdminLabel(Listener listener) {
        this.listener = listener;
    }

    /** Current administrative names, in overlay order; empty when unknown. */
    List<String> labels() {
        return labels;
    }

    /**
     * Schedule a lookup for the given view, debounced. No-op when the view key hasn't changed
     * (so a steady map doesn't re-query the WMS).
     */
    void update(String key, List<CarBasemapStore.Basemap> overlays, double[] bbox,
                int x, int y, int width, int height) {
        // A repeated key returns without rescheduling. key must be non-null, or this line throws.
        if (closed || key.equals(lastKey)) return;
        lastKey = key;
        pendingKey = key;
        pendingOverlays = overlays != null ? overlays : Collections.emptyList();
        pendingBbox = bbox;
        pendingX = x;
        pendingY = y;
        pendingWidth = width;
        pendingHeight = height;
        // Cancelling and reposting restarts the 650 ms window: updates arriving every 200 ms
        // during a pan lead to one fetch, 650 ms after the last one.
        handler.removeCallbacks(fetchTask);
        handler.postDelayed(fetchTask, DEBOUNCE_MS);
    }

    /** Drop the label and any pending lookup. */
    void clear() {
        handler.removeCallbacks(fetchTask);
        // With lastKey reset, the next update for the old key schedules again, and an in-flight
        // result fails its key check unless an update restores that key first.
        lastKey = "";
        // Notifies only when something was shown, so repeated clears don't trigger extra redraws.
        if (!labels.isEmpty()) {
            labels = Collections.emptyList();
            if (listener != null) listener.onLabelsChanged();
        }
    }

    void close() {
        closed = true;
        // The null token removes every callback and message on this handler, including result
        // posts already queued.
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        cache.clear();
        labels = Collections.emptyList();
    }

    private void fetch() {
        if (closed) return;
        // Copying into finals gives the worker a fixed snapshot, even if update() overwrites the
        // fields before the worker runs.
        final String key = pendingKey;
        final List<CarBasemapStore.Basemap> overlays = pendingOverlays;
        final double[] bbox = pendingBbox;
        final int x = pendingX, y = pendingY, width = pendingWidth, height = pendingHeight;
        // With no bbox or overlays there is nothing to query, and labels keep their previous
        // value.
        if (key == null || bbox == null || overlays.isEmpty()) return;

        executor.execute(() -> {
            List<String> found = new ArrayList<>();
            // In overlay order.
            for (CarBasemapStore.Basemap overlay : overlays) {
                if (closed) return;
                // Only WMS overlays that carry info parameters can answer GetFeatureInfo.
                if (overlay.infoParams == null || !overlay.isWms()) continue;
                // Rounding lets small moves reuse a cached name. For example, bbox [0, 0, 10, 20]
                // gives the key "overlay|5.0000|10.0000". The key ignores x, y and the image size.
                String cacheKey = String.format(
                        Locale.US, "%s|%.4f|%.4f",
                        overlay.key, (bbox[0] + bbox[2]) / 2.0, (bbox[1] + bbox[3]) / 2.0);
                String value = cache.get(cacheKey);
                if (value == null) {
                    value = fetchName(overlay, bbox, x, y, width, height);
                    if (value == null) continue; // error / miss: don't cache, let next pan retry
                    // Simple bound: once more than 256 entries exist, the whole cache is emptied
                    // instead of evicting one entry.
                    if (cache.size() > 256) cache.clear();
                    cache.put(cacheKey, value);
                }
                // "" is a cached miss, so it is remembered but not shown.
                if (!value.isEmpty()) found.add(value);
            }
            // This worker-side check avoids a useless post. The check inside the post covers an
            // update or clear that happens after the post is queued.
            if (closed || !key.equals(lastKey)) return;
            handler.post(() -> {
                if (closed || !key.equals(lastKey)) return;
                labels = found;
                if (listener != null) listener.onLabelsChanged();
            });
        });
    }

    /** Returns the name, "" for a definitive miss (no features), or null on failure. */
    private static String fetchName(CarBasemapStore.Basemap overlay, double[] bbox,
                                    int x, int y, int width, int height) {
        HttpURLConnection connection = null;
        try {
            String url = buildInfoUrl(overlay, bbox, x, y, width, height);
            connection = (HttpURLConnection) new URL(url).openConnection();
            // These timeouts limit how long one overlay can hold up the single worker, to roughly
            // 4 s to connect plus 5 s per blocking read.
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", "ZeltaGIS-AndroidAuto/1.0");
            connection.setRequestProperty("Accept", "application/json");
            // A non-200 status counts as a failure (null), not a miss, so nothing is cached.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            String body = new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
            JSONArray features = new JSONObject(body).optJSONArray("features");
            // A valid response with no features is a definitive miss, which the caller caches as
            // "".
            if (features == null || features.length() == 0) return "";
            JSONObject props = features.optJSONObject(0) != null
                    ? features.optJSONObject(0).optJSONObject("properties") : null;
            if (props == null) return "";
            // Only the first feature is read, matching FEATURE_COUNT=1. It prefers nameunit, then
            // name, then "".
            String name = props.optString("nameunit", props.optString("name", ""));
            return name == null ? "" : name.trim();
        } catch (Exception e) {
            // Network, I/O and JSON errors all become null, so the caller retries on a later view.
            return null;
        } finally {
            // Runs on every path, including the early returns above.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The pixel x, y within a width×height image of bbox selects the queried point. Each
     * infoParams entry follows the fixed parameters, and QUERY_LAYERS repeats its LAYERS value, or
     * is empty when LAYERS is absent.
     */
    private static String buildInfoUrl(CarBasemapStore.Basemap overlay, double[] bbox,
                                       int x, int y, int width, int height) {
        StringBuilder query = new StringBuilder();
        query.append("SERVICE=WMS&REQUEST=GetFeatureInfo&VERSION=1.1.1");
        query.append("&SRS=").append(encode(overlay.projection != null ? overlay.projection : "EPSG:3857"));
        query.append("&WIDTH=").append(width).append("&HEIGHT=").append(height);
        query.append("&X=").append(x).append("&Y=").append(y);
        query.append("&INFO_FORMAT=application/json&FEATURE_COUNT=1");
        query.append("&BBOX=").append(encode(String.format(
                Locale.US, "%.6f,%.6f,%.6f,%.6f", bbox[0], bbox[1], bbox[2], bbox[3])));
        appendParams(query, overlay.infoParams);
        if (overlay.infoParams != null) {
            query.append("&QUERY_LAYERS=").append(encode(overlay.infoParams.optString("LAYERS", "")));
        }
        String base = overlay.url;
        // Extends an existing query string when the base URL already has one.
        String separator = base.contains("?") ? "&" : "?";
        return base + separator + query;
    }

    /**
     * Adds &key=value for each key, with both parts URL-encoded and non-string values turned into
     * text by optString(); a null params does nothing.
     */
    static void appendParams(StringBuilder query, JSONObject params) {
        if (params == null) return;
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            query.append('&').append(encode(k)).append('=').append(encode(params.optString(k, "")));
        }
    }

    /**
     * Reads to end of stream in 4 KB chunks; try-with-resources closes both streams, even when a
     * read throws.
     */
    static byte[] readAll(InputStream in) throws Exception {
        try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Form-encodes as UTF-8, so spaces become "+". The catch only covers the checked exception of
     * the charset-name overload and returns the input unchanged.
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return value;
        }
    }
}
