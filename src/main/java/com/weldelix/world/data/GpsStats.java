/*
 * Summarizes one GPS status update: the list of satellites plus counts and average SNR, both over
 * all counted satellites and over those used in the fix. When built from live GpsSatellite objects
 * or existing GpsSat objects, it computes these figures. When rebuilt from a Bundle or wearable
 * DataMap, it reads them back as stored. asBundle and asDataMap write the same keys those
 * constructors read, with the satellites under "gpsSats" as Parcelables or nested DataMaps.
 */
package com.weldelix.world.data;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.os.Bundle;
import android.os.Parcelable;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;
import java.util.List;

public class GpsStats {

    private boolean fix = false;
    private int satellitesCount = 0;
    private int satellitesUsedInFixCount = 0;
    private float averageSnr = 0f;
    private float averageSnrUsedInFix = 0f;
    /**
     * Starts as GPS_EVENT_STOPPED, but the Bundle and DataMap constructors read "event" without a
     * fallback, giving 0 when the key is missing.
     */
    private int event = GpsStatus.GPS_EVENT_STOPPED;

    /**
     * Null after the no-argument constructor; asBundle and asDataMap iterate over it, so they need
     * an instance built by one of the other constructors.
     */
    private List<GpsSat> sats = null;

    public boolean isFix() {
        return fix;
    }

    public void setFix(boolean fix) {
        this.fix = fix;
    }

    public GpsStats() {

    }

    public GpsStats(int event, Iterable<GpsSatellite> satellites) {
        this.sats = new ArrayList<GpsSat>();
        this.event = event;

        // Every satellite goes into sats, but only those with an SNR of at least 1 are counted.
        // For example, SNRs 0, 20 and 30, with only the 30 one used in the fix, give three sats,
        // satellitesCount 2, averageSnr 25, satellitesUsedInFixCount 1 and averageSnrUsedInFix 30.
        for (GpsSatellite sat : satellites) {
            this.sats.add(new GpsSat(sat));

            // Satellites with an SNR below 1 are left out of the averages
            if (sat.getSnr() < 1) {
                continue;
            }

            this.satellitesCount++;
            this.averageSnr += sat.getSnr();

            if (sat.usedInFix()) {
                this.satellitesUsedInFixCount++;
                this.averageSnrUsedInFix += sat.getSnr();
            }
        }

        // Sums become averages only when something was counted, so with no counted satellites both
        // averages stay 0 instead of dividing by zero.
        if (this.satellitesCount > 0) {
            this.averageSnr /= this.satellitesCount;
        }

        if (this.satellitesUsedInFixCount > 0) {
            this.averageSnrUsedInFix /= this.satellitesUsedInFixCount;
        }

        // A fix is inferred only from a counted satellite used in the fix, so a used satellite
        // with an SNR below 1 does not set it.
        this.fix = this.satellitesUsedInFixCount > 0;
    }

    /**
     * Runs the same computation as the constructor above over GpsSat values; each given object is
     * added to sats as it is, not copied.
     */
    public GpsStats(int event, Iterable<GpsSat> satellites, boolean debug) {
        this.sats = new ArrayList<GpsSat>();
        this.event = event;

        for (GpsSat sat : satellites) {
            this.sats.add(sat);

            if (sat.getSnr() < 1) {
                continue;
            }

            this.satellitesCount++;
            this.averageSnr += sat.getSnr();

            if (sat.usedInFix()) {
                this.satellitesUsedInFixCount++;
                this.averageSnrUsedInFix += sat.getSnr();
            }
        }

        if (this.satellitesCount > 0) {
            this.averageSnr /= this.satellitesCount;
        }

        if (this.satellitesUsedInFixCount > 0) {
            this.averageSnrUsedInFix /= this.satellitesUsedInFixCount;
        }

        this.fix = this.satellitesUsedInFixCount > 0;
    }

