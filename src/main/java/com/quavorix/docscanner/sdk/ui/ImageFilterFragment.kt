/*
 * Shows a scanned page image, lets the user try filters from a horizontal preview list or adjust
 * brightness and contrast, and then either saves or cancels. onViewCreated decodes the file named
 * in the arguments, scales it to the requested size into originalBitmap, queues a preload and
 * applies the AUTO filter. Filter picks run off the main thread on bitmapDispatcher and post their
 * result to the ImageView on Main. Brightness and contrast changes redraw directly from
 * originalBitmap. Save runs ImageAdjustTask on the same dispatcher; close may delete the source
 * file and then reports the cancel to the listener.
 */
package com.quavorix.docscanner.sdk.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quavorix.customview.ColorControllerView
import com.quavorix.customview.IColorControlValueListener
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.enums.FilterType
import com.quavorix.docscanner.sdk.helpers.ImageCacheObserver
import com.quavorix.docscanner.sdk.helpers.ImagesCache
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.interfaces.IPreviewTemplateClickListener
import com.quavorix.docscanner.sdk.interfaces.IUserImageReadyListener
import com.quavorix.docscanner.sdk.model.FilterPreview
import com.quavorix.docscanner.sdk.ui.adapter.ImagePreviewAdapter
import app.adapter.refresh.FilterPreloadTask
import app.adapter.refresh.FilterRefresher
import app.adapter.refresh.ImageAdjustTask
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImageFilterFragment : Fragment(), IPreviewTemplateClickListener,
    View.OnClickListener, IColorControlValueListener {

    private lateinit var imageView: ImageView
    private var colorPalletPreview: RecyclerView? = null
    private lateinit var progressBar: ContentLoadingProgressBar
    var imagePreviewAdapter: ImagePreviewAdapter? = null
    var originalBitmap: Bitmap? = null
    var iUserImageReadyListener: IUserImageReadyListener? = null
    private lateinit var closeImage: ImageView
    private lateinit var doneImageView: ImageView
    private lateinit var colorControlIcon: ImageView

    private var imageLoaded : Boolean = false
    private var fileCanBeDeleted : Boolean = true

    /**
     * 150 and 100 are the starting values: onValueChanged turns 150 into a brightness offset of 0
     * and 100 into a contrast factor of 1.0, and resetToPreviewList checks for exactly these
     * values.
     */
    var crntBrightness: Float = 150.0f
    var crntContrast: Float = 100.0f

    /**
     * The work that reads originalBitmap in the background runs here one task at a time, in the
     * order it was started: the last filter picked is the last one shown, and the recycle in
     * onDestroyView waits for the task that is reading the bitmap.
     */
    private val bitmapDispatcher = Dispatchers.IO.limitedParallelism(1)

    fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    /**
     * Hands this fragment to FilterRefresher, which reads it as a public field.
     */
    class FilterCallback(@JvmField val fragment: ImageFilterFragment)

    companion object {
        /**
         * AUTO sits at index 1 of this list, the same 1 that onViewCreated passes to the adapter
         * and to onPreviewTemplateClicked.
         */
        val filterPreviews: List<FilterPreview> = arrayListOf(
            FilterPreview(FilterType.NONE, FilterType.NONE.displayName),
            FilterPreview(FilterType.AUTO, FilterType.AUTO.displayName),
            FilterPreview(FilterType.CLEAR, FilterType.CLEAR.displayName),
            FilterPreview(FilterType.GREY_SCALE, FilterType.GREY_SCALE.displayName),
            FilterPreview(FilterType.BW1, FilterType.BW1.displayName),
            FilterPreview(FilterType.BW2, FilterType.BW2.displayName),
            FilterPreview(FilterType.BW3, FilterType.BW3.displayName),
            FilterPreview(FilterType.BW5, FilterType.BW5.displayName),
            FilterPreview(FilterType.BW6, FilterType.BW6.displayName),
            FilterPreview(FilterType.BW7, FilterType.BW7.displayName),
            FilterPreview(FilterType.BW8, FilterType.BW8.displayName)
        )

        @JvmStatic
        fun newInstance() = ImageFilterFragment().apply {
            arguments = Bundle()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_image_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        imageView = view.findViewById(R.id.imageView)

        colorPalletPreview = view.findViewById(R.id.colorPalletPreview)
        val layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.HORIZONTAL, false
        )
        colorPalletPreview?.layoutManager = layoutManager

        progressBar = view.findViewById(R.id.progressBar)

        imagePreviewAdapter = ImagePreviewAdapter(this, filterPreviews, 1)
        colorPalletPreview?.adapter = imagePreviewAdapter

        closeImage = view.findViewById(R.id.imgClose)
        doneImageView = view.findViewById(R.id.imgSave)
        colorControlIcon = view.findViewById(R.id.colorControlIcon)

        closeImage.setOnClickListener(this)
        doneImageView.setOnClickListener(this)

        colorControlIcon.setOnClickListener(this)

        // The ViewModel belongs to this fragment and the observer to the view lifecycle, so
        // nothing is delivered after onDestroyView; only true posts a FilterRefresher to the UI
        // thread.
        val model = ViewModelProvider(this).get(ImageCacheObserver::class.java)
        model.observer.observe(viewLifecycleOwner,
            Observer<Boolean> {
                if (it == true) {
                    activity?.runOnUiThread(FilterRefresher(FilterCallback(this)))
                }

            }
        )

        // The progress bar stays visible until the AUTO filter result is posted to Main.
        showProgressBar()
        val imageString = arguments?.getString("image_file")
        val originalBitmap = BitmapHelper.decodeBitmap(imageString!!)

        // Height starts as the pixel value of 40dp (0 with no context), and the argument Height is
        // then added to it, e.g. 80 + 1120 = 1200.
        var height = 0
        if (context != null) {
            val extraHeight = Utils.convertDpToPixel(40f, requireContext()) //to give little room from bottom
            height += extraHeight.toInt()
        }

        var width = arguments?.get("Width") as Int
        height =  height + arguments?.get("Height") as Int

        // The ratio uses the padded height. With Width 600, height 1200 and a 2000-pixel-wide
        // decode, all three tests pass, so width becomes 900 and height 900 / 0.5 = 1800.
        val ratio = width.toFloat() / height
        if (originalBitmap.width > width && originalBitmap.width > 900 && width < 900) {
            width = 900
            height =  (width/ratio).toInt()
        }

        // From here on, filters, adjustments, the preload and save read this field, not the
        // unscaled local decode.
        this.originalBitmap = BitmapHelper.scaleBitmap(originalBitmap, width, height)
        // imageLoaded is what lets the save button start ImageAdjustTask.
        imageLoaded = true

        // The preload is queued before the AUTO filter task below, so on the one-at-a-time
        // dispatcher it runs first.
        lifecycleScope.launch(bitmapDispatcher) {
            FilterPreloadTask(this, this@ImageFilterFragment).preload()
        }

        onPreviewTemplateClicked(FilterType.AUTO, 1)

        if (this.originalBitmap != null) {
            imageView.setImageBitmap(this.originalBitmap)
        }
    }

    fun setUserImageReadyListener(listener: IUserImageReadyListener) {
        iUserImageReadyListener = listener
    }

    /**
     * This runs after onViewCreated, so view is set; if the activity implements the listener, it
     * replaces any listener set earlier with setUserImageReadyListener.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        if (activity is IUserImageReadyListener) {
            this.iUserImageReadyListener = activity as IUserImageReadyListener
        }
        var colorController = view?.findViewById<ColorControllerView>(R.id.color_control)
        var params: ViewGroup.LayoutParams? = colorController?.layoutParams
        // getRealMetrics gives the full display size, including system bar areas, and the color
        // controller is stretched to that width.
        val realMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getRealMetrics(realMetrics)

        if (params != null) {
            params.width = realMetrics.widthPixels
        }
        if (colorController != null) {
            colorController.setLayoutParams(params)
        }
        colorController?.setValueListener(this)
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * The filter is applied to originalBitmap and not to the adjusted image, so any stored
     * brightness or contrast is reset to its starting value. selectedIndex is not read here.
     */
    override fun onPreviewTemplateClicked(filterType: FilterType, selectedIndex: Int) {
        showProgressBar()

        crntBrightness = 150.0f
        crntContrast = 100.0f


        lifecycleScope.launch(bitmapDispatcher) {
            val bitmap = Utils.applyFilter(filterType, originalBitmap!!)

            // The ImageView and the progress bar may only be touched on the main thread, so the
            // finished bitmap is posted there.
            lifecycleScope.launch(Dispatchers.Main) {
                imageView.setImageBitmap(bitmap)
                progressBar.visibility = View.GONE
            }
        }
    }

    override fun onDestroyView() {
        // Clears the cache and recycles the scaled bitmap, after the background task reading it.
        // Neither may be used once the view is gone.
        ImagesCache.getInstance().clearCache()
        // The current bitmap is captured first, so the queued recycle acts on this bitmap and not
        // on whatever the field holds later.
        val bitmap = originalBitmap
        CoroutineScope(bitmapDispatcher).launch { bitmap?.recycle() }
        super.onDestroyView()
    }

    fun setFileCanBeDeleted(flag: Boolean) {
        fileCanBeDeleted = flag
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Save does nothing until the bitmap is loaded; the adjust task is queued behind any
            // pending filter task on bitmapDispatcher.
            R.id.imgSave -> {
                if (imageLoaded == true) {
                    showProgressBar()
                    lifecycleScope.launch(bitmapDispatcher) {
                        ImageAdjustTask(this, this@ImageFilterFragment).adjust()
                    }
                }
            }
            // While the color controller is open, close only returns to the preview list;
            // otherwise it deletes the source file unless setFileCanBeDeleted(false) was called,
            // and then reports onUserCanceled.
            R.id.imgClose -> {
                val colorController =
                    requireView().findViewById<ColorControllerView>(R.id.color_control)

                if (colorController.visibility == View.VISIBLE) {
                    resetToPreviewList()
                    return
                }
                val filePath = arguments?.getString("image_file")
                if (filePath != null) {
                    if (fileCanBeDeleted) {
                        File(filePath).delete()
                    }
                }
                iUserImageReadyListener?.onUserCanceled()
            }
            // Toggles between the two panels; the preview list is made INVISIBLE rather than GONE,
            // so it keeps its space in the layout.
            R.id.colorControlIcon -> {
                val colorController =
                    requireView().findViewById<ColorControllerView>(R.id.color_control)
                if (colorController.visibility == View.GONE) {
                    colorPalletPreview?.visibility = View.INVISIBLE
                    colorController.visibility = View.VISIBLE
                } else {
                    resetToPreviewList()
                }
            }
        }
    }

    /**
     * Each change starts again from originalBitmap, so adjustments never pile up: brightness 180
     * and contrast 120 give offset 30 and factor 1.2. The stored values are updated only when
     * there is a bitmap.
     */
    override fun onValueChanged(brightness: Float, contrast: Float) {
        if (originalBitmap != null) {
            val contrastValue = (contrast/100.0f)
            val brightnessValue = (brightness - 150.0f)
            val newBitmap = Utils.changeBitmapContrastBrightness(originalBitmap!!, contrastValue, brightnessValue)
            imageView.setImageBitmap(newBitmap)
            crntBrightness = brightness
            crntContrast = contrast
        }
    }

    /**
     * The selected filter is applied again only when brightness and contrast are still at 150 and
     * 100; after any adjustment, the adjusted image stays shown. The index passed is -1.
     */
    fun resetToPreviewList() {
        colorPalletPreview?.visibility = View.VISIBLE
        val colorController =
            requireView().findViewById<ColorControllerView>(R.id.color_control)
        colorController.visibility = View.GONE
        val selectedFilter = imagePreviewAdapter?.getSelectedPreviewFilter()
        if (crntBrightness == 150.0f && crntContrast == 100.0f &&
            selectedFilter != null)
            onPreviewTemplateClicked(selectedFilter, -1)
    }
}
