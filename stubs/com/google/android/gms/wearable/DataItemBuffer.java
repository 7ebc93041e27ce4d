// Stand-in for Play services' DataItemBuffer: a snapshot of the stored items.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class DataItemBuffer implements Result {
    private final List<DataItem> items;

    DataItemBuffer(List<DataItem> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public DataItem get(int index) {
        return items.get(index);
    }

    /** A snapshot holds nothing that needs freeing. */
    public void release() {
    }

    @Override
    public Status getStatus() {
        return Status.SUCCESS;
    }
}
