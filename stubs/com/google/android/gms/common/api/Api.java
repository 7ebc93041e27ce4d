// Stand-in for Play services' Api (not served without the Play services app): names an API for
// GoogleApiClient.Builder, which the stand-in client does not need to tell apart.
package com.google.android.gms.common.api;

/**
 * Empty and not generic here, unlike Play services' Api<O>.
 */
public final class Api {
}
