/*
 * Shows a mapsforge map whose tiles come from one store that merges a base map file with every
 * .map file found in the app's "maps/" folder, and puts one marker on top for each MapData. The
 * static mapDataList, filled once by newInstance, is the shared model: setupMap, the import
 * listener and the "mapUpdateBroadcast" receiver add markers to it and to map2Marker (keyed by
 * filename), and deletion and the broadcast remove them. MapData state changes swap a marker's
 * icon, and when a map becomes local its file is added to the running tile store. Callbacks depend
 * on lifecycle order: onCreate, then onCreateView (view, cache, layers), onResume/onPause
 * (location client, receiver), onStop (saved position), onDestroy (release).
 */
package com.weldelix.world;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.weldelix.world.data.MapData;
import com.weldelix.world.interfaces.MapWallDialogListener;
import com.weldelix.world.utils.Helpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidResourceBitmap;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

/**
 * Shows a map with markers at given locations - supports map downloading and
 * location of custom maps.
 */
public class MapDataMapFragment extends Fragment implements
        MapData.OnStateChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        MapDataDialog.OnMapShowListener,
        MapWallDialogListener {

    /**
     * Keys under which onStop saves the map center and zoom in the default shared preferences and
     * setupMap reads them back.
     */
    private static final String CENTER_LNG = "centerLng";
    private static final String CENTER_LAT = "centerLat";
    private static final String ZOOM_LEVEL = "zoomLevel";
    /**
     * Fallback center that setupMap uses when no position has been saved yet.
     */
    private static final double DEFAULT_LONGITUDE = 10;
    private static final double DEFAULT_LATITUDE = 40;
    /**
     * Shared by every instance and set only by newInstance on its first call. The import,
     * broadcast and deletion handlers change it later. It is null until newInstance has run.
     */
    private static List<MapData> mapDataList = null;
    /**
     * Holds the last import dialog opened by a long press on the map.
     */
    public static ImportMapDialog importMapDialog = null;
    /**
     * Singleton that newInstance returns once it has been created.
     */
    public static MapDataMapFragment INSTANCE = null;

    private SharedPreferences prefs = null;
    private GoogleApiClient mGoogleApiClient = null;
    private Location mLastLocation = null;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts only arrive while the
     * fragment is resumed. Removed maps lose their marker layer and their list entry. Added maps
     * are wired up as in setupMap and then shown together in a MapWallDialog.
     */
    private BroadcastReceiver mapUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "mapUpdateBroadcast".equals(intent.getAction())) {
                if (intent.hasExtra("mapsRemovedExtra")) {
                    ArrayList<Parcelable> removed = intent.getParcelableArrayListExtra("mapsRemovedExtra");
                    for (Parcelable removedParcel : removed) {
                        MapData removedMap = (MapData) removedParcel;
                        // The marker is found by filename, but mapDataList.remove goes through
                        // MapData's equals, so the parcelled copy must compare equal to the stored
                        // entry for it to be removed.
                        if (map2Marker.containsKey(removedMap.getFilename())) {
                            Marker removedMarker = map2Marker.get(removedMap.getFilename());
                            if (mapView != null && mapDataList != null) {
                                mapView.getLayerManager().getLayers().remove(removedMarker);
                                mapDataList.remove(removedMap);
                            }
                        }
                    }
                }

                // Added maps are only handled once the list exists, because they are appended to
                // it.
                if (intent.hasExtra("mapsAddedExtra") && mapDataList != null) {
                    ArrayList<Parcelable> added = intent.getParcelableArrayListExtra("mapsAddedExtra");
                    List<MapData> addedList = new ArrayList<>();
                    for (Parcelable addedParcel : added) {
                        MapData addedMap = (MapData) addedParcel;
                        // Same wiring as setupMap: state listener, marker keyed by filename,
                        // layer (only for a marker that could be built), list entry.
                        addedMap.addStateListener(MapDataMapFragment.this);
                        Marker marker = createTappableLandmarkMarker(getActivity(), addedMap);
                        if (marker != null) {
                            map2Marker.put(addedMap.getFilename(), marker);
                            mapView.getLayerManager().getLayers().add(marker);
                        }
                        mapDataList.add(addedMap);
                        addedList.add(addedMap);
                    }

                    // The dialog opens only when at least one map arrived. Picking an entry
                    // recenters the map through onMapSelected.
                    if (addedList.size() > 0) {
                        new MapWallDialog(getActivity(), addedList, MapDataMapFragment.this).show();
                    }
                }
            }
        }
    };

    /**
     * Created in initMap, which has to run before setupMap and every later use.
     */
    private MapView mapView;
    private TileRendererLayer tileRendererLayer;
    private TileCache tileCache;

    /**
     * ImportMapDialog calls this after a long-press import. It adds the marker and list entry the
     * same way setupMap does, then appends the map to citiesList.csv by reading the whole file,
     * adding the map and writing the file back.
     */
    private ImportMapDialog.MapImportListener mapImportListener = new ImportMapDialog.MapImportListener() {
        @Override
        public void onMapImported(MapData mapData) {
            mapData.addStateListener(MapDataMapFragment.this);
            Marker marker = createTappableLandmarkMarker(getActivity(), mapData);
            if (marker != null) {
                map2Marker.put(mapData.getFilename(), marker);
                mapView.getLayerManager().getLayers().add(marker);
            }
            mapDataList.add(mapData);

            File citiesFile = new File(getActivity().getFilesDir(), "citiesList.csv");
            List<MapData> currentMapData = MapData.loadFromCSV(getActivity(), citiesFile);
            currentMapData.add(mapData);
            MapData.saveToCSV(citiesFile, currentMapData);
        }
    };

    /**
     * One marker per map filename, used to find the marker to update on a state change or to take
     * off the map on removal.
     */
    private Map<String, Marker> map2Marker = new HashMap<>();
    /**
     * Icon cache keyed by "<countryCode>:<availableLocally>", so one country can have two entries,
     * one for true and one for false. Weak references let an icon be collected once nothing else
     * holds it.
     */
    private Map<String, WeakReference<Bitmap>> code2Bitmap = new HashMap<>();
    private MapDataDialog mdd = null;
    /**
     * Absolute paths of the .map files already in the tile store, so onStateChanged never adds the
     * same file twice.
     */
    private Set<String> mapSet = new HashSet<>();

    /**
     * Location client that reports to onConnected. onResume connects it and onPause disconnects
     * it.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    public MapDataMapFragment() {
    }

    /**
     * @return A new instance of fragment MapDataMapFragment.
     */
    public static MapDataMapFragment newInstance(Collection<MapData> mapDataList) {
        // Later calls return the existing instance and ignore their argument, so the list is
        // seeded only once.
        if (INSTANCE != null) {
            return INSTANCE;
        } else {
            MapDataMapFragment.mapDataList = new ArrayList<>(mapDataList);

            // Sorted by ascending getSize, so setupMap adds markers for smaller maps to the layer
            // list first.
            Collections.sort(MapDataMapFragment.mapDataList, new Comparator<MapData>() {
                @Override
                public int compare(MapData lhs, MapData rhs) {
                    return (int)(lhs.getSize() - rhs.getSize());
                }
            });

            INSTANCE = new MapDataMapFragment();
            Bundle args = new Bundle();
            INSTANCE.setArguments(args);
            return INSTANCE;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read by setupMap and written by onStop.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Mapsforge's Android graphic factory has to exist before any mapsforge view or bitmap is
        // made, so it is created here, ahead of onCreateView.
        AndroidGraphicFactory.createInstance(getActivity().getApplication());
        buildGoogleApiClient();
        if (getArguments() != null) {

        }
    }

    /**
     * Puts the MapView at index 0 of the container so the layout's other children draw above it,
     * limits zoom to levels 3 through 15, and builds the "mapcache" tile cache sized from the
     * view's tile size and overdraw factor.
     */
    private void initMap(View rootView) {
        mapView = new MapView(getActivity());
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        mapView.setBuiltInZoomControls(true);
        mapView.getMapZoomControls().setZoomLevelMin((byte) 3);
        mapView.getMapZoomControls().setZoomLevelMax((byte) 15);

        RelativeLayout container = (RelativeLayout) rootView.findViewById(R.id.map_container);
        container.addView(mapView, 0);

        tileCache = AndroidUtil.createTileCache(getActivity(), "mapcache",
                mapView.getModel().displayModel.getTileSize(), 1f,
                mapView.getModel().frameBufferModel.getOverdrawFactor());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_map_data_map, container, false);
        initMap(rootView);
        setupMap();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Restores the saved center and zoom (default latitude 40, longitude 10, zoom 5), adds the
     * tile layer, and then adds one marker per map. The tile layer goes in first, so the markers
     * draw above the tiles.
     */
    private void setupMap() {
        mapView.getModel().mapViewPosition.setCenter(
                new LatLong(prefs.getFloat(CENTER_LAT, (float) DEFAULT_LATITUDE),
                        prefs.getFloat(CENTER_LNG, (float) DEFAULT_LONGITUDE)));
        mapView.getModel().mapViewPosition.setZoomLevel((byte) prefs.getInt(ZOOM_LEVEL, 5));
        tileRendererLayer = new TileRendererLayer(tileCache, getMapFile(),
                mapView.getModel().mapViewPosition, false, false, false, AndroidGraphicFactory.INSTANCE) {
            @Override
            public boolean onLongPress(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY) {


                // A long press gives a 100 ms vibration and then opens the import dialog at the
                // pressed point. The result comes back through mapImportListener.
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(100);


                importMapDialog = new ImportMapDialog(getActivity(), tapLatLong, mapImportListener);
                importMapDialog.show();
                return super.onLongPress(tapLatLong, layerXY, tapXY);
            }
        };
        tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
        mapView.getLayerManager().getLayers().add(tileRendererLayer);
        mapView.getMapScaleBar().setVisible(true);

        if (mapDataList != null) {
            for (MapData mp : mapDataList) {

                mp.addStateListener(this);
                Marker marker = createTappableLandmarkMarker(getActivity(), mp);
                if (marker != null) {
                    map2Marker.put(mp.getFilename(), marker);
                    mapView.getLayerManager().getLayers().add(marker);

                }
            }
        }
    }


    /**
     * Merges all stores with RETURN_ALL. Only the base map from Helpers.getMapFile is added with
     * both flags true, so only its start zoom and start position are used. Each .map file in
     * files/maps, a folder created here if it is missing, is added next and recorded in mapSet. A
     * file that fails to open is logged and skipped.
     */
    private MultiMapDataStore getMapFile() {
        MultiMapDataStore multiMapDataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
        multiMapDataStore.addMapDataStore(new MapFile(Helpers.getMapFile(getActivity())), true, true);

        File mapDir = new File(getActivity().getFilesDir(), "maps/");
        mapDir.mkdirs();
        File[] files = mapDir.listFiles();
        for (File mapFile : files) {
            if (mapFile.getAbsolutePath().endsWith(".map")) {
                try {
                    multiMapDataStore.addMapDataStore(new MapFile(mapFile), false, false);
                    mapSet.add(mapFile.getAbsolutePath());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return multiMapDataStore;
    }

    /**
     * Returns a 48 dp square icon, rounded to whole pixels, for the map's country code. Its alpha
     * is MapData.ALPHA_LOCAL or ALPHA_SERVER depending on local availability. Each call raises the
     * bitmap's ref count once, whether the bitmap is new or comes from the cache, so every caller
     * holds its own reference.
     */
    private Bitmap getMapsforgeBitmap(MapData mp) {

        String ccStr = mp.getCountryCode() + ":" + String.valueOf(mp.isAvailableLocally());
        Bitmap bitmap = null;

        // Reuse the cached bitmap for this country code and availability while it is still referenced.
        if (code2Bitmap.containsKey(ccStr)) {
            bitmap = code2Bitmap.get(ccStr).get();
        }

        if (bitmap == null) {
            int size = Math.round(Helpers.convertDpToPixel(48, getActivity()));
            bitmap = AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(getResources(), android.graphics.Bitmap.createScaledBitmap(
                    Helpers.getBitmapForCode(getActivity(), mp.getCountryCode(), mp.isAvailableLocally() ? MapData.ALPHA_LOCAL : MapData.ALPHA_SERVER),
                    size, size, false)));
            bitmap.incrementRefCount();

            code2Bitmap.put(ccStr, new WeakReference<>(bitmap));
        } else {
            bitmap.incrementRefCount();
        }
        return bitmap;
    }

    /**
     * Builds a LabelMarker at the map's location with its icon, city name and navigation flag. An
     * IllegalArgumentException while building it is logged with the city name and gives null, and
     * callers then add no marker.
     */
    private Marker createTappableLandmarkMarker(Context c, final MapData mp) {

        Marker marker;

        try {
            LatLong latLong = new LatLong(mp.getLocation().getLatitude(), mp.getLocation().getLongitude());

            Bitmap bitmap = getMapsforgeBitmap(mp);

            marker = new LabelMarker(getActivity(), latLong, bitmap, 0, 0, mp.getCityName(), mp.supportsNavigation()) {
                @Override
                public boolean onTap(LatLong geoPoint, org.mapsforge.core.model.Point viewPosition,
                                     org.mapsforge.core.model.Point tapPoint) {
                    try {
                        // Only taps inside this marker's bounds are consumed. Any exception during
                        // the tap is logged and the tap is not consumed.
                        if (contains(viewPosition, tapPoint)) {
                            android.util.Log.w("Tapp", "The Marker was touched with onTap: " + getLatLong().toString());
                            // The dialog shows the map nearest the tap point, searched over the
                            // whole list. That may be a different map from this marker's own.
                            MapData md = findClosestLandmark(geoPoint);
                            mdd = new MapDataDialog(getActivity(), md, MapDataMapFragment.this);
                            mdd.show();

                            return true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            };
        } catch (IllegalArgumentException iae) {
            Log.d("FAILED MAP", mp.getCityName());
            marker = null;
        }

        return marker;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes permission results on to the open MapDataDialog.
        if (mdd != null) {
            mdd.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Linear scan that keeps the map with the smallest LatLong.distance. Because the comparison is
     * strict, a tie keeps the earlier map. An empty list gives null.
     */
    private MapData findClosestLandmark(LatLong geoLatLong) {
        MapData res = null;
        double minDistance = Double.MAX_VALUE;
        for (MapData mp : mapDataList) {
            LatLong lloc = new LatLong(mp.getLocation().getLatitude(), mp.getLocation().getLongitude());
            double distance = lloc.distance(geoLatLong);

            if (minDistance > distance) {
                minDistance = distance;
                res = mp;
            }
        }

        return res;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the current location of the map.
        SharedPreferences.Editor editor = prefs.edit();
        // Saved as floats because setupMap reads them back with getFloat, so the stored type must
        // stay the same on both sides.
        editor.putFloat(CENTER_LAT, (float) mapView.getModel().mapViewPosition.getCenter().latitude);
        editor.putFloat(CENTER_LNG, (float) mapView.getModel().mapViewPosition.getCenter().longitude);
        editor.putInt(ZOOM_LEVEL, mapView.getModel().mapViewPosition.getZoomLevel());
        editor.apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The maps outlive this fragment, so it stops listening to them here.
        if (mapDataList != null) {
            for (MapData mp : mapDataList) {
                mp.removeStateListener(this);
            }
        }
        // Release order: remove the layers, then destroy the renderer, cache, view position and
        // view. Last, mapsforge's shared resource-bitmap cache is cleared.
        mapView.getLayerManager().getLayers().clear();
        tileRendererLayer.onDestroy();
        tileCache.destroy();
        mapView.getModel().mapViewPosition.destroy();
        mapView.destroy();
        AndroidResourceBitmap.clearResourceBitmaps();
    }

    /**
     * Refreshes the marker's icon for the new availability. On a LocalAvailability change to
     * local, the downloaded file is added to the live tile store, with the name's ".zip" swapped
     * for ".map" (for example "city.zip" becomes maps/city.map), but only if the file exists and
     * is not already in mapSet.
     */
    @Override
    public void onStateChanged(MapData mapData, MapData.StateChangeEnum state) {

        if (map2Marker.containsKey(mapData.getFilename())) {
            Marker marker = map2Marker.get(mapData.getFilename());
            Bitmap bitmap = getMapsforgeBitmap(mapData);
            marker.setBitmap(bitmap);
            marker.requestRedraw();

            if (state == MapData.StateChangeEnum.LocalAvailability && mapData.isAvailableLocally()) {
                // Load the new map
                if (tileRendererLayer != null) {
                    File mapFile = new File(getActivity().getFilesDir(), "maps/" + mapData.getFilename().replace(".zip", ".map"));

                    MapDataStore mds = tileRendererLayer.getMapDataStore();
                    if (mds instanceof MultiMapDataStore && mapFile.exists() && !mapSet.contains(mapFile.getAbsolutePath())) {
                        MultiMapDataStore mmds = (MultiMapDataStore) mds;
                        try {
                            mmds.addMapDataStore(new MapFile(mapFile), false, false);
                            mapSet.add(mapFile.getAbsolutePath());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        // Only the first fix that succeeds recenters the map, so reconnecting in later onResume
        // calls leaves the view where it is.
        if (mLastLocation == null) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (mLastLocation != null) {
                mapView.getModel().mapViewPosition.setCenter(new LatLong(mLastLocation.getLatitude(), mLastLocation.getLongitude()));
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onResume() {
        super.onResume();
        mGoogleApiClient.connect();

        IntentFilter mapFilter = new IntentFilter("mapUpdateBroadcast");
        // From Android 13 a runtime receiver has to declare whether it is exported.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mapUpdateBroadcastReceiver, mapFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mapUpdateBroadcastReceiver, mapFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mGoogleApiClient.disconnect();
        getActivity().unregisterReceiver(mapUpdateBroadcastReceiver);
    }

    /**
     * Opens MapActivity with the "showMapAction" action and the map passed as a bundle extra, with
     * FLAG_ACTIVITY_MULTIPLE_TASK set.
     */
    @Override
    public void onMapShow(MapData mapData) {
        Intent mapIntent = new Intent(getActivity(), MapActivity.class);
        mapIntent.setAction("showMapAction");
        mapIntent.putExtra("mapDataExtra", mapData.asBundle());
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(mapIntent);
    }

    /**
     * Removes the first entry with a matching filename from citiesList.csv and rewrites the file
     * only if one was found. It then takes the marker and list entry off the map the same way
     * broadcast removal does.
     */
    @Override
    public void onDeleteImportedMap(MapData mapData) {
        MapData toRemove = null;
        File citiesFile = new File(getActivity().getFilesDir(), "citiesList.csv");
        List<MapData> currentMapData = MapData.loadFromCSV(getActivity(), citiesFile);
        for (MapData md : currentMapData) {
            if (md.getFilename().equals(mapData.getFilename())) {
                toRemove = md;
                break;
            }
        }

        if (toRemove != null) {
            currentMapData.remove(toRemove);
            MapData.saveToCSV(citiesFile, currentMapData);
        }

        if (map2Marker.containsKey(mapData.getFilename())) {
            Marker removedMarker = map2Marker.get(mapData.getFilename());
            if (mapView != null && mapDataList != null) {
                mapView.getLayerManager().getLayers().remove(removedMarker);
                mapDataList.remove(mapData);
            }
        }
    }

    @Override
    public void onMapSelected(MapData mapData) {
        // Recenters without changing the zoom level.
        if (mapData != null && mapView != null) {
            Location loc = mapData.getLocation();
            LatLong locLatLong = new LatLong(loc.getLatitude(), loc.getLongitude());
            mapView.getModel().mapViewPosition.setCenter(locLatLong);
        }
    }

    /**
     * Sets zoom level 8 before centering, unlike onMapSelected, which keeps the current zoom.
     */
    public void centerOnCity(MapData mapDataParam) {
        if (mapView != null) {
            mapView.getModel().mapViewPosition.setZoomLevel((byte) 8);
            mapView.getModel().mapViewPosition.setCenter(new LatLong(mapDataParam.getLocation().getLatitude(), mapDataParam.getLocation().getLongitude()));

        }
    }
}
