// Stand-in of Google Play services maps for running the app on Robolectric, with only the members the app calls.
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A marker kept by its map until remove(); equality is identity. */
public final class Marker {
    private final Collection<Marker> owner;
    private LatLng position;
    private String title;
    private String snippet;
    private Object tag;
    private boolean visible = true;

    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.owner = owner;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public void setTitle(String title) { this.title = title; }

    public String getTitle() { return title; }

    public void setSnippet(String snippet) { this.snippet = snippet; }

    public void showInfoWindow() {}

    public void remove() { owner.remove(this); }

    public void setTag(Object tag) { this.tag = tag; }

    public Object getTag() { return tag; }

    public void setPosition(LatLng position) { this.position = position; }

    public LatLng getPosition() { return position; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isVisible() { return visible; }
}
