package com.weldelix.world;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.MapViewPosition;

/**
 * A {@code MyLocationOverlay} shows the current user position on a {@code MapView}, given a valid {@link Location}.
 * <p>
 * Location updates are passed in through {@link #onLocationChanged(Location)}. The marker icon is swapped for an
 * arrow rotated to the bearing when the location carries one.
 */
public class MyLocationOverlay extends Layer {
	/**
	 * Shared factory for the default paints and for converting loaded Android bitmaps into
	 * mapsforge bitmaps.
	 */
	private static final GraphicFactory GRAPHIC_FACTORY = AndroidGraphicFactory.INSTANCE;
	private final Marker marker;
	private final Circle circle;
	private final MapViewPosition mapViewPosition;
	private boolean centerAtNextFix;
	private Location lastLocation;
	private boolean myLocationEnabled;
	private boolean snapToLocationEnabled;
	private float minDistance = 0;
	private long minTime = 0;
	private Context mContext = null;
	private MarkerTarget targetMarker = null; 
		

	/**
	 * Converts a {@link Location} to a {@link LatLong}.
	 * @param location the location to convert.
	 * @return the latitude/longitude pair.
	 */
	public static LatLong locationToLatLong(Location location) {
		return new LatLong(location.getLatitude(), location.getLongitude());
	}

	private static Paint getDefaultCircleFill() {
		// Colors are alpha, red, green, blue: a blue fill at alpha 48 of 255, so the map shows
		// through the accuracy circle.
		return getPaint(GRAPHIC_FACTORY.createColor(48, 0, 0, 255), 0, Style.FILL);
	}

	private static Paint getDefaultCircleStroke() {
		// Same blue as the fill but at alpha 160 and 2 px wide, so the circle's edge stands out
		// more than its area.
		return getPaint(GRAPHIC_FACTORY.createColor(160, 0, 0, 255), 2, Style.STROKE);
	}

	private static Paint getPaint(int color, int strokeWidth, Style style) {
		Paint paint = GRAPHIC_FACTORY.createPaint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		return paint;
	}

	/**
	 * @param context           context to access Android resources
	 * @param mapViewPosition   the MapViewPosition for the MapView (must not be null).
	 * @param bitmap            the bitmap to display at the current location (may be null).
	 */
	public MyLocationOverlay(Context context, MapViewPosition mapViewPosition, Bitmap bitmap) {
		this(context, mapViewPosition, bitmap, getDefaultCircleFill(), getDefaultCircleStroke());
	}

