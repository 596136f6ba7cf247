/*
 * Reads car-mode project data from two sources: the project list and locale from one
 * shared-preferences file, and each full project snapshot from a JSON file in the app's files
 * directory. readIndex prefers the index object and falls back to a plain legacy array.
 * readProject loads one file and passes the parsed root to parseProject, which builds layers,
 * elements and features; parseFeature and the recursive firstCoordinate work out each feature's
 * anchor point. Every reader swallows parse and I/O errors and returns null, an empty list or a
 * default instead of throwing.
 */
package com.tallalin.gis.car;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lee los datos de proyectos del modo coche desde el almacenamiento compartido
 * de Capacitor y desde los archivos de snapshot. Admite el índice nuevo y la
 * lista legacy.
 */
final class CarProjectStore {

    /**
     * The same preferences file name is used by CarSettingsStore; these keys have to match
     * whatever writes the values.
     */
    private static final String PREFS_NAME = "CapacitorStorage";
    private static final String LOCALE_KEY = "car_locale";
    private static final String INDEX_KEY = "car_snapshot_index";
    private static final String LEGACY_KEY = "car_projects";
    /**
     * A snapshot file name is this prefix, the project id and ".json", so id "p1" gives
     * car_project_p1.json.
     */
    private static final String FILE_PREFIX = "car_project_";

    /** Resumen de un proyecto del índice. */
    static final class CarProjectSummary {
        final String id;
        final String name;
        /**
         * Null when the JSON entry has no color.
         */
        final String color;
        final int featureCount;
        CarProjectSummary(String id, String name, String color, int featureCount) {
            this.id = id; this.name = name; this.color = color; this.featureCount = featureCount;
        }
    }

    /** Snapshot completo de un proyecto: metadatos, capas, elementos y features. */
    static final class CarProject {
        final String id;
        final String name;
        final String color;
        /**
         * Taken from the metadata's feature_count when present, otherwise the number of features
         * actually parsed, so it can differ from features.size().
         */
        final int featureCount;
        final double centerLon;
        final double centerLat;
        /**
         * False when the metadata has no center array whose first two values are numbers;
         * centerLon and centerLat are then 0 and carry no meaning.
         */
        final boolean hasCenter;
        final List<CarLayer> layers;
        final List<CarElement> elements;
        final List<CarFeature> features;

        CarProject(String id, String name, String color, int featureCount,
                double centerLon, double centerLat, boolean hasCenter,
                List<CarLayer> layers, List<CarElement> elements,
                List<CarFeature> features) {
            this.id = id; this.name = name; this.color = color; this.featureCount = featureCount;
            this.centerLon = centerLon; this.centerLat = centerLat; this.hasCenter = hasCenter;
            this.layers = layers; this.elements = elements; this.features = features;
        }

        /** Indica si una capa está visible; las capas desconocidas se consideran visibles. */
        boolean isLayerVisible(String layerId) {
            // A linear scan in which the first layer with a matching id decides, so any later
            // layer with the same id is ignored.
            for (CarLayer layer : layers) {
                if (layer.id.equals(layerId)) return layer.visible;
            }
            // A feature whose layer_id names no parsed layer, including the empty default, is
            // therefore shown.
            return true;
        }
    }

    /** Capa con nombre, color, opacidad, visibilidad y tipo de geometría. */
    static final class CarLayer {
        final String id;
        final String name;
        final String color;
        /**
         * When the layer JSON omits them, parseProject sets opacity to 1.0, visibility to true and
         * geometry type to "Point".
         */
        final double opacity;
        final boolean visible;
        final String geometryType;

        CarLayer(String id, String name, String color, double opacity, boolean visible,
                String geometryType) {
            this.id = id; this.name = name; this.color = color;
            this.opacity = opacity; this.visible = visible; this.geometryType = geometryType;
        }
    }

    /** Tipo estructurado con id, etiqueta y color visible. */
    static final class CarElement {
        final String id;
        final String label;
        final String color;

        CarElement(String id, String label, String color) {
            this.id = id; this.label = label; this.color = color;
        }
    }

