/*
 * Shows a live camera preview in which each detected face is covered according to a chosen mode,
 * and can save the processed frame as a JPEG. onCreate loads the face-detection model from a raw
 * resource into a FaceDetectorYN, reads the mode character and roughness from the launching
 * intent, and wires up the camera view and an interstitial ad. onStart enables the camera once
 * permission is granted. For each frame, onCameraFrame runs detection on a shrunk BGR copy, and
 * visualize draws a pixelated or black box or eye band onto the full RGBA frame, using mosaic for
 * the pixelation. A touch sets pictureFlag, and the next frame is passed to savePicture after
 * drawing, so the stored image shows the cover.
 */
package galvatix.tansug.mosaiccamera

import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.View.OnTouchListener
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.text.first

import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.FaceDetectorYN

/**
 * The activity is its own camera-frame listener and the touch listener for the image view. Its Mat
 * fields are work buffers shared by onCameraFrame, visualize and mosaic, all of which run on the
 * camera callback.
 */
class CameraActivity : AppCompatActivity(), CvCameraViewListener2, OnTouchListener {

    private val TAG = "OCVSample::Activity"

    private val CAMERA_PERMISSION_REQUEST_CODE: Int = 200
    private val WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE: Int = 201
    /**
     * Reused for each fillPoly call and cleared before its one quadrilateral is added, so shapes
     * from earlier faces are not filled again.
     */
    private val polygons: MutableList<MatOfPoint> = ArrayList()
    private val BOX_COLOR = Scalar(0.0, 255.0, 0.0)
    private val RIGHT_EYE_COLOR = Scalar(255.0, 0.0, 0.0)
    private val LEFT_EYE_COLOR = Scalar(0.0, 0.0, 255.0)
    private val NOSE_TIP_COLOR = Scalar(0.0, 255.0, 0.0)
    private val MOUTH_RIGHT_COLOR = Scalar(255.0, 0.0, 255.0)
    private val MOUTH_LEFT_COLOR = Scalar(0.0, 255.0, 255.0)
    private val BLACK_COLOR = Scalar(0.0, 0.0, 0.0)
    /**
     * Detection runs on the frame shrunk by this factor, and detector coordinates are multiplied
     * by it to map back; a 1280×720 frame is seen by the detector as 640×360.
     */
    private val mScale = 2.0f
    /**
     * Set by a touch and read in the camera-frame callback, which saves one frame and then clears
     * it.
     */
    private var pictureFlag: Boolean = false

    private lateinit var mRgba: Mat
    private lateinit var mBgr: Mat
    private lateinit var mBgrScaled: Mat
    private lateinit var mFaces: Mat

    private var mFaceDetector: FaceDetectorYN? = null

    /**
     * Computed from the first frame only; until then the detector keeps the 320×320 size given at
     * creation.
     */
    private var mInputSize: Size? = null
    private var mConfigBuffer: MatOfByte? = null
    private var mModelBuffer: MatOfByte? = null
    private lateinit var mMat: Mat
    private lateinit var mFace: Mat

    /**
     * Holds the first character of the mode extra. visualize compares it with '1' to '4', and any
     * other value leaves frames uncovered.
     */
    private var mode: Char = 0.toChar()
    /**
     * The number of mosaic blocks across a covered region; it comes from the intent and defaults
     * to 1.
     */
    private var roughness: Float = 0f

    private var mOpenCvCameraView: CameraBridgeViewBase? = null

    /**
     * Holds a loaded interstitial until it has been dismissed or has failed to show, and then goes
     * back to null.
     */
    var mInterstitialAd: InterstitialAd? = null

