/*
 * Offers CameraX helpers that report whether a default back or front camera exists, treating a
 * null provider as having none. A third helper maps a width and height to whichever CameraX aspect
 * ratio constant, 4:3 or 16:9, lies nearer.
 */
package at.lanrotia.mobsig.library.camerax

import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraProvider
import androidx.camera.core.CameraSelector
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class CameraUtil {
    companion object {
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0

        fun hasBackCamera(cameraProvider: CameraProvider?): Boolean =
            cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false

        fun hasFrontCamera(cameraProvider: CameraProvider?): Boolean =
            cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false

        fun aspectRatio(width: Int, height: Int): Int {
            val previewRatio = max(width, height).toDouble() / min(width, height)
            // Orientation does not matter because max and min are used, and ties go to 4:3; e.g.
            // 1080 x 2340 gives 2.167, which is 0.83 from 4:3 and 0.39 from 16:9, so RATIO_16_9 is
            // returned.
            return if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
                AspectRatio.RATIO_4_3
            } else {
                AspectRatio.RATIO_16_9
            }
        }
    }
}
