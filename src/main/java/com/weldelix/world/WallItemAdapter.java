/*
 * Builds list rows from a list of MapData, each showing a flag bitmap for the country code, the
 * city name and the country name. When a query is set, one match of it that begins a word in the
 * city name is shown in opaque cyan.
 */
package com.weldelix.world;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldelix.world.data.MapData;
import com.weldelix.world.utils.Helpers;

import java.util.List;

class WallItemAdapter extends ArrayAdapter<Integer> {

    private List<MapData> maps = null;
    /**
     * Fixed when the adapter is built: the ArrayAdapter itself holds no items, so getCount and
     * getView work only from maps, and later size changes to that list are not reflected.
     */
    private int mapCount = 0;
    private String queryHighlight = null;

    public WallItemAdapter(Context context, int resource, List<MapData> maps) {
        super(context, resource);

        this.maps = maps;
        this.mapCount = maps.size();
    }

    public void setQueryHighlight(String queryHighlight) {
        // Stored lower-cased so it can be searched for in the lower-cased, ASCII-flattened city
        // name.
        this.queryHighlight = queryHighlight.toLowerCase();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MapData mapData = maps.get(position);
        // A fresh row is inflated on every call; convertView is not reused.
        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.map_wall_item, null);

        ImageView icon = (ImageView) rowView.findViewById(R.id.map_wall_item_icon);
        icon.setImageBitmap(Helpers.getBitmapForCode(getContext(), mapData.getCountryCode(), 255));

        TextView cityName = (TextView) rowView.findViewById(R.id.map_wall_item_name);

        if (queryHighlight == null) {
            cityName.setText(mapData.getCityName());
        } else {
            SpannableString span = new SpannableString(mapData.getCityName());
            String lowerCaseCityName = Helpers.flattenToAscii(mapData.getCityName().toLowerCase());

            // Look for a match at the start of a word
            int textStartIndex = lowerCaseCityName.indexOf(queryHighlight);
            // A match is kept when it is at index 0, follows a space, or sits on an original
            // character at or below 'Z', such as a capital. For example, query "an" in "San
            // Antonio" first matches at 1 (after 's', with a lower-case 'a'), so it is skipped;
            // the search resumes and matches at 4, after the space, which is kept.
            while ((textStartIndex != -1) && (textStartIndex != 0) && (lowerCaseCityName.charAt(textStartIndex - 1) != ' ') && (mapData.getCityName().charAt(textStartIndex) > 'Z')) {
                textStartIndex = lowerCaseCityName.indexOf(queryHighlight, textStartIndex + 1);
            }

            if (textStartIndex != -1) {
                // The span runs the query's length from the match, e.g. 4 to 6 for "An"; with no
                // match the name is shown without color.
                span.setSpan(new ForegroundColorSpan(0xFF00FFFF), textStartIndex, textStartIndex + queryHighlight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            cityName.setText(span);
        }

        TextView countryName = (TextView) rowView.findViewById(R.id.map_wall_item_country);
        countryName.setText(Helpers.getCountryName(mapData.getCountryCode()));

        return rowView;
    }

    public List<MapData> getMaps() {
        return this.maps;
    }

    @Override
    public int getCount() {
        return this.mapCount;
    }
}
