/*
 * Test shadow for DownloadManager that changes only enqueue and query and leaves everything else
 * to ShadowDownloadManager.
 */
package com.weldelix.world;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The host's download manager as Android's behaves: a download starts out pending, and its cursor
 * gives the byte counts through getInt as well. Robolectric's starts at status 0 and gives 0 there.
 */
@Implements(DownloadManager.class)
public class AndroidLikeDownloadManager extends ShadowDownloadManager {

    /**
     * The status is set before the superclass stores the request, so the first query already
     * reports pending.
     */
    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        ((ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_PENDING);
        return super.enqueue(request);
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int column) {
                // Every column except status is read through getLong and narrowed to int. A size
                // of 307200 stays exact; only values above Integer.MAX_VALUE would wrap.
                return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
            }
        };
    }
}
