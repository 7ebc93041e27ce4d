/*
 * Builds a mapsforge binary map file in memory and writes it in one pass. write collects the
 * distinct tags, splits the box into tiles at the base zoom, encodes the points of each tile as a
 * block, and puts a table of block offsets in front. The header comes last, because its size and
 * the sub-file's start depend on lengths known only by then. The private encoders write the
 * variable-length numbers and length-prefixed strings the format uses.
 */
package com.weldelix.world;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.util.MercatorProjection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes plain mapsforge map files (format version 3) for the tests: one sub-file holding points of
 * interest only, each with one tag and a name. The base world map in res/raw was made with it too
 * (no points, the whole world).
 */
final class MapFileMaker {
    static final class Poi {
        final double lat;
        final double lon;
        final String tag;
        final String name;

        Poi(double lat, double lon, String tag, String name) {
            this.lat = lat;
            this.lon = lon;
            this.tag = tag;
            this.name = name;
        }
    }

    private MapFileMaker() {
    }

    static void write(File file, BoundingBox box, byte baseZoom, byte zoomMin, byte zoomMax, List<Poi> pois)
            throws IOException {
        // Tags keep their order of first use, and a point's tag is written as its index here, so
        // the table written later must keep this order.
        List<String> tags = new ArrayList<>();
        for (Poi poi : pois) {
            if (!tags.contains(poi.tag)) {
                tags.add(poi.tag);
            }
        }
        long left = MercatorProjection.longitudeToTileX(box.minLongitude, baseZoom);
        long right = MercatorProjection.longitudeToTileX(box.maxLongitude, baseZoom);
        long top = MercatorProjection.latitudeToTileY(box.maxLatitude, baseZoom);
        long bottom = MercatorProjection.latitudeToTileY(box.minLatitude, baseZoom);
        int blocks = (int) ((right - left + 1) * (bottom - top + 1));

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        long[] offsets = new long[blocks];
        for (int block = 0; block < blocks; block++) {
            // Offsets count from the sub-file start, past the index of five bytes per block: with
            // 6 blocks the first starts at 30. An empty block writes nothing, so its offset equals
            // the next one's.
            offsets[block] = blocks * 5L + data.size();
            // Row-major order from the north-west tile: with 3 columns, block 4 is column 1 of row
            // 1.
            long tileX = left + block % (right - left + 1);
            long tileY = top + block / (right - left + 1);
            double tileLat = MercatorProjection.tileYToLatitude(tileY, baseZoom);
            double tileLon = MercatorProjection.tileXToLongitude(tileX, baseZoom);
            ByteArrayOutputStream poiData = new ByteArrayOutputStream();
            int count = 0;
            for (Poi poi : pois) {
                if (MercatorProjection.longitudeToTileX(poi.lon, baseZoom) != tileX
                        || MercatorProjection.latitudeToTileY(poi.lat, baseZoom) != tileY) {
                    continue;
                }
                count++;
                signed(poiData, (int) Math.round((poi.lat - tileLat) * 1e6));
                signed(poiData, (int) Math.round((poi.lon - tileLon) * 1e6));
                // The low four bits give the tag count 1, matching the single tag index after it;
                // the high bits hold 5.
                poiData.write(5 << 4 | 1);
                unsigned(poiData, tags.indexOf(poi.tag));
                poiData.write(0x80);
                string(poiData, poi.name);
            }
            if (count == 0) {
                continue;
            }
            for (int zoom = zoomMin; zoom <= zoomMax; zoom++) {
                // All points are counted at zoomMin and none at higher zooms; the second number
                // per zoom is always 0, as nothing else is written.
                unsigned(data, zoom == zoomMin ? count : 0);
                unsigned(data, 0);
            }
            unsigned(data, poiData.size());
            poiData.writeTo(data);
        }
        ByteArrayOutputStream subFile = new ByteArrayOutputStream();
        for (long offset : offsets) {
            // Each offset is big-endian in five bytes, shifts 32 down to 0, matching the 5 per
            // block reserved above.
            for (int shift = 32; shift >= 0; shift -= 8) {
                subFile.write((int) (offset >>> shift));
            }
        }
        data.writeTo(subFile);

        ByteArrayOutputStream tagTable = new ByteArrayOutputStream();
        DataOutputStream tagOut = new DataOutputStream(tagTable);
        tagOut.writeShort(tags.size());
        for (String tag : tags) {
            string(tagTable, tag);
        }
        tagOut.writeShort(0);
        // Bytes after the size field: 4 version, 8 file size, 8 for the next long, 16 box, 2
        // short, 9 for "Mercator" with its length byte, 1 flag, the tag table, 1 interval count
        // and 19 for the interval.
        int headerSize = 4 + 8 + 8 + 16 + 2 + 9 + 1 + tagTable.size() + 1 + 19;
        // 24 is the 20-byte magic string plus the four-byte size field.
        long start = 24 + headerSize;

        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.write("mapsforge binary OSM".getBytes(StandardCharsets.UTF_8));
            out.writeInt(headerSize);
            out.writeInt(3);
            out.writeLong(start + subFile.size());
            out.writeLong(1300000000000L);
            out.writeInt((int) (box.minLatitude * 1e6));
            out.writeInt((int) (box.minLongitude * 1e6));
            out.writeInt((int) (box.maxLatitude * 1e6));
            out.writeInt((int) (box.maxLongitude * 1e6));
            out.writeShort(256);
            string(out, "Mercator");
            out.writeByte(0);
            tagTable.writeTo(out);
            out.writeByte(1);
            out.writeByte(baseZoom);
            out.writeByte(zoomMin);
            out.writeByte(zoomMax);
            out.writeLong(start);
            out.writeLong(subFile.size());
            subFile.writeTo(out);
        }
    }

    /**
     * Seven bits per byte, low bits first, with 0x80 on all but the last: 300 becomes 0xAC then
     * 0x02.
     */
    private static void unsigned(java.io.OutputStream out, int value) throws IOException {
        while ((value & ~0x7f) != 0) {
            out.write(value & 0x7f | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    /**
     * The last byte keeps only six value bits and carries the sign in 0x40: 100 becomes 0xE4 then
     * 0x00, and -5 becomes 0x45.
     */
    private static void signed(java.io.OutputStream out, int value) throws IOException {
        int sign = value < 0 ? 0x40 : 0;
        int rest = Math.abs(value);
        while ((rest & ~0x3f) != 0) {
            out.write(rest & 0x7f | 0x80);
            rest >>>= 7;
        }
        out.write(rest | sign);
    }

    private static void string(java.io.OutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        unsigned(out, bytes.length);
        out.write(bytes);
    }
}
