/*
 * Shows each file passed in Utils.EXTRA_FILES as a page of a ViewPager2, one IdCardEditFragment
 * per file. A shared filter list and brightness and contrast seek bars act on whichever page is
 * current. Click listeners and a page-change callback are separate classes that receive this
 * activity. cropImages starts IdCardSaveTask on the temp folder, and a RESULT_OK from
 * IdCardBuilderActivity for BUILDER_REQUEST finishes the activity. Leaving through close posts an
 * empty list to FileReadyObserver, and onDestroy clears ImagesCache and that observer.
 */
package com.quavorix.docscanner.sdk.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.adapter.refresh.idcard.IdCardRefresher
import app.adapter.refresh.idcard.IdCardSaveTask
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.quavorix.customview.CustomTextView
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.enums.FilterType
import com.quavorix.docscanner.sdk.helpers.FileReadyObserver
import com.quavorix.docscanner.sdk.helpers.ImagesCache
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.interfaces.IPreviewTemplateClickListener
import com.quavorix.docscanner.sdk.ui.BitmapHelper
import com.quavorix.docscanner.sdk.ui.ImageFilterFragment
import com.quavorix.docscanner.sdk.ui.adapter.ImagePreviewAdapter
import com.quavorix.docscanner.sdk.ui.adapter.PageEditFragmentAdapter
import com.quavorix.docscanner.sdk.ui.fragments.IdCardEditFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Edits the pages of an ID card (front and back), one IdCardEditFragment each, then crops them
 * and hands them to IdCardBuilderActivity, which makes one image of both sides.
 */
