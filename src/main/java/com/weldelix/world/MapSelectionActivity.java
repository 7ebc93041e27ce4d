/*
 * Shows a wearable list of the maps found on the watch and hands the chosen one to MainActivity.
 * Before building the list, onCreate can take one of three shortcuts: it forwards a map already in
 * its intent, opens MainActivity bare when no maps load, or reopens the map stored under
 * "lastMap". Bundled flag and marker images are unpacked into the files directory once per app
 * version. The static items list is shared by the adapter, the item views' click handler and
 * loadItems, which a broadcast receiver reruns while the activity is resumed.
 */
package com.weldelix.world;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldelix.world.data.MapData;
import com.weldelix.world.utils.Helpers;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MapSelectionActivity extends Activity implements WearableListView.ClickListener {

    private WearableListView mListView;
    private MyListAdapter mAdapter;

    private View mapsLabel = null;

    /**
     * Static, so the list outlives this activity instance; adapter indices and item view positions
     * index straight into it.
     */
    private static ArrayList<MapData> items = new ArrayList<>();
    protected static final String INIT_UNZIP_DONE = "unzipDone";
    protected static final String LAST_VERSION = "lastVersion";

    private SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // A map already chosen is forwarded after a 150 ms delay on the Timer's thread instead of
        // building the list; the stub listener hides the label and list so they do not show in the
        // meantime.
        if (getIntent() != null && getIntent().hasExtra("mapSelectedExtra")) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Intent mapIntent = new Intent(MapSelectionActivity.this, MainActivity.class);
                    mapIntent.putExtra("mapSelectedExtra", getIntent().getBundleExtra("mapSelectedExtra"));
                    startActivity(mapIntent);
                    finish();
                    // One run only, so the timer's thread ends with it.
                    timer.cancel();
                }
            }, 150);
            WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
            stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
                @Override
                public void onLayoutInflated(WatchViewStub stub) {
                    stub.findViewById(R.id.maps_label).setVisibility(View.GONE);
                    stub.findViewById(R.id.sample_list_view).setVisibility(View.GONE);
                }
            });
            return;
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Unpacks when the flag was never set or the stored version is older than the current one,
        // e.g. stored 0 against version 5. The flag and version are written even if an unzip
        // threw, so a failed archive is only tried again after the next version change.
        if (!prefs.getBoolean(INIT_UNZIP_DONE, false) || prefs.getInt(LAST_VERSION, 0) < Helpers.getVersion(this)) {

            try {
                String basePath = getFilesDir() + "/flags48/";
                Helpers.unzipResource(this, R.raw.flags48, basePath);
            } catch (Exception e) {
                Log.d("MapSelection", "Failed to extrac maps: " + e.getMessage());
                e.printStackTrace();
            }
            try {
                String basePath = getFilesDir() + "/markers/";
                Helpers.unzipResource(this, R.raw.markers, basePath);
            } catch (Exception e) {
                Log.d("MapSelection", "Failed to extrac maps: " + e.getMessage());
                e.printStackTrace();
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(INIT_UNZIP_DONE, true);
            editor.putInt(LAST_VERSION, Helpers.getVersion(this));
            editor.apply();
        }

        loadItems();

        // With no maps at all, loadItems adds no World entry either, so this branch opens
        // MainActivity without a map extra.
        if (items.size() == 0) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        // The last opened map is matched by filename ignoring case, skipping entries whose
        // filename is null; a match skips the list entirely.
        String lastMapFilename = prefs.getString("lastMap", null);

        MapData mapData = null;
        if (lastMapFilename != null) {
            for (MapData mpd : items) {
                if (mpd.getFilename() != null && mpd.getFilename().equalsIgnoreCase(lastMapFilename)) {
                    mapData = mpd;
                    break;
                }
            }
        }

        if (mapData != null) {
            Intent mapIntent = new Intent(this, MainActivity.class);
            mapIntent.putExtra("mapSelectedExtra", mapData.asBundle());
            startActivity(mapIntent);
            finish();
            return;
        }

        // The adapter is made before the stub inflates, but the list view only exists inside the
        // listener, so mListView stays null until then.
        mAdapter = new MyListAdapter();

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mapsLabel = stub.findViewById(R.id.maps_label);
                mListView = (WearableListView) stub.findViewById(R.id.sample_list_view);
                mListView.setAdapter(mAdapter);
                mListView.setClickListener(MapSelectionActivity.this);
            }
        });
    }

    /** Fills items with the maps on the watch, World first when there is one, and tells the list. */
    private void loadItems() {
        Helpers.loadMapData(this, items);

        // The World entry goes to index 0 only when at least one map loaded, which keeps the empty
        // check in onCreate meaningful and makes position 0 the row whose centring fades the
        // label.
        if (items.size() > 0) {
            // Add the World map
            MapData mapData = new MapData(this, ("../content.map,World (online),world,55.676111,12.568333,-1").split(","));
            items.add(0, mapData);
        }
        // The adapter exists only once the list is shown.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
    }

    @Override
    public void onTopEmptyRegionClick() {
    }

    /**
     * Both actions reload the list the same way; it only receives while registered between
     * onResume and onPause.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("notifyUINewMapAction".equals(intent.getAction())) {
                    loadItems();
                }
            }
            if (intent != null) {
                if ("notifyUIDeleteMapAction".equals(intent.getAction())) {
                    loadItems();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter notifyUIFilter = new IntentFilter();
        notifyUIFilter.addAction("notifyUINewMapAction");
        notifyUIFilter.addAction("notifyUIDeleteMapAction");
        // Registered on every resume and unregistered on every pause, so the pair stays balanced
        // across the lifecycle.
        registerReceiver(mBroadcastReceiver, notifyUIFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * One row: image and text scale and fade as the row moves to or from the centre, and a tap
     * opens the map at its bound position.
     */
    private final class MyItemView extends FrameLayout
            implements WearableListView.OnCenterProximityListener, View.OnClickListener {

        private float mScale;
        /**
         * Set on every bind, since rows are recycled; 0 marks the first row, the only one that
         * fades the maps label.
         */
        private int position = 0;


        final ImageView image;
        final TextView text;

        public MyItemView(Context context) {
            super(context);
            View.inflate(context, R.layout.wearablelistview_item, this);
            image = (ImageView) findViewById(R.id.image);
            text = (TextView) findViewById(R.id.text);
            setOnClickListener(this);
        }

        public void setPosition(int pos) {
            position = pos;
        }

        @Override // WearableListView.OnCenterProximityListener
        public void onCenterPosition(boolean b) {
            if (position == 0 && mapsLabel != null) {
                mapsLabel.animate().alpha(1f);
            }
            // The centre row is full size and opaque; off-centre rows go to 80% scale and half
            // alpha.
            image.animate().scaleX(1f).scaleY(1f).alpha(1);
            text.animate().scaleX(1f).scaleY(1f).alpha(1);
        }

        @Override // WearableListView.OnCenterProximityListener
        public void onNonCenterPosition(boolean b) {
            if (position == 0 && mapsLabel != null) {
                mapsLabel.animate().alpha(0f);
            }
            image.animate().scaleX(0.8f).scaleY(0.8f).alpha(0.5f);
            text.animate().scaleX(0.8f).scaleY(0.8f).alpha(0.5f);
        }

        @Override
        public void onClick(View v) {
            Intent mapIntent = new Intent(MapSelectionActivity.this, MainActivity.class);
            MapData mapData = items.get(position);
            // Only maps with a two-letter country code are passed on; the World entry's code
            // "world" has five letters, so choosing it opens MainActivity with no extra.
            if (mapData.getCountryCode().length() == 2) {
                mapIntent.putExtra("mapSelectedExtra", mapData.asBundle());
            }

            startActivity(mapIntent);
            finish();
        }
    }

    public class MyListAdapter extends WearableListView.Adapter {

        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup group, int i) {
            return new WearableListView.ViewHolder(new MyItemView(MapSelectionActivity.this));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder viewHolder, int i) {

            MyItemView myItemView = (MyItemView) viewHolder.itemView;

            viewHolder.itemView.setTag(i);                // Set .tag on the ViewHolder.itemView

            myItemView.setPosition(i);

            MapData item = items.get(i);

            TextView textView = ((TextView) myItemView.findViewById(R.id.text));
            String cityName = item.getCityName();
            // Breaks the name before a parenthesised suffix, e.g. "World (online)" becomes "World"
            // over "(online)"; a "(" without a space before it is found but left unchanged.
            int k = cityName.indexOf('(');
            if (k != -1) {
                cityName = cityName.replace(" (", "\n(");
            }
            textView.setText(cityName);

            // A compass icon at the right end marks maps usable for navigation on the watch;
            // passing null clears it from a recycled row.
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, item.isNavigationAvailableOnWatch() ? getDrawable(R.drawable.compass_icon) : null, null);

            ImageView imageView = ((ImageView) myItemView.findViewById(R.id.image));
            Bitmap bitmap = Helpers.getBitmapForCode(MapSelectionActivity.this, item.getCountryCode(), 255);
            imageView.setImageBitmap(bitmap);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

}
