// Stand-in for play-services-ads 19.x InterstitialAd, which no registry serves here. No ad
// network: it never becomes loaded, and with no listener set there is no one to tell.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {}

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    /**
     * Never loads, unlike the real ad.
     */
    public void loadAd(AdRequest request) {}

    public boolean isLoaded() { return false; }

    public void show() {}
}
