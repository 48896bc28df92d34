// Stand-in for the Google Maps Android library (not the real thing): plain state only, no drawing,
// no network.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(c -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(c -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(c -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(c -> cameraPosition);
    }

    /**
     * Centres on the bounds' centre, with no tilt or bearing, at the zoom (from 2 to 21) at which
     * the bounds fit a width x height screen less padding on each side, in 256 px Mercator tiles.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width,
                                               final int height, final int padding) {
        return new CameraUpdate(c -> {
            double w = Math.max(1, width - 2 * padding);
            double h = Math.max(1, height - 2 * padding);
            double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360D;
            double latFraction = (mercator(bounds.northeast.latitude)
                    - mercator(bounds.southwest.latitude)) / (2D * Math.PI);
            double zoom = Math.min(log2(w / 256D / lngFraction), log2(h / 256D / latFraction));
            return new CameraPosition(bounds.getCenter(), (float) Math.max(2D, Math.min(21D, zoom)), 0F, 0F);
        });
    }

    private static double mercator(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511D, Math.min(85.0511D, latitude))));
        return Math.log((1D + sin) / (1D - sin)) / 2D;
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2D);
    }
}
