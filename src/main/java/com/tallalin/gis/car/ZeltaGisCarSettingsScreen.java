/*
 * Lists the car's driving-safe settings from a Settings snapshot loaded in the constructor. Each
 * change builds a new Settings that copies every field except the one being changed. It then goes
 * through persist, which swaps the field, writes the store and invalidates the screen so
 * onGetTemplate redraws from the new values. Overlay rows get a toggle only when the overlay's
 * region matches the project centre or the last known location. Default-element and
 * layer-visibility rows appear only when a project was passed. Theme and default element are
 * picked on ZeltaGisCarChoiceScreen, which receives parallel value and label arrays plus a
 * callback that persists the chosen value.
 */
package com.tallalin.gis.car;

import android.Manifest;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.model.Toggle;

import com.tallalin.gis.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pestaña "Ajustes" del lector Android Auto: opciones seguras mientras se conduce
 * (conmutador de satélite, tema, superposiciones, seguimiento) que se guardan con
 * CarSettingsStore. Si se abre con un proyecto activo, incluye además sus opciones
 * (elemento por defecto y visibilidad de las capas).
 */
public class ZeltaGisCarSettingsScreen extends Screen {

    /**
     * Parallel arrays: THEME_KEYS[i] is the stored value and THEME_LABELS[i] its label, so both
     * must keep the same length and order.
     */
    private static final String[] THEME_KEYS = {"auto", "day", "night"};
    private static final int[] THEME_LABELS = {R.string.car_theme_auto, R.string.car_theme_day, R.string.car_theme_night};

    private final CarProjectStore.CarProject project; // null si se abre desde el índice
    private final List<CarBasemapStore.Basemap> overlays;
    /**
     * Replaced on every persist; the listeners read this field when they fire, so each change
     * builds on the latest saved values.
     */
    private CarSettingsStore.Settings settings;

    public ZeltaGisCarSettingsScreen(@NonNull CarContext carContext, @Nullable CarProjectStore.CarProject project) {
        super(carContext);
        this.project = project;
        this.overlays = CarBasemapStore.readOverlays(carContext);
        this.settings = CarSettingsStore.read(carContext);
    }

    private String[] labels(int[] ids) {
        String[] out = new String[ids.length];
        for (int i = 0; i < ids.length; i++) out[i] = CarStrings.get(getCarContext(), ids[i]);
        return out;
    }

    /**
     * A stored theme not in THEME_KEYS is shown as its raw string.
     */
    private String themeLabel(String theme) {
        for (int i = 0; i < THEME_KEYS.length; i++) {
            if (THEME_KEYS[i].equals(theme)) return CarStrings.get(getCarContext(), THEME_LABELS[i]);
        }
        return theme;
    }

    /**
     * Keys without a known label are shown as the raw key.
     */
    private String overlayLabel(String key) {
        switch (key) {
            case "comunidades":
                return CarStrings.get(getCarContext(), R.string.car_overlay_comunidades);
            case "municipios":
                return CarStrings.get(getCarContext(), R.string.car_overlay_municipios);
            case "parroquias":
                return CarStrings.get(getCarContext(), R.string.car_overlay_parroquias);
            case "catastro":
                return CarStrings.get(getCarContext(), R.string.car_overlay_catastro);
            default:
                return key;
        }
    }

    /**
     * The project centre is tried first; the last known location decides only when there is no
     * project, no centre or a centre outside Spain. A null location gives false.
     */
    private boolean inSpain() {
        if (project != null && project.hasCenter
                && CarGeography.isInSpain(project.centerLon, project.centerLat)) {
            return true;
        }
        Location l = CarLocationProvider.lastKnown(getCarContext());
        return l != null && CarGeography.isInSpain(l.getLongitude(), l.getLatitude());
    }

    private boolean inGalicia() {
        if (project != null && project.hasCenter
                && CarGeography.isInGalicia(project.centerLon, project.centerLat)) {
            return true;
        }
        Location l = CarLocationProvider.lastKnown(getCarContext());
        return l != null && CarGeography.isInGalicia(l.getLongitude(), l.getLatitude());
    }

    /**
     * Null means no default element. Otherwise the stored id is matched against the project's
     * elements. Without a project or a match, the raw id is shown.
     */
    private String defaultElementLabel() {
        if (settings.defaultElement == null) {
            return CarStrings.get(getCarContext(), R.string.car_element_none);
        }
        if (project != null) {
            for (CarProjectStore.CarElement e : project.elements) {
                if (e.id.equals(settings.defaultElement)) return e.label;
            }
        }
        return settings.defaultElement;
    }

