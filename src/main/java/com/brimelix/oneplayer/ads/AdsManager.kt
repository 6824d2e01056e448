/*
 * Initializes the mobile ads SDK when constructed, then builds ad requests: an interstitial whose
 * unit id comes from a string resource, and native ads whose loader reports to a single
 * AdUnifiedListening. The interstitial is kept in a companion field, so all AdsManager instances
 * share the latest one.
 */
package com.brimelix.oneplayer.ads

import android.content.Context
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.brimelix.oneplayer.R

class AdsManager(private val ctx: Context) {
    init {
        MobileAds.initialize(ctx, OnInitializationCompleteListener {})
    }

    fun createInterstitialAds(): InterstitialAd? {
        val adRequest = AdRequest.Builder().build()
        // Each call makes a new InterstitialAd and replaces the shared one. loadAd is
        // asynchronous, so the ad is usually returned before it has finished loading.
        interstitialAd = InterstitialAd(ctx)
        interstitialAd!!.adUnitId = ctx.resources.getString(R.string.unit_id_interstitial)
        interstitialAd!!.loadAd(adRequest)
        return interstitialAd
    }

    /**
     * unitid is a string resource id resolved through getString. The same listening object
     * receives both the native ad and the load events.
     */
    fun createUnifiedAds(unitid: Int, listening: AdUnifiedListening) {
        val builder = AdLoader.Builder(ctx, ctx.getString(unitid))
        builder.forUnifiedNativeAd(listening)
        builder.withAdListener(listening)
        builder.build().loadAd(AdRequest.Builder().build())
    }

    companion object {
        private var interstitialAd: InterstitialAd? = null
    }
}
