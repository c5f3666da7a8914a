/*
 * Drives CameraActivity under Robolectric, with the camera stub fed the astronaut picture through
 * the camera.frames property, which the before and after hooks set and clear. Each test builds the
 * activity through start and then advances the shadowed main looper, so the stub's 100 ms frames
 * and any posted work run. Results are read from shared Robolectric state: ShadowToast counts, the
 * statements the shadow content resolver records, and the face boxes that faceBox parses from the
 * activity's log. The mode test skips the camera and calls onCameraFrame directly, comparing the
 * pixels before and after.
 */
package galvatix.tansug.mosaiccamera

import android.Manifest.permission.CAMERA
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore.Images.Media
import android.view.MotionEvent
import android.view.View
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraActivityTest {
    private val picture = "../shared/data/astronaut.png"
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * This must run before start(), because the camera stub reads the property when it connects;
     * noCamera clears it so that no later test inherits a camera.
     */
    @Before fun cameraShowsThePicture() {
        System.setProperty("camera.frames", picture)
    }

    @After fun noCamera() {
        System.clearProperty("camera.frames")
    }

    private fun start(mode: String, granted: Boolean = true, roughness: Float = 5f): ActivityController<CameraActivity> {
        if (granted) shadowOf(app).grantPermissions(CAMERA)
        val intent = Intent(app, CameraActivity::class.java)
            .putExtra(Constants.EXTRA_NAME_MODE, mode).putExtra(Constants.EXTRA_NAME_ROUGHNESS, roughness)
        return Robolectric.buildActivity(CameraActivity::class.java, intent).setup()
    }

    private fun CameraActivity.touch() {
        // Sends a single ACTION_DOWN at (0, 0); the tests expect the next frame the camera
        // delivers to be saved and announced by a toast.
        findViewById<View>(R.id.imageView)!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
    }

    /** The last face box that the activity logged, scaled back to the frame as it scales it. */
    private fun faceBox(): Rect {
        // last throws NoSuchElementException when no detection was logged, so at least one frame
        // must have been processed.
        val log = ShadowLog.getLogsForTag("OCVSample::Activity").last { it.msg.startsWith("Detected face") }.msg
        // Takes the first four numbers and doubles them; a logged 30.4, 41, 60.2, 75.5 gives
        // Rect(61, 82, 120, 151).
        val (x, y, w, h) = Regex("[-\\d.]+").findAll(log).map { (it.value.toFloat() * 2).roundToInt() }.toList()
        return Rect(x, y, w, h)
    }

    @Test fun readsTheModelAsksForTheCameraAndRunsItWhileResumed() {
        val model = app.resources.openRawResource(R.raw.face_detection_yunet_2023mar)
        assertEquals(232589, model.available())
        assertEquals(232589, model.read(ByteArray(model.available())))

        val controller = start("1", granted = false)
        val activity = controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), request.requestedPermissions)
        activity.touch()
        // 300 ms is three ticks of the stub camera; without the permission no frame arrives, so no
        // toast is shown.
        looper.idleFor(Duration.ofMillis(300))
        assertEquals(0, ShadowToast.shownToastCount())

        shadowOf(app).grantPermissions(CAMERA)
        // After the grant, the earlier touch is expected to be still pending, so the first frame
        // is saved and one toast appears.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(faceBox().width > 50)

        // Pausing is expected to stop the frames, so this touch gives no toast until resume
        // restarts them and the second toast appears.
        controller.pause()
        activity.touch()
        looper.idleFor(Duration.ofMillis(300))
        assertEquals(1, ShadowToast.shownToastCount())
        controller.resume()
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test fun eachModeCoversTheFaceAndLeavesTheRest() {
        // roughness 1 shrinks the thin eye band to less than one row
        for ((mode, roughness) in listOf("1" to 5, "2" to 5, "3" to 5, "4" to 5, "5" to 5, "3" to 1)) {
            val activity = start(mode, roughness = roughness.toFloat()).get()
            val frame = Mat()
            Imgproc.cvtColor(Imgcodecs.imread(picture), frame, Imgproc.COLOR_BGR2RGBA)
            // Copied before the call because the returned Mat may be frame itself, changed in
            // place.
            val before = ByteArray(frame.rows() * frame.cols() * 4).also { frame.get(0, 0, it) }
            val covered = activity.onCameraFrame(object : CvCameraViewFrame {
                override fun rgba() = frame
            })
            val after = ByteArray(before.size).also { covered.get(0, 0, it) }
            // Reads R, G and B of a pixel and skips alpha; with 100 columns, pixel (3, 2) starts
            // at byte (2 * 100 + 3) * 4 = 812.
            val rgb = { bytes: ByteArray, x: Int, y: Int -> (0..2).map { bytes[(y * frame.cols() + x) * 4 + it] } }
            val pixel = { x: Int, y: Int -> rgb(after, x, y) }
            val changed = (0 until frame.rows()).flatMap { y -> (0 until frame.cols()).map { x -> x to y } }
                .filter { (x, y) -> pixel(x, y) != rgb(before, x, y) }
            val box = faceBox()
            val black = listOf<Byte>(0, 0, 0)
            // what changed lies in the face box
            assertTrue(mode, changed.all { (x, y) -> x in box.x..box.x + box.width && y in box.y..box.y + box.height })
            val top = changed.minOfOrNull { it.second } ?: 0
            val bottom = changed.maxOfOrNull { it.second } ?: 0
            // pixelated: the middle row of what changed holds ROUGHNESS blocks across the box
            val blocks = { (box.x until box.x + box.width).map { pixel(it, (top + bottom) / 2) }.zipWithNext().count { (a, b) -> a != b } + 1 }
            // Mode 1 pixelates the whole face and 2 blacks out the whole box; 3 pixelates and 4
            // blacks out a band under half the box's height; 5 leaves the frame unchanged.
            when (mode) {
                "1" -> assertEquals(roughness, blocks())
                "2" -> assertTrue((box.x until box.x + box.width).all { x -> (box.y until box.y + box.height).all { pixel(x, it) == black } })
                "3" -> assertTrue(bottom - top < box.height / 2 && blocks() == roughness)
                "4" -> assertTrue(bottom - top < box.height / 2 && changed.all { (x, y) -> pixel(x, y) == black })
                else -> assertTrue(changed.isEmpty())
            }
            // At least 500 pixels must change, so a cover of only a few pixels fails.
            if (mode != "5") assertTrue(mode, changed.size > 500)
        }
    }

    @Test fun touchSavesTheNextCoveredFrameAsJpeg() {
        val activity = start("2").get()
        val resolver = shadowOf(activity.contentResolver)
        val jpeg = ByteArrayOutputStream()
        // Bytes written to the first row the shadow resolver inserts, expected at id 1, end up in
        // jpeg.
        resolver.registerOutputStream(Uri.parse("${Media.EXTERNAL_CONTENT_URI}/1"), jpeg)
        activity.touch()
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast())

        val inserted = resolver.insertStatements.single().contentValues
        assertEquals("Pictures/MOSAIC_CAMERA", inserted.getAsString(Media.RELATIVE_PATH))
        assertTrue(inserted.getAsString(Media.DISPLAY_NAME).matches(Regex("mosaic-pic-\\d{8}-\\d{6}\\.jpg")))
        assertEquals(true, inserted.getAsBoolean(Media.IS_PENDING))
        assertEquals(false, resolver.updateStatements.single().contentValues.getAsBoolean(Media.IS_PENDING))
        val saved = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())
        assertEquals(512, saved.width)
        val box = faceBox()
        // Mode 2 blacks out the face; a red value below 16 rather than exactly 0 allows for JPEG
        // loss at the centre of the box.
        assertTrue(Color.red(saved.getPixel(box.x + box.width / 2, box.y + box.height / 2)) < 16)
    }

    @Test fun backClosesTheCameraScreen() {
        val activity = start("1").get()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
