/*
 * Drives the account screens under Robolectric against a server started fresh before each test. It
 * covers code and password login, the three-device limit with device removal, registration, the
 * signed-in device list, the plans and password-reset pages, the profile, and input refusals.
 * Helpers open each activity through its full lifecycle and seed the stored device id before every
 * login screen. They also wait for asynchronous results, such as started activities, toasts and
 * row counts, instead of asserting at once.
 */
package com.example.hamdeltv

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var server: StubServer

    @Before fun setUp() { server = Backend.start() }

    /**
     * setup() runs create, start and resume and makes the activity visible before the instance is
     * returned.
     */
    private fun <T : Activity> open(c: Class<T>, i: Intent? = null): T = Robolectric.buildActivity(c, i).setup().get()

    private fun loginScreen(device: String = "d0"): LoginActivity {
        // Writes the device id into the app_prefs preferences with commit(), so it is stored
        // before the login screen is created. Tests pass d1 to d4 to appear as different devices.
        context().getSharedPreferences("app_prefs", 0).edit().putString("device_uuid", device).commit()
        // Drains every activity the login screen started on opening, so later nextStartedActivity
        // checks see only what the test's own taps start.
        return open(LoginActivity::class.java).also { while (shadowOf(it).nextStartedActivity != null) {} }
    }

    private fun passwordLogin(device: String, pass: String = "demo1234") = loginScreen(device).apply {
        click(R.id.btnTabPassword); type(R.id.etUsername, "demo"); type(R.id.etPassword, pass); click(R.id.btnLogin)
    }

    private fun startedFrom(a: Activity): Intent {
        // peek leaves the intent queued while waiting, and the next line then takes it.
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }

    /**
     * A successful login finishes the login screen, starts MainActivity and leaves a stored
     * session carrying the account's display name.
     */
    private fun assertSignedInFrom(a: Activity) {
        waitFor { a.isFinishing }
        assertEquals(MainActivity::class.java.name, startedFrom(a).component?.className)
        assertEquals("کاربر نمونه", SessionManager(a).getUserName())
        assertTrue(SessionManager(a).isLoggedIn())
    }

    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun devices(a: Activity, n: Int): RecyclerView =
        a.findViewById<RecyclerView>(R.id.rvDevices).also { waitFor { it.childCount == n } }

    @Test fun loginWithCodeAndWithPassword() {
        val otp = loginScreen()
        otp.type(R.id.login_mobile, "09120000000")
        otp.click(R.id.btnSendOtp)
        waitFor { server.otpFor("09120000000") != null }
        otp.type(R.id.login_otp_code, server.otpFor("09120000000")!!)
        otp.click(R.id.btnVerifyOtp)
        assertSignedInFrom(otp)

        SessionManager(otp).logout()
        assertSignedInFrom(passwordLogin("d0"))
    }

    @Test fun fourthDeviceManagesDevicesThenLogsIn() {
        // Three logins on d1, d2 and d3 fill the account's device slots, each waiting until its
        // login screen finishes. The fourth device is then sent to device management with the
        // typed credentials as extras.
        for (d in 1..3) passwordLogin("d$d").also { waitFor { it.isFinishing } }
        val refused = passwordLogin("d4")
        val intent = startedFrom(refused)
        assertEquals(DeviceManagementActivity::class.java.name, intent.component?.className)
        assertEquals("demo", intent.getStringExtra("USER"))
        assertEquals("demo1234", intent.getStringExtra("PASS"))

        val manager = open(DeviceManagementActivity::class.java, intent)
        // Deleting the first of the three listed devices finishes the manager, and the same fourth
        // device can then log in.
        devices(manager, 3).getChildAt(0).findViewById<View>(R.id.btnDeleteDevice).performClick()
        waitFor { manager.isFinishing }
        toast("دستگاه حذف شد")
        assertSignedInFrom(passwordLogin("d4"))
    }

    @Test fun registerThenLoginAndRefusals() {
        val login = loginScreen()
        login.click(R.id.btnRegister)
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, intent.component?.className)

        // Each call opens a fresh register screen from the intent the login screen started. It
        // fills all three fields, builds the email from the user name, and submits.
        fun register(user: String) = open(RegisterActivity::class.java, intent).apply {
            type(R.id.reg_username, user); type(R.id.reg_email, "$user@example.org"); type(R.id.reg_password, "pw12345")
            click(R.id.reg_btn_submit)
        }
        // Submitting with every field empty is refused before any request, with the empty-field
        // toast from submit().
        val empty = open(RegisterActivity::class.java, intent)
        empty.click(R.id.reg_btn_submit)
        toast("لطفا همه فیلدها را پر کنید")
        register("neo").also { waitFor { it.isFinishing } }
        toast("ثبت‌نام با موفقیت انجام شد.")
        // Registering the same user name a second time shows the message the server returns for
        // that attempt.
        register("neo")
        toast("این نام کاربری قبلاً ثبت شده است.")
        signIn("neo", "pw12345")
    }

    @Test fun signedInDeviceListMarksThisDevice() {
        signIn()
        val row = devices(open(DeviceManagementActivity::class.java), 1).getChildAt(0)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.badgeCurrentDevice).visibility)
    }

    @Test fun vipPageAndPasswordReset() {
        val plans = open(VipWebViewActivity::class.java)
        // With no TARGET_PATH extra, the page loaded is the plans path under the site address.
        assertEquals(server.siteUrl + "playstore/plans/", shadowOf(plans.findViewById<WebView>(R.id.webViewVip)).lastLoadedUrl)

        val login = loginScreen()
        login.click(R.id.btnForgotPassword)
        val intent = shadowOf(login).nextStartedActivity
        assertEquals("playstore/reset-pass/", intent.getStringExtra("TARGET_PATH"))
        val reset = open(VipWebViewActivity::class.java, intent)
        assertEquals(server.siteUrl + "playstore/reset-pass/", shadowOf(reset.findViewById<WebView>(R.id.webViewVip)).lastLoadedUrl)
    }

    @Test fun profileShowsAccount() {
        signIn()
        val p = open(ProfileActivity::class.java)
        // The device count and status are filled in only after the profile screen's requests
        // return, hence the waits.
        waitFor { text(p, R.id.txtDeviceCount) == "دستگاه‌های متصل: 1 از 3" }
        waitFor { text(p, R.id.txtProfileStatus) == "وضعیت: بدون اشتراک فعال" }
        assertEquals("کاربر نمونه", text(p, R.id.txtProfileName))
        assertEquals("demo@example.com", text(p, R.id.txtProfileEmail))
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.lnrQrContainer).visibility)
    }

    @Test fun codeLoginChecksInput() {
        val a = loginScreen()
        // Ten digits are refused, and no code reaches the server for that number.
        a.type(R.id.login_mobile, "0912000000")
        a.click(R.id.btnSendOtp)
        toast("شماره موبایل باید ۱۱ رقم و با 09 شروع شود")
        assertTrue(server.otpFor("0912000000") == null)
        // The same number written in Persian digits is accepted, and the server records it under
        // ASCII digits.
        a.type(R.id.login_mobile, "۰۹۱۲۰۰۰۰۰۰۰")
        a.click(R.id.btnSendOtp)
        toast("کد پیامک شد")
        assertTrue(server.otpFor("09120000000") != null)
        // A four-digit code and a wrong five-digit code give different messages, and neither signs
        // in.
        a.type(R.id.login_otp_code, "1234")
        a.click(R.id.btnVerifyOtp)
        toast("کد تایید معتبر نیست")
        a.type(R.id.login_otp_code, "00000")
        a.click(R.id.btnVerifyOtp)
        toast("کد وارد شده اشتباه یا منقضی است")
        assertTrue(!SessionManager(a).isLoggedIn())
    }

    @Test fun wrongPasswordAndLoggedOutProfile() {
        passwordLogin("d1", "wrong")
        toast("نام کاربری یا رمز عبور اشتباه است")
        // With no one signed in, the profile screen finishes at once.
        assertTrue(open(ProfileActivity::class.java).isFinishing)
    }
}
