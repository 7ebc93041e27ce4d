/*
 * Adapts a list of OptionItems to a WearableListView, creating an OptionItemView per row with the
 * shared label view and layout and binding each row to its item and position. The list passed in
 * is kept by reference, so the caller and the mutators below change the same list; none of them
 * notifies the list view, so callers must.
 */
package com.weldelix.world;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;

import com.weldelix.world.data.OptionItem;

import java.util.List;

public class OptionsAdapter extends WearableListView.Adapter {
    private final Context mContext;

    private final List<OptionItem> mOptions;
    private View labelView = null;
    private int layoutRes = -1;

    public OptionsAdapter(Context context, List<OptionItem> optionItems, View labelView, int layoutRes) {
        mContext = context;
        mOptions = optionItems;
        this.labelView = labelView;
        this.layoutRes = layoutRes;
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is cast to WearableListView, so the adapter works only with that list.
        return new WearableListView.ViewHolder(
                new OptionItemView(mContext, (WearableListView) parent, labelView, layoutRes));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        OptionItemView myItemView = (OptionItemView) holder.itemView;

        holder.itemView.setTag(position);                // Set .tag on the ViewHolder.itemView

        myItemView.setPosition(position);

        OptionItem option = mOptions.get(position);
        myItemView.setOptionItem(option);
    }

    @Override
    public int getItemCount() {
        return mOptions.size();
    }

    public void remove(OptionItem option) {
        mOptions.remove(option);
    }

    public void add(OptionItem option) {
        mOptions.add(option);
    }

    public void addAfter(OptionItem after, OptionItem option) {
        // An option already present is not added twice; otherwise it goes straight after `after`,
        // e.g. addAfter(A, C) on [A, B] gives [A, C, B], and nothing happens if `after` is absent.
        if (mOptions.contains(option))
            return;

        int idx = mOptions.indexOf(after);
        if (idx != -1) {
            mOptions.add(idx + 1, option);
        }
    }

    public void add(int position, OptionItem option) {
        mOptions.add(position, option);
    }
}
