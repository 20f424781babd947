package com.quavorix.docscanner.sdk.exception

/**
 * Thrown by every SDK entry that is used before MobScannerSDK.init.
 */
class SdkNotInitializedException(message: String) : RuntimeException(message)