class IdCardEditorActivity : BaseActivity(), IPreviewTemplateClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Equals the number of files received; it is zero when the intent carries no file list.
     */
    var pageCount = 0
    lateinit var pageEditFragmentAdapter: PageEditFragmentAdapter
    lateinit var viewPager: ViewPager2
    /**
     * Holds one flag per page, indexed like the pager; it is sized in onCreate, so reading it
     * earlier throws as an uninitialized lateinit.
     */
    lateinit var userVisitedTrackArr: BooleanArray
    /**
     * Holds one slot per page, null until a page's edited file is stored there.
     */
    lateinit var editedFiles: Array<String?>

    /**
     * The filter list's adapter, read from Java as a field.
     */
    @JvmField
    var previewAdapter: ImagePreviewAdapter? = null

    private lateinit var filterList: RecyclerView
    private lateinit var colorPanel: View
    private lateinit var brightness: AppCompatSeekBar
    private lateinit var contrast: AppCompatSeekBar
    private lateinit var valueTxt: CustomTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        supportActionBar?.hide()
        setContentView(R.layout.activity_id_card_editor)
        // A missing extra yields an empty list, so no pages and zero-length arrays.
        val files = intent.getStringArrayListExtra(Utils.EXTRA_FILES) ?: arrayListOf()
        pageCount = files.size
        userVisitedTrackArr = BooleanArray(pageCount)
        editedFiles = arrayOfNulls(pageCount)

        val size = Bundle()
        Utils.getWindowHeightWidth(size, this)
        // Each fragment gets the window size and the auto-edge-detection flag, which defaults to
        // true when the intent leaves it out.
        val fragments = files.map { file ->
            IdCardEditFragment.newInstance(file).apply {
                setHeightWidth(size.getInt("Height"), size.getInt("Width"))
                arguments?.putBoolean(
                    Utils.AUTO_EDGE_DETECTION,
                    intent.getBooleanExtra(Utils.AUTO_EDGE_DETECTION, true)
                )
            }
        }
        pageEditFragmentAdapter = PageEditFragmentAdapter(this, fragments)
        viewPager = findViewById(R.id.viewPager)
        viewPager.adapter = pageEditFragmentAdapter
        // ViewPager2 rejects a limit of 0, so the floor of 1 keeps an empty card valid; for two
        // pages, a limit of 2 keeps both fragments alive while the other page is shown.
        viewPager.offscreenPageLimit = pageCount.coerceAtLeast(1)
        // Keeps the tab strip's tabs in step with the pager's pages.
        TabLayoutMediator(findViewById<TabLayout>(R.id.tabLayout), viewPager, NoOpTabConfigurator).attach()

        filterList = findViewById(R.id.filterList)
        filterList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        previewAdapter = ImagePreviewAdapter(this, ImageFilterFragment.filterPreviews, 0)
        filterList.adapter = previewAdapter

        colorPanel = findViewById(R.id.colorPanel)
        brightness = findViewById(R.id.brightness)
        contrast = findViewById(R.id.contrast)
        valueTxt = findViewById(R.id.valueTxt)
        brightness.setOnSeekBarChangeListener(this)
        contrast.setOnSeekBarChangeListener(this)

        findViewById<View>(R.id.close).setOnClickListener(CloseClickListener(this))
        findViewById<View>(R.id.crop).setOnClickListener(CropImagesClickListener(this))
        findViewById<View>(R.id.rotateLeft).setOnClickListener(LeftRotateClickListener(this))
        findViewById<View>(R.id.rotateRight).setOnClickListener(RightRotateClickListener(this))
        findViewById<View>(R.id.showFilter).setOnClickListener(ShowFilterClickListener(this))
        findViewById<View>(R.id.colorControl).setOnClickListener(ColorControlClickListener(this))
        findViewById<View>(R.id.reset).setOnClickListener(ResetColorClickListener(this))
        viewPager.registerOnPageChangeCallback(EditorPageChangeCallback(this))
    }

    /**
     * The cast holds because every page built in onCreate is an IdCardEditFragment.
     */
    private fun currentFragment(): IdCardEditFragment =
        pageEditFragmentAdapter.getFragment(viewPager.currentItem) as IdCardEditFragment

    /**
     * Fills the filter thumbnails from the page's image, then redraws the list.
     */
    fun updatePreview(bitmap: Bitmap?) {
        if (bitmap == null) return
        // Sets the thumbnail box side: 70 converted by Utils.convertDpToPixel, truncated to whole
        // pixels.
        val size = Utils.convertDpToPixel(70f, this).toInt()
        lifecycleScope.launch(Dispatchers.IO) {
            // Scales once and then filters the small copy for each type; scaleBitmap never returns
            // its input, so the page's own bitmap stays untouched.
            val preview = BitmapHelper.scaleBitmap(bitmap, size, size)
            for (filter in ImageFilterFragment.filterPreviews) {
                // Each filter type's thumbnail replaces the one stored for the previous page.
                ImagesCache.getInstance().addImageToWarehouse(filter.filterType, Utils.applyFilter(filter.filterType, preview))
            }
            // The list is redrawn on the UI thread only after every thumbnail is stored.
            runOnUiThread(IdCardRefresher(EditorCallback(this@IdCardEditorActivity)))
        }
    }

    override fun onPreviewTemplateClicked(filterType: FilterType, selectedIndex: Int) {
        // A newly picked filter starts from neutral, so the seek bars move back to 150 and 100.
        // Because that is not a user change, onProgressChanged ignores it.
        currentFragment().applyFilter(filterType, selectedIndex)
        brightness.progress = NEUTRAL_BRIGHTNESS
        contrast.progress = NEUTRAL_CONTRAST
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Programmatic moves from filter picks and resets are skipped, so only a drag re-applies
        // the values.
        if (!fromUser) return
        valueTxt.text = progress.toString()
        // Both current values are sent on every change, contrast first, whichever bar moved.
        currentFragment().setBrightnessContrast(contrast.progress.toFloat(), brightness.progress.toFloat())
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    /**
     * Leaves without a document: the host hears onUserCancelled.
     */
    fun close() {
        // An empty list is how FileReadyObserver signals a cancel.
        FileReadyObserver.postValue(ArrayList())
        finish()
    }

    /**
     * The turned page is fitted to the window again, as the corners and the crop are taken in the
     * pixels shown.
     */
    fun leftRotate() {
        currentFragment().rotateImage(-90f, true)
    }

    fun rightRotate() {
        currentFragment().rotateImage(90f, true)
    }

    fun cropImages() {
        // The save runs in lifecycleScope, so it is cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            IdCardSaveTask(this, this@IdCardEditorActivity, Utils.getTempFolder(applicationContext).absolutePath).save()
        }
    }

    fun showFilter() {
        filterList.visibility = View.VISIBLE
        colorPanel.visibility = View.GONE
    }

    /**
     * The color panel and the filter list replace each other; only one is shown at a time.
     */
    fun showColorControlDialog() {
        filterList.visibility = View.GONE
        colorPanel.visibility = View.VISIBLE
    }

    /**
     * Back to neutral, where the page's filter applies again (IdCardEditFragment.applyFilter
     * resets its brightness and contrast).
     */
    fun resetColorControl() {
        brightness.progress = NEUTRAL_BRIGHTNESS
        contrast.progress = NEUTRAL_CONTRAST
        valueTxt.text = ""
        val fragment = currentFragment()
        // The current page's filter index must be a valid position in filterPreviews.
        val index = fragment.selectedFilterIndex
        fragment.applyFilter(ImageFilterFragment.filterPreviews[index].filterType, index)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // IdCardBuilderActivity has delivered the card
        if (requestCode == BUILDER_REQUEST && resultCode == RESULT_OK) {
            // A cancelled builder leaves this editor open so the pages can be edited again.
            finish()
        }
    }

    override fun onDestroy() {
        // The thumbnails belong to this card only, so they are dropped before the next editor
        // fills the cache.
        ImagesCache.getInstance().clearCache()
        super.onDestroy()
        // As ImageEditActivity: a later observer must not get this run's result.
        FileReadyObserver.clean()
    }

    /**
     * Hands this activity to IdCardRefresher, which reads it as a public field.
     */
    class EditorCallback(@JvmField val activity: IdCardEditorActivity)

    companion object {
        /**
         * BUILDER_REQUEST is the request code the builder's result is matched against; the other
         * two are the seek bar positions that filter picks and resets restore.
         */
        const val BUILDER_REQUEST = 100
        const val NEUTRAL_BRIGHTNESS = 150
        const val NEUTRAL_CONTRAST = 100
    }
}
