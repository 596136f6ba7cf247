package com.tallalin.gis.car;

/**
 * Coarse bounding boxes for deciding whether a position falls inside Spain (including the
 * Canaries and Melilla) or inside the Galicia bounding box. Not a precise polygon test.
 */
final class CarGeography {

    private CarGeography() {}

    static boolean isInSpain(double lon, double lat) {
        // NaN or infinite coordinates are never inside.
        if (!Double.isFinite(lon) || !Double.isFinite(lat)) return false;
        // The boxes overlap and have inclusive bounds. Any single match is enough.
        if (inside(lon, lat, -9.4, -1.3, 41.8, 43.9)) return true;    // NW Iberia incl. Galicia
        if (inside(lon, lat, -7.5, 3.4, 35.85, 42.0)) return true;    // main Iberian box
        if (inside(lon, lat, -1.3, 3.4, 42.0, 42.6)) return true;     // Pyrenees strip
        if (inside(lon, lat, -18.5, -13.0, 27.5, 29.6)) return true;  // Canaries
        if (inside(lon, lat, -3.1, -2.8, 35.1, 35.4)) return true;    // Melilla
        return false;
    }

    static boolean isInGalicia(double lon, double lat) {
        if (!Double.isFinite(lon) || !Double.isFinite(lat)) return false;
        return inside(lon, lat, -9.45, -6.65, 41.8, 43.85);
    }

    private static boolean inside(double lon, double lat,
                                  double minLon, double maxLon, double minLat, double maxLat) {
        // Assumes min is not greater than max, with no wrap across the antimeridian.
        return lon >= minLon && lon <= maxLon && lat >= minLat && lat <= maxLat;
    }
}
