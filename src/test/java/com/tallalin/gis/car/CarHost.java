package com.tallalin.gis.car;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Pair;
import android.view.Surface;

import androidx.car.app.AppManager;
import androidx.car.app.CarAppService;
import androidx.car.app.HandshakeInfo;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Template;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the car host with app-testing's fake host: it binds the app's CarAppService as the
 * manifest declares it, runs its session and reads back the templates, toasts and the map
 * surface.
 */
public final class CarHost {
    public final TestCarContext car;
    public final SessionController session;
    private BitmapSurface surface;

    public CarHost(Context context, int carApiLevel) throws Exception {
        car = TestCarContext.createCarContext(context);
        car.updateHandshakeInfo(new HandshakeInfo("com.google.android.projection.gearhead", carApiLevel));
        ResolveInfo info = context.getPackageManager().resolveService(
            new Intent(CarAppService.SERVICE_INTERFACE).setPackage(context.getPackageName()), 0);
        @SuppressWarnings("unchecked")
        Class<? extends CarAppService> type = (Class<? extends CarAppService>) Class.forName(info.serviceInfo.name);
        CarAppService service = Robolectric.buildService(type).create().get();
        session = new SessionController(service.onCreateSession(), car, new Intent());
        session.moveToState(Lifecycle.State.RESUMED);
    }

    public Screen top() {
        return car.getCarService(TestScreenManager.class).getTop();
    }

    /** Runs the top screen's lifecycle up to resumed, as the host does for the screen it shows. */
    public Screen resumeTop() {
        new ScreenController(top()).moveToState(Lifecycle.State.RESUMED);
        return top();
    }

    /** The template the top screen gives the host now. */
    public Template template() {
        car.getCarService(AppManager.class).invalidate();
        ShadowLooper.idleMainLooper();
        List<Pair<Screen, Template>> returned = car.getCarService(TestAppManager.class).getTemplatesReturned();
        return returned.get(returned.size() - 1).second;
    }

    /** Clicks an action or a row as the driver does; a screen it opens is then shown. */
    public void click(androidx.car.app.model.OnClickDelegate delegate) {
        delegate.sendClick(new OnDoneCallback() {});
        ShadowLooper.idleMainLooper();
        if (!top().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) resumeTop();
    }

    /** Flips a row's toggle as the driver does. */
    public static void toggle(androidx.car.app.model.Row row, boolean checked) {
        row.getToggle().getOnCheckedChangeDelegate().sendCheckedChange(checked, new OnDoneCallback() {});
        ShadowLooper.idleMainLooper();
    }

    /** The rows of a list template, or of the list content of a map template. */
    public static List<androidx.car.app.model.Row> rows(Template template) {
        if (template instanceof androidx.car.app.navigation.model.MapWithContentTemplate)
            template = ((androidx.car.app.navigation.model.MapWithContentTemplate) template).getContentTemplate();
        androidx.car.app.model.ItemList list = template instanceof androidx.car.app.model.PlaceListMapTemplate
            ? ((androidx.car.app.model.PlaceListMapTemplate) template).getItemList()
            : ((androidx.car.app.model.ListTemplate) template).getSingleList();
        List<androidx.car.app.model.Row> rows = new java.util.ArrayList<>();
        for (androidx.car.app.model.Item item : list.getItems()) rows.add((androidx.car.app.model.Row) item);
        return rows;
    }

    /** The first row whose title is this text. */
    public static androidx.car.app.model.Row row(Template template, String title) {
        for (androidx.car.app.model.Row row : rows(template))
            if (row.getTitle().toString().equals(title)) return row;
        throw new AssertionError("no row " + title);
    }

    public List<CharSequence> toasts() {
        return car.getCarService(TestAppManager.class).getToastsShown();
    }

    public SurfaceCallback surface() {
        return car.getCarService(TestAppManager.class).getSurfaceCallback();
    }

    /** Hands the map a width x height surface at 160 dpi. */
    public void attachSurface(int width, int height) {
        surface = new BitmapSurface(width, height);
        surface().onSurfaceAvailable(new SurfaceContainer(surface, width, height, 160));
    }

    /** Lets the map draw its next frame and returns a copy of it. */
    public Bitmap frame() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
        return surface.posted.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** A surface whose canvas draws into a bitmap, standing in for the car screen. */
    static final class BitmapSurface extends Surface {
        final Bitmap posted;
        private final Bitmap drawing;

        BitmapSurface(int width, int height) {
            posted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(drawing);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            new Canvas(posted).drawBitmap(drawing, 0, 0, null);
        }
    }

    /** A GPS fix as the location provider reports it. */
    public static void fix(Context context, double lon, double lat, float accuracy, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }
}
