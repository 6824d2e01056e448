/*
 * A bound mutable property reference to the activity's sleepTimer. It gets and sets the field
 * through the receiver, cast to ActivityPlayer.
 */
package com.brimelix.oneplayer

import android.os.CountDownTimer
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * The name and getter signature identify sleepTimer, not countDownTimer, to Kotlin reflection.
 */
class ActivityPlayerOnDestroySleepTimerProperty(player: ActivityPlayer) :
    MutablePropertyReference0Impl(player, ActivityPlayer::class.java, "sleepTimer", "getSleepTimer()Landroid/os/CountDownTimer;", 0) {
    override fun get(): Any? {
        return (receiver as ActivityPlayer).sleepTimer
    }

    /**
     * Null is accepted and clears the field; any other non-CountDownTimer value fails the cast.
     */
    override fun set(value: Any?) {
        (receiver as ActivityPlayer).sleepTimer = value as CountDownTimer?
    }
}
