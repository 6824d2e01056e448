// Stand-in for play-services-ads 19.x UnifiedNativeAd, which no registry serves here. Nothing
// creates one: the ads stand-in never fills a request.
package com.google.android.gms.ads.formats

abstract class UnifiedNativeAd {
    abstract fun destroy()

    interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd?)
    }
}
