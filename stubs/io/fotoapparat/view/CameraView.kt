/* Stand-in for Fotoapparat's preview view (see io.fotoapparat.Fotoapparat): shows the stand-in camera's picture. */
package io.fotoapparat.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private val preview = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }

    init {
        addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun showPreview(bitmap: Bitmap?) {
        preview.setImageBitmap(bitmap)
    }
}
