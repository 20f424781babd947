package com.quavorix.docscanner.sdk.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF

/**
 * Decoding, turning, scaling and rounding of the SDK's bitmaps.
 */
object BitmapHelper {

    /**
     * Decodes the file into a mutable ARGB_8888 bitmap; throws when the file holds no image.
     */
    fun decodeBitmap(path: String): Bitmap {
        val options = BitmapFactory.Options().apply {
            inMutable = true
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeFile(path, options)
            ?: throw IllegalArgumentException("No image in $path")
    }

    /**
     * Decodes the file at the largest power-of-two reduction that still covers width x height.
     */
    fun decodeSampledBitmapFromFile(path: String, width: Int, height: Int): Bitmap {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        var sampleSize = 1
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        options.inMutable = true
        return BitmapFactory.decodeFile(path, options)
            ?: throw IllegalArgumentException("No image in $path")
    }

    fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Fits the bitmap inside width x height, keeping its aspect ratio.
     */
    fun scaleBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        val scale = minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        val newWidth = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val newHeight = (bitmap.height * scale).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
        // At an unchanged size Android hands back the input itself, which callers may recycle.
        return if (scaled === bitmap) bitmap.copy(bitmap.config!!, true) else scaled
    }

    /**
     * The bitmap with its corners rounded (radius a twentieth of the shorter side) and transparent
     * outside them.
     */
    fun makeRoundedImage(bitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val radius = minOf(bitmap.width, bitmap.height) / 20f
        canvas.drawRoundRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), radius, radius, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return output
    }
}
