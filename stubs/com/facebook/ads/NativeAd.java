// Stand-in for the ad SDK, which is not served: no ad is ever loaded (see README).
package com.facebook.ads;

import android.content.Context;

public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        setListener(listener);
    }

    /**
     * Flag ignored here.
     */
    public void loadAd(MediaCacheFlag flag) {
        load();
    }
}
