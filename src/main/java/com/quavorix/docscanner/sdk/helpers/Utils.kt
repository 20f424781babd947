/*
 * Static helpers for a document-scanner SDK. They save bitmaps as compressed files, optionally
 * drawing overlay text onto the bitmap first. They also build paths under the app's external files
 * directory, delete file trees, convert dp to pixels, and filter images through colour matrices or
 * OpenCvHelper. saveImage with an overlay calls writeTextToImage, which draws into the caller's
 * bitmap, so that bitmap must be mutable; convertToMutable produces such a copy. applyFilter picks
 * a colour-matrix or OpenCvHelper path per FilterType.
 */
package com.quavorix.docscanner.sdk.helpers

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Log
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.config.ImageOverlayTextConfig
import com.quavorix.docscanner.sdk.config.OverlayTextPosition
import com.quavorix.docscanner.sdk.enums.FilterType
import com.quavorix.docscanner.sdk.libraries.OpenCvHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class Utils {
    companion object {
        /**
         * String keys shared with callers; this file only defines them and never reads them.
         */
        const val EXTRA_FILES = "files"
        const val SCAN_MODE = "scan_mode"
        const val IMAGE_FROM_GALLERY = "img_from_gallery"
        const val IMAGE_DIR_NAME = "dir_name"
        const val IMAGE_FILE_NAME = "image_file"
        const val AUTO_EDGE_DETECTION = "auto_edge_detection"

        const val PHOTO_PREVIEW_REQUEST = 4
        const val SDK_NOT_INIT_ERROR = "MobScannerSDK not initialized. " +
                "Call MobScannerSDK.init() from Application class to use the SDK"

        /**
         * Save the image to the located path
         * @param finalBitmap {android.graphics.Bitmap}: Bitmap which needs to be saved
         * @param fileName {String}: Absolute path for the image file
         * @param format {Bitmap.CompressFormat}: Output type
         * @param overlayTextConfig {ImageOverlayTextConfig}: If the text is to be written on the
         *         image
         *
         * @return file {File}: returns the saved file, or null if saving failed
         */
        fun saveImage(
            finalBitmap: Bitmap, fileName: String?, format: CompressFormat = CompressFormat.JPEG,
            overlayTextConfig: ImageOverlayTextConfig? = null
        ): File? {
            // A null path returns null before anything on disk is touched.
            if (fileName == null) return null
            val file = File(fileName)
            if (file.exists()) {
                //remove previous files
                file.delete()
            }

            //create folder to hold the camera image
            val folder = file.parentFile
            if (folder != null && !folder.exists()) {
                folder.mkdirs()
            }
            // createNewFile runs outside the try below, so an IOException here reaches the caller
            // instead of turning into a null result.
            file.createNewFile()
            try {
                // The text is drawn onto finalBitmap itself, so the caller's bitmap keeps the
                // overlay. An immutable bitmap makes Canvas throw, which the catch turns into a
                // null result.
                overlayTextConfig?.let {
                    writeTextToImage(finalBitmap, it)
                }

                val byteArrayOutputStream = ByteArrayOutputStream()
                // Quality 80 applies to lossy formats; PNG ignores it.
                finalBitmap.compress(format, 80, byteArrayOutputStream)
                FileOutputStream(file).use { it.write(byteArrayOutputStream.toByteArray()) }
                return file
            } catch (e: Exception) {
                e.message?.let {
                    Log.e("Exception", it)
                }
                return null
            }
        }

        /**
         * Write text on the [Bitmap]
         *
         * @param bitmap {Bitmap}: The image source
         * @param overlayTextConfig {ImageOverlayTextConfig}: Configuration of the output text
         */
        fun writeTextToImage(bitmap: Bitmap, overlayTextConfig: ImageOverlayTextConfig) {
            // A null overlayText draws nothing and leaves the bitmap unchanged.
            val overlayText = overlayTextConfig.overlayText ?: return
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.textSize = overlayTextConfig.textSize.toFloat()
            paint.color = overlayTextConfig.textColor
            val textBounds = Rect()
            // The widest line is measured, so that several lines are centred as one block
            val widestLine = overlayText.split("\n").maxByOrNull { paint.measureText(it) }!!
            paint.getTextBounds(widestLine, 0, widestLine.length, textBounds)

            // Set the initial position of the text to the center
            var x = (bitmap.width - textBounds.width()) / 2
            // Centring example: a 1000x800 bitmap with bounds 300x40 gives x=350, y=420. y is the
            // baseline of the first line, and later lines go downward, so a multi-line block sits
            // below centre.
            var y = (bitmap.height + textBounds.height()) / 2

            // For the top and bottom positions the margins become the first baseline directly.
            // TOP_LEFT glyphs rise above topMargin by the ascent, and with the bottom positions
            // extra lines continue below the bottomMargin baseline.
            when (overlayTextConfig.textPosition) {
                OverlayTextPosition.TOP_LEFT -> {
                    x = overlayTextConfig.leftMargin
                    y = overlayTextConfig.topMargin
                }
                OverlayTextPosition.TOP_RIGHT -> {
                    // The right-hand positions align the text to its right end, so each line ends
                    // rightMargin from the right edge.
                    paint.textAlign = Paint.Align.RIGHT
                    x = bitmap.width - overlayTextConfig.rightMargin
                    y = overlayTextConfig.topMargin
                }
                OverlayTextPosition.BOTTOM_LEFT -> {
                    x = overlayTextConfig.leftMargin
                    y = bitmap.height - overlayTextConfig.bottomMargin
                }
                OverlayTextPosition.BOTTOM_RIGHT -> {
                    paint.textAlign = Paint.Align.RIGHT
                    x = bitmap.width - overlayTextConfig.rightMargin
                    y = bitmap.height - overlayTextConfig.bottomMargin
                }
                OverlayTextPosition.CENTER -> {
                }
            }

            // Writing multiple lines on the image
            val lines = overlayText.split("\n")
            for (line in lines) {
                canvas.drawText(line, x.toFloat(), y.toFloat(), paint)
                // ascent is negative, so the line step is the full font height; for example ascent
                // -37 and descent 10 advance 47 px.
                y += (paint.descent() - paint.ascent()).toInt()
            }
        }

        /**
         * Save the image into the given directory
         * @param finalBitmap {android.graphics.Bitmap}: Bitmap which needs to be saved
         * @param context {Context}: Calling context
         * @param dirName {String}: Absolute path of the directory for the image file
         *
         * @return output file Path {String}: absolute path of the saved file, or null if saving failed
         */
        fun saveImage(finalBitmap: Bitmap, context: Context, dirName: String): String? {
            val myDir = File(dirName)
            if (!myDir.exists()) {
                myDir.mkdirs()
            }
            Log.i("Utils", "dirName- $dirName")

            // lastPageNumber is the count of every entry in the directory plus one, so an empty
            // directory gives 1. If listFiles returns null it stays 0.
            var lastPageNumber = 0
            myDir.listFiles()?.let {
                lastPageNumber = it.size + 1
                Log.i("Utils", "file count - $lastPageNumber")
            }

            // Pads the number to three digits: 7 becomes "007", 42 becomes "042", and 123 stays
            // "123".
            val zeroPadding = when {
                lastPageNumber < 10 -> {
                    "00"
                }
                lastPageNumber < 100 -> {
                    "0"
                }
                else -> {
                    ""
                }
            }
            // Keeps the last four digits of the current millisecond time, e.g. ...1234567 gives
            // "4567", producing "Image-007-4567.jpg".
            val imgName = "%04d".format((System.currentTimeMillis() % 10000))
            val fname = "Image-$zeroPadding$lastPageNumber-$imgName.jpg"
            val file = File(myDir, fname)
            // A file with the same generated name is replaced.
            if (file.exists()) {
                file.delete()
            }
            try {
                val bytes = ByteArrayOutputStream()
                finalBitmap.compress(CompressFormat.JPEG, 80, bytes)
                FileOutputStream(file).use { it.write(bytes.toByteArray()) }
                return file.absolutePath
            } catch (e: Exception) {
                Log.i("Utils", "exception- ${e.message}")
                e.message?.let {
                    Log.e("Exception", it)
                }
                return null
            }
        }

        fun getRootDir(context: Context): String {
            // getExternalFilesDir can return null when shared storage is unavailable, and the !!
            // then throws NullPointerException.
            return "${context.getExternalFilesDir(null)!!.absolutePath}/${context.getString(R.string.root_folder)}"
        }

        fun getTempFolder(context: Context): File {
            // Same base directory as getRootDir; the temp subfolder is created on first use.
            val tempDir =
                File("${context.getExternalFilesDir(null)!!.absolutePath}/temp")
            if (!tempDir.exists()) {
                tempDir.mkdirs()
            }
            return tempDir
        }

        fun isExternalStorageWritable(): Boolean {
            val state = Environment.getExternalStorageState()
            // Only a mounted state counts as writable, so a read-only mount returns false.
            return Environment.MEDIA_MOUNTED == state
        }

        /**
         * Deletes depth-first, because File.delete fails on a non-empty directory. For a plain
         * file listFiles is null, so only that file is deleted.
         */
        fun deleteDirectory(dir: File): Boolean {
            val contents = dir.listFiles()
            if (dir.isDirectory && contents != null) {
                for (f in contents) {
                    // Stops at the first failed deletion and returns false, leaving the remaining
                    // entries in place.
                    if (!deleteDirectory(f))
                        return false
                }
            }
            println("removing file or directory : " + dir.name)
            return dir.delete()
        }

        fun convertDpToPixel(dp: Float, context: Context): Float {
            val resources = context.resources
            val metrics = resources.displayMetrics
            // Scales by densityDpi/160; at 480 dpi 44 dp becomes 132 px.
            return dp * (metrics.densityDpi / 160f)
        }

        fun applyFilter(filterType: FilterType, bitmap: Bitmap): Bitmap {
            when (filterType) {
                // Each FilterType maps to one fixed call; the numbers passed to OpenCvHelper are
                // fixed per type.
                FilterType.AUTO -> return OpenCvHelper.getMagicColored(bitmap)
                FilterType.GREY_SCALE -> {
                    val matrix = ColorMatrix().apply {
                        // Zero saturation maps each pixel to its luminance grey.
                        setSaturation(0f)
                    }
                    return applyColorMatrix(bitmap, matrix)
                }
                FilterType.BW -> return OpenCvHelper.applyAdaptiveGaussian(bitmap, 9)
                FilterType.BW1 -> return OpenCvHelper.applyAdaptiveGaussian(bitmap, 3)
                FilterType.EXPOSURE -> {
                    // Multiplies R, G and B by 1.5 and adds 1, clamped to 255, with alpha
                    // unchanged; for example 100 becomes 151 and 200 clamps to 255.
                    val matrix = ColorMatrix().apply {
                        set(
                            floatArrayOf(
                                1.5f, 0f, 0f, 0f, 1f,
                                0f, 1.5f, 0f, 0f, 1f,
                                0f, 0f, 1.5f, 0f, 1f,
                                0f, 0f, 0f, 1f, 0f
                            )
                        )
                    }
                    return applyColorMatrix(bitmap, matrix)
                }
                FilterType.BW2 -> return OpenCvHelper.applyAdaptiveGaussian(bitmap, 29)
                FilterType.BW3 -> return OpenCvHelper.applyZeroThreshold(bitmap)
                FilterType.BW4 -> return OpenCvHelper.applyAdaptiveMean(bitmap, 99)
                FilterType.BW5 -> return OpenCvHelper.applyAdaptiveMean(bitmap, 39)
                FilterType.BW6 -> return OpenCvHelper.applyAdaptiveGaussian(bitmap, 79)
                FilterType.BW7 -> return OpenCvHelper.applyAdaptiveMean(bitmap, 9)
                FilterType.CLEAR -> return OpenCvHelper.applyClearFilter(bitmap)
                FilterType.BW8 -> return OpenCvHelper.convertToGrayScaleBitmap(bitmap)
                else -> return bitmap
            }
        }

        fun applyColorMatrix(originalBitmap: Bitmap, colorMatrix: ColorMatrix?): Bitmap {
            // The output is always ARGB_8888, whatever the source config.
            val filteredBitmap =
                Bitmap.createBitmap(
                    originalBitmap.width, originalBitmap.height,
                    Bitmap.Config.ARGB_8888
                )
            val canvas = Canvas(filteredBitmap)
            val paint = Paint()
            // A null matrix leaves no colour filter, so the draw is a plain copy.
            paint.colorFilter = colorMatrix?.let {
                ColorMatrixColorFilter(it)
            }
            canvas.drawBitmap(originalBitmap, 0f, 0f, paint)
            // The returned bitmap is a mutable copy of the drawn one.
            return filteredBitmap.copy(filteredBitmap.config, true)
        }

        fun changeBitmapContrastBrightness(
            bmp: Bitmap, contrast: Float, brightness: Float
        ): Bitmap {
            // Each colour channel becomes channel*contrast + brightness, clamped; contrast 1.2
            // with brightness 10 turns 100 into 130. Alpha stays as it is.
            val cm = ColorMatrix(
                floatArrayOf(
                    contrast, 0f, 0f, 0f, brightness,
                    0f, contrast, 0f, 0f, brightness,
                    0f, 0f, contrast, 0f, brightness,
                    0f, 0f, 0f, 1f, 0f
                )
            )
            // Unlike applyColorMatrix, the result keeps the source bitmap's config.
            val ret = Bitmap.createBitmap(bmp.width, bmp.height, bmp.config)
            val canvas = Canvas(ret)
            val paint = Paint()
            paint.colorFilter = ColorMatrixColorFilter(cm)
            canvas.drawBitmap(bmp, 0f, 0f, paint)
            return ret
        }

        fun convertToMutable(imgIn: Bitmap, context: Context): Bitmap {
            try {
                // Temporary file holding the JPEG-encoded copy of the bitmap
                val file = File(
                    "${context.getExternalFilesDir(null)!!.absolutePath}" +
                            "/temp.tmp"
                )

                val byteArrayOutputStream = ByteArrayOutputStream()
                // A JPEG round trip at quality 100, so any transparency in the source is lost in
                // the copy.
                imgIn.compress(CompressFormat.JPEG, 100, byteArrayOutputStream)
                FileOutputStream(file).use { it.write(byteArrayOutputStream.toByteArray()) }

                // Decoded as mutable, so callers can draw on the copy.
                val outputFile = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inMutable = true })
                // The temp file is removed once decoded; on a file error the original bitmap is
                // returned unchanged.
                file.delete()
                return outputFile
            } catch (e: FileNotFoundException) {
                e.message?.let {
                    Log.e("Exception", it)
                }
                return imgIn
            } catch (e: IOException) {
                e.message?.let {
                    Log.e("Exception", it)
                }
                return imgIn
            }
        }

        /**
         * Writes two ints into the given bundle and returns nothing.
         */
        fun getWindowHeightWidth(bundle: Bundle, activity: Activity) {
            val displaymetrics = DisplayMetrics()

            // Subtracts a fixed 44 dp from the real display height; at 2.75x density, a 2400 px
            // height is stored as 2400 - 121 = 2279.
            val navigationBarHeight = convertDpToPixel(44f, activity)
            // getRealMetrics reports the full display size, including areas covered by system
            // bars.
            activity.windowManager.defaultDisplay.getRealMetrics(displaymetrics)
            val height = displaymetrics.heightPixels
            val width = displaymetrics.widthPixels
            bundle.putInt("Height", (height - navigationBarHeight.toInt()))
            bundle.putInt("Width", width)
        }

        fun getApplicationName(context: Context): String? {
            // Returns the app label resolved through the package manager from the application's
            // manifest info.
            return context.applicationInfo.loadLabel(context.packageManager).toString()
        }
    }
}
