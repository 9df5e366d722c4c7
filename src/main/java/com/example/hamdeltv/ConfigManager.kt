package com.example.hamdeltv

import android.content.Context

/**
 * Where the app finds its backend: the "base_url" preference in "app_config", in the form
 * "<site>/wp-json/wp/v2/". Without it the app uses DEFAULT_BASE_URL.
 */
class ConfigManager(context: Context) {
    private val prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)

    fun getBaseUrl(): String = prefs.getString("base_url", null) ?: DEFAULT_BASE_URL

    companion object {
        const val DEFAULT_BASE_URL = "https://example.com/wp-json/wp/v2/"
    }
}
