/*
 * Shows the front and, when given, the back image of an ID card from the paths in the "files"
 * extra, and on Done stitches them into one white-backed JPEG. Both images are decoded and rounded
 * in onCreate, the front is scaled to the back's width, and each source path is then passed to
 * Utils.deleteDirectory. The Done listener reads the bitmaps back from the image views, stacks
 * them vertically, scales the result to 450 px wide and saves it. It then sets RESULT_OK, posts
 * the file list to FileReadyObserver and finishes.
 */
package com.quavorix.docscanner.sdk.ui.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.config.ImageOverlayTextConfig
import com.quavorix.docscanner.sdk.helpers.FileReadyObserver
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.ui.BitmapHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class IdCardBuilderActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportActionBar?.hide()
        setContentView(R.layout.activity_id_card_builder)
        val front = findViewById<ImageView>(R.id.front)
        val back = findViewById<ImageView>(R.id.back)
        val done = findViewById<View>(R.id.done)
        val close = findViewById<View>(R.id.close)
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val leftPadding = Utils.convertDpToPixel(20f, applicationContext)
        // Request width for the back image is the real screen width less Utils' pixel value for
        // 20dp; the height request is that width divided by 1.7.
        val width = metrics.widthPixels - leftPadding
        // Stays 0 unless a back image is loaded, and a nonzero value makes the front branch match
        // that width.
        var imageWidth = 0
        val filePaths = intent.getStringArrayExtra("files")
        if (!filePaths.isNullOrEmpty()) {
            if (filePaths.size > 1) {
                filePaths[1]?.let {
                    val backImage = BitmapHelper.decodeSampledBitmapFromFile(it, width.toInt(), (width / 1.7).toInt())
                    val roundedImage = BitmapHelper.makeRoundedImage(backImage)
                    imageWidth = roundedImage.width
                    back.setImageBitmap(roundedImage)
                    // Called only after the bitmap is decoded and set on the view, so this path is
                    // not read again here.
                    Utils.deleteDirectory(File(it))
                }
            }
            filePaths[0]?.let {
                val frontImage = BitmapHelper.makeRoundedImage(BitmapHelper.decodeBitmap(it))
                var roundedImage = frontImage
                // For example, a front of 800x500 with a back width of 1000 becomes 1000x625.
                if (imageWidth > 0) {
                    // match the front image width to the back image, keeping its aspect ratio
                    roundedImage = BitmapHelper.scaleBitmap(frontImage, imageWidth, (imageWidth * (frontImage.height.toFloat() / frontImage.width)).toInt())
                }
                front.setImageBitmap(roundedImage)
                Utils.deleteDirectory(File(it))

                // Registered only here, when the first path is non-null.
                done.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val frontImage = (front.drawable as BitmapDrawable).bitmap
                        // Height is the front plus a 5 px margin above and below, plus the back
                        // and 20 px when a back is shown; a front of 600x378 and a back of 600x380
                        // give 788.
                        var height = frontImage.height + 10
                        var backImage: Bitmap? = null
                        if (back.drawable != null) {
                            backImage = (back.drawable as BitmapDrawable).bitmap
                            height += backImage.height + 20
                        }

                        // Width comes from the front alone; the back still fits because the front
                        // was scaled to the back's width in onCreate.
                        val finalImage = Bitmap.createBitmap(frontImage.width + 10, height, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(finalImage)
                        canvas.drawColor(Color.WHITE)
                        canvas.drawBitmap(frontImage, 5f, 5f, null)
                        backImage?.let {
                            // The back starts 25 px below the front's height, a 20 px gap after
                            // the front's 5 px top margin; in the 788 example it spans 403 to 783,
                            // leaving 5 px at the bottom.
                            canvas.drawBitmap(it, 5f, (frontImage.height + 25).toFloat(), null)
                        }

                        // An explicit dir_name extra wins; otherwise the new_doc_id string plus
                        // the current time in dd-MMM-yy-HH-mm default-locale format becomes the
                        // parent path.
                        val dirName = if (intent.hasExtra("dir_name")) {
                            intent.getStringExtra("dir_name")!!
                        } else {
                            val dateFormat =
                                SimpleDateFormat("dd-MMM-yy-HH-mm", Locale.getDefault())
                            getString(R.string.new_doc_id) +
                                    " ${dateFormat.format(System.currentTimeMillis())}"
                        }

                        // The height-to-width ratio keeps the aspect when scaling to 450 wide:
                        // 610x788 gives about 1.292, so the result is 450x581.
                        val resizeFactor = finalImage.height.toFloat() / finalImage.width
                        val newWidth = 450
                        val resizedImage =
                            BitmapHelper.scaleBitmap(finalImage, newWidth, (newWidth * resizeFactor).toInt())
                        finalImage.recycle()

                        // Null when the caller set no such extra; it is passed to saveImage
                        // unchanged.
                        val config = intent.getParcelableExtra<ImageOverlayTextConfig>(ImageOverlayTextConfig::class.java.simpleName)

                        val newFile = Utils.saveImage(
                            resizedImage,
                            File(dirName, "IdCard-${System.currentTimeMillis()}.jpg").absolutePath,
                            Bitmap.CompressFormat.JPEG,
                            config
                        )
                        resizedImage.recycle()
                        val fileList = ArrayList<File>()
                        // RESULT_OK is set even when saveImage returns null, and observers then
                        // receive an empty list.
                        setResult(RESULT_OK)
                        if (newFile != null) {
                            fileList.add(newFile)
                        }
                        FileReadyObserver.postValue(fileList)
                        finish()
                    }
                })
            }
        }
        close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }
}
