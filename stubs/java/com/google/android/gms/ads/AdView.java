/*
 * Stand-in for the ad service's banner view. It serves no ad: loadAd keeps the request and calls
 * no listener, so the view stays as the layout left it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest request;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }
}
