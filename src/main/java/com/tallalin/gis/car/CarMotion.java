package com.tallalin.gis.car;

/**
 * Modelo de movimiento para el modo coche: valida los fixes GPS y genera una
 * posición suavizada por frame para la cámara.
 */
final class CarMotion {

    private static final double EARTH = 6371000;
    private static final long MAX_ACCEPT_AGE_MS = 15_000;
    private static final long FUTURE_TOLERANCE_MS = 1_000;
    private static final double MAX_ACCURACY_METERS = 80;
    private static final double ACCURACY_GATING_RATIO = 2.5;
    private static final double ACCURACY_GATING_MIN_METERS = 15;
    private static final double JUMP_SLACK_METERS = 12;
    private static final double JUMP_MAX_METERS = 40;
    private static final double JUMP_EVIDENCE_SPEED = 55;
    private static final double PROJECTION_HALF_LIFE_SECONDS = 0.22;
    private static final int BACKWARD_JUMP_CONFIRMATIONS = 3;
    /**
     * Tiempo máximo inferido tras el último fix. Pasado este lapso la
     * posición proyectada deja de avanzar.
     */
    static final double MAX_COAST_SECONDS = 5;
    /** Distancia máxima inferida tras el último fix. */
    static final double MAX_COAST_METERS = 60;

    /** Fix GPS con su timestamp. */
    static final class Fix {
        final double lon;
        final double lat;
        final double accuracy;
        final boolean hasSpeed;
        final double speed;
        final double bearing;
        final boolean hasBearing;
        final long time;

        Fix(double lon, double lat, double accuracy, double speed,
                double bearing, boolean hasBearing, long time) {
            this.lon = lon;
            this.lat = lat;
            this.accuracy = accuracy;
            this.hasSpeed = Double.isFinite(speed);
            // A non-finite speed means no speed. Finite speeds are held to 0–55 m/s.
            this.speed = Double.isFinite(speed) ? CarMercator.clamp(speed, 0, 55) : 0.0;
            // Normalised to [0, 360), so -90 becomes 270.
            this.bearing = hasBearing ? ((bearing % 360) + 360) % 360 : 0.0;
            this.hasBearing = hasBearing;
            this.time = time;
        }
    }

    /** Posición suavizada del símbolo en un frame de la cámara. */
    static final class Position {
        final double lon;
        final double lat;
        final double bearing;
        final double accuracy;
        final boolean hasBearing;
        final boolean estimated;

        Position(double lon, double lat, double bearing, double accuracy,
                boolean hasBearing, boolean estimated) {
            this.lon = lon;
            this.lat = lat;
            this.bearing = bearing;
            this.accuracy = accuracy;
            this.hasBearing = hasBearing;
            this.estimated = estimated;
        }
    }

    private Fix fix;
    private Fix pending;
    private int confirmations;

    private double lon;
    private double lat;
    private double bearing;
    private long frameTime;

    /**
     * Valida e incorpora un fix. Las lecturas obsoletas, fuera de rango o de mala
     * precisión se descartan; los saltos imposibles requieren confirmación.
     */
    boolean accept(Fix next, long now) {
        if (!Double.isFinite(next.lon) || !Double.isFinite(next.lat)
                || Math.abs(next.lon) > 180
                || Math.abs(next.lat) > CarMercator.clampLat(Double.MAX_VALUE)
                || (next.hasBearing && !Double.isFinite(next.bearing))
                || !Double.isFinite(next.accuracy)
                || next.accuracy <= 0 || next.accuracy > MAX_ACCURACY_METERS
                || next.time > now + FUTURE_TOLERANCE_MS
                || now - next.time > MAX_ACCEPT_AGE_MS) return false;
        if (fix != null) {
            if (next.time <= fix.time) return false;
            // Always positive here. After a 4 m fix, readings within 10 s may be at most max(15,
            // 10) = 15 m.
            double gap = (next.time - fix.time) / 1000.0;

            // Dentro de 10 s se descartan las muestras con precisión mucho peor
            // que la del último fix aceptado.
            if (gap < 10 && next.accuracy > Math.max(
                    ACCURACY_GATING_MIN_METERS,
                    fix.accuracy * ACCURACY_GATING_RATIO)) return false;

            // La distancia a la posición proyectada debe caber en la tolerancia,
            // que crece con el tiempo transcurrido desde el último fix.
            double capped = Math.min(gap, MAX_COAST_SECONDS);
            double[] expected = project(fix, capped);
            double distance = distance(expected[0], expected[1], next.lon, next.lat);
            double evidence = Math.min(fix.accuracy + next.accuracy,
                    JUMP_MAX_METERS) + Math.max(0, gap - MAX_COAST_SECONDS)
                    * JUMP_EVIDENCE_SPEED;
            // The jump tolerance grows once the gap passes 5 s. For example, accuracies of 10 and
            // 20 m with a 7 s gap give min(30, 40) + 2 × 55 = 140 m.
            if (distance > Math.max(JUMP_SLACK_METERS, evidence)) {
                // Un salto aislado no se acepta; si varias lecturas consecutivas
                // y cercanas entre sí lo confirman, se sigue al GPS.
                if (pending != null && next.time > pending.time
                        && next.time - pending.time < 4_000) {
                    // Jump readings count as one run only if each is within max(30 m, 55 m/s ×
                    // elapsed) of the previous one. After 1 s that is 55 m.
                    double allowed = Math.max(30,
                            (next.time - pending.time)
                                    * JUMP_EVIDENCE_SPEED
                                    / 1000.0);
                    if (distance(pending.lon, pending.lat, next.lon, next.lat) < allowed)
                        confirmations++;
                    else confirmations = 1;
                } else confirmations = 1;
                pending = next;
                // A jump is accepted on the third consistent reading. Rejected readings stay in
                // pending, and any accepted fix clears the run.
                if (confirmations < BACKWARD_JUMP_CONFIRMATIONS) return false;
            }
            // Advances the smoothed position with the old fix up to now and resets frameTime, so
            // blending toward the new fix starts from the current frame.
            sample(now);
            // Sin velocidad informada, se derivan velocidad y rumbo del
            // desplazamiento desde el fix anterior.
            double traveled = distance(fix.lon, fix.lat, next.lon, next.lat);
            // Speed is derived only for gaps of 0.4–3 s and moves beyond 3 m and both accuracies.
            // For example, 30 m in 1.5 s gives 20 m/s.
            if (!next.hasSpeed && gap >= 0.4 && gap <= 3
                    && traveled > Math.max(3,
                            Math.max(fix.accuracy, next.accuracy))) {
                // East is scaled by cos(lat) so that atan2 gives a bearing clockwise from north.
                // Equal east and north give 45°.
                double east = Math.toRadians(angleDelta(fix.lon, next.lon))
                        * Math.cos(Math.toRadians(next.lat));
                double north = Math.toRadians(next.lat - fix.lat);
                next = new Fix(next.lon, next.lat, next.accuracy,
                        traveled / gap,
                        next.hasBearing ? next.bearing
                                : Math.toDegrees(Math.atan2(east, north)),
                        true, next.time);
            }
            // Parado y dentro del margen de error: se conserva la posición
            // anterior para no mover el símbolo por el jitter del GPS.
            if (next.hasSpeed && next.speed < 0.8 && fix.speed < 0.8
                    && traveled < Math.min(8,
                            Math.max(3, (fix.accuracy + next.accuracy) / 2.0))) {
                // The threshold is min(8, max(3, mean accuracy)) metres, so accuracies of 4 and 6
                // give 5 m.
                next = new Fix(fix.lon, fix.lat, next.accuracy, 0,
                        next.bearing, next.hasBearing, next.time);
            }
        } else {
            // On the first fix the smoothed state jumps straight to it, with no blending.
            lon = next.lon;
            lat = next.lat;
            bearing = next.bearing;
            frameTime = now;
        }
        // A parado o muy lento se mantiene el rumbo anterior.
        if (!next.hasBearing || next.speed < 0.8) {
            if (fix != null && fix.hasBearing) {
                next = new Fix(next.lon, next.lat, next.accuracy, next.speed,
                        fix.bearing, true, next.time);
            }
        }
        this.fix = next;
        pending = null;
        confirmations = 0;
        return true;
    }

