// Stand-in for the Tencent map SDK: how the map marks the device's position (the icon, and the
// point of the icon that sits on the position). The stand-in map does not follow or turn with
// the device, so the location type changes nothing.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class MyLocationStyle {
    public BitmapDescriptor icon;
    public float anchorX = 0.5f;
    public float anchorY = 0.5f;

    public MyLocationStyle anchor(float x, float y) {
        anchorX = x;
        anchorY = y;
        return this;
    }

    public MyLocationStyle icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MyLocationStyle myLocationType(int type) {
        return this;
    }
}
