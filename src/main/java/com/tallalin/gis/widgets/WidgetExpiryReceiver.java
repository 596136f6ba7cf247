package com.tallalin.gis.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Redraws every widget when its stored snapshot turns 24 h old, so the "old data" caption shows
 * without the app running.
 */
public class WidgetExpiryReceiver extends BroadcastReceiver {
    private static final long MAX_AGE_MS = 86400000L;

    /** One alarm for the earliest snapshot still to turn old; none when none will. */
    static void schedule(Context c) {
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        for (String raw : WidgetStore.snapshots(c)) {
            try {
                JSONObject snap = new JSONObject(raw);
                if (!snap.has("generatedAt")) continue;
                long expiry = snap.getLong("generatedAt") + MAX_AGE_MS;
                if (expiry > now) next = Math.min(next, expiry);
            } catch (Exception ignored) {}
        }
        AlarmManager alarms = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = PendingIntent.getBroadcast(c, 0, new Intent(c, WidgetExpiryReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (next == Long.MAX_VALUE) alarms.cancel(intent);
        else alarms.set(AlarmManager.RTC, next, intent);
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        WidgetProvider.refreshAll(c);
    }
}
