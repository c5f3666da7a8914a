// Stand-in for the camera device: its frames are read from the picture that the system property
// camera.frames names, or from each picture of the folder that it names, in turn and over again,
// one every 100 ms on the main looper. Without the property there is no camera.
package org.opencv.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import java.io.File
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

class JavaCameraView(context: Context, attrs: AttributeSet?) : CameraBridgeViewBase(context, attrs) {
    private val handler = Handler(Looper.getMainLooper())
    private var files: List<File> = emptyList()
    private var next = 0

    private val tick = object : Runnable {
        override fun run() {
            val rgba = readFrame(files[next++ % files.size])
            deliverFrame(object : CvCameraViewFrame {
                override fun rgba() = rgba
            })
            handler.postDelayed(this, 100)
        }
    }

    private fun readFrame(file: File) =
        Mat().also { Imgproc.cvtColor(Imgcodecs.imread(file.path), it, Imgproc.COLOR_BGR2RGBA) }

    override fun connectCamera(): Size? {
        val path = System.getProperty("camera.frames") ?: return null
        files = File(path).listFiles()?.sorted() ?: listOf(File(path))
        handler.post(tick)
        // The size is the first picture's, whereas OpenCV's view picks a preview size that fits
        // the view.
        return readFrame(files[0]).size()
    }

    override fun disconnectCamera() {
        handler.removeCallbacks(tick)
    }
}
