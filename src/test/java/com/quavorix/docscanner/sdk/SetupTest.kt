/*
 * Checks SDK setup: that an SDK screen refuses to open before init and opens after it, first with
 * the SDK's own accent colour and then with a host theme. It also checks that loadNdkLib tells a
 * native library from a file that holds none. The first test clears SDKInitializer's flag by
 * reflection, so it starts uninitialized whatever ran before it. resetTheme restores theme 0 after
 * each test, so a host theme does not reach later tests.
 */
package com.quavorix.docscanner.sdk

import android.content.Intent
import android.util.TypedValue
import com.quavorix.docscanner.sdk.exception.SdkNotInitializedException
import com.quavorix.docscanner.sdk.interfaces.ISdkInitCallback
import com.quavorix.docscanner.sdk.ui.activity.ImageEditActivity
import com.quavorix.docscanner.sdk.v1.SDKInitializer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SetupTest {

    /**
     * Resolves colorAccent through references; for a colour, the data field holds its ARGB value.
     */
    private fun accentOf(activity: ImageEditActivity): Int =
        TypedValue().also { activity.theme.resolveAttribute(R.attr.colorAccent, it, true) }.data

    @After
    fun resetTheme() {
        MobScannerSDK.setTheme(0)
    }

    @Test
    fun screenRefusedBeforeInitThenOpensWithItsLayoutThemeAndTheHostsTheme() {
        // Other test classes in this sandbox may have initialized the SDK already
        SDKInitializer::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        assertFalse(MobScannerSDK.isInitialized())
        try {
            // setup drives the activity through creation, where the refusal is expected to be
            // thrown.
            Robolectric.buildActivity(ImageEditActivity::class.java).setup()
            // The catch below does not catch AssertionError, so this line fails the test.
            throw AssertionError("an SDK screen opened before init")
        } catch (e: SdkNotInitializedException) {
            assertTrue(e.message!!.contains("not initialized"))
        }

        var reported = false
        MobScannerSDK.init("key", "device", RuntimeEnvironment.getApplication(), object : ISdkInitCallback {
            override fun onSdkInitialized() {
                reported = true
            }
        })
        // The flag is checked right after init returns, so the callback has to run synchronously.
        assertTrue(reported && MobScannerSDK.isInitialized())
        assertEquals(BuildConfig.Version, MobScannerSDK.getVersionInfo())

        val activity = Robolectric.buildActivity(ImageEditActivity::class.java, Intent()).setup().get()
        assertNotNull(activity.findViewById(R.id.fabDone))
        // 0xFFFF6F00 is the accent the activity shows when no host theme is set.
        assertEquals(0xFFFF6F00.toInt(), accentOf(activity))

        MobScannerSDK.setTheme(R.style.Theme_MaterialComponents_NoActionBar)
        assertEquals(R.style.Theme_MaterialComponents_NoActionBar, MobScannerSDK.getTheme())
        val themed = Robolectric.buildActivity(ImageEditActivity::class.java, Intent()).setup().get()
        val expected = TypedValue().also {
            RuntimeEnvironment.getApplication().resources.newTheme().apply {
                applyStyle(R.style.Theme_MaterialComponents_NoActionBar, true)
            }.resolveAttribute(R.attr.colorAccent, it, true)
        }.data
        assertEquals(expected, accentOf(themed))
        // Ensures the host accent differs from the default, so the check above proves the host
        // theme was applied.
        assertTrue(expected != 0xFFFF6F00.toInt())
    }

    @Test
    fun loadNdkLibLoadsANativeLibraryAndRefusesAFileThatHoldsNone() {
        // The JDK's own libjava.so, a real native library on a Linux JDK.
        assertTrue(MobScannerSDK.loadNdkLib(File(System.getProperty("java.home"), "lib/libjava.so").absolutePath))
        val notALibrary = File.createTempFile("not-a-library", ".so").apply { writeText("text") }
        // A file with the .so ending but text inside must give false rather than throw.
        assertFalse(MobScannerSDK.loadNdkLib(notALibrary.absolutePath))
    }
}
