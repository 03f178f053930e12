/*
 * Converts between degrees and Web Mercator pixels in a world 256·2^z pixels wide at zoom z; lon
 * and lat invert x and y.
 */
package ru.brilafen;

final class Mercator {
    private Mercator() { }

    static double x(double lon, int z) {
        // e.g. lon 0 at z=1 gives 256.
        return (lon + 180.0) / 360.0 * (1 << z) * 256.0;
    }

    static double y(double lat, int z) {
        double r = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat)));
        return (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * (1 << z) * 256.0;
    }

    static double lon(double x, int z) {
        return x / ((1 << z) * 256.0) * 360.0 - 180.0;
    }

    static double lat(double y, int z) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / ((1 << z) * 256.0)))));
    }
}
