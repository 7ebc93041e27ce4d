/*
 * Map layer that records a trail of device locations and draws it as a red line over the map. Each
 * accepted fix is stored with the wall-clock time it was logged. Once the list grows past 2500
 * entries, optimizeLocationList thins it by dropping entries logged close together in time and
 * space. The active flag controls both logging and drawing. The ambient flag only suppresses
 * drawing, so fixes keep being recorded while it is set.
 */
package com.weldelix.world.layers;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;

public class LogLayer extends Layer
{
    private static final long MIN_LOCATION_LOG_DISTANCE = 5;
    private static final long MAX_LOCATION_LOG_DISTANCE = 250;
    private static final long MAX_LOCATION_LOG_SIZE = 2500;
    private static final long MAX_TS_SPAN = 60 * 1000;
    private static final float MIN_LOG_ACCURACY = 35f;
    private boolean active = false;
    private boolean ambient = false;

    /**
     * One trail point, stamped with System.currentTimeMillis() when logged rather than with the
     * fix's own time.
     */
    static class LogEntry
    {
        long timeStamp;
        Location location;

        LogEntry(long timeStamp, Location location)
        {
            this.timeStamp = timeStamp;
            this.location = location;
        }
    }

    private List<LogEntry> locationsList = new ArrayList<>();

    public LogLayer(boolean active)
    {
        this.active = active;
    }

    /**
     * Fixes are rejected when the layer is inactive, null, or reported with an accuracy of 35 m or
     * worse. A fix is also rejected when it is 5 m or less from the last stored point, so a
     * stationary device does not grow the list. The first accepted fix is stored without a
     * distance check.
     */
    public void addLocationToList(Location location)
    {
        if (!active)
            return;
        if (location == null)
            return;
        if (location.getAccuracy() >= MIN_LOG_ACCURACY)
            return;
        if (locationsList.size() == 0)
            locationsList.add(new LogEntry(System.currentTimeMillis(), location));
        else
        {
            Location lastLoc = locationsList.get(locationsList.size() - 1).location;
            float distance = lastLoc.distanceTo(location);
            if (distance > MIN_LOCATION_LOG_DISTANCE)
            {
                locationsList.add(new LogEntry(System.currentTimeMillis(), location));
                optimizeLocationList();
            }
        }
    }

    /**
     * For each kept entry, the inner loop walks forward and marks entry j while j is under 60 s
     * newer and entry j+1 is under 250 m from the kept entry. For example, with A at 0 s, B at 20
     * s, and C 100 m from A, B is marked. Marked entries are collected first and removed together,
     * because removing them during the indexed walk would shift the indices. LogEntry keeps
     * identity equality, so removeAll drops exactly the marked objects.
     */
    private void optimizeLocationList()
    {
        // cripple redundant entries if location list is getting large...
        if (locationsList.size() > MAX_LOCATION_LOG_SIZE)
        {
            ArrayList<LogEntry> toRemove = new ArrayList<>();
            for (int i = 0; i < locationsList.size(); i++)
            {
                LogEntry curEntry = locationsList.get(i);
                boolean entryValid = true;
                for (int j = i + 1; (j < locationsList.size() - 1) && entryValid; j++)
                {
                    LogEntry nextEntry = locationsList.get(j);
                    LogEntry nextEntry2 = locationsList.get(j + 1);
                    if (((nextEntry.timeStamp - curEntry.timeStamp) < MAX_TS_SPAN) && (nextEntry2.location.distanceTo(curEntry.location) < MAX_LOCATION_LOG_DISTANCE))
                    {
                        toRemove.add(nextEntry);
                        i = j + 1;
                    }
                    else
                        entryValid = false;
                }
            }
            // Removal runs only after the full scan, so the indices stay valid throughout.
            locationsList.removeAll(toRemove);
        }
    }


    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint)
    {
        // A path needs at least two points, and ambient mode or an inactive layer hides the trail
        // entirely.
        if (locationsList.size() < 2)
            return;
        if (ambient || !active)
            return;
        Location prev = locationsList.get(0).location;
        float x;
        float y;
        // Points are projected to Mercator pixels for this zoom and tile size, then shifted by
        // topLeftPoint into canvas coordinates.
        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
        x = (float) (MercatorProjection.longitudeToPixelX(prev.getLongitude(), mapSize) - topLeftPoint.x);
        y = (float) (MercatorProjection.latitudeToPixelY(prev.getLatitude(), mapSize) - topLeftPoint.y);
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(Color.RED);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(4);
        Path path = AndroidGraphicFactory.INSTANCE.createPath();
        path.moveTo(x, y);
        for (int i = 1; i < locationsList.size(); i++)
        {
            Location loc = locationsList.get(i).location;
            x = (float) (MercatorProjection.longitudeToPixelX(loc.getLongitude(), mapSize) - topLeftPoint.x);
            y = (float) (MercatorProjection.latitudeToPixelY(loc.getLatitude(), mapSize) - topLeftPoint.y);
            // A jump of more than 250 m between consecutive points starts a new subpath instead of
            // drawing a connecting line.
            if (loc.distanceTo(prev) > MAX_LOCATION_LOG_DISTANCE)
                path.moveTo(x,y);
            else
                path.lineTo(x, y);
            prev = loc;
        }
        canvas.drawPath(path,paint);
    }

    public boolean isAmbient()
    {
        return ambient;
    }

    public void setAmbient(boolean ambient)
    {
        this.ambient = ambient;
    }
}