    /** Feature con sus campos visibles y su geometría. */
    static final class CarFeature {
        final String id;
        final String layerId;
        final String title;
        final String element;
        final String elementLabel;
        final String elementColor;
        final String severity;
        final String severityLabel;
        final String status;
        final String statusLabel;
        final String description;
        final String address;
        final String capturedAt;
        final double lon;
        final double lat;
        /**
         * False when no numeric pair was found in coordinates; lon and lat are then 0.
         */
        final boolean hasPoint;
        final String geometryType;
        /**
         * Raw, possibly nested geometry coordinates, or an empty array when the feature has none;
         * lon and lat hold only the first point found in them.
         */
        final JSONArray coordinates;

        CarFeature(String id, String layerId, String title, String element,
                String elementLabel, String elementColor, String severity, String severityLabel,
                String status, String statusLabel, String description,
                String address, String capturedAt,
                double lon, double lat, boolean hasPoint,
                String geometryType, JSONArray coordinates) {
            this.id = id; this.layerId = layerId; this.title = title;
            this.element = element; this.elementLabel = elementLabel;
            this.elementColor = elementColor; this.severity = severity;
            this.severityLabel = severityLabel; this.status = status;
            this.statusLabel = statusLabel; this.description = description;
            this.address = address; this.capturedAt = capturedAt;
            this.lon = lon; this.lat = lat; this.hasPoint = hasPoint;
            this.geometryType = geometryType; this.coordinates = coordinates;
        }
    }

    private CarProjectStore() {}

    /** Idioma guardado, o el idioma compatible del índice; por defecto "gl". */
    static String readLocale(Context context) {
        // Order of preference: a supported car_locale value, then a supported locale field of the
        // index, then "gl"; an unsupported value such as "fr" is skipped rather than returned.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = prefs.getString(LOCALE_KEY, null);
        if (isSupportedLocale(saved)) return saved;
        String indexRaw = prefs.getString(INDEX_KEY, null);
        if (indexRaw != null && !indexRaw.isEmpty()) {
            try {
                // A malformed index is ignored so that the default still applies.
                String fromIndex = new JSONObject(indexRaw).optString("locale", "");
                if (isSupportedLocale(fromIndex)) return fromIndex;
            } catch (JSONException ignored) {}
        }
        return "gl";
    }

    private static boolean isSupportedLocale(String locale) {
        // Only these three codes pass; null fails every comparison.
        return "gl".equals(locale) || "es".equals(locale) || "en".equals(locale);
    }

