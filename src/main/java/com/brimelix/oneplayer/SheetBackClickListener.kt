/*
 * Dismisses the bottom sheet dialog on any click of the view it is attached to.
 */
package com.brimelix.oneplayer

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

class SheetBackClickListener(private val dialog: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }

}
