/*
 * Sets up the phone side. On the first run, or after a version increase, it copies the bundled
 * world map and unpacks the flags. It then builds three fragment screens from citiesList.csv and
 * switches between them with three tabs, hiding all but one. It passes file-chooser results on to
 * the import dialog held by the map screen, and it handles the remove-ads purchase started from
 * the settings screen.
 */
package com.weldelix.world;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.weldelix.world.data.MapData;
import com.weldelix.world.services.DataListenerService;
import com.weldelix.world.services.MapsListUpdateService;
import com.weldelix.world.utils.Helpers;

import java.io.File;
import java.util.List;

import standin.Billing;

/**
 * The phone's start: the world map, the list of maps and the settings, one shown at a time.
 */
public class MapDataActivity extends Activity implements SettingsFragment.OnPurchaseInitListener {
    /**
     * Preference keys that record whether the base files were copied and for which app version.
     */
    private static final String INIT_DONE = "phoneInitDone";
    private static final String LAST_VERSION = "phoneLastVersion";

    private Fragment[] screens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_data);

        // The base world map and the flags are copied on the first run and after an update.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // For example, a stored version of 3 with version 4 installed gives 3 < 4, so the copy
        // runs again. A fresh install has INIT_DONE false.
        if (!prefs.getBoolean(INIT_DONE, false) || prefs.getInt(LAST_VERSION, 0) < Helpers.getVersion(this)) {
            try {
                Helpers.copyResourceToFile(this, R.raw.world, Helpers.getMapFile(this).getAbsolutePath());
                Helpers.unzipResource(this, R.raw.flags48, getFilesDir() + "/flags48/");
            } catch (Exception e) {
                Log.d("MapData", "Failed to copy the base files: " + e.getMessage());
            }
            prefs.edit().putBoolean(INIT_DONE, true).putInt(LAST_VERSION, Helpers.getVersion(this)).apply();
        }

        List<MapData> maps = MapData.loadFromCSV(this, new File(getFilesDir(), "citiesList.csv"));
        // New instances are always built here; the loop below swaps in any fragment Android
        // restored.
        screens = new Fragment[]{MapDataMapFragment.newInstance(maps), MapDataListFragment.newInstance(maps),
                SettingsFragment.newInstance(this)};
        // After a recreate Android has restored the three screens; they are kept instead of added again.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (int i = 0; i < screens.length; i++) {
            // The tags "screen0" to "screen2" identify each slot across a recreate.
            Fragment restored = getFragmentManager().findFragmentByTag("screen" + i);
            if (restored == null) {
                transaction.add(R.id.screen_container, screens[i], "screen" + i);
            } else {
                screens[i] = restored;
            }
        }
        // This is committed before showScreen's own transaction, so show and hide act on fragments
        // that have already been added.
        transaction.commit();
        // The list screen reaches the map screen through INSTANCE, the restored one too.
        MapDataMapFragment.INSTANCE = (MapDataMapFragment) screens[0];
        ((SettingsFragment) screens[2]).setPurchaseInitListener(this);
        // The purchase listener was set on whichever settings fragment survived the loop. The map
        // screen is shown first.
        showScreen(0);
        findViewById(R.id.tab_map).setOnClickListener(v -> showScreen(0));
        findViewById(R.id.tab_list).setOnClickListener(v -> showScreen(1));
        findViewById(R.id.tab_settings).setOnClickListener(v -> showScreen(2));

        // Both services are started on every launch of this activity.
        startService(new Intent(this, MapsListUpdateService.class));
        startService(new Intent(this, DataListenerService.class));
    }

    /**
     * Shows the fragment at the given index and hides the others, all in one transaction. Index 0
     * is the map, 1 the list and 2 the settings.
     */
    private void showScreen(int index) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (int i = 0; i < screens.length; i++) {
            if (i == index) {
                transaction.show(screens[i]);
            } else {
                transaction.hide(screens[i]);
            }
        }
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the import request code is handled, and only while the map screen holds an open
        // importMapDialog.
        if (requestCode == ImportMapDialog.MAP_FILE_SELECT_CODE && MapDataMapFragment.importMapDialog != null) {
            MapDataMapFragment.importMapDialog.processActivityRequestResult(data, resultCode);
        }
    }

    @Override
    public void onPurchaseInit() {
        // A paid purchase is stored locally as adsRemovedPref and passed to DataListenerService to
        // commit. An unpaid one only shows a toast.
        if (Billing.purchase()) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("adsRemovedPref", true).apply();
            startService(new Intent(this, DataListenerService.class).setAction(DataListenerService.COMMIT_PURCHASE_ACTION));
        } else {
            Toast.makeText(this, R.string.purchase_unpaid, Toast.LENGTH_LONG).show();
        }
    }
}
