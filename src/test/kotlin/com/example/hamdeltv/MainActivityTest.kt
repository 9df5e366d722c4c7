package com.example.hamdeltv

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun setUp() { Backend.start() }

    @Test fun homeRowsShowTheirPosts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = activity.findViewById<RecyclerView>(R.id.rvHomeVertical)
        try { waitFor { texts(home).size > 8 } } finally { println("TEXTS " + texts(activity.window.decorView)); println("ADAPTER " + home.adapter?.itemCount + " " + home.width + "x" + home.height) }
        println(texts(activity.window.decorView))
    }
}
