package com.tallalin.gis.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the home-screen launcher on Robolectric's AppWidgetManager: it lists the app's widget
 * receivers from the manifest, places widgets at a size and sends the broadcasts a launcher sends.
 */
public final class Launcher {
    private final Context context;
    private final AppWidgetManager manager;
    private int nextId = 1;

    public Launcher(Context context) {
        this.context = context;
        this.manager = AppWidgetManager.getInstance(context);
        ShadowAppWidgetManager shadow = shadowOf(manager);
        shadow.setAllowedToBindAppWidgets(true);
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(context.getPackageName(), receiver.activityInfo.name);
            shadow.addInstalledProvider(info);
        }
    }

    /** Places one widget of this provider at widthDp x heightDp and lets the app draw it. */
    public int place(Class<?> provider, int widthDp, int heightDp) {
        int id = nextId++;
        ComponentName name = new ComponentName(context, provider);
        manager.bindAppWidgetIdIfAllowed(id, name, size(widthDp, heightDp));
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(name)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        return id;
    }

    public void resize(int id, int widthDp, int heightDp) {
        manager.updateAppWidgetOptions(id, size(widthDp, heightDp));
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(manager.getAppWidgetInfo(id).provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size(widthDp, heightDp)));
    }

    public void remove(int id) {
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(manager.getAppWidgetInfo(id).provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    public View view(int id) {
        return shadowOf(manager).getViewFor(id);
    }

    /** The text of a view in the widget, or null when it is hidden. */
    public String text(int id, int viewId) {
        TextView view = view(id).findViewById(viewId);
        return view == null || !visible(view) ? null : view.getText().toString();
    }

    /** Visible with all its parents (the widget's views are not attached to a window here). */
    public static boolean visible(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v.getVisibility() != View.VISIBLE) return false;
        return true;
    }

    /** Delivers a broadcast to the manifest receiver it names, as the system does. */
    public void send(Intent intent) {
        try {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getConstructor().newInstance();
            receiver.onReceive(context, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    private static Bundle size(int widthDp, int heightDp) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        return options;
    }
}
