package com.weldelix.world.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldelix.world.OptionsAdapter;
import com.weldelix.world.R;
import com.weldelix.world.data.OptionItem;
import com.weldelix.world.data.POICategory;
import com.weldelix.world.data.POIData;
import com.weldelix.world.interfaces.OnOptionStateChangeListener;
import com.weldelix.world.utils.Helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Adapter for the grid of POI categories. Tapping a category hides the grid and fills the list
 * view with that category's POIs, or with its sub-categories.
 */
public class POIsCategoryAdapter extends ArrayAdapter<POICategory> {

	private static final int CATEGORY_MAX_POIS = 30;
	private final String markersPath;
	private int resource = -1;
	private View poisGridView = null;
	private WearableListView poisListView = null;
	private View poisLabelView = null;
	private TextView poisLabelText = null;
	
	private OnPOISelectedListener poiSelectedListener = null;
	
	public POIsCategoryAdapter(Context context, int resource, List<POICategory> objects) {
		super(context, resource, objects);
		this.resource = resource;
		markersPath = getContext().getFilesDir() + "/markers/";
	}
	
	public void setContainerViews(View gridView, WearableListView listView, View labelView, TextView labelText) {
		poisGridView = gridView;
		poisListView = listView;
		poisLabelView = labelView;
		poisLabelText = labelText;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// The click listener is attached only when a view is inflated. Reused views rely on the
		// tag set below.
		if (v == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            v = layoutInflater.inflate(resource, parent, false);
            
            // set click handler to open the category and list its POIs in the list view
            v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View sender) {
					// only react if the tag is a POI category
					if (sender.getTag() instanceof POICategory) {
						POICategory category = (POICategory)sender.getTag();
						handleCategoryClick(category, true);
					}
				}
            });
		}
		
		// extend circledimageview to appear outwards when pressed
		CircledImageView imageView = (CircledImageView)v.findViewById(R.id.image_circle);
		// Pressed radius is 5% larger than the normal radius, e.g. 40px becomes 42px. It is based
		// on getCircleRadius, not on the pressed radius, so repeated binds do not keep growing it.
		imageView.setCircleRadiusPressed(imageView.getCircleRadius() * 1.05f);

		ImageView circleView = (ImageView)v.findViewById(R.id.shape_circle);
		TextView textView = (TextView)v.findViewById(R.id.text);
		
		POICategory poiCategory = getItem( position );
		// Tag is reset on every bind because recycled views keep their click listener, and that
		// listener opens whatever category the tag holds.
		v.setTag(poiCategory);
		int iconSize = (int)Helpers.dipToPixels(getContext(), 24);
		// Icons are PNG files in the "markers" directory under the app files dir, named by icon
		// name.
		String iconPath = markersPath + poiCategory.getIconName() + ".png";
		Drawable drawable = Helpers.getSizedDrawable(getContext(), iconPath, iconSize);
		imageView.setImageDrawable(drawable);
		circleView.setImageDrawable(Helpers.getCounter(getContext(), poiCategory.getPoiDataList().size(), poiCategory.getColor()));
		textView.setText( poiCategory.getName() );

		return v;
	}
	
	// fills the list with poi items
	private void handleCategoryClick(POICategory poiCategory, boolean splitEnabled) {
		// setContainerViews must be called before any category is tapped, otherwise these fields
		// are still null.
		poisLabelText.setText(poiCategory.getName());
		poisGridView.setVisibility(View.GONE);
		poisListView.setVisibility(View.VISIBLE);
		poisLabelView.setVisibility(View.VISIBLE);

		// create the list
		List<OptionItem> poiList = new ArrayList<OptionItem>();
		// Splits only when there are more than 25 POIs and splitting is allowed. Sub-category and
		// "All" taps pass false, so the user goes down only one level. E.g. 26 POIs of 3 types
		// give "All" plus 3 entries.
		if (poiCategory.getPoiDataList().size() > 25 && splitEnabled) {
			// this category has too many pois - sub-category it by poi type
			Map<String, POICategory> type2POICategoryMap = new HashMap<String, POICategory>();
			for (POIData poiData : poiCategory.getPoiDataList()) {
				// add poi to the appropriate sub-category
				POICategory subcategory = null;
				// One sub-category per distinct POI type, named by the type. Its icon comes from
				// TypeIconMap, or from the parent category when the type has no entry.
				if (type2POICategoryMap.containsKey(poiData.getType())) {
					subcategory = type2POICategoryMap.get(poiData.getType());
				} else {
					subcategory = new POICategory(poiData.getType());
					// use specific icon if available for this poi type, or use the base icon
					if (POICategory.TypeIconMap.containsKey(poiData.getType()))
						subcategory.setIconName(POICategory.TypeIconMap.get(poiData.getType()));
					else
						subcategory.setIconName(poiCategory.getIconName());
					type2POICategoryMap.put(poiData.getType(), subcategory);
				}
				subcategory.addPOIData(poiData);
			}
			// HashMap iteration order is unspecified, so the list is sorted before display.
			List<POICategory> subCategories = new ArrayList<POICategory>(type2POICategoryMap.values());
			// sort the list elements alphabetically
			Collections.sort(subCategories, new Comparator<POICategory>() {
				@Override
				public int compare(POICategory poi1, POICategory poi2) {
					// String.compareTo is case-sensitive, so uppercase names sort before lowercase
					// ones.
					return poi1.getName().compareTo(poi2.getName());
				}
			});
			
			// add an 'all' button to let the user return to the complete (un-split) category
			String iconPath = markersPath + poiCategory.getIconName() + ".png";
			// The "All" entry is tagged with the whole category. Reopening it with splitting
			// disabled lists every POI even when there are more than 25.
			OptionItem allItem = new OptionItem(iconPath, "All", new OnOptionStateChangeListener() {
				@Override
				public void onOptionStateChange(OptionItem item) {
					if (item.getTag() instanceof POICategory) {
						POICategory subcategory = (POICategory)item.getTag();
						handleCategoryClick(subcategory, false);
					}
				}
			});
			allItem.setTag(poiCategory);
			poiList.add(allItem);
			
			// add each poi sub-category (with a 'click' handler passed to the OptionItem)
			for (POICategory subCategory : subCategories) {
				iconPath = markersPath + subCategory.getIconName() + ".png";
				OptionItem item = new OptionItem(iconPath, subCategory.getName(), 
						new OnOptionStateChangeListener() {
					@Override
					public void onOptionStateChange(OptionItem item) {
						if (item.getTag() instanceof POICategory) {
							POICategory subcategory = (POICategory)item.getTag();
							handleCategoryClick(subcategory, false);
						}
					}
				});
				item.setTag(subCategory);
				poiList.add(item);
			}
		} else {
			// show the full list of POIs in this category
			// sort the list elements by distance (closest first)
			poiCategory.sortPOIsByDistance();
			// convert the POIData objects to OptionItem objects (to be parsed by the OptionsAdapter)
			for (POIData poiData : poiCategory.getPoiDataList()) {
				String iconPath = markersPath + poiData.getIconName() + ".png";
				OptionItem item = new OptionItem(iconPath, poiData.getDescription(true, true),
						new OnOptionStateChangeListener() {
							@Override
							public void onOptionStateChange(OptionItem item) {
								if (item.getTag() instanceof POIData) {
									// With no listener set, taps and centering on a POI are
									// ignored.
									if (poiSelectedListener != null) {
										POIData poiData = (POIData)(item.getTag());
										poiSelectedListener.onPOISelected( poiData );
									}
								}
							}
				});
				item.setTag(poiData);
				item.setCenterListener(new OptionItem.OptionCenterListener() {
					@Override
					public void onOptionCentered(OptionItem item) {
						if (item.getTag() instanceof POIData) {
							if (poiSelectedListener != null) {
								POIData poiData = (POIData)(item.getTag());
								poiSelectedListener.onPOICentered( poiData );
							}
						}
					}
				});
				poiList.add(item);
			}
		}
		
		// A new adapter is built on every open, replacing the previous list contents.
		poisListView.setAdapter(new OptionsAdapter(getContext(), poiList, poisLabelView, R.layout.wearablelistview_poi));
		// always start scrolling from the top of the list
		poisListView.scrollToPosition(0);

		// center the list shortly after it has been filled
		final Timer centerTimer = new Timer();
		centerTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// One run only, so the timer's thread ends with it.
				centerTimer.cancel();
				poisListView.post(new Runnable() {
					@Override
					public void run() {
						try {
              poisListView.animateToCenter();
						} catch (Exception e) {
              // ignore
						}
					}
				});
			}

		}, 50);		
	}
	
	public void setPoiSelectedListener(OnPOISelectedListener listener) {
		poiSelectedListener = listener;
	}

	/**
	 * onPOISelected fires when a POI entry is tapped, onPOICentered when it is scrolled to the
	 * center.
	 */
	public interface OnPOISelectedListener {
		public void onPOISelected(POIData poiData);
		public void onPOICentered(POIData poiData);
	}
}