    /**
     * La fecha de generación del índice.
     * @return la cadena generated_at tal como está guardada, o null si no hay
     *     índice, viene malformado o le falta el campo.
     */
    static String readGeneratedAt(Context context) {
        String raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(INDEX_KEY, null);
        if (raw == null || raw.isEmpty()) return null;
        try {
            String generatedAt = new JSONObject(raw).optString("generated_at", "");
            // An empty or missing generated_at is reported as null, the same as a missing index.
            return generatedAt.isEmpty() ? null : generatedAt;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Lee el índice de proyectos. Prueba primero la clave nueva
     * (snapshot_index completo) y cae a la clave legacy si no existe o no se
     * puede leer.
     */
    static List<CarProjectSummary> readIndex(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String indexRaw = prefs.getString(INDEX_KEY, null);
        if (indexRaw != null && !indexRaw.isEmpty()) {
            try {
                // Once the index parses, its result is returned even without a projects array,
                // because parseSummaryArray then gives an empty list; the legacy key is read only
                // when the index is absent, empty or invalid JSON.
                return parseSummaryArray(new JSONObject(indexRaw).optJSONArray("projects"));
            } catch (JSONException ignored) {}
        }
        // Compatibilidad: lista simple bajo la clave legacy.
        String raw = prefs.getString(LEGACY_KEY, null);
        // The legacy value is a bare JSON array of summaries, not an object.
        if (raw == null || raw.isEmpty()) return Collections.emptyList();
        try {
            return parseSummaryArray(new JSONArray(raw));
        } catch (JSONException ignored) {
            return Collections.emptyList();
        }
    }

    /** Convierte un array de resúmenes JSON en objetos [CarProjectSummary]. */
    private static List<CarProjectSummary> parseSummaryArray(JSONArray array) {
        List<CarProjectSummary> out = new ArrayList<>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries that are not JSON objects are skipped silently.
            if (item == null) continue;
            String id = item.optString("id", "");
            String name = item.optString("name", "");
            // Entries lacking either id or name are dropped, so the result can be shorter than the
            // array.
            if (id.isEmpty() || name.isEmpty()) continue;
            // El recuento se toma de feature_count, o de features si falta.
            out.add(new CarProjectSummary(id, name,
                    item.optString("color", null),
                    item.optInt("feature_count", item.optInt("features", 0))));
        }
        return out;
    }

    /**
     * Lee el snapshot completo de un proyecto desde su archivo JSON.
     * Los metadatos pueden venir bajo `project` o en la raíz; `layers`,
     * `elements` y `features` se leen de la raíz. Las features sin coordenadas
     * quedan con `hasPoint = false`.
     */
    static CarProject readProject(Context context, String projectId) {
        // A null or empty id returns null before the file system is touched.
        if (projectId == null || projectId.isEmpty()) return null;
        File file = new File(context.getFilesDir(), FILE_PREFIX + projectId + ".json");
        if (!file.exists()) return null;
        try {
            // Any read or parse failure gives null, the same as a missing file or a snapshot
            // without id or name.
            String raw = readFile(file);
            JSONObject root = new JSONObject(raw);
            return parseProject(root);
        } catch (IOException | JSONException ignored) {
            return null;
        }
    }

    /** Lee el contenido del archivo a String en UTF-8. */
    private static String readFile(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length and filled by one read; only the bytes
            // actually read are decoded as UTF-8, and a zero-byte file gives an empty string,
            // which then fails JSON parsing.
            byte[] data = new byte[(int) file.length()];
            int read = in.read(data);
            return read <= 0 ? "" : new String(data, 0, read, StandardCharsets.UTF_8);
        }
    }

    /** Reconstruye un [CarProject] desde el JSON del snapshot. */
    private static CarProject parseProject(JSONObject root) {
        // Los metadatos pueden venir bajo `project` o directamente en la raíz.
        JSONObject meta = root.optJSONObject("project");
        if (meta == null) meta = root;
        String id = meta.optString("id", "");
        String name = meta.optString("name", "");
        // A snapshot missing id or name is rejected whole, even when its layers and features are
        // valid.
        if (id.isEmpty() || name.isEmpty()) return null;

        List<CarLayer> layers = new ArrayList<>();
        JSONArray layersArray = root.optJSONArray("layers");
        if (layersArray != null) {
            for (int i = 0; i < layersArray.length(); i++) {
                JSONObject layerObj = layersArray.optJSONObject(i);
                if (layerObj == null) continue;
                String layerId = layerObj.optString("id", "");
                // Layers without an id are skipped; a missing name becomes "" and a missing color
                // becomes null.
                if (layerId.isEmpty()) continue;
                layers.add(new CarLayer(
                        layerId,
                        layerObj.optString("name", ""),
                        layerObj.optString("color", null),
                        layerObj.optDouble("opacity", 1.0),
                        layerObj.optBoolean("visible", true),
                        layerObj.optString("geometry_type", "Point")));
            }
        }

        List<CarElement> elements = new ArrayList<>();
        JSONArray elementsArray = root.optJSONArray("elements");
        if (elementsArray != null) {
            for (int i = 0; i < elementsArray.length(); i++) {
                JSONObject elementObj = elementsArray.optJSONObject(i);
                if (elementObj == null) continue;
                String elementId = elementObj.optString("id", "");
                // Elements without an id are skipped; a missing label falls back to the id itself.
                if (elementId.isEmpty()) continue;
                elements.add(new CarElement(
                        elementId,
                        elementObj.optString("label", elementId),
                        elementObj.optString("color", null)));
            }
        }

        List<CarFeature> features = new ArrayList<>();
        JSONArray featuresArray = root.optJSONArray("features");
        if (featuresArray != null) {
            for (int i = 0; i < featuresArray.length(); i++) {
                CarFeature feature = parseFeature(featuresArray.optJSONObject(i));
                // parseFeature returns null for non-object entries and for features without an id,
                // so these are left out.
                if (feature != null) features.add(feature);
            }
        }

        double centerLon = 0;
        double centerLat = 0;
        boolean hasCenter = false;
        JSONArray centerArr = meta.optJSONArray("center");
        if (centerArr != null && centerArr.length() >= 2) {
            Object centerLonObj = centerArr.opt(0);
            Object centerLatObj = centerArr.opt(1);
            // Both entries must be JSON numbers; numeric strings such as "8.5" leave hasCenter
            // false.
            if (centerLonObj instanceof Number && centerLatObj instanceof Number) {
                centerLon = ((Number) centerLonObj).doubleValue();
                centerLat = ((Number) centerLatObj).doubleValue();
                hasCenter = true;
            }
        }

        // Color and center come from the metadata object, which may be the root itself.
        return new CarProject(id, name, meta.optString("color", null),
                meta.optInt("feature_count", features.size()),
                centerLon, centerLat, hasCenter, layers, elements, features);
    }

