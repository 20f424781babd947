/*
 * Finishes ID card editing. If any page is still unvisited, it moves the pager to the first such
 * page and stops. Otherwise it crops and saves each page as a JPEG in outputDir, stores the paths
 * in the activity's editedFiles, and starts the builder activity with them. Pages are handled one
 * at a time, with each save awaited before the next, so save must be called from a coroutine.
 */
package app.adapter.refresh.idcard

import android.content.Intent
import android.graphics.Bitmap
import android.os.Parcelable
import com.quavorix.docscanner.sdk.config.ImageOverlayTextConfig
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.ui.activity.IdCardBuilderActivity
import com.quavorix.docscanner.sdk.ui.activity.IdCardEditorActivity
import com.quavorix.docscanner.sdk.ui.fragments.IdCardEditFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class IdCardSaveTask(
    private val scope: CoroutineScope,
    private val activity: IdCardEditorActivity,
    private val outputDir: String,
) {

    suspend fun save() {
        // Send the user to the first page that has not been visited yet
        if (activity.userVisitedTrackArr.contains(false)) {
            // pageCount must not exceed the size of userVisitedTrackArr, or indexing throws.
            for (i in 0 until activity.pageCount) {
                if (activity.userVisitedTrackArr[i]) {
                    continue
                }
                activity.viewPager.setCurrentItem(i, true)
                break
            }
        } else {
            for (i in 0 until activity.pageCount) {
                val frag = activity.pageEditFragmentAdapter.getFragment(i) as IdCardEditFragment
                frag.showProgressBar()
                // Cropping and writing run on the IO dispatcher; await suspends the caller until
                // this page's path is ready.
                val file = GlobalScope.async(Dispatchers.IO) {
                    val bitmap = frag.getCroppedImage()
                    // For example, page 2 is written to outputDir/img_2.jpg.
                    val savePath = outputDir + "/img_" + i + ".jpg"
                    // A null crop or a null result from saveImage leaves the path null, and that
                    // null is stored for the page.
                    var filePath: String? = null
                    if (bitmap != null) {
                        filePath = Utils.saveImage(
                            bitmap,
                            savePath,
                            Bitmap.CompressFormat.JPEG
                        )?.absolutePath
                    }
                    filePath
                }.await()
                activity.editedFiles[i] = file
                frag.hideProgressBar()
            }
            val intent = Intent(activity.applicationContext, IdCardBuilderActivity::class.java)
            if (activity.intent.hasExtra("dir_name")) {
                intent.putExtra("dir_name", activity.intent.getStringExtra("dir_name"))
            }
            // The overlay config extra is passed through unchanged, or as null when the launching
            // intent lacks it.
            intent.putExtra(
                ImageOverlayTextConfig::class.java.simpleName,
                activity.intent.getParcelableExtra<Parcelable>(ImageOverlayTextConfig::class.java.simpleName)
            )
            intent.putExtra("files", activity.editedFiles)
            // The builder's result returns to this activity under BUILDER_REQUEST.
            activity.startActivityForResult(intent, IdCardEditorActivity.BUILDER_REQUEST)
        }
    }
}
