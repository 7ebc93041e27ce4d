package com.weldelix.world;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.EncodingManager;
import com.weldelix.world.adapters.POIsCategoryAdapter;
import com.weldelix.world.data.MapData;
import com.weldelix.world.data.POICategory;
import com.weldelix.world.data.POIData;
import com.weldelix.world.map.WearTileDownloadLayer;
import com.weldelix.world.services.DataListenerService;
import com.weldelix.world.utils.Helpers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.download.DownloadJob;
import org.mapsforge.map.layer.download.tilesource.TileSource;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WatchJobsTest {
    /**
     * One watch maps row for Berlin, with navigation flag 2 and navigation size 2000, in the row
     * layout that RulesTest checks.
     */
    static final String BERLIN = "berlin.zip,Berlin,de,52.52,13.405,1000,2,2000\n";
    private Host host;
    /**
     * At most one search screen stays open. search and tearDown close the previous one first, so
     * its activity and anything it holds are released.
     */
    private ActivityController<SearchActivity> searchScreen;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        closeSearch();
        host.shutdown();
    }

    private void closeSearch() {
        if (searchScreen != null) {
            // Runs the rest of the lifecycle so the activity lets go of what it holds. Clearing
            // the field makes a second call do nothing.
            searchScreen.pause().stop().destroy();
            searchScreen = null;
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    private LocationManager locationManager() {
        return (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Sends one GPS fix stamped with the current time through the location shadow. It then idles
     * the main looper so listeners have run before the caller asserts.
     */
    private void fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MapData berlinOnWatch() throws Exception {
        // Writes a Berlin map file covering the given box and the matching maps CSV. It then reads
        // the row back, so callers get the same MapData the app parses.
        Host.write(host.file("maps/berlin.map"), Host.mapFile(52.3, 13.0, 52.7, 13.8));
        Host.write(host.file(Helpers.WATCH_MAPS_FILE), BERLIN);
        return MapData.loadFromCSV(host.app, host.file(Helpers.WATCH_MAPS_FILE)).get(0);
    }

    @Test
    public void watchStartListsItsMapsOpensTheChosenOneAndReopensTheLast() throws Exception {
        // With no maps on the watch, the selection screen still unpacks the flag and marker images
        // to files. It then goes straight to the map screen without a selected-map extra.
        MapSelectionActivity empty = Robolectric.buildActivity(MapSelectionActivity.class).setup().get();
        assertTrue(host.file("flags48/de.png").exists());
        assertTrue(host.file("markers/apartment-3.png").exists());
        Intent opened = shadowOf(empty).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(opened.hasExtra("mapSelectedExtra"));

        berlinOnWatch();
        // With a file in nav/berlin, the Berlin row is expected to show a drawable at index 2, the
        // right-hand one, beside its name.
        Host.write(host.file("nav/berlin/edges"), "x");
        MapSelectionActivity selection = Robolectric.buildActivity(MapSelectionActivity.class).setup().get();
        WearableListView list = selection.findViewById(R.id.sample_list_view);
        // Row 0 is the online world map, so one map on the watch gives two rows.
        assertEquals(2, list.getAdapter().getCount());
        View world = list.getAdapter().getView(0, null, list);
        View berlin = list.getAdapter().getView(1, null, list);
        assertEquals("World\n(online)", PhoneJobsTest.text(world, R.id.text));
        assertEquals("Berlin", PhoneJobsTest.text(berlin, R.id.text));
        assertNotNull(((TextView) berlin.findViewById(R.id.text)).getCompoundDrawables()[2]);
        assertNotNull(((ImageView) berlin.findViewById(R.id.image)).getDrawable());

        // Picking a row starts the map screen with that map's bundle and finishes the selection
        // screen.
        berlin.performClick();
        opened = shadowOf(selection).getNextStartedActivity();
        assertEquals("berlin.zip", opened.getBundleExtra("mapSelectedExtra").getString("filename"));
        assertTrue(selection.isFinishing());

        // With lastMap saved, a new selection screen opens that map at once instead of waiting for
        // a pick.
        prefs().edit().putString("lastMap", "berlin.zip").commit();
        MapSelectionActivity again = Robolectric.buildActivity(MapSelectionActivity.class).setup().get();
        assertEquals("berlin.zip", shadowOf(again).getNextStartedActivity().getBundleExtra("mapSelectedExtra").getString("filename"));
    }

    private static MapView mapView(Activity activity) {
        return PhoneJobsTest.find(activity.getWindow().getDecorView(), MapView.class);
    }

    @Test
    public void watchMapShowsTheChosenMapFollowsTheFixAndAppliesThePreferences() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        // Exceptions on other threads would not fail the test by themselves. They are collected
        // here and must be empty at the end, after the activity is destroyed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        MapData berlin = berlinOnWatch();
        host.file("nav/berlin").mkdirs();
        // Centring, clock and zoom controls are on and keep-screen-on is off at creation. All four
        // are flipped later to check that a resume reapplies them.
        prefs().edit().putBoolean("prefCenterWatch", true).putBoolean("prefClock", true)
                .putBoolean("prefZoomControlsWatch", true).putBoolean("prefKeepScreenOnWatch", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(host.app, MainActivity.class).putExtra("mapSelectedExtra", berlin.asBundle())).setup();
        MapView mapView = mapView(controller.get());
        assertEquals("berlin.zip", prefs().getString("lastMap", null));
        // Layer 0 renders the chosen offline map, and the view starts centred on the map's own
        // latitude, 52.52.
        assertTrue(mapView.getLayerManager().getLayers().get(0) instanceof TileRendererLayer);
        assertEquals(52.52, mapView.getModel().mapViewPosition.getCenter().latitude, 1e-6);
        assertFalse(mapView.getKeepScreenOn());
        assertTrue(mapView.getMapZoomControls().isShowMapZoomControls());
        TextClock clock = PhoneJobsTest.find(controller.get().getWindow().getDecorView(), TextClock.class);
        assertEquals(View.VISIBLE, clock.getVisibility());

        // With centring on, the fix moves the location overlay (layer 1) and also recentres the
        // view to 52.50.
        fix(52.50, 13.30, 10);
        MyLocationOverlay overlay = (MyLocationOverlay) mapView.getLayerManager().getLayers().get(1);
        assertEquals(52.50, overlay.getLastLocation().getLatitude(), 1e-9);
        assertEquals(52.50, mapView.getModel().mapViewPosition.getCenter().latitude, 1e-6);

        prefs().edit().putBoolean("prefCenterWatch", false).putBoolean("prefClock", false)
                .putBoolean("prefZoomControlsWatch", false).putBoolean("prefKeepScreenOnWatch", true).commit();
        // Pausing and resuming is what applies the changed preferences to the open screen.
        controller.pause().resume();
        fix(52.40, 13.20, 10);
        assertEquals(52.40, overlay.getLastLocation().getLatitude(), 1e-9);
        // Centring is now off, so the overlay follows the fix to 52.40 while the centre stays at
        // 52.50.
        assertEquals(52.50, mapView.getModel().mapViewPosition.getCenter().latitude, 1e-6);
        assertTrue(mapView.getKeepScreenOn());
        assertFalse(mapView.getMapZoomControls().isShowMapZoomControls());
        assertEquals(View.GONE, clock.getVisibility());
        controller.pause().stop().destroy();
        // The pause gives background threads time to finish and report any crash before the
        // handler is reset.
        Thread.sleep(500);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
    }

    /**
     * Builds one black 256×256 PNG, the tile size used in the tile checks below, with ImageIO,
     * because the tests run on the desktop JVM.
     */
    private static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    @Test
    public void worldMapDrawsTilesFetchedThroughThePhone() throws Exception {
        byte[] tile = png();
        // Zoom level 2 has 4×4 tiles, so this fills every tile the server could be asked for at
        // that level.
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                Host.write(new File(host.serverRoot, "tiles/2/" + x + "/" + y + ".png"), tile);
            }
        }
        // The listener service runs before the world map opens, because its tiles are fetched
        // through the phone.
        host.app.startService(new Intent(host.app, DataListenerService.class));
        host.idle();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WearTileDownloadLayer layer = (WearTileDownloadLayer) mapView(controller.get()).getLayerManager().getLayers().get(0);
        TileSource source = ReflectionHelpers.getField(layer, "tileSource");
        // Tile URLs follow tiles/zoom/x/y.png under the server root, so x 1, y 1 at zoom 2 gives
        // tiles/2/1/1.png.
        assertEquals(host.server() + "tiles/2/1/1.png", source.getTileUrl(new Tile(1, 1, (byte) 2, 256)).toString());
        // Any one cached tile is enough, since which tiles the view requests depends on its size
        // and centre.
        host.await("a tile in the cache", () -> {
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    if (layer.getTileCache().containsKey(new DownloadJob(new Tile(x, y, (byte) 2, 256), source))) {
                        return true;
                    }
                }
            }
            return false;
        });
        controller.pause().stop().destroy();
    }

    /** A small street network and its towns, made for the search: GraphHopper data and a map file. */
    private MapData streetsAndTowns(String filename, String countryCode) throws Exception {
        // The eight nodes run from 52.50,13.40 to 52.57,13.47, because i is appended after "52.5"
        // and "13.4", adding 0.01 per node.
        StringBuilder osm = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><osm version='0.6'>");
        String[] streets = {"Hafenstraße", "Hafenweg", "Hauptstraße"};
        for (int i = 0; i < 8; i++) {
            osm.append("<node id='").append(i + 1).append("' lat='52.5").append(i).append("' lon='13.4").append(i).append("'/>");
        }
        for (int i = 0; i < streets.length; i++) {
            // Way i links nodes 2i+1 to 2i+3, so Hafenstraße (1–3), Hafenweg (3–5) and Hauptstraße
            // (5–7) share end nodes. With Hafenplatz on 7–8, they form one connected chain.
            osm.append("<way id='").append(100 + i).append("'><nd ref='").append(2 * i + 1).append("'/><nd ref='")
                    .append(2 * i + 2).append("'/><nd ref='").append(2 * i + 3)
                    .append("'/><tag k='highway' v='residential'/><tag k='name' v='").append(streets[i]).append("'/></way>");
        }
        osm.append("<way id='110'><nd ref='7'/><nd ref='8'/><tag k='highway' v='residential'/><tag k='name' v='Hafenplatz'/></way>");
        File osmFile = File.createTempFile("streets", ".osm");
        Host.write(osmFile, osm.append("</osm>").toString());
        File nav = host.file("nav/" + filename.replace(".zip", ""));
        GraphHopper hopper = new GraphHopper().forDesktop().setOSMFile(osmFile.getAbsolutePath())
                .setGraphHopperLocation(nav.getAbsolutePath()).setEncodingManager(new EncodingManager("CAR"));
        // A minimum network size of 0 keeps this tiny network from being removed as a too-small
        // subnetwork on import.
        hopper.setMinNetworkSize(0, 0);
        hopper.importOrLoad();
        // Closing releases the graph files before the app opens them.
        hopper.close();

        List<MapFileMaker.Poi> towns = new ArrayList<>();
        // Eleven towns share the prefix "Bad", and two of them, Homburg and Honnef, continue with
        // "Ho". Town i lies at 52.35 + 0.03·i, 13.1 + 0.05·i, so Bad Homburg (i = 4) is at 52.47,
        // 13.3.
        String[] names = {"Bad Aibling", "Bad Ems", "Bad Kissingen", "Bad Tölz", "Bad Homburg", "Bad Vilbel", "Bad Soden",
                "Bad Nauheim", "Bad Honnef", "Bad Segeberg", "Bad Reichenhall"};
        for (int i = 0; i < names.length; i++) {
            towns.add(new MapFileMaker.Poi(52.35 + i * 0.03, 13.1 + i * 0.05, "place=town", names[i]));
        }
        towns.add(new MapFileMaker.Poi(52.52, 13.405, "place=city", "Berlin"));
        host.file("maps").mkdirs();
        MapFileMaker.write(host.file("maps/" + filename.replace(".zip", ".map")), new BoundingBox(52.3, 13.0, 52.7, 13.8),
                (byte) 10, (byte) 6, (byte) 16, towns);
        // The row reuses the given file name and country code, so one helper serves both the
        // Berlin and the Russian maps.
        Host.write(host.file(Helpers.WATCH_MAPS_FILE), filename + ",Berlin," + countryCode + ",52.52,13.405,1000,2,2000\n");
        return MapData.loadFromCSV(host.app, host.file(Helpers.WATCH_MAPS_FILE)).get(0);
    }

    /** Opens the watch map, which indexes the streets and cities, then the search on it. */
    private SearchActivity search(MapData map, boolean cities) {
        // Closes any earlier search first, so only one search activity holds the index.
        closeSearch();
        ActivityController<MainActivity> watchMap = Robolectric.buildActivity(MainActivity.class,
                new Intent(host.app, MainActivity.class).putExtra("mapSelectedExtra", map.asBundle())).setup();
        // The map screen starts the indexing. The test takes its own handle only to wait for
        // readiness and releases it before the map screen is destroyed.
        StreetsDB index = StreetsDB.getInstance(host.app, map);
        host.await("the street index", index::isIndexReady);
        StreetsDB.releaseInstance(map.getFilename());
        watchMap.pause().stop().destroy();
        // Reopening right away must give a new instance, which shows the old one was dropped when
        // its last holder let go.
        StreetsDB reopened = StreetsDB.getInstance(host.app, map);
        StreetsDB.releaseInstance(map.getFilename());
        assertNotSame("the index is released once nothing holds it", index, reopened);
        Intent intent = new Intent(host.app, SearchActivity.class).putExtra("mapSelectedExtra", map.asBundle());
        // Without the extra the screen searches streets; the city request code makes it search
        // towns.
        if (cities) {
            intent.putExtra(SearchActivity.SEARCH_REQUEST_CODE_EXTRA, SearchActivity.SEARCH_CITY_REQUEST_CODE);
        }
        searchScreen = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        return searchScreen.get();
    }

    /** Multi-tap typing: each letter is its key tapped as often as its place on the key. */
    private void type(SearchActivity search, String text) throws InterruptedException {
        // Key labels are read from the views on every letter, so after a language switch the same
        // loop types that language's letters.
        int[] keys = {R.id.search_abc, R.id.search_def, R.id.search_ghi, R.id.search_jkl, R.id.search_mno,
                R.id.search_pqrs, R.id.search_tuv, R.id.search_wxyz};
        for (char c : text.toCharArray()) {
            // The pause ends any pending letter, so two letters on the same key are not merged
            // into one multi-tap.
            Thread.sleep(450);
            if (c == ' ') {
                search.findViewById(R.id.search_space).performClick();
                continue;
            }
            for (int key : keys) {
                String letters = ((TextView) search.findViewById(key)).getText().toString();
                // Each key is tapped indexOf + 1 times: 'h' on "ghi" has index 1, so two taps.
                // Keys without the letter give -1 and get no taps.
                for (int i = 0; i <= letters.indexOf(c); i++) {
                    search.findViewById(key).performClick();
                }
            }
        }
    }

    /**
     * Waits until the hit count shown on the screen equals the expected text.
     */
    private void awaitHits(SearchActivity search, String hits) {
        host.await(hits + " hits", () -> hits.equals(PhoneJobsTest.text(search.getWindow().getDecorView(), R.id.search_hits)));
    }

    @Test
    public void streetSearchFindsTheIndexedStreets() throws Exception {
        MapData berlin = streetsAndTowns("berlin.zip", "de");
        SearchActivity search = search(berlin, false);
        type(search, "h");
        // A fourth quick tap on a three-letter key wraps back to its first letter, in place.
        Thread.sleep(450);
        // After the pause, four taps on "abc" go a, b, c, a, leaving "ha". Typing "f" then gives
        // "haf".
        for (int i = 0; i < 4; i++) {
            search.findViewById(R.id.search_abc).performClick();
        }
        type(search, "f");
        assertEquals("haf", PhoneJobsTest.text(search.getWindow().getDecorView(), R.id.search_edit));
        // "Haf" matches Hafenstraße, Hafenweg and Hafenplatz, but not Hauptstraße.
        awaitHits(search, "3");
        search.findViewById(R.id.search_exec).performClick();
        assertTrue(search.isFinishing());
        String[] found = shadowOf(search).getResultIntent().getStringArrayExtra(SearchActivity.SEARCH_RESULT_EXTRA);
        Arrays.sort(found);
        assertArrayEquals(new String[]{"Hafenplatz", "Hafenstraße", "Hafenweg"}, found);
        // Asked directly, the index gives the same three names for the prefix, and the handle is
        // released again right away.
        assertEquals(3, StreetsDB.getInstance(host.app, berlin).getStreetNamesLike("Haf", null).size());
        StreetsDB.releaseInstance(berlin.getFilename());
    }

    @Test
    public void citySearchGivesNamesWithCoordinatesOrItsMessages() throws Exception {
        SearchActivity search = search(streetsAndTowns("berlin.zip", "de"), true);
        // "bad" matches all eleven towns, so running the search only shows the too-many toast and
        // leaves the screen open.
        type(search, "bad");
        awaitHits(search, "11");
        search.findViewById(R.id.search_exec).performClick();
        assertEquals("Too many results, provide more details", ShadowToast.getTextOfLatestToast());

        // Typing continues the same text, giving "bad ho", which leaves Bad Homburg and Bad
        // Honnef.
        type(search, " ho");
        awaitHits(search, "2");
        search.findViewById(R.id.search_exec).performClick();
        Intent result = shadowOf(search).getResultIntent();
        List<String> names = Arrays.asList(result.getStringArrayExtra(SearchActivity.SEARCH_RESULT_EXTRA));
        // Names, latitudes and longitudes come back as parallel arrays, so a name's index picks
        // its coordinates.
        int homburg = names.indexOf("Bad Homburg");
        assertTrue(names.contains("Bad Honnef"));
        assertEquals(52.35 + 4 * 0.03, result.getDoubleArrayExtra(SearchActivity.SEARCH_RESULT_LAT_EXTRA)[homburg], 1e-5);
        assertEquals(13.1 + 4 * 0.05, result.getDoubleArrayExtra(SearchActivity.SEARCH_RESULT_LNG_EXTRA)[homburg], 1e-5);

        // A fresh search screen on a newly generated map, because the previous one returned its
        // result. search closes the old screen first.
        SearchActivity none = search(streetsAndTowns("berlin.zip", "de"), true);
        type(none, "qq");
        awaitHits(none, "0");
        none.findViewById(R.id.search_exec).performClick();
        assertEquals("No city with that name was found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theKeyboardSwitchesToTheLanguageOfTheMap() throws Exception {
        // On a Russian map, the hits label doubles as the language switch. It starts on "en",
        // moves to "ru" when clicked, and the first key then shows that language's letters.
        SearchActivity search = search(streetsAndTowns("moskva.zip", "ru"), false);
        TextView hits = search.findViewById(R.id.search_hits);
        assertEquals("en", hits.getText().toString());
        hits.performClick();
        assertEquals("ru", hits.getText().toString());
        assertEquals("\u0430\u0431\u0432\u0433", PhoneJobsTest.text(search.getWindow().getDecorView(), R.id.search_abc));
    }

    @Test
    public void gpsStatusShowsTheFixAndThePhonesSatellites() {
        host.app.startService(new Intent(host.app, DataListenerService.class));
        host.idle();
        Activity gps = Robolectric.buildActivity(GpsStatsActivity.class).setup().get();
        // Advancing the clock 10 ms lets work the screen posted with a delay run, so the no-signal
        // view is in its first state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        View root = gps.getWindow().getDecorView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_signal_status).getVisibility());

        fix(52.52, 13.405, 5);
        // Four decimals per coordinate and the accuracy in whole metres, formatted with the
        // default locale like the expected text.
        assertEquals(String.format("%.4f:%.4f \u00b1 5m", 52.52, 13.405), PhoneJobsTest.text(root, R.id.fix_status));

        // Satellites 7 and 3 have ephemeris and almanac, but only 7 is used in the fix. Satellite
        // 12 has 0 dB-Hz, and 20 has the strongest signal at 100.
        GnssStatus satellites = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 40f, 30f, 90f, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 15f, 20f, 80f, true, true, false, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 0f, 10f, 70f, false, false, false, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 20, 100f, 60f, 50f, false, false, false, false, 0, false, 0)
                .build();
        ((TargetSdk30LocationManager) Shadow.extract(locationManager())).reportSatellites(satellites);
        host.await("the satellites", () -> PhoneJobsTest.text(root, R.id.sats_status).equals("1/3"));
        assertEquals(View.GONE, root.findViewById(R.id.no_signal_status).getVisibility());
        // The slots are expected in the order 03, 07, 20, 12, with "na" in the fifth slot, which
        // has no satellite.
        assertEquals("03", PhoneJobsTest.text(root, R.id.sat_signal_id_0));
        assertEquals("07", PhoneJobsTest.text(root, R.id.sat_signal_id_1));
        assertEquals("20", PhoneJobsTest.text(root, R.id.sat_signal_id_2));
        assertEquals("12", PhoneJobsTest.text(root, R.id.sat_signal_id_3));
        assertEquals("na", PhoneJobsTest.text(root, R.id.sat_signal_id_4));
        // Bar 0 (satellite 3, 15 dB-Hz) must be taller than 1 px but lower than bar 1 (satellite
        // 7, 40 dB-Hz).
        int weak = root.findViewById(R.id.sat_signal_bar_0).getLayoutParams().height;
        int strong = root.findViewById(R.id.sat_signal_bar_1).getLayoutParams().height;
        assertTrue(weak + " < " + strong, 1 < weak && weak < strong);
    }

    @Test
    public void poiCategoriesOpenTheirPointsAsTheirCallerWould() throws Exception {
        // The category icons come from the unpacked markers folder, so it must exist before any
        // cell is drawn.
        Helpers.unzipResource(host.app, R.raw.markers, host.file("markers") + "/");
        POICategory hotels = new POICategory("accommodation");
        for (int i = 0; i < 30; i++) {
            Location location = new Location("poi");
            location.setLatitude(52.5 + i / 1000.0);
            // The thirty points alternate between the hotel and hostel types, and each gets 30 − i
            // as its last constructor value.
            hotels.addPOIData(new POIData("tourism", i % 2 == 0 ? "hotel" : "hostel", null, "Stay " + i, null, location, 30 - i));
        }
        POICategory banks = new POICategory("money");
        banks.addPOIData(new POIData("amenity", "bank", null, "Far bank", null, new Location("poi"), 900));
        // The near bank has the smaller last value, 100, and is expected first in the list even
        // though it was added second.
        banks.addPOIData(new POIData("amenity", "bank", null, "Near bank", null, new Location("poi"), 100));
        android.widget.GridView grid = new android.widget.GridView(host.app);
        WearableListView list = new WearableListView(host.app, null);
        TextView label = new TextView(host.app);
        POIsCategoryAdapter adapter = new POIsCategoryAdapter(host.app, R.layout.poi_category_item, Arrays.asList(hotels, banks));
        adapter.setContainerViews(grid, list, label, label);
        List<POIData> selected = new ArrayList<>();
        adapter.setPoiSelectedListener(new POIsCategoryAdapter.OnPOISelectedListener() {
            @Override
            public void onPOISelected(POIData poiData) {
                selected.add(poiData);
            }

            @Override
            public void onPOICentered(POIData poiData) {
            }
        });

        View bankCell = adapter.getView(1, null, grid);
        assertEquals("Money", PhoneJobsTest.text(bankCell, R.id.text));
        assertNotNull(((ImageView) bankCell.findViewById(R.id.image_circle)).getDrawable());
        assertNotNull(((ImageView) bankCell.findViewById(R.id.shape_circle)).getDrawable());
        // Opening a category hides the grid and shows the category's name in the label. With only
        // one type, the list shows its points directly.
        bankCell.performClick();
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals("Money", label.getText().toString());
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals("Near bank", selected.get(0).getName());

        // Two types give three rows: "All" first, then one row per type. Picking "All" lists all
        // 30 points.
        adapter.getView(0, null, grid).performClick();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("All", PhoneJobsTest.text(list.getAdapter().getView(0, null, list), R.id.text));
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(30, list.getAdapter().getCount());
    }
}
