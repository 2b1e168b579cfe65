// Stand-in for the ad SDK, which is not served: no ad is ever loaded (see README).
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {
    /** never reached: no native ad is ever loaded */
    public static View render(Context context, NativeAd nativeAd) {
        // A blank view here.
        return new View(context);
    }
}