    /**
     * The field is updated before writing and invalidating, so the redraw and later listener calls
     * see the new settings.
     */
    private void persist(CarSettingsStore.Settings next) {
        settings = next;
        CarSettingsStore.write(getCarContext(), next);
        invalidate();
    }

    private Row toggleRow(int titleId, boolean checked, Toggle.OnCheckedChangeListener listener) {
        return toggleRowText(CarStrings.get(getCarContext(), titleId), checked, listener);
    }

    private Row toggleRowText(CharSequence title, boolean checked, Toggle.OnCheckedChangeListener listener) {
        Toggle toggle = new Toggle.Builder(listener).setChecked(checked).build();
        return new Row.Builder().setTitle(title).setToggle(toggle).build();
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        // Row order: satellite, theme, overlays, follow and parked mode, location permission,
        // project options, then data rows.
        ItemList.Builder list = new ItemList.Builder();

        // 1) Satélite.
        list.addItem(toggleRow(R.string.car_satellite, settings.isSatellite(),
                on -> persist(new CarSettingsStore.Settings(on ? CarSettingsStore.BASE_SATELLITE : CarSettingsStore.BASE_STANDARD, settings.overlays,
                        settings.theme, settings.defaultElement, settings.hiddenLayerIds, settings.follow, settings.parkedOnly))));

        // 2) Tema (se elige en una pantalla de opciones).
        list.addItem(new Row.Builder()
                .setTitle(CarStrings.get(getCarContext(), R.string.car_theme))
                .addText(themeLabel(settings.theme))
                .setOnClickListener(() -> getScreenManager().push(new ZeltaGisCarChoiceScreen(
                        getCarContext(), CarStrings.get(getCarContext(), R.string.car_theme), THEME_KEYS, labels(THEME_LABELS),
                        settings.theme,
                        value -> persist(new CarSettingsStore.Settings(settings.base, settings.overlays, value,
                                settings.defaultElement, settings.hiddenLayerIds, settings.follow, settings.parkedOnly)))))
                .build());

        // 3) Superposiciones: fuera de su ámbito geográfico se muestran sin conmutador.
        boolean inSpain = inSpain();
        // Both region checks run once per render and are shared by every overlay row.
        boolean inGalicia = inGalicia();
        for (CarBasemapStore.Basemap basemap : overlays) {
            // Out-of-region overlays get a text-only row. Scope "galicia" shows the Galicia-only
            // text, and any other scope shows the Spain-only text.
            if (!ZeltaGisCarMapScreen.overlayAvailable(basemap, inSpain, inGalicia)) {
                list.addItem(new Row.Builder()
                        .setTitle(overlayLabel(basemap.key))
                        .addText(CarStrings.get(getCarContext(), "galicia".equals(basemap.scope)
                                ? R.string.car_overlay_galicia_only : R.string.car_overlay_spain_only))
                        .build());
                continue;
            }
            // Turning an overlay on or off rewrites only the overlay list through withOverlay.
            list.addItem(toggleRowText(overlayLabel(basemap.key), settings.hasOverlay(basemap.key),
                    on -> persist(withOverlay(basemap.key, on))));
        }

        // 4) Seguimiento y modo aparcado.
        list.addItem(toggleRow(R.string.car_follow, settings.follow,
                on -> persist(new CarSettingsStore.Settings(settings.base, settings.overlays, settings.theme,
                        settings.defaultElement, settings.hiddenLayerIds, on, settings.parkedOnly))));
        // Like the other toggles, this copies every field and replaces only parkedOnly.
        list.addItem(toggleRow(R.string.car_parked_only, settings.parkedOnly,
                on -> persist(new CarSettingsStore.Settings(settings.base, settings.overlays, settings.theme,
                        settings.defaultElement, settings.hiddenLayerIds, settings.follow, on))));
        // Offered only while the location permission is missing. The result callback redraws
        // whether or not it was granted, and the row drops out once the permission is held.
        if (!CarLocationProvider.hasPermission(getCarContext())) {
            list.addItem(new Row.Builder().setTitle(CarStrings.get(getCarContext(), R.string.car_location_enable))
                    .setOnClickListener(() -> getCarContext().requestPermissions(
                            Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION),
                            (granted, rejected) -> invalidate()))
                    .build());
        }

