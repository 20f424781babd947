/*
 * Shows one captured image, whose path arrives as the "output" extra, and lets the user keep or
 * discard it. Retry and back both delete the file and leave without setting a result, so the
 * caller sees a cancel. OK returns the same path under "output" with RESULT_OK.
 */
package com.quavorix.docscanner.sdk.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.quavorix.docscanner.sdk.R
import java.io.File

/**
 * This activity is to preview captured image.
 */
class CapturePreviewActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        supportActionBar?.hide()
        setContentView(R.layout.activity_capture_preview)
        val imageView = findViewById<ImageView>(R.id.imageView)
        val file = intent.getStringExtra("output")
        // Disk and memory caching are off, so an image rewritten at the same path is decoded again
        // rather than served from a stale cache entry.
        Glide.with(applicationContext).load(file)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(imageView)
        findViewById<Button>(R.id.retry).setOnClickListener(this)
        findViewById<Button>(R.id.ok).setOnClickListener(this)
    }

    override fun onBackPressed() {
        //Delete the output image
        File(intent.getStringExtra("output")).delete()
        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.retry -> {
                //Delete the captured image
                File(intent.getStringExtra("output")).delete()
                // No result is set here, so the caller receives RESULT_CANCELED and the path it
                // passed no longer points to a file.
                finish()
            }
            R.id.ok -> {
                //Send output file info and finish this activity to get back to the calling activity
                val resultIntent = Intent()
                // The path is passed back unchanged, and the file is left in place for the caller.
                resultIntent.putExtra("output", intent.getStringExtra("output"))
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        }
    }
}
