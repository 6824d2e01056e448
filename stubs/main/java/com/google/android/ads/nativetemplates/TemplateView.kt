// Stand-in for the native-ads template view (a Google sample module, never published): a plain
// FrameLayout the layouts can hold. The ads stand-in never fills, so there is never an ad to draw.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.formats.UnifiedNativeAd

class TemplateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    /**
     * Both setters drop their argument, where the real template applies it.
     */
    fun setStyles(styles: NativeTemplateStyle) {}

    fun setNativeAd(nativeAd: UnifiedNativeAd?) {}
}

class NativeTemplateStyle {
    class Builder {
        fun withMainBackgroundColor(color: ColorDrawable) = this

        fun build() = NativeTemplateStyle()
    }
}
