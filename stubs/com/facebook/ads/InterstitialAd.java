// Stand-in for the ad SDK, which is not served: no ad is ever loaded (see README).
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends AdLoader {
    /**
     * Arguments ignored, unlike the SDK.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        setListener(listener);
    }

    public void loadAd() {
        load();
    }

    /** never reached: isAdLoaded() is always false */
    public void show() {
    }
}
