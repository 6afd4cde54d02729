// Stand-in for Google Maps' GoogleMap: keeps what the app puts on the map; SupportMapFragment draws it as text.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    private final Runnable onChange;
    private final UiSettings uiSettings;
    private final List<Marker> markers = new ArrayList<>();
    private boolean myLocationEnabled;
    private CameraUpdate camera;

    /** onChange is run after every change, so the fragment redraws. */
    GoogleMap(Runnable onChange) {
        this.onChange = onChange;
        this.uiSettings = new UiSettings(onChange);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * There is no permission check here, unlike Google Maps, which throws SecurityException
     * without a location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        onChange.run();
    }

    public void clear() {
        markers.clear();
        onChange.run();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, onChange);
        markers.add(marker);
        onChange.run();
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
        onChange.run();
    }

    /** The markers on the map now, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    CameraUpdate getCamera() {
        return camera;
    }
}
