package com.brimelix.oneplayer

import android.text.SpannableStringBuilder
import android.view.View
import android.widget.EditText

/**
 * Plus button: reads the current count from the field, adds one and writes it back.
 */
class ActivityPlayerBack5(
    private val repeatTimes: kotlin.jvm.internal.Ref.IntRef,
    private val rn: EditText
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Throws if the field is empty or not an integer.
        repeatTimes.element =
            rn.text.toString().toInt()
        repeatTimes.element++
        rn.setText(
            SpannableStringBuilder(
                repeatTimes.element.toString()
            )
        )
    }

}
