/*
 * Builds a read-only Android Auto message screen for one tapped map feature. onGetTemplate joins
 * each non-empty field into a newline-separated "label: value" body through appendLine, and falls
 * back to a "no details" text when nothing is filled. It can add two actions. One pops this screen
 * and then runs the caller's callback; it appears only if the feature has a point and a callback
 * was given. The other starts a navigation intent; it appears only when hasNavigationPoint accepts
 * the coordinates. Launch failures end in a toast instead of an exception.
 */
package com.tallalin.gis.car;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.HostException;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;

import com.tallalin.gis.R;

import java.util.Locale;

/**
 * Ficha de lectura de un elemento (feature) tocado en el mapa del coche. Muestra sus datos
 * relevantes (elemento, gravedad, estado, coordenadas, capturado en, etc.) y, si el feature tiene
 * posición, permite abrirlo en el mapa del coche y navegar hasta él.
 *
 * Es una pantalla de solo lectura (no edita nada).
 */
public class ZeltaGisCarFeatureScreen extends Screen {

    private final CarProjectStore.CarFeature feature;
    /**
     * Callback run after this screen is popped. It is null when built with the two-argument
     * constructor, and then the show-on-map action is not offered.
     */
    private final Runnable onShowOnMap;

    public ZeltaGisCarFeatureScreen(CarContext carContext, CarProjectStore.CarFeature feature) {
        this(carContext, feature, null);
    }

    public ZeltaGisCarFeatureScreen(CarContext carContext, CarProjectStore.CarFeature feature, Runnable onShowOnMap) {
        super(carContext);
        this.feature = feature;
        this.onShowOnMap = onShowOnMap;
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        StringBuilder body = new StringBuilder();
        // The element label goes first with no prefix, so every later appendLine call starts on a
        // new line.
        if (feature.elementLabel != null && !feature.elementLabel.isEmpty()) {
            body.append(feature.elementLabel);
        }
        if (feature.severityLabel != null && !feature.severityLabel.isEmpty()) {
            appendLine(body, CarStrings.get(getCarContext(), R.string.car_severity), feature.severityLabel);
        }
        if (feature.statusLabel != null && !feature.statusLabel.isEmpty()) {
            appendLine(body, CarStrings.get(getCarContext(), R.string.car_status), feature.statusLabel);
        }
        if (feature.hasPoint) {
            // Locale.US keeps a dot as decimal separator on any device locale; lat 42.8782, lon
            // -8.5448 renders as "42.87820, -8.54480".
            appendLine(body, CarStrings.get(getCarContext(), R.string.car_coordinates),
                    String.format(Locale.US, "%.5f, %.5f", feature.lat, feature.lon));
        }
        if (feature.capturedAt != null && !feature.capturedAt.isEmpty()) {
            appendLine(body, CarStrings.get(getCarContext(), R.string.car_captured_at), feature.capturedAt);
        }
        if (feature.description != null && !feature.description.isEmpty()) {
            appendLine(body, CarStrings.get(getCarContext(), R.string.car_description), feature.description);
        }
        if (feature.address != null && !feature.address.isEmpty()) {
            appendLine(body, CarStrings.get(getCarContext(), R.string.car_address), feature.address);
        }
        // Only reached when every field was null or empty, so the template never gets an empty
        // message.
        if (body.length() == 0) body.append(CarStrings.get(getCarContext(), R.string.car_no_feature_details));

        MessageTemplate.Builder builder = new MessageTemplate.Builder(body.toString())
                .setTitle(feature.title)
                .setHeaderAction(Action.BACK);
        if (feature.hasPoint && onShowOnMap != null) {
            builder.addAction(new Action.Builder()
                    .setTitle(CarStrings.get(getCarContext(), R.string.car_show_on_map))
                    .setOnClickListener(() -> {
                        // Popping first means the callback runs with the previous screen already
                        // back on top of the stack.
                        getScreenManager().pop();
                        onShowOnMap.run();
                    })
                    .build());
        }
        if (hasNavigationPoint()) {
            builder.addAction(new Action.Builder()
                    .setTitle(CarStrings.get(getCarContext(), R.string.car_navigate_here))
                    .setOnClickListener(this::navigateHere)
                    .build());
        }
        return builder.build();
    }

    /**
     * hasPoint alone is not enough: NaN, infinite or out-of-range values such as lat 95 would
     * produce an unusable geo URI, so the navigate action is hidden for them.
     */
    private boolean hasNavigationPoint() {
        return feature.hasPoint
                && Double.isFinite(feature.lat)
                && Double.isFinite(feature.lon)
                && Math.abs(feature.lat) <= 90.0
                && Math.abs(feature.lon) <= 180.0;
    }

    private void navigateHere() {
        // Seven decimals with Locale.US, so lat 42.8782, lon -8.5448 becomes
        // "geo:42.8782000,-8.5448000" regardless of device language.
        Intent intent = new Intent(CarContext.ACTION_NAVIGATE,
                Uri.parse(String.format(Locale.US, "geo:%.7f,%.7f", feature.lat, feature.lon)));
        try {
            getCarContext().startCarApp(intent);
        } catch (HostException | SecurityException | ActivityNotFoundException ignored) {
            CarToast.makeText(getCarContext(), CarStrings.get(getCarContext(), R.string.car_navigation_unavailable),
                    CarToast.LENGTH_LONG).show();
        }
    }

    private static void appendLine(StringBuilder sb, String label, String value) {
        // The separator goes only between entries, so the body never starts or ends with a blank
        // line.
        if (sb.length() > 0) sb.append('\n');
        sb.append(label).append(": ").append(value);
    }
}
