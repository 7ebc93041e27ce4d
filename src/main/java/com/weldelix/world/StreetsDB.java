/*
 * Builds and queries a per-map SQLite search index of street names and city or town names, drawn
 * from a GraphHopper routing graph and a mapsforge map file. getInstance hands out one shared,
 * reference-counted helper per map filename. buildStreetIndex then either reloads city data from
 * an index that shared preferences mark as complete, or walks every graph edge and every map tile
 * to fill both tables, and finally fires a one-shot listener. Street searches match a lowercased
 * name run through Helpers.flattenToAscii with LIKE, then filter by word start and by distance
 * from an optional city point. City lookups use the in-memory maps filled during indexing when
 * they hold data, and fall back to the cities table otherwise.
 */
package com.weldelix.world;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.preference.PreferenceManager;

import com.graphhopper.GraphHopper;
import com.graphhopper.coll.MapEntry;
import com.graphhopper.routing.util.AllEdgesSkipIterator;
import com.graphhopper.storage.LevelGraphStorage;
import com.graphhopper.util.PointList;
import com.weldelix.world.data.MapData;
import com.weldelix.world.utils.Helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.reader.MapFile;

/**
 * SQLiteOpenHelper whose database file takes the map filename as its name, because DATABASE_NAME
 * is null, so each map has its own street and city tables.
 */
public class StreetsDB extends SQLiteOpenHelper {
    /**
     * Callback raised when buildStreetIndex finishes. The stored listener is cleared right after
     * the call, so a new one must be set before each build that should report.
     */
    public interface StreetDBEventsListener {
        void onInitDone();
    }

    public static final double DEFAULT_CITY_RADIUS = 8000D; // 5 miles
    private static final String DATABASE_NAME = null; // use this name to help debug instead of using MapData name
    /**
     * Raising this version makes SQLite call onUpgrade, which drops both tables and clears the
     * preference flags so that the next build indexes from scratch.
     */
    private static final int DATABASE_VERSION = 5;

    private static final String TABLE_STREET_NAMES = "tableStreetNames";
    private static final String COLUMN_EDGE_ID = "edgeId";
    private static final String COLUMN_STREET_NAME = "streetName";
    private static final String COLUMN_STREET_NAME_LATIN = "streetNameLatin";
    private static final String COLUMN_BASE_NODE = "baseNode";
    private static final String COLUMN_ADJ_NODE = "adjNode";
    private static final String COLUMN_POINT_LAT = "pointLat";
    private static final String COLUMN_POINT_LNG = "pointLng";
    /**
     * Edge id is the primary key, so INSERT OR IGNORE drops a second row for the same edge. This
     * column order fixes the cursor indexes that SELECT * readers use: 0 edge id, 1 name, 2 latin
     * name, 3 adjacent node, 4 latitude, 5 longitude.
     */
    private static final String TABLES_STREET_NAMES_CREATE =
            "create table " + TABLE_STREET_NAMES + "(" +
                    COLUMN_EDGE_ID + " integer primary key, " +
                    COLUMN_STREET_NAME + " text not null, " +
                    COLUMN_STREET_NAME_LATIN + " text not null, " +
                    COLUMN_ADJ_NODE + " integer, " +
                    COLUMN_POINT_LAT + " double, " +
                    COLUMN_POINT_LNG + " double" +
                    ");";

    private static final String TABLE_CITIES_NAMES = "tableCitiesNames";
    private static final String COLUMN_CITY_ID = "cityId";
    private static final String COLUMN_CITY_NAME = "cityName";
    private static final String COLUMN_CITY_NAME_LATIN = "cityLatinName";
    private static final String COLUMN_CITY_TYPE = "cityType";
    /**
     * SELECT * readers use these cursor indexes: 0 id, 1 name, 2 latin name, 3 type, 4 latitude, 5
     * longitude. The type column holds the mapsforge place value, either "city" or "town".
     */
    private static final String TABLES_CITIES_NAMES_CREATE =
            "create table " + TABLE_CITIES_NAMES + "(" +
                    COLUMN_CITY_ID + " integer primary key, " +
                    COLUMN_CITY_NAME + " text not null, " +
                    COLUMN_CITY_NAME_LATIN + " text not null, " +
                    COLUMN_CITY_TYPE + " text not null, " +
                    COLUMN_POINT_LAT + " double, " +
                    COLUMN_POINT_LNG + " double" +
                    ");";

