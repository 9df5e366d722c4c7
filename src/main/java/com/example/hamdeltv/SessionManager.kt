/*
 * Stores login and VIP details in the private user_session preferences and reads them back, using
 * fixed defaults when a key is absent.
 */
package com.example.hamdeltv

import android.content.Context
import android.content.SharedPreferences

class SessionManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("user_session", Context.MODE_PRIVATE)
    /**
     * One editor is shared by all writes; each method calls apply, which updates memory at once
     * and writes to disk in the background.
     */
    private val editor: SharedPreferences.Editor = prefs.edit()

    fun saveUserSession(token: String, name: String, email: String) {
        editor.putString("token", token)
        editor.putString("name", name)
        editor.putString("email", email)
        editor.apply()
    }

    fun saveVipStatus(isVip: Boolean, daysRemaining: Int) {
        editor.putBoolean("is_vip", isVip)
        editor.putInt("vip_days", daysRemaining)
        editor.apply()
    }

    fun isVip(): Boolean {
        return prefs.getBoolean("is_vip", false)
    }

    fun getVipDays(): Int {
        return prefs.getInt("vip_days", 0)
    }

    fun isLoggedIn(): Boolean {
        // A missing token and an empty token both count as logged out.
        return !prefs.getString("token", null).isNullOrEmpty()
    }

    fun getToken(): String? {
        return prefs.getString("token", null)
    }

    fun getUserName(): String {
        return prefs.getString("name", "کاربر") ?: "کاربر"
    }

    fun getUserEmail(): String {
        return prefs.getString("email", "") ?: ""
    }

    fun logout() {
        // Removes every key in user_session, the VIP status included.
        editor.clear()
        editor.apply()
    }
}
