// The start: does the host's part under Robolectric. It launches the app's launcher activity as the
// launcher would, draws its window with native graphics and writes it to target/first-screen.png.
package galvatix.tansug.mosaiccamera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Resolves the activity the manifest marks for the launcher; the !! stops the run if the
        // app declares none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() creates, starts, resumes and shows the activity, so the decor view is attached
        // and laid out before its size is read below.
        val window = Robolectric.buildActivity(activity, launch).setup().get().window.decorView
        // The size comes from that layout; a zero width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val file = File("target/first-screen.png")
        // PNG is lossless, so the quality of 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The first screen is drawn in ${file.absolutePath}")
    }
}
