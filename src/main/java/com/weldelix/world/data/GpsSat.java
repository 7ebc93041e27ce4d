/*
 * Holds one GPS satellite's readings (azimuth, elevation, pnr, snr and the fix, almanac and
 * ephemeris flags) and converts them between several forms: a GpsSatellite snapshot, a Parcel, a
 * Bundle and a wearable DataMap. The Bundle and DataMap forms use the same seven keys, so a value
 * written by asBundle or asDataMap reads back through the matching constructor. The Parcel form
 * has no keys and depends on writeToParcel and the Parcel constructor handling the fields in the
 * same order.
 */
package com.weldelix.world.data;

import android.location.GpsSatellite;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.DataMap;

public class GpsSat implements Parcelable {
    private float azimuth = 0;
    private float elevation = 0;
    /**
     * -1 is the value kept when no pnr is supplied, e.g. a Bundle without the "pnr" key.
     */
    private int pnr = -1;
    private float snr = 0;
    private boolean inFix = false;
    private boolean almanac = false;
    private boolean ephemeris = false;

    public float getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;
    }

    public float getElevation() {
        return elevation;
    }

    public void setElevation(float elevation) {
        this.elevation = elevation;
    }

    public int getPnr() {
        return pnr;
    }

    public void setPnr(int pnr) {
        this.pnr = pnr;
    }

    public float getSnr() {
        return snr;
    }

    public void setSnr(float snr) {
        this.snr = snr;
    }

    public boolean usedInFix() {
        return inFix;
    }

    public void setInFix(boolean inFix) {
        this.inFix = inFix;
    }

    public boolean hasAlmanac() {
        return almanac;
    }

    public void setAlmanac(boolean almanac) {
        this.almanac = almanac;
    }

    public boolean hasEphemeris() {
        return ephemeris;
    }

    public void setEphemeris(boolean ephemeris) {
        this.ephemeris = ephemeris;
    }

    public GpsSat() {

    }

    /**
     * Copies the satellite's current values once; pnr comes from getPrn.
     */
    public GpsSat(GpsSatellite satellite) {
        this.azimuth = satellite.getAzimuth();
        this.almanac = satellite.hasAlmanac();
        this.elevation = satellite.getElevation();
        this.ephemeris = satellite.hasEphemeris();
        this.pnr = satellite.getPrn();
        this.snr = satellite.getSnr();
        this.inFix = satellite.usedInFix();

    }

    /**
     * Each field falls back to its initial value when its key is missing, so an empty Bundle gives
     * azimuth 0, pnr -1 and all flags false.
     */
    public GpsSat(Bundle bundle) {
        this.azimuth = bundle.getFloat("azimuth", this.azimuth);
        this.elevation = bundle.getFloat("elevation", this.elevation);
        this.pnr = bundle.getInt("pnr", this.pnr);
        this.snr = bundle.getFloat("snr", this.snr);
        this.inFix = bundle.getBoolean("inFix", this.inFix);
        this.almanac = bundle.getBoolean("almanac", this.almanac);
        this.ephemeris = bundle.getBoolean("ephemeris", this.ephemeris);
    }

    public GpsSat(Parcel in) {
        this.azimuth = in.readFloat();
        this.elevation = in.readFloat();
        this.pnr = in.readInt();
        this.snr = in.readFloat();
        // Read in exactly the order writeToParcel writes: float, float, int, float, then three
        // flag bytes; any byte above 0 reads as true.
        this.inFix = in.readByte() > 0;
        this.almanac = in.readByte() > 0;
        this.ephemeris = in.readByte() > 0;
    }

    /**
     * Uses the same keys and fallbacks as the Bundle constructor, so a DataMap from asDataMap
     * rebuilds the same field values.
     */
    public GpsSat(DataMap bundle) {
        this.azimuth = bundle.getFloat("azimuth", this.azimuth);
        this.elevation = bundle.getFloat("elevation", this.elevation);
        this.pnr = bundle.getInt("pnr", this.pnr);
        this.snr = bundle.getFloat("snr", this.snr);
        this.inFix = bundle.getBoolean("inFix", this.inFix);
        this.almanac = bundle.getBoolean("almanac", this.almanac);
        this.ephemeris = bundle.getBoolean("ephemeris", this.ephemeris);
    }

    public DataMap asDataMap() {
        DataMap bundle = new DataMap();
        bundle.putFloat("azimuth", this.azimuth);
        bundle.putFloat("elevation", this.elevation);
        bundle.putInt("pnr", this.pnr);
        bundle.putFloat("snr", this.snr);
        bundle.putBoolean("inFix", this.inFix);
        bundle.putBoolean("almanac", this.almanac);
        bundle.putBoolean("ephemeris", this.ephemeris);

        return bundle;
    }

    public Bundle asBundle() {
        Bundle bundle = new Bundle();
        bundle.putFloat("azimuth", this.azimuth);
        bundle.putFloat("elevation", this.elevation);
        bundle.putInt("pnr", this.pnr);
        bundle.putFloat("snr", this.snr);
        bundle.putBoolean("inFix", this.inFix);
        bundle.putBoolean("almanac", this.almanac);
        bundle.putBoolean("ephemeris", this.ephemeris);

        return bundle;
    }

    /**
     * Parcel uses this to rebuild instances, including when a Bundle holding GpsSat values, such
     * as the one from GpsStats.asBundle, is read back from its parceled form.
     */
    public static final Parcelable.Creator<GpsSat> CREATOR = new Parcelable.Creator<GpsSat>() {
        public GpsSat createFromParcel(Parcel in) {
            return new GpsSat(in);
        }

        public GpsSat[] newArray(int size) {
            return new GpsSat[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parceled contents include no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeFloat(this.azimuth);
        dest.writeFloat(this.elevation);
        dest.writeInt(this.pnr);
        dest.writeFloat(this.snr);
        // Each flag is written as one byte, 1 or 0; any change to this order or count needs the
        // same change in the Parcel constructor.
        dest.writeByte((byte) (this.inFix ? 1 : 0));
        dest.writeByte((byte) (this.almanac ? 1 : 0));
        dest.writeByte((byte) (this.ephemeris? 1 : 0));

    }
}
