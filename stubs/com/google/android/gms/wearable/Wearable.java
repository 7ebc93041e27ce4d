// Stand-in for Play services' Wearable entry point (play-services-wearable is not served).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api();
    public static final DataApi DataApi = new DataApi();
    public static final NodeApi NodeApi = new NodeApi();

    private Wearable() {
    }
}
