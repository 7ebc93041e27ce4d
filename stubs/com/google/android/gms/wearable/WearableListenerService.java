// Stand-in for Play services' WearableListenerService: a created service registers with the
// stand-in data layer, which hands it every data item put from now on, as Play services does.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        DataApi.register(this);
    }

    @Override
    public void onDestroy() {
        DataApi.unregister(this);
        super.onDestroy();
    }

    /**
     * Always null; Play services answers its bind action with a binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }
}
