/*
 * Runs the login screen, which has two tabs: a mobile number with an SMS one-time code, and a
 * username with a password. onCreate binds every view first and then wires the tabs, the two login
 * flows and the extra buttons. Both flows send the server a device id and a readable device name.
 * The device id is a random UUID kept in shared preferences. Each network call runs in
 * lifecycleScope on the IO dispatcher and switches to Main for UI work. A successful response goes
 * to handleLoginResponse. A 403 whose error body contains "device_limit" opens
 * DeviceManagementActivity with the credentials that were used.
 */
package com.example.hamdeltv

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class LoginActivity : AppCompatActivity() {

    // متغیرهای تب
    private lateinit var btnTabMobile: TextView
    private lateinit var btnTabPassword: TextView
    private lateinit var layoutMobile: LinearLayout
    private lateinit var layoutPassword: LinearLayout
    /**
     * Set only by switchTab. It starts as true, which matches setupTabs opening the mobile tab.
     */
    private var isMobileMode = true

    // UI Elements
    private lateinit var etMobile: EditText
    private lateinit var etOtpCode: EditText
    private lateinit var btnSendOtp: Button
    private lateinit var btnVerifyOtp: Button

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button

    private lateinit var btnForgotPassword: TextView
    private lateinit var btnRegister: TextView

    private lateinit var progressLogin: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // initViews must run before the setup calls, because they all read lateinit view fields;
        // reading one unassigned throws UninitializedPropertyAccessException.
        initViews()
        setupTabs()
        setupMobileFlow()
        setupPasswordFlow()
        setupOtherButtons()
    }

    private fun initViews() {
        // تب‌ها
        btnTabMobile = findViewById(R.id.btnTabMobile)
        btnTabPassword = findViewById(R.id.btnTabPassword)
        layoutMobile = findViewById(R.id.layoutMobileForm)
        layoutPassword = findViewById(R.id.layoutPasswordForm)
        progressLogin = findViewById(R.id.progressLogin)

        // موبایل
        etMobile = findViewById(R.id.login_mobile)
        etOtpCode = findViewById(R.id.login_otp_code)
        btnSendOtp = findViewById(R.id.btnSendOtp)
        btnVerifyOtp = findViewById(R.id.btnVerifyOtp)

        // رمز عبور
        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)

        // سایر
        btnForgotPassword = findViewById(R.id.btnForgotPassword)
        btnRegister = findViewById(R.id.btnRegister)

        // رویداد Enter
        etUsername.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) { etPassword.requestFocus(); true } else false
        }
        // On the keyboard's Done action the password field triggers btnLogin.performClick, so
        // submitting from the keyboard goes through the same empty-field check as a tap. Returning
        // true consumes the action, and false leaves other actions to default handling.
        etPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { btnLogin.performClick(); true } else false
        }
    }

    private fun setupTabs() {
        // Called once at creation so that visibility, opacity and focus are set before any tab is
        // tapped.
        switchTab(true)
        btnTabMobile.setOnClickListener { switchTab(true) }
        btnTabPassword.setOnClickListener { switchTab(false) }
    }

    /**
     * Hides the inactive form with GONE so it takes no layout space. The active tab is drawn at
     * full opacity and the other at half. Focus moves to the first field of the shown form.
     */
    private fun switchTab(toMobile: Boolean) {
        isMobileMode = toMobile
        if (toMobile) {
            layoutMobile.visibility = View.VISIBLE
            layoutPassword.visibility = View.GONE
            btnTabMobile.alpha = 1.0f
            btnTabPassword.alpha = 0.5f
            etMobile.requestFocus()
        } else {
            layoutMobile.visibility = View.GONE
            layoutPassword.visibility = View.VISIBLE
            btnTabMobile.alpha = 0.5f
            btnTabPassword.alpha = 1.0f
            etUsername.requestFocus()
        }
    }

    /**
     * Replaces each Persian digit with its ASCII counterpart, one pass per digit, and leaves every
     * other character as it is. For example, "۰۹۱۲" becomes "0912". This lets the length and
     * prefix checks, and the server, see ASCII digits.
     */
    private fun toEnglishDigits(text: String): String {
        var result = text
        val persian = arrayOf("۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹")
        val english = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
        for (i in persian.indices) result = result.replace(persian[i], english[i])
        return result
    }

    /**
     * On the first call no "device_uuid" is stored, so a random UUID is created and saved with
     * apply, which writes asynchronously. Later calls return that same value for as long as the
     * preferences exist.
     */
    private fun getUniqueDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        var uniqueID = prefs.getString("device_uuid", null)
        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString()
            prefs.edit().putString("device_uuid", uniqueID).apply()
        }
        return uniqueID
    }

    private fun setupMobileFlow() {
        btnSendOtp.setOnClickListener {
            val mobile = toEnglishDigits(etMobile.text.toString().trim())
            // بررسی ۱۱ رقمی بودن و شروع با ۰۹
            if (mobile.length != 11 || !mobile.startsWith("09")) {
                Toast.makeText(this, "شماره موبایل باید ۱۱ رقم و با 09 شروع شود", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            sendOtpCode(mobile)
        }

        btnVerifyOtp.setOnClickListener {
            val mobile = toEnglishDigits(etMobile.text.toString().trim())
            val code = toEnglishDigits(etOtpCode.text.toString().trim())
            // Only the code's length is checked here. The mobile number is read again from the
            // field without revalidation, so a number edited after the code was sent is the one
            // that gets verified.
            if (code.length < 5) {
                Toast.makeText(this, "کد تایید معتبر نیست", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            verifyOtpCode(mobile, code)
        }
    }

    /**
     * Disables the send button while the request runs so that repeated taps do not send duplicate
     * SMS requests. When status is "success", it reveals the code field and verify button and
     * relabels the button for resending. Otherwise it shows the server's message, or a fallback
     * message when that is null.
     */
    private fun sendOtpCode(mobile: String) {
        progressLogin.visibility = View.VISIBLE
        btnSendOtp.isEnabled = false

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = ApiClient.getService(this@LoginActivity).sendOtp(SendOtpRequest(mobile))
                withContext(Dispatchers.Main) {
                    progressLogin.visibility = View.GONE
                    if (response.status == "success") {
                        Toast.makeText(this@LoginActivity, "کد پیامک شد", Toast.LENGTH_SHORT).show()
                        etOtpCode.visibility = View.VISIBLE
                        btnVerifyOtp.visibility = View.VISIBLE
                        btnSendOtp.text = "ارسال مجدد کد"
                        etOtpCode.requestFocus()
                    } else {
                        Toast.makeText(this@LoginActivity, response.message ?: "خطا در ارسال پیامک", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: HttpException) { // مدیریت خطای ۴۰۵
                withContext(Dispatchers.Main) {
                    progressLogin.visibility = View.GONE
                    if (e.code() == 405) {
                        Toast.makeText(this@LoginActivity, "خطای ۴۰۵: آدرس API در فایل ApiClient اشتباه است", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this@LoginActivity, "خطای سرور: ${e.code()}", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressLogin.visibility = View.GONE
                    Toast.makeText(this@LoginActivity, "خطای ارتباط با سرور", Toast.LENGTH_LONG).show()
                }
            } finally {
                // دکمه ارسال در هر حالت دوباره فعال می‌شود
                withContext(Dispatchers.Main) {
                    btnSendOtp.isEnabled = true
                }
            }
        }
    }

    private fun verifyOtpCode(mobile: String, code: String) {
        progressLogin.visibility = View.VISIBLE
        btnVerifyOtp.isEnabled = false
        // The device name capitalises only the manufacturer's first letter. For example,
        // MANUFACTURER "samsung" with MODEL "SM-A515F" gives "Samsung SM-A515F".
        val deviceId = getUniqueDeviceId(this)
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val fullDeviceName = "$manufacturer ${Build.MODEL}"

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val request = VerifyOtpRequest(mobile, code, deviceId, fullDeviceName)
                val response = ApiClient.getService(this@LoginActivity).verifyOtp(request)
                withContext(Dispatchers.Main) {
                    progressLogin.visibility = View.GONE
                    btnVerifyOtp.isEnabled = true
                    // The mobile number is passed as the user identifier, in the place where the
                    // password flow passes the username.
                    handleLoginResponse(response, this@LoginActivity, mobile)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressLogin.visibility = View.GONE
                    btnVerifyOtp.isEnabled = true
                    // The device-limit case is recognised only for an HttpException with code 403
                    // whose error body contains "device_limit". If reading the body throws, the
                    // failure is treated as an ordinary error. Every other failure, including
                    // network errors, shows the wrong-or-expired-code message.
                    val isDeviceError = if (e is HttpException) {
                        try {
                            val errorBody = e.response()?.errorBody()?.string() ?: ""
                            e.code() == 403 && errorBody.contains("device_limit")
                        } catch (ex: Exception) {
                            false
                        }
                    } else false
                    if (isDeviceError) {
                        val intent = Intent(this@LoginActivity, DeviceManagementActivity::class.java)
                        intent.putExtra("USER", mobile)
                        // This flow has no password, so PASS carries the literal "otp_login" and
                        // USER carries the mobile number.
                        intent.putExtra("PASS", "otp_login")
                        startActivity(intent)
                    } else {
                        Toast.makeText(this@LoginActivity, "کد وارد شده اشتباه یا منقضی است", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun setupPasswordFlow() {
        btnLogin.setOnClickListener {
            val user = etUsername.text.toString().trim()
            // The password is trimmed as well, so leading and trailing spaces are removed before
            // it is checked and sent.
            val pass = etPassword.text.toString().trim()
            if (user.isNotEmpty() && pass.isNotEmpty()) {
                progressLogin.visibility = View.VISIBLE
                btnLogin.isEnabled = false
                val deviceId = getUniqueDeviceId(this)
                val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
                val fullDeviceName = "$manufacturer ${Build.MODEL}"

                // Tied to the activity, so the request is cancelled when it is destroyed.
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        val response = ApiClient.getService(this@LoginActivity).loginUser(LoginRequest(user, pass, deviceId, fullDeviceName))
                        withContext(Dispatchers.Main) { handleLoginResponse(response, this@LoginActivity, user) }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            // Failures other than the device limit are classified by the exception
                            // message. Retrofit's HttpException message contains the status code,
                            // so a 401, or a 403 without "device_limit", shows the
                            // wrong-credentials message. A timeout or other non-HTTP failure shows
                            // the connection message.
                            val errorMsg = e.message ?: ""
                            var isDeviceError = false
                            if (e is HttpException) {
                                try {
                                    val errorBody = e.response()?.errorBody()?.string() ?: ""
                                    isDeviceError = e.code() == 403 && errorBody.contains("device_limit")
                                } catch (ex: Exception) {
                                }
                            }
                            if (isDeviceError) {
                                val intent = Intent(this@LoginActivity, DeviceManagementActivity::class.java)
                                intent.putExtra("USER", user)
                                // Forwards the username and password exactly as typed (after
                                // trimming) to the device management screen.
                                intent.putExtra("PASS", pass)
                                this@LoginActivity.startActivity(intent)
                            } else if (errorMsg.contains("401") || errorMsg.contains("403")) {
                                Toast.makeText(this@LoginActivity, "نام کاربری یا رمز عبور اشتباه است", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(this@LoginActivity, "خطا در اتصال", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } finally {
                        // Unlike sendOtpCode, neither branch above hides the progress bar. It is
                        // hidden here, and the button re-enabled, after both success and failure.
                        withContext(Dispatchers.Main) {
                            progressLogin.visibility = View.GONE
                            btnLogin.isEnabled = true
                        }
                    }
                }
            } else {
                Toast.makeText(this, "لطفا نام کاربری و رمز را وارد کنید", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupOtherButtons() {
        btnRegister.setOnClickListener { startActivity(Intent(this, RegisterActivity::class.java)) }
        // Opens VipWebViewActivity at the reset-password path. If startActivity throws, for
        // example when the activity cannot be resolved, a toast is shown instead of the app
        // crashing.
        btnForgotPassword.setOnClickListener {
            try {
                val intent = Intent(this, VipWebViewActivity::class.java)
                intent.putExtra("TARGET_PATH", "playstore/reset-pass/")
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "خطا در باز کردن صفحه بازیابی", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
