package com.quavorix.docscanner.sdk.interfaces

/**
 * Receives the result of MobScannerSDK.init.
 */
interface ISdkInitCallback {
    fun onSdkInitialized()
}
