// Stand-in for the ad SDK's full-screen ad (not the real SDK): a load logs the unit id and serves
// no ad, so it never becomes loaded and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    // No ad ever loads here, so the listener is never called.
    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "interstitial " + adUnitId + ": no ad served");
    }

    public void show() {
    }
}
