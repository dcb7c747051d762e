/*
 * Decodes QR codes from CameraX analysis frames and hands each decoded text to the listener. Every
 * frame's Y (luminance) plane is copied into a byte array and wrapped as a ZXing luminance source.
 * It is then binarized and decoded by one reader that looks only for QR codes. Frames without a
 * code are skipped quietly, other errors are logged, and the frame is closed afterwards.
 */
package at.lanrotia.mobsig.library.qr

import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.nio.ByteBuffer
import org.slf4j.LoggerFactory

class QrCodeAnalyzer(private val callback: QrViewFinderAndPreviewListener) : ImageAnalysis.Analyzer {

    /**
     * Built once and reused for every frame.
     */
    private val reader: MultiFormatReader

    init {
        reader = MultiFormatReader().apply {
            setHints(mapOf(
                    DecodeHintType.POSSIBLE_FORMATS to arrayListOf(BarcodeFormat.QR_CODE)))
        }
    }

    private fun ByteBuffer.toByteArray(): ByteArray {
        // Rewinding sets the position to zero, so remaining() covers the whole plane even if the
        // buffer was read before.
        rewind()
        val data = ByteArray(remaining())
        get(data)
        return data
    }

    override fun analyze(image: ImageProxy) {
        try {
            val byteBuffer = image.planes[0].buffer
            val data = byteBuffer.toByteArray()

            //decode from the luminance (Y) plane, i.e. gray scale
            val source = PlanarYUVLuminanceSource(data, image.width, image.height, 0, 0, image.width, image.height, false)
            val bitmap = BinaryBitmap(HybridBinarizer(source))
            try {
                val decodedData = reader.decode(bitmap)
                LOGGER.debug("Found QR code: " + decodedData.text)
                // Nothing filters repeats, so a code that stays in view is reported again for each
                // frame that decodes.
                callback.onQrViewResult(decodedData.text)
            } catch (ex: NotFoundException) {
                //no QR code in this frame
            }
        } catch (ex: Exception) {
            LOGGER.error(ex.message,ex)
        }

        // This runs after both catches, so a failing frame is still released; CameraX delivers no
        // further frames until the current one is closed.
        image.close()
    }

    override fun getDefaultTargetResolution(): Size {
        // Reported to CameraX as this analyzer's default analysis resolution.
        return Size(640, 480)
    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(QrCodeAnalyzer::class.java)
    }
}
