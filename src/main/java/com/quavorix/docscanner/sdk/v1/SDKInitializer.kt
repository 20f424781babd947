package com.quavorix.docscanner.sdk.v1

import android.content.Context
import com.quavorix.docscanner.sdk.interfaces.ISdkInitCallback

/**
 * Holds the SDK's state behind MobScannerSDK: whether init was called and the theme of its
 * screens.
 */
class SDKInitializer {
    companion object {
        private var initialized = false
        private var themeResId = 0

        fun init(apiKey: String, deviceID: String, context: Context, initCallback: ISdkInitCallback) {
            initialized = true
            initCallback.onSdkInitialized()
        }

        fun isInitialized(): Boolean = initialized

        fun setTheme(themeResId: Int) {
            this.themeResId = themeResId
        }

        /**
         * 0 until a theme is set, which keeps each screen's own theme.
         */
        fun getTheme(): Int = themeResId
    }
}
