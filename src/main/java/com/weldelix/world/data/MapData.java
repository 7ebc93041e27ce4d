/*
 * Describes one downloadable city map: its catalogue entry (file name, city, country code,
 * coordinates, size, option bits, navigation size) plus availability flags worked out from files
 * in the app's files directory and from default shared preferences. Instances come from a CSV
 * record, a string array, a Bundle, a Parcel or a wearable DataMap, and go back out through
 * printCSV, writeToParcel, asBundle and asDataMap. loadFromCSV and saveToCSV handle whole lists.
 * Registered listeners hear of changes made through setAvailableLocally and setAvailableOnWatch.
 * Equality and hashing depend only on the file name.
 */
package com.weldelix.world.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.DataMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

public class MapData implements Parcelable {
    public static final Parcelable.Creator<MapData> CREATOR = new Parcelable.Creator<MapData>() {
        public MapData createFromParcel(Parcel in) {
            return new MapData(in);
        }
        public MapData[] newArray(int size) {
            return new MapData[size];
        }
    };
    public static final int ALPHA_SERVER = 140;
    public static final int ALPHA_LOCAL = 255;
    private String filename;
    private String cityName;
    private Location location;
    private String countryCode;
    /**
     * Starts true in every constructor. Only the CSVRecord constructor clears it, when columns 3
     * to 5 fail to parse.
     */
    private boolean valid = true;
    /**
     * Set to -1 by the CSV constructors until parsed. readLocalProperties replaces it with the
     * local file's length when that file exists and is non-empty.
     */
    private long size;
    private long navSize;
    private boolean availableLocally;
    private boolean availableOnWatch;
    private float watchUploadProgress;
    private boolean navigationAvailable;
    private boolean navigationAvailableOnWatch;
    /**
     * Bit flags tested below: 1 coast processing, 2 navigation support, 4 removed, 8 imported.
     */
    private int options;

    /**
     * Being a HashSet, registering the same listener twice keeps one entry, and notification order
     * is unspecified.
     */
    private Set<OnStateChangeListener> listeners = new HashSet<>();

    /**
     * Reads a catalogue row. A missing column 0 to 2 throws out of the constructor. A bad number
     * in columns 3 to 5 instead marks the entry invalid, which can leave location set while size
     * stays -1.
     */
    public MapData(Context ctx, CSVRecord row) {
        filename = null;
        cityName = null;
        location = null;
        countryCode = null;
        size = -1;
        navSize = -1;
        availableLocally = false;
        availableOnWatch = false;
        watchUploadProgress = 0;
        navigationAvailable = false;
        navigationAvailableOnWatch = false;
        options = 0;
        valid = true;
        listeners = new HashSet<>();

        filename = row.get(0);
        cityName = row.get(1);
        countryCode = row.get(2);
        try {
            double lat = Double.parseDouble(row.get(3));
            double lon = Double.parseDouble(row.get(4));
            location = new Location("csv");
            location.setLatitude(lat);
            location.setLongitude(lon);
            size = Long.parseLong(row.get(5));
        }
        catch (Exception ex) {
            valid = false;
        }
        // Columns 6 and 7 are optional and failures here are swallowed, leaving options 0 or
        // navSize -1 on a still-valid entry. Options must be parsed first because navSize is read
        // only when bit 2 is set. For example, "3","1200" gives navSize 1200, while "1","1200"
        // leaves it at -1.
        try {
            if (row.size() >= 7) {
                options = Integer.parseInt(row.get(6));
            }
            if (supportsNavigation() && row.size() >= 8) {
                navSize = Long.parseLong(row.get(7));
            }
        }
        catch (Exception ex) { }

        // Invalid entries skip the disk and preference lookups, so their availability flags stay
        // false.
        if (valid) readLocalProperties(ctx);
    }

