/*
 * Holds playback state; all-default parameters give it a no-argument constructor.
 */
package com.brimelix.oneplayer.exrtas

class DataStructure(val videoLink : String = "null",
                    val devices : Long = 0,
                    val playing : Boolean = false,
                    val progress : Long = 0)
