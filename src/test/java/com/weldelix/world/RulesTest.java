/*
 * Checks the small rules that the phone and watch jobs depend on. These are how names are
 * flattened, how distances are written in each unit system, which speech language a country gets,
 * which maps-list rows are kept, and two refusals by the services. Each test gets a fresh Host in
 * setUp, which tearDown shuts down, so files written under host.file do not carry over between
 * tests.
 */
package com.weldelix.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.weldelix.world.data.MapData;
import com.weldelix.world.services.DataListenerService;
import com.weldelix.world.services.DownloadService;
import com.weldelix.world.utils.Helpers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

/** The rules the jobs rest on: names, distances, the maps list, and what the services refuse. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void namesAreFlattenedToPlainLowerCaseLetters() {
        // A letter with no plain base, such as ß, is dropped, while Ł still becomes l. Every
        // result is lower case.
        assertEquals("gieen", Helpers.flattenToAscii("Gießen"));
        assertEquals("lodz", Helpers.flattenToAscii("Łódź"));
        assertEquals("sao paulo", Helpers.flattenToAscii("São Paulo"));
    }

    @Test
    public void distancesUseTheChosenUnits() {
        // Unit "0" is metric: below 1000 m the value stays in whole metres, and 1500 m becomes 1.5
        // km. Unit "1" is imperial: 100 m × 3.28084 ≈ 328 ft, and 5000 m ≈ 3.107 mi, shown as 3.1
        // mi.
        assertEquals("850 m", Helpers.formatDistance(850, "0"));
        assertEquals("1.5 km", Helpers.formatDistance(1500, "0"));
        assertEquals("328 ft", Helpers.formatDistance(100, "1"));
        assertEquals("3.1 mi", Helpers.formatDistance(5000, "1"));
    }

    @Test
    public void speechLanguageFollowsTheMapsCountry() {
        // The lookup ignores case, since "BG" maps like a lower-case code would, and a code with
        // no entry gives null.
        assertEquals("ru-RU", Helpers.getLangCodeForCountry("ru"));
        assertEquals("sr-RS", Helpers.getLangCodeForCountry("rs"));
        assertEquals("bg-BG", Helpers.getLangCodeForCountry("BG"));
        assertNull(Helpers.getLangCodeForCountry("world"));
    }

    @Test
    public void mapsListRowsNeedCoordinatesAndSizeAndReadNavigationSizeOnlyWithNavigation() throws Exception {
        // The row fields are file, name, country, latitude, longitude, size, navigation flag and
        // navigation size. Row c fails on a latitude that is not a number, and row d lacks
        // coordinates and size, so only a and b are kept. Row b has a navigation size but flag 0,
        // so it reads as -1.
        Host.write(host.file("list.csv"), "a.zip,A,de,1.5,2.5,100,2,700\n"
                + "b.zip,B,fr,1.5,2.5,100,0,700\n"
                + "c.zip,C,fr,north,2.5,100\n"
                + "d.zip,D\n");
        List<MapData> maps = MapData.loadFromCSV(host.app, host.file("list.csv"));
        assertEquals(2, maps.size());
        assertEquals(700, maps.get(0).getNavSize());
        assertTrue(maps.get(0).supportsNavigation());
        assertEquals(-1, maps.get(1).getNavSize());
    }

    @Test
    public void downloadsOutsideTheMapFoldersAreRefused() throws Exception {
        // The filename climbs out of the maps folder with "../", so the request must never reach
        // the DownloadManager.
        MapData evil = new MapData(host.app, "../../evil.zip,Evil,de,1,2,100".split(","));
        host.app.startService(new Intent(host.app, DownloadService.class).setAction("downloadStartAction")
                .putExtra("filenameExtra", evil.asBundle()));
        host.idle();
        // The sleep gives any background work in the service time to enqueue a request before the
        // count is read.
        Thread.sleep(200);
        DownloadManager manager = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(manager).getRequestCount());
    }

    /**
     * Publishes the whole file as one chunk: a data item path under /dataTransfer/<filename>, the
     * map's data, a single asset part, a total size equal to the bytes' length, and the given
     * digest in the field named chunkXOR.
     */
    private void putChunk(MapData map, byte[] bytes, String digest) {
        PutDataMapRequest chunk = PutDataMapRequest.create("/dataTransfer/" + map.getFilename() + "/chunk1");
        chunk.getDataMap().putDataMap("MapData", map.asDataMap());
        chunk.getDataMap().putString("Part", "Part_0");
        chunk.getDataMap().putAsset("Part_0", Asset.createFromBytes(bytes));
        chunk.getDataMap().putInt("dataTransferModeExtra", 0);
        chunk.getDataMap().putLong("TotalFileSize", bytes.length);
        chunk.getDataMap().putString("chunkXOR", digest);
        Wearable.DataApi.putDataItem(null, chunk.asPutDataRequest());
    }

    @Test
    public void theWatchKeepsOnlyChunksThatMatchTheirDigest() throws Exception {
        host.app.startService(new Intent(host.app, DataListenerService.class));
        host.idle();
        MapData berlin = new MapData(host.app, "berlin.zip,Berlin,de,52.52,13.405,8".split(","));
        byte[] bytes = Host.zip("berlin.map", "map");
        // "00" is not the MD5 of these bytes, so the chunk is dropped and no zip appears in the
        // maps folder.
        putChunk(berlin, bytes, "00");
        Thread.sleep(200);
        assertFalse(host.file("maps/berlin.zip").exists());

        // The same bytes are sent again with their real MD5 in hex. The watch then lists the map
        // in its maps file and unpacks berlin.map, whose content is the "map" text zipped above.
        putChunk(berlin, bytes, Helpers.getHexString(MessageDigest.getInstance("MD5").digest(bytes)));
        host.await("the map on the watch", () -> {
            List<MapData> onWatch = MapData.loadFromCSV(host.app, host.file(Helpers.WATCH_MAPS_FILE));
            return onWatch.size() == 1 && onWatch.get(0).getCityName().equals("Berlin");
        });
        assertEquals("map", new String(Files.readAllBytes(host.file("maps/berlin.map").toPath()), StandardCharsets.UTF_8));
    }
}
