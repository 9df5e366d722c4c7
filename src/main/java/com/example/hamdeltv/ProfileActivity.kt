/*
 * Shows the logged-in user's profile: name and email come straight from SessionManager, while two
 * coroutines in lifecycleScope fetch the device count and the VIP status on the IO dispatcher and
 * then update views on the main thread. onCreate must run first, because it binds the lateinit
 * view fields that updateUi and fetchUserProfile write to. If the session is not logged in, it
 * finishes before binding and before either request starts. VIP results are saved through
 * SessionManager, so a failed request falls back to the last saved status. The buttons open device
 * management, open a support dialog with a QR image, or log out.
 */
package com.example.hamdeltv

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileActivity : AppCompatActivity() {

    /**
     * Bound in onCreate; updateUi and fetchUserProfile write to these, so neither may run before
     * onCreate has bound them.
     */
    private lateinit var txtStatus: TextView
    private lateinit var txtDeviceCount: TextView
    /**
     * The QR box that updateUi shows only when the user is not VIP; it takes focus and clicks as a
     * whole.
     */
    private lateinit var layoutNoSub: LinearLayout
    private lateinit var imgQr: ImageView

    private lateinit var btnManageDevices: View
    private lateinit var btnSupport: View
    private lateinit var btnLogout: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        val sessionManager = SessionManager(this)
        // Returning here leaves the lateinit fields unbound, which is harmless only because
        // neither fetch below is started.
        if (!sessionManager.isLoggedIn()) { finish(); return }

        val txtName = findViewById<TextView>(R.id.txtProfileName)
        val txtEmail = findViewById<TextView>(R.id.txtProfileEmail)
        txtStatus = findViewById(R.id.txtProfileStatus)
        txtDeviceCount = findViewById(R.id.txtDeviceCount)
        layoutNoSub = findViewById(R.id.lnrQrContainer)
        imgQr = findViewById(R.id.imgQrCode)

        btnManageDevices = findViewById(R.id.btnManageDevices)
        btnSupport = findViewById(R.id.btnSupport)
        btnLogout = findViewById(R.id.btnLogout)

        txtName.text = sessionManager.getUserName()
        txtEmail.text = sessionManager.getUserEmail()

        // افکت ذره‌بین برای دکمه‌ها
        val focusListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // Grows the focused view by 5% over 150 ms and raises its elevation; losing focus
                // reverses both. One listener serves all four views because it acts only on the
                // view passed in.
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                v.elevation = 10f
            } else {
                v.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
                v.elevation = 0f
            }
        }

        btnManageDevices.onFocusChangeListener = focusListener
        btnSupport.onFocusChangeListener = focusListener
        btnLogout.onFocusChangeListener = focusListener
        layoutNoSub.onFocusChangeListener = focusListener

        // اگر مشترک نیست، کل این باکس قابل کلیک است و به صفحه اشتراک ویژه هدایت می‌کند
        layoutNoSub.setOnClickListener { startVipWebActivity() }

        btnManageDevices.setOnClickListener {
            startActivity(Intent(this, DeviceManagementActivity::class.java))
        }

        btnSupport.setOnClickListener { showSupportDialog() }

        btnLogout.setOnClickListener {
            sessionManager.logout()
            // Clears the in-memory token as well, because checkVipStatus and fetchUserProfile read
            // ApiClient.userToken before the stored session token.
            ApiClient.userToken = null
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes every activity in the task, so Back cannot
            // return to this profile after logout.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }

        // فوکوس اولیه روی اولین باکس
        btnManageDevices.post { btnManageDevices.requestFocus() }

        // The two requests run concurrently; each reads the token itself and does nothing if there
        // is none.
        fetchUserProfile()
        checkVipStatus()
    }

    private fun startVipWebActivity() {
        val intent = Intent(this, VipWebViewActivity::class.java)
        startActivity(intent)
    }

    private fun showSupportDialog() {
        // Any failure while building the dialog is only logged, and no dialog appears.
        try {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

            val layout = LinearLayout(this)
            layout.orientation = LinearLayout.VERTICAL
            layout.gravity = Gravity.CENTER
            layout.setPadding(50, 50, 50, 50)
            layout.setBackgroundColor(Color.parseColor("#151A23"))

            val imgQrSupport = ImageView(this)
            // Sizes and margins here are raw pixels, not dp.
            val params = LinearLayout.LayoutParams(400, 400)
            params.bottomMargin = 40
            imgQrSupport.layoutParams = params
            imgQrSupport.scaleType = ImageView.ScaleType.FIT_CENTER
            imgQrSupport.setBackgroundColor(Color.WHITE)
            imgQrSupport.setPadding(15, 15, 15, 15)

            val txtHelp = TextView(this)
            txtHelp.text = "ارتباط با پشتیبانی در تلگرام"
            txtHelp.setTextColor(Color.WHITE)
            txtHelp.textSize = 18f
            txtHelp.gravity = Gravity.CENTER

            val txtId = TextView(this)
            txtId.text = "@sample_support"
            txtId.setTextColor(Color.parseColor("#FFC107"))
            txtId.textSize = 16f
            txtId.gravity = Gravity.CENTER
            txtId.setPadding(0, 15, 0, 0)

            layout.addView(imgQrSupport)
            layout.addView(txtHelp)
            layout.addView(txtId)

            dialog.setContentView(layout)
            // A transparent window background leaves only the layout's dark colour visible.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val telegramUrl = "https://t.me/sample_support"
            val qrApi = "https://api.qrserver.com/v1/create-qr-code/?size=400x400&data=$telegramUrl"
            // Glide loads the image asynchronously; the dialog shows at once and the QR image
            // appears once it has loaded.
            Glide.with(this).load(qrApi).into(imgQrSupport)

            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

private fun checkVipStatus() {
    // Prefers the in-memory token and falls back to the stored one; null means no request is made.
    val token = ApiClient.userToken ?: SessionManager(this).getToken()
    if (token == null) return

    lifecycleScope.launch {
        try {
            val data = withContext(Dispatchers.IO) {
                requestVipStatus(this@ProfileActivity, token)
            }

            // daysRemaining may arrive as Int, Double or String. For example, 12.7 becomes 12,
            // "abc" becomes 0, and any other type keeps 0.
            var days = 0
            val daysObj = data.daysRemaining
            if (daysObj is Int) {
                days = daysObj
            } else if (daysObj is Double) {
                days = daysObj.toInt()
            } else if (daysObj is String) {
                days = daysObj.toIntOrNull() ?: 0
            }

            val sessionManager = SessionManager(this@ProfileActivity)
            // Saved so that the catch branch can show the last known status when a later request
            // fails.
            sessionManager.saveVipStatus(data.isVip, days)

            updateUi(data.isVip, days)
        } catch (e: Exception) {
            // Any failure, whether from the network or from parsing, shows the cached VIP flag and
            // days instead.
            val sm = SessionManager(this@ProfileActivity)
            updateUi(sm.isVip(), sm.getVipDays())
        }
    }
}

    private fun updateUi(isVip: Boolean, days: Int) {
        // The coroutine may resume after the activity is closing; views are left untouched then.
        if (isFinishing || isDestroyed) return
        if (isVip) {
            txtStatus.text = "اشتراک ویژه: فعال ($days روز باقی‌مانده)"
            txtStatus.setTextColor(Color.parseColor("#00E676"))
            layoutNoSub.visibility = View.GONE
        } else {
            txtStatus.text = "وضعیت: بدون اشتراک فعال"
            txtStatus.setTextColor(Color.parseColor("#FF5252"))
            layoutNoSub.visibility = View.VISIBLE

            // دکمه اصلی اشتراک روی صفحه پروفایل، لینک مستقیم به WebView اپلیکیشن می‌دهد
            layoutNoSub.setOnClickListener { startVipWebActivity() }

            try {
                val configManager = ConfigManager(this)
                val baseUrl = configManager.getBaseUrl()
                // Removes the REST path from the configured base URL and appends playstore/plans/
                // to it. For example, a base ending in wp-json/wp/v2/ yields the site root plus
                // that path, which is then encoded into a QR image by an external QR-code service.
                val siteUrl = baseUrl.replace("wp-json/wp/v2/", "")
                val vipUrl = "${siteUrl}playstore/plans/"
                val qrUrl = "https://api.qrserver.com/v1/create-qr-code/?size=300x300&data=$vipUrl"
                Glide.with(this).load(qrUrl).into(imgQr)
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    private fun fetchUserProfile() {
        val token = ApiClient.userToken ?: SessionManager(this).getToken()
        if (token == null) return

        lifecycleScope.launch {
            try {
                val profile = withContext(Dispatchers.IO) {
                    requestUserProfile(this@ProfileActivity, token)
                }
                // A null count is shown as 0.
                val count = profile.activeDeviceCount ?: 0
                txtDeviceCount.text = "دستگاه‌های متصل: $count از 3"
            } catch (e: Exception) {
                // Any error replaces the device line with an error message.
                txtDeviceCount.text = "خطا در دریافت اطلاعات پروفایل"
            }
        }
    }
}
