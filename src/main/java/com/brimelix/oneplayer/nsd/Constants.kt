/*
 * Holds the DNS-SD service type string and a fixed numeric service id.
 */
package com.brimelix.oneplayer.nsd

object Constants {
    const val SERVICE_TYPE = "_oneplayer._tcp."
    const val SERVICE_ID=111;
}