    /** Parsea un [CarFeature] desde su JSON; devuelve null si no tiene id válido. */
    private static CarFeature parseFeature(JSONObject feat) {
        if (feat == null) return null;
        String featId = feat.optString("id", "");
        if (featId.isEmpty()) return null;
        JSONObject geom = feat.optJSONObject("geometry");
        // A missing geometry gives an empty type and empty coordinates, but the feature is still
        // kept.
        String geomType = geom != null ? geom.optString("type", "") : "";
        Object coordsObj = geom != null ? geom.opt("coordinates") : null;
        // Coordinates that are not an array are replaced by an empty array, so the field is never
        // null.
        JSONArray coordinates = coordsObj instanceof JSONArray
                ? (JSONArray) coordsObj : new JSONArray();
        double[] point = firstCoordinate(coordinates);
        // The title defaults to the first 8 characters of the id, so "abcdef123456" gives
        // "abcdef12" and a shorter id is used whole; layer_id and element_label default to "", and
        // the other text fields default to null.
        return new CarFeature(
                featId,
                feat.optString("layer_id", ""),
                feat.optString("title", featId.substring(0, Math.min(8, featId.length()))),
                feat.optString("element", null),
                feat.optString("element_label", ""),
                feat.optString("element_color", null),
                feat.optString("severity", null),
                feat.optString("severity_label", null),
                feat.optString("status", null),
                feat.optString("status_label", null),
                feat.optString("description", null),
                feat.optString("address", null),
                feat.optString("captured_at", null),
                point != null ? point[0] : 0,
                point != null ? point[1] : 0,
                point != null,
                geomType,
                coordinates);
    }

    /** Extrae la primera coordenada [lon, lat] real de una geometría anidada. */
    private static double[] firstCoordinate(Object coordinates) {
        // The recursion ends on any non-array, including the null that opt(0) returns for an empty
        // array.
        if (!(coordinates instanceof JSONArray)) return null;
        JSONArray array = (JSONArray) coordinates;
        // Any array whose first two entries are numbers counts as the point; further entries such
        // as altitude are ignored.
        if (array.length() >= 2) {
            Object lonValue = array.opt(0);
            Object latValue = array.opt(1);
            if (lonValue instanceof Number && latValue instanceof Number) {
                return new double[]{((Number) lonValue).doubleValue(),
                        ((Number) latValue).doubleValue()};
            }
        }
        // Otherwise the search descends into the first element only: for a polygon [[[1,2],[3,4]]]
        // the outer array and the ring both hold arrays, so it recurses twice and returns [1,2].
        return firstCoordinate(array.opt(0));
    }
}
