/*
 * Opens one stored map file in a mapsforge view with an offline renderer and centres it on the
 * map's location. onDestroy then releases the layer, tile cache, position model and view, in that
 * order.
 */
package com.weldelix.world;

import android.app.Activity;
import android.os.Bundle;

import com.weldelix.world.data.MapData;

import java.io.File;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidResourceBitmap;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

/**
 * Shows one downloaded map, given as "mapDataExtra", centred on its city.
 */
public class MapActivity extends Activity {
    private MapView mapView;
    private TileCache tileCache;
    private TileRendererLayer tileRendererLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before the MapView and the layer, which depend on
        // AndroidGraphicFactory.INSTANCE.
        AndroidGraphicFactory.createInstance(getApplication());
        MapData mapData = new MapData(getIntent().getBundleExtra("mapDataExtra"));
        setTitle(mapData.getCityName());

        mapView = new MapView(this);
        mapView.setClickable(true);
        mapView.setBuiltInZoomControls(true);
        setContentView(mapView);
        // The "mapActivity" cache id keeps this screen's tiles apart from those of other map
        // screens.
        tileCache = AndroidUtil.createTileCache(this, "mapActivity", mapView.getModel().displayModel.getTileSize(), 1f,
                mapView.getModel().frameBufferModel.getOverdrawFactor());
        // Same naming rule as elsewhere: berlin.zip opens files/maps/berlin.map.
        MapFile mapFile = new MapFile(new File(getFilesDir(), "maps/" + mapData.getFilename().replace(".zip", ".map")));
        tileRendererLayer = new TileRendererLayer(tileCache, mapFile, mapView.getModel().mapViewPosition, false, true, false,
                AndroidGraphicFactory.INSTANCE);
        tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
        mapView.getLayerManager().getLayers().add(tileRendererLayer);
        // The position is set after the layer is added, at zoom 12, on the map's stored location.
        mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(
                new LatLong(mapData.getLocation().getLatitude(), mapData.getLocation().getLongitude()), (byte) 12));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The layers are removed before the renderer is destroyed, so nothing draws it afterwards.
        mapView.getLayerManager().getLayers().clear();
        tileRendererLayer.onDestroy();
        tileCache.destroy();
        mapView.getModel().mapViewPosition.destroy();
        mapView.destroy();
        AndroidResourceBitmap.clearResourceBitmaps();
    }
}
