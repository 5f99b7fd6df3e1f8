// Stand-in for Google Mobile Ads' NativeAdOptions (no ad service here): options carry nothing.
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {
    public static class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
