/*
 * Builds the watch map screen in onCreate by choosing one tile layer. With a map bundle it uses an
 * offline renderer over a stored map file; without one it uses a download layer whose tiles come
 * through WearTileDownloaderService. A location overlay and a clock sit on top of the map.
 * onResume reapplies the preferences and starts GPS updates and tile downloads, and onPause stops
 * both. onDestroy tears down the layers, cache, position and the downloader singleton, and it
 * releases the street index only if one was opened.
 */
package com.weldelix.world;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextClock;

import com.graphhopper.GraphHopper;
import com.weldelix.world.data.MapData;
import com.weldelix.world.map.WearTileDownloadLayer;
import com.weldelix.world.map.WearTileDownloaderService;
import com.weldelix.world.utils.Helpers;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidResourceBitmap;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

/**
 * The watch map: the map file given as "mapSelectedExtra", or without it the world in online tiles
 * fetched through the phone, with the current position and the watch preferences the phone sends.
 */
public class MainActivity extends Activity {
    private SharedPreferences prefs;
    private MapView mapView;
    private TileCache tileCache;
    private Layer tileLayer;
    private MyLocationOverlay myLocationOverlay;
    private TextClock clock;
    private MapData mapData;
    private StreetsDB streetsDB;
    /**
     * Kept as a field so that the same listener instance is registered in onResume and removed in
     * onPause. It reads myLocationOverlay when a fix arrives, and onCreate sets that field before
     * any updates are requested.
     */
    private final LocationListener locationListener = location -> myLocationOverlay.onLocationChanged(location);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before any mapsforge view, bitmap or layer is built, because the constructors
        // below use AndroidGraphicFactory.INSTANCE.
        AndroidGraphicFactory.createInstance(getApplication());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        mapView = new MapView(this);
        mapView.setClickable(true);
        // Both kinds of layer share the "watchMap" cache. A screen ratio of 1f and the frame
        // buffer's overdraw factor size the cache to this view.
        tileCache = AndroidUtil.createTileCache(this, "watchMap", mapView.getModel().displayModel.getTileSize(), 1f,
                mapView.getModel().frameBufferModel.getOverdrawFactor());
        MapViewPosition position = mapView.getModel().mapViewPosition;
        if (getIntent().hasExtra("mapSelectedExtra")) {
            mapData = new MapData(getIntent().getBundleExtra("mapSelectedExtra"));
            // The filename is written under lastMap each time a map is opened from the bundle.
            prefs.edit().putString("lastMap", mapData.getFilename()).apply();
            // The map file is named after the zip with .zip swapped for .map. For example,
            // berlin.zip opens files/maps/berlin.map.
            TileRendererLayer rendererLayer = new TileRendererLayer(tileCache, new MapFile(new File(getFilesDir(),
                    "maps/" + mapData.getFilename().replace(".zip", ".map"))), position, false, true, false,
                    AndroidGraphicFactory.INSTANCE);
            rendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
            tileLayer = rendererLayer;
            // The view starts centred on the map's stored location at zoom 14.
            position.setMapPosition(new MapPosition(
                    new LatLong(mapData.getLocation().getLatitude(), mapData.getLocation().getLongitude()), (byte) 14));
            // The navigation folder is the zip name with .zip removed. For example, berlin.zip
            // looks in files/nav/berlin.
            buildStreetIndex(new File(getFilesDir(), "nav/" + mapData.getFilename().replace(".zip", "")));
        } else {
            // The downloader singleton has to exist before the layer's threads fetch tiles;
            // onDestroy destroys it again.
            WearTileDownloaderService.createInstance(this);
            tileLayer = new WearTileDownloadLayer(tileCache, position, getTileSource(), AndroidGraphicFactory.INSTANCE);
            // Zoom 2 shows the whole world, which falls inside the source's range of 0 to 18.
            position.setZoomLevel((byte) 2);
        }
        // The tile layer is added before the location overlay so that the overlay is drawn above
        // the tiles.
        mapView.getLayerManager().getLayers().add(tileLayer);
        myLocationOverlay = new MyLocationOverlay(this, position, AndroidGraphicFactory.convertToBitmap(
                getResources().getDrawable(R.drawable.ic_maps_indicator_current_position)));
        mapView.getLayerManager().getLayers().add(myLocationOverlay);
        myLocationOverlay.enableMyLocation(false);

