// Stand-in for the Google Maps Android library (not the real thing): plain state only, no drawing,
// no network.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker made by GoogleMap.addMarker. It keeps what the code sets; remove() takes it off the
 * map's marker list.
 */
public final class Marker {

    private final String id;
    private final List<Marker> onMap;
    private LatLng position;
    private String title;
    private String snippet;
    private boolean visible = true;
    private BitmapDescriptor icon;
    private boolean removed;

    /**
     * For GoogleMap: onMap is the map's own marker list, which this marker is added to.
     */
    public Marker(String id, MarkerOptions options, List<Marker> onMap) {
        this.id = id;
        this.onMap = onMap;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        onMap.add(this);
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        removed = true;
        onMap.remove(this);
    }

    public boolean isRemoved() {
        return removed;
    }
}
