package com.quavorix.docscanner.sdk.helpers

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's settings, kept in its own SharedPreferences.
 */
class PreferenceProvider private constructor(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("mob_scanner_sdk", Context.MODE_PRIVATE)

    fun getStringPreference(key: String, defaultValue: String): String? =
        preferences.getString(key, defaultValue)

    fun setStringPreference(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    companion object {
        // The framework keeps one SharedPreferences per name, so each call can build its own
        // provider on the application context.
        fun getInstance(context: Context): PreferenceProvider = PreferenceProvider(context)
    }
}
