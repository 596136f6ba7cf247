package com.tallalin.gis.car;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.car.app.Screen;
import androidx.car.app.Session;

/**
 * Sesión del coche de ZeltaGIS. Al conectarse el coche muestra la lista de proyectos.
 */
public class ZeltaGisCarSession extends Session {

    @NonNull
    @Override
    public Screen onCreateScreen(@NonNull Intent intent) {
        // Always starts at the project list; the intent is ignored.
        return new ZeltaGisCarScreen(getCarContext());
    }
}
