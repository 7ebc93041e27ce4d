// Stand-in for Play services' wearable Asset: keeps the bytes it was made from; the receiving side
// reads them back through DataApi.getFdForAsset.
package com.google.android.gms.wearable;

public class Asset {
    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data.clone());
    }

    public byte[] getData() {
        return data;
    }
}