    /**
     * Stricter than the CSVRecord constructor. A null or short array throws
     * IllegalArgumentException, and number errors in columns 3 to 5 propagate rather than marking
     * the entry invalid. Local properties are always read.
     */
    public MapData(Context ctx, String[] row) { // From CSV list of strings
        super();
        filename = null;
        cityName = null;
        location = null;
        countryCode = null;
        size = -1;
        navSize = -1;
        availableLocally = false;
        availableOnWatch = false;
        watchUploadProgress = 0;
        options = 0;
        navigationAvailable = false;
        navigationAvailableOnWatch = false;
        listeners = new HashSet<>();
        if (row == null || row.length < 6) throw new IllegalArgumentException();
        filename = row[0];
        cityName = row[1];
        countryCode = row[2];
        double lat = Double.parseDouble(row[3]);
        double lon = Double.parseDouble(row[4]);
        location = new Location("csv");
        location.setLatitude(lat);
        location.setLongitude(lon);
        size = Long.parseLong(row[5]);
        try {
            if (row.length >= 7) {
                options = Integer.parseInt(row[6]);
            }
            if (supportsNavigation() && row.length >= 8) {
                navSize = Long.parseLong(row[7]);
            }
        }
        catch (Exception ex) { }
        readLocalProperties(ctx);
    }

    /**
     * Reads the keys asBundle writes. navigationAvailableOnWatch and watchUploadProgress are not
     * carried, so they stay false and 0. Missing keys yield Bundle defaults such as null, 0 or
     * false.
     */
    public MapData(Bundle map) {
        super();
        location = new Location("bundle");
        filename = map.getString("filename");
        cityName = map.getString("cityName");
        double lat = map.getDouble("lat");
        double lng = map.getDouble("lng");
        location.setLatitude(lat);
        location.setLongitude(lng);
        countryCode = map.getString("countryCode");
        size = map.getLong("size");
        availableLocally = map.getBoolean("availableLocally");
        availableOnWatch = map.getBoolean("availableOnWatch");
        navigationAvailable = map.getBoolean("navigationAvailable");
        options = map.getInt("options");
        navSize = map.getLong("navSize");
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. Availability flags are not
     * in the parcel, so they are false after unparceling.
     */
    public MapData(Parcel in) {
        filename = in.readString();
        cityName = in.readString();
        countryCode = in.readString();
        double lat = in.readDouble();
        double lng = in.readDouble();
        location = new Location("parcel");
        location.setLatitude(lat);
        location.setLongitude(lng);
        size = in.readLong();
        options = in.readInt();
        navSize = in.readLong();
    }

    /**
     * DataMap counterpart of the Bundle constructor, using the keys asDataMap writes.
     */
    public MapData(DataMap map) {
        super();
        location = new Location("bundle");
        filename = map.getString("filename");
        cityName = map.getString("cityName");
        double lat = map.getDouble("lat");
        double lng = map.getDouble("lng");
        location.setLatitude(lat);
        location.setLongitude(lng);
        countryCode = map.getString("countryCode");
        size = map.getLong("size");
        availableLocally = map.getBoolean("availableLocally");
        availableOnWatch = map.getBoolean("availableOnWatch");
        navigationAvailable = map.getBoolean("navigationAvailable");
        options = map.getInt("options");
        navSize = map.getLong("navSize");
    }

    public boolean isNavigationAvailableOnWatch() {
        return navigationAvailableOnWatch;
    }

    public void setNavigationAvailableOnWatch(boolean navigationAvailableOnWatch) {
        this.navigationAvailableOnWatch = navigationAvailableOnWatch;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filename);
        dest.writeString(cityName);
        dest.writeString(countryCode);
        dest.writeDouble(location.getLatitude());
        dest.writeDouble(location.getLongitude());
        dest.writeLong(size);
        dest.writeInt(options);
        dest.writeLong(navSize);
    }

