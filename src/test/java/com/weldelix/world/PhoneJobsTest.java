/*
 * Robolectric tests that drive the phone side of the app through MapDataActivity and its dialogs
 * the way a user would, then check screens, files and requests. Each test gets a fresh Host,
 * clears MapDataMapFragment.INSTANCE so no map screen carries over from an earlier test, and seeds
 * citiesList.csv with CITIES before the activity starts. After each click the test calls host.idle
 * or host.await, so queued services and main looper tasks run before anything is asserted.
 * Downloads are faked by finding the request the app gave the shadow DownloadManager, setting its
 * progress or status, and sending the completion broadcast.
 */
package com.weldelix.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldelix.world.data.MapData;
import com.weldelix.world.data.PinData;
import com.weldelix.world.utils.Helpers;
import com.weldelix.world.services.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {
    /**
     * Rows of the cities file the app reads on start: file name, city, country code, latitude,
     * longitude and three more numbers; the progress checks rely on Berlin's 1000 and 2000.
     */
    static final String CITIES = "berlin.zip,Berlin,de,52.52,13.405,1000,2,2000\n"
            + "paris.zip,Paris,fr,48.8566,2.3522,3000,0,-1\n"
            + "newyork.zip,New York,us,40.71,-74.0,5000,0,-1\n";

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // A map screen kept in this static field would outlive the test, so it is cleared before
        // each one.
        MapDataMapFragment.INSTANCE = null;
        // Written before any activity starts, so the app reads these three maps on its first load.
        Host.write(host.file("citiesList.csv"), CITIES);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private MapDataActivity startPhone() {
        // setup runs the activity up to resumed; idle then runs the services and looper work its
        // start queued.
        MapDataActivity activity = Robolectric.buildActivity(MapDataActivity.class).setup().get();
        host.idle();
        return activity;
    }

    /**
     * Returns the first fragment of the given type and fails the test when none is there.
     */
    static Fragment screen(MapDataActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type);
    }

    static MapView mapView(MapDataActivity activity) {
        // The map view is taken to be the first child of the map container.
        return (MapView) ((RelativeLayout) activity.findViewById(R.id.map_container)).getChildAt(0);
    }

    /**
     * Keeps only marker layers; the tile layer and any others are skipped.
     */
    static List<Marker> markers(MapView mapView) {
        List<Marker> markers = new ArrayList<>();
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof Marker) {
                markers.add((Marker) layer);
            }
        }
        return markers;
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search of the view tree, the root included; null when nothing matches.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void phoneStartCopiesItsFilesAndReachesTheThreeScreens() throws Exception {
        // The controller is kept so the activity can be recreated later in this test.
        ActivityController<MapDataActivity> controller = Robolectric.buildActivity(MapDataActivity.class).setup();
        host.idle();
        MapDataActivity activity = controller.get();
        // The start copies a map whose box reaches longitude 180, plus the flag images, into the
        // files folder.
        assertTrue(isWorldMap(host.file("content.map")));
        assertTrue(host.file("flags48/de.png").exists());
        assertTrue(host.file("flags48/earth.png").exists());

        // Each tab shows its screen and hides the others; idle after each click lets the fragment
        // transactions run.
        activity.findViewById(R.id.tab_list).performClick();
        host.idle();
        assertFalse(screen(activity, MapDataListFragment.class).isHidden());
        assertTrue(screen(activity, MapDataMapFragment.class).isHidden());
        activity.findViewById(R.id.tab_settings).performClick();
        host.idle();
        assertFalse(screen(activity, SettingsFragment.class).isHidden());
        activity.findViewById(R.id.tab_map).performClick();
        host.idle();
        assertFalse(screen(activity, MapDataMapFragment.class).isHidden());
        assertTrue(screen(activity, SettingsFragment.class).isHidden());
        // A map object taken before the recreate, whose listener set is read afterwards.
        MapData kept = (MapData) ((GridView) activity.findViewById(R.id.cities_list)).getAdapter().getItem(0);
        // A copy of the fragments of the old activity, which go away with it.
        List<Fragment> before = new ArrayList<>(activity.getFragmentManager().getFragments());

        controller.recreate();
        host.idle();
        activity = controller.get();
        // Three screens again, so the restored fragments are not added a second time.
        assertEquals(3, activity.getFragmentManager().getFragments().size());
        // The destroyed screens no longer listen to a map that outlives them.
        java.lang.reflect.Field listeners = MapData.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        for (Fragment gone : before) {
            assertFalse(((java.util.Set<?>) listeners.get(kept)).contains(gone));
        }
        activity.findViewById(R.id.tab_list).performClick();
        host.idle();
        assertFalse(screen(activity, MapDataListFragment.class).isHidden());
        assertTrue(screen(activity, MapDataMapFragment.class).isHidden());
    }

    private static boolean isWorldMap(File file) {
        // True only when the header's box ends at longitude 180, which a city map does not.
        return new org.mapsforge.map.reader.MapFile(file).getMapFileInfo().boundingBox.maxLongitude == 180;
    }

    @Test
    public void mapsListUpdateRewritesTheListAndShowsTheNewMaps() throws Exception {
        // The server's list gives Berlin a new sixth field, changes Paris's seventh field to 4,
        // leaves out New York, and adds Rome and Nowhere, the latter at latitude 95.
        Host.write(new File(host.serverRoot, "city_maps_gh.csv"), "berlin.zip,Berlin,de,52.52,13.405,1500,2,2000\n"
                + "paris.zip,Paris,fr,48.8566,2.3522,3000,4,-1\n"
                + "rome.zip,Rome,it,41.9,12.5,4000,0,-1\n"
                + "nowhere.zip,Nowhere,it,95.0,12.5,4000,0,-1\n");
        MapDataActivity activity = startPhone();
        // The dialog of recently added maps appears once the update has finished, so it marks the
        // end of the background work.
        host.await("the recently added maps", () -> ShadowDialog.getLatestDialog() != null);

        // The rewritten file holds Rome and the new Berlin row, and no Paris row at all.
        String cities = new String(Files.readAllBytes(host.file("citiesList.csv").toPath()));
        assertTrue(cities.contains("rome.zip,Rome,it"));
        assertTrue(cities.contains("berlin.zip,Berlin,de,52.52,13.405,1500,2,2000"));
        assertFalse(cities.contains("paris.zip"));
        ListView wall = latestDialog().findViewById(R.id.mapWall);
        // Two newly added maps, Rome and Nowhere, with Rome first.
        assertEquals(2, wall.getAdapter().getCount());
        assertEquals("Rome", text(wall.getAdapter().getView(0, null, wall), R.id.map_wall_item_name));

        List<String> labels = new ArrayList<>();
        // Markers are compared by their LatLong text, so the values must match the list's numbers
        // exactly.
        for (Marker marker : markers(mapView(activity))) {
            labels.add(marker.getLatLong().toString());
        }
        assertTrue(labels.contains(new LatLong(41.9, 12.5).toString()));
        assertFalse(labels.contains(new LatLong(48.8566, 2.3522).toString()));
        GridView grid = activity.findViewById(R.id.cities_list);
        // Paris and New York are gone from the grid; Nowhere stays listed.
        assertEquals(List.of("Berlin", "Nowhere", "Rome"), listed(grid));

        // A map that arrived with the update refreshes the list when its state changes.
        boolean[] refreshed = {false};
        grid.getAdapter().registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                refreshed[0] = true;
            }
        });
        ((MapData) grid.getAdapter().getItem(2)).setAvailableLocally(true);
        // Item 2 is Rome, a map from the update; idle runs any refresh its state change posted.
        host.idle();
        assertTrue(refreshed[0]);
    }

    /**
     * City names in the adapter's order, which follows the current country filter and sort.
     */
    private static List<String> listed(GridView grid) {
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            listed.add(((MapData) grid.getAdapter().getItem(i)).getCityName());
        }
        return listed;
    }

    @Test
    public void listFiltersSortsAndOpensTheMapDetails() throws Exception {
        // Vienna is added under a file name that is not the city's name.
        Host.write(host.file("citiesList.csv"), CITIES + "0b7e4d.zip,Vienna,at,48.21,16.37,2000,0,-1\n");
        MapDataActivity activity = startPhone();
        activity.findViewById(R.id.tab_list).performClick();
        host.idle();
        GridView grid = activity.findViewById(R.id.cities_list);
        Spinner countries = activity.findViewById(R.id.country_selection);
        Spinner sort = activity.findViewById(R.id.sort_type);
        // Before any choice the grid shows Berlin, Paris and Vienna, but not New York.
        assertEquals(List.of("Berlin", "Paris", "Vienna"), listed(grid));

        // Entry 1 of the country list shows New York alone, with the sort choice still visible.
        countries.setSelection(1);
        host.idle();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("New York", ((MapData) grid.getAdapter().getItem(0)).getCityName());
        assertEquals(View.VISIBLE, sort.getVisibility());

        // Germany is searched from the end of the list, as its position depends on the country
        // list; the loop expects "de" to be there.
        int germany = ((android.widget.BaseAdapter) countries.getAdapter()).getCount() - 1;
        while (!"de".equals(countries.getAdapter().getItem(germany))) {
            germany--;
        }
        countries.setSelection(germany);
        host.idle();
        // With a single country chosen this way the sort choice is hidden.
        assertEquals(View.INVISIBLE, sort.getVisibility());
        assertEquals("Berlin", ((MapData) grid.getAdapter().getItem(0)).getCityName());

        // Back on entry 0, sort 1 orders the cities as Vienna, Berlin, Paris.
        countries.setSelection(0);
        sort.setSelection(1);
        host.idle();
        assertEquals(List.of("Vienna", "Berlin", "Paris"), listed(grid));

        // Item 2 in that order is Paris, whose details dialog opens.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        host.idle();
        assertEquals("Paris", text(latestDialog().getWindow().getDecorView(), R.id.map_data_name));
    }

    @Test
    public void worldMapShowsMarkersOpensTheClosestMapAndKeepsItsPosition() throws Exception {
        // Berlin is on the phone before the start: a zip and a small map file covering the city.
        Host.write(host.file("maps/berlin.zip"), Host.zip("berlin.map", "x"));
        Host.write(host.file("maps/berlin.map"), Host.mapFile(52.3, 13.0, 52.7, 13.8));
        ActivityController<MapDataActivity> controller = Robolectric.buildActivity(MapDataActivity.class).setup();
        host.idle();
        // Recreated before the markers are counted, so they come from the restored map screen.
        controller.recreate();
        host.idle();
        MapView mapView = mapView(controller.get());
        // One marker for each of the three cities.
        assertEquals(3, markers(mapView).size());

        Marker berlin = null;
        for (Marker marker : markers(mapView)) {
            // Berlin's marker is picked by its exact latitude from CITIES.
            if (marker.getLatLong().latitude == 52.52) {
                berlin = marker;
            }
        }
        org.mapsforge.core.model.Point point = mapView.getMapViewProjection().toPixels(berlin.getLatLong());
        // The pixel passed is Berlin's own while the tapped LatLong differs; onTap returning true
        // shows the marker took the tap.
        assertTrue(berlin.onTap(new LatLong(52.0, 13.0), point, point));
        host.idle();
        View root = latestDialog().getWindow().getDecorView();
        assertEquals("Berlin", text(root, R.id.map_data_name));
        // The map screen from before the recreate no longer follows the maps.
        root.findViewById(R.id.map_download_button).performClick();
        assertEquals("On server", text(root, R.id.map_data_status));
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // A position set before the activity ends must come back in the next one.
        mapView.getModel().mapViewPosition.setCenter(new LatLong(10.0, 20.0));
        mapView.getModel().mapViewPosition.setZoomLevel((byte) 6);
        controller.pause().stop().destroy();
        // Cleared so the next activity builds a fresh map screen instead of reusing the old one.
        MapDataMapFragment.INSTANCE = null;
        ActivityController<MapDataActivity> again = Robolectric.buildActivity(MapDataActivity.class).setup();
        assertEquals(10.0, mapView(again.get()).getModel().mapViewPosition.getCenter().latitude, 1e-4);
        assertEquals(6, mapView(again.get()).getModel().mapViewPosition.getZoomLevel());

        again.pause().stop().destroy();
        MapDataMapFragment.INSTANCE = null;
        // A recent location from the location manager wins over the saved position: the new map
        // starts centred at latitude 45.
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(45.0);
        last.setLongitude(7.0);
        last.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(last);
        assertEquals(45.0, mapView(startPhone()).getModel().mapViewPosition.getCenter().latitude, 1e-6);
    }

    /** Opens the details of the map at this position of the list screen, as a tap does. */
    static AlertDialog openFromList(MapDataActivity activity, Host host, String city) {
        activity.findViewById(R.id.tab_list).performClick();
        host.idle();
        GridView grid = activity.findViewById(R.id.cities_list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((MapData) grid.getAdapter().getItem(i)).getCityName().equals(city)) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
        host.idle();
        return latestDialog();
    }

    /** The download the service asked the system for, running with this many bytes so far. */
    private void reportProgress(String url, long bytes) {
        DownloadManager manager = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
        // downloadId waits until the app has queued a request for this address.
        DownloadManager.Request request = shadowOf(manager).getRequest(downloadId(url));
        shadowOf(request).setBytesSoFar(bytes);
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
    }

    /** The download the service asked the system for; completing it hands over the given bytes. */
    private void completeDownload(String url, byte[] content) throws Exception {
        DownloadManager manager = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = downloadId(url);
        // The content goes into a temporary file that becomes the request's destination, where the
        // app reads the downloaded bytes.
        File downloaded = File.createTempFile("download", ".zip");
        Host.write(downloaded, content);
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        request.setDestinationUri(Uri.fromFile(downloaded));
        // Status is set before the broadcast, so the app sees a finished download when it handles
        // it.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        host.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    private long downloadId(String url) {
        DownloadManager manager = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
        // A one-element array lets the lambda record the id; -1 means not found yet.
        long[] id = {-1};
        host.await("a download of " + url, () -> {
            try (android.database.Cursor cursor = manager.query(new DownloadManager.Query())) {
                while (cursor.moveToNext()) {
                    // Rows are matched by their exact address; if several match, the last one
                    // wins.
                    if (cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)).equals(url)) {
                        id[0] = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    }
                }
            }
            return id[0] != -1;
        });
        return id[0];
    }

    /**
     * Six entries, and the test expects one file for each in nav/berlin.
     */
    static final String[] NAV_FILES = {"edges", "geometry", "location_index", "names", "nodes", "properties"};

    @Test
    public void mapAndNavigationDataAreDownloadedAbortedAndDeleted() throws Exception {
        MapDataActivity activity = startPhone();
        // Berlin is not on the phone yet, so the details start at "On server".
        AlertDialog dialog = openFromList(activity, host, "Berlin");
        View root = dialog.getWindow().getDecorView();
        assertEquals("On server", text(root, R.id.map_data_status));

        root.findViewById(R.id.map_download_button).performClick();
        // 500 of Berlin's 1000 in CITIES is the 50% awaited next.
        reportProgress(host.server() + "maps/berlin.zip", 500);
        host.await("the map's progress", () -> text(root, R.id.map_download_progress_text).equals("50%"));
        // The zip holds a real map file, whose box the test reads back.
        completeDownload(host.server() + "maps/berlin.zip", Host.zip("berlin.map", Host.mapFile(52.3, 13.0, 52.7, 13.8)));
        host.await("the map on the phone", () -> text(root, R.id.map_data_status).equals("On phone"));
        assertEquals(13.8, new org.mapsforge.map.reader.MapFile(host.file("maps/berlin.map")).getMapFileInfo().boundingBox.maxLongitude, 1e-6);
        // The zip stays next to the unpacked map.
        assertTrue(host.file("maps/berlin.zip").exists());
        assertEquals("Delete map", text(root, R.id.map_download_button));
        // With the map on the phone, the positive button, which opens the map, is enabled.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        View navButton = root.findViewById(R.id.nav_download_button);
        navButton.performClick();
        // Two requests: the finished map and the new navigation download.
        host.await("the navigation download", () -> shadowOf((DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount() == 2);
        assertEquals(View.VISIBLE, root.findViewById(R.id.map_download_progress).getVisibility());
        // A second click aborts the navigation download, while the map stays on the phone.
        navButton.performClick();
        host.await("the aborted navigation download", () -> text(root, R.id.nav_download_button).equals("Download navigation data")
                && root.findViewById(R.id.map_download_progress).getVisibility() == View.INVISIBLE);
        assertEquals("Delete map", text(root, R.id.map_download_button));

        navButton.performClick();
        // 1000 of Berlin's 2000 in CITIES reads as 50%.
        reportProgress(host.server() + "nav/berlin.gh.zip", 1000);
        host.await("the navigation progress", () -> text(root, R.id.map_download_progress_text).equals("50%"));
        // Each navigation file is named after itself and holds its name as content.
        Object[] nav = new Object[NAV_FILES.length * 2];
        for (int i = 0; i < NAV_FILES.length; i++) {
            nav[2 * i] = NAV_FILES[i];
            nav[2 * i + 1] = NAV_FILES[i];
        }
        completeDownload(host.server() + "nav/berlin.gh.zip", Host.zip(nav));
        host.await("the navigation data", () -> text(root, R.id.nav_download_button).equals("Delete navigation data"));
        // All six files are unpacked into nav/berlin.
        assertEquals(6, host.file("nav/berlin").list().length);

        // Deleting the map also removes its zip and the navigation folder, and the dialog returns
        // to its first state.
        root.findViewById(R.id.map_download_button).performClick();
        host.idle();
        assertFalse(host.file("maps/berlin.zip").exists());
        assertFalse(host.file("maps/berlin.map").exists());
        assertFalse(host.file("nav/berlin").exists());
        assertEquals("Download to phone", text(root, R.id.map_download_button));
        assertEquals("On server", text(root, R.id.map_data_status));
    }

    @Test
    public void aStartedMapDownloadCanBeAborted() throws Exception {
        MapDataActivity activity = startPhone();
        View root = openFromList(activity, host, "Paris").getWindow().getDecorView();
        root.findViewById(R.id.map_download_button).performClick();
        // The button turns to abort as soon as it is clicked, before the request exists.
        assertEquals("Abort download", text(root, R.id.map_download_button));
        // Waits for the request before aborting, so there is one to cancel.
        host.await("the download", () -> shadowOf((DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount() == 1);
        root.findViewById(R.id.map_download_button).performClick();
        host.await("the abort", () -> root.findViewById(R.id.map_download_progress).getVisibility() == View.INVISIBLE);
        assertEquals("Download to phone", text(root, R.id.map_download_button));
        // No partial zip is left after the abort.
        assertFalse(host.file("maps/paris.zip").exists());

        // A failed download resets the dialog and can be started again.
        root.findViewById(R.id.map_download_button).performClick();
        DownloadManager manager = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request is marked failed without a broadcast; the dialog still resets while await
        // runs.
        shadowOf(shadowOf(manager).getRequest(downloadId(host.server() + "maps/paris.zip"))).setStatus(DownloadManager.STATUS_FAILED);
        host.await("the failed download", () -> text(root, R.id.map_download_button).equals("Download to phone")
                && root.findViewById(R.id.map_download_progress).getVisibility() == View.INVISIBLE);
        root.findViewById(R.id.map_download_button).performClick();
        // The wait needs exactly one request, so the aborted and failed ones must be gone from the
        // manager.
        host.await("the download started again", () -> shadowOf(manager).getRequestCount() == 1);
        completeDownload(host.server() + "maps/paris.zip", Host.zip("readme.txt", "no map here"));
        // A zip with no map still ends as "On phone", but no paris.map is written.
        host.await("the end of a download without a map", () -> text(root, R.id.map_data_status).equals("On phone"));
        assertFalse(host.file("maps/paris.map").exists());
    }

    @Test
    public void showMapOpensTheDownloadedMap() throws Exception {
        // Berlin is on the phone before the start, so its details can open the map.
        Host.write(host.file("maps/berlin.zip"), Host.zip("berlin.map", "x"));
        Host.write(host.file("maps/berlin.map"), Host.mapFile(52.3, 13.0, 52.7, 13.8));
        MapDataActivity activity = startPhone();
        AlertDialog dialog = openFromList(activity, host, "Berlin");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // The positive button starts MapActivity with the show action, and that intent is built
        // into a real activity next.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("showMapAction", shown.getAction());

        MapActivity map = Robolectric.buildActivity(MapActivity.class, shown).setup().get();
        // Title and centre come from Berlin's row in CITIES.
        assertEquals("Berlin", map.getTitle());
        MapView view = (MapView) ((android.view.ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(52.52, view.getModel().mapViewPosition.getCenter().latitude, 1e-6);
    }

    @Test
    public void longPressImportsAChosenMapAndRefusesBadInput() throws Exception {
        // Porto joins the list with 8 in its seventh field, and only its zip is on the phone.
        Host.write(host.file("citiesList.csv"), CITIES + "porto.zip,Porto,pt,41.15,-8.61,1000,8,-1\n");
        Host.write(host.file("maps/porto.zip"), Host.zip("porto.map", Host.mapFile(41.1, -8.7, 41.2, -8.5)));
        ActivityController<MapDataActivity> controller = Robolectric.buildActivity(MapDataActivity.class).setup();
        host.idle();
        MapDataActivity activity = controller.get();
        // The last tile renderer layer on the map is the one long-pressed.
        org.mapsforge.map.layer.renderer.TileRendererLayer world = null;
        for (Layer layer : mapView(activity).getLayerManager().getLayers()) {
            if (layer instanceof org.mapsforge.map.layer.renderer.TileRendererLayer) {
                world = (org.mapsforge.map.layer.renderer.TileRendererLayer) layer;
            }
        }
        // A long press at a spot with no listed city opens the import dialog, whose positive
        // button stays disabled until the input passes its checks.
        world.onLongPress(new LatLong(47.37, 8.54), new org.mapsforge.core.model.Point(1, 1), new org.mapsforge.core.model.Point(1, 1));
        host.idle();
        AlertDialog dialog = latestDialog();
        View root = dialog.getWindow().getDecorView();
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        root.findViewById(R.id.map_file_select_button).performClick();
        // The select button starts a chooser for a result, which receiveResult hands back.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File noMap = File.createTempFile("nomap", ".zip");
        Host.write(noMap, Host.zip("readme.txt", "no map here"));
        // A zip without a .map entry is refused with this message, and the empty name and country
        // are flagged as well.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(noMap)));
        assertEquals("The zip file holds no .map file", text(root, R.id.validator_file));
        assertEquals(View.VISIBLE, root.findViewById(R.id.validator_name).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.validator_country).getVisibility());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        File zurich = File.createTempFile("zurich", ".zip");
        Host.write(zurich, Host.zip("zurich.map", Host.mapFile(47.3, 8.4, 47.5, 8.7)));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zurich)));
        ((TextView) root.findViewById(R.id.request_map_city_name)).setText("Zurich");
        Spinner country = root.findViewById(R.id.request_map_country);
        // Entry 0 of the country list holds no code; the first code is af, so the search starts at
        // 1.
        assertEquals("af", country.getAdapter().getItem(1));
        for (int i = 1; i < country.getAdapter().getCount(); i++) {
            if ("ch".equals(country.getAdapter().getItem(i))) {
                country.setSelection(i);
            }
        }
        // idle lets the spinner's choice reach its listener before the checks.
        host.idle();
        assertEquals(View.GONE, root.findViewById(R.id.validator_file).getVisibility());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The import ends with a toast, which await polls for.
        host.await("the imported map", () -> "The map was imported".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        String cities = new String(Files.readAllBytes(host.file("citiesList.csv").toPath()));
        // The new row's file name is not known beforehand, so it is cut from the 40 characters
        // before ",Zurich,ch,", after the last line break. This needs the name with ".zip" to fit
        // in those 40 characters and at least 40 characters before it in the file.
        String row = cities.substring(cities.indexOf(",Zurich,ch,") - 40);
        String id = row.substring(0, row.indexOf(".zip,Zurich"));
        id = id.substring(id.lastIndexOf('\n') + 1);
        // The row keeps the long-pressed position, not the map's centre.
        assertTrue(row.contains(",47.37,8.54,"));
        assertTrue(host.file("maps/" + id + ".zip").exists());
        assertEquals(8.7, new org.mapsforge.map.reader.MapFile(host.file("maps/" + id + ".map")).getMapFileInfo().boundingBox.maxLongitude, 1e-6);
        // Five markers: the four listed cities plus Zurich.
        assertEquals(5, markers(mapView(activity)).size());

        // An imported map deleted from the restored list screen is gone from the list, the cities file and the world map.
        controller.recreate();
        // After the recreate, Porto is deleted from the restored list screen.
        host.idle();
        activity = controller.get();
        openFromList(activity, host, "Porto").getWindow().getDecorView().findViewById(R.id.map_download_button).performClick();
        host.idle();
        assertFalse(host.file("maps/porto.zip").exists());
        assertFalse(new String(Files.readAllBytes(host.file("citiesList.csv").toPath())).contains("porto.zip"));
        // No receiver for download progress is left registered after the delete.
        assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent("downloadProgressNotificationAction")).isEmpty());
        // Four markers once Porto is gone.
        assertEquals(4, markers(mapView(activity)).size());
        GridView grid = activity.findViewById(R.id.cities_list);
        assertEquals(List.of("Berlin", "Paris", "Zurich"), listed(grid));
        Spinner countries = activity.findViewById(R.id.country_selection);
        // Switching the country filter away and back must not bring Porto back.
        countries.setSelection(1);
        host.idle();
        countries.setSelection(0);
        host.idle();
        assertEquals(List.of("Berlin", "Paris", "Zurich"), listed(grid));
    }

    /**
     * Clicks the list row whose item is this very preference object, as a tap on it would.
     */
    static void clickPreference(SettingsFragment settings, String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    @Test
    public void settingsSendTheWatchPreferencesShowPushedValuesLicencesAndStayUnpaid() {
        MapDataActivity activity = startPhone();
        activity.findViewById(R.id.tab_settings).performClick();
        host.idle();
        SettingsFragment settings = (SettingsFragment) screen(activity, SettingsFragment.class);
        // Each checkbox click flips its preference; the expected values below are the flipped
        // ones.
        for (String key : new String[]{"prefCenterWatch", "prefKeepScreenOnWatch", "prefZoomControlsWatch", "prefClock"}) {
            clickPreference(settings, key);
        }
        clickPreference(settings, "prefDistanceUnits");
        // The looper is idled directly, not through host.idle, so the started-service intents stay
        // queued for the loop below to read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView units = latestDialog().getListView();
        // Item 1 of the units dialog is chosen and sent as value 1.
        units.performItemClick(units.getAdapter().getView(1, null, units), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> sent = new ArrayList<>();
        Intent intent;
        // Only SetPreference intents are kept, in the order they were sent.
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            if ("SetPreference".equals(intent.getAction())) {
                sent.add(intent.getStringExtra("key") + "=" + intent.getStringExtra("value"));
            }
        }
        assertEquals(List.of("prefCenterWatch=false", "prefKeepScreenOnWatch=false", "prefZoomControlsWatch=true",
                "prefClock=true", "prefDistanceUnits=1"), sent);

        // A value pushed by broadcast must show in the preference screen.
        host.app.sendBroadcast(new Intent("notifyPreferencesUIAction").putExtra("key", "prefCenterWatch").putExtra("value", "true"));
        host.idle();
        assertTrue(((CheckBoxPreference) settings.findPreference("prefCenterWatch")).isChecked());

        clickPreference(settings, "prefLicenses");
        host.idle();
        assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("mapsforge"));

        clickPreference(settings, "prefTriggerBuy");
        host.idle();
        // The purchase does not complete here, leaving the ads preference false and starting no
        // further service.
        assertEquals("The purchase was not completed. Nothing was changed.", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("adsRemovedPref", false));
        assertEquals(null, shadowOf(host.app).getNextStartedService());
    }

    /**
     * Starts at 1, skipping entry 0, which holds no country code.
     */
    private static void chooseCountry(View root, String code) {
        Spinner country = root.findViewById(R.id.request_map_country);
        for (int i = 1; i < country.getAdapter().getCount(); i++) {
            if (code.equals(country.getAdapter().getItem(i))) {
                country.setSelection(i);
            }
        }
    }

    private AlertDialog request(MapDataActivity activity, List<MapData> existing, String city, String country) {
        // Maps reported as already on the list reach existing through this callback.
        new RequestMapDialog(activity, existing::add).show();
        AlertDialog dialog = latestDialog();
        View root = dialog.getWindow().getDecorView();
        ((TextView) root.findViewById(R.id.request_map_city_name)).setText(city);
        chooseCountry(root, country);
        // idle lets the name and country reach the dialog's checks before the positive click.
        host.idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private void awaitToast(String text) {
        // Compared as text, so a toast shown before the awaited one does not match.
        host.await("the message " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void mapRequestsReachTheServerAndMapsOnTheListAreReported() {
        MapDataActivity activity = startPhone();
        List<MapData> existing = new ArrayList<>();
        // The first request for Kabul goes to the stub server.
        request(activity, existing, "Kabul", "af");
        awaitToast("Your request was sent");
        // The same request again is answered as already requested.
        request(activity, existing, "Kabul", "af");
        awaitToast("This map was already requested");

        // Berlin is already on the list: the callback gets it and the dialog shows
        // map_already_provided.
        request(activity, existing, "Berlin", "de");
        host.await("the map already on the list", () -> existing.size() == 1);
        assertEquals("Berlin", existing.get(0).getCityName());
        assertEquals(host.app.getString(R.string.map_already_provided), shadowOf(latestDialog()).getMessage().toString());

        // The server preference now points away from the stub server, so sending fails.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(Helpers.SERVER_URL_PREF, "http://127.0.0.1:1/").commit();
        request(activity, existing, "Porto", "pt");
        awaitToast("The request could not be sent");
    }

    @Test
    public void citySearchListsMatchingCitiesAndHandsOverTheChoice() throws Exception {
        // Gießen puts a non-ASCII letter into the search.
        Host.write(host.file("citiesList.csv"), CITIES + "giessen.zip,Gießen,de,50.58,8.67,100,0,-1\n");
        MapDataActivity activity = startPhone();
        List<MapData> chosen = new ArrayList<>();
        new SearchCityDialog(activity, chosen::add).show();
        AlertDialog dialog = latestDialog();
        TextView query = dialog.findViewById(R.id.search_city_query);
        ListView results = dialog.findViewById(R.id.search_city_list);

        // setText updates the results without idle; "york" matches New York, while "ork" matches
        // nothing and shows the empty label.
        query.setText("york");
        assertEquals(1, results.getAdapter().getCount());
        query.setText("ork");
        assertEquals(0, results.getAdapter().getCount());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.search_city_emtpy_label).getVisibility());
        query.setText("Gieß");
        assertEquals(1, results.getAdapter().getCount());
        query.setText("ber");
        // Berlin is the first result for "ber"; choosing it hands it over and closes the dialog.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        assertEquals("Berlin", chosen.get(0).getCityName());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void kmlPinsAreListedMarkedChosenAndHandedOver() throws Exception {
        MapDataActivity activity = startPhone();
        // Berlin as loaded from the cities file, the map the pins belong to.
        MapData berlin = MapData.loadFromCSV(host.app, host.file("citiesList.csv")).get(0);
        // A pin already saved for Berlin; the KML entry at the same position must show as already
        // added.
        PinData known = new PinData(berlin, new LatLong(52.51, 13.39), 0xff00ff00, 2);
        PinData.saveToCSV(host.file("maps/berlin.csv"), List.of(known));
        List<PinData> imported = new ArrayList<>();
        // The constructor shows the dialog; the box is Berlin's map area, which decides which pins
        // lie outside it.
        ImportPinsDialog pins = new ImportPinsDialog(activity, berlin,
                new org.mapsforge.core.model.BoundingBox(52.3, 13.0, 52.7, 13.8), imported::addAll);
        AlertDialog dialog = latestDialog();
        // The neutral button starts the file chooser with KML_FILE_SELECT_CODE.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.idle();
        assertEquals(ImportPinsDialog.KML_FILE_SELECT_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        File kml = File.createTempFile("pins", ".kml");
        Host.write(kml, "<kml><Document>"
                + "<Placemark><name>Gate</name><Point><coordinates>13.3777,52.5163,0</coordinates></Point></Placemark>"
                + "<Placemark><name>Far away</name><Point><coordinates>2.35,48.85,0</coordinates></Point></Placemark>"
                + "<Placemark><name>Known</name><Point><coordinates>13.39,52.51 13.40,52.52</coordinates></Point></Placemark>"
                + "</Document></kml>");
        // The chosen file is handed back as the activity result would.
        pins.processActivityRequestResult(new Intent().setData(Uri.fromFile(kml)), Activity.RESULT_OK);
        host.idle();
        ListView list = latestDialog().findViewById(R.id.import_pins_list);
        // Three rows: Gate inside the box, Far away outside it, and Known, placed by the first of
        // its coordinates.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("pin outside the map", text(list.getAdapter().getView(1, null, list), R.id.import_pin_coordinates));
        View knownRow = list.getAdapter().getView(2, null, list);
        assertEquals("already added", text(knownRow, R.id.import_pin_coordinates));
        // The known pin cannot be chosen and nothing is chosen yet, so the positive button is
        // disabled.
        assertFalse(knownRow.findViewById(R.id.import_pin_select).isEnabled());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        View gate = list.getAdapter().getView(0, null, list);
        // Clicking the name selects Gate and enables the positive button.
        gate.findViewById(R.id.import_pin_name).performClick();
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        gate.findViewById(R.id.import_pin_button).performClick();
        host.idle();
        AlertDialog pinChoice = latestDialog();
        GridView grid = pinChoice.findViewById(R.id.pins_grid);
        // Grid position 4 of the pin choice, imported as pin id 5.
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        pinChoice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.idle();
        AlertDialog colours = latestDialog();
        // The colour dialog's first SeekBar is moved before confirming.
        find(colours.getWindow().getDecorView(), android.widget.SeekBar.class).setProgress(120);
        colours.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        pinChoice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();

        // Only Gate is handed over, tied to Berlin's zip.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(1, imported.size());
        assertEquals("Gate", imported.get(0).getTitle());
        assertEquals(5, imported.get(0).getPinId());
        assertEquals(0xff00ff00, imported.get(0).getColor());
        assertEquals(52.5163, imported.get(0).getLoc().latitude, 1e-9);
        assertEquals("berlin.zip", imported.get(0).getMapRef());
    }
}
