/*
 * Checks that advertising depends on where the app was installed. Each test starts MainActivity,
 * makes its native template visible and calls Extensions.showAds. It then compares the main status
 * text, the template's visibility after the main looper runs, and the interstitial from
 * autoShowFullAd, first with no recorded install source and then with the Play store package as
 * installer.
 */
package com.brimelix.oneplayer

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.ads.nativetemplates.TemplateView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Ads only for copies installed from the Play store; the stand-in network never fills. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * A getter, so each use fetches the current test application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Starts the main screen, then asks for a native ad into its template (shown first, so hiding it tells). */
    private fun askForNativeAd(): Pair<MainActivity, TemplateView> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val template = main.findViewById<TemplateView>(R.id.my_template)
        template.visibility = View.VISIBLE
        Extensions().showAds(main, template)
        return main to template
    }

    @Test
    fun copyNotFromPlayRequestsNoAd() {
        val (main, template) = askForNativeAd()
        assertEquals(main.getString(R.string.not_installed), main.findViewById<TextView>(R.id.main_status).text.toString())
        // Running queued tasks leaves the template visible, so no request ran that could have
        // hidden it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, template.visibility)
        assertNull(Extensions().autoShowFullAd(main))
    }

    @Test
    fun playInstallRequestsNativeAdAndHidesTemplateOnNoFill() {
        // Records the Play store package as both installer and initiator, which turns the ad
        // requests on.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        val (main, template) = askForNativeAd()
        assertEquals("More apps on Google Play", main.findViewById<TextView>(R.id.main_status).text.toString())
        assertEquals(View.VISIBLE, template.visibility)
        // Letting the looper run completes the native request without an ad, and the template is
        // hidden in response.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, template.visibility)
        // An interstitial is created for the interstitial unit id, but it holds no ad yet.
        val interstitial = Extensions().autoShowFullAd(main)!!
        assertEquals(main.getString(R.string.unit_id_interstitial), interstitial.adUnitId)
        assertFalse(interstitial.isLoaded)
    }
}
