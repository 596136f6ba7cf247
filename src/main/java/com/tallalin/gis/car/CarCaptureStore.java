/*
 * Stores captures as GeoJSON-like Point envelopes in one preferences string and reads them back
 * per project. append() reads the whole array, adds one envelope and writes the string back. It is
 * synchronized on the class, so appends in this process don't overwrite each other's entries.
 * read() filters the same raw list by project_id, and parse() rebuilds PendingCapture objects,
 * turning empty or "null" strings into null and filling defaults for missing fields.
 */
package com.tallalin.gis.car;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queue of captures made in the Android Auto session, stored as a JSON array of Point
 * features under {@code car_pending_captures} in the {@code CapacitorStorage} shared
 * preferences.
 */
final class CarCaptureStore {

    /**
     * Same preferences file as the basemap snapshot, but the queue has its own key.
     */
    private static final String PREFS_NAME = "CapacitorStorage";
    private static final String KEY = "car_pending_captures";
    /**
     * Written into each envelope as schema_version; parse() doesn't read it back.
     */
    private static final int SCHEMA_VERSION = 1;

    private CarCaptureStore() {}

    /** One queued record (plus the project it was captured into). */
    static final class PendingCapture {
        /**
         * Required: parse() drops envelopes whose id is empty.
         */
        final String id;
        final String projectId;
        final String layerId;     // layer the capture was made on; null = not recorded
        final String element;     // may be null
        final String status;      // defaults to "new"
        /**
         * Stored as coordinates [lon, lat]; parse() reads 0.0 when either is missing.
         */
        final double lon;
        final double lat;
        final float accuracy;     // meters, only stored for GPS positions
        final String positionSource; // "gps" | "map-center"
        /**
         * Written twice, as created_at on the envelope and as captured_at in the properties.
         */
        final String capturedAt;

        PendingCapture(String id, String projectId, String layerId, String element,
                       String status, double lon, double lat, float accuracy,
                       String positionSource, String capturedAt) {
            this.id = id;
            this.projectId = projectId;
            this.layerId = layerId;
            this.element = element;
            this.status = status;
            this.lon = lon;
            this.lat = lat;
            this.accuracy = accuracy;
            this.positionSource = positionSource;
            this.capturedAt = capturedAt;
        }
    }

    /** Appends one capture to the queue stored in preferences. */
    static synchronized void append(Context context, PendingCapture capture) {
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Read-modify-write of the whole array; the class lock covers only callers of append() in
        // this process.
        List<JSONObject> items = readRaw(prefs);

        JSONObject envelope = new JSONObject();
        try {
            envelope.put("id", capture.id);
            envelope.put("schema_version", SCHEMA_VERSION);
            envelope.put("created_at", capture.capturedAt);
            envelope.put("project_id", capture.projectId);
            if (capture.layerId == null) {
                // Writes an explicit JSON null, so layer_id appears in every envelope.
                envelope.put("layer_id", JSONObject.NULL);
            } else {
                envelope.put("layer_id", capture.layerId);
            }
            JSONObject geometry = new JSONObject();
            geometry.put("type", "Point");
            JSONArray coordinates = new JSONArray();
            coordinates.put(capture.lon);
            coordinates.put(capture.lat);
            geometry.put("coordinates", coordinates);
            envelope.put("geometry", geometry);

            JSONObject properties = new JSONObject();
            properties.put("kind", "record");
            if (capture.element != null) properties.put("element", capture.element);
            // A null status is stored as "new", and a null position source as "map-center".
            properties.put("status", capture.status != null ? capture.status : "new");
            properties.put("captured_at", capture.capturedAt);
            properties.put("position_source", capture.positionSource != null
                    ? capture.positionSource : "map-center");
            // Only GPS captures keep their accuracy. Every other source stores JSON null, which
            // parse() reads back as 0.
            if ("gps".equals(capture.positionSource)) {
                properties.put("accuracy", capture.accuracy);
            } else {
                properties.put("accuracy", JSONObject.NULL);
            }
            properties.put("source", "android-auto");
            envelope.put("properties", properties);
        } catch (JSONException ex) {
            return; // a non-finite coordinate is not queued
        }
        items.add(envelope);

        // One string holds the whole queue. apply() makes the new value visible in memory at once
        // and writes it to disk in the background.
        JSONArray array = new JSONArray(items);
        prefs.edit().putString(KEY, array.toString()).apply();
    }

    private static List<JSONObject> readRaw(SharedPreferences prefs) {
        List<JSONObject> items = new ArrayList<>();
        String raw = prefs.getString(KEY, null);
        // A missing queue reads as an empty mutable list, so append() can add to it directly.
        if (raw == null || raw.isEmpty()) return items;
        // If the string isn't a valid JSON array, the list stays empty; elements that aren't
        // objects are skipped.
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) items.add(item);
            }
        } catch (JSONException ignored) {
        }
        return items;
    }

    /** Queued captures of one project. */
    static List<PendingCapture> read(Context context, String projectId) {
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        List<PendingCapture> result = new ArrayList<>();
        for (JSONObject item : readRaw(prefs)) {
            // projectId must be non-null. An envelope without project_id matches only the empty id
            // "".
            if (!projectId.equals(item.optString("project_id", ""))) continue;
            PendingCapture capture = parse(item);
            if (capture != null) result.add(capture);
        }
        return result;
    }

    private static PendingCapture parse(JSONObject envelope) {
        String id = envelope.optString("id", "");
        if (id.isEmpty()) return null;
        JSONObject geometry = envelope.optJSONObject("geometry");
        JSONArray coordinates = geometry != null ? geometry.optJSONArray("coordinates") : null;
        double lon = coordinates != null ? coordinates.optDouble(0, 0.0) : 0.0;
        double lat = coordinates != null ? coordinates.optDouble(1, 0.0) : 0.0;
        JSONObject properties = envelope.optJSONObject("properties");
        String element = properties != null ? properties.optString("element", "") : "";
        // A missing or empty element and the literal string "null" both become null; layer_id
        // below is handled the same way.
        if (element.isEmpty() || "null".equals(element)) element = null;
        String layerId = envelope.optString("layer_id", "");
        if (layerId.isEmpty() || "null".equals(layerId)) layerId = null;
        // captured_at falls back to created_at. Without properties, status is "new", accuracy is 0
        // and the source is "map-center".
        return new PendingCapture(
                id,
                envelope.optString("project_id", ""),
                layerId,
                element,
                properties != null ? properties.optString("status", "new") : "new",
                lon,
                lat,
                properties != null ? (float) properties.optDouble("accuracy", 0.0) : 0f,
                properties != null ? properties.optString("position_source", "map-center") : "map-center",
                properties != null
                        ? properties.optString("captured_at", envelope.optString("created_at", ""))
                        : envelope.optString("created_at", ""));
    }
}
