/*
 * Lets the user choose a search center on a map and a radius on a seek bar, then opens
 * ScoreRankSearchResultActivity with lat, lng and a distance in meters. When the map activates its
 * location source, TencentLocationManager is asked for one fresh fix. onLocationChanged passes
 * that fix to the map, stops updates and has NewMainActivity resolve an address and store it as
 * the current location. The activity lifecycle callbacks are forwarded to mapView.
 */
package com.ralrodex.zmh.activity;

import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.tencentmap.mapsdk.maps.LocationSource;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.Projection;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.view.HeaderView;

import app.util.DebugLog;

public class RangeChooseActivity extends BaseActivity implements TencentLocationListener {

    private MapView mapView;
    private SeekBar distanceSeekBar;
    private TencentLocationManager locationManager;
    /**
     * The map's callback given in activate; it is null before activation and after
     * stopLocationUpdates, and onLocationChanged ignores fixes then.
     */
    private LocationSource.OnLocationChangedListener locationListener;
    /**
     * Top of the radius range in km; the last seek bar position stands for no limit.
     */
    private int maxDistanceKm = 50;
    /**
     * Coordinates of the latest fix, read later by the address callback.
     */
    private double latitude;
    private double longitude;

    /**
     * Nulling the manager makes a second call do nothing; it runs after the first good fix and
     * when the map deactivates the source.
     */
    public void stopLocationUpdates(){
        if (locationManager != null){
            locationManager.removeUpdates(this);
            locationManager = null;
            locationListener = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_range_choose);

        HeaderView headerView = (HeaderView) findViewById(R.id.headerView);
        headerView.setTitle(R.string.rank_search);
        headerView.setRightText(R.string.search);
        headerView.setHeaderListener(new HeaderView.HeaderListener() {
            @Override
            public void onHeaderClick(boolean isLeft) {
                if (!isLeft){
                    // Center of the map view, in the map view's own pixels, converted to a map
                    // coordinate
                    int x = mapView.getWidth() / 2;
                    int y = mapView.getHeight() / 2;
                    Point point = new Point(x,y);
                    TencentMap tencentMap = mapView.getMap();
                    Projection projection = tencentMap.getProjection();
                    LatLng center = projection.fromScreenLocation(point);

                    Intent intent = new Intent(RangeChooseActivity.this, ScoreRankSearchResultActivity.class);
                    intent.putExtra("lat", center.latitude);
                    intent.putExtra("lng", center.longitude);
                    // Seek bar progress 0..max-1 stands for 1..max km; sent in meters
                    int distance = 1000 * (distanceSeekBar.getProgress() + 1);
                    // For example progress 19 sends 20000, and the last position, 49, sends 50000
                    // even though the label says no limit.
                    intent.putExtra("distance", distance);
                    DebugLog.logDebugFormat("current center lat:%f lng:%f distance:%d", center.latitude, center.longitude, distance);
                    startActivity(intent);
                }
            }
        });

        mapView = (MapView) findViewById(R.id.mapview);
        locationManager = TencentLocationManager.getInstance(this);
        TencentMap tencentMap = mapView.getMap();
        tencentMap.setLocationSource(new LocationSource() {

            @Override
            public void activate(OnLocationChangedListener onLocationChangedListener) {
                locationListener = onLocationChangedListener;
                // Only one fix is requested, delivered on the main looper, so onLocationChanged
                // runs on the UI thread.
                locationManager.requestSingleFreshLocation(null, RangeChooseActivity.this, getMainLooper());
            }

            @Override
            public void deactivate() {
                stopLocationUpdates();
            }
        });


        tencentMap.setMyLocationEnabled(true);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // The location icon is anchored at its center, so it sits on the fix point.
        myLocationStyle.anchor(0.5f, 0.5f);
        myLocationStyle.icon(BitmapDescriptorFactory.fromResource(R.drawable.current_location));
        myLocationStyle.myLocationType(0);
        tencentMap.setMyLocationStyle(myLocationStyle);


        distanceSeekBar = (SeekBar) findViewById(R.id.distanceSeekBar);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView textView = (TextView)findViewById(R.id.distanceText);
                // The label shows progress plus one; for example progress 9 reads "10km" followed
                // by limit_title, and progress 49 reaches maxDistanceKm and shows no_limit.
                int kmProgress = (progress + 1);
                if (kmProgress == maxDistanceKm) {
                    textView.setText(R.string.no_limit);
                }else{
                    textView.setText(kmProgress + "km" + getString(R.string.limit_title));
                }
            }
        });
        // Max 49 maps positions 0..49 to 1..50 km. The start value 50 * 4 / 10 - 1 = 19 means 20
        // km, and since it is set after the listener, the label is filled at once.
        distanceSeekBar.setMax(maxDistanceKm - 1);
        distanceSeekBar.setProgress(maxDistanceKm * 4 / 10 - 1);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
        // Only a successful fix that arrives while the map is listening is used; accuracy and
        // bearing are copied into an Android Location for the map.
        if (error == TencentLocation.ERROR_OK && locationListener != null){
            Location location = new Location(tencentLocation.getProvider());
            latitude = tencentLocation.getLatitude();
            longitude = tencentLocation.getLongitude();
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(tencentLocation.getAccuracy());
            location.setBearing(tencentLocation.getBearing());
            locationListener.onLocationChanged(location);
            DebugLog.logDebugFormat("onLocationChanged lat:%f lng:%f", tencentLocation.getLatitude(), tencentLocation.getLongitude());
            // Updates stop after the first good fix, so the dot is placed once.
            stopLocationUpdates();

            // The address callback stores the latitude and longitude fields, which hold this fix,
            // together with the resolved address.
            NewMainActivity.getInstance().resolveAddress(tencentLocation.getLatitude(), tencentLocation.getLongitude(), new NewMainActivity.AddressCallback() {
                @Override
                public void onAddressResolved(String address) {
                    NewMainActivity.getInstance().updateCurrentLocation(latitude, longitude, address);
                }
            });
        }
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mapView.onRestart();
    }
}
