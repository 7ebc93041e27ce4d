// Stand-in for Play services' Result: every call's answer carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
