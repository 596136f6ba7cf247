/*
 * Writes sample synced data where the car app reads it: the project index goes as a JSON string
 * into the "CapacitorStorage" shared preferences under "car_snapshot_index", and each project goes
 * into a UTF-8 JSON file in the app files directory named after its id. sampleIndex builds an
 * index whose basemap and overlay URLs all start with one given server address. sampleProject
 * builds the matching project "p1" with its layers, element types and features. Callers write both
 * before they start the car session.
 */
package com.tallalin.gis.car;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/** Synced data written as the phone app stores it for the car. */
public final class CarData {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private CarData() {}

    /**
     * Replaces any index stored before.
     */
    public static void index(Context context, JSONObject index) {
        // commit writes synchronously, so the value is stored before a car session created
        // afterwards reads it.
        context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
            .putString("car_snapshot_index", index.toString()).commit();
    }

    /**
     * Writes one project as its own file; an existing file with the same name is overwritten.
     */
    public static void project(Context context, JSONObject project) throws Exception {
        // Takes the id from project.project.id, so "p1" gives car_project_p1.json. A missing
        // "project" or "id" throws a JSONException before any file is written.
        String id = project.getJSONObject("project").getString("id");
        Files.write(new File(context.getFilesDir(), "car_project_" + id + ".json").toPath(),
            project.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An index of two projects whose map layers come from the server at {@code mapUrl}. */
    public static JSONObject sampleIndex(String mapUrl) throws Exception {
        return new JSONObject()
            .put("generated_at", "2026-12-16T09:30:00Z")
            .put("projects", new JSONArray()
                .put(new JSONObject().put("id", "p1").put("name", "Santiago benches").put("feature_count", 4))
                .put(new JSONObject().put("id", "p2").put("name", "Lugo parks").put("features", 5)))
            .put("basemaps", new JSONArray()
                .put(new JSONObject().put("key", "osm").put("url", mapUrl + "/tiles/osm/{z}/{x}/{y}.png")
                    .put("attribution", "&copy; <a href=\"#\">OpenStreetMap</a>").put("maxZoom", 19))
                .put(new JSONObject().put("key", "pnoa").put("url", mapUrl + "/tiles/pnoa/{z}/{x}/{y}.png").put("attribution", "PNOA &copy; IGN"))
                .put(new JSONObject().put("key", "satellite").put("url", mapUrl + "/tiles/satellite/{z}/{x}/{y}.png").put("attribution", "Satellite")))
            .put("overlays", new JSONArray()
                .put(new JSONObject().put("key", "municipios").put("type", "wms").put("url", mapUrl + "/wms")
                    .put("params", new JSONObject().put("LAYERS", "municipios").put("FORMAT", "image/png").put("TRANSPARENT", "true"))
                    .put("infoParams", new JSONObject().put("LAYERS", "municipios"))
                    .put("attribution", "IGN").put("opacity", 0.8).put("scope", "spain"))
                .put(new JSONObject().put("key", "parroquias").put("type", "wms").put("url", mapUrl + "/wms")
                    .put("params", new JSONObject().put("LAYERS", "parroquias")).put("scope", "galicia")));
    }

    /**
     * Coordinates are in [lon, lat] order. The centre (-8.5446, 42.8806) is also where f1 sits,
     * and f2 lies on the same latitude further east.
     */
    public static JSONObject sampleProject() throws Exception {
        // Layer "notes" and element "lamp" have no colour, and only f1 carries element, severity
        // and status fields. Features are listed f1, f2, f4, f3 rather than in id order.
        return new JSONObject()
            .put("project", new JSONObject().put("id", "p1").put("name", "Santiago benches").put("color", "#8E24AA")
                .put("center", new JSONArray().put(-8.5446).put(42.8806)))
            .put("layers", new JSONArray()
                .put(new JSONObject().put("id", "benches").put("name", "Benches").put("color", "#1E88E5").put("geometry_type", "Point"))
                .put(new JSONObject().put("id", "paths").put("name", "Paths").put("color", "#43A047").put("geometry_type", "LineString"))
                .put(new JSONObject().put("id", "notes").put("name", "Notes").put("geometry_type", "Point")))
            .put("elements", new JSONArray()
                .put(new JSONObject().put("id", "bench").put("label", "Bench").put("color", "#FB8C00"))
                .put(new JSONObject().put("id", "lamp").put("label", "Lamp")))
            .put("features", new JSONArray()
                .put(new JSONObject().put("id", "f1").put("layer_id", "benches").put("title", "Bench by the cathedral")
                    .put("element", "bench").put("element_label", "Bench").put("element_color", "#FB8C00")
                    .put("severity_label", "Low").put("status_label", "Open").put("description", "Loose slat")
                    .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(-8.5446).put(42.8806))))
                .put(new JSONObject().put("id", "f2").put("layer_id", "benches").put("title", "Bench in the park")
                    .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(-8.5425).put(42.8806))))
                .put(new JSONObject().put("id", "f4").put("layer_id", "notes").put("title", "Note at the gate")
                    .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(-8.5446).put(42.8815))))
                .put(new JSONObject().put("id", "f3").put("layer_id", "paths").put("title", "Park path")
                    .put("geometry", new JSONObject().put("type", "LineString").put("coordinates",
                        new JSONArray().put(new JSONArray().put(-8.5460).put(42.8790)).put(new JSONArray().put(-8.5430).put(42.8790))))));
    }
}