    /** Calcula el siguiente frame de la cámara. */
    Position sample(long now) {
        if (fix == null) return null;

        double deltaSeconds = Math.max(0, (now - fix.time) / 1000.0);
        double[] target = project(fix, Math.min(deltaSeconds, MAX_COAST_SECONDS));
        double dt = Math.max(0, Math.min(1, (now - frameTime) / 1000.0));
        // With dt = 0.22 s the position moves 63% of the way. dt is capped at 1 s, which gives
        // about 99%.
        double factor = 1 - Math.exp(-dt / PROJECTION_HALF_LIFE_SECONDS);

        lon += angleDelta(lon, target[0]) * factor;
        lat += (target[1] - lat) * factor;
        if (fix.hasBearing) {
            bearing += angleDelta(bearing, fix.bearing) * factor;
        }
        bearing = ((bearing % 360) + 360) % 360;
        frameTime = now;

        return new Position(lon, lat, bearing,
                fix.accuracy + Math.min(deltaSeconds, 30) * fix.speed * 0.2,
                fix.hasBearing,
                deltaSeconds > 2.5);
    }

    /** Indica si la posición suavizada todavía debe avanzar en el siguiente frame. */
    boolean needsFrame(long now) {
        if (fix == null) return false;
        double deltaSeconds = Math.max(0, (now - fix.time) / 1000.0);
        double[] target = project(fix, Math.min(deltaSeconds, MAX_COAST_SECONDS));
        // 2.6 s keeps frames running just past the 2.5 s point where sample starts reporting
        // estimated positions.
        return deltaSeconds < 2.6
                || deltaSeconds < MAX_COAST_SECONDS && fix.hasBearing && fix.speed >= 0.8
                || distance(lon, lat, target[0], target[1]) > 0.1
                || fix.hasBearing && Math.abs(angleDelta(bearing, fix.bearing)) > 0.2;
    }

    private static double[] project(Fix fix, double seconds) {
        double speed = Double.isFinite(fix.speed)
                ? Math.max(0, Math.min(fix.speed, 55)) : 0;
        // Sin movimiento o rumbo fiable, la posición no se proyecta.
        double distance = fix.hasBearing && speed >= 0.8
                ? Math.min(MAX_COAST_METERS, speed * seconds) : 0;
        double bearing = Math.toRadians(fix.bearing);
        double nextLat = fix.lat + Math.toDegrees(Math.cos(bearing) * distance / EARTH);
        double nextLon = fix.lon + Math.toDegrees(distance * Math.sin(bearing)
                / (EARTH * Math.cos(Math.toRadians(fix.lat))));
        return new double[]{
                ((nextLon + 540) % 360) - 180,
                CarMercator.clampLat(nextLat)
        };
    }

    static double distance(double lon1, double lat1, double lon2, double lat2) {
        double x = Math.toRadians(angleDelta(lon1, lon2))
                * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        // Flat approximation for short distances. 0.001° of latitude is about 111 m.
        return EARTH * Math.hypot(x, y);
    }

    static double angleDelta(double start, double end) {
        // Shortest signed difference in [-180, 180). From 350 to 10 gives 20.
        return (((end - start) % 360 + 540) % 360) - 180;
    }
}
