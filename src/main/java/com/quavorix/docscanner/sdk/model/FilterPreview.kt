/*
 * An immutable pair of a FilterType and a name, with data-class equality.
 */
package com.quavorix.docscanner.sdk.model

import com.quavorix.docscanner.sdk.enums.FilterType

data class FilterPreview(val filterType: FilterType, val name: String)
