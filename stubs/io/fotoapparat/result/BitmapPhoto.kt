/* Stand-in for Fotoapparat's photo result (see io.fotoapparat.Fotoapparat). */
package io.fotoapparat.result

import android.graphics.Bitmap

class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Int)