        // 5) Opciones del proyecto activo y refresco de los datos sincronizados.
        if (project != null) {
            // Index 0 of the choice arrays is "" for "none". A null current value is passed as "",
            // and the callback maps "" back to null before persisting.
            list.addItem(new Row.Builder()
                    .setTitle(CarStrings.get(getCarContext(), R.string.car_default_element))
                    .addText(defaultElementLabel())
                    .setOnClickListener(() -> getScreenManager().push(new ZeltaGisCarChoiceScreen(
                            getCarContext(), CarStrings.get(getCarContext(), R.string.car_default_element), elementValues(), elementLabels(),
                            settings.defaultElement == null ? "" : settings.defaultElement,
                            value -> persist(new CarSettingsStore.Settings(settings.base, settings.overlays, settings.theme,
                                    value.isEmpty() ? null : value, settings.hiddenLayerIds, settings.follow, settings.parkedOnly)))))
                    .build());
            // Mostrar u ocultar las familias de datos del proyecto.
            for (CarProjectStore.CarLayer layer : project.layers) {
                // Checked means visible. Switching off adds the layer id to the hidden list once,
                // and switching on removes it; e.g. hidden [a], toggling b off gives [a, b].
                Toggle visible = new Toggle.Builder(on -> {
                    // A copy, so the current snapshot's list is not changed before persist
                    // replaces it.
                    List<String> hidden = new ArrayList<>(settings.hiddenLayerIds);
                    if (on) hidden.remove(layer.id); else if (!hidden.contains(layer.id)) hidden.add(layer.id);
                    persist(new CarSettingsStore.Settings(settings.base, settings.overlays, settings.theme,
                            settings.defaultElement, hidden, settings.follow, settings.parkedOnly));
                }).setChecked(!settings.isLayerHidden(layer.id)).build();
                list.addItem(new Row.Builder().setTitle(layer.name).setToggle(visible).build());
            }
        }
        // Re-read on each render, so the count follows the stored index.
        int projectCount = CarProjectStore.readIndex(getCarContext()).size();
        list.addItem(new Row.Builder()
                .setTitle(CarStrings.get(getCarContext(), R.string.car_settings_data_title))
                .addText(CarStrings.get(getCarContext(), R.string.car_settings_data, projectCount))
                .build());
        // This row is skipped when the store returns null.
        String generated = CarProjectStore.readGeneratedAt(getCarContext());
        if (generated != null) {
            list.addItem(new Row.Builder()
                    .setTitle(CarStrings.get(getCarContext(), R.string.car_settings_generated))
                    .addText(generated).build());
        }
        // Refresh only redraws, which re-reads the index count and generation time. The overlay
        // list and settings loaded in the constructor are not reloaded.
        list.addItem(new Row.Builder().setTitle(CarStrings.get(getCarContext(), R.string.car_settings_refresh))
                .setOnClickListener(this::invalidate).build());
        // Informational row with no click listener.
        list.addItem(new Row.Builder()
                .setTitle(CarStrings.get(getCarContext(), R.string.car_edit_on_phone)).build());

        return new ListTemplate.Builder()
                .setTitle(CarStrings.get(getCarContext(), R.string.car_settings))
                .setHeaderAction(Action.BACK)
                .setSingleList(list.build())
                .build();
    }

    /**
     * Copies the current overlay list, adds the key only if absent when on and removes it when
     * off; e.g. [municipios] with catastro on becomes [municipios, catastro].
     */
    private CarSettingsStore.Settings withOverlay(String key, boolean on) {
        List<String> next = new ArrayList<>(settings.overlays);
        if (on) {
            if (!next.contains(key)) next.add(key);
        } else {
            next.remove(key);
        }
        return new CarSettingsStore.Settings(settings.base, next, settings.theme, settings.defaultElement,
                settings.hiddenLayerIds, settings.follow, settings.parkedOnly);
    }

    /**
     * Kept parallel to elementLabels: "" at index 0 pairs with the "none" label, then one id per
     * project element in the same order.
     */
    private String[] elementValues() {
        List<String> v = new ArrayList<>();
        v.add("");
        if (project != null) {
            for (CarProjectStore.CarElement e : project.elements) v.add(e.id);
        }
        return v.toArray(new String[0]);
    }

    private String[] elementLabels() {
        List<String> l = new ArrayList<>();
        l.add(CarStrings.get(getCarContext(), R.string.car_element_none));
        if (project != null) {
            for (CarProjectStore.CarElement e : project.elements) l.add(e.label);
        }
        return l.toArray(new String[0]);
    }
}
