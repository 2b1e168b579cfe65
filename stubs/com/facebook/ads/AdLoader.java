// Stand-in for the ad SDK, which is not served: no ad is ever loaded (see README).
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * A load that ends, on the main looper, in onError with no fill, unless the ad is destroyed first.
 */
abstract class AdLoader implements Ad {
    private AdListener listener;

    void setListener(AdListener listener) {
        this.listener = listener;
    }

    void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(AdLoader.this, AdError.NO_FILL);
                }
            }
        });
    }

    /** a destroyed ad calls its listener no more */
    public void destroy() {
        listener = null;
    }

    /**
     * Fixed false, unlike the SDK once loaded.
     */
    public boolean isAdLoaded() {
        return false;
    }
}
