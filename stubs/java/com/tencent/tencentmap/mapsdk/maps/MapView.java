// Stand-in for the Tencent map SDK (not served by a registry): a map view that keeps its camera
// target and zoom and draws no tiles, only the my-location icon where the location source last
// put the device. With my-location enabled, each fix from the source moves the camera there.
package com.tencent.tencentmap.mapsdk.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

public class MapView extends View {
    private final TencentMap map = new TencentMap(this);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TencentMap getMap() {
        return map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LatLng location = map.myLocation;
        if (location == null || map.style == null || map.style.icon == null) {
            return;
        }
        Drawable icon = getContext().getDrawable(map.style.icon.resourceId);
        Point at = map.getProjection().toScreenLocation(location);
        int left = at.x - Math.round(icon.getIntrinsicWidth() * map.style.anchorX);
        int top = at.y - Math.round(icon.getIntrinsicHeight() * map.style.anchorY);
        icon.setBounds(left, top, left + icon.getIntrinsicWidth(), top + icon.getIntrinsicHeight());
        icon.draw(canvas);
    }

    /** The stand-in draws no tiles: nothing to start, stop or free but the location source. */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
        map.setMyLocationEnabled(false);
    }
}
