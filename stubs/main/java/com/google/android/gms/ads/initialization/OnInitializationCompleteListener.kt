// Stand-in for play-services-ads 19.x OnInitializationCompleteListener, which no registry serves
// here. The app's callback ignores its argument, so none is passed.
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}
