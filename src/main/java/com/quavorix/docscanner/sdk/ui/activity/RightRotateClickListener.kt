/*
 * Forwards a click on the attached view to the editor activity's rightRotate method.
 */
package com.quavorix.docscanner.sdk.ui.activity

import android.view.View

class RightRotateClickListener(private val editorActivity: IdCardEditorActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        editorActivity.rightRotate()
    }

}
