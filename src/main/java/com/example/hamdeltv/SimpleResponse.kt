/*
 * Gson target for a status and message reply; each field is null when the JSON omits it.
 */
package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class SimpleResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("message") val message: String?
)
