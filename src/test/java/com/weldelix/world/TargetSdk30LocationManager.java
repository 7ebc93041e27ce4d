/*
 * Replaces Robolectric's LocationManager shadow so that GpsStatus listeners can be registered and
 * fed satellite updates. It keeps listeners in the superclass's private gpsStatusListeners set,
 * read by reflection, and it keeps the last reported GnssStatus. reportSatellites stores the
 * status before notifying, so a listener that calls getGpsStatus in its callback sees the new
 * satellites.
 */
package com.weldelix.world;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Set;

/**
 * The host as Android runs an app that targets SDK 30, as this one does: LocationManager still
 * takes GpsStatus listeners and reports the last satellite status as a GpsStatus. Robolectric
 * refuses them on SDK 31 and later, whatever the app targets.
 */
@Implements(LocationManager.class)
public class TargetSdk30LocationManager extends ShadowLocationManager {
    /**
     * It starts with no satellites, so getGpsStatus before any report shows none.
     */
    private GnssStatus lastStatus = new GnssStatus.Builder().build();

    private Set<GpsStatus.Listener> gpsStatusListeners() {
        return ReflectionHelpers.getField(this, "gpsStatusListeners");
    }

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // Always returns true, even when the listener was already in the set.
        return gpsStatusListeners().add(listener) || true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners().remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // The status argument is ignored. Each call builds a new GpsStatus from the last status,
        // with 0 as the time to first fix.
        return GpsStatus.create(lastStatus, 0);
    }

    /** A satellite status from the GPS hardware, told to the GpsStatus listeners. */
    public void reportSatellites(GnssStatus status) {
        lastStatus = status;
        // Iterates over a copy, so a listener may remove itself during its callback.
        for (GpsStatus.Listener listener : new ArrayList<>(gpsStatusListeners())) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
