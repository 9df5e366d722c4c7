/*
 * Sets no layout, so nothing is shown before the screen is removed right after creation.
 */
package com.example.hamdeltv

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class PlayerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // این اکتیویتی بلافاصله بسته می‌شود
        finish()
    }
}
