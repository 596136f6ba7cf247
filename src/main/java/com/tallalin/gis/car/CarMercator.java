package com.tallalin.gis.car;

/**
 * Conversions Web Mercator ↔ mundo en píxeles de un sistema con zoom
 * (256 px por tile).
 */
final class CarMercator {

    /** Tamaño en píxeles de un tile. */
    static final int TILE = 256;

    private CarMercator() {}

    /** Tamaño del mundo en píxeles a un nivel de zoom. */
    static double worldSize(double zoom) {
        return TILE * Math.pow(2, zoom);
    }

    static double lonToWorldX(double lon, double z) {
        return (lon + 180) / 360 * worldSize(z);
    }

    static double latToWorldY(double lat, double z) {
        // Clamping keeps sin away from ±1, where the log would become infinite.
        double sin = Math.sin(Math.toRadians(clampLat(lat)));
        // Latitude 0 maps to half the world height, and ±85.05112878 maps to the top and bottom
        // edges. The world stays square: 256×256 px at zoom 0.
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(z);
    }

    static double worldXToLon(double x, double z) {
        return x / worldSize(z) * 360 - 180;
    }

    static double worldYToLat(double y, double z) {
        double n = Math.PI - 2 * Math.PI * y / worldSize(z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    static double clampLat(double lat) {
        return Math.max(-85.05112878, Math.min(85.05112878, lat));
    }

    static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
