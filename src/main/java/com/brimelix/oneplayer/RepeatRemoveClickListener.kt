/*
 * Subtracts one from the repeat count in an EditText and in the shared IntRef, and never goes
 * below zero.
 */
package com.brimelix.oneplayer

import android.text.SpannableStringBuilder
import android.view.View
import android.widget.EditText

class RepeatRemoveClickListener(
    private val repeatTimes: kotlin.jvm.internal.Ref.IntRef,
    private val repeatNumber: EditText
) : View.OnClickListener {
    override fun onClick(view: View) {
        // An empty field counts as zero.
        repeatTimes.element =
            repeatNumber.text.toString().toIntOrNull() ?: 0
        // At 0 nothing is written back: 3 becomes 2, but an empty field stays empty while the
        // IntRef becomes 0.
        if (repeatTimes.element > 0) {

            repeatTimes.element--
            repeatNumber.setText(
                SpannableStringBuilder(
                    repeatTimes.element.toString()
                )
            )
        }
    }

}
