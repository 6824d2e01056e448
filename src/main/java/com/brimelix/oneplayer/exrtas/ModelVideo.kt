/*
 * Holds one video's id, Uri and display text for list rows.
 */
package com.brimelix.oneplayer.exrtas

import android.net.Uri

class ModelVideo(var id: Long = 0, var data: Uri, var title: String = "", var duration: String = "n?a", var size: String = "0")
