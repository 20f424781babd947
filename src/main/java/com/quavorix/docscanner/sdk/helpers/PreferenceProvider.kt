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
        @Volatile
        private var instance: PreferenceProvider? = null

        fun getInstance(context: Context): PreferenceProvider =
            instance ?: synchronized(this) {
                instance ?: PreferenceProvider(context).also { instance = it }
            }
    }
}
