/*
 * Forwards a click on the attached view to the editor activity so it opens its color control
 * dialog.
 */
package com.quavorix.docscanner.sdk.ui.activity

import android.view.View

class ColorControlClickListener(private val idCardEditorActivity: IdCardEditorActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        idCardEditorActivity.showColorControlDialog()
    }

}
