// Stand-in for OpenCV's Android camera bridge, whose natives are Android-only: the view runs its
// camera once it is both enabled and granted the camera permission, in either order, and hands
// each frame to the listener; it draws nothing. The camera device is JavaCameraView.
package org.opencv.android

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import org.opencv.core.Mat
import org.opencv.core.Size

abstract class CameraBridgeViewBase(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs) {

    interface CvCameraViewFrame {
        fun rgba(): Mat
    }

    interface CvCameraViewListener2 {
        fun onCameraViewStarted(width: Int, height: Int)
        fun onCameraViewStopped()
        fun onCameraFrame(inputFrame: CvCameraViewFrame): Mat
    }

    private var listener: CvCameraViewListener2? = null
    private var enabled = false
    private var permissionGranted = false
    private var running = false

    fun setCvCameraViewListener(listener: CvCameraViewListener2) {
        this.listener = listener
    }

    fun setCameraPermissionGranted() {
        permissionGranted = true
        checkCurrentState()
    }

    fun enableView() {
        enabled = true
        checkCurrentState()
    }

    fun disableView() {
        enabled = false
        checkCurrentState()
    }

    private fun checkCurrentState() {
        // Only the enable and permission flags count here; OpenCV also waits for the surface to
        // exist and the view to be visible.
        if (enabled && permissionGranted && !running) {
            val frameSize = connectCamera() ?: return
            running = true
            listener?.onCameraViewStarted(frameSize.width.toInt(), frameSize.height.toInt())
        } else if (!enabled && running) {
            disconnectCamera()
            running = false
            listener?.onCameraViewStopped()
        }
    }

    /** Starts the frames; returns their size, or null when there is no camera. */
    protected abstract fun connectCamera(): Size?

    protected abstract fun disconnectCamera()

    protected fun deliverFrame(frame: CvCameraViewFrame) {
        // The returned Mat is dropped here, while OpenCV draws it on the surface.
        listener?.onCameraFrame(frame)
    }
}
