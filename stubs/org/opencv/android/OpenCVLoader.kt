// Stand-in for OpenCV's Android loader, whose natives are Android-only: it loads the natives of
// OpenCV's Java API for this machine through JavaCPP.
package org.opencv.android

import org.bytedeco.javacpp.Loader
import org.bytedeco.opencv.opencv_java

object OpenCVLoader {
    fun initDebug(): Boolean =
        try {
            Loader.load(opencv_java::class.java)
            true
        } catch (e: UnsatisfiedLinkError) {
            false
        }
}