	/**
	 * @param context           context to access Android resources
	 * @param mapViewPosition   the MapViewPosition for the MapView (must not be null).
	 * @param bitmap            the bitmap to display at the current location (may be null).
	 * @param circleFill        the fill color of the circle that marks the current location (may be null).
	 * @param circleStroke      the outline color of the circle that marks the current location (may be null).
	 */
	public MyLocationOverlay(Context context, MapViewPosition mapViewPosition, Bitmap bitmap, Paint circleFill, Paint circleStroke) {
		super();
		this.mContext = context;
		this.mapViewPosition = mapViewPosition;
		// No position until the first fix arrives; the bitmap may be replaced later by
		// MarkerTarget when the bearing changes.
		this.marker = new Marker(null, bitmap, 0, 0);
		// Kept in a field because Picasso holds only a weak reference to a Target; a Target with
		// no other reference could be collected before it receives the bitmap.
		this.targetMarker = new MarkerTarget(this.marker);	
		// Radius 0 and no center until onLocationChanged sets both.
		this.circle = new Circle(null, 0, circleFill, circleStroke);
	}

	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		// Nothing is drawn until enableMyLocation; the circle goes first so the marker sits on top
		// of it.
		if (this.myLocationEnabled) {

			this.circle.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
			this.marker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
			
		}
	}

	/**
	 * Enables drawing of the current location and attaches the display model to the marker and circle.
	 *
	 * @param centerAtFirstFix true if the map should be centered on the next location received.
	 * @return always true.
	 */
	public synchronized boolean enableMyLocation(boolean centerAtFirstFix) {
		this.myLocationEnabled = true;
		this.centerAtNextFix = centerAtFirstFix;
		// The circle and marker are drawn only through this layer's draw(), so they take this
		// layer's display model here rather than from the map.
		this.circle.setDisplayModel(this.displayModel);
		this.marker.setDisplayModel(this.displayModel);
		return true;
	}

	public synchronized Location getLastLocation() {
		return this.lastLocation;
	}

	public synchronized boolean isCenterAtNextFix() {
		return this.centerAtNextFix;
	}

	public synchronized boolean isMyLocationEnabled() {
		return this.myLocationEnabled;
	}

	public synchronized boolean isSnapToLocationEnabled() {
		return this.snapToLocationEnabled;
	}

	@Override
	public void onDestroy() {
		this.marker.onDestroy();
	}

	public void onLocationChanged(final Location location) {
		synchronized (this) {
			// check if the location has bearing and set accordingly
			boolean isRunning = false;
			// The icon is swapped only if the previous fix exists and the bearing value differs.
			// The first fix keeps the constructor bitmap. getBearing() is 0 without a bearing, so
			// losing a non-zero bearing switches back to the plain icon.
			if((this.lastLocation != null && this.lastLocation.hasBearing()) || location.hasBearing()) {
				if (this.lastLocation != null && this.lastLocation.getBearing() != location.getBearing()) {
					// Picasso is started on the UI thread. With a non-Activity context no swap
					// happens, isRunning stays false, and the layer redraws below.
					if (this.mContext instanceof Activity) {
						// The redraw is left to MarkerTarget.onBitmapLoaded, so the marker is
						// repainted with its new icon.
						isRunning = true;
						((Activity) this.mContext).runOnUiThread(new Runnable() {
						    public void run() {
								if (location.hasBearing()) {
									Picasso
									.with(MyLocationOverlay.this.mContext)
									.load(R.drawable.ic_maps_indicator_current_position_with_arrow)
									.rotate(location.getBearing())
									.into(targetMarker);
								} else {								
									Picasso
									.with(MyLocationOverlay.this.mContext)
									.load(R.drawable.ic_maps_indicator_current_position)
									.into(targetMarker);
								}
						    }
						});						
					}
				}
			}

			LatLong latLong = locationToLatLong(location);
			this.marker.setLatLong(latLong);
			this.circle.setLatLong(latLong);

			// An accuracy of 0 means the Location carries none. The circle then falls back to a
			// fixed 40 m radius instead of collapsing to a point.
			if (location.getAccuracy() != 0) {
				this.circle.setRadius(location.getAccuracy());
			} else {
				this.circle.setRadius(40);
			}
			// centerAtNextFix centers once and is cleared; snapToLocationEnabled keeps centering
			// on every fix.
			if (this.centerAtNextFix || this.snapToLocationEnabled) {
				this.centerAtNextFix = false;
				this.mapViewPosition.setCenter(latLong);
			}
			// Save the location
			this.lastLocation = location;
			// redraw the layer if we are not going to be spinning the marker
			if (!isRunning)
				requestRedraw();
		}
	}

	/**
	 * Minimum distance (in meters) you want for location updates
	 * @param minDistance
	 */
	public void setMinDistance(float minDistance) {
		this.minDistance = minDistance;
	}

	/**
	 * Minimum time (in milliseconds) you want for location updates
	 * @param minTime
	 */
	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	/**
	 * @param enabled true if the current location should be in the center of the map view.
	 */
	public synchronized void setSnapToLocationEnabled(boolean enabled) {
		this.snapToLocationEnabled = enabled;
	}



	/**
	 * Picasso target that puts the loaded, possibly rotated, icon into the overlay's marker.
	 */
	private class MarkerTarget implements Target {
		// map marker for this location
		private Marker targetMarker = null;
		
		public MarkerTarget(Marker targetMarker) {
			this.targetMarker = targetMarker;
		}

		@Override
		public void onBitmapLoaded(final android.graphics.Bitmap bitmap,
				final Picasso.LoadedFrom from) {
			// The Android bitmap is wrapped and converted because Marker takes a mapsforge bitmap.
			this.targetMarker.setBitmap(AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(MyLocationOverlay.this.mContext.getResources(), bitmap)));
			requestRedraw();

		}

		/**
		 * On failure the marker keeps whatever bitmap it already had.
		 */
		@Override
		public void onBitmapFailed(final Drawable drawable) {
			
		}

		@Override
		public void onPrepareLoad(final Drawable drawable) {

		}
		
		public Marker getTargetMarker() {
			return targetMarker;
		}
		
		public void setTargetMarker(Marker targetMarker) {
			this.targetMarker = targetMarker;
		}
	}
}
