/*
 * Map marker that draws its bitmap centered on its geographic point, shifted by its offsets, with
 * a black text label centered below it and, for navigation-capable markers, a compass badge in the
 * lower-right corner. draw projects the point to Mercator pixels at the current zoom, makes the
 * position relative to the canvas's top-left point, and draws only when the bitmap rectangle
 * intersects the canvas. The bitmap size is cached in bmpWidth and bmpHeight and refilled at draw
 * time if still zero. The compass bitmap is static, so all markers share one copy.
 */
package com.weldelix.world;

import android.content.Context;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * Marker with label below.
 */
public class LabelMarker extends Marker {

    /**
     * Shared by every instance and scaled only once, so its size comes from the first marker that
     * draws a badge.
     */
    private static Bitmap navBitmap = null;

    private final Context context;
    private String label = null;
    private boolean isNavSupported = false;
    private int bmpWidth = 0;
    private int bmpHeight = 0;

    public LabelMarker(Context ctx, LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset, String label, boolean isNavSupported) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.context = ctx;
        this.label = label;
        this.isNavSupported = isNavSupported;
        // If reading the size fails, both stay 0 and draw retries it.
        if(bitmap != null) {
            try {
                bmpWidth = bitmap.getWidth();
                bmpHeight = bitmap.getHeight();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only the first call loads and scales the drawable; later calls ignore bw and bh and return
     * the cached bitmap at its first size.
     */
    private Bitmap getNavBitmap(int bw, int bh) {
        if(LabelMarker.navBitmap != null) return LabelMarker.navBitmap;

        LabelMarker.navBitmap = AndroidGraphicFactory.convertToBitmap(context.getResources().getDrawable(R.drawable.compass_icon));
        LabelMarker.navBitmap.scaleTo(bw, bh);
        return LabelMarker.navBitmap;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        Bitmap bitmap = getBitmap();
        if(bitmap != null) {
            //just to make sure
            if(bmpHeight == 0 || bmpWidth == 0) {
                bmpWidth = bitmap.getWidth();
                bmpHeight = bitmap.getHeight();
            }

            LatLong latLong = getLatLong();
            int horizontalOffset = getHorizontalOffset();
            int verticalOffset = getVerticalOffset();

            if(latLong != null && bitmap != null) {

                // Width of the whole world in pixels at this zoom, e.g. tile size 256 at zoom 10
                // gives 256 << 10 = 262144.
                long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
                double pixelX = MercatorProjection.longitudeToPixelX(latLong.longitude, mapSize);
                double pixelY = MercatorProjection.latitudeToPixelY(latLong.latitude, mapSize);

                int halfBitmapWidth = bmpWidth / 2;
                int halfBitmapHeight = bmpHeight / 2;
                // Centers the bitmap on the point, e.g. pixelX 1000, topLeftPoint.x 900, width 40,
                // offset 0 gives left 80 and right 120.
                int left = (int) (pixelX - topLeftPoint.x - halfBitmapWidth + horizontalOffset);
                int top = (int) (pixelY - topLeftPoint.y - halfBitmapHeight + verticalOffset);
                int right = left + bmpWidth;
                int bottom = top + bmpHeight;

                Rectangle bitmapRectangle = new Rectangle(left, top, right, bottom);
                Rectangle canvasRectangle = new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight());
                if (canvasRectangle.intersects(bitmapRectangle)) {

                    try {
                        canvas.drawBitmap(bitmap, left, top);

                        if(isNavSupported) {
                            // Badge is 48% of the bitmap width by 40% of its height; a 40x40
                            // bitmap gives 19x16, placed flush right and 3 px above the bottom.
                            int bw = (int)((bmpWidth * 0.4) * 1.2);
                            int bh = (int)(bmpHeight * 0.4);
                            Bitmap navBmp = getNavBitmap(bw, bh);
                            canvas.drawBitmap(navBmp, right - bw, bottom - bh - 3);
                        }


                    } catch (Exception ex) {}

                    Paint p = AndroidGraphicFactory.INSTANCE.createPaint();
                    // Text height is 30% of the bitmap height, and the baseline sits 20% of the
                    // height below the bitmap; a 40 px bitmap gives size 12 text 8 px below the
                    // bottom.
                    p.setTextSize(((float)bmpHeight) * 0.3f);
                    p.setColor(Color.BLACK);

                    if(label != null) {
                        int lwidth = p.getTextWidth(label);
                        canvas.drawText(label, ((left+right) / 2) - (lwidth / 2), bottom + Math.round((float)bmpHeight * 0.2f), p);
                    }
                }
            }
        }
    }
}
