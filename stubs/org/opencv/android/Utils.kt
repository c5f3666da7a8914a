// Stand-in for OpenCV's Android Utils, whose natives are Android-only: copies an RGBA Mat's pixels
// into an ARGB_8888 Bitmap of the same size (whose bytes lie in memory as R, G, B, A).
package org.opencv.android

import android.graphics.Bitmap
import java.nio.ByteBuffer
import org.opencv.core.Mat

object Utils {
    /**
     * Assumes four channels, whereas OpenCV also converts 1- and 3-channel Mats.
     */
    fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        val pixels = ByteArray(mat.rows() * mat.cols() * 4)
        mat.get(0, 0, pixels)
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels))
    }
}
