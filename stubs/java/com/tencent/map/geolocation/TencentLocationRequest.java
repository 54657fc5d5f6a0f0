// Stand-in for the Tencent location SDK: see TencentLocationManager.
package com.tencent.map.geolocation;

public final class TencentLocationRequest {
    long interval = 5000;
    int requestLevel;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /** Level 3 asks for the administrative area as the address. */
    public TencentLocationRequest setRequestLevel(int requestLevel) {
        this.requestLevel = requestLevel;
        return this;
    }
}
