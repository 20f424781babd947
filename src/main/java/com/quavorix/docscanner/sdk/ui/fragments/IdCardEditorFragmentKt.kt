/*
 * Declares an empty class with no members or behaviour.
 */
package com.quavorix.docscanner.sdk.ui.fragments

class IdCardEditorFragmentKt {
}
