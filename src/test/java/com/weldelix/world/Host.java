/*
 * Stands in for the Android system and the network around the app under Robolectric. The
 * constructor makes a temporary folder, grants the location permissions, starts a MapServer on
 * that folder and stores its base address under Helpers.SERVER_URL_PREF, so the app talks to it
 * from its first request. runServices turns queued start intents into created, started services,
 * and idle and await interleave that with the main looper. shutdown must run at the end to destroy
 * the services and stop the server.
 */
package com.weldelix.world;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.weldelix.world.utils.Helpers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.MapServer;

/**
 * What Android does around the app in a test: it creates and starts the services the app asks for,
 * runs the main looper while background work goes on, and serves the map server from a folder.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final File serverRoot;
    /**
     * Controllers by service class name; each service is created once, reused for later start
     * intents, and destroyed in shutdown.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private MapServer server;
    /**
     * Shared by all services and incremented before use, so the first start gets 1 and no two
     * starts share an id.
     */
    private int startId;

    Host() throws IOException {
        serverRoot = Files.createTempDirectory("mapserver").toFile();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        server = new MapServer(serverRoot);
        // The server is built first because its base address is what gets stored; commit writes
        // synchronously, so the address is in place before any activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Helpers.SERVER_URL_PREF, server.getBaseUrl()).commit();
    }

    /** The stub map server's base address. */
    String server() {
        return server.getBaseUrl();
    }

    /** Creates (once) and starts each service the app asked for, as Android does. */
    @SuppressWarnings("unchecked")
    void runServices() {
        Intent intent;
        // Each call takes one intent off the queue, and the loop runs until the queue is empty, so
        // services started from inside a startCommand are handled in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Services run first so queued intents need not wait a round, and again after the looper
     * because tasks it runs may start more services.
     */
    void idle() {
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    /** Runs services and the main looper until the condition holds; fails after ten seconds. */
    void await(String what, BooleanSupplier condition) {
        // The condition is checked after each idle, so one already true returns without sleeping;
        // past the ten-second deadline fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The pause lets work on other threads, such as the map server answering, move on
                // between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void shutdown() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        server.stop();
    }

    File file(String path) {
        return new File(app.getFilesDir(), path);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A zip holding the given entries, name then content, one after the other. */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                Object content = entries[i + 1];
                zip.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The bytes of a plain map file of this area, with no map data in it. */
    static byte[] mapFile(double minLat, double minLon, double maxLat, double maxLon) throws IOException {
        // Base zoom 10 and zooms 6 to 16 with no points, so every block is empty and only the
        // header carries the bounding box the tests read back.
        File file = File.createTempFile("area", ".map");
        MapFileMaker.write(file, new org.mapsforge.core.model.BoundingBox(minLat, minLon, maxLat, maxLon), (byte) 10,
                (byte) 6, (byte) 16, new java.util.ArrayList<>());
        return Files.readAllBytes(file.toPath());
    }

    static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }
}
