/*
 * Exposes the activity's playerClass property as a mutable reflective property reference.
 */
package com.brimelix.oneplayer

import kotlin.reflect.KMutableProperty0

internal val ActivityPlayer.playerClassReference: KMutableProperty0<PlayerClass>
    get() = this::playerClass
