package com.quavorix.docscanner.sdk

import android.content.Intent
import android.util.TypedValue
import com.quavorix.docscanner.sdk.exception.SdkNotInitializedException
import com.quavorix.docscanner.sdk.interfaces.ISdkInitCallback
import com.quavorix.docscanner.sdk.ui.activity.ImageEditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val context get() = org.robolectric.RuntimeEnvironment.getApplication()

    @Test
    fun screenRefusedBeforeInitAndOpensAfterWithItsLayoutAndTheme() {
        assertFalse(MobScannerSDK.isInitialized())
        try {
            Robolectric.buildActivity(ImageEditActivity::class.java).setup()
            throw AssertionError("opened before init")
        } catch (e: SdkNotInitializedException) {
            assertTrue(e.message!!.contains("not initialized"))
        }
        var reported = false
        MobScannerSDK.init("key", "device", context, object : ISdkInitCallback {
            override fun onSdkInitialized() {
                reported = true
            }
        })
        assertTrue(reported && MobScannerSDK.isInitialized())
        val activity = Robolectric.buildActivity(ImageEditActivity::class.java, Intent()).setup().get()
        assertNotNull(activity.findViewById(R.id.fabDone))
        val accent = TypedValue()
        activity.theme.resolveAttribute(R.attr.colorAccent, accent, true)
        assertEquals(0xFFFF6F00.toInt(), accent.data)
    }
}
