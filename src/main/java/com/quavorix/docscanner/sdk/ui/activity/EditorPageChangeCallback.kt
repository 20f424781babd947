/*
 * Keeps the editor activity's shared controls in step with the ViewPager2 page the user lands on.
 * The page label, preview bitmap, filter selection and brightness and contrast seek bars are all
 * taken from that page's fragment.
 */
package com.quavorix.docscanner.sdk.ui.activity

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.viewpager2.widget.ViewPager2
import com.quavorix.customview.CustomTextView
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.ui.fragments.IdCardEditFragment

class EditorPageChangeCallback(private val activity: IdCardEditorActivity) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        val pageInfoTxt = activity.findViewById<CustomTextView>(R.id.pageInfoTxt)
        // One-based page label, so position 0 of 3 pages reads "1 of 3".
        pageInfoTxt.text = "${position + 1} of ${activity.pageCount}"
        // The cast throws if the adapter holds any other fragment type at this position.
        val fragment = activity.pageEditFragmentAdapter.getFragment(position) as IdCardEditFragment
        activity.updatePreview(fragment.bitmap)
        activity.previewAdapter?.setSelectedIndex(fragment.selectedFilterIndex)
        // Records that this page was shown at least once.
        activity.userVisitedTrackArr[position] = true
        // The pair's first value feeds the brightness bar and its second the contrast bar, each
        // truncated to Int.
        val pair = fragment.colorControl
        val brightness = activity.findViewById<AppCompatSeekBar>(R.id.brightness)
        brightness.progress = pair.first.toInt()
        val contrast = activity.findViewById<AppCompatSeekBar>(R.id.contrast)
        contrast.progress = pair.second.toInt()
        val valueTxt = activity.findViewById<CustomTextView>(R.id.valueTxt)
        valueTxt.text = ""
        super.onPageSelected(position)
    }
}
