package com.tallalin.gis.car;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Car texts in the language the phone app chose for the car (gl, es or en), whatever the
 * device's own language.
 */
final class CarStrings {

    private CarStrings() {}

    static String get(Context context, int resId, Object... args) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(CarProjectStore.readLocale(context)));
        return context.createConfigurationContext(config).getResources().getString(resId, args);
    }
}
