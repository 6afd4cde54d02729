// Stand-in for Google Maps' UiSettings: which of the map's own controls are on.
package com.google.android.gms.maps;

public final class UiSettings {
    private final Runnable onChange;
    /**
     * Both start off here. In Google Maps, both default to on.
     */
    boolean myLocationButtonEnabled;
    boolean mapToolbarEnabled;

    UiSettings(Runnable onChange) {
        this.onChange = onChange;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        onChange.run();
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
        onChange.run();
    }
}
