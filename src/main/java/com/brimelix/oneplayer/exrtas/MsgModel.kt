/*
 * Holds a message with a device name and status, both with defaults.
 */
package com.brimelix.oneplayer.exrtas

class MsgModel(var msg: String,  var deviceName: String = "N/A",  var status: String = "status") {

}
