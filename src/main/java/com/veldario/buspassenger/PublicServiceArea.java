/*
 * Decides whether a service offer may be shown on the public area view, and rounds coordinates
 * onto a coarse grid.
 */
package com.veldario.buspassenger;

final class PublicServiceArea {
    /**
     * Coordinates arrive as untyped values, so anything that is not a Number, including null,
     * hides the offer before LocationQuality is consulted.
     */
    static boolean visible(String kind, String status, boolean expired, boolean hidden, Object latitude, Object longitude) {
        return "offer".equals(kind) && "published".equals(status) && !expired && !hidden
            && latitude instanceof Number && longitude instanceof Number
            && LocationQuality.coordinates(
                ((Number) latitude).doubleValue(),
                ((Number) longitude).doubleValue());
    }

    /**
     * Snaps to the nearest multiple of 0.05, for example 21.0278 gives 421 steps and about 21.05.
     */
    static double coarse(double value) { return Math.round(value / 0.05) * 0.05; }
}
