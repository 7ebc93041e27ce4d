/*
 * Runs the phone and watch code in one Robolectric process through Host and records the UI
 * broadcasts the services send. It checks each data-layer job end to end: map and navigation
 * transfers and their deletion, aborted transfers, preferences in both directions, pins, a tile
 * fetched through the phone, and the purchase commit. Asynchronous results are waited for with
 * host.await. tearDown reopens the delivery gate, resets the paid flag and shuts the host down.
 */
package com.weldelix.world;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.wearable.view.WearableListView;
import android.view.View;

import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.WearableListenerService;
import com.weldelix.world.data.MapData;
import com.weldelix.world.data.OptionItem;
import com.weldelix.world.data.PinData;
import com.weldelix.world.map.OnDownloadListener;
import com.weldelix.world.map.WearTileDownloaderService;
import com.weldelix.world.services.DataListenerService;
import com.weldelix.world.utils.Helpers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.Billing;

/** The jobs that cross the data layer between the phone half and the watch half. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * A new Host for each test, so files and preferences do not carry over between tests.
     */
    private Host host;
    /**
     * Every recorded broadcast, in the order it arrived; the helpers below filter it by action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Cleared so that the list screen cannot reach a map screen left over from an earlier
        // test.
        MapDataMapFragment.INSTANCE = null;
        IntentFilter filter = new IntentFilter();
        // The three actions whose broadcasts the tests read: preference changes, transfer progress
        // and new-map notices.
        for (String action : new String[]{"notifyPreferencesUIAction", "dataTransferNotificationAction", "notifyUINewMapAction"}) {
            filter.addAction(action);
        }
        host.app.registerReceiver(recorder, filter);
    }

    /** Holds the data layer's deliveries while closed, as a slow link to the watch would. */
    public static class DeliveryGate extends WearableListenerService {
        /**
         * Volatile because the test thread sets it while a delivery thread polls it.
         */
        static volatile boolean closed;

        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            // Polls every 10 ms. An interrupt ends the wait and lets the delivery through.
            while (closed) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    @After
    public void tearDown() {
        // Reopened so that no later test's deliveries are held.
        DeliveryGate.closed = false;
        Billing.setPaidForTest(false);
        host.shutdown();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    /**
     * The zip holds the map plus 300 KiB of noise from a fixed seed. Its bytes are therefore the
     * same on every run, and random data keeps it from compressing small. The extracted map, the
     * navigation zip and files, and the cities list are written too. The zip's bytes are returned
     * for comparison.
     */
    private byte[] berlinOnPhone() throws Exception {
        byte[] noise = new byte[300 * 1024];
        new Random(7).nextBytes(noise);
        byte[] zip = Host.zip("berlin.map", Host.mapFile(52.3, 13.0, 52.7, 13.8), "photos.bin", noise);
        Host.write(host.file("maps/berlin.zip"), zip);
        Host.write(host.file("maps/berlin.map"), Host.mapFile(52.3, 13.0, 52.7, 13.8));
        // Names and contents alternate, so n navigation files give 2n entries, each name followed
        // by the noise.
        Object[] nav = new Object[PhoneJobsTest.NAV_FILES.length * 2];
        for (int i = 0; i < PhoneJobsTest.NAV_FILES.length; i++) {
            nav[2 * i] = PhoneJobsTest.NAV_FILES[i];
            nav[2 * i + 1] = noise;
        }
        Host.write(host.file("nav/berlin.gh.zip"), Host.zip(nav));
        for (String name : PhoneJobsTest.NAV_FILES) {
            Host.write(host.file("nav/berlin/" + name), name);
        }
        Host.write(host.file("citiesList.csv"), PhoneJobsTest.CITIES);
        return zip;
    }

    private List<String> watchMaps() {
        ArrayList<MapData> maps = new ArrayList<>();
        Helpers.loadMapData(host.app, maps);
        List<String> names = new ArrayList<>();
        for (MapData map : maps) {
            // A map with navigation on the watch reads, for example, "berlin.zip+nav".
            names.add(map.getFilename() + (map.isNavigationAvailableOnWatch() ? "+nav" : ""));
        }
        return names;
    }

    /** The rows the watch's map list shows on screen. */
    private List<String> rowsShown(WearableListView list) {
        // Idling first lets the list lay out its children before their text is read.
        host.idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(PhoneJobsTest.text(list.getChildAt(i), R.id.text));
        }
        return rows;
    }

    @Test
    public void mapAndNavigationDataGoToTheWatchAndAreDeletedFromIt() throws Exception {
        byte[] zip = berlinOnPhone();
        Host.write(host.file("maps/tromso.map"), Host.mapFile(69.6, 18.8, 69.7, 19.1));
        Host.write(host.file(Helpers.WATCH_MAPS_FILE), "tromso.zip,Tromso,no,69.65,18.96,1000,0,-1\n");
        WearableListView watchList = Robolectric.buildActivity(MapSelectionActivity.class).setup().get()
                .findViewById(R.id.sample_list_view);
        // The online world row always comes first, followed by the maps in the watch maps file.
        assertEquals(List.of("World\n(online)", "Tromso"), rowsShown(watchList));
        MapDataActivity activity = startPhone();
        View root = PhoneJobsTest.openFromList(activity, host, "Berlin").getWindow().getDecorView();
        assertTrue(root.findViewById(R.id.map_transfer_button).isEnabled());

        root.findViewById(R.id.map_transfer_button).performClick();
        // The status text changes only after the watch has answered, so it marks the end of the
        // transfer.
        host.await("the map on the watch", () -> PhoneJobsTest.text(root, R.id.map_data_status).equals("On phone & watch"));
        assertEquals("Delete from watch", PhoneJobsTest.text(root, R.id.map_transfer_button));
        List<Integer> progress = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ("dataTransferNotificationAction".equals(intent.getAction())) {
                progress.add(intent.getIntExtra("dataTransferProgressExtra", -1));
            }
        }
        // The progress broadcasts have to include 92 KiB, which is 94208 bytes, and the zip's full
        // length.
        assertTrue(progress.toString(), progress.contains(92 * 1024) && progress.contains(zip.length));
        // Sending leaves the phone's copy byte for byte unchanged.
        assertArrayEquals(zip, Files.readAllBytes(host.file("maps/berlin.zip").toPath()));
        // Berlin is appended after the map already on the watch, and it is flagged with
        // navigation.
        assertEquals(List.of("tromso.zip", "berlin.zip+nav"), watchMaps());
        assertEquals(List.of("World\n(online)", "Tromso", "Berlin"), rowsShown(watchList));

        root.findViewById(R.id.nav_transfer_button).performClick();
        host.await("the navigation data on the watch",
                () -> PhoneJobsTest.text(root, R.id.nav_transfer_button).equals("Delete navigation data from watch"));
        assertTrue(prefs().getBoolean("onWatchNav:berlin.zip", false));

        root.findViewById(R.id.nav_transfer_button).performClick();
        host.await("the navigation data gone from the watch",
                () -> PhoneJobsTest.text(root, R.id.nav_transfer_button).equals("Send navigation data to watch"));
        assertFalse(prefs().getBoolean("onWatchNav:berlin.zip", true));
        // Deleting the navigation data leaves the map itself marked as on the watch.
        assertTrue(prefs().getBoolean("onWatch:berlin.zip", false));

        root.findViewById(R.id.map_transfer_button).performClick();
        host.await("the map gone from the watch", () -> PhoneJobsTest.text(root, R.id.map_transfer_button).equals("Send to watch"));
        assertEquals("On phone", PhoneJobsTest.text(root, R.id.map_data_status));
        assertEquals(List.of("tromso.zip"), watchMaps());
        assertEquals(List.of("World\n(online)", "Tromso"), rowsShown(watchList));
        // Deleting the map from the watch also leaves the phone's zip untouched.
        assertArrayEquals(zip, Files.readAllBytes(host.file("maps/berlin.zip").toPath()));
    }

    private MapDataActivity startPhone() {
        // setup runs create, start and resume; idling then runs the work they posted.
        MapDataActivity activity = org.robolectric.Robolectric.buildActivity(MapDataActivity.class).setup().get();
        host.idle();
        return activity;
    }

    /** Starts a transfer with this button and aborts it with the same button before the watch can answer. */
    private void startAndAbort(View button) {
        // The gate holds the watch's answers, so that the abort click lands before the transfer
        // completes. runServices lets each click's job run in turn.
        DeliveryGate.closed = true;
        button.performClick();
        host.runServices();
        button.performClick();
        host.runServices();
        // Reopening the gate releases any held deliveries, so the aborted transfer's late answers
        // still arrive.
        DeliveryGate.closed = false;
    }

    @Test
    public void transfersOfMapAndNavigationDataCanBeAborted() throws Exception {
        berlinOnPhone();
        // Berlin starts as already on the watch, in both the preferences and the watch maps file,
        // so the first map-button click deletes it.
        prefs().edit().putBoolean("onWatch:berlin.zip", true).commit();
        Host.write(host.file(Helpers.WATCH_MAPS_FILE), "berlin.zip,Berlin,de,52.52,13.405,1000,2,2000\n");
        MapDataActivity activity = startPhone();
        View root = PhoneJobsTest.openFromList(activity, host, "Berlin").getWindow().getDecorView();

        // The gate service is created so that data-layer deliveries pass through its
        // onDataChanged.
        ServiceController<DeliveryGate> gate = Robolectric.buildService(DeliveryGate.class).create();
        startAndAbort(root.findViewById(R.id.nav_transfer_button));
        host.await("the aborted navigation transfer",
                () -> PhoneJobsTest.text(root, R.id.nav_transfer_button).equals("Send navigation data to watch"));
        assertFalse(prefs().getBoolean("onWatchNav:berlin.zip", false));

        // The map is deleted first, so the next press of the same button is a send.
        root.findViewById(R.id.map_transfer_button).performClick();
        host.idle();
        host.await("the map gone from the watch", () -> PhoneJobsTest.text(root, R.id.map_transfer_button).equals("Send to watch"));
        startAndAbort(root.findViewById(R.id.map_transfer_button));
        host.await("the aborted transfer", () -> PhoneJobsTest.text(root, R.id.map_transfer_button).equals("Send to watch")
                && root.findViewById(R.id.map_download_progress).getVisibility() == View.INVISIBLE);
        // Waiting 300 ms and then idling gives any late answer to the aborted send time to change
        // state before the checks.
        Thread.sleep(300);
        host.idle();
        assertFalse(prefs().getBoolean("onWatch:berlin.zip", false));
        assertEquals(List.of(), watchMaps());
        // An aborted send leaves no transfer file behind.
        assertFalse(host.file("transfer/berlin.zip").exists());
        gate.destroy();
    }

    private List<String> preferenceBroadcasts() {
        List<String> seen = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ("notifyPreferencesUIAction".equals(intent.getAction())) {
                seen.add(intent.getStringExtra("key") + "=" + intent.getStringExtra("value"));
            }
        }
        return seen;
    }

    @Test
    public void aPhoneSettingReachesTheWatchAsAStoredPreference() {
        host.app.startService(new Intent(host.app, DataListenerService.class).setAction("SetPreference")
                .putExtra("key", "prefClock").putExtra("value", "true"));
        host.await("the preference on the watch", () -> preferenceBroadcasts().contains("prefClock=true"));
        // The value string "true" was stored as a boolean preference.
        assertTrue(prefs().getBoolean("prefClock", false));
    }

    @Test
    public void aWatchOptionTapReachesThePhoneHalf() {
        List<OptionItem> options = new ArrayList<>();
        options.add(new OptionItem(prefs(), "prefZoomControlsWatch", -1, -1, "Zoom on", "Zoom off", null, false));
        WearableListView list = new WearableListView(host.app, null);
        OptionsAdapter adapter = new OptionsAdapter(host.app, options, null, R.layout.wearablelistview_item);
        WearableListView.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        // The row shows the off text because the preference is still false by default.
        assertEquals("Zoom off", PhoneJobsTest.text(row.itemView, R.id.text));

        // The click flips the row's text at once, and the phone half receives the new value
        // afterwards.
        row.itemView.performClick();
        assertEquals("Zoom on", PhoneJobsTest.text(row.itemView, R.id.text));
        host.await("the option on the phone", () -> preferenceBroadcasts().contains("prefZoomControlsWatch=true"));
        assertTrue(prefs().getBoolean("prefZoomControlsWatch", false));
    }

    private List<String> watchPins() {
        List<String> pins = new ArrayList<>();
        for (PinData pin : PinData.loadFromCSV(host.file("maps/berlin.csv"))) {
            pins.add(pin.getTitle() + ":" + pin.getPinId());
        }
        return pins;
    }

    @Test
    public void pinsAreAddedRemovedAndUpdatedOnTheWatch() throws Exception {
        Host.write(host.file("citiesList.csv"), PhoneJobsTest.CITIES);
        MapData berlin = MapData.loadFromCSV(host.app, host.file("citiesList.csv")).get(0);
        PinData gate = new PinData(berlin, new LatLong(52.5163, 13.3777), 0xffff0000, 3);
        gate.setTitle("Gate");
        PinData tower = new PinData(berlin, new LatLong(52.5208, 13.4094), 0xff0000ff, 7);
        tower.setTitle("Tower");
        // Both pins go in one request as a Parcelable array, together with the map they belong to.
        host.app.startService(new Intent(host.app, DataListenerService.class).setAction("addPinAction")
                .putExtra("pinExtra", new Parcelable[]{gate, tower}).putExtra("mapDataExtra", berlin.asBundle()));
        host.await("two pins on the watch", () -> watchPins().size() == 2);

        host.app.startService(new Intent(host.app, DataListenerService.class).setAction("removePinAction")
                .putExtra("pinExtra", new Parcelable[]{gate}).putExtra("mapDataExtra", berlin.asBundle()));
        // Removing Gate leaves only Tower, still with id 7.
        host.await("one pin on the watch", () -> watchPins().equals(List.of("Tower:7")));

        tower.setTitle("TV tower");
        tower.setPinId(9);
        // An update sends one pin as a bundle; both its title and its id change.
        host.app.startService(new Intent(host.app, DataListenerService.class).setAction("updatePinAction")
                .putExtra("pinExtra", tower.asBundle()).putExtra("mapDataExtra", berlin.asBundle()));
        host.await("the updated pin", () -> watchPins().equals(List.of("TV tower:9")));
    }

    @Test
    public void aTileIsFetchedThroughThePhoneHalf() throws Exception {
        // Only the first four bytes follow the PNG signature. The test compares bytes and never
        // decodes an image.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Laid out under the server root as tiles/z/x/y.png, the same form the watch's tile source
        // requests.
        Host.write(new File(host.serverRoot, "tiles/3/4/2.png"), png);
        host.app.startService(new Intent(host.app, DataListenerService.class));
        host.idle();
        // The listener service is started first, so the phone half reports itself connected.
        assertTrue(Helpers.getConnectedState());
        WearTileDownloaderService.createInstance(host.app);
        byte[][] answer = new byte[1][];
        // The expiration is ignored; only the delivered bytes are checked.
        OnDownloadListener listener = (asset, expiration) -> answer[0] = asset;
        WearTileDownloaderService.INSTANCE.requestDownload(new URL(host.server() + "tiles/3/4/2.png"), listener);
        host.await("the tile", () -> answer[0] != null);
        assertArrayEquals(png, answer[0]);
        WearTileDownloaderService.destroyInstance();
    }

    @Test
    public void aPaidPurchaseIsCommittedThroughTheWatch() {
        // Makes Billing.purchase report a paid purchase.
        Billing.setPaidForTest(true);
        MapDataActivity activity = startPhone();
        PhoneJobsTest.clickPreference((SettingsFragment) PhoneJobsTest.screen(activity, SettingsFragment.class), "prefTriggerBuy");
        // purchaseCommittedPref is set only once the commit has gone through the data layer, which
        // happens after adsRemovedPref is written locally.
        host.await("the committed purchase", () -> prefs().getBoolean("purchaseCommittedPref", false));
        assertTrue(prefs().getBoolean("adsRemovedPref", false));
    }
}
