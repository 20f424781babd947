/*
 * Declares two no-argument callbacks, onYes and onNo, for an implementer.
 */
package com.quavorix.docscanner.sdk.interfaces

interface IConfirmationDialogListener {
    fun onYes()

    fun onNo()
}
