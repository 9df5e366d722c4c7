package com.example.hamdeltv

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The stubs/ backend, one per sandbox, back to its data file before each test. */
object Backend {
    private val server: StubServer by lazy { StubServer.start() }

    /** Resets the backend and points the app at it, signed out. */
    fun start(): StubServer {
        server.reset()
        context().getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
            .putString("base_url", server.baseUrl).commit()
        ApiClient.userToken = null
        return server
    }
}

fun context(): Context = RuntimeEnvironment.getApplication()

/** Points the app at a closed port on this machine. */
fun offline() = ServerSocket(0).use { it.localPort }.let {
    context().getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
        .putString("base_url", "http://127.0.0.1:$it/wp-json/wp/v2/").commit()
}

/** Runs the main looper until cond holds (network runs on real threads). */
fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!cond() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue("condition not met in time", cond())
}

/** Every visible text under root, in layout order. */
fun texts(root: View): List<String> = when {
    root.visibility != View.VISIBLE -> emptyList()
    root is TextView -> listOf(root.text.toString())
    root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
    else -> emptyList()
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

/** Signs in through the login screen's password form, as a user does. */
fun signIn(user: String = "demo", pass: String = "demo1234") {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.click(R.id.btnTabPassword)
    login.type(R.id.etUsername, user)
    login.type(R.id.etPassword, pass)
    login.click(R.id.btnLogin)
    waitFor { SessionManager(login).isLoggedIn() }
}
