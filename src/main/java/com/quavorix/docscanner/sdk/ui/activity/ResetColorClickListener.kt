/*
 * Forwards a click on the attached view to the editor activity so it resets its color control.
 */
package com.quavorix.docscanner.sdk.ui.activity

import android.view.View

class ResetColorClickListener(private val idCardEditorActivity: IdCardEditorActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        idCardEditorActivity.resetColorControl()
    }

}
