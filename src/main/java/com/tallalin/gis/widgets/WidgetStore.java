package com.tallalin.gis.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The widgets' own storage: the page's scope, the publication generation and one
 * "snapshot:<key>:<id>" entry per placed widget.
 */
final class WidgetStore {
    private static final String PREFS_NAME = "zelta_widgets";
    private static final String SNAPSHOT = "snapshot:";

    private WidgetStore() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Every call moves the generation on. A scope other than the stored one drops the stored
     * snapshots, so one account never sees another's data.
     */
    static synchronized long setScope(Context c, String scope) {
        SharedPreferences p = prefs(c);
        SharedPreferences.Editor e = p.edit();
        if (!scope.equals(p.getString("scope", ""))) dropSnapshots(p, e);
        long generation = p.getLong("generation", 0) + 1;
        e.putString("scope", scope).putLong("generation", generation).commit();
        return generation;
    }

    static synchronized void clear(Context c) {
        SharedPreferences p = prefs(c);
        SharedPreferences.Editor e = p.edit();
        dropSnapshots(p, e);
        e.remove("scope").putLong("generation", p.getLong("generation", 0) + 1).commit();
    }

    /**
     * Stores nothing unless the scope and generation are the current ones and every item holds a
     * key, an id and a snapshot object.
     */
    static synchronized void publish(Context c, String scope, int generation, JSArray snapshots) throws JSONException {
        SharedPreferences p = prefs(c);
        if (scope.isEmpty() || !scope.equals(p.getString("scope", "")) || generation != p.getLong("generation", 0))
            throw new IllegalStateException("stale widget publication");
        SharedPreferences.Editor e = p.edit();
        for (int i = 0; i < snapshots.length(); i++) {
            JSONObject item = snapshots.getJSONObject(i);
            e.putString(snapshotKey(item.getString("key"), item.getInt("id")), item.getJSONObject("snapshot").toString());
        }
        e.commit();
    }

    /** A stored snapshot that does not parse throws, so WidgetProvider.render drops it. */
    static JSONObject snapshot(Context c, String key, int id) {
        String raw = prefs(c).getString(snapshotKey(key, id), null);
        if (raw == null) return new JSONObject();
        try {
            return new JSONObject(raw);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void delete(Context c, String key, int id) {
        prefs(c).edit().remove(snapshotKey(key, id)).commit();
    }

    /** The launcher's size range for this widget, in dp, so the page can fit its snapshot. */
    static JSObject options(Context c, int id) {
        Bundle o = AppWidgetManager.getInstance(c).getAppWidgetOptions(id);
        return new JSObject()
            .put("minWidth", o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH))
            .put("maxWidth", o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH))
            .put("minHeight", o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT))
            .put("maxHeight", o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
    }

    /** Every stored snapshot, for the expiry alarm. */
    static List<String> snapshots(Context c) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs(c).getAll().entrySet())
            if (entry.getKey().startsWith(SNAPSHOT) && entry.getValue() instanceof String) out.add((String) entry.getValue());
        return out;
    }

    static String snapshotKey(String key, int id) {
        return SNAPSHOT + key + ":" + id;
    }

    private static void dropSnapshots(SharedPreferences p, SharedPreferences.Editor e) {
        for (String k : p.getAll().keySet())
            if (k.startsWith(SNAPSHOT)) e.remove(k);
    }
}
