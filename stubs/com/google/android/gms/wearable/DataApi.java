// Stand-in for Play services' DataApi, in one process: items are stored by path, and each put is
// delivered as a TYPE_CHANGED event to every registered listener service (the sender included), one
// event after another on the stand-in's own delivery thread, never inside putDataItem.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataApi {
    public interface DataItemResult extends Result {
        DataItem getDataItem();
    }

    public interface DeleteDataItemsResult extends Result {
        int getNumDeleted();
    }

    public interface GetFdForAssetResult extends Result {
        InputStream getInputStream();
    }

    private static final String NODE = "local";
    private static final Map<String, DataItem> items = new LinkedHashMap<>();
    private static final List<WearableListenerService> listeners = new ArrayList<>();
    private static final ExecutorService delivery = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "wearable-data-delivery");
        thread.setDaemon(true);
        return thread;
    });

    DataApi() {
    }

    static synchronized void register(WearableListenerService service) {
        listeners.add(service);
    }

    static synchronized void unregister(WearableListenerService service) {
        listeners.remove(service);
    }

    static synchronized List<WearableListenerService> listeners() {
        return new ArrayList<>(listeners);
    }

    /**
     * Every put notifies, even when the data is unchanged, and the stored item shares the
     * request's DataMap rather than a serialized copy; Play services notifies only on change.
     */
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        final DataItem item = new DataItem(new Uri.Builder().scheme("wear").authority(NODE).path(request.path).build(),
                request.dataMap);
        synchronized (DataApi.class) {
            items.put(request.path, item);
        }
        for (final WearableListenerService listener : listeners()) {
            delivery.execute(() -> {
                try {
                    listener.onDataChanged(new DataEventBuffer(
                            Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });
        }
        return new PendingResult<DataItemResult>(new DataItemResult() {
            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }

    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) {
        synchronized (DataApi.class) {
            return new PendingResult<>(new DataItemBuffer(new ArrayList<>(items.values())));
        }
    }

    /**
     * Removes at most the one item at the path and sends no event; Play services reports deletions
     * to listeners as TYPE_DELETED.
     */
    public PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri) {
        int deleted = 0;
        synchronized (DataApi.class) {
            DataItem item = items.get(uri.getPath());
            if (item != null && (uri.getAuthority() == null || uri.getAuthority().equals(item.getUri().getAuthority()))) {
                items.remove(uri.getPath());
                deleted = 1;
            }
        }
        final int numDeleted = deleted;
        return new PendingResult<DeleteDataItemsResult>(new DeleteDataItemsResult() {
            @Override
            public int getNumDeleted() {
                return numDeleted;
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }

    /**
     * Reads the bytes the Asset carries, with no lookup of a stored item.
     */
    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, final Asset asset) {
        return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult() {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(asset.getData());
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }
}
