package com.tallalin.gis.car;

import androidx.car.app.model.CarColor;

/**
 * Converts {@code #RRGGBB} or {@code #AARRGGBB} hex strings into a custom {@link CarColor}
 * (same color for day and night). Six-digit values get full opacity.
 */
final class CarColors {

    private CarColors() {}

    static CarColor fromHex(String hex) {
        if (hex == null) return null;
        String stripped = hex.startsWith("#") ? hex.substring(1) : hex;
        try {
            long value = Long.parseLong(stripped, 16);
            // Six digits gain full alpha, so "#336699" becomes 0xFF336699. Other lengths are used
            // unchanged, and an empty string fails to parse and returns null.
            int argb = stripped.length() == 6 ? (int) (value | 0xFF000000L) : (int) value;
            return CarColor.createCustom(argb, argb);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
