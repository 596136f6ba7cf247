/*
 * Draws the app's home-screen widgets as RemoteViews from JSON snapshots kept by WidgetStore,
 * picking a layout from the widget's size in dp and from what the snapshot contains. Each receiver
 * is tied to a "widget_key" in its manifest metadata. System callbacks and refreshAll all go
 * through update, which on Android 12+ renders one view tree per reported size and otherwise uses
 * the minimum width and height options. render wraps drawFrom so that a snapshot that fails to
 * draw is removed and the widget is drawn again without it. drawFrom spends the height budget
 * top-down on header, metrics, chart, items, image and action chips, then binds views; taps open
 * WidgetLaunchActivity through PendingIntents whose request codes come from the widget id and a
 * slot.
 */
package com.tallalin.gis.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import com.tallalin.gis.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Heights in dp before font scaling: ROW is a full-size item row and TILE a metric tile in the
     * non-compact layout.
     */
    private static final int ROW = 44, TILE = 62;
    /**
     * Process-wide overrides, volatile so a value written on one thread is seen by a render on
     * another; when labAccent is null the colour resource R.color.widget_primary is used, and when
     * labIcon is null appIcon draws the real application icon.
     */
    static volatile Integer labAccent;
    static volatile android.graphics.Bitmap labIcon;
    static volatile String labLabel;

    /**
     * Returns the "widget_key" string from the receiver's metadata, or "" when there is no
     * metadata bundle, no such entry, or the lookup throws (for example for an unknown component);
     * callers treat "" as a receiver that is not one of these widgets.
     */
    public static String key(Context c, ComponentName name) {
        try {
            Bundle b = c.getPackageManager().getReceiverInfo(name, PackageManager.GET_META_DATA).metaData;
            return b == null ? "" : b.getString("widget_key", "");
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * Redraws every placed instance of every receiver in this package that has a non-empty key,
     * then asks WidgetExpiryReceiver to schedule itself once the redraw loop is done.
     */
    static void refreshAll(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        for (AppWidgetProviderInfo info : mgr.getInstalledProviders()) {
            // getInstalledProviders lists providers from every installed app, so the package check
            // comes before the metadata lookup.
            if (info.provider.getPackageName().equals(c.getPackageName()) && !key(c, info.provider).isEmpty()) {
                int[] ids = mgr.getAppWidgetIds(info.provider);
                for (int id : ids)
                    update(c, mgr, id);
            }
        }
        WidgetExpiryReceiver.schedule(c);
    }

    /**
     * Each id is drawn on its own, with its own size and snapshot.
     */
    @Override
    public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        for (int id : ids)
            update(c, mgr, id);
    }

    /**
     * A resize changes the size options, so the widget is drawn again to pick a layout for the new
     * size.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context c, AppWidgetManager mgr, int id, Bundle options) {
        update(c, mgr, id);
    }

    /**
     * The key comes from this receiver class, not from the AppWidgetManager, because the ids
     * passed here may no longer be bound; the stored data of each deleted id is dropped.
     */
    @Override
    public void onDeleted(Context c, int[] ids) {
        String k = key(c, new ComponentName(c, getClass()));
        for (int id : ids)
            WidgetStore.delete(c, k, id);
    }

    /**
     * Returns without drawing when the id is no longer bound. On Android 12+ with a size list,
     * every reported size gets its own RemoteViews and the launcher chooses between them; the
     * LinkedHashMap keeps the reported order, so with more than eight sizes the first eight win.
     * Otherwise one view is drawn from the minimum width and height options, with 250 x 150 dp
     * used when those options are absent.
     */
    static void update(Context c, AppWidgetManager mgr, int id) {
        AppWidgetProviderInfo info = mgr.getAppWidgetInfo(id);
        if (info == null)
            return;
        String k = key(c, info.provider);
        Bundle o = mgr.getAppWidgetOptions(id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ArrayList<SizeF> sizes = o.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
            if (sizes != null && !sizes.isEmpty()) {
                Map<SizeF, RemoteViews> views = new LinkedHashMap<>();
                for (SizeF s : sizes) {
                    // Cap the number of size-specific layouts at eight.
                    if (views.size() >= 8)
                        break;
                    views.put(s, render(c, k, id, s.getWidth(), s.getHeight()));
                }
                // The map constructor of RemoteViews exists only from API 31, which the SDK check
                // above guarantees.
                mgr.updateAppWidget(id, new RemoteViews(views));
                return;
            }
        }
        mgr.updateAppWidget(id, render(c, k, id, o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250),
                o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 150)));
    }

    /**
     * Cuts s to at most max characters, counting the ellipsis: max 5 turns "abcdefg" into "abcd…",
     * while strings of max characters or fewer come back unchanged.
     */
    private static String clipped(String s, int max) {
        return s.length() > max ? s.substring(0, max - 1) + "…" : s;
    }

    /**
     * The data URI carries the widget id and the encoded url so that intents for different targets
     * are not equal under Intent.filterEquals, which ignores extras; Uri.encode also keeps slashes
     * in the url from adding path segments. The "scope" extra is copied from WidgetStore
     * preferences when the intent is built.
     */
    static Intent launch(Context c, String url, String key, int id) {
        return new Intent(c, WidgetLaunchActivity.class)
                .setData(Uri.parse("widget://" + c.getPackageName() + "/" + id + "/" + Uri.encode(url)))
                .putExtra("url", url).putExtra("key", key).putExtra("id", id)
                .putExtra("scope", WidgetStore.prefs(c).getString("scope", ""));
    }

    /**
     * Request code is id * 32 + slot, e.g. id 7 with slot 21 gives 245; the slots used here are 0
     * for the root, 1 to 8 for item rows, 20 to 23 for action chips and 31 for the list template,
     * so codes of neighbouring ids stay apart. FLAG_UPDATE_CURRENT replaces the extras of an
     * existing matching PendingIntent.
     */
    private static PendingIntent click(Context c, String url, String key, int id, int slot) {
        return PendingIntent.getActivity(c, id * 32 + slot, launch(c, url, key, id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns labIcon when it is set; otherwise draws the application icon into a square bitmap 40
     * dp wide, or returns null if the icon cannot be loaded or drawn.
     */
    private static android.graphics.Bitmap appIcon(Context c) {
        if (labIcon != null)
            return labIcon;
        try {
            android.graphics.drawable.Drawable d = c.getPackageManager().getApplicationIcon(c.getPackageName());
            // Converts 40 dp to pixels, e.g. density 2.75 gives 110 px.
            int size = (int) (c.getResources().getDisplayMetrics().density * 40);
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
            d.setBounds(0, 0, size, size);
            d.draw(canvas);
            return bmp;
        }
        catch (Exception e) {
            return null;
        }
    }

    // Corrupt cached data must not blank the whole widget: on failure the
    // stored snapshot is dropped and the widget is drawn again without it.
    static RemoteViews render(Context c, String key, int id, float width, float height) {
        try {
            return draw(c, key, id, width, height);
        }
        catch (Throwable t) {
            // The exception is logged with the widget key before the recovery attempt.
            android.util.Log.e("ZeltaWidgets", "render " + key, t);
            try {
                // apply() writes the removal asynchronously; the redraw below does not depend on
                // it because it no longer asks for this id.
                WidgetStore.prefs(c).edit().remove(WidgetStore.snapshotKey(key, id)).apply();
                // Redrawing with id -1 reads the snapshot stored under -1 instead of the one just
                // removed, skips the list layout that needs id >= 0, and gives the taps id -1.
                return draw(c, key, -1, width, height);
            }
            catch (Throwable inner) {
                // Last resort when even the fallback drawing throws: the plain layout with no text
                // or clicks bound.
                return new RemoteViews(c.getPackageName(), R.layout.zw_widget);
            }
        }
    }

    // Scrollable variant: the rows go into a RemoteViews collection below the
    // title and status line.
    private static RemoteViews drawList(Context c, String key, int id, JSONObject snap, float width,
                                        float height, boolean dark, int accent, int textColor, int muted) {
        // Used only for placed widgets on Android 12+; it sets background, title and status the
        // same way as drawFrom, and the rows come from a RemoteCollectionItems adapter instead of
        // child views.
        RemoteViews root = new RemoteViews(c.getPackageName(), R.layout.zw_widget_list);
        root.setInt(R.id.zw_root, "setBackgroundResource", dark ? R.drawable.zw_background_dark : R.drawable.zw_background);
        root.setOnClickPendingIntent(R.id.zw_root, click(c, "", key, id, 0));
        // The default title is a string resource named "widget_" plus the key with dashes turned
        // into underscores, e.g. key "a-b" looks up widget_a_b; getIdentifier gives 0 when there
        // is none, and then the open-app string is used. A "title" in the snapshot overrides both.
        int titleId = c.getResources().getIdentifier("widget_" + key.replace('-', '_'), "string", c.getPackageName());
        String title = snap.optString("title", c.getString(titleId != 0 ? titleId : R.string.widget_open_app));
        root.setTextViewText(R.id.zw_title, clipped(title, 100));
        root.setTextColor(R.id.zw_title, textColor);
        // The title text is 14 sp below 200 dp of width and 17 sp otherwise.
        root.setTextViewTextSize(R.id.zw_title, TypedValue.COMPLEX_UNIT_SP, width < 200 ? 14 : 17);
        // A missing generatedAt counts as just generated, and Math.max clamps future timestamps to
        // age 0; 86400000 ms is 24 hours. The pending check comes second, so a pending snapshot
        // shows the pending text even when it is old.
        long age = Math.max(0, System.currentTimeMillis() - snap.optLong("generatedAt", System.currentTimeMillis()));
        String caption = snap.optString("caption", "");
        if (age >= 86400000L)
            caption = c.getString(R.string.widget_old_data);
        if (snap.optBoolean("pending"))
            caption = c.getString(R.string.widget_pending);
        String subtitle = snap.optString("subtitle", "");
        // Any caption is put in front of the subtitle, joined by " · ", because this layout has no
        // separate caption view.
        if (!caption.isEmpty())
            subtitle = subtitle.isEmpty() ? caption : caption + " · " + subtitle;
        root.setViewVisibility(R.id.zw_subtitle, subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        root.setTextViewText(R.id.zw_subtitle, clipped(subtitle, 140));
        root.setTextColor(R.id.zw_subtitle, muted);
        JSONArray items = snap.optJSONArray("items");
        int count = items == null ? 0 : items.length();
        root.setViewVisibility(R.id.zw_list, count == 0 ? View.GONE : View.VISIBLE);
        root.setViewVisibility(R.id.zw_empty, count == 0 ? View.VISIBLE : View.GONE);
        if (count == 0) {
            // With no rows, the empty view shows the caption if there is one, else the snapshot's
            // "empty" text, else the prepare string.
            String empty = caption.isEmpty() ? snap.optString("empty", c.getString(R.string.widget_prepare)) : caption;
            root.setTextViewText(R.id.zw_empty, clipped(empty, 200));
        }
        root.setTextColor(R.id.zw_empty, muted);
        // No more than 60 rows go into the collection.
        int shownItems = Math.min(count, 60);
        boolean anyTone = false;
        // First pass over the rows that will be shown: when any of them has a tone, untoned rows
        // keep an invisible dot so that all titles line up.
        for (int i = 0; i < shownItems; ++i) {
            JSONObject check = items.optJSONObject(i);
            if (check != null && !check.optString("tone").isEmpty())
                anyTone = true;
        }
        RemoteViews.RemoteCollectionItems.Builder builder = new RemoteViews.RemoteCollectionItems.Builder();
        for (int i = 0; i < shownItems; ++i) {
            JSONObject item = items.optJSONObject(i);
            // A null entry is skipped, but the remaining rows keep their array index as item id.
            if (item == null)
                continue;
            RemoteViews row = new RemoteViews(c.getPackageName(), R.layout.zw_list_row);
            String tone = item.optString("tone");
            int toneColor = WidgetCharts.tone(tone, accent);
            row.setViewVisibility(R.id.zw_row_dot, tone.isEmpty() ? (anyTone ? View.INVISIBLE : View.GONE) : View.VISIBLE);
            row.setTextColor(R.id.zw_row_dot, toneColor);
            row.setTextViewText(R.id.zw_row_title, clipped(item.optString("title"), 100));
            row.setTextColor(R.id.zw_row_title, textColor);
            String itemSub = item.optString("subtitle");
            String itemValue = item.optString("value");
            row.setTextViewText(R.id.zw_row_subtitle, clipped(itemSub, 100));
            row.setViewVisibility(R.id.zw_row_subtitle, itemSub.isEmpty() ? View.GONE : View.VISIBLE);
            row.setTextColor(R.id.zw_row_subtitle, muted);
            row.setTextViewText(R.id.zw_row_value, clipped(itemValue, 45));
            row.setViewVisibility(R.id.zw_row_value, itemValue.isEmpty() ? View.GONE : View.VISIBLE);
            row.setTextColor(R.id.zw_row_value, toneColor);
            // The fill-in intent carries only the row's url; the system merges it into the
            // template intent set on the list below.
            row.setOnClickFillInIntent(R.id.zw_list_row, new Intent().putExtra("url", item.optString("url")));
            builder.addItem(i, row);
        }
        root.setRemoteAdapter(R.id.zw_list, builder.build());
        // One template serves every row, so its data path is the fixed "/list" and its request
        // code uses slot 31.
        Intent launch = new Intent(c, WidgetLaunchActivity.class)
                .setData(Uri.parse("widget://" + c.getPackageName() + "/" + id + "/list"))
                .putExtra("key", key).putExtra("id", id).putExtra("scope", WidgetStore.prefs(c).getString("scope", ""));
        // FLAG_MUTABLE is needed because fill-in intents must be able to add their url extra to
        // this PendingIntent.
        root.setPendingIntentTemplate(R.id.zw_list, PendingIntent.getActivity(c, id * 32 + 31, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        return root;
    }

    // Estimates the sp size that lets `text` fill an `avail` dp wide box,
    // taking the average glyph width as ~0.56 × font size, clamped to [11, max].
    static float fitSp(String text, float avail, float max) {
        // E.g. "Open" (4 characters) in 100 dp with max 15 gives 100 / 2.24 ≈ 44.6, capped to 15;
        // a 20-character label in 80 dp gives 80 / 11.2 ≈ 7.1, raised to the floor of 11.
        return Math.max(11f, Math.min(max, avail / (Math.max(3, text.length()) * 0.56f)));
    }

    /**
     * Reads the stored snapshot for this key and id and lays it out.
     */
    private static RemoteViews draw(Context c, String key, int id, float width, float height) {
        return drawFrom(c, key, id, WidgetStore.snapshot(c, key, id), width, height);
    }

    // Preview entry point: renders an arbitrary snapshot through the same
    // adaptive layout the system widget uses.
    static RemoteViews renderSample(Context c, String key, JSONObject snap, float width, float height) {
        // Id -1 keeps the preview on the static layout and gives its taps id -1.
        return renderSample(c, key, snap, width, height, -1);
    }

    // `appWidgetId` is the real id only for a placed widget; previews pass -1.
    static RemoteViews renderSample(Context c, String key, JSONObject snap, float width, float height,
                                    int appWidgetId) {
        return drawFrom(c, key, appWidgetId, snap, width, height);
    }

    /**
     * Width and height are in dp. The method first derives colours and boolean modes from size and
     * content, then spends bodyHeight on title, subtitle, value, caption, metrics, chart and rows
     * in that order, each piece shown only if it still fits, and finally binds every view, hiding
     * those not chosen.
     */
    private static RemoteViews drawFrom(Context c, String key, int id, JSONObject snap,
                                        float width, float height) {

        // An empty snapshot means there is nothing to show yet: it gets the prepare subtitle and
        // always shows the action strip.
        boolean empty = snap.length() == 0;
        boolean masked = snap.optBoolean("masked");
        // A "theme" of "dark" or "light" forces that theme; any other value follows the system
        // night mode.
        boolean dark = "dark".equals(snap.optString("theme")) || (!"light".equals(snap.optString("theme")) && (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);

        float density = c.getResources().getDisplayMetrics().density;
        int accent = labAccent != null ? labAccent : c.getColor(R.color.widget_primary);
        // An accent with luminance under 0.2 would be hard to see on the dark background, so a
        // fixed lighter colour takes its place.
        if (dark && Color.luminance(accent) < .2f)
            accent = Color.rgb(184, 168, 255);
        int primary = dark ? Color.rgb(243, 240, 232) : Color.rgb(22, 20, 28);
        int secondary = dark ? Color.rgb(194, 186, 206) : Color.rgb(98, 92, 105);
        int grid = dark ? Color.rgb(80, 73, 88) : Color.rgb(220, 213, 227);

        // Scrollable snapshots of placed widgets (id >= 0) on Android 12+ use
        // the collection list layout; previews fall through to the static one.
        if (snap.optBoolean("scroll") && id >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return drawList(c, key, id, snap, width, height, dark, accent, primary, secondary);
        // Every view in the static layout is bound below, either shown with content or set to
        // GONE.
        RemoteViews root = new RemoteViews(c.getPackageName(), R.layout.zw_widget);
        root.setInt(R.id.zw_root, "setBackgroundResource", dark ? R.drawable.zw_background_dark : R.drawable.zw_background);
        root.setOnClickPendingIntent(R.id.zw_root, click(c, "", key, id, 0));

        JSONArray metrics = snap.optJSONArray("metrics");
        JSONObject chart = snap.optJSONObject("chart");
        JSONArray items = snap.optJSONArray("items");
        JSONArray actions = snap.optJSONArray("actions");
        // A payload without actions still gets a single open-app action.
        if (actions == null || actions.length() == 0) {
            actions = new JSONArray();
            JSONObject fallback = new JSONObject();
            try {
                // put declares JSONException, hence the try; on failure the fallback list just
                // stays empty.
                fallback.put("label", c.getString(R.string.widget_open_app)).put("url", "");
                actions.put(fallback);
            }
            catch (Exception ignored) {}
        }
        // The same title lookup as in drawList.
        int titleId = c.getResources().getIdentifier("widget_" + key.replace('-', '_'), "string", c.getPackageName());
        String title = snap.optString("title", c.getString(titleId != 0 ? titleId : R.string.widget_open_app));
        String subtitle = snap.optString("subtitle", empty ? c.getString(R.string.widget_prepare) : "");
        // Masked snapshots show a fixed placeholder instead of the value.
        String value = masked ? "••••••" : snap.optString("value", "");

        // The same age and caption rules as in drawList: stale after 24 hours, and pending wins
        // over stale.
        long age = Math.max(0, System.currentTimeMillis() - snap.optLong("generatedAt", System.currentTimeMillis()));
        String caption = snap.optString("caption", "");
        if (age >= 86400000L)
            caption = c.getString(R.string.widget_old_data);
        if (snap.optBoolean("pending"))
            caption = c.getString(R.string.widget_pending);
        // The image is used only when the snapshot is not masked and the string is shorter than
        // 700,000 characters; longer strings are ignored.
        boolean hasImage = !masked && snap.optString("image").length() > 0 && snap.optString("image").length() < 700_000;
        boolean hasItems = items != null && items.length() > 0;
        boolean hasChart = chart != null;
        // Nothing to show besides the actions.
        boolean bare = !empty && !hasItems && !hasChart && metrics == null && value.isEmpty() && !hasImage && caption.isEmpty();
        // An actions-only snapshot with a single action is laid out tight whatever its height.
        boolean singleAction = bare && actions.length() == 1;
        // Tight below 105 dp of height, stacked below 200 dp of width; e.g. 110 x 180 dp is
        // stacked but not tight.
        boolean tight = height < 105 || singleAction;
        boolean stacked = width < 200;
        // Compact is for a dense status card, never for an actions-only widget.
        boolean compact = (tight || stacked) && !bare;
        // Short mode applies to compact widgets and to any non-bare widget under 175 dp tall; it
        // uses 32 dp rows and the zw_row_s layout in place of 44 dp rows.
        boolean shortMode = (compact || height < 175) && !bare;
        if (tight)
            root.setViewPadding(R.id.zw_root, (int) (10 * density), (int) (7 * density), (int) (10 * density), (int) (7 * density));
        boolean hasMetrics = metrics != null && metrics.length() > 0;

        // Font scales below 1 are treated as 1, so larger text grows the height budgets but
        // smaller text never shrinks them.
        float fontScale = Math.max(1f, c.getResources().getConfiguration().fontScale);
        // Takes off the vertical padding, 7 dp per side when tight and 10 dp otherwise; e.g.
        // height 180 gives 160.
        float available = height - (tight ? 7 * 2 : 10 * 2);
        boolean monthChart = hasChart && "month".equals(chart.optString("type"));
        // Since every snapshot ends up with at least one action, this means a bare widget with two
        // or more actions, not tight and at least 125 dp tall, whose chips fill the body.
        boolean largeAction = bare && !singleAction && !tight && height >= 125;
        boolean verticalActions = largeAction && width < 200;
        // A content widget gets a bottom strip only with two or more actions and enough room: 250
        // dp of height after padding when it has rows, 170 otherwise.
        boolean horizontalStrip = !bare && actions.length() >= 2 && !tight && available >= (hasItems ? 250 : 170);
        // Bare and empty widgets also use the strip unless the large chips are already shown.
        boolean actionStrip = !largeAction && (bare || empty || horizontalStrip);
        // Normally 44 dp; when tight it is height - 14 clamped to 34..46, e.g. height 90 gives 76,
        // which is cut to 46, and height 40 gives 26, which is raised to 34.
        int actionBand = (int) Math.max(34, Math.min(46, tight ? height - 14 : 44));
        // With a strip, the body loses the band plus a 6 dp gap, e.g. 160 - 44 - 6 = 110; a bare
        // tight widget has no body at all.
        float bodyHeight = actionStrip ? (bare && tight ? 0 : available - actionBand - 6) : available;

        // Guesses the title's line count at 7.8 dp per character over the width less 26 (at least
        // 60), capped at 2; e.g. 20 characters at width 150 give 156 / 124 ≈ 1.26, rounded up to
        // 2.
        int lines = stacked && !tight ? Math.min(2, (int) Math.ceil(title.length() * 7.8 / Math.max(60, width - 26))) : 1;
        // Title height: 19 dp when tight, 19 per line when stacked, 22 for other compact widgets,
        // 26 otherwise, all times the font scale.
        float titleHeight = (compact ? tight ? 19 : stacked ? Math.max(1, lines) * 19 : 22 : 26) * fontScale;
        float subtitleHeight = (compact ? 16 : 20) * fontScale;
        float valueHeight = (compact ? 30 : 46) * fontScale;
        float captionLineHeight = (compact ? 15 : 18) * fontScale;
        float metricsHeight = (compact ? 30 : TILE) * fontScale;
        float rowHeight = (shortMode ? 32 : ROW) * fontScale;
        float headerHeight = 0, captionHeight = 0, chartHeight = 0, itemHeight = 0;
        int captionLines = 1, dataRows = 0;
        boolean showTitle = false, showSubtitle = false, showValue = false, showCaption = false, showImage = false, showMetrics = false, sideChart = false;

        // A bare tight widget has bodyHeight 0 and only shows the strip, so the budget is skipped
        // and every flag stays false.
        if (!(bare && tight)) {
            // A tight month chart at least 56 dp tall replaces the header: the title is hidden and
            // the chart takes the full height.
            boolean heroHeader = tight && monthChart && height >= 56;
            if (bodyHeight >= titleHeight && !heroHeader) {
                showTitle = true;
                headerHeight += titleHeight;
            }
            // A subtitle must leave 40 dp free when metrics, a chart or rows follow, and is left
            // out for month charts in bodies under 260 dp.
            if (!subtitle.isEmpty() && !(monthChart && bodyHeight < 260) && bodyHeight - headerHeight >= subtitleHeight + (hasMetrics || hasChart || hasItems ? 40 : 0)) {
                showSubtitle = true;
                headerHeight += subtitleHeight;
            }
            // The big value is shown only when there are no metrics and no rows to show.
            if (!value.isEmpty() && !hasMetrics && !hasItems && bodyHeight - headerHeight >= valueHeight) {
                showValue = true;
                headerHeight += valueHeight;
            }
            // A caption that is the only content below the header may take several lines;
            // otherwise it needs 90 dp free and gets one line. It is never shown next to a chart.
            boolean embeddedCaption = !caption.isEmpty() && !hasChart && !hasItems && !hasMetrics;
            if (!caption.isEmpty() && !hasChart && bodyHeight - headerHeight >= (embeddedCaption ? 16 : 90)) {
                showCaption = true;
                // Lines are the free height less 6, divided by 21 dp per line, kept between 1 and
                // 9; e.g. body 150, header 45 and scale 1 give 99 / 21 ≈ 4.7, so 4 lines take 84
                // dp.
                captionLines = embeddedCaption ? (int) Math.max(1, Math.min(9, Math.floor((bodyHeight - headerHeight - 6) / (21 * fontScale)))) : 1;
                captionHeight = embeddedCaption ? captionLines * 21 * fontScale : captionLineHeight;
                headerHeight += captionHeight;
            }

            float remaining = bodyHeight - headerHeight;
            // Compact metrics are one text view: 63 dp times scale plus 6 for the three-line
            // stacked form, 28 dp times scale otherwise; full tiles need TILE times scale plus 6.
            float metricsDesired = compact ? stacked && !tight ? 63 * fontScale + 6 : fontScale * 28 : metricsHeight + 6;
            // When the chart still fits below the header and any metrics (46 dp for month charts,
            // 54 for others), it goes there instead of beside the header.
            boolean fitsNested = hasChart && remaining - (hasMetrics ? metricsHeight + 6 : 0) >= (monthChart ? 46 : 54);
            // A side chart sits next to the header, so it needs at least 200 dp of width, no rows,
            // no month chart, and is not used when a tight widget also has metrics.
            sideChart = hasChart && !(tight && hasMetrics) && !(width < 200) && !hasItems && !monthChart && !fitsNested && bodyHeight >= (compact ? 40 : 80);
            if (sideChart) {
                if (compact && tight) {
                    chartHeight = bodyHeight;
                } else {
                    // Matches the header height but is at least 72 dp, and at most 130 dp and
                    // whatever metrics leave; e.g. header 48 in a 150 dp body without metrics
                    // gives 72.
                    chartHeight = Math.min(Math.max(headerHeight, 72), Math.min(130, bodyHeight - (hasMetrics ? metricsHeight + 6 : 0)));
                }
                if (chartHeight >= (compact ? 40 : 60)) {
                    // The header and the side chart share the same rows, so only the taller of the
                    // two uses up height.
                    remaining = bodyHeight - Math.max(headerHeight, chartHeight);
                } else {
                    sideChart = false;
                    chartHeight = 0;
                }
            }

            if (hasMetrics && remaining >= metricsDesired) {
                showMetrics = true;
                remaining -= metricsDesired;
            }
            if (heroHeader) {
                // The hero chart spans the whole height less the 7 dp tight padding on each side,
                // and nothing else is laid out.
                chartHeight = height - 14;
                remaining = 0;
                sideChart = false;
            } else if (hasChart && !sideChart) {
                // With rows, the chart must leave room for two rows before its own minimum counts.
                float desired = monthChart ? 46 : hasMetrics ? 56 : 46;
                float chartSpace = hasItems ? remaining - rowHeight * 2 : remaining;
                if (chartSpace >= desired) {
                    // Month charts take 260 dp with at least 110 dp free, else 56; charts above
                    // rows take half the space up to 120; any other chart asks for 300 and is then
                    // cut to all the space left. E.g. 130 dp free for a month chart: 260, cut to
                    // 130, then set to 56 by the next check.
                    chartHeight = monthChart ? chartSpace >= 110 ? 260 : 56 : hasItems ? Math.min(120, 0.5f * chartSpace) : 300;
                    chartHeight = Math.min(chartHeight, chartSpace);
                    if (monthChart && chartSpace >= 110 && chartSpace < 150)
                        chartHeight = 56;
                    remaining -= chartHeight + 6;
                }
            }
            // An image needs 230 dp of height and is never shown together with rows.
            if (hasImage && height >= 230) {
                showImage = !hasItems;
            }
            if (hasItems) {
                // Whole rows that fit after a 4 dp margin, 0 to 8 of them; spare height is spread
                // over the rows, up to 60 dp each. E.g. 150 dp left with 44 dp rows gives 3 rows
                // of about 48.7 dp.
                dataRows = (int) Math.max(0, Math.min(8, Math.floor((remaining - 4) / rowHeight)));
                if (dataRows > 0)
                    itemHeight = Math.min(60, Math.max(rowHeight, (remaining - 4) / dataRows));
                remaining -= dataRows * rowHeight;
            }
            // A line chart still without space is given leftover height of at least 56 dp after
            // the rows, up to 100 dp; month charts are not drawn this late.
            if (hasChart && chartHeight == 0 && !sideChart && remaining >= 56) {
                if (!monthChart)
                    chartHeight = Math.min(100, remaining - 6);
            }
        }

        root.setViewVisibility(R.id.zw_body, bare && tight ? View.GONE : View.VISIBLE);
        // The header container is hidden in all cases; title, subtitle and value are separate
        // views that are shown one by one.
        root.setViewVisibility(R.id.zw_header, View.GONE);
        root.setViewVisibility(R.id.zw_title, showTitle ? View.VISIBLE : View.GONE);
        root.setTextViewTextSize(R.id.zw_title, TypedValue.COMPLEX_UNIT_SP, tight ? 13 : stacked ? 14 : 17);
        // Narrow widgets let the title wrap to a second line.
        if (stacked && !tight)
            root.setInt(R.id.zw_title, "setMaxLines", 2);
        root.setTextViewText(R.id.zw_title, clipped(title, 100));
        root.setTextColor(R.id.zw_title, primary);
        root.setViewVisibility(R.id.zw_subtitle, showSubtitle ? View.VISIBLE : View.GONE);
        root.setTextViewText(R.id.zw_subtitle, clipped(subtitle, 140));
        root.setTextColor(R.id.zw_subtitle, secondary);
        root.setViewVisibility(R.id.zw_value, showValue ? View.VISIBLE : View.GONE);
        root.setTextViewText(R.id.zw_value, clipped(value, 80));
        root.setTextColor(R.id.zw_value, WidgetCharts.tone(snap.optString("tone"), primary));
        // The value size aims at 24 or 30 sp and shrinks to fit the width, taking each character
        // as 0.64 of the size, never under 14 sp; beside a side chart only 60% of the width is
        // available. E.g. width 300 and "1,234.56" give 272 / 5.12 ≈ 53, capped to 30.
        float desiredValue = compact ? 24 : width >= 250 ? 30 : 24;
        float availableValue = sideChart ? (width - 24) * .6f : width - 28;
        root.setTextViewTextSize(R.id.zw_value, TypedValue.COMPLEX_UNIT_SP, Math.max(14, Math.min(desiredValue, (availableValue / (Math.max(3, value.length()) * 0.64f)))));
        root.setViewVisibility(R.id.zw_caption, showCaption ? View.VISIBLE : View.GONE);
        root.setTextViewText(R.id.zw_caption, clipped(caption, 400));
        root.setTextColor(R.id.zw_caption, primary);
        root.setInt(R.id.zw_caption, "setMaxLines", captionLines);
        root.setTextViewTextSize(R.id.zw_caption, TypedValue.COMPLEX_UNIT_SP, captionLines > 1 ? 13 : 12);
        // The bar needs a "progress" key, a shown value, no chart, no mask and a body of at least
        // 90 dp; its value is clamped to 0..100.
        boolean progress = snap.has("progress") && !masked && !hasChart && bodyHeight >= 90 && showValue;
        root.setViewVisibility(R.id.zw_progress, progress ? View.VISIBLE : View.GONE);
        root.setProgressBar(R.id.zw_progress, 100, Math.max(0, Math.min(100, snap.optInt("progress", 0))), false);

        // The container is emptied first, so the tiles added below are its only children.
        root.removeAllViews(R.id.zw_metrics);
        root.setViewVisibility(R.id.zw_metrics, showMetrics && !compact ? View.VISIBLE : View.GONE);
        root.setViewVisibility(R.id.zw_metrics_text, showMetrics && compact ? View.VISIBLE : View.GONE);
        if (showMetrics && compact)
            root.setInt(R.id.zw_metrics_text, "setMaxLines", stacked && !tight ? 3 : 1);
        // Compact metrics become one styled string: up to 3 entries when stacked and 4 otherwise,
        // each a bold value at 1.25 times size in its tone colour and a muted label, joined by new
        // lines in the stacked three-line form and by three spaces otherwise.
        if (showMetrics && compact) {
            android.text.SpannableStringBuilder compactMetrics = new android.text.SpannableStringBuilder();
            int maxMetrics = stacked ? 3 : 4;
            for (int i = 0; i < Math.min(maxMetrics, metrics.length()); ++i) {
                JSONObject metric = metrics.optJSONObject(i);
                if (metric == null)
                    continue;
                if (compactMetrics.length() > 0)
                    compactMetrics.append(stacked && !tight ? "\n" : "   ");
                int start = compactMetrics.length();
                compactMetrics.append(clipped(metric.optString("value"), 12));
                int metricColor = WidgetCharts.tone(metric.optString("tone"), primary);
                compactMetrics.setSpan(new android.text.style.ForegroundColorSpan(metricColor), start, compactMetrics.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                compactMetrics.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), start, compactMetrics.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                compactMetrics.setSpan(new android.text.style.RelativeSizeSpan(1.25f), start, compactMetrics.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int labelStart = compactMetrics.length();
                compactMetrics.append(" ").append(clipped(metric.optString("label"), 20));
                compactMetrics.setSpan(new android.text.style.ForegroundColorSpan(secondary), labelStart, compactMetrics.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            root.setTextViewText(R.id.zw_metrics_text, compactMetrics);
        }
        // Every tile shares one label size: the smallest that fits each label in its tile at 0.52
        // of the size per character, kept between 8 and 11 sp. E.g. width 300 with 3 tiles gives
        // 88 dp per tile, and "Balance" gives 64 / 3.64 ≈ 17.6, capped at 11.
        float metricLabel = 11;
        if (showMetrics && !compact) {
            int shown = Math.min(width < 200 ? 2 : 3, metrics.length());
            float tile = (width - 24 - 12) / Math.max(1, shown);
            for (int i = 0; i < shown; ++i) {
                JSONObject check = metrics.optJSONObject(i);
                if (check != null)
                    metricLabel = Math.min(metricLabel, Math.max(8, (tile - 24) / (Math.max(3, check.optString("label").length()) * 0.52f)));
            }
        }
        if (showMetrics && !compact)
            for (int i = 0; i < Math.min(width < 200 ? 2 : 3, metrics.length()); ++i) {
                JSONObject metric = metrics.optJSONObject(i);
                if (metric == null)
                    continue;
                RemoteViews tile = new RemoteViews(c.getPackageName(), R.layout.zw_metric);
                tile.setInt(R.id.zw_metric, "setBackgroundResource", dark ? R.drawable.zw_tile_dark : R.drawable.zw_tile);
                tile.setTextViewText(R.id.zw_metric_value, clipped(metric.optString("value"), 12));
                float tileSlot = (width - 24 - 12) / Math.max(1, Math.min(width < 200 ? 2 : 3, metrics.length()));
                // The value size is set per tile: between 10 and 19 sp, from the tile width less
                // 22 at 0.62 of the size per character.
                tile.setTextViewTextSize(R.id.zw_metric_value, TypedValue.COMPLEX_UNIT_SP, Math.max(10, Math.min(19, (tileSlot - 22) / (Math.max(2, metric.optString("value").length()) * .62f))));
                tile.setTextViewTextSize(R.id.zw_metric_label, TypedValue.COMPLEX_UNIT_SP, metricLabel);
                tile.setTextColor(R.id.zw_metric_value, WidgetCharts.tone(metric.optString("tone"), primary));
                tile.setTextViewText(R.id.zw_metric_label, clipped(metric.optString("label"), 30));
                tile.setTextColor(R.id.zw_metric_label, secondary);
                root.addView(R.id.zw_metrics, tile);
            }

        // The chart gets the full width less padding; a side chart gets 40% of that after a 12 dp
        // gap. The size is turned into pixels, with the width capped at 900 px.
        float requestedChart = width - 24;
        if (sideChart)
            requestedChart = (requestedChart - 12) * .4f;
        android.graphics.Bitmap chartImage = chartHeight > 0 ? WidgetCharts.render(chart, (int) Math.min(900, requestedChart * density), (int) (chartHeight * density), density, accent, primary, secondary, grid) : null;
        // Either the full-width or the side chart view is shown, and neither when no bitmap came
        // back.
        root.setViewVisibility(R.id.zw_chart, chartImage != null && !sideChart ? View.VISIBLE : View.GONE);
        root.setViewVisibility(R.id.zw_chart_side, chartImage != null && sideChart ? View.VISIBLE : View.GONE);
        if (chartImage != null)
            root.setImageViewBitmap(sideChart ? R.id.zw_chart_side : R.id.zw_chart, chartImage);

        // The tone check covers every row here, not only those that fit.
        boolean anyTone = false;
        for (int i = 0; hasItems && i < items.length(); ++i) {
            JSONObject check = items.optJSONObject(i);
            if (check != null && !check.optString("tone").isEmpty())
                anyTone = true;
        }
        root.removeAllViews(R.id.zw_items);
        root.setViewVisibility(R.id.zw_items, dataRows > 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < Math.min(dataRows, hasItems ? items.length() : 0); ++i) {
            JSONObject item = items.optJSONObject(i);
            if (item == null)
                continue;
            // Short mode uses the compact row layout.
            RemoteViews row = new RemoteViews(c.getPackageName(), shortMode ? R.layout.zw_row_s : R.layout.zw_row);
            String tone = item.optString("tone");
            // When any row has a tone, untoned rows keep an invisible dot so
            // the titles stay aligned.
            row.setViewVisibility(R.id.zw_row_dot, tone.isEmpty() ? (anyTone ? View.INVISIBLE : View.GONE) : View.VISIBLE);
            row.setTextColor(R.id.zw_row_dot, WidgetCharts.tone(tone, accent));
            row.setTextViewText(R.id.zw_row_title, clipped(item.optString("title"), 100));
            row.setTextColor(R.id.zw_row_title, primary);
            String itemValue = item.optString("value");
            String itemSubtitle = item.optString("subtitle");
            // Narrow full-size rows move the value into the subtitle line and hide the value
            // column.
            boolean singleLine = stacked && !compact && !itemValue.isEmpty();
            row.setTextViewText(R.id.zw_row_subtitle, clipped(singleLine ? itemValue : itemSubtitle, 100));
            // Only the tones "good", "bad" and "warn" colour the row text; any other tone uses the
            // default colour.
            row.setTextColor(R.id.zw_row_subtitle, singleLine ? WidgetCharts.tone(tone.equals("good") || tone.equals("bad") || tone.equals("warn") ? tone : "", secondary) : secondary);
            // In short mode the subtitle shows only at 320 dp of width or more.
            boolean subtitleVisible = shortMode ? width >= 320 && !itemSubtitle.isEmpty() : !(singleLine ? itemValue : itemSubtitle).isEmpty();
            row.setViewVisibility(R.id.zw_row_subtitle, subtitleVisible ? View.VISIBLE : View.GONE);
            // Compact rows with no value show their subtitle in the value slot.
            boolean useSubtitleAsValue = compact && itemValue.isEmpty() && !itemSubtitle.isEmpty();
            row.setViewVisibility(R.id.zw_row_value, itemValue.isEmpty() && !useSubtitleAsValue || singleLine ? View.GONE : View.VISIBLE);
            row.setTextViewText(R.id.zw_row_value, clipped(useSubtitleAsValue ? itemSubtitle : itemValue, 45));
            row.setTextColor(R.id.zw_row_value, WidgetCharts.tone(tone.equals("good") || tone.equals("bad") || tone.equals("warn") ? tone : "", primary));
            boolean interactive = !item.optString("url").isEmpty();
            row.setViewVisibility(R.id.zw_row_chevron, View.GONE);
            row.setTextColor(R.id.zw_row_chevron, secondary);
            // Row slots are 1 to 8 because dataRows is at most 8.
            row.setOnClickPendingIntent(R.id.zw_row, click(c, item.optString("url"), key, id, i + 1));
            // Setting a view's height from RemoteViews needs API 31; older systems keep the row's
            // layout height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && itemHeight > 0)
                row.setViewLayoutHeight(R.id.zw_row, itemHeight, TypedValue.COMPLEX_UNIT_DIP);
            root.addView(R.id.zw_items, row);
        }

        boolean bodyImage = false;
        if (showImage)
            try {
                String data = snap.optString("image");
                // Only PNG and JPEG data URLs are decoded; the base64 text starts after the first
                // comma.
                if (data.startsWith("data:image/png;base64,") || data.startsWith("data:image/jpeg;base64,")) {
                    byte[] raw = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // The first pass reads only the image size, so images larger than 10000 px on
                    // a side are rejected before any pixels are decoded.
                    BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
                    if (bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth <= 10000 && bounds.outHeight <= 10000) {
                        BitmapFactory.Options sampled = new BitmapFactory.Options();
                        // Downscales by a whole factor toward about 320 x 200 px, e.g. 1280 x 800
                        // gives max(4, 4) = 4.
                        sampled.inSampleSize = Math.max(1, Math.max(bounds.outWidth / 320, bounds.outHeight / 200));
                        android.graphics.Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length, sampled);
                        if (bitmap != null) {
                            root.setImageViewBitmap(R.id.zw_image, bitmap);
                            bodyImage = true;
                        }
                    }
                }
            }
            catch (Exception ignored) {}
        root.setViewVisibility(R.id.zw_image, bodyImage ? View.VISIBLE : View.GONE);

        root.setViewVisibility(R.id.zw_filler, View.GONE);
        // Tight content is centred vertically, larger layouts start at the top.
        root.setInt(R.id.zw_body, "setGravity", tight ? Gravity.CENTER_VERTICAL : Gravity.TOP);

        root.removeAllViews(R.id.zw_big);
        root.removeAllViews(R.id.zw_big_v);
        if (largeAction && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The body for large chips is the height after padding less 34 dp, at least 60; the
            // row of chips is at most 118 dp tall, and the column gives each of up to 3 chips 58
            // dp.
            float bodyAvailable = Math.max(60, available - 34);
            root.setViewLayoutHeight(R.id.zw_big, Math.min(118, bodyAvailable), TypedValue.COMPLEX_UNIT_DIP);
            root.setViewLayoutHeight(R.id.zw_big_v, Math.min(bodyAvailable, Math.min(3, actions.length()) * 58f), TypedValue.COMPLEX_UNIT_DIP);
        }
        root.setViewVisibility(R.id.zw_big, largeAction && !verticalActions ? View.VISIBLE : View.GONE);
        root.setViewVisibility(R.id.zw_big_v, verticalActions ? View.VISIBLE : View.GONE);
        // Large chips: a column holds 3 chips at 200 dp of height or more, else 2; a row holds 3
        // at 250 dp of width or more, else 2.
        int bodyActionCount = Math.min(verticalActions ? height >= 200 ? 3 : 2 : width >= 250 ? 3 : 2, actions.length());
        float actionFont = 15;
        for (int i = 0; i < bodyActionCount; ++i) {
            JSONObject action = actions.optJSONObject(i);
            if (action != null)
                actionFont = Math.min(actionFont, fitSp(action.optString("label"), verticalActions ? width - 40 : (width - 24) / bodyActionCount - 28, 15));
        }
        if (largeAction)
            for (int i = 0; i < bodyActionCount; ++i) {
                JSONObject action = actions.optJSONObject(i);
                if (action == null)
                    continue;
                RemoteViews chip = new RemoteViews(c.getPackageName(), verticalActions ? R.layout.zw_action_v : R.layout.zw_action);
                chip.setTextViewText(R.id.zw_action, clipped(action.optString("label", c.getString(R.string.widget_open_app)), 45));
                chip.setTextViewTextSize(R.id.zw_action, TypedValue.COMPLEX_UNIT_SP, actionFont);
                // The first chip gets the primary style with white text; the rest use the
                // secondary style of the current theme.
                chip.setInt(R.id.zw_action, "setBackgroundResource", i == 0 ? R.drawable.zw_action_primary : dark ? R.drawable.zw_action_secondary_dark : R.drawable.zw_action_secondary);
                chip.setTextColor(R.id.zw_action, i == 0 ? Color.WHITE : dark ? Color.rgb(243, 240, 232) : Color.rgb(22, 20, 28));
                // Action slots are 20 and up, after the row slots.
                chip.setOnClickPendingIntent(R.id.zw_action, click(c, action.optString("url"), key, id, 20 + i));
                root.addView(verticalActions ? R.id.zw_big_v : R.id.zw_big, chip);
            }

        root.removeAllViews(R.id.zw_actions);
        root.setViewVisibility(R.id.zw_actions, actionStrip ? View.VISIBLE : View.GONE);
        if (actionStrip && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            root.setViewLayoutHeight(R.id.zw_actions, actionBand, TypedValue.COMPLEX_UNIT_DIP);
        // Strip chips by width: 4 from 330 dp, 3 from 250, 2 from 170, else 1; e.g. width 260
        // gives 3 chips, each with (260 - 20) / 3 - 26 = 54 dp for its label.
        int count = Math.min(width >= 330 ? 4 : width >= 250 ? 3 : width >= 170 ? 2 : 1, actions.length());
        float equalFont = 14;
        for (int i = 0; i < count; ++i) {
            JSONObject action = actions.optJSONObject(i);
            if (action != null)
                equalFont = Math.min(equalFont, fitSp(action.optString("label"), (width - 20) / count - 26, 14));
        }
        for (int i = 0; i < count; ++i) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null)
                continue;
            RemoteViews chip = new RemoteViews(c.getPackageName(), R.layout.zw_action);
            // All labels take the smallest size that fits one in its equal share of the row width.
            chip.setTextViewTextSize(R.id.zw_action, TypedValue.COMPLEX_UNIT_SP, equalFont);
            chip.setTextViewText(R.id.zw_action, clipped(action.optString("label", c.getString(R.string.widget_open_app)), 45));
            chip.setInt(R.id.zw_action, "setBackgroundResource", i == 0 ? R.drawable.zw_action_primary : dark ? R.drawable.zw_action_secondary_dark : R.drawable.zw_action_secondary);
            chip.setTextColor(R.id.zw_action, i == 0 ? Color.WHITE : dark ? Color.rgb(243, 240, 232) : Color.rgb(22, 20, 28));
            chip.setOnClickPendingIntent(R.id.zw_action, click(c, action.optString("url"), key, id, 20 + i));
            root.addView(R.id.zw_actions, chip);
        }
        return root;
    }
}
