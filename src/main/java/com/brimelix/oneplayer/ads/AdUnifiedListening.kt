/*
 * Lets one object act as both the ad event listener and the native ad load callback, and holds an
 * AdLoader.
 */
package com.brimelix.oneplayer.ads

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.formats.UnifiedNativeAd

abstract class AdUnifiedListening : AdListener(), UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    var adLoader: AdLoader? = null
}
