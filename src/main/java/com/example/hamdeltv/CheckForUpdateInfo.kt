/*
 * Queries the mobile update info; any exception yields null instead.
 */
package com.example.hamdeltv

suspend fun checkForUpdateInfo(activity: MainActivity): AppVersionResponse? {
    return try { ApiClient.getService(activity).checkUpdate("mobile") } catch (_: Exception) { null }
}
