/*
 * A bound mutable property reference to the activity's countDownTimer. Both get and set cast the
 * receiver to ActivityPlayer and then read or write that field.
 */
package com.brimelix.oneplayer

import android.os.CountDownTimer
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * The name and getter signature describe the property to Kotlin reflection; the activity is the
 * bound receiver.
 */
class ActivityPlayerAbLoopDoneProperty(player: ActivityPlayer) :
    MutablePropertyReference0Impl(player, ActivityPlayer::class.java, "countDownTimer", "getCountDownTimer()Landroid/os/CountDownTimer;", 0) {
    override fun get(): Any? {
        return (receiver as ActivityPlayer).countDownTimer
    }

    /**
     * Null is accepted; any other non-CountDownTimer value fails the cast.
     */
    override fun set(value: Any?) {
        (receiver as ActivityPlayer).countDownTimer = value as CountDownTimer?
    }
}
