/*
 * Anchor choices for overlay text: the four corners or the center.
 */
package com.quavorix.docscanner.sdk.config

enum class OverlayTextPosition {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    CENTER,
}
