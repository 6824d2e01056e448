/*
 * A bound mutable property reference to the activity's videoUri. It reads and writes the field
 * through the receiver, cast to ActivityPlayer.
 */
package com.brimelix.oneplayer

import android.net.Uri
import kotlin.jvm.internal.MutablePropertyReference0Impl

class ActivityPlayerOnCreateVideoUriProperty(player: ActivityPlayer) :
    MutablePropertyReference0Impl(player, ActivityPlayer::class.java, "videoUri", "getVideoUri()Landroid/net/Uri;", 0) {
    override fun get(): Any? {
        return (receiver as ActivityPlayer).videoUri
    }

    /**
     * The cast is to a non-null Uri, so a null value fails the cast.
     */
    override fun set(value: Any?) {
        (receiver as ActivityPlayer).videoUri = value as Uri
    }
}
