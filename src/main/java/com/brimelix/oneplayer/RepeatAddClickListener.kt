/*
 * Adds one to the repeat count shown in an EditText and keeps the shared IntRef in step with the
 * field's text.
 */
package com.brimelix.oneplayer

import android.text.SpannableStringBuilder
import android.view.View
import android.widget.EditText

class RepeatAddClickListener(
    private val repeatTimes: kotlin.jvm.internal.Ref.IntRef,
    private val repeatNumber: EditText
) : View.OnClickListener {
    override fun onClick(view: View) {
        // An empty field counts as zero.
        repeatTimes.element =
            repeatNumber.text.toString().toIntOrNull() ?: 0
        // Text that is not an integer also restarts from 0, so "abc" becomes 1 and 4 becomes 5.
        // The count has no upper bound.
        repeatTimes.element++
        repeatNumber.setText(
            SpannableStringBuilder(
                repeatTimes.element.toString()
            )
        )
    }

}
