/*
 * Refreshes the locally stored map list from a CSV on the server at most once an hour, except in
 * debug builds, where every intent updates it. Each queued intent runs onHandleIntent on the
 * IntentService worker thread, which merges the downloaded rows into citiesList.csv, saves the
 * file and, half a second later, broadcasts the added and removed MapData lists. The last update
 * time is written to shared preferences only after a successful run, so a failure is retried by
 * the next intent. Failures are shown as a toast on the main thread.
 */
package com.weldelix.world.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.weldelix.world.R;
import com.weldelix.world.data.MapData;
import com.weldelix.world.utils.Helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MapsListUpdateService extends IntentService {

    private static final long LIST_UPDATE_INTERVAL = 1000*60*60*1; // one Hour
    private static final String MAP_LIST_UPDATE_URL = "city_maps_gh.csv";
    private static final String DEBUG_MAP_LIST_UPDATE_URL = "city_maps_gh.csv";

    public static final String BROADCAST_MAP_UPDATE_ACTION = "broadcastMapUpdateAction";
    public static final String LAST_UPDATE_TIME_STAMP = "lastUpdateTimeStamp";
    public static final String MAPS_ADDED_EXTRA = "mapsAddedExtra";
    public static final String MAPS_REMOVED_EXTRA = "mapsRemovedExtra";
    public static final String MAP_UPDATE_BROADCAST = "mapUpdateBroadcast";

    private SharedPreferences prefs = null;

    public MapsListUpdateService(String name) {
        super(name);
    }

    /**
     * The system creates the service through this no-argument constructor; the name labels the
     * worker thread.
     */
    public MapsListUpdateService() {
        super("MapsListUpdateService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // prefs is set here, before super queues the intent, so it is ready when onHandleIntent
        // runs on the worker thread.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long lastUpdate = prefs.getLong(LAST_UPDATE_TIME_STAMP, System.currentTimeMillis() - 2 * LIST_UPDATE_INTERVAL); // To ensure an update attempt when no prefs
        // For example, an intent that arrives 40 minutes after the last successful update returns
        // at once, while one that arrives after 61 minutes goes ahead.
        if (lastUpdate + LIST_UPDATE_INTERVAL > System.currentTimeMillis() && !Helpers.isDebug(this)) return;

        BufferedReader csvReader = null;

        try {
            InputStreamReader reader = new InputStreamReader(
                    Helpers.getInputStream(Helpers.getURLConnection(new URL(Helpers.getServerUrl(this) + (Helpers.isDebug(this) ? DEBUG_MAP_LIST_UPDATE_URL : MAP_LIST_UPDATE_URL)))));
            csvReader = new BufferedReader(reader);

            File filesDir = getFilesDir();
            File citiesFile = new File(filesDir, "citiesList.csv");
            // Local entries are indexed by filename, and each matching server row removes its
            // entry from the index. Local entries the server list never mentions stay in the list
            // unchanged.
            List<MapData> currentMapData = MapData.loadFromCSV(this, citiesFile);
            Map<String, MapData> file2MapData = new HashMap<>();

            for (MapData md : currentMapData){
                file2MapData.put(md.getFilename(), md);
            }

            final ArrayList<MapData> addedMapData = new ArrayList<>();
            final ArrayList<MapData> removedMapData = new ArrayList<>();
            String line;

            while ((line = csvReader.readLine()) != null) {
                try {
                    String[] ss = line.split(",");
                    // Lines for which MapData throws IllegalArgumentException are skipped, so one
                    // bad row does not stop the update.
                    MapData mapData = new MapData(this, ss);

                    // Rows flagged as removed are only collected here and are taken out of the
                    // list after the loop.
                    if (mapData.isRemoved()) {
                        removedMapData.add(mapData);
                        continue;
                    }

                    MapData value = file2MapData.remove(mapData.getFilename());
                    if (value == null) {
                        addedMapData.add(mapData);
                    }else if (mapData != null && !value.equalsWithDetails(mapData)) {
                        currentMapData.remove(value);
                        currentMapData.add(mapData);
                    }

                }catch (IllegalArgumentException ignored){

                }
            }

            // removeAll matches entries through MapData.equals.
            currentMapData.removeAll(removedMapData);
            currentMapData.addAll(addedMapData);

            MapData.saveToCSV(citiesFile, currentMapData);

            // Sending the broadcast with a small delay
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Intent broadcastUpdate = new Intent(MAP_UPDATE_BROADCAST);
                    broadcastUpdate.putParcelableArrayListExtra(MAPS_ADDED_EXTRA, addedMapData);
                    broadcastUpdate.putParcelableArrayListExtra(MAPS_REMOVED_EXTRA, removedMapData);
                    MapsListUpdateService.this.sendBroadcast(broadcastUpdate);
                }
            }, 500);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(LAST_UPDATE_TIME_STAMP, System.currentTimeMillis());
            editor.apply();

        } catch (Exception e) {
            e.printStackTrace();
            showToast(getString(R.string.map_list_update_failed));
        }finally {
            // Closing the BufferedReader also closes the wrapped reader and the network stream
            // under it.
            if (csvReader != null) {
                try {
                    csvReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Posts to the main looper because onHandleIntent calls this from the worker thread.
     */
    public void showToast(final String toastText) {
        final MapsListUpdateService service = this;
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(service, toastText, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }
}
