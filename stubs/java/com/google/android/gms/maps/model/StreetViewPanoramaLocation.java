// Stand-in for the Google Maps Android library (not the real thing): plain state only, no drawing,
// no network.
package com.google.android.gms.maps.model;

/**
 * Where the panorama is. No imagery is looked up, so it only holds the position that was set.
 */
public class StreetViewPanoramaLocation {

    public final LatLng position;

    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
