/*
 * A text strip that fetches nothing. loadAd only keeps the request and shows the ad unit id,
 * adding " (test)" when the request names any test device.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad SDK's banner view (the SDK is not served here): a plain placeholder strip
 * that shows the ad code it was given once an ad is loaded. No network, no real ads.
 */
public class AdView extends TextView {

    private final String mAdUnitId;
    private AdRequest mAdRequest;

    public AdView(Activity activity, String adUnitId) {
        super(activity);
        mAdUnitId = adUnitId;
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(255, 224, 130));
        setTextColor(Color.BLACK);
    }

    public void loadAd(AdRequest request) {
        mAdRequest = request;
        setText("Ad " + mAdUnitId + (request.getTestDevices().isEmpty() ? "" : " (test)"));
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public AdRequest getAdRequest() {
        return mAdRequest;
    }
}
