/*
 * Lists the project's element types for one capture at a position fixed when the screen is built.
 * Choosing a row appends a pending capture to CarCaptureStore, shows a toast and pops back to the
 * screen marked ZeltaGisCarMapScreen.MARKER. When there is a measured accuracy, each row's
 * position text names the vehicle with that accuracy rounded to metres; otherwise it names the
 * map.
 */
package com.tallalin.gis.car;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

import com.tallalin.gis.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Elección del tipo de elemento de una captura. Al elegir, el registro queda en la cola de
 * CarCaptureStore y se vuelve al mapa, que lo muestra al momento.
 */
public class ZeltaGisCarCaptureTypeScreen extends Screen {

    private final CarProjectStore.CarProject project;
    private final double lon;
    private final double lat;
    private final float accuracy;
    /**
     * When true the capture is recorded as "gps"; otherwise it is recorded as "map-center".
     */
    private final boolean hasMeasuredAccuracy;
    private final String defaultElement;

    public ZeltaGisCarCaptureTypeScreen(@NonNull CarContext carContext, CarProjectStore.CarProject project,
                                        double lon, double lat, float accuracy,
                                        boolean hasMeasuredAccuracy, String defaultElement) {
        super(carContext);
        this.project = project;
        this.lon = lon;
        this.lat = lat;
        this.accuracy = accuracy;
        this.hasMeasuredAccuracy = hasMeasuredAccuracy;
        this.defaultElement = defaultElement;
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        // Math.round turns an accuracy of 6.4 into 6, which the English text shows as "vehicle (±6
        // m)".
        String position = hasMeasuredAccuracy
                ? CarStrings.get(getCarContext(), R.string.car_position_vehicle, Math.round(accuracy))
                : CarStrings.get(getCarContext(), R.string.car_position_map);
        ItemList.Builder list = new ItemList.Builder();
        // A project with no elements gets one confirm row that saves with a null element. A
        // project with elements gets no such row.
        if (project.elements.isEmpty()) {
            list.addItem(new Row.Builder()
                    .setTitle(CarStrings.get(getCarContext(), R.string.car_capture_confirm))
                    .addText(position)
                    .setOnClickListener(() -> save(null))
                    .build());
        }
        // The default element comes first and is marked.
        List<CarProjectStore.CarElement> ordered = new ArrayList<>();
        // The first pass takes rows matching defaultElement and the second takes the rest in
        // project order; a default that matches no id leaves the order unchanged.
        for (CarProjectStore.CarElement element : project.elements) {
            if (element.id.equals(defaultElement)) ordered.add(element);
        }
        for (CarProjectStore.CarElement element : project.elements) {
            if (!element.id.equals(defaultElement)) ordered.add(element);
        }
        for (CarProjectStore.CarElement element : ordered) {
            Row.Builder row = new Row.Builder()
                    .setTitle(element.label)
                    .addText(position)
                    .setOnClickListener(() -> save(element.id));
            // The default row carries a second text line beneath its position.
            if (element.id.equals(defaultElement)) row.addText(CarStrings.get(getCarContext(), R.string.car_default_element));
            list.addItem(row.build());
        }
        return new ListTemplate.Builder()
                .setTitle(CarStrings.get(getCarContext(), R.string.car_capture_title))
                .setHeaderAction(Action.BACK)
                .setSingleList(list.build())
                .build();
    }

    private void save(String element) {
        // Each capture gets a fresh random id and status "new", with its creation time as an
        // ISO-8601 UTC instant.
        CarCaptureStore.append(getCarContext(), new CarCaptureStore.PendingCapture(
                UUID.randomUUID().toString(), project.id, null, element, "new", lon, lat, accuracy,
                hasMeasuredAccuracy ? "gps" : "map-center", new Date().toInstant().toString()));
        CarToast.makeText(getCarContext(), CarStrings.get(getCarContext(), R.string.car_created),
                CarToast.LENGTH_SHORT).show();
        // This returns to the map screen, which reads the queue and shows the new record.
        getScreenManager().popTo(ZeltaGisCarMapScreen.MARKER);
    }
}
