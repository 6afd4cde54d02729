// Stand-in for Google Maps' SupportMapFragment: a support Fragment whose view lists, as plain text, what its map holds.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SupportMapFragment extends Fragment {
    private static final DecimalFormat DEGREES =
            new DecimalFormat("0.00####", DecimalFormatSymbols.getInstance(Locale.US));

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final GoogleMap map = new GoogleMap(new Runnable() {
        @Override
        public void run() {
            render();
        }
    });
    private TextView text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is a scrolling text listing of the map's state: location flag, controls,
        // markers and camera. The Maps fragment draws an actual map instead.
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.setBackgroundColor(Color.rgb(0xE4, 0xEE, 0xDC));
        text = new TextView(inflater.getContext());
        text.setTextColor(Color.rgb(0x20, 0x20, 0x20));
        text.setPadding(16, 16, 16, 16);
        scroll.addView(text);
        render();
        return scroll;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverWaiting();
    }

    @Override
    public void onDestroyView() {
        text = null;
        super.onDestroyView();
    }

    /** Hands the map to the callback on the main thread once this fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (getView() != null) {
            deliverWaiting();
        }
    }

    private void deliverWaiting() {
        for (final OnMapReadyCallback callback : waiting) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        }
        waiting.clear();
    }

    private void render() {
        if (text == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(map.isMyLocationEnabled() ? "my location on" : "my location off").append('\n');
        sb.append("location button ").append(onOff(map.getUiSettings().myLocationButtonEnabled))
                .append(", toolbar ").append(onOff(map.getUiSettings().mapToolbarEnabled)).append('\n');
        if (map.getMarkers().isEmpty()) {
            sb.append("no markers\n");
        }
        for (Marker marker : map.getMarkers()) {
            sb.append("marker ").append(point(marker.getPosition()));
            if (marker.getIcon() != null) {
                sb.append(", icon ").append(resourceName(marker.getIcon().getResourceId()));
            }
            if (marker.isInfoWindowShown()) {
                sb.append(", info window shown");
            }
            sb.append('\n');
        }
        CameraUpdate camera = map.getCamera();
        if (camera != null) {
            sb.append("camera ").append(point(camera.bounds.southwest))
                    .append(" to ").append(point(camera.bounds.northeast))
                    .append(", padding ").append(camera.padding).append(" px\n");
        }
        text.setText(sb.toString().trim());
    }

    private static String onOff(boolean on) {
        return on ? "on" : "off";
    }

    private static String point(LatLng point) {
        return DEGREES.format(point.latitude) + ", " + DEGREES.format(point.longitude);
    }

    private String resourceName(int resourceId) {
        try {
            // Icons appear as resource entry names, or as # and the hex id when the resource is
            // missing; the Maps fragment draws the image itself.
            return text.getResources().getResourceEntryName(resourceId);
        } catch (Resources.NotFoundException e) {
            return "#" + Integer.toHexString(resourceId);
        }
    }
}
