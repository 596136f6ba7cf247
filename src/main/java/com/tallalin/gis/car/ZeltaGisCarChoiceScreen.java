/*
 * Shows one row per value, titled with the label at the same index, and marks the row whose value
 * equals selected. A tap hands that value to onChosen and then pops this screen. labels is read
 * with the indexes of values, so it must be at least as long.
 */
package com.tallalin.gis.car;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

import com.tallalin.gis.R;

/**
 * Lista de opciones de un ajuste: marca la elegida y, al pulsar una fila, devuelve su valor y
 * vuelve atrás.
 */
public class ZeltaGisCarChoiceScreen extends Screen {

    interface OnChosen {
        void onChosen(String value);
    }

    private final String title;
    private final String[] values;
    private final String[] labels;
    /**
     * A null or unmatched value marks no row.
     */
    private final String selected;
    private final OnChosen onChosen;

    public ZeltaGisCarChoiceScreen(@NonNull CarContext carContext, String title, String[] values,
                                   String[] labels, String selected, OnChosen onChosen) {
        super(carContext);
        this.title = title;
        this.values = values;
        this.labels = labels;
        this.selected = selected;
        this.onChosen = onChosen;
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        ItemList.Builder list = new ItemList.Builder();
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            Row.Builder row = new Row.Builder()
                    .setTitle(labels[i])
                    .setOnClickListener(() -> {
                        // The value is handed over before the pop, so the screen underneath
                        // already holds the choice when it comes back.
                        onChosen.onChosen(value);
                        getScreenManager().pop();
                    });
            if (value.equals(selected)) row.addText(CarStrings.get(getCarContext(), R.string.car_selected));
            list.addItem(row.build());
        }
        return new ListTemplate.Builder()
                .setTitle(title)
                .setHeaderAction(Action.BACK)
                .setSingleList(list.build())
                .build();
    }
}
