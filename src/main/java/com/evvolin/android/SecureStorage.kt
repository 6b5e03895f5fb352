package com.evvolin.android

import android.content.Context
import java.io.IOException

/** The app's private key-value storage. */
class SecureStorage(context: Context) {
    private val preferences = context.getSharedPreferences("secure", Context.MODE_PRIVATE)

    fun read(key: String): String? = preferences.getString(key, null)

    // commit() reports a failed write, so callers see it as an error.
    fun write(key: String, value: String) {
        if (!preferences.edit().putString(key, value).commit()) throw IOException("Storage write failed")
    }

    fun clear(key: String) {
        preferences.edit().remove(key).commit()
    }
}