    /**
     * Derives paths from filename. For "city.zip" it checks maps/city.zip, nav/city.gh.zip and the
     * directory nav/city. String.replace changes every ".zip" occurrence, not just the suffix.
     * Sizes are overwritten only by non-empty files.
     */
    private void readLocalProperties(Context ctx) {
        File mapFile = new File(ctx.getFilesDir(), "maps/" + filename);
        availableLocally = mapFile.exists();
        if (availableLocally && mapFile.length() > 0) {
            size = mapFile.length();
        }
        File navMapFile = new File(ctx.getFilesDir(), "nav/" + filename.replace(".zip", ".gh.zip"));
        if (navMapFile.exists() && navMapFile.length() > 0) {
            navSize = navMapFile.length();
        }
        File navDir = new File(ctx.getFilesDir(), "nav/" + filename.replace(".zip", ""));
        // Navigation counts as present only when the directory holds at least five entries.
        // isDirectory short-circuits before listFiles can be called on a missing path.
        navigationAvailable = navDir.isDirectory() && navDir.listFiles().length >= 5;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The watch flags are per-file preference keys, such as "onWatch:city.zip", defaulting to
        // false.
        availableOnWatch = prefs.getBoolean("onWatch:" + filename, false);
        navigationAvailableOnWatch = prefs.getBoolean("onWatchNav:" + filename, false);
    }

    /**
     * Writes the eight columns in the order the CSV constructors read them, so a saved list
     * reloads through loadFromCSV.
     */
    public void printCSV(CSVPrinter printer) throws IOException {
        printer.printRecord(filename, cityName, countryCode, String.valueOf(location.getLatitude()),
                String.valueOf(location.getLongitude()), String.valueOf(size), String.valueOf(options),
                String.valueOf(navSize));
    }

