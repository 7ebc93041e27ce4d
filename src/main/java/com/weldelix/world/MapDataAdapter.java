/*
 * Array adapter of MapData rows showing flag, city name, download size, navigation icon and
 * whether the map is on the server, the phone or also the watch. getView inflates a new row view
 * on every call. The other methods rework the adapter's own list in place, either by filtering to
 * a set of country codes or by sorting.
 */
package com.weldelix.world;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldelix.world.data.MapData;
import com.weldelix.world.utils.Helpers;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class MapDataAdapter extends ArrayAdapter<MapData> {
    public MapDataAdapter(Context context, int resource, List<MapData> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.map_data_view, parent, false);
        MapData mapData = getItem(position);

        ImageView ivFlag = (ImageView)v.findViewById(R.id.map_data_flag);
        ImageView ivNav = (ImageView)v.findViewById(R.id.map_data_nav);
        TextView tvName = (TextView)v.findViewById(R.id.map_data_name);
        TextView tvSize = (TextView)v.findViewById(R.id.map_data_size);
        TextView tvStatus = (TextView)v.findViewById(R.id.map_data_status);

        // Maps held locally get a black name and the ALPHA_LOCAL flag; server-only maps get gray
        // text and ALPHA_SERVER.
        tvName.setTextColor(mapData.isAvailableLocally() ? getContext().getResources().getColor(android.R.color.black) : getContext().getResources().getColor(android.R.color.darker_gray));
        ivNav.setVisibility(mapData.supportsNavigation() ? View.VISIBLE : View.GONE);
        Bitmap flag = Helpers.getBitmapForCode(getContext(), mapData.getCountryCode(), mapData.isAvailableLocally() ? MapData.ALPHA_LOCAL : MapData.ALPHA_SERVER);
        ivFlag.setImageBitmap(flag);
        tvName.setText(mapData.getCityName());

        // Bytes to MB rounded to two decimals, e.g. 1500000 becomes 1.43 MB; a positive navigation
        // size is appended after a slash, as "1.43 MB/0.5 MB".
        String sizeText = (Math.round(((float)mapData.getSize() / 1024f / 1024f) * 100) / 100f) + " MB";
        if(mapData.getNavSize() > 0) {
            sizeText += "/" + (Math.round(((float)mapData.getNavSize() / 1024f / 1024f) * 100) / 100f) + " MB";
        }
        tvSize.setText(sizeText);
        tvStatus.setText(mapData.isAvailableLocally() ? (mapData.isAvailableOnWatch() ? R.string.on_phone_watch : R.string.on_phone) : R.string.on_server);
        return v;
    }

    /**
     * Replaces the contents with the entries of fullList whose country code is in the set; an
     * empty set leaves the adapter empty. fullList must not be the list the adapter was built
     * with, because clear() empties that backing list before the loop reads it.
     */
    public void filterByCountrySet(List<MapData> fullList, Set<String> countries) {
        this.clear();
        for(MapData data : fullList) {
            if(countries.contains(data.getCountryCode())) this.add(data);
        }
    }

    /**
     * Sorts by the displayed city name.
     */
    public void sortByName() {
        // String.compareTo orders by character code and is case-sensitive, so "Zurich" sorts
        // before "amsterdam".
        this.sort(new Comparator<MapData>() {
            @Override
            public int compare(MapData lhs, MapData rhs) {
                return lhs.getCityName().compareTo(rhs.getCityName());
            }
        });
    }

    /**
     * The sort is stable, so calling sortByName first and then this keeps the names in order
     * within each country.
     */
    public void sortByCountry() {
        this.sort(new Comparator<MapData>() {
            @Override
            public int compare(MapData lhs, MapData rhs) {
                return lhs.getCountryCode().compareTo(rhs.getCountryCode());
            }
        });
    }
}
