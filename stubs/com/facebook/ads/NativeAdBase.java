// Stand-in for the ad SDK, which is not served: no ad is ever loaded (see README).
package com.facebook.ads;

public abstract class NativeAdBase extends AdLoader {
    public enum MediaCacheFlag {
        ALL
    }
}
