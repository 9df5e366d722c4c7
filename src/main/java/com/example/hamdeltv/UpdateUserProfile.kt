/*
 * Fetches the profile using a bearer token; exceptions are not caught.
 */
package com.example.hamdeltv

suspend fun updateUserProfile(activity: MainActivity, token: String): UserProfile {
    return ApiClient.getService(activity).getUserProfile("Bearer $token")
}