    override fun onStart() {
        super.onStart()

        // Without the camera permission the request is made here, and onRequestPermissionsResult
        // enables the view once it is granted.
        if (checkSelfPermission(android.Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(android.Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST_CODE
            )
        } else {
            mOpenCvCameraView!!.setCameraPermissionGranted()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the camera request is handled. Granting the storage permission requested in onTouch
        // changes nothing here, so the user must tap again to capture.
        if ((requestCode == CAMERA_PERMISSION_REQUEST_CODE) && (grantResults.isNotEmpty()) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)
        ) {
            mOpenCvCameraView!!.setCameraPermissionGranted()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        val success = OpenCVLoader.initDebug()
        if (success) Log.d("Loaded", "success")
        else Log.d("Loaded", "error")

        try {
            // The whole raw model resource is read into memory, with the buffer sized by
            // available(), and handed to OpenCV as a byte Mat.
            val stream: InputStream = resources.openRawResource(R.raw.face_detection_yunet_2023mar)
            val buffer = ByteArray(stream.available())
            stream.read(buffer)
            stream.close()
            mModelBuffer = MatOfByte(*buffer)
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e(TAG, "Failed to ONNX model from resources! Exception thrown: $e")
            Toast.makeText(this, "Failed to ONNX model from resources!", Toast.LENGTH_LONG).show()
            return
        }

        mConfigBuffer = MatOfByte()

        // The 320×320 input size is only a starting value; on the first frame, onCameraFrame
        // replaces it with half the real frame size.
        mFaceDetector = FaceDetectorYN.create(
            "onnx",
            mModelBuffer,
            mConfigBuffer,
            Size(320.0, 320.0)
        )

        if (mFaceDetector == null) {
            Log.e(TAG, "Failed to create FaceDetectorYN!")
            Toast.makeText(this, "Failed to create FaceDetectorYN!", Toast.LENGTH_LONG).show()
            return
        }
        Log.i(TAG, "FaceDetectorYN initialized successfully!")

        // The mode is the first character of the option string sent by the launching screen. If
        // the extra is missing or empty, this line throws.
        mode = intent.getStringExtra(Constants.EXTRA_NAME_MODE)!!.first()
        roughness = intent.getFloatExtra(Constants.EXTRA_NAME_ROUGHNESS, 1f)

        // The camera view is looked up here, before onStart runs, because onStart dereferences it
        // to grant the permission.
        mOpenCvCameraView = findViewById<CameraBridgeViewBase>(R.id.camera_view)
        mOpenCvCameraView!!.visibility = SurfaceView.VISIBLE
        mOpenCvCameraView!!.setCvCameraViewListener(this)
        // Captures are triggered by touches on the image view, not on the camera view.
        val imageView = findViewById<View>(R.id.imageView) as ImageView
        imageView.setOnTouchListener(this)

        //interstitial広告の読み込み
        val adRequestInterstitial = AdRequest.Builder().build()
        // Loads one interstitial in the background. The callbacks store it and clear the reference
        // after it is dismissed or cannot be shown, so each loaded ad is shown at most once.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000",adRequestInterstitial, object : InterstitialAdLoadCallback(){
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mInterstitialAd = interstitialAd

                mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdClicked() {
                        Log.d(TAG, "Ad was clicked.")
                    }

                    override fun onAdDismissedFullScreenContent() {
                        Log.d(TAG, "Ad dismissed fullscreen content.")
                        mInterstitialAd = null
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Log.e(TAG, "Ad failed to show fullscreen content.")
                        mInterstitialAd = null
                    }

                    override fun onAdImpression() {
                        Log.d(TAG, "Ad recorded an impression.")
                    }

                    override fun onAdShowedFullScreenContent() {
                        Log.d(TAG, "Ad showed fullscreen content.")
                    }
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                mInterstitialAd = null
            }
        })

    }

    /**
     * Stops camera frames while the activity is not in the foreground; onResume starts them again.
     */
    public override fun onPause() {
        super.onPause()
        if (mOpenCvCameraView != null)
            mOpenCvCameraView!!.disableView()
    }

    public override fun onResume() {
        super.onResume()
        if (mOpenCvCameraView != null)
            mOpenCvCameraView!!.enableView()
    }

    public override fun onDestroy() {
        super.onDestroy()
        if (mOpenCvCameraView != null)
            mOpenCvCameraView!!.disableView()
    }

    /**
     * Allocates the work buffers for one camera session. They are released in onCameraViewStopped,
     * so their contents never outlive a stop.
     */
    override fun onCameraViewStarted(width: Int, height: Int) {
        mMat = Mat(height, width, CvType.CV_8UC4)
        mFace = Mat()
        mRgba = Mat()
        mBgr = Mat()
        mBgrScaled = Mat()
        mFaces = Mat()
    }

    override fun onCameraViewStopped() {
        mMat.release()
        mFace.release()
        mRgba.release()
        mBgr.release()
        mBgrScaled.release()
        mFaces.release()
    }

    /**
     * Runs on the camera thread for each frame, and the returned Mat is what the view displays.
     */
    override fun onCameraFrame(inputFrame: CvCameraViewFrame): Mat {
        mRgba = inputFrame.rgba()
        // The detector input size is fixed from the first frame: with mScale 2, a 1280×720 frame
        // gives 640×360.
        if (mInputSize == null) {
            mInputSize = Size(
                Math.round(mRgba.cols() / mScale).toDouble(),
                Math.round(mRgba.rows() / mScale).toDouble()
            )
            mFaceDetector!!.setInputSize(mInputSize)
        }
        // The detector gets a BGR image at the reduced size, while all drawing happens on the
        // full-size RGBA frame.
        Imgproc.cvtColor(mRgba, mBgr, Imgproc.COLOR_RGBA2BGR)
        Imgproc.resize(mBgr, mBgrScaled, mInputSize)

        if (mFaceDetector != null) {
            val status = mFaceDetector!!.detect(mBgrScaled, mFaces)
            Log.d(TAG, "Detector returned status $status")
            visualize(mRgba, mFaces)
        }

        // Saving after visualize means the stored picture shows the covers. Clearing the flag
        // afterwards limits each touch to one saved frame.
        if (pictureFlag) {
            savePicture(mRgba)
            pictureFlag = false
        }
        return mRgba
    }

    /**
     * Each row of faces is one detection, copied into faceData. Indices 0 to 3 are the box and 4
     * to 7 are the two eye points, all at detector scale, so each is multiplied by mScale before
     * use.
     */
    private fun visualize(rgba: Mat, faces: Mat) {
        val faceData = FloatArray(faces.cols() * faces.channels())
        for (i in 0 until faces.rows()) {
            faces[i, 0, faceData]
            Log.d(
                TAG, "Detected face (" + faceData[0] + ", " + faceData[1] + ", " +
                        faceData[2] + ", " + faceData[3] + ")"
            )
            // Bounding box, scaled back to frame size
            var x1 = (faceData[0] * mScale).roundToInt()
            var y1 = (faceData[1] * mScale).roundToInt()
            var w = (faceData[2] * mScale).roundToInt()
            var h = (faceData[3] * mScale).roundToInt()
            // Some times due to integer rounding, the x1 values end up negative
            // and this results in reporting an error, limit the lower bound
            if (x1 < 0) x1 = 0
            // Trimming keeps the rectangle inside the frame, which submat in mosaic requires; for
            // example, x1 1250 with w 60 on a 1280-wide frame becomes w 30.
            if (w < 0) w = 0
            if (x1 + w > rgba.cols()) w = rgba.cols() - x1
            if (y1 < 0) y1 = 0
            if (h < 0) h = 0
            if (y1 + h > rgba.rows()) h = rgba.rows() - y1
            // Mode '1' pixelates the face box and mode '2' fills it black.
            if (mode == '1') { mosaic(rgba, faces, Rect(x1, y1, w, h), x1, y1) }
            else if (mode == '2') {
                polygons.clear()
                polygons.add(MatOfPoint(Point(x1.toDouble(), y1.toDouble()), Point(x1.toDouble(), (y1 + h).toDouble()), Point((x1 + w).toDouble(), (y1 + h).toDouble()), Point((x1 + w).toDouble(), y1.toDouble())))
                Imgproc.fillPoly(rgba, polygons, BLACK_COLOR)
            }
            // cover the eye band using the eye landmarks
            else if (mode == '3' || mode == '4') {
                // right eye
                val rightEyeX = (faceData[4] * mScale).roundToInt()
                val rightEyeY = (faceData[5] * mScale).roundToInt()
                // left eye
                val leftEyeX = (faceData[6] * mScale).roundToInt()
                val leftEyeY = (faceData[7] * mScale).roundToInt()
                // The band's half-height is a third of the horizontal distance between the eyes,
                // using integer division; eyes at x 300 and 390 give buff 30.
                val buff = (leftEyeX - rightEyeX) / 3
                // rightTop/rightBottom are the top and bottom of the band around the right-eye y,
                // and leftTop/leftBottom are the same around the left-eye y.
                var rightTop = rightEyeY - buff
                var leftTop = leftEyeY - buff
                var rightBottom = rightEyeY + buff
                var leftBottom = leftEyeY + buff
                if (rightTop < 0) rightTop = 0
                if (leftTop < 0) leftTop = 0
                if (rightBottom > rgba.rows()) rightBottom = rgba.rows()
                if (leftBottom > rgba.rows()) leftBottom = rgba.rows()
                // Mode '3' merges the two bands into one axis-aligned rectangle. With right-eye y
                // 200, left-eye y 210 and buff 30, the tops 170 and 180 and the bottoms 230 and
                // 240 give a rectangle from y 170 with height 70, spanning the face width.
                if (mode == '3') {
                    if (rightTop <= leftTop) leftTop = rightTop
                    if (rightBottom < leftBottom) rightBottom = leftBottom
                    mosaic(rgba, faces, Rect(x1, leftTop, w, rightBottom - leftTop), x1, leftTop)
                } else {
                    // Mode '4' fills a quadrilateral from the right-eye band at the left edge to
                    // the left-eye band at the right edge, so a tilted eye line gives a tilted
                    // band. With the numbers above, its corners are (x1,170), (x1+w,180),
                    // (x1+w,240) and (x1,230).
                    polygons.clear()
                    polygons.add(MatOfPoint(Point(x1.toDouble(), rightTop.toDouble()), Point((x1 + w).toDouble(), leftTop.toDouble()), Point((x1 + w).toDouble(), leftBottom.toDouble()), Point(x1.toDouble(), rightBottom.toDouble())))
                    Imgproc.fillPoly(rgba, polygons, BLACK_COLOR)
                }
            }
        }
    }

    /**
     * Pixelates the cutRect region of rgba in place: it works on a copy in mFace and writes that
     * copy back at (x1, y1). The faces argument is not read.
     */
    private fun mosaic(rgba: Mat, faces: Mat, cutRect: Rect, x1: Int, y1: Int) {
        rgba.submat(cutRect).copyTo(mFace)
        // Dividing the width by roughness gives the block size, so the shrunk copy is roughness
        // pixels wide. A 200×120 region with roughness 5 gives shrinkFactor 40, a 5×3 image, and
        // 40×40 blocks after enlarging.
        val shrinkFactor: Double = mFace.size().width / roughness
        // Pixelate by shrinking, then enlarging with nearest-neighbour interpolation. A band
        // thinner than one block keeps one row, and the enlarged block has the cut's own size.
        Imgproc.resize(
            mFace, mFace,
            Size(mFace.size().width / shrinkFactor, max(1.0, mFace.size().height / shrinkFactor))
        )
        Imgproc.resize(
            mFace, mFace,
            cutRect.size(),
            0.0, 0.0, Imgproc.INTER_NEAREST
        )
        // The enlarged copy is written back pixel by pixel, with row j and column i of the copy
        // landing at row y1+j and column x1+i of the frame.
        for (i in 0 until mFace.size().width.toInt()) {
            for (j in 0 until mFace.size().height.toInt()) {
                val data = mFace[j, i]

                rgba.put(j + y1, i + x1, *data)
            }
        }
    }

    /**
     * Stores frame as a JPEG through MediaStore, with a file name built from the current time.
     */
    private fun savePicture(frame: Mat) {
        val fileName = "mosaic-pic-" +
                SimpleDateFormat("yyyyMMdd-HHmmss").format(Date()) + ".jpg"

        val dateMillis = System.currentTimeMillis()

        // From Android 10, the row gets a relative folder and stays pending until the bytes are
        // written. Earlier versions instead use an absolute file path under external storage and
        // create the folder first.
        val values = ContentValues()
        // Android 10 以降
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/MOSAIC_CAMERA"
            )
            values.put(MediaStore.Images.Media.IS_PENDING, true)
        } else {
            val sdDirName = Environment.getExternalStorageDirectory().path + "/Pictures/MOSAIC_CAMERA/"
            val destFile = File(
                Environment.getExternalStorageDirectory().path + "/Pictures",
                "MOSAIC_CAMERA"
            )
            if (!destFile.exists()) {
                destFile.mkdir()
            }
            values.put(MediaStore.Images.Media.DATA, sdDirName + fileName)
        }

        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        // DATE_TAKEN is in milliseconds, while DATE_ADDED and DATE_MODIFIED are in seconds.
        values.put(MediaStore.Images.Media.DATE_ADDED, dateMillis / 1000)
        values.put(MediaStore.Images.Media.DATE_MODIFIED, dateMillis / 1000)

        // 画像のURIを取得
        val uri = contentResolver
            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

        try {
            // The Mat is converted into an ARGB bitmap of the same size, then compressed at
            // quality 100 into the stream opened on the inserted row.
            val bitmap = Bitmap.createBitmap(
                frame.width(),
                frame.height(), Bitmap.Config.ARGB_8888
            )
            Utils.matToBitmap(frame, bitmap)
            //ファイル保存
            contentResolver.openOutputStream(uri!!).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it!!)
            }
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(this, getString(R.string.no_saved), Toast.LENGTH_SHORT).show()
        }
        // AndroidQ以降の場合
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clearing IS_PENDING makes the finished image visible in the media store.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, false)
            contentResolver.update(uri!!, values, null, null)
        } else {
            // On older versions, the same full set of values is written to the row again.
            contentResolver.update(uri!!, values, null, null)
        }
    }

    /**
     * Every path returns false, leaving the event to other listeners. While a capture is pending,
     * further touches are ignored.
     */
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (pictureFlag) return false
        when(event.action) {
            MotionEvent.ACTION_DOWN -> {
                // On Android 10 and lower, a missing storage permission is requested and this tap
                // captures nothing; otherwise the next camera frame is saved.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && checkSelfPermission(
                        android.Manifest
                            .permission.WRITE_EXTERNAL_STORAGE
                    )
                    != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                        arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE)
                } else {
                    pictureFlag = true
                }
            }
        }
        return false
    }

    /**
     * A loaded interstitial is shown before the default back handling finishes the activity.
     */
    override fun onBackPressed() {
        if (mInterstitialAd != null) {
            mInterstitialAd?.show(this@CameraActivity)
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.")
        }
        super.onBackPressed()
    }
}
