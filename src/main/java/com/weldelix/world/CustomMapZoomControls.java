/*
 * Builds mapsforge zoom controls for a map view, then moves the first ZoomControls child of that
 * map view into the target group, so the buttons sit outside the map.
 */
package com.weldelix.world;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import org.mapsforge.map.android.input.MapZoomControls;
import org.mapsforge.map.android.view.MapView;

public class CustomMapZoomControls extends MapZoomControls {

    public CustomMapZoomControls(Context context, MapView mapView, ViewGroup target) {
        super(context, mapView);

        ZoomControls zoomControls = null;
        for (int i=0; i<mapView.getChildCount();i++) {
            if (mapView.getChildAt(i) instanceof ZoomControls) {
                zoomControls = (ZoomControls)mapView.getChildAt(i);
                mapView.removeView(zoomControls);
                // Only the first ZoomControls child is moved; the loop ends there.
                break;
            }
        }
        target.addView(zoomControls);
    }
}
