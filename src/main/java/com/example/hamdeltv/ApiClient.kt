package com.example.hamdeltv

import android.content.Context
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /** The signed-in user's token, kept in memory. */
    var userToken: String? = null

    private var service: ApiService? = null
    private var serviceBaseUrl: String? = null

    /** One service per base URL; a changed setting builds a new one. */
    @Synchronized
    fun getService(context: Context): ApiService {
        val baseUrl = ConfigManager(context).getBaseUrl()
        val current = service
        if (current != null && baseUrl == serviceBaseUrl) return current
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
            .also { service = it; serviceBaseUrl = baseUrl }
    }
}
