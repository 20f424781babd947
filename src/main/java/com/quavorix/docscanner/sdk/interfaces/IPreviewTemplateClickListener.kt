/*
 * Receives a chosen FilterType with its list index; IdCardEditorActivity implements it.
 */
package com.quavorix.docscanner.sdk.interfaces

import com.quavorix.docscanner.sdk.enums.FilterType

interface IPreviewTemplateClickListener {
    fun onPreviewTemplateClicked(filterType: FilterType, selectedIndex: Int)
}
