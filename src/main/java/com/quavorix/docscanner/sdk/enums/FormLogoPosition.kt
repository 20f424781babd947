package com.quavorix.docscanner.sdk.enums

/**
 * Where CustomizedFormDetector.crop looks for a form's logo; LEFT_TOP is the default quarter.
 */
enum class FormLogoPosition {
    LEFT_TOP,
    TOP_CENTER,
    RIGHT_TOP,
}
