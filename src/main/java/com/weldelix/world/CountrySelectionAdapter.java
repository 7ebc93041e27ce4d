/*
 * Supplies spinner rows that pair a flag image with a country name for a list of country codes.
 * Row 0 can instead be a placeholder that shows a configurable text with no flag. Each row gets
 * its flag and name from Helpers, and falls back to a string resource when no name is found.
 */
package com.weldelix.world;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.weldelix.world.utils.Helpers;

import java.util.List;

public class CountrySelectionAdapter extends BaseAdapter implements SpinnerAdapter {
    private Context mContext = null;
    private List<String> mCountryCodes = null;
    /**
     * When true, position 0 is drawn with emptyText instead of a country; the code stored at that
     * position is still counted by getCount and returned by getItem.
     */
    private boolean firstEmpty = false;
    private String emptyText = null;

    public CountrySelectionAdapter(Context context, List<String> countryCodes) {
        this.mContext = context;
        this.mCountryCodes = countryCodes;
    }

    @Override
    public int getCount() {
        return mCountryCodes.size();
    }

    @Override
    public Object getItem(int position) {
        return mCountryCodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id stays tied to a country only while the list
        // is not reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String ccStr = mCountryCodes.get(position);

        // convertView is ignored, so a new row is inflated on every call; inflating with no parent
        // also drops the layout root's own layout params.
        View root = LayoutInflater.from(this.mContext)
                .inflate(R.layout.country_selection_view, null, false);

        ImageView flag = (ImageView)root.findViewById(R.id.country_flag);
        TextView textView = (TextView)root.findViewById(R.id.country_name);

        // Only position 0 can be the placeholder, so a list with an empty first entry must have
        // firstEmpty set, or that entry is looked up as a country.
        if (position == 0 && this.isFirstEmpty()) {
            flag.setImageBitmap(null);
            textView.setText(this.emptyText);
        } else {
            flag.setImageBitmap(Helpers.getBitmapForCode(mContext, ccStr, 255));

            String nameStr = Helpers.getCountryName(ccStr);
            // A code that Helpers cannot name still gets a row, labelled with the unknown string
            // rather than left blank.
            if (nameStr == null) nameStr = mContext.getString(R.string.unknown);

            textView.setText(nameStr);
        }


        return root;
    }

    public boolean isFirstEmpty() {
        return firstEmpty;
    }

    public void setFirstEmpty(boolean firstEmpty) {
        this.firstEmpty = firstEmpty;
    }

    public String getEmptyText() {
        return emptyText;
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }
}