    private SharedPreferences prefs = null;
    private String dbName = null;
    private MapData mapData = null;
    private String mapDataLocalFilePath = null;
    private File debugFile = null;
    /**
     * Set by onCreate when SQLite has just made a fresh file. Preference flags outlive the
     * database file, so this forces both indexes to be rebuilt even when the flags claim they are
     * done.
     */
    private boolean justCreated = false;
    private GraphHopper hopper = null;
    /**
     * In-memory city index keyed by the flattened name. All four collections are cleared and
     * refilled together by buildStreetIndex through indexCityNames, and they are read by the city
     * lookup methods.
     */
    private Set<String> citiesSet = new HashSet<>();
    private Map<String, String> latin2CityName = new HashMap<>();
    /**
     * Keyed by the original city name rather than the flattened one, so lookups go through
     * latin2CityName first.
     */
    private Map<String, String> cityName2CityType = new HashMap<>();
    private Map<String, Location> latin2CityLocation = new HashMap<>();

    private boolean indexReady = false;
    private boolean indexDBExists = false;
    /**
     * Read and written only inside synchronized(this), so a single buildStreetIndex call runs at a
     * time; a second caller gets false at once.
     */
    private boolean indexing = false;
    private StreetDBEventsListener listener;

    /**
     * Shared helpers keyed by map filename, each paired with a count of holders. Both maps change
     * only while the lock on streetsDB is held.
     */
    private static Map<String, StreetsDB> streetsDB = new HashMap<>();
    private static Map<String, Integer> streetsDBRefCount = new HashMap<>();

    /**
     * Returns the shared helper for this map's filename. On first use it is created with a count
     * of zero, and the count is then raised by one, so the first caller leaves it at 1.
     */
    public static StreetsDB getInstance(Context context, MapData mapData) {
        synchronized (streetsDB) {
            String dbName = mapData.getFilename();
            if (!streetsDB.containsKey(dbName)) {
                streetsDB.put(dbName, new StreetsDB(context, mapData));
                streetsDBRefCount.put(dbName, 0);
            }
            int cnt = streetsDBRefCount.get(dbName);
            cnt++;
            streetsDBRefCount.put(dbName, cnt);
            StreetsDB result = streetsDB.get(dbName);
            return result;
        }
    }

    /**
     * Drops one reference. When the count reaches zero, the helper leaves the map and the next
     * getInstance creates a new one. A name with no count entry is removed unconditionally.
     */
    public static void releaseInstance(String dbName) {
        synchronized (streetsDB) {
            if (streetsDBRefCount.containsKey(dbName)) {
                int cnt = streetsDBRefCount.get(dbName);
                cnt--;
                if (cnt <= 0) {
                    streetsDB.remove(dbName);
                    streetsDBRefCount.remove(dbName);
                } else {
                    streetsDBRefCount.put(dbName, cnt);
                }
            } else {
                streetsDB.remove(dbName);
            }
        }
    }

