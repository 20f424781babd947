/*
 * Hosts the SDK as an app would: it initializes the SDK, offers one button that opens the SDK
 * camera for a document and one for an ID card, passes the returned images to the SDK's editor and
 * lists each final file's path. The single editor builder registers this activity as its document
 * listener once in onCreate. onActivityResult then reuses that builder for every capture. The two
 * listener methods append lines to the output text, which ExampleRun reads back.
 */
package com.quavorix.docscanner.example

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quavorix.docscanner.sdk.MobScannerSDK
import com.quavorix.docscanner.sdk.config.ImageOverlayTextConfig
import com.quavorix.docscanner.sdk.interfaces.IDocumentReadyListener
import com.quavorix.docscanner.sdk.interfaces.ISdkInitCallback
import com.quavorix.docscanner.sdk.v1.InputImagePicker
import com.quavorix.docscanner.sdk.v1.MobScannerActivityCreator
import java.io.File

/**
 * An example host app: it initializes the SDK, starts the SDK camera for a document or an ID
 * card, hands the captured files to the SDK's editor and shows the final files' paths.
 */
class ExampleHostActivity : AppCompatActivity(), IDocumentReadyListener {
    lateinit var scanDocument: Button
    lateinit var scanIdCard: Button
    lateinit var output: TextView
    private val editor = MobScannerActivityCreator.Builder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every onCreate; the callback only prints the SDK's version info once
        // initialization reports success.
        MobScannerSDK.init("example-key", "example-device", applicationContext, object : ISdkInitCallback {
            override fun onSdkInitialized() {
                println("MobScanner SDK ${MobScannerSDK.getVersionInfo()} initialized")
            }
        })
        scanDocument = Button(this).apply {
            text = "Scan document"
            // The request code travels back to onActivityResult, where it decides whether the
            // editor treats the files as an ID card.
            setOnClickListener { InputImagePicker.fromCamera(this@ExampleHostActivity, DOCUMENT_REQUEST) }
        }
        scanIdCard = Button(this).apply {
            text = "Scan ID card"
            setOnClickListener { InputImagePicker.captureIdCardFromCamera(this@ExampleHostActivity, ID_CARD_REQUEST) }
        }
        output = TextView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(scanDocument)
            addView(scanIdCard)
            addView(output)
        })
        // One listener for every document the editor delivers
        editor.with(this).observeForFinalDocument(this, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The images are read before the result code is checked, so data may be null here for a
        // cancelled capture.
        val files = InputImagePicker.getImages(data, this)
        // A cancelled capture, or one that yields no images, opens no editor.
        if (resultCode != RESULT_OK || files.isNullOrEmpty()) return
        // Because the builder is shared, each run overwrites the previous run's files and ID-card
        // flag. For example, request 2 (ID card) sets the flag true, and a later request 1 sets it
        // back to false.
        editor.setInputFiles(files)
            .isInputFiledForIdCard(requestCode == ID_CARD_REQUEST)
            .setImageTextOverlayConfig(ImageOverlayTextConfig().apply { overlayText = "Scanned with the example app" })
            .build()
            .create()
    }

    /**
     * Writes one absolute path per line so that ExampleRun can split the text back into files.
     */
    override fun onDocumentReady(files: ArrayList<File>) {
        files.forEach {
            output.append("${it.absolutePath}\n")
            println("Final file: ${it.absolutePath}")
        }
    }

    override fun onUserCancelled() {
        output.append("Cancelled\n")
        println("Cancelled")
    }

    /**
     * The two request codes tell the kinds of capture apart; only ID_CARD_REQUEST switches on the
     * ID-card flag.
     */
    companion object {
        const val DOCUMENT_REQUEST = 1
        const val ID_CARD_REQUEST = 2
    }
}
