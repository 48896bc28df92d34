// Stand-in for the Google Maps Android library (not the real thing): plain state only, no drawing,
// no network.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

/**
 * Keeps the position, search radius, camera and street-name flag the code sets. No imagery is
 * looked up: getLocation() is null until a position is set, then holds that position.
 */
public class StreetViewPanorama {

    private LatLng position;
    private int radius;
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0F, 0F, 0F);
    private boolean streetNamesEnabled = true;

    public StreetViewPanoramaLocation getLocation() {
        return position == null ? null : new StreetViewPanoramaLocation(position);
    }

    public void setPosition(LatLng position, int radius) {
        this.position = position;
        this.radius = radius;
    }

    public LatLng getPosition() {
        return position;
    }

    public int getRadius() {
        return radius;
    }

    public StreetViewPanoramaCamera getPanoramaCamera() {
        return camera;
    }

    /**
     * Sets the camera at once, whatever the duration.
     */
    public void animateTo(StreetViewPanoramaCamera camera, long duration) {
        this.camera = camera;
    }

    public void setStreetNamesEnabled(boolean enabled) {
        streetNamesEnabled = enabled;
    }

    public boolean isStreetNamesEnabled() {
        return streetNamesEnabled;
    }
}
