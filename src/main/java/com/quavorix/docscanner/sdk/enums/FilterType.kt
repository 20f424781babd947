/*
 * Image filter options with display labels; the labels do not follow the constant names, so BW5
 * displays as B&W4.
 */
package com.quavorix.docscanner.sdk.enums

enum class FilterType(val displayName: String) {
    NONE("None"),
    AUTO("Auto"),
    BW("B&W"),
    BW1("B&W1"),
    BW2("B&W2"),
    BW3("B&W3"),
    BW4("Not in use"),
    BW5("B&W4"),
    BW6("B&W5"),
    BW7("B&W6"),
    BW8("B&W7"),
    CLEAR("Magic"),
    GREY_SCALE("Grey Scale"),
    EXPOSURE("Exposure"),
}