    /**
     * Returns an empty list when the file can't be opened. Records that throw are logged and
     * skipped, and invalid ones are dropped silently.
     */
    public static List<MapData> loadFromCSV(Context ctx, File f) {
        List<MapData> list = new ArrayList<>();
        CSVParser parser;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f)), 65536);
            parser = new CSVParser(reader, CSVFormat.EXCEL);
        }
        catch (Exception ex) {
            return list;
        }
        try {
            // getRecords parses the whole file before any entry is built, so a parse failure here
            // yields an empty list.
            List<CSVRecord> rec = parser.getRecords();
            for (CSVRecord r : rec) {
                try {
                    MapData data = new MapData(ctx, r);
                    if (data.isValid()) {
                        list.add(data);
                    }
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                    // Ignored
                }
            }
        }
        catch (Exception ex) {
        }
        finally {
            // Closed also when reading the records fails.
            try {
                parser.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Overwrites f. IOExceptions are only logged, so callers can't tell whether the file is
     * complete. Closing in finally flushes whatever was written.
     */
    public static void saveToCSV(File f, List<MapData> maps) {
        CSVPrinter printer = null;
        try {
            printer = new CSVPrinter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"), CSVFormat.EXCEL);
            for (MapData info : maps) {
                info.printCSV(printer);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            if (printer != null) {
                try {
                    printer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * A lighter refresh than readLocalProperties. It leaves sizes and navigationAvailableOnWatch
     * alone, needs only the nav directory to exist without the five-entry check, and assigns the
     * flags directly, so no listener is notified.
     */
    public void updateState(Context ctx) {
        File mapFile = new File(ctx.getFilesDir(), "maps/" + filename);
        availableLocally = mapFile.exists();
        File navFile = new File(ctx.getFilesDir(), "nav/" + filename.replace(".zip", ""));
        navigationAvailable = navFile.isDirectory();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        availableOnWatch = prefs.getBoolean("onWatch:" + filename, false);
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isAvailableLocally() {
        return availableLocally;
    }

    public void setAvailableLocally(boolean a) {
        // Listeners fire only on an actual change. Setting true twice notifies once.
        boolean updated = a != availableLocally;
        availableLocally = a;
        if (updated) triggerListeners(StateChangeEnum.LocalAvailability);
    }

    public boolean isAvailableOnWatch() {
        return availableOnWatch;
    }

    /**
     * Same change-only notification as setAvailableLocally.
     */
    public void setAvailableOnWatch(boolean a) {
        boolean updated = a != availableOnWatch;
        availableOnWatch = a;
        if (updated) triggerListeners(StateChangeEnum.WatchAvailability);
    }

    public float getWatchUploadProgress() {
        return watchUploadProgress;
    }

    public void setWatchUploadProgress(float watchUploadProgress) {
        this.watchUploadProgress = watchUploadProgress;
    }

    /**
     * Tells listeners which availability flag changed.
     */
    public enum StateChangeEnum {
        LocalAvailability,
        WatchAvailability
    }

    /**
     * Carries navigationAvailable but not navigationAvailableOnWatch or watchUploadProgress. The
     * keys must match the Bundle constructor.
     */
    public Bundle asBundle() {
        Bundle b = new Bundle();
        b.putString("filename", filename);
        b.putString("cityName", cityName);
        b.putDouble("lat", location.getLatitude());
        b.putDouble("lng", location.getLongitude());
        b.putString("countryCode", countryCode);
        b.putLong("size", size);
        b.putBoolean("availableLocally", availableLocally);
        b.putBoolean("availableOnWatch", availableOnWatch);
        b.putBoolean("navigationAvailable", navigationAvailable);
        b.putInt("options", options);
        b.putLong("navSize", navSize);
        return b;
    }

    /**
     * Same keys as asBundle, for wearable data transfer. They must match the DataMap constructor.
     */
    public DataMap asDataMap() {
        DataMap b = new DataMap();
        b.putString("filename", filename);
        b.putString("cityName", cityName);
        b.putDouble("lat", location.getLatitude());
        b.putDouble("lng", location.getLongitude());
        b.putString("countryCode", countryCode);
        b.putLong("size", size);
        b.putBoolean("availableLocally", availableLocally);
        b.putBoolean("availableOnWatch", availableOnWatch);
        b.putBoolean("navigationAvailable", navigationAvailable);
        b.putInt("options", options);
        b.putLong("navSize", navSize);
        return b;
    }


    /**
     * Called synchronously on the thread that invoked the setter, with the map and the changed
     * flag.
     */
    public interface OnStateChangeListener {
        void onStateChanged(MapData map, StateChangeEnum state);
    }

    public int getOptions() {
        return options;
    }

    public void setOptions(int options) {
        this.options = options;
    }

    public long getNavSize() {
        return navSize;
    }

    public void setNavSize(long navSize) {
        this.navSize = navSize;
    }

    public void addStateListener(OnStateChangeListener list) {
        listeners.add(list);
    }

    public void removeStateListener(OnStateChangeListener list) {
        listeners.remove(list);
    }

    /**
     * Iterates the live set, so a listener should not add or remove listeners from inside
     * onStateChanged.
     */
    private void triggerListeners(StateChangeEnum event) {
        for (OnStateChangeListener list : listeners) {
            list.onStateChanged(this, event);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two entries for the same file compare equal even if size or options differ;
        // equalsWithDetails covers those. A null filename falls back to identity.
        if (o instanceof MapData && filename != null)
            return filename.equals(((MapData) o).getFilename());
        return super.equals(o);
    }

    public boolean equalsWithDetails(MapData o) {
        // Requires a non-null filename and argument. It also compares size and options.
        return filename.equals(o.getFilename()) && size == o.size && options == o.options;
    }

    @Override
    public int hashCode() {
        // Hashes the file name to stay consistent with equals.
        if (filename != null) return filename.hashCode();
        return super.hashCode();
    }

    /**
     * Bit tests on options. For example, options 6 (binary 110) gives coast false, navigation
     * true, removed true and imported false.
     */
    public boolean isCoastProcessingOn() {
        return (options & 1) > 0;
    }

    public boolean supportsNavigation() {
        return (options & 2) > 0;
    }

    public boolean isNavigationAvailable() {
        return navigationAvailable;
    }

    public void setNavigationAvailable(boolean navigationAvailable) {
        this.navigationAvailable = navigationAvailable;
    }

    public boolean isRemoved() {
        return (options & 4) > 0;
    }

    public boolean isImported() {
        return (options & 8) > 0;
    }

    /**
     * Touches only bit 8. Options 3 becomes 11 with true and returns to 3 with false. No listener
     * is notified.
     */
    public void setImported(boolean a) {
        if (a) {
            options |= 8;
        }
        else {
            options &= ~8;
        }
    }

    @Override
    public String toString() {
        // Gives, for example, "Oslo - NO". A null or empty city name falls back to
        // Object.toString.
        if (cityName != null && cityName.length() > 0)
            return cityName + " - " + countryCode;
        return super.toString();
    }
}
