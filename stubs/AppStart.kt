// The start command's launcher, not a test: it starts the stubs/ backend on a port given with
// -Dstub.port (default: any free port), then the app the way its host starts it (MainActivity under
// Robolectric) pointed at that backend through ConfigManager's setting, prints what the home screen
// shows and writes a PNG of it to target/home.png. Run it with: mvn -B test -Dtest=AppStart
package stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.hamdeltv.MainActivity
import com.example.hamdeltv.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val server = StubServer.start(Integer.getInteger("stub.port", 0))
        println("Backend stand-in: ${server.baseUrl}")
        RuntimeEnvironment.getApplication().getSharedPreferences("app_config", Context.MODE_PRIVATE)
            .edit().putString("base_url", server.baseUrl).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The rows fetch their posts on real threads: run the main looper until the screen is still.
        var shown = ""
        var stillSince = System.currentTimeMillis()
        val deadline = stillSince + 20_000
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - stillSince < 1_500) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
            val now = visibleTexts(activity.window.decorView).joinToString()
            if (now != shown) { shown = now; stillSince = System.currentTimeMillis() }
        }

        println("Header: " + activity.findViewById<TextView>(R.id.txtSubStatus).text)
        val rows = activity.findViewById<RecyclerView>(R.id.rvHomeVertical)
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i)
            val title = row.findViewById<TextView>(R.id.txtRowTitle).text
            println("Row: $title | " + visibleTexts(row.findViewById(R.id.rvRowList)).joinToString(" | "))
        }

        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/home.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${png.absolutePath}")
        server.stop()
    }

    private fun visibleTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
