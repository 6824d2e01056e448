package com.brimelix.oneplayer

import android.text.SpannableStringBuilder
import android.view.View
import android.widget.EditText

/**
 * Minus button: reads the count from the field and lowers it by one, never below zero.
 */
class ActivityPlayerBack6(
    private val repeatTimes: kotlin.jvm.internal.Ref.IntRef,
    private val rn: EditText
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Throws if the field is empty or not an integer.
        repeatTimes.element =
            rn.text.toString().toInt()
        if (repeatTimes.element > 0) {

            repeatTimes.element--
            rn.setText(
                SpannableStringBuilder(
                    repeatTimes.element.toString()
                )
            )
        }
    }

}
