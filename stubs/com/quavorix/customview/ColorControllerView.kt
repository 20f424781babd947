/*
 * Stand-in for the maker's view library (com.quavorix.customview), which is not served: a
 * brightness slider (0..300, neutral 150) over a contrast slider (0..200, neutral 100) that report
 * each change to the listener.
 */
package com.quavorix.customview

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

class ColorControllerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), SeekBar.OnSeekBarChangeListener {
    val brightness = SeekBar(context).apply { max = 300; progress = 150 }
    val contrast = SeekBar(context).apply { max = 200; progress = 100 }
    private var valueListener: IColorControlValueListener? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(0xFF303030.toInt())
        addView(label("Brightness"))
        addView(brightness)
        addView(label("Contrast"))
        addView(contrast)
        brightness.setOnSeekBarChangeListener(this)
        contrast.setOnSeekBarChangeListener(this)
    }

    private fun label(text: String) = TextView(context).apply {
        this.text = text
        setTextColor(0xFFFFFFFF.toInt())
    }

    fun setValueListener(listener: IColorControlValueListener?) {
        valueListener = listener
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        valueListener?.onValueChanged(brightness.progress.toFloat(), contrast.progress.toFloat())
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
