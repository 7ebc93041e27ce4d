/*
 * Callback that receives a finished download's bytes and expiration value.
 */
package com.weldelix.world.map;

public interface OnDownloadListener
{
    public void onDownloadDone(byte[] asset,long expiration);
}
