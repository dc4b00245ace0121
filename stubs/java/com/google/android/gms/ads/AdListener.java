package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener. The stand-in serves no ad, so nothing calls it.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
