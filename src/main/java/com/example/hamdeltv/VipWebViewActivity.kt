package com.example.hamdeltv

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows a page of the site (the VIP plans by default, or TARGET_PATH). It only displays the page;
 * the VIP status is read from the server elsewhere.
 */
class VipWebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip_webview)

        webView = findViewById(R.id.webViewVip)
        val progressWeb = findViewById<ProgressBar>(R.id.progressWeb)

        // For example, "<site>/wp-json/wp/v2/" becomes "<site>/playstore/plans/".
        val site = ConfigManager(this).getBaseUrl().replace("wp-json/wp/v2/", "")
        val url = site + (intent.getStringExtra("TARGET_PATH") ?: "playstore/plans/")

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressWeb.visibility = View.GONE
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        webView.loadUrl(url)
    }
}
