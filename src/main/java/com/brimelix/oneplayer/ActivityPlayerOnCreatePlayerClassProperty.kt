/*
 * A bound mutable property reference to the activity's playerClass. It gets and sets the field
 * through the receiver, cast to ActivityPlayer.
 */
package com.brimelix.oneplayer

import kotlin.jvm.internal.MutablePropertyReference0Impl

class ActivityPlayerOnCreatePlayerClassProperty(player: ActivityPlayer) :
    MutablePropertyReference0Impl(player, ActivityPlayer::class.java, "playerClass", "getPlayerClass()Lcom/brimelix/oneplayer/PlayerClass;", 0) {
    override fun get(): Any? {
        return (receiver as ActivityPlayer).playerClass
    }

    /**
     * The cast is to a non-null PlayerClass, so setting null fails instead of clearing the field.
     */
    override fun set(value: Any?) {
        (receiver as ActivityPlayer).playerClass = value as PlayerClass
    }
}
