/*
 * Draws a small chart into a new ARGB bitmap from a JSON plan. render checks the size, creates the
 * bitmap and canvas, then hands the plan to one drawing routine chosen by its type, and returns
 * null whenever that routine reports false. The routines share small helpers: values reads at most
 * 62 numbers, label reads one labels entry, tone turns good/warn/bad into fixed colors, paint
 * builds an antialiased Paint, and alpha swaps the alpha byte. Theme colors and the dp scale come
 * in as arguments, and nothing is kept between calls.
 */
package com.tallalin.gis.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dibuja en bitmap las gráficas de los widgets a partir de un plan JSON
 * ({@code type}: bars, line, ring, segments o month). Los colores llegan ya
 * resueltos; la excepción fija son los tonos de dato, ver
 * {@link #GOOD}/{@link #WARN}/{@link #BAD}.
 */
final class WidgetCharts {

    // Tonos de DATO: bueno/alerta/crítico. No se tematizan, para que un color
    // no se lea como otro estado.
    static final int GOOD = 0xFF1F9D63;
    static final int WARN = 0xFFD98A00;
    static final int BAD = 0xFFC8312B;

    /**
     * No instances; everything is reached through the static methods.
     */
    private WidgetCharts() { }

    /** Tono semántico por nombre (good/warn/bad); cualquier otro nombre cae a
     * {@code fallback} (el color del tema). */
    static int tone(final String tone, final int fallback) {
        // A switch on a null String throws NullPointerException, so null is turned into "", which
        // matches no case and yields the fallback.
        switch (tone == null ? "" : tone) {
            case "good": return GOOD;
            case "warn": return WARN;
            case "bad": return BAD;
            default: return fallback;
        }
    }

    /**
     * Antialiasing is on for every paint so rounded rects, arcs, circles and text get smooth
     * edges.
     */
    private static Paint paint(final int color) {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        return p;
    }

    /**
     * A missing "values" array gives an empty array, which bars, line, ring and segments all
     * reject; entries that are not numbers read as 0.
     */
    private static double[] values(final JSONObject plan) {
        final JSONArray arr = plan.optJSONArray("values");
        // Only the first 62 entries are used, so a plan with 100 values draws just 62 bars or
        // points.
        final int n = arr == null ? 0 : Math.min(arr.length(), 62);
        final double[] out = new double[n];
        for (int i = 0; i < n; i++) out[i] = arr.optDouble(i, 0);
        return out;
    }

    /**
     * The labels array is fetched again on each call; a missing array or index gives "" and draws
     * nothing visible.
     */
    private static String label(final JSONObject plan, final int i) {
        final JSONArray arr = plan.optJSONArray("labels");
        return arr == null ? "" : arr.optString(i, "");
    }

    /**
     * Renderiza el plan a un bitmap del tamaño dado. {@code dp} es el factor de
     * escala del dispositivo. Devuelve null si el plan no es válido o el tamaño
     * es demasiado pequeño.
     */
    static Bitmap render(final JSONObject plan, final int w, final int h, final float dp,
            final int accent, final int ink, final int inkDim, final int track) {
        // Sizes under 40x20 px are rejected before any bitmap is allocated.
        if (plan == null || w < 40 || h < 20) return null;
        // A missing type reads as "", falls to the default case, and the result is null.
        final String type = plan.optString("type");
        final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(bmp);
        boolean ok;
        switch (type) {
            case "bars": ok = bars(c, plan, w, h, dp, accent, inkDim, track); break;
            case "line": ok = line(c, plan, w, h, dp, accent, inkDim, track); break;
            case "ring": ok = ring(c, plan, w, h, dp, accent, ink, inkDim, track); break;
            case "segments": ok = segments(c, plan, w, h, dp, accent, inkDim); break;
            case "month": ok = month(c, plan, w, h, dp, accent, ink, inkDim); break;
            default: ok = false;
        }
        // When drawing fails the bitmap that was already allocated is dropped and null is
        // returned.
        return ok ? bmp : null;
    }

    /** Barras verticales redondeadas, resaltado de una barra y tonos
     * semánticos opcionales, meta punteada, etiquetas opcionales. */
    private static boolean bars(final Canvas c, final JSONObject p, final int w, final int h,
            final float dp, final int accent, final int inkDim, final int track) {
        final double[] vals = values(p);
        final int n = vals.length;
        if (n == 0) return false;
        // The plan's "max" can only widen the scale, since any larger value replaces it; if every
        // value is zero or negative and no max is given, max becomes 1 to avoid dividing by zero.
        double max = p.optDouble("max", 0);
        for (final double v : vals) max = Math.max(max, v);
        if (max <= 0) max = 1;

        final boolean hasLabels = p.optJSONArray("labels") != null;
        // Leaves 16dp under the axis for labels, or 3dp without them.
        final float base = h - (hasLabels ? 16 * dp : 3 * dp);
        final float top = 4 * dp;
        final float gap = Math.max(2 * dp, w * 0.012f);
        // n bars and n-1 gaps fill the width exactly: with w=300, dp=2, n=10, gap=max(4, 3.6)=4
        // and barW=(300-36)/10=26.4.
        final float barW = (w - gap * (n - 1)) / n;
        // The last bar is highlighted by default; an index outside 0..n-1 leaves every bar at the
        // dimmed alpha 110.
        final int hiIdx = p.optInt("highlight", n - 1);
        final double goal = p.optDouble("goal", -1);

        final Paint axis = paint(track);
        axis.setStrokeWidth(dp);
        c.drawLine(0, base, w, base, axis);

        final Paint lab = paint(inkDim);
        lab.setTextSize(10 * dp);
        lab.setTextAlign(Paint.Align.CENTER);
        final JSONArray tones = p.optJSONArray("tones");
        // Keeps the labels to about 8 at most: n=20 gives ceil(2.5)=3, so labels 0,3,...,18 are
        // drawn.
        final int labelEvery = Math.max(1, (int) Math.ceil(n / 8.0));

        for (int i = 0; i < n; i++) {
            final double v = vals[i];
            // Any positive value gets at least 3dp so tiny values stay visible, while zero or
            // negative values get height 0.
            final float bh = (float) Math.max(v > 0 ? 3 * dp : 0, (base - top) * (v / max));
            final float x = i * (barW + gap);
            final int col = tones != null ? tone(tones.optString(i, ""), accent) : accent;
            final Paint bp = paint(i == hiIdx ? col : alpha(col, 110));
            final RectF r = new RectF(x, base - bh, x + barW, base);
            // Caps the corner radius at half the bar width so narrow bars turn into pills rather
            // than overlapping corners.
            c.drawRoundRect(r, Math.min(barW / 2, 5 * dp), Math.min(barW / 2, 5 * dp), bp);
            if (hasLabels && i % labelEvery == 0) {
                c.drawText(label(p, i), x + barW / 2, h - 3 * dp, lab);
            }
        }
        // The goal line is drawn only when the goal lies on the scale; the default of -1 means
        // there is none.
        if (goal > 0 && goal <= max) {
            final Paint gp = paint(WARN);
            gp.setStyle(Paint.Style.STROKE);
            gp.setStrokeWidth(1.5f * dp);
            gp.setPathEffect(new DashPathEffect(new float[]{6 * dp, 4 * dp}, 0));
            // Uses the same linear mapping as the bars: value 0 sits at base and max sits at top.
            final float gy = (float) (base - (base - top) * (goal / max));
            c.drawLine(0, gy, w, gy, gp);
        }
        return true;
    }

    /** Línea suavizada con relleno en degradado, meta punteada, mínimo marcado
     * opcional, punto final y etiquetas opcionales. */
    private static boolean line(final Canvas c, final JSONObject p, final int w, final int h,
            final float dp, final int accent, final int inkDim, final int track) {
        final double[] vals = values(p);
        final int n = vals.length;
        // At least two points are needed because segW divides by n-1.
        if (n < 2) return false;
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (final double v : vals) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // The optional "min" and the goal widen the range, so the dashed goal line always falls
        // inside the plot.
        if (p.has("min")) min = Math.min(min, p.optDouble("min"));
        if (p.has("goal")) {
            min = Math.min(min, p.optDouble("goal"));
            max = Math.max(max, p.optDouble("goal"));
        }
        // A flat series would divide by zero, so the range is widened by 1 each way: all values 5
        // give 4..6, and the line sits at mid-height.
        if (max - min < 1e-9) {
            max += 1;
            min -= 1;
        }
        final boolean hasLabels = p.optJSONArray("labels") != null;
        final float pad = 6 * dp;
        final float bottom = h - (hasLabels ? 16 : 5) * dp;
        // Points span the width minus pad on each side, evenly spaced.
        final float segW = (w - pad * 2) / (n - 1);
        final Path line = new Path();
        final Path area = new Path();
        final float[] px = new float[n];
        final float[] py = new float[n];
        for (int i = 0; i < n; i++) {
            px[i] = pad + i * segW;
            // Maps min to bottom and max to pad, so higher values sit higher.
            py[i] = (float) (bottom - (bottom - pad) * ((vals[i] - min) / (max - min)));
        }
        line.moveTo(px[0], py[0]);
        // The area starts on the axis, follows the same curve as the line, then drops back to the
        // axis at the last x, so the fill sits exactly under the stroke.
        area.moveTo(px[0], bottom);
        area.lineTo(px[0], py[0]);
        for (int i = 1; i < n; i++) {
            // Both control points sit at the midpoint x, one at the previous y and one at the
            // current y; each segment leaves and reaches its points horizontally and never goes
            // beyond their y range.
            final float cx = (px[i - 1] + px[i]) / 2;
            line.cubicTo(cx, py[i - 1], cx, py[i], px[i], py[i]);
            area.cubicTo(cx, py[i - 1], cx, py[i], px[i], py[i]);
        }
        area.lineTo(px[n - 1], bottom);
        area.close();

        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Vertical gradient from the accent at alpha 90 at the top to fully transparent at the
        // bottom.
        fill.setShader(new LinearGradient(0, pad, 0, bottom,
                alpha(accent, 90), alpha(accent, 0), Shader.TileMode.CLAMP));
        // Drawing order sets the layering: fill, then axis, then goal, then stroke and dots on
        // top.
        c.drawPath(area, fill);

        final Paint axis = paint(track);
        axis.setStrokeWidth(dp);
        c.drawLine(0, bottom, w, bottom, axis);

        if (p.has("goal")) {
            final Paint gp = paint(WARN);
            gp.setStyle(Paint.Style.STROKE);
            gp.setStrokeWidth(1.5f * dp);
            // The dash length reuses pad (6dp).
            gp.setPathEffect(new DashPathEffect(new float[]{pad, 4 * dp}, 0));
            final float gy = (float) (bottom - (bottom - pad)
                    * ((p.optDouble("goal") - min) / (max - min)));
            c.drawLine(0, gy, w, gy, gp);
        }
        final Paint stroke = paint(accent);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(2.5f * dp);
        stroke.setStrokeCap(Paint.Cap.ROUND);
        c.drawPath(line, stroke);

        int lowIdx = 0;
        // The low point is found even when it is not drawn; on ties the first minimum wins because
        // the test is strict.
        for (int i = 1; i < n; i++) if (vals[i] < vals[lowIdx]) lowIdx = i;
        if (p.optBoolean("markLow", false)) {
            // The low marker is drawn before the end dot, so when the last point is the lowest the
            // accent dot covers it.
            c.drawCircle(px[lowIdx], py[lowIdx], 4.5f * dp, paint(WARN));
        }
        c.drawCircle(px[n - 1], py[n - 1], 4.5f * dp, paint(accent));

        if (hasLabels) {
            final Paint lab = paint(inkDim);
            lab.setTextSize(10 * dp);
            // Keeps the labels to about 6: n=10 gives a step of 2, so labels 0,2,4,6,8 are drawn
            // and the last point may have none. The first label is left-aligned at x=0 so it is
            // not cut off at the edge.
            final int labelEvery = Math.max(1, (int) Math.ceil(n / 6.0));
            for (int i = 0; i < n; i += labelEvery) {
                lab.setTextAlign(i == 0 ? Paint.Align.LEFT : Paint.Align.CENTER);
                c.drawText(label(p, i), i == 0 ? 0 : px[i], h - 3 * dp, lab);
            }
        }
        return true;
    }

    /** Anillo de progreso (acotado a 0..1) coloreado por tono, con etiqueta
     * central y caption opcional. */
    private static boolean ring(final Canvas c, final JSONObject p, final int w, final int h,
            final float dp, final int accent, final int ink, final int inkDim, final int track) {
        final double[] vals = values(p);
        if (vals.length == 0) return false;
        final double rawMax = p.optDouble("max", 100);
        // A zero or negative max falls back to 100.
        final double max = !(rawMax <= 0) ? rawMax : 100;
        // The fraction is clamped to 0..1: value 150 with max 100 gives 1, and -5 gives 0.
        final float frac = (float) Math.max(0, Math.min(1, vals[0] / max));
        final int color = tone(p.optString("tone"), accent);
        final float size = Math.min(w, h);
        // Keeps an 8dp margin, then sets the stroke to at least 8dp or 13% of inner. The radius
        // takes off half the stroke so the stroke stays inside: w=200, h=120, dp=2 gives inner
        // 104, stroke 16, radius 44.
        final float inner = size - 8 * dp;
        final float stroke = Math.max(8 * dp, inner * 0.13f);
        final float cx = w / 2f, cy = h / 2f;
        final float radius = inner / 2f - stroke / 2f;
        final RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        final Paint trackP = paint(track);
        trackP.setStyle(Paint.Style.STROKE);
        trackP.setStrokeWidth(stroke);
        // The full-circle track is drawn first, then the progress arc goes clockwise over it.
        c.drawArc(oval, 0, 360, false, trackP);
        final Paint arcP = paint(color);
        arcP.setStyle(Paint.Style.STROKE);
        arcP.setStrokeWidth(stroke);
        arcP.setStrokeCap(Paint.Cap.ROUND);
        // Starts at -90 degrees (12 o'clock); with zero progress only the track is shown.
        if (frac > 0) c.drawArc(oval, -90, 360f * frac, false, arcP);

        // The default text is the rounded percentage: frac 0.456 gives "46%".
        final String num = p.optString("label", Math.round(frac * 100) + "%");
        final Paint numP = paint(ink);
        numP.setTextAlign(Paint.Align.CENTER);
        numP.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        numP.setTextSize(Math.min(inner * 0.26f, 26 * dp));
        // Moving the baseline down 0.34 text heights roughly centers the number vertically.
        c.drawText(num, cx, cy + numP.getTextSize() * 0.34f, numP);

        final String caption = p.optString("caption", "");
        // The caption is drawn only when the ring is wider than 90dp, 15dp under the number's
        // baseline.
        if (!caption.isEmpty() && inner > 90 * dp) {
            final Paint cap = paint(inkDim);
            cap.setTextAlign(Paint.Align.CENTER);
            cap.setTextSize(10 * dp);
            c.drawText(caption, cx, cy + numP.getTextSize() * 0.34f + 15 * dp, cap);
        }
        return true;
    }

    /** Barra segmentada proporcional con tonos semánticos por segmento y
     * leyenda (punto de color + etiqueta + valor) bajo ella cuando cabe. */
    private static boolean segments(final Canvas c, final JSONObject p, final int w, final int h,
            final float dp, final int accent, final int inkDim) {
        final double[] vals = values(p);
        final int n = vals.length;
        double total = 0;
        for (final double v : vals) total += v;
        // An empty array or a total of zero or less leaves nothing to split, so the plan is
        // rejected.
        if (n == 0 || total <= 0) return false;
        final JSONArray tones = p.optJSONArray("tones");
        final boolean hasLabels = p.optJSONArray("labels") != null;
        // A legend needs labels and at least 200dp of width; it lifts the bar 9dp to make room
        // underneath.
        final boolean legend = hasLabels && w >= 200 * dp;
        final float barH = Math.min(14 * dp, h * 0.35f);
        final float gap = 2 * dp;
        // The top is never less than the gap, even on short bitmaps.
        final float top = Math.max(gap, (h - barH) / 2f - (legend ? 9 * dp : 0));

        float x = 0;
        for (int i = 0; i < n; i++) {
            // Entries of zero or less are skipped and take no gap.
            if (vals[i] <= 0) continue;
            // Each positive value gets its share of the width left after n-1 gaps: w=300, dp=2,
            // values 1,1,2 give 292 px split into 73, 73 and 146.
            final float segW = (float) ((w - gap * (n - 1)) * (vals[i] / total));
            final RectF r = new RectF(x, top, x + segW, top + barH);
            c.drawRoundRect(r, 5 * dp, 5 * dp,
                    paint(tone(tones == null ? "" : tones.optString(i, ""), accent)));
            x += segW + gap;
        }
        if (!legend) return true;
        final Paint lp = paint(inkDim);
        lp.setTextSize(10 * dp);
        x = 0;
        final float ly = top + barH + 16 * dp;
        for (int i = 0; i < n; i++) {
            // The legend lists every entry, zero ones included, and the value is cut to a whole
            // number by the long cast.
            final String text = label(p, i) + " " + (long) vals[i];
            c.drawCircle(x + 4 * dp, ly - 3.5f * dp, 4 * dp,
                    paint(tone(tones == null ? "" : tones.optString(i, ""), accent)));
            c.drawText(text, x + 12 * dp, ly, lp);
            x += 12 * dp + lp.measureText(text) + 10 * dp;
            // Stops once the running x passes the width, so later entries get no legend.
            if (x > w) break;
        }
        return true;
    }

    /** Calendario de un mes: {@code year}/{@code month} (mes visible),
     * {@code today} (día a resaltar; -1/0 = ninguno) y {@code marks} (días
     * marcados con un punto). {@code weekdays} opcional reemplaza las iniciales
     * de la cabecera; sin él, L M X J V S D. Semana lunes-primero. Año o mes
     * inválido → no dibuja.
     *
     * <p>Con altura menor de 100dp y un día de hoy, se pinta solo la semana de
     * hoy; si no, el mes completo.
     */
    private static boolean month(final Canvas c, final JSONObject p, final int w, final int h,
            final float dp, final int accent, final int ink, final int inkDim) {
        final int year = p.optInt("year", 0);
        final int month = p.optInt("month", 0);
        // Rejects any year before 2000 and any month outside 1..12.
        if (year < 2000 || month < 1 || month > 12) return false;
        final Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        // clear() drops the current time fields so set() gives midnight on day 1 of the requested
        // month.
        cal.clear();
        cal.set(year, month - 1, 1);
        final int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK: DOM=1..SAB=7; offset de la columna del día 1 (L..D).
        final int offset = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Rounds up to whole weeks: a 31-day month that starts on Sunday gives (6+31+6)/7=6 rows.
        final int rows = (offset + daysInMonth + 6) / 7;
        final int today = p.optInt("today", -1);
        final JSONArray marksArr = p.optJSONArray("marks");
        // Indexed by day number; marks outside 1..31 are ignored, and those past daysInMonth are
        // never read.
        final boolean[] marked = new boolean[32];
        if (marksArr != null) {
            for (int i = 0; i < marksArr.length(); i++) {
                final int d = marksArr.optInt(i);
                if (d > 0 && d < 32) marked[d] = true;
            }
        }

        // Compact mode: short widgets that have a today show only that day's week row.
        if (h < 100 * dp && today > 0) {
            // If today is past the end of the month, every cell in this row falls outside it and
            // only the headers are drawn.
            final int row = (offset + today - 1) / 7;
            final Paint lab = paint(inkDim); // cabecera L M X... del mini-calendario
            lab.setTextSize(Math.min(11 * dp, h * 0.22f));
            lab.setTextAlign(Paint.Align.CENTER);
            final Paint num = paint(ink);
            final float cellW = w / 7f;
            num.setTextSize(Math.min(14 * dp, Math.min(h * 0.30f, cellW * 0.40f)));
            num.setTextAlign(Paint.Align.CENTER);
            final JSONArray wd = p.optJSONArray("weekdays");
            final String[] wdDef = {"L", "M", "X", "J", "V", "S", "D"};
            for (int col = 0; col < 7; col++) {
                // Turns the column back into a date: with offset 6 and row 0, column 6 is day 1.
                final int date = row * 7 + col - offset + 1;
                final float x = col * cellW + cellW / 2;
                c.drawText(wd != null ? wd.optString(col, wdDef[col]) : wdDef[col],
                        x, h * 0.28f, lab);
                if (date < 1 || date > daysInMonth) continue; // celda fuera del mes
                final float y = h * 0.68f;
                // Today gets an accent circle with a white number; in compact mode its mark dot is
                // left out.
                if (date == today) {
                    c.drawCircle(x, y - num.getTextSize() * 0.30f,
                            Math.min(cellW * 0.42f, h * 0.27f), paint(accent));
                    num.setColor(Color.WHITE);
                } else {
                    num.setColor(ink);
                }
                c.drawText(String.valueOf(date), x, y, num);
                if (marked[date] && date != today) {
                    c.drawCircle(x, y + 5 * dp, 2.2f * dp, paint(accent));
                }
            }
            return true;
        }

        final float cellW = w / 7f;
        // Adds one row for the weekday header, and caps the cell height at 30dp.
        final float cellH = Math.min(h / (rows + 1f), 30 * dp);

        final Paint lab = paint(inkDim);
        lab.setTextSize(Math.min(11 * dp, cellH * 0.45f));
        lab.setTextAlign(Paint.Align.CENTER);
        final JSONArray wd = p.optJSONArray("weekdays");
        final String[] wdDef = {"L", "M", "X", "J", "V", "S", "D"};
        for (int col = 0; col < 7; col++) {
            c.drawText(wd != null ? wd.optString(col, wdDef[col]) : wdDef[col],
                    col * cellW + cellW / 2, cellH * 0.7f, lab);
        }
        final Paint num = paint(ink);
        num.setTextSize(Math.min(13 * dp, cellH * 0.5f));
        num.setTextAlign(Paint.Align.CENTER);
        for (int date = 1; date <= daysInMonth; date++) {
            final int cell = offset + date - 1;
            final float x = (cell % 7) * cellW + cellW / 2;
            // Adds 1 to the row so dates start below the header row.
            final float y = (cell / 7 + 1) * cellH + cellH / 2;
            if (date == today) {
                c.drawCircle(x, y, Math.min(cellW, cellH) * 0.45f, paint(accent));
                num.setColor(Color.WHITE);
            } else {
                num.setColor(ink);
            }
            c.drawText(String.valueOf(date), x, y + num.getTextSize() * 0.35f, num);
            if (marked[date]) {
                // The dot is white on today so it shows against the accent circle.
                c.drawCircle(x, y + Math.min(cellW, cellH) * 0.38f, 2.2f * dp,
                        paint(date == today ? Color.WHITE : accent));
            }
        }
        return true;
    }

    /**
     * Swaps the top byte for a, which should be 0..255: alpha(0xFF1F9D63, 110) gives 0x6E1F9D63.
     */
    private static int alpha(final int color, final int a) {
        return (color & 0x00FFFFFF) | (a << 24);
    }
}