    public StreetsDB(Context context, MapData mapData) {
        super(context, DATABASE_NAME == null ? mapData.getFilename() : DATABASE_NAME, null, DATABASE_VERSION);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.dbName = mapData.getFilename();
        this.mapData = mapData;
        // Swaps a ".zip" extension for ".map", so "region.zip" resolves to files/maps/region.map;
        // indexCityNames reads cities from that file.
        this.mapDataLocalFilePath = (new File(context.getFilesDir(), "maps/" + mapData.getFilename().replace(".zip", ".map"))).getAbsolutePath();
        if (DATABASE_NAME == null)
            this.debugFile = context.getFilesDir();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Creates both tables, then lookup indexes on the two street name columns. A failure while
        // creating those indexes is only logged, so the tables still stand.
        sqLiteDatabase.execSQL(TABLES_STREET_NAMES_CREATE);
        sqLiteDatabase.execSQL(TABLES_CITIES_NAMES_CREATE);
        try {
            sqLiteDatabase.execSQL("CREATE INDEX " + "latin_name_index" + " ON " + TABLE_STREET_NAMES + " (" + COLUMN_STREET_NAME_LATIN + ")");
            sqLiteDatabase.execSQL("CREATE INDEX " + "street_name_index" + " ON " + TABLE_STREET_NAMES + " (" + COLUMN_STREET_NAME + ")");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        justCreated = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // delete existing tables
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_STREET_NAMES);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_CITIES_NAMES);
        // Clearing both flags makes the next build rescan the graph and the map file instead of
        // trusting the dropped tables.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("indexingDone:" + dbName);
        editor.remove("citiesIndexExists:" + dbName);
        editor.apply();
        // create again
        onCreate(sqLiteDatabase);
    }

    /**
     * Counts rows in the street table; returns 0 when the cursor is null or yields no row.
     */
    private int getRowCount(SQLiteDatabase db) {
        String countQuery = "SELECT COUNT (*) FROM " + TABLE_STREET_NAMES;
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    public boolean isIndexReady() {
        return indexReady;
    }

    /**
     * Returns false without work in three cases: no graph is known, another build is running, or
     * the index must be built while the caller is on the UI thread. Otherwise it returns true
     * after loading or building the index and notifying the listener.
     */
    public boolean buildStreetIndex(GraphHopper hopper, boolean uiThread) {
        if (this.hopper == null && hopper == null)
            return false;
        synchronized (this) {
            if (indexing == true)
                return false;
            indexing = true;
        }
        SQLiteDatabase db = getWritableDatabase();
        // The index counts as present only if the preference flag says an earlier build finished
        // and SQLite did not just create an empty file.
        indexDBExists = prefs.getBoolean("indexingDone:" + dbName, false) && !justCreated;

        // Fast path: street rows are already on disk, so only the city maps are reloaded into
        // memory.
        if (indexDBExists) {
            if (this.hopper == null && hopper != null)
                this.hopper = hopper;
            citiesSet.clear();
            latin2CityName.clear();
            cityName2CityType.clear();
            latin2CityLocation.clear();
            // Reads the cities table here, or scans the map file when the cities flag is missing.
            indexCityNames(db);
            db.close();
            indexReady = true;
            synchronized (this) {
                indexing = false;
            }
            try {
                if (listener != null) {
                    listener.onInitDone();
                }
                listener = null;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return true;
        } else {
            // building the index is too heavy for the UI thread
            if (uiThread) {
                db.close();
                synchronized (this) {
                    indexing = false;
                }
                return false;
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        // Records the time a full build started, under a key for this map.
        editor.putLong("workerDate:" + dbName, System.currentTimeMillis());
        editor.apply();

        if (this.hopper == null && hopper != null)
            this.hopper = hopper;
        indexReady = false;
        citiesSet.clear();
        latin2CityName.clear();
        cityName2CityType.clear();
        latin2CityLocation.clear();
        // The cast requires the hopper's graph to be a LevelGraphStorage. getAllEdges visits every
        // edge, and all inserts run in one transaction so they do not each commit separately.
        LevelGraphStorage graph = (LevelGraphStorage) this.hopper.getGraph();
        AllEdgesSkipIterator iterator = graph.getAllEdges();
        long startTS = System.currentTimeMillis();
        int insertsCnt = 0;

        long res = -1;
        try {
            String sqlInsertName = "INSERT OR IGNORE INTO " + TABLE_STREET_NAMES + " (" +
                    COLUMN_EDGE_ID + ", " + COLUMN_STREET_NAME + ", " + COLUMN_STREET_NAME_LATIN + ", " +
                    COLUMN_ADJ_NODE + ", " +
                    COLUMN_POINT_LAT + ", " + COLUMN_POINT_LNG + ") " +
                    "VALUES (?, ?, ?, ?, ?, ?)";
            SQLiteStatement stmtInsertName = db.compileStatement(sqlInsertName);
            db.beginTransaction();
            while (iterator.next()) {
                int edgeId = iterator.getEdge();
                int adjNode = iterator.getAdjNode();
                String name = iterator.getName();
                // Mode 2 yields the inner points of the way and then the adjacent node, so every
                // edge has a point; the stored point is the first inner point where there is one.
                PointList list = iterator.fetchWayGeometry(2);
                // Only named edges that yield geometry are indexed. The latin column holds the
                // lowercased name passed through Helpers.flattenToAscii, and it is what the LIKE
                // search runs against.
                if (name != null && name.length() > 0 && list.size() > 0) {
                    String latin = Helpers.flattenToAscii(name.toLowerCase());
                    Location loc = new Location("indexLoc");
                    loc.setLatitude(list.getLat(0));
                    loc.setLongitude(list.getLon(0));

                    stmtInsertName.bindLong(1, edgeId);
                    stmtInsertName.bindString(2, name);
                    stmtInsertName.bindString(3, latin);
                    stmtInsertName.bindLong(4, adjNode);

                    stmtInsertName.bindDouble(5, list.getLat(0));
                    stmtInsertName.bindDouble(6, list.getLon(0));

                    // An insert that throws is ignored, so one bad row does not abort the
                    // transaction; clearBindings resets the statement for the next edge.
                    try {
                        res = stmtInsertName.executeInsert();
                    } catch (Exception ex) {
                    }
                    stmtInsertName.clearBindings();
                    if (res != -1)
                        insertsCnt++;
                }
            }
            // Commits the street rows before the city pass, which uses the same connection and
            // opens a transaction of its own.
            db.setTransactionSuccessful();
            db.endTransaction();

            indexCityNames(db);
            // The done flag is written only when no exception escaped the street inserts or the
            // city indexing call.
            indexDBExists = true;
            editor = prefs.edit();
            editor.putBoolean("indexingDone:" + dbName, indexDBExists);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            db.close();
        }

        long elapsed = System.currentTimeMillis() - startTS;

        indexReady = true;
        synchronized (this) {
            indexing = false;
        }

        // The listener is called once and then dropped. Any exception it throws is logged and does
        // not change the result.
        try {
            if (listener != null) {
                listener.onInitDone();
            }
            listener = null;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Fills the in-memory city maps in one of two ways. When the preference flag says the table
     * was built, it reads the cities table. Otherwise it scans the map file's points of interest
     * and writes the table. If the map file does not exist, the scan branch does nothing and
     * leaves the flag unset.
     */
    private void indexCityNames(SQLiteDatabase db) {
        boolean indexingSuccess = true;

        // once built - store flag
        boolean citiesIndexExists = prefs.getBoolean("citiesIndexExists:" + dbName, false) && !justCreated;

        if (citiesIndexExists) {
            try {
                Cursor cur = db.query(true, TABLE_CITIES_NAMES,
                        new String[] {COLUMN_CITY_NAME, COLUMN_CITY_NAME_LATIN, COLUMN_CITY_TYPE, COLUMN_POINT_LAT, COLUMN_POINT_LNG},
                        null, null, null, null, null, null);
                if (cur != null) {
                    try {
                        while (cur.moveToNext()) {
                            String latin = cur.getString(1);
                            citiesSet.add(latin);
                            latin2CityName.put(latin, cur.getString(0));
                            Location cityLoc = new Location("cityLoc");
                            cityLoc.setLatitude(cur.getDouble(3));
                            cityLoc.setLongitude(cur.getDouble(4));
                            latin2CityLocation.put(latin, cityLoc);
                            cityName2CityType.put(cur.getString(0), cur.getString(2));
                        }
                    }
                    finally {
                        cur.close();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            long ts = System.currentTimeMillis();

            File mapDataFile = new File(this.mapDataLocalFilePath);
            if (mapDataFile.exists()) {
                MapFile mapFile = new MapFile(mapDataFile);
                try {
                    Map<String, List<Location>> latin2Locations = new HashMap<>();
                    final int tileSize = StreetsDB.DEFAULT_TILE_SIZE;
                    // Scans zoom levels 6 through 12, clipped to the levels the file holds; a file
                    // with levels 8 to 14 is read at 8 to 12. At each level every tile covering
                    // the file's bounding box is read, so a place seen at several zooms adds
                    // several positions.
                    for (int zoom = Math.max(6, mapFile.getMapFileInfo().zoomLevelMin); zoom <= Math.min(mapFile.getMapFileInfo().zoomLevelMax, 12); zoom++) {
                        int minTileX = MercatorProjection.longitudeToTileX(mapFile.getMapFileInfo().boundingBox.minLongitude, (byte) zoom);
                        int maxTileX = MercatorProjection.longitudeToTileX(mapFile.getMapFileInfo().boundingBox.maxLongitude, (byte) zoom);
                        int minTileY = MercatorProjection.latitudeToTileY(mapFile.getMapFileInfo().boundingBox.minLatitude, (byte) zoom);
                        int maxTileY = MercatorProjection.latitudeToTileY(mapFile.getMapFileInfo().boundingBox.maxLatitude, (byte) zoom);

                        // Taking min and max keeps the loops valid whatever order the projection
                        // returns, since tile y grows southward and maxLatitude gives the smaller
                        // y.
                        for (int x = Math.min(minTileX, maxTileX); x <= Math.max(minTileX, maxTileX); x++) {
                            for (int y = Math.min(minTileY, maxTileY); y <= Math.max(minTileY, maxTileY); y++) {
                                Tile queryTile = new Tile(x, y, (byte) zoom, tileSize);
                                MapReadResult res = mapFile.readMapData(queryTile);
                                for (int i = 0; i < res.pointOfInterests.size(); i++) {
                                    PointOfInterest poi = res.pointOfInterests.get(i);
                                    for (int j = 0; j < poi.tags.size(); j++) {
                                        Tag tag = poi.tags.get(j);
                                        // Only place=city and place=town points count; other place
                                        // values are skipped.
                                        if ("place".equals(tag.key) && ("city".equals(tag.value) || "town".equals(tag.value))) {
                                            if (j + 1 < poi.tags.size()) {
                                                // the tag following the place type holds the city name
                                                Tag nameTag = poi.tags.get(++j);
                                                String latin = Helpers.flattenToAscii(nameTag.value);
                                                // The first sighting of a flattened name fixes its
                                                // original spelling and type. Later points with the
                                                // same flattened name only add positions.
                                                if (!citiesSet.contains(latin)) {
                                                    citiesSet.add(latin);
                                                    latin2CityName.put(latin, nameTag.value);
                                                    latin2Locations.put(latin, new ArrayList<Location>());
                                                    cityName2CityType.put(nameTag.value, tag.value);
                                                }

                                                Location loc = new Location("mapsforge");
                                                loc.setLatitude(poi.position.latitude);
                                                loc.setLongitude(poi.position.longitude);
                                                latin2Locations.get(latin).add(loc);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    String sqlInsertName = "INSERT OR IGNORE INTO " + TABLE_CITIES_NAMES + " (" +
                            COLUMN_CITY_ID + ", " + COLUMN_CITY_NAME + ", " + COLUMN_CITY_NAME_LATIN + ", " + COLUMN_CITY_TYPE + ", " +
                            COLUMN_POINT_LAT + ", " + COLUMN_POINT_LNG + ") " +
                            "VALUES (?, ?, ?, ?, ?, ?)";
                    SQLiteStatement stmtInsertName = db.compileStatement(sqlInsertName);

                    int cnt = 0;
                    db.beginTransaction();
                    // Ids run 0, 1, 2, … in set iteration order. Each city's stored point is the
                    // midpoint chosen from all of its sightings.
                    for (String latinCityName : citiesSet) {
                        Location cityMidPoint = getMidPoint(latin2Locations.get(latinCityName));
                        latin2CityLocation.put(latinCityName, cityMidPoint);

                        stmtInsertName.bindLong(1, cnt++);
                        stmtInsertName.bindString(2, latin2CityName.get(latinCityName));
                        stmtInsertName.bindString(3, latinCityName);
                        stmtInsertName.bindString(4, cityName2CityType.get(latin2CityName.get(latinCityName)));
                        stmtInsertName.bindDouble(5, cityMidPoint.getLatitude());
                        stmtInsertName.bindDouble(6, cityMidPoint.getLongitude());
                        try {
                            stmtInsertName.executeInsert();
                        } catch (Exception ex) {
                        }
                        stmtInsertName.clearBindings();
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    indexingSuccess = false;
                }

                // once built - store flag
                SharedPreferences.Editor editor = prefs.edit();
                // The flag records whether the scan and inserts finished without an exception, so
                // a failed scan is retried on the next build.
                editor.putBoolean("citiesIndexExists:" + dbName, indexingSuccess);
                editor.apply();
                // Elapsed scan time in milliseconds, printed to standard output.
                ts = System.currentTimeMillis() - ts;
                System.out.println(ts);
            }
        }
    }

    /**
     * Picks the sighting nearest to the plain latitude and longitude average, so the result is
     * always a real sighting. For example, points on the equator at longitudes 0, 1 and 5 average
     * to 2, and the sighting at 1 is returned. An empty list gives null.
     */
    private Location getMidPoint(List<Location> cityLocations) {
        double sumLat = 0D;
        double sumLng = 0D;
        double cnt = 0D;
        for (Location loc : cityLocations) {
            sumLat += loc.getLatitude();
            sumLng += loc.getLongitude();
            cnt += 1;
        }
        if (cnt == 0) {
            return null;
        }

        final Location refPoint = new Location("refPoint");
        refPoint.setLatitude(sumLat / cnt);
        refPoint.setLongitude(sumLng / cnt);
        Location result = null;
        double refDistance = Double.MAX_VALUE;

        // pick the known location closest to the average position
        for (Location loc : cityLocations) {
            double dist = refPoint.distanceTo(loc);
            if (dist < refDistance) {
                refDistance = dist;
                result = loc;
            }
        }

        return result;
    }

    /**
     * Adds streetName to result if nameLike occurs in name at a word start. When refLoc is given,
     * some location in streetLocs must also lie within cityRadius metres of it. Only the first
     * occurrence that passes the word check is considered.
     */
    private void checkName(Set<String> result, String name, String streetName, String nameLike,
                           List<Location> streetLocs, Location refLoc, double cityRadius) {
        int idx = name.indexOf(nameLike);
        while (idx != -1) {
            // skip matches that start in the middle of a word
            if (idx != 0 && name.charAt(idx-1) != ' ' && name.charAt(idx) > 'Z') {
                idx = name.indexOf(nameLike, idx + 1);
                continue;
            }
            if (refLoc != null) {
                boolean foundInCity = false;
                for (Location ptLoc : streetLocs) {
                    if (ptLoc.distanceTo(refLoc) < cityRadius) {
                        foundInCity = true;
                        break;
                    }
                }
                if (foundInCity)
                    result.add(streetName);
            }
            else
                result.add(streetName);
            break;
        }
    }

    private static final int DEFAULT_TILE_SIZE = 256;

    /**
     * Returns distinct original street names whose flattened form contains nameLike at a word
     * start. When cityLoc is given, only streets whose stored point lies within
     * DEFAULT_CITY_RADIUS metres of it are kept. Errors are logged and the names found so far are
     * returned.
     */
    public Collection<String> getStreetNamesLike(String nameLike, LatLong cityLoc) {
        // The index column is lowercase, so the term that checkName searches in it is too.
        nameLike = nameLike.toLowerCase();
        Set<String> result = new HashSet<>();
        Location refLoc = null;
        double cityRadius = Double.MAX_VALUE;
        if (cityLoc != null) {
            refLoc = new Location("cityRefLoc");
            refLoc.setLatitude(cityLoc.latitude);
            refLoc.setLongitude(cityLoc.longitude);
            cityRadius = StreetsDB.DEFAULT_CITY_RADIUS;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = null;
        try {
            // Each row carries one stored point, so the list is cleared and refilled for every
            // row.
            ArrayList<Location> locs = new ArrayList<>();
            cur = db.rawQuery("SELECT * FROM " + TABLE_STREET_NAMES +
                    " WHERE " + COLUMN_STREET_NAME_LATIN + " LIKE ?",
                    new String[] {"%" + nameLike.toLowerCase() + "%"});
            while (cur.moveToNext()) {
                locs.clear();
                String streetName = cur.getString(1);
                String name = cur.getString(2);
                Location loc = new Location("indexLoc");
                loc.setLatitude(cur.getDouble(4));
                loc.setLongitude(cur.getDouble(5));
                locs.add(loc);
                checkName(result, name, streetName, nameLike, locs, refLoc, cityRadius);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (cur != null)
                cur.close();
        }
        return result;
    }

    /**
     * Returns the full geometry of each edge whose original name equals streetName exactly,
     * rebuilt from the hopper graph; mode 3 gives base node, inner points and adjacent node. When
     * cityLoc is given, an edge is kept only if its first point lies within 16000 m, twice the
     * city radius. Edges whose lookup throws are logged and skipped.
     */
    public List<PointList> getPointListsForStreet(String streetName, Location cityLoc) {
        List<PointList> result = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cur = null;
        try {
            double cityRadius = 2 * StreetsDB.DEFAULT_CITY_RADIUS;
            cur = db.rawQuery("SELECT * FROM " + TABLE_STREET_NAMES +
                            " WHERE " + COLUMN_STREET_NAME + " = ?",
                    new String[] {streetName});
            while (cur.moveToNext()) {
                int edgeId = cur.getInt(0);
                int adjNode = cur.getInt(3);
                try {
                    PointList list = hopper.getGraph().getEdgeProps(edgeId, adjNode).fetchWayGeometry(3);
                    if (list.size() == 0)
                        continue;
                    if (cityLoc != null) {
                        Location ptloc = new Location("ptLoc");
                        ptloc.setLatitude(list.getLat(0));
                        ptloc.setLongitude(list.getLon(0));
                        if (ptloc.distanceTo(cityLoc) < cityRadius)
                            result.add(list);
                    }
                    else
                        result.add(list);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    continue;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (cur != null)
                cur.close();
        }
        return result;
    }

    public StreetDBEventsListener getListener() {
        return listener;
    }

    public void setListener(StreetsDB.StreetDBEventsListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first non-null hopper is kept; later calls cannot replace it.
     */
    public void setHopper(GraphHopper hopper) {
        if (hopper != null && this.hopper == null) {
            this.hopper = hopper;
        }
    }

    /**
     * Answers from the in-memory maps when they hold cities, otherwise from the cities table. A
     * null cityType returns every city; otherwise only cities whose stored type equals it, such as
     * "town", are returned.
     */
    public Collection<MapEntry<String, Location>> getAllCityNames(String cityType) {
        Set<MapEntry<String, Location>> result = new HashSet<>();
        if (citiesSet.size() > 0) {
            for (String name : citiesSet) {
                Location cityLoc = latin2CityLocation.get(name);
                String cityName = latin2CityName.get(name);
                if (cityType == null || cityType.equals(cityName2CityType.get(cityName)))
                    result.add(new MapEntry<String, Location>(cityName, cityLoc));
            }
        }
        else {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cur = null;
            try {
                cur = db.rawQuery("SELECT * FROM " + TABLE_CITIES_NAMES, null);
                while (cur.moveToNext()) {
                    String name = cur.getString(1);
                    String cityTypeDb = cur.getString(3);
                    if (cityType == null || cityType.equals(cityTypeDb)) {
                        Location cityLoc = new Location("StreetsDB");
                        cityLoc.setLatitude(cur.getDouble(4));
                        cityLoc.setLongitude(cur.getDouble(5));
                        result.add(new MapEntry<String, Location>(name, cityLoc));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        return result;
    }

    public Collection<MapEntry<String, Location>> getCityNamesLike(String nameLike, String cityType) {
        Set<MapEntry<String, Location>> result = new HashSet<>();
        if (citiesSet.size() > 0) {
            for (String name : citiesSet) {
                // The in-memory path searches flattened keys and accepts a hit at index 0, after a
                // space, or where the original name has a character at or below 'Z' at the same
                // index. The table path instead applies LIKE with the lowercased term plus the
                // type filter, with no word-start check.
                int idx = name.indexOf(nameLike);
                if (idx != -1) {
                    String cityName = latin2CityName.get(name);
                    while (idx != -1 && idx < name.length() && idx < cityName.length()) {
                        if (idx == 0 || name.charAt(idx - 1) == ' ' || cityName.charAt(idx) <= 'Z') {
                            Location cityLoc = latin2CityLocation.get(name);
                            if (cityType != null && !cityType.equals(cityName2CityType.get(cityName)))
                                break;
                            result.add(new MapEntry<String, Location>(latin2CityName.get(name), cityLoc));
                            break;
                        }
                        idx = name.indexOf(nameLike, idx + 1);
                    }
                }
            }
        }
        else {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cur = null;
            try {
                cur = db.rawQuery("SELECT * FROM " + TABLE_CITIES_NAMES +
                                " WHERE " + COLUMN_CITY_NAME_LATIN + " LIKE ?",
                        new String[] {"%" + nameLike.toLowerCase() + "%"});
                while (cur.moveToNext()) {
                    String name = cur.getString(1);
                    String cityTypeDb = cur.getString(3);
                    if (cityType == null || cityType.equals(cityTypeDb)) {
                        Location cityLoc = null;
                        cityLoc = new Location("StreetsDB");
                        cityLoc.setLatitude(cur.getDouble(4));
                        cityLoc.setLongitude(cur.getDouble(5));
                        result.add(new MapEntry<String, Location>(name, cityLoc));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        return result;
    }
}
