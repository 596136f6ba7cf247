/*
 * Root list screen for the car. Each render reads the project index from CarProjectStore. An empty
 * index yields a message template. Otherwise it shows one row per project with its name and
 * feature count, and tapping a row pushes the map screen for that project id. An action strip
 * button pushes the settings screen without a project. The marker set in the constructor tags this
 * screen in the screen stack.
 */
package com.tallalin.gis.car;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;

import com.tallalin.gis.R;

import java.util.List;

/**
 * Pantalla principal del lector Android Auto: lista los proyectos disponibles.
 */
public class ZeltaGisCarScreen extends Screen {

    /**
     * Tag given to this screen through setMarker, so the stack can be unwound back to the project
     * list by this value.
     */
    public static final String MARKER = "zg-projects";

    public ZeltaGisCarScreen(@NonNull CarContext carContext) {
        super(carContext);
        setMarker(MARKER);
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        // Read on every render, so the list follows whatever index is stored when the template is
        // requested.
        List<CarProjectStore.CarProjectSummary> projects = CarProjectStore.readIndex(getCarContext());
        if (projects.isEmpty()) {
            return new MessageTemplate.Builder(CarStrings.get(getCarContext(), R.string.car_empty))
                    .setTitle(CarStrings.get(getCarContext(), R.string.app_name))
                    .setHeaderAction(Action.APP_ICON)
                    .build();
        }

        ItemList.Builder list = new ItemList.Builder();
        for (CarProjectStore.CarProjectSummary project : projects) {
            list.addItem(new Row.Builder()
                    .setTitle(project.name)
                    .addText(CarStrings.get(getCarContext(), R.string.car_feature_count, project.featureCount))
                    .setOnClickListener(() -> getScreenManager().push(
                            new ZeltaGisCarMapScreen(getCarContext(), project.id)))
                    .build());
        }

        // Null project means the settings screen shows only the global options, without default
        // element or layer rows.
        Action settingsAction = new Action.Builder()
                .setTitle(CarStrings.get(getCarContext(), R.string.car_settings))
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ic_car_settings)).build())
                .setOnClickListener(() -> getScreenManager().push(
                        new ZeltaGisCarSettingsScreen(getCarContext(), null)))
                .build();

        return new ListTemplate.Builder()
                .setTitle(CarStrings.get(getCarContext(), R.string.car_projects))
                .setHeaderAction(Action.APP_ICON)
                .setActionStrip(new ActionStrip.Builder().addAction(settingsAction).build())
                .setSingleList(list.build())
                .build();
    }
}
