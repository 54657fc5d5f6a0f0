// Stand-in for the Tencent map SDK: see MapView.
package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle;

public final class TencentMap {
    private final MapView view;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    LatLng cameraTarget = new LatLng(39.908823, 116.397470);
    float zoom = 12;
    LatLng myLocation;
    MyLocationStyle style;

    TencentMap(MapView view) {
        this.view = view;
    }

    public Projection getProjection() {
        return new Projection(cameraTarget, zoom, view.getWidth(), view.getHeight());
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        this.style = style;
        view.invalidate();
    }

    /** Activates the location source, or deactivates it. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled || locationSource == null) {
            return;
        }
        myLocationEnabled = enabled;
        if (enabled) {
            locationSource.activate(location -> {
                myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                cameraTarget = myLocation;
                view.invalidate();
            });
        } else {
            locationSource.deactivate();
        }
    }
}
