package com.quavorix.docscanner.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.quavorix.docscanner.sdk.interfaces.ISdkInitCallback
import com.quavorix.docscanner.sdk.v1.InputImagePicker
import org.robolectric.RuntimeEnvironment
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/** A host app's own screen: an AppCompatActivity with a container view, reading the SDK's input results. */
class HostActivity : AppCompatActivity() {
    var images: ArrayList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.MobScannerTheme)
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = CONTAINER })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        images = InputImagePicker.getImages(data, this)
    }

    companion object {
        val CONTAINER = View.generateViewId()
    }
}

fun initSdk() = MobScannerSDK.init("key", "device", RuntimeEnvironment.getApplication(), object : ISdkInitCallback {
    override fun onSdkInitialized() {}
})

/** Background threads (Rx io(), Dispatchers.IO, the camera stand-in) are real; poll while idling the main looper. */
fun idleUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("condition not met within $timeoutMs ms")
        Thread.sleep(10)
    }
}

/** Destroys the fragment's view and makes it again (detached and attached), the fragment itself staying. */
fun remakeView(activity: AppCompatActivity, fragment: Fragment) {
    activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
    activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
}

/** A light page (with dark text lines) on a dark background, as a camera would see a document. */
fun drawPage(width: Int = 600, height: Int = 800, pageColor: Int = Color.rgb(235, 235, 225)): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.rgb(40, 40, 50))
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = pageColor }
    canvas.drawRect(width * 0.2f, height * 0.15f, width * 0.8f, height * 0.85f, paint)
    paint.color = Color.rgb(30, 30, 30)
    var y = height * 0.25f
    while (y < height * 0.75f) {
        canvas.drawRect(width * 0.28f, y, width * 0.72f, y + 6, paint)
        y += 30
    }
    return bitmap
}

fun Bitmap.saveTo(file: File): String {
    file.parentFile?.mkdirs()
    FileOutputStream(file).use { compress(Bitmap.CompressFormat.JPEG, 95, it) }
    return file.absolutePath
}

/** Writes a PNG of the activity's window into the folder (target/screens/) for a person to look at. */
fun screenshot(activity: Activity, name: String, folder: String = "target/screens"): Bitmap {
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    val out = File("$folder/$name.png").apply { parentFile!!.mkdirs() }
    FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bitmap
}
