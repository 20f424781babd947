/*
 * Forwards a click on the attached view to the editor activity's showFilter method.
 */
package com.quavorix.docscanner.sdk.ui.activity

import android.view.View

class ShowFilterClickListener(private val activity: IdCardEditorActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.showFilter()
    }

}
