/*
 * Loads and saves car-mode preferences as one JSON object under a single shared-preferences key.
 * read rebuilds a Settings value and fills each missing field with a default; it returns
 * defaults() when the stored value is absent or not valid JSON. write serialises every field back,
 * adding a schema version and a timestamp.
 */
package com.tallalin.gis.car;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preferencias del modo coche guardadas en el almacenamiento de Capacitor.
 * Si falta «base», se deduce de la clave «base_map».
 */
final class CarSettingsStore {

    private static final String PREFS_NAME = "CapacitorStorage";
    private static final String KEY = "car_settings";
    /**
     * Written on every save; read never checks it.
     */
    private static final int SCHEMA_VERSION = 4;

    static final String BASE_STANDARD = "standard";
    static final String BASE_SATELLITE = "satellite";

    static final class Settings {
        final String base;
        final List<String> overlays;
        final String theme;
        final String defaultElement;
        final List<String> hiddenLayerIds;
        final boolean follow;
        final boolean parkedOnly;

        Settings(String base, List<String> overlays, String theme,
                String defaultElement, List<String> hiddenLayerIds,
                boolean follow, boolean parkedOnly) {
            this.base = base; this.overlays = overlays; this.theme = theme;
            this.defaultElement = defaultElement; this.hiddenLayerIds = hiddenLayerIds;
            this.follow = follow; this.parkedOnly = parkedOnly;
        }

        /**
         * These helpers are exact, case-sensitive list and string matches.
         */
        boolean isLayerHidden(String id) { return hiddenLayerIds.contains(id); }
        boolean isSatellite() { return BASE_SATELLITE.equals(base); }
        boolean hasOverlay(String id) { return overlays.contains(id); }
    }

    private CarSettingsStore() {}

    static Settings read(Context context) {
        String raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY, null);
        // An absent or empty value gives the defaults, as does malformed JSON in the catch below.
        if (raw == null || raw.isEmpty()) return defaults();
        try {
            JSONObject object = new JSONObject(raw);
            String base = object.optString("base", "");
            // Older data may carry only base_map: "satellite" maps to satellite, and any other or
            // missing value maps to standard.
            if (base.isEmpty()) {
                base = BASE_SATELLITE.equals(object.optString("base_map", ""))
                        ? BASE_SATELLITE : BASE_STANDARD;
            }
            // default_element goes through normalizeNullable, so the JSON null that write stores
            // comes back as null and not as the text "null".
            return new Settings(base,
                    readStringArray(object.optJSONArray("overlays")),
                    object.optString("theme", "auto"),
                    normalizeNullable(object.optString("default_element", "")),
                    readStringArray(object.optJSONArray("hidden_layer_ids")),
                    object.optBoolean("follow", true),
                    object.optBoolean("parked_only", false));
        } catch (JSONException ignored) {
            return defaults();
        }
    }

    static void write(Context context, Settings settings) {
        try {
            JSONObject object = new JSONObject();
            object.put("schema_version", SCHEMA_VERSION);
            object.put("base", settings.base);
            object.put("overlays", toArray(settings.overlays));
            object.put("theme", settings.theme);
            // A missing default element is stored as an explicit JSON null instead of being
            // omitted.
            if (settings.defaultElement == null) object.put("default_element", JSONObject.NULL);
            else object.put("default_element", settings.defaultElement);
            object.put("hidden_layer_ids", toArray(settings.hiddenLayerIds));
            object.put("follow", settings.follow);
            object.put("parked_only", settings.parkedOnly);
            // The save time as an ISO-8601 instant; base_map is never written, so only base is
            // kept from here on.
            object.put("updated_at", new Date().toInstant().toString());
            // apply() commits asynchronously; on a JSONException nothing is written and the error
            // is dropped.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putString(KEY, object.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    private static String normalizeNullable(String value) {
        return value == null || value.isEmpty() || "null".equals(value) ? null : value;
    }

    private static List<String> readStringArray(JSONArray array) {
        List<String> out = new ArrayList<>();
        if (array == null) return out;
        for (int index = 0; index < array.length(); index++) {
            // Empty and non-present entries are dropped, so ["a","","b"] reads back as [a, b].
            String item = array.optString(index, "");
            if (!item.isEmpty()) out.add(item);
        }
        return out;
    }

    private static JSONArray toArray(List<String> values) {
        JSONArray array = new JSONArray();
        for (String value : values) array.put(value);
        return array;
    }

    private static Settings defaults() {
        // Por defecto: mapa estándar, tema automático y seguimiento activo.
        return new Settings(BASE_STANDARD, new ArrayList<>(), "auto", null,
                new ArrayList<>(), true, false);
    }
}
