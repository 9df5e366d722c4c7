/*
 * Collects a username, email and password, rejects the form if any field is blank after trimming,
 * and sends the rest to the server's registration call on an IO thread. While the request runs,
 * the progress bar shows and the submit button is disabled; the finally block restores both
 * whatever the outcome. A status of "success" closes the screen. Any other status shows the
 * server's message or a fallback. Any exception shows a connection-error toast.
 */
package com.example.hamdeltv

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RegisterActivity : AppCompatActivity() {

    private lateinit var etUsername: EditText
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnSubmit: Button
    private lateinit var progressRegister: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        etUsername = findViewById(R.id.reg_username)
        etEmail = findViewById(R.id.reg_email)
        etPassword = findViewById(R.id.reg_password)
        btnSubmit = findViewById(R.id.reg_btn_submit)
        progressRegister = findViewById(R.id.progressRegister)

        btnSubmit.setOnClickListener { submit() }
        // The login screen is still below this one in the back stack.
        findViewById<TextView>(R.id.btnBackToLogin).setOnClickListener { finish() }
    }

    private fun submit() {
        val username = etUsername.text.toString().trim()
        val email = etEmail.text.toString().trim()
        // The password is trimmed too, so leading or trailing spaces typed into it are never sent.
        val password = etPassword.text.toString().trim()
        if (username.isEmpty() || email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "لطفا همه فیلدها را پر کنید", Toast.LENGTH_SHORT).show()
            return
        }

        progressRegister.visibility = View.VISIBLE
        // Disabling the button keeps a second tap from sending a duplicate request while the first
        // is still in flight.
        btnSubmit.isEnabled = false

        lifecycleScope.launch {
            try {
                // The username doubles as the first name; the last name is left empty.
                val request = RegisterRequest(first_name = username, last_name = "", username = username, email = email, password = password)
                // Only the network call moves to Dispatchers.IO; the toasts and finish() run back
                // on the main thread inside lifecycleScope.
                val response = withContext(Dispatchers.IO) {
                    ApiClient.getService(this@RegisterActivity).registerUser(request)
                }
                // Success depends on this exact status string. A message from the server is shown
                // in preference to the local fallback text.
                if (response.status == "success") {
                    Toast.makeText(this@RegisterActivity, response.message ?: "ثبت‌نام انجام شد", Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    Toast.makeText(this@RegisterActivity, response.message ?: "خطا در ثبت‌نام", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@RegisterActivity, "خطای ارتباط با سرور", Toast.LENGTH_LONG).show()
            } finally {
                progressRegister.visibility = View.GONE
                btnSubmit.isEnabled = true
            }
        }
    }
}
