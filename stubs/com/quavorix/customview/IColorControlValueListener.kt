/* Stand-in for the maker's view library (com.quavorix.customview), which is not served. */
package com.quavorix.customview

interface IColorControlValueListener {
    fun onValueChanged(brightness: Float, contrast: Float)
}
