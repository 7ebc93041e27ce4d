// Stand-in for Play services' Node: one per listener service that is running.
package com.google.android.gms.wearable;

/**
 * No id or name, unlike Play services' Node.
 */
public class Node {
    Node() {
    }
}
