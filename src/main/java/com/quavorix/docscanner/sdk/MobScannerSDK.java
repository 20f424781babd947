package com.quavorix.docscanner.sdk;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.quavorix.docscanner.sdk.interfaces.ISdkInitCallback;
import com.quavorix.docscanner.sdk.v1.SDKInitializer;

/**
 * Entry point for the Document Scanner SDK.
 * Thin public wrapper that delegates to {@link SDKInitializer}.
 */
public class MobScannerSDK {

    public static final String TAG = "MobScannerSDK";

    // ── Initialization ────────────────────────────────────────────────────────

    /**
     * Initialize the Document Scanner SDK through {@link SDKInitializer}.
     *
     * @param apiKey       The SDK API key.
     * @param deviceID     A device identifier.
     * @param context      The application context.
     * @param initCallback Callback that receives the initialization result.
     */
    public static void init(
            @NonNull String apiKey,
            @NonNull String deviceID,
            @NonNull Context context,
            @NonNull ISdkInitCallback initCallback) {
        // This class keeps no state of its own. Initialization, the initialized flag and the theme
        // all live in SDKInitializer, and these methods only forward to it.
        SDKInitializer.Companion.init(apiKey, deviceID, context, initCallback);
    }

    // ── Initialisation state ──────────────────────────────────────────────────

    /**
     * Returns whether the SDK has been initialized.
     */
    public static boolean isInitialized() {
        return SDKInitializer.Companion.isInitialized();
    }

    // ── Version ───────────────────────────────────────────────────────────────

    /** Returns the current SDK version string (e.g. "0.1.31"). */
    public static String getVersionInfo() {
        // Read from the generated BuildConfig constant, so this reports the version this library
        // was built as, not the host app's version.
        return BuildConfig.Version;
    }

    // ── Theme configuration ───────────────────────────────────────────────────

    /**
     * Sets the SDK-wide theme.
     */
    public static void setTheme(@StyleRes int theme) {
        // @StyleRes only marks the int as a style resource ID for lint; no check is made here.
        SDKInitializer.Companion.setTheme(theme);
    }

    /**
     * Returns the {@link StyleRes} previously set via {@link #setTheme(int)}.
     */
    public static int getTheme() {
        return SDKInitializer.Companion.getTheme();
    }

    // ── Native library loading ────────────────────────────────────────────────

    /**
     * Loads a native (.so) library from the given absolute path.
     *
     * @param path Absolute path to the .so file.
     * @return true if the library was loaded successfully, false otherwise.
     */
    public static boolean loadNdkLib(String path) {
        Log.d(TAG, "Trying to load library " + path);
        try {
            // System.load needs an absolute path. A file that is missing or cannot be linked
            // raises UnsatisfiedLinkError, which becomes a false return. A null path throws
            // NullPointerException to the caller instead.
            System.load(path);
            Log.d(TAG, "OpenCV libs init was ok!");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.d(TAG, "Cannot load library \"" + path + "\"");
            Log.e("Exception", e.getMessage());
            return false;
        }
    }
}
