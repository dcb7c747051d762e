/*
 * Shows a screen that reads a registration QR code, either through a CameraX preview with image
 * analysis or, in test mode, from a typed-in prompt, and sends accepted content to the server.
 * onViewCreated chooses the path; on the camera path it waits for layout, records the display id,
 * awaits the provider in setUpCamera and then binds preview and analysis, rebinding on
 * configuration changes. A display listener keeps the analysis rotation current between binds.
 * Scanned or typed content goes through handleQRCodeContent, which checks the system, identifier
 * and type fields before starting SendQrCodeTask, and handleQrResponse then moves to the status
 * screen or reports the error.
 */
package at.lanrotia.mobsig.library.fragments

import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.await
import androidx.lifecycle.lifecycleScope
import androidx.window.layout.WindowMetricsCalculator

import at.lanrotia.mobsig.library.R
import at.lanrotia.mobsig.library.ResultCode
import at.lanrotia.mobsig.library.Server
import at.lanrotia.mobsig.library.camerax.CameraUtil
import at.lanrotia.mobsig.library.constants.QRStatus
import at.lanrotia.mobsig.library.dataClasses.TANData
import at.lanrotia.mobsig.library.preferences.PreferenceData
import at.lanrotia.mobsig.library.qr.QrCodeAnalyzer
import at.lanrotia.mobsig.library.qr.QrViewFinderAndPreviewListener
import at.lanrotia.mobsig.library.task.SendQrCodeTask
import at.lanrotia.mobsig.library.task.SendQrCodeTaskListener
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface
import at.lanrotia.mobsig.library.util.FragmentUtil
import at.lanrotia.mobsig.library.util.JsonUtil
import at.lanrotia.mobsig.library.util.NotifyUser
import at.lanrotia.mobsig.library.util.TestModePrompt
import at.lanrotia.mobsig.library.util.TestModeQRInputCallback

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

