/*
 * Holds a message text with a device name and status, each with a default.
 */
package com.brimelix.oneplayer.exrtas

class MsgStructure (val msg : String = "",val deviceName : String ="N/A",val status : String="status")
