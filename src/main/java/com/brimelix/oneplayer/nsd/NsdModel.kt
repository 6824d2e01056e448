/*
 * Wraps one discovered NsdServiceInfo as a single list entry.
 */
package com.brimelix.oneplayer.nsd

import android.net.nsd.NsdServiceInfo

class NsdModel(
    var service:NsdServiceInfo
)