    public GpsStats(Bundle bundle) {

        this.event = bundle.getInt("event");
        this.fix = bundle.getBoolean("fix", this.fix);
        this.satellitesCount = bundle.getInt("satellitesCount", this.satellitesCount);
        this.satellitesUsedInFixCount = bundle.getInt("satellitesUsedInFixCount", this.satellitesUsedInFixCount);
        this.averageSnr = bundle.getFloat("averageSnr", this.averageSnr);
        this.averageSnrUsedInFix = bundle.getFloat("averageSnrUsedInFix", this.averageSnrUsedInFix);

        // The "gpsSats" list must be present and hold only GpsSat entries; the counts and averages
        // above are taken as stored, not recomputed from it.
        ArrayList<Parcelable> satsParcelableList = bundle.getParcelableArrayList("gpsSats");
        this.sats = new ArrayList<GpsSat>();
        for (Parcelable satParcelable : satsParcelableList) {
            this.sats.add((GpsSat) satParcelable);
        }
    }

    public GpsStats(DataMap bundle) {

        this.event = bundle.getInt("event");
        this.fix = bundle.getBoolean("fix", this.fix);
        this.satellitesCount = bundle.getInt("satellitesCount", this.satellitesCount);
        this.satellitesUsedInFixCount = bundle.getInt("satellitesUsedInFixCount", this.satellitesUsedInFixCount);
        this.averageSnr = bundle.getFloat("averageSnr", this.averageSnr);
        this.averageSnrUsedInFix = bundle.getFloat("averageSnrUsedInFix", this.averageSnrUsedInFix);

        this.sats = new ArrayList<GpsSat>();

        // Each nested DataMap becomes a new GpsSat through its DataMap constructor.
        ArrayList<DataMap> satsDataMapList = bundle.getDataMapArrayList("gpsSats");
        for (DataMap dataMap : satsDataMapList) {
            this.sats.add(new GpsSat(dataMap));
        }
    }

    public List<GpsSat> getGpsSatellites() {
        return sats;
    }

    public int getSatellitesCount() {
        return satellitesCount;
    }

    public void setSatellitesCount(int satellitesCount) {
        this.satellitesCount = satellitesCount;
    }

    public int getSatellitesUsedInFixCount() {
        return satellitesUsedInFixCount;
    }

    public void setSatellitesUsedInFixCount(int satellitesUsedInFixCount) {
        this.satellitesUsedInFixCount = satellitesUsedInFixCount;
    }

    public float getAverageSnr() {
        return averageSnr;
    }

    public void setAverageSnr(float averageSnr) {
        this.averageSnr = averageSnr;
    }

    public float getAverageSnrUsedInFix() {
        return averageSnrUsedInFix;
    }

    public void setAverageSnrUsedInFix(float averageSnrUsedInFix) {
        this.averageSnrUsedInFix = averageSnrUsedInFix;
    }

    public DataMap asDataMap() {
        DataMap bundle = new DataMap();

        bundle.putInt("event", this.event);
        bundle.putBoolean("fix", this.fix);
        bundle.putInt("satellitesCount", this.satellitesCount);
        bundle.putInt("satellitesUsedInFixCount", this.satellitesUsedInFixCount);
        bundle.putFloat("averageSnr", this.averageSnr);
        bundle.putFloat("averageSnrUsedInFix", this.averageSnrUsedInFix);

        ArrayList<DataMap> satsDataMapList = new ArrayList<DataMap>();
        // Each satellite is nested as its own DataMap, the form the DataMap constructor expects
        // under "gpsSats".
        for (GpsSat sat : this.sats) {
            satsDataMapList.add(sat.asDataMap());
        }
        bundle.putDataMapArrayList("gpsSats", satsDataMapList);

        return bundle;
    }

    public Bundle asBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("event", this.event);
        bundle.putBoolean("fix", this.fix);
        bundle.putInt("satellitesCount", this.satellitesCount);
        bundle.putInt("satellitesUsedInFixCount", this.satellitesUsedInFixCount);
        bundle.putFloat("averageSnr", this.averageSnr);
        bundle.putFloat("averageSnrUsedInFix", this.averageSnrUsedInFix);

        ArrayList<Parcelable> satsParcelableList = new ArrayList<Parcelable>();
        // The GpsSat objects themselves are added and rely on their Parcelable form when the
        // Bundle is parceled.
        for (GpsSat sat : this.sats) {
            satsParcelableList.add(sat);
        }
        bundle.putParcelableArrayList("gpsSats", satsParcelableList);

        return bundle;
    }

    public int getEvent() {
        return event;
    }

    public void setEvent(int event) {
        this.event = event;
    }
}
