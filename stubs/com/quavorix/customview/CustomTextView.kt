/* Stand-in for the maker's view library (com.quavorix.customview), which is not served: a plain TextView. */
package com.quavorix.customview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class CustomTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs)
