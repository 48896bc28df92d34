// Stand-in for the Google Maps Android library (not the real thing): plain state only, no drawing,
// no network.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line made by GoogleMap.addPolyline. It copies the options' points when made, so later
 * additions to the options do not change it; remove() takes it off the map's polyline list.
 */
public final class Polyline {

    private final List<Polyline> onMap;
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final boolean geodesic;
    private boolean removed;

    /**
     * For GoogleMap: onMap is the map's own polyline list, which this line is added to.
     */
    public Polyline(PolylineOptions options, List<Polyline> onMap) {
        this.onMap = onMap;
        points = new ArrayList<>(options.getPoints());
        width = options.getWidth();
        color = options.getColor();
        geodesic = options.isGeodesic();
        onMap.add(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public void remove() {
        removed = true;
        onMap.remove(this);
    }

    public boolean isRemoved() {
        return removed;
    }
}
