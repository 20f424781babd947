/*
 * Holds child views like any FrameLayout and paints, beneath them, two vertical and two horizontal
 * half-transparent white lines that split its area into thirds.
 */
package com.quavorix.docscanner.sdk.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Draws a three-by-three grid over the camera preview.
 */
class GridLinesLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(160, 255, 255, 255)
        strokeWidth = 2f
    }

    init {
        // A ViewGroup skips onDraw by default; without this no line is drawn.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (i in 1..2) {
            // For a 300 px width, i of 1 and 2 give x 100 and 200.
            val x = width * i / 3f
            val y = height * i / 3f
            canvas.drawLine(x, 0f, x, height.toFloat(), paint)
            canvas.drawLine(0f, y, width.toFloat(), y, paint)
        }
    }
}