class EIDRegQRCodeFragment :
    DefaultFragment(),
    TestModeQRInputCallback,
    ConfirmCallbackInterface,
    QrViewFinderAndPreviewListener,
    SendQrCodeTaskListener {
    /**
     * Set only by setUpCamera; bindCameraUseCases throws if it is still null, and
     * onConfigurationChanged checks it before rebinding.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    /**
     * Kept after binding so the display listener can update its target rotation.
     */
    private var imageAnalyzer: ImageAnalysis? = null
    private var camera: Camera? = null
    private var viewFinder: PreviewView? = null
    /**
     * Stays -1 until the view finder's post callback reads the attached display, and the listener
     * ignores changes on any other display.
     */
    private var displayId: Int = -1
    private var lensFacing: Int = CameraSelector.LENS_FACING_BACK
    /**
     * Created only outside test mode, and onDestroyView shuts it down under the same check,
     * because touching this lateinit property before it is set would throw.
     */
    private lateinit var cameraExecutor: ExecutorService

    private var progressBar: ProgressBar? = null

    /**
     * handleQRCodeContent dereferences this with !! once a type 4 code passes every check, so it
     * has to be set before such a code arrives.
     */
    var tanData: TANData? = null

    /**
     * Passed to SendQrCodeTask as is, null included.
     */
    var sessionId: String? = null

    /**
     * Lazy so requireContext runs only on first use, in onViewCreated or onDestroyView, when the
     * fragment is attached.
     */
    private val displayManager by lazy {
        requireContext().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    private val displayListener =
        object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = Unit

            override fun onDisplayRemoved(displayId: Int) = Unit

            // Only the analysis use case gets the new rotation; the preview keeps the rotation it
            // was built with until the next bind. If the view is gone, the listener returns Unit
            // and does nothing.
            override fun onDisplayChanged(displayId: Int) =
                view?.let { view ->
                    if (displayId == this@EIDRegQRCodeFragment.displayId) {
                        LOGGER.debug("Rotation changed: ${view.display.rotation}")
                        imageAnalyzer?.targetRotation = view.display.rotation
                    }
                } ?: Unit
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        LOGGER.info("onCreateView")
        title = getString(R.string.lanrotia_eid_reg_title)
        fragmentActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val v = inflater.inflate(R.layout.fragment_lanrotia_eid_reg_qrcode, container, false)
        progressBar = v.findViewById(R.id.progressBar3)
        // Hidden at first; disableView shows it while a code is being processed.
        progressBar?.visibility = View.GONE
        viewFinder = v.findViewById(R.id.view_finder)
        return v
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        LOGGER.debug("onViewCreated")
        // Test mode skips all camera setup and takes the code from a prompt, which calls back
        // onTestModeQRSucceeded or onTestModeQRError.
        if (this.fragmentActivity.testMode) {
            TestModePrompt.showQRCodeInput(context, this@EIDRegQRCodeFragment)
        } else {
            // Initialize our background executor
            cameraExecutor = Executors.newSingleThreadExecutor()
            // Every time the orientation of device changes, update rotation for use cases
            displayManager.registerDisplayListener(displayListener, null)

            // Wait for the views to be properly laid out
            viewFinder?.post {
                // Keep track of the display in which this view is attached
                displayId = viewFinder?.display?.displayId ?: -1

                // Set up the camera and its use cases
                lifecycleScope.launch {
                    // setUpCamera suspends on the provider future, so it runs in a coroutine tied
                    // to this fragment's lifecycle.
                    setUpCamera()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Mirrors the test-mode check in onViewCreated, since the executor and the listener exist
        // only on the camera path.
        if (!fragmentActivity.testMode) {
            // Shut down our background executor
            cameraExecutor.shutdown()
            displayManager.unregisterDisplayListener(displayListener)
        }
    }

    /**
     * Rebinds the camera use cases every time the configuration changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Rebind the camera with the updated display metrics
        if (!fragmentActivity.testMode && cameraProvider != null && viewFinder?.display != null) {
            // In test mode no camera is set up, so binding would fail on the missing provider; the
            // same holds until setUpCamera has set it and the view finder is attached.
            bindCameraUseCases()
        }
    }

    /**
     * Initialize CameraX, and prepare to bind the camera use cases
     */
    private suspend fun setUpCamera() {
        // await suspends until the provider future completes, and a failed future throws out of
        // the coroutine before any binding happens.
        cameraProvider = ProcessCameraProvider.getInstance(requireContext()).await()

        // Select lensFacing depending on the available cameras
        lensFacing =
            when {
                // The back camera is preferred; if neither lens exists, the exception ends setup
                // before bindCameraUseCases runs.
                CameraUtil.hasBackCamera(cameraProvider) -> CameraSelector.LENS_FACING_BACK
                CameraUtil.hasFrontCamera(cameraProvider) -> CameraSelector.LENS_FACING_FRONT
                else -> throw IllegalStateException("Back and front camera are unavailable")
            }

        // Build and bind the camera use cases
        bindCameraUseCases()
    }

    // Declare and bind preview and analysis use cases
    private fun bindCameraUseCases() {
        // Get screen metrics used to pick the camera aspect ratio
        val metrics = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(requireActivity()).bounds
        LOGGER.debug("Screen metrics: ${metrics.width()} x ${metrics.height()}")

        // The window size sets the requested ratio; e.g. a 1080 x 2340 window gives RATIO_16_9.
        val screenAspectRatio = CameraUtil.aspectRatio(metrics.width(), metrics.height())
        LOGGER.debug("Preview aspect ratio: $screenAspectRatio")

        // The rotation is read from the display the view finder is attached to and given to both
        // use cases as their starting target.
        val rotation = viewFinder!!.display.rotation

        // CameraProvider
        val cameraProvider =
            cameraProvider
                ?: throw IllegalStateException("Camera initialization failed.")

        // CameraSelector
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()

        // Preview
        preview =
            Preview.Builder()
                // We request aspect ratio but no resolution
                .setTargetAspectRatio(screenAspectRatio)
                // Set initial target rotation
                .setTargetRotation(rotation)
                .build()

        imageAnalyzer =
            ImageAnalysis.Builder()
                // We request aspect ratio but no resolution
                .setTargetAspectRatio(screenAspectRatio)
                // Set initial target rotation, we will have to call this again if rotation changes
                // during the lifecycle of this use case
                .setTargetRotation(rotation)
                .build()
                .also {
                    // Analysis frames run on the single background executor, and the analyzer gets
                    // this fragment as its listener.
                    it.setAnalyzer(cameraExecutor, QrCodeAnalyzer(this))
                }

        // Must unbind the use-cases before rebinding them
        cameraProvider.unbindAll()

        // A binding failure is only logged and not rethrown, so after unbindAll the screen stays
        // up with no camera bound.
        try {
            // A variable number of use-cases can be passed here -
            // camera provides access to CameraControl & CameraInfo
            camera =
                cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageAnalyzer,
                )

            // The preview is connected to the view finder only after binding succeeds.
            preview?.setSurfaceProvider(viewFinder!!.surfaceProvider)
        } catch (exc: Exception) {
            LOGGER.error("Use case binding failed", exc)
        }
    }

    /**
     * Only the progress bar changes; the camera use cases stay bound.
     */
    private fun disableView() {
        progressBar?.visibility = View.VISIBLE
    }

    private fun enableView() {
        progressBar?.visibility = View.GONE
    }

    /**
     * Both kinds of analyzer failure lead to the same framework-bug message.
     */
    override fun onQrViewException(e: java.lang.Exception) {
        NotifyUser.displayFrameworkBugMessageAndExit(fragmentActivity)
    }

    override fun onQrViewRuntimeException(e: java.lang.RuntimeException) {
        NotifyUser.displayFrameworkBugMessageAndExit(fragmentActivity)
    }

    /**
     * Decoded text from the analyzer takes the same path as test-mode input.
     */
    override fun onQrViewResult(rawResult: String) {
        handleQRCodeContent(rawResult)
    }

    private fun notifyWrongQrCode() {
        val warningText = getString(R.string.eid_reg_lanrotia_error_wrong_qr_eid_reg)
        NotifyUser.notifyError(fragmentActivity, warningText, this, NOTIFICATION_ID_WRONG_QR_CODE)
    }

    /**
     * The checks run in order: the system field must be present and non-empty and must match the
     * configured server for the three known names, qridentifier must be present, and type must be
     * "4". Each failure shows the wrong-code notice and hides the progress bar. E.g. system
     * "abnahme" while preferences hold Server.PRODUCTION is rejected.
     */
    private fun handleQRCodeContent(qrCodeData: String) {
        LOGGER.debug("Received qr code $qrCodeData")
        disableView()

        val server: String? = JsonUtil.parse("system", qrCodeData)

        val prefData = PreferenceData.getServer(context)
        if (server == null || server.isEmpty()) {
            LOGGER.error("Parsing server from qr code failed")
            notifyWrongQrCode()
            enableView()
        } else {
            // Only these three names are tied to a server, so any other non-empty system name
            // passes this check.
            if ((server == "atrustecht" && prefData != Server.PRODUCTION) ||
                (server == "abnahme" && prefData != Server.ACCEPTANCE) ||
                (server == "test1" && prefData != Server.TEST)
            ) {
                LOGGER.error("Parsing server from qr code failed qrcode= $server and prefdata=$prefData")
                notifyWrongQrCode()
                enableView()
            } else {
                val qrIdentifier: String? = JsonUtil.parse("qridentifier", qrCodeData)
                var type: String? = JsonUtil.parse("type", qrCodeData)
                if (qrIdentifier == null) {
                    LOGGER.debug("qrIdentifier==null ; start notifyWrongQrCode")
                    notifyWrongQrCode()
                    enableView()
                } else {
                    if ("4" != type) {
                        LOGGER.debug("wrong qrcode for eid post activation $type")
                        notifyWrongQrCode()
                        enableView()
                    } else {
                        // Shadows the parsed system string, so the task receives the server
                        // configured in preferences, not the one named in the code.
                        val server = PreferenceData.getServer(context)
                        val apiKey = PreferenceData.getApiKey(context)
                        // The result comes back through handleQrResponse, and the progress bar
                        // stays visible until then.
                        SendQrCodeTask(
                            server,
                            apiKey,
                            context,
                            this,
                            tanData!!.tan,
                            qrCodeData,
                            sessionId,
                        ).execute()
                    }
                }
            }
        }
    }

    /**
     * Only OK and WRONG_QR_CODE hide the progress bar; a network error or any other status goes to
     * the activity's error handling with the bar still shown.
     */
    override fun handleQrResponse(response: QRStatus) {
        when (response) {
            QRStatus.OK -> {
                FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment::class.java)
                enableView()
            }
            QRStatus.NETWORK_ERROR -> {
                fragmentActivity.handleError(ResultCode.NO_NETWORK)
            }
            QRStatus.WRONG_QR_CODE -> {
                notifyWrongQrCode()
                enableView()
            }
            else -> {
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR)
            }
        }
    }

    /**
     * Implements the method of ConfirmCallbackInterface.
     *
     * @param notificationId the id of the notification that was confirmed
     */
    override fun confirm(notificationId: Int) {
        // Confirming the wrong-code notice needs no further action, while any other id is treated
        // as a general error.
        when (notificationId) {
            NOTIFICATION_ID_WRONG_QR_CODE -> {}
            else -> {
                LOGGER.error("Unknown notificationId")
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR)
            }
        }
    }

    override fun onTestModeQRSucceeded(qrcodeContent: String) {
        handleQRCodeContent(qrcodeContent)
    }

    /**
     * The progress bar is not touched here because disableView is only called from
     * handleQRCodeContent, which this path does not reach.
     */
    override fun onTestModeQRError() {
        notifyWrongQrCode()
    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(EIDRegQRCodeFragment::class.java)

        /**
         * Passed with the wrong-code notice so that confirm can recognise its acknowledgement.
         */
        private const val NOTIFICATION_ID_WRONG_QR_CODE = 1
    }
}
