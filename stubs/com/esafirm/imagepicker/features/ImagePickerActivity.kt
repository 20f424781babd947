/*
 * Stand-in for the gallery picker library's screen (com.esafirm.imagepicker), which is not served:
 * lists the image files in the device's public Pictures folder; the user ticks images and
 * confirms, or in single mode one tap picks. The result carries them under "selectedImages".
 */
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.esafirm.imagepicker.model.Image
import java.io.File

class ImagePickerActivity : Activity() {
    lateinit var list: ListView
    lateinit var images: List<File>

    override fun onCreate(savedInstanceState: Bundle?) {
        val theme = intent.getIntExtra(EXTRA_THEME, 0)
        if (theme != 0) setTheme(theme)
        super.onCreate(savedInstanceState)
        val single = intent.getBooleanExtra(EXTRA_SINGLE, false)
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        images = folder.listFiles { f -> f.isFile && f.extension.lowercase() in IMAGE_TYPES }
            ?.sortedBy { it.name } ?: emptyList()

        list = ListView(this)
        list.choiceMode = if (single) ListView.CHOICE_MODE_SINGLE else ListView.CHOICE_MODE_MULTIPLE
        // A ticked row shows highlighted.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_activated_1, images.map { it.name })
        if (single) {
            list.setOnItemClickListener { _, _, position, _ -> finishWith(listOf(images[position])) }
        }
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(TextView(this).apply { text = intent.getStringExtra(EXTRA_TITLE) ?: "Select Image"; textSize = 20f; setPadding(32, 24, 32, 24) })
        layout.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        if (!single) {
            layout.addView(Button(this).apply {
                text = "Done"
                id = android.R.id.button1
                setOnClickListener {
                    val checked = list.checkedItemPositions
                    finishWith(images.filterIndexed { index, _ -> checked[index] })
                }
            })
        }
        setContentView(layout)
        title = intent.getStringExtra(EXTRA_TITLE)
    }

    private fun finishWith(files: List<File>) {
        val picked = files.mapTo(ArrayList()) { Image(it.absolutePath) }
        setResult(RESULT_OK, Intent().putParcelableArrayListExtra("selectedImages", picked))
        finish()
    }

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_SINGLE = "single"
        const val EXTRA_THEME = "theme"
        private val IMAGE_TYPES = setOf("jpg", "jpeg", "png", "webp")
    }
}
