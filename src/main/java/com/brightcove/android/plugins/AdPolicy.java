/*
 * Holds one view's ad decision: whether to show an ad, where to show it, the ad code and the
 * AdRequest. All four values are fixed at construction. The string constructor parses the position
 * and always turns the ad on. The other constructor takes every value as given.
 */
package com.brightcove.android.plugins;

import com.google.ads.AdRequest;

import java.util.Locale;

/**
 * Whether a view shows an ad, where, with which ad code and request.
 */
public class AdPolicy {

    public enum AdPosition {
        TOP, BOTTOM
    }

    private final boolean mShowAd;
    private final AdPosition mPosition;
    private final String mAdCode;
    private final AdRequest mAdRequest;

    /**
     * A policy that shows an ad at the named position ("top" or "bottom", any case).
     */
    public AdPolicy(String pPosition, String pAdCode, AdRequest pAdRequest) {
        // Trimming and upper-casing with Locale.US turns " bottom " into BOTTOM. Any other word
        // makes valueOf throw IllegalArgumentException, and a null position throws
        // NullPointerException.
        this(true, AdPosition.valueOf(pPosition.trim().toUpperCase(Locale.US)), pAdCode, pAdRequest);
    }

    public AdPolicy(boolean pShowAd, AdPosition pPosition, String pAdCode, AdRequest pAdRequest) {
        mShowAd = pShowAd;
        mPosition = pPosition;
        mAdCode = pAdCode;
        mAdRequest = pAdRequest;
    }

    public boolean shouldShowAd() {
        return mShowAd;
    }

    public AdPosition getPosition() {
        return mPosition;
    }

    public String getAdCode() {
        return mAdCode;
    }

    public AdRequest getAdRequest() {
        return mAdRequest;
    }
}