        FrameLayout root = new FrameLayout(this);
        root.addView(mapView);
        clock = new TextClock(this);
        // The clock is pinned to the top centre over the map; onResume decides whether it is
        // visible.
        root.addView(clock, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
    }

    /**
     * The map server's tiles/{z}/{x}/{y}.png, at the address the server setting holds.
     */
    private OnlineTileSource getTileSource() {
        try {
            URL server = new URL(Helpers.getServerUrl(this));
            OnlineTileSource tileSource = new OnlineTileSource(new String[]{server.getHost()},
                    server.getPort() == -1 ? server.getDefaultPort() : server.getPort());
            tileSource.setName("world").setAlpha(false).setProtocol(server.getProtocol())
                    .setBaseUrl(server.getPath() + "tiles/").setExtension("png").setParallelRequestsLimit(4)
                    .setZoomLevelMin((byte) 0).setZoomLevelMax((byte) 18);
            return tileSource;
        } catch (MalformedURLException e) {
            // A malformed server setting becomes an unchecked exception, so onCreate fails on the
            // online branch.
            throw new IllegalStateException(e);
        }
    }

    /**
     * With navigation data on the watch, the streets and cities of the map are indexed for
     * SearchActivity, off the UI thread.
     */
    private void buildStreetIndex(final File navDir) {
        // Without the folder no index is opened and streetsDB stays null, which is why onDestroy
        // skips the release.
        if (!navDir.isDirectory()) {
            return;
        }
        streetsDB = StreetsDB.getInstance(getApplicationContext(), mapData);
        // A final local copy is made so the background thread can capture it.
        final StreetsDB index = streetsDB;
        new Thread(() -> {
            GraphHopper hopper = new GraphHopper().forMobile();
            boolean loaded;
            try {
                loaded = hopper.load(navDir.getAbsolutePath());
            } catch (IllegalStateException e) {
                // nav/X/ holds no graph that GraphHopper can load, e.g. after an extraction that left it empty.
                loaded = false;
            }
            // The index is built only from a graph that loaded, so a missing or broken graph
            // leaves it unbuilt.
            if (loaded) {
                index.buildStreetIndex(hopper, false);
            }
        }).start();
    }

    @Override
    protected void onResume() {
        // Defaults: screen kept on, zoom controls off, centring on the position on, clock hidden.
        // GPS updates are asked for every 1000 ms with a minimum distance of 0 m.
        super.onResume();
        mapView.setKeepScreenOn(prefs.getBoolean("prefKeepScreenOnWatch", true));
        mapView.setBuiltInZoomControls(prefs.getBoolean("prefZoomControlsWatch", false));
        myLocationOverlay.setSnapToLocationEnabled(prefs.getBoolean("prefCenterWatch", true));
        clock.setVisibility(prefs.getBoolean("prefClock", false) ? View.VISIBLE : View.GONE);
        // Only the online layer has download threads to resume and pause.
        if (tileLayer instanceof WearTileDownloadLayer) {
            ((WearTileDownloadLayer) tileLayer).onResume();
        }
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
    }

    @Override
    protected void onPause() {
        // The listener removed is the same instance that onResume registered.
        super.onPause();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        if (tileLayer instanceof WearTileDownloadLayer) {
            ((WearTileDownloadLayer) tileLayer).onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The layers are taken off the view before they are destroyed, so the view no longer draws
        // them.
        mapView.getLayerManager().getLayers().clear();
        tileLayer.onDestroy();
        myLocationOverlay.onDestroy();
        tileCache.destroy();
        mapView.getModel().mapViewPosition.destroy();
        mapView.destroy();
        AndroidResourceBitmap.clearResourceBitmaps();
        WearTileDownloaderService.destroyInstance();
        // streetsDB is set only when a navigation folder existed. The release uses the same map
        // filename the instance was opened with.
        if (streetsDB != null) {
            StreetsDB.releaseInstance(mapData.getFilename());
        }
    }
}
