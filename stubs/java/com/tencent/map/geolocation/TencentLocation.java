// Stand-in for the Tencent location SDK (its classes do not run on a JVM: no stack map frames,
// and an Android-only native library): a fix as TencentLocationManager reports it.
package com.tencent.map.geolocation;

public interface TencentLocation {
    int ERROR_OK = 0;
    int ERROR_UNKNOWN = 404;

    double getLatitude();

    double getLongitude();

    String getAddress();

    String getProvider();

    float getAccuracy();

    float getBearing();
}
