// Stand-in for Play services' LocationServices: the fused provider needs the Play services app, so
// the stand-in passes on what android.location.LocationManager reports.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
