/*
 * Stand-in for the ad service's native ad view. Like the banner stand-in it serves no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class NativeExpressAdView extends AdView {
    private AdSize adSize;
    private String adUnitId;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
