/*
 * Parses the stored snapshot JSON into immutable Basemap records, reading either its basemaps
 * array or its overlays array, and looks entries up by key. Every read parses the stored string
 * again. Entries lacking a key or url are skipped, and a missing or malformed snapshot yields an
 * empty list. The two lookups differ on an unknown key: byKey falls back to the first entry, and
 * byKeyOrNull returns null.
 */
package com.tallalin.gis.car;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the basemap / overlay registry stored as a JSON snapshot under
 * {@code car_snapshot_index} in the {@code CapacitorStorage} shared preferences.
 */
final class CarBasemapStore {

    /**
     * Same preferences file the capture queue uses; this class only reads from it.
     */
    private static final String PREFS_NAME = "CapacitorStorage";
    private static final String INDEX_KEY = "car_snapshot_index";

    private CarBasemapStore() {}

    /** One selectable background renderer. */
    static final class Basemap {
        /**
         * Never empty; lookups match on it, and the label cache uses it as the overlay part of its
         * key.
         */
        final String key;
        /**
         * Defaults to "xyz" when absent, and only "wms" in any letter case makes isWms() true.
         */
        final String type;
        /**
         * Never empty; the GetFeatureInfo query is appended to this base.
         */
        final String url;
        final String attribution;
        final JSONObject params;       // renderer parameters
        final JSONObject infoParams;   // GetFeatureInfo parameters, null when not queryable
        final String projection;       // WMS srs
        /**
         * Defaults to 2 and 20 when the snapshot omits them.
         */
        final int minZoom;
        final int maxZoom;
        /**
         * Defaults to 1.0; read as a double and narrowed to float.
         */
        final float opacity;
        final String scope;            // optional region scope, null otherwise

        Basemap(String key, String type, String url, String attribution, JSONObject params,
                JSONObject infoParams, String projection, int minZoom, int maxZoom,
                float opacity, String scope) {
            this.key = key;
            this.type = type;
            this.url = url;
            this.attribution = attribution;
            this.params = params;
            this.infoParams = infoParams;
            this.projection = projection;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
            this.opacity = opacity;
            this.scope = scope;
        }

        boolean isWms() {
            return "wms".equalsIgnoreCase(type);
        }
    }

    /** Basemap list from the snapshot; empty when there is no snapshot. */
    static List<Basemap> read(Context context) {
        return readArray(context, "basemaps");
    }

    /** Overlay list from the same snapshot. */
    static List<Basemap> readOverlays(Context context) {
        return readArray(context, "overlays");
    }

    private static List<Basemap> readArray(Context context, String key) {
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // No stored snapshot yields an empty, immutable list.
        String raw = prefs.getString(INDEX_KEY, null);
        if (raw == null || raw.isEmpty()) return Collections.emptyList();
        try {
            JSONObject index = new JSONObject(raw);
            JSONArray array = index.optJSONArray(key);
            List<Basemap> result = new ArrayList<>();
            // A snapshot without this array yields an empty but mutable list, unlike the other
            // empty cases.
            if (array == null) return result;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Elements that aren't objects are skipped instead of failing the whole list.
                if (item == null) continue;
                String itemKey = item.optString("key", "");
                String url = item.optString("url", "");
                if (itemKey.isEmpty() || url.isEmpty()) continue;
                // isNull() is true both when scope is absent and when it is an explicit JSON null,
                // and both cases give null.
                result.add(new Basemap(
                        itemKey,
                        item.optString("type", "xyz"),
                        url,
                        item.optString("attribution", ""),
                        item.optJSONObject("params"),
                        item.optJSONObject("infoParams"),
                        item.optString("projection", null),
                        item.optInt("minZoom", 2),
                        item.optInt("maxZoom", 20),
                        (float) item.optDouble("opacity", 1.0),
                        item.isNull("scope") ? null : item.optString("scope", null)));
            }
            return result;
        } catch (JSONException ignored) {
            // Any parse error discards the whole snapshot, not just the bad entry.
            return Collections.emptyList();
        }
    }

    /** The basemap with the given key, or the first one when the key is unknown. */
    static Basemap byKey(List<Basemap> basemaps, String key) {
        // Returns null only for an empty list. A null or unmatched key gives the first entry: for
        // key "x" over [a, b], the result is a.
        if (basemaps.isEmpty()) return null;
        if (key != null) {
            for (Basemap item : basemaps) {
                // If keys repeat, the first match wins.
                if (item.key.equals(key)) return item;
            }
        }
        return basemaps.get(0);
    }

    /** The overlay with the given key, or null when unknown. */
    static Basemap byKeyOrNull(List<Basemap> items, String key) {
        // Unlike byKey(), an unmatched or null key never falls back to the first entry.
        if (items.isEmpty() || key == null) return null;
        for (Basemap item : items) {
            if (item.key.equals(key)) return item;
        }
        return null;
    }
}
