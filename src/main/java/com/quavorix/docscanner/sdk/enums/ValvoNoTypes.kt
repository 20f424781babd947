/*
 * Scan modes, each carrying a string type value such as "ID Card".
 */
package com.quavorix.docscanner.sdk.enums

enum class ValvoNoTypes(val type: String) {
    Document("Document"),
    ID_CARD("ID Card"),
    Document_SINGLE("DocumentSingle"),
}
