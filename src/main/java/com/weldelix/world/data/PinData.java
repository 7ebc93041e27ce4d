/*
 * Holds one map pin: an id, the file name of the map it belongs to, a color, a position, a title
 * and a pin number. The same seven fields round-trip through Bundle, Parcel, wearable DataMap and
 * CSV, and loadFromCSV and saveToCSV handle whole lists. Equality and hashing depend only on the
 * coordinates.
 */
package com.weldelix.world.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.DataMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.mapsforge.core.model.LatLong;

public class PinData implements Parcelable {

    private String id;
    private String mapRef;
    /**
     * Defaults to 1 for pins built without one. The Bundle and DataMap constructors fall back to 0
     * instead.
     */
    private int pinId = 1;
    /**
     * ARGB opaque red. It is also the fallback when a Bundle or DataMap lacks "color".
     */
    private int color = 0xFFFF0000;
    /**
     * Stays null until set. Every serializer dereferences it, so a pin needs a position before it
     * is written anywhere.
     */
    private LatLong loc = null;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Empty by default, but the Bundle, DataMap and Parcel constructors can set it to null.
     */
    private String title = "";
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMapRef() {
        return mapRef;
    }

    public void setMapRef(String mapRef) {
        this.mapRef = mapRef;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public LatLong getLoc() {
        return loc;
    }

    public void setLoc(LatLong loc) {
        this.loc = loc;
    }

    /**
     * The keys must match the DataMap constructor.
     */
    public DataMap asDataMap() {
        DataMap map = new DataMap();
        map.putString("id", id);
        map.putString("mapRef", mapRef);
        map.putInt("color", color);
        map.putDouble("lat", loc.latitude);
        map.putDouble("lng", loc.longitude);
        map.putString("title", title);
        map.putInt("pinId", pinId);
        return map;
    }

    public static final Parcelable.Creator<PinData> CREATOR = new Parcelable.Creator<PinData>() {
        public PinData createFromParcel(Parcel in) {
            return new PinData(in);
        }
        public PinData[] newArray(int size) {
            return new PinData[size];
        }
    };

    /**
     * A missing "color" keeps the red default, a missing "pinId" gives 0, and missing coordinates
     * give 0.0.
     */
    public PinData(Bundle map) {
        id = map.getString("id");
        mapRef = map.getString("mapRef");
        color = map.getInt("color", color);
        double lat = map.getDouble("lat");
        double lng = map.getDouble("lng");
        loc = new LatLong(lat, lng);
        title = map.getString("title");
        pinId = map.getInt("pinId");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    public PinData(Parcel map) {
        id = map.readString();
        mapRef = map.readString();
        color = map.readInt();
        double lat = map.readDouble();
        double lng = map.readDouble();
        loc = new LatLong(lat, lng);
        title = map.readString();
        pinId = map.readInt();
    }

    /**
     * Same key handling and defaults as the Bundle constructor.
     */
    public PinData(DataMap map) {
        id = map.getString("id");
        mapRef = map.getString("mapRef");
        color = map.getInt("color", color);
        double lat = map.getDouble("lat");
        double lng = map.getDouble("lng");
        loc = new LatLong(lat, lng);
        title = map.getString("title");
        pinId = map.getInt("pinId");
    }

    /**
     * Creates a fresh pin with a random UUID id, tied to the map by its file name. The title stays
     * empty.
     */
    public PinData(MapData map, LatLong pos, int color, int pinId) {
        super();
        id = UUID.randomUUID().toString();
        this.loc = pos;
        this.color = color;
        this.mapRef = map.getFilename();
        this.pinId = pinId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(mapRef);
        dest.writeInt(color);
        dest.writeDouble(loc.latitude);
        dest.writeDouble(loc.longitude);
        dest.writeString(title);
        dest.writeInt(pinId);
    }

    public Bundle asBundle() {
        Bundle map = new Bundle();
        map.putString("id", id);
        map.putString("mapRef", mapRef);
        map.putInt("color", color);
        map.putDouble("lat", loc.latitude);
        map.putDouble("lng", loc.longitude);
        map.putString("title", title);
        map.putInt("pinId", pinId);
        return map;
    }

    /**
     * Expects seven columns. A missing column or bad number throws, and loadFromCSV skips that
     * row. Color is a signed decimal int, so red is stored as -65536.
     */
    public PinData(CSVRecord r) {
        id = r.get(0);
        mapRef = r.get(1);
        color = Integer.parseInt(r.get(2));
        double lat = Double.parseDouble(r.get(3));
        double lng = Double.parseDouble(r.get(4));
        loc = new LatLong(lat, lng);
        title = r.get(5);
        pinId = Integer.parseInt(r.get(6));
    }

    /**
     * Column order matches the CSVRecord constructor.
     */
    public void printCSV(CSVPrinter printer) throws IOException {
        printer.printRecord(id, mapRef, String.valueOf(color),
                String.valueOf(loc.latitude), String.valueOf(loc.longitude),
                title, String.valueOf(pinId));

    }

    /**
     * Returns an empty list if the file can't be opened. Bad rows are logged and skipped, and
     * duplicates are kept.
     */
    public static List<PinData> loadFromCSV(File f) {
        List<PinData> list = new ArrayList<>();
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
            List<CSVRecord> rec = parser.getRecords();
            for (CSVRecord r : rec) {
                try {
                    PinData data = new PinData(r);
                    list.add(data);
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
     * Overwrites f. Errors are only logged, so a partial file can result without the caller
     * knowing.
     */
    public static void saveToCSV(File f, List<PinData> maps) {
        CSVPrinter printer = null;
        try {
            printer = new CSVPrinter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"), CSVFormat.EXCEL);
            for (PinData info : maps) {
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

    public int getPinId() {
        return pinId;
    }

    public void setPinId(int pinId) {
        this.pinId = pinId;
    }

    @Override
    public boolean equals(Object o) {
        // Compares coordinates only, so pins at the same point are equal even with different ids,
        // titles, colors or maps. A null location on either side falls back to identity.
        if (!(o instanceof PinData) || loc == null || ((PinData) o).loc == null)
            return super.equals(o);
        return loc.latitude == ((PinData) o).loc.latitude && loc.longitude == ((PinData) o).loc.longitude;
    }

    @Override
    public int hashCode() {
        // Built from the coordinates that equals compares.
        return loc == null ? super.hashCode() : loc.hashCode();
    }
}
