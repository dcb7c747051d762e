/*
 * Scans a registration QR code with the camera, or takes typed QR content in test mode, and routes
 * the user to the matching registration fragment. Outside test mode, onViewCreated creates a
 * single-thread executor and a display listener. After the view finder is laid out, setUpCamera
 * picks a lens and bindCameraUseCases binds a preview and an image analysis whose QrCodeAnalyzer
 * reports back through onQrViewResult. Camera and test-mode results both pass through the
 * synchronized handleQRCodeContent, which checks the server and then dispatches on the JSON type
 * field. The qrCodeHandled flag lets only the first accepted code navigate.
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
import android.widget.Button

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
import at.lanrotia.mobsig.library.camerax.CameraUtil
import at.lanrotia.mobsig.library.preferences.PreferenceData
import at.lanrotia.mobsig.library.qr.QrCodeAnalyzer
import at.lanrotia.mobsig.library.qr.QrUtil
import at.lanrotia.mobsig.library.qr.QrViewFinderAndPreviewListener
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface
import at.lanrotia.mobsig.library.util.FragmentUtil
import at.lanrotia.mobsig.library.util.JsonUtil
import at.lanrotia.mobsig.library.util.NotifyUser
import at.lanrotia.mobsig.library.util.TestModePrompt
import at.lanrotia.mobsig.library.util.TestModeQRInputCallback
import at.lanrotia.mobsig.library.util.ThemeUtil

import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService

import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

class RegisterStep3Fragment : DefaultFragment(), TestModeQRInputCallback,
    ConfirmCallbackInterface, QrViewFinderAndPreviewListener  {
    /**
     * Set true only when a registration fragment has been started. It is reset in onCreateView and
     * after rejected codes, so later analyzer callbacks are ignored only after a successful
     * navigation.
     */
    private var qrCodeHandled = false
    private val LOGGER = LoggerFactory.getLogger(RegisterStep3Fragment::class.java)
    /**
     * Created only in the camera branch of onViewCreated. The analyzer runs on this one thread, so
     * frames are decoded one at a time.
     */
    private lateinit var cameraExecutor: ExecutorService
    private var preview: Preview? = null
    private var imageAnalyzer: ImageAnalysis? = null
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var viewFinder : PreviewView? = null
    /**
     * Stays -1 until the posted block reads the view finder's display, and is also -1 if that
     * display is null. In that case onDisplayChanged matches no real display.
     */
    private var displayId: Int = -1
    private var lensFacing: Int = CameraSelector.LENS_FACING_BACK
    private val displayManager by lazy {
        requireContext().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit
        override fun onDisplayRemoved(displayId: Int) = Unit
        // Only rotation of the view finder's display updates the analyzer's target rotation. The
        // preview rotation is not changed here. When the fragment has no view, the elvis branch
        // returns Unit.
        override fun onDisplayChanged(displayId: Int) = view?.let { view ->
            if (displayId == this@RegisterStep3Fragment.displayId) {
                LOGGER.debug("Rotation changed: ${view.display.rotation}")
                imageAnalyzer?.targetRotation = view.display.rotation
            }
        } ?: Unit
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        LOGGER.info("onCreateView")
        qrCodeHandled = false

        fragmentActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The theme selects both the layout and the title. A helpTextId of 1 or 2 replaces the ÖGV
        // title, and only that branch disables the back icon.
        val myView: View = if(ThemeUtil.isOegv(context)) {
            title = requireActivity().getString(R.string.register_2_oegv_title)
            if(fragmentActivity.helpTextId == 1 || fragmentActivity.helpTextId == 2){
                title = requireActivity().getString(R.string.oegv_eid_reg_title)
            }
            val view = inflater.inflate(R.layout.fragment_oegv_register_2, container, false)
            fragmentActivity.disableBackIcon()
            view
        } else {
            title = requireActivity().getString(R.string.register_2_lanrotia_title)
            inflater.inflate(R.layout.fragment_lanrotia_register_2_horizontal, container, false)
        }
        val requestButton = myView.findViewById<Button>(R.id.buttonActivationCode)
        // Safe call, because a layout may have no activation-code button.
        requestButton?.setOnClickListener{requestActivationCode()}
        viewFinder = myView.findViewById(R.id.view_finder)
        return myView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LOGGER.debug("onViewCreated")

        if (fragmentActivity.testMode) {
            TestModePrompt.showQRCodeInput(context, this)
        } else {
            // The executor must exist before setUpCamera runs, because bindCameraUseCases passes
            // it to setAnalyzer.
            cameraExecutor = Executors.newSingleThreadExecutor()
            displayManager.registerDisplayListener(displayListener, null)
            // The posted block runs after layout, when the view finder has a display. The
            // coroutine is tied to the fragment's lifecycleScope, so the await in setUpCamera is
            // cancelled if the fragment is destroyed.
            viewFinder?.post {
                displayId = viewFinder?.display?.displayId ?: -1
                // Wait for the views to be properly laid out
                lifecycleScope.launch {
                    setUpCamera()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Mirrors the test-mode check in onViewCreated. In test mode the lateinit executor is
        // never assigned, so touching it would throw.
        if (!fragmentActivity.testMode) {
            cameraExecutor.shutdown()
            displayManager.unregisterDisplayListener(displayListener)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!fragmentActivity.testMode && cameraProvider != null && viewFinder?.display != null) {
            // Rebinding recomputes aspect ratio and rotation for the new configuration. It is
            // skipped until setUpCamera has set cameraProvider and the view finder is attached,
            // since setUpCamera binds with the current configuration itself.
            bindCameraUseCases()
        }
    }
    /**
     * Suspends until the camera provider future completes. A back camera is preferred over a front
     * one. If neither exists, the exception propagates out of the launched coroutine.
     */
    suspend fun setUpCamera() {
        cameraProvider = ProcessCameraProvider.getInstance(requireContext()).await()

        // Select lensFacing depending on the available cameras
        lensFacing = when {
            CameraUtil.hasBackCamera(cameraProvider) -> CameraSelector.LENS_FACING_BACK
            CameraUtil.hasFrontCamera(cameraProvider) -> CameraSelector.LENS_FACING_FRONT
            else -> throw IllegalStateException("Back and front camera are unavailable")
        }

        bindCameraUseCases()
    }
    private fun bindCameraUseCases() {
        // Get screen metrics used to setup camera for full screen resolution
        val metrics = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(requireActivity())
        LOGGER.debug("Screen metrics: ${metrics.bounds.width()} x ${metrics.bounds.height()}")

        // The same ratio is used for preview and analysis, so both use cases request matching
        // frame shapes.
        val screenAspectRatio = CameraUtil.aspectRatio(metrics.bounds.width(), metrics.bounds.height())
        LOGGER.debug("Preview aspect ratio: $screenAspectRatio")

        // Requires an attached view finder. onConfigurationChanged checks this before it calls
        // this method.
        val rotation = viewFinder!!.display.rotation

        // The local copy gives a non-null value for the calls below, even though the field is a
        // mutable var.
        val cameraProvider = cameraProvider
            ?: throw IllegalStateException("Camera initialization failed.")

        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()

        // Preview
        preview = Preview.Builder()
            // We request aspect ratio but no resolution
            .setTargetAspectRatio(screenAspectRatio)
            // Set initial target rotation
            .setTargetRotation(rotation)
            .build()

        // ImageAnalysis
        imageAnalyzer = ImageAnalysis.Builder()
            // We request aspect ratio but no resolution
            .setTargetAspectRatio(screenAspectRatio)
            // Set initial target rotation, we will have to call this again if rotation changes
            // during the lifecycle of this use case
            .setTargetRotation(rotation)
            .build()
            // The analyzer can then be assigned to the instance
            .also {
                it.setAnalyzer(cameraExecutor, QrCodeAnalyzer(this))
            }

        // Must unbind the use-cases before rebinding them
        cameraProvider.unbindAll()

        try {
            // A variable number of use-cases can be passed here -
            // camera provides access to CameraControl & CameraInfo
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview!!, imageAnalyzer!!)

            // Attach the view's surface provider to preview use case
            preview?.setSurfaceProvider(viewFinder!!.surfaceProvider)
        } catch (exc: Exception) {
            LOGGER.error("Use case binding failed", exc)
        }
    }

    /**
     * Any exception reported by the QR view ends with the framework-bug message from NotifyUser.
     */
    override fun onQrViewException(e: Exception) {
        NotifyUser.displayFrameworkBugMessageAndExit(fragmentActivity)
    }

    override fun onQrViewRuntimeException(e: RuntimeException) {
        NotifyUser.displayFrameworkBugMessageAndExit(fragmentActivity)
    }

    override fun onQrViewResult(rawResult: String) {
        handleQRCodeContent(rawResult)
    }

    override fun onTestModeQRSucceeded(qrcodeContent: String) {
        handleQRCodeContent(qrcodeContent)
    }

    /**
     * A failed test-mode entry shows the same wrong-code notice as a rejected scan.
     */
    override fun onTestModeQRError() {
        notifyWrongQrCode()
    }

    /**
     * QR-Identifier could not be extracted, serverURL is wrong
     */
    private fun notifyWrongQrCode(){
        val error = if(ThemeUtil.isOegv(context)) {
            getString(R.string.register_2_oegv_error_wrong_qr_code)
        } else {
            getString(R.string.register_2_lanrotia_error_wrong_qr_code)
        }
        // The fragment is passed as the callback together with the notification id, so dismissing
        // the notice reaches confirm below.
        NotifyUser.notifyError(fragmentActivity, error, this, NOTIFICATION_ID_WRONG_QR_CODE)
    }

    /**
     * User wants to insert an activation code
     */
    private fun requestActivationCode(){
        // The activation-code path carries no identifier. It uses replaceFragment, while accepted
        // QR codes clear the back stack.
        val newFragment = RegisterTaskFragment()
        newFragment.qrIdentifier = null
        newFragment.activationCodeRequested = true
        FragmentUtil.replaceFragment(fragmentActivity, newFragment)
    }


    // -------- ConfirmCallbackInterface --------- //

    override fun confirm(notificationId: Int) {
        // Dismissing the wrong-code notice needs no action, because qrCodeHandled is still false
        // and the analyzer keeps delivering frames. Any other id is logged and passed to
        // handleError.
        when (notificationId) {
            NOTIFICATION_ID_WRONG_QR_CODE -> {
                // Nothing to do
            }
            else -> {
                LOGGER.error("Unknown notificationId")
                fragmentActivity.handleError(NOTIFICATION_ID_WRONG_QR_CODE)
            }
        }
    }


    // -------- end of ConfirmCallbackInterface --------- //

    @Synchronized
    private fun handleQRCodeContent(qrCodeData: String) {
        LOGGER.debug("Received qr code $qrCodeData")
        // The method is synchronized on the fragment and sets the flag inside handleValidQRCode.
        // This makes check and set one step for callbacks from the analyzer thread and the main
        // thread.
        if(qrCodeHandled){
            LOGGER.warn("qrCodeHandled=true - abort!")
            return
        }
        // Only codes that QrUtil.setServerFromQrCode accepts against the stored server reach the
        // dispatch below.
        if(QrUtil.setServerFromQrCode(context, qrCodeData, PreferenceData.getServer(context))){
            handleValidQRCode(qrCodeData)
        } else {
            notifyWrongQrCode()
            // A rejected code leaves the flag false, so the next decoded frame is tried again.
            qrCodeHandled = false
        }
    }
    /**
     * Dispatches on the parsed identifier and type. For example, a code with an identifier and
     * type "2" opens EIDRegisterTaskFragment as a pre-registration with no TAN, and type "3" opens
     * it with a TAN required.
     */
    private fun handleValidQRCode(qrCodeData: String) {
        // we got a valid qrcode, server is permissible

        fragmentActivity.server = PreferenceData.getServer(context)
        val qrIdentifier = JsonUtil.parse("qridentifier", qrCodeData)
        val qrTypeString = JsonUtil.parse("type", qrCodeData)
        if(qrIdentifier == null){
            //qrCode without an identifier, wrong backend
            LOGGER.debug("qrIdentifier==null ; start notifyWrongQrCode")
            notifyWrongQrCode()
        } else if("1" == qrTypeString) {
            LOGGER.debug("type==1 ; start RegisterTaskFragment")
            val newFragment = RegisterTaskFragment()
            newFragment.qrIdentifier = qrIdentifier
            FragmentUtil.clearBackstackAndSetNewTopActivity(fragmentActivity, newFragment)
            qrCodeHandled = true
        } else if("2" == qrTypeString){
            LOGGER.debug("type==2 ; start EIDRegisterTaskFragment, prereg")
            val newFragment = EIDRegisterTaskFragment()
            newFragment.tanRequired = false
            newFragment.qrIdentifier = qrIdentifier
            newFragment.qrCodeData = qrCodeData
            newFragment.preRegistration = true
            FragmentUtil.clearBackstackAndSetNewTopActivity(fragmentActivity, newFragment);
            qrCodeHandled = true
        } else if("3" == qrTypeString){
            LOGGER.debug("type==1 ; start EIDRegisterTaskFragment, tanrequired")
            val newFragment = EIDRegisterTaskFragment()
            newFragment.tanRequired = true
            newFragment.qrIdentifier = qrIdentifier
            newFragment.qrCodeData = qrCodeData
            newFragment.preRegistration = false
            FragmentUtil.clearBackstackAndSetNewTopActivity(fragmentActivity, newFragment)
            qrCodeHandled = true
        } else {
            LOGGER.debug("else ; start notifyWrongQrCode")
            notifyWrongQrCode()
            qrCodeHandled = false
        }
    }

    companion object {
        /**
         * Links the wrong-code notice sent by notifyWrongQrCode to the branch that handles it in
         * confirm.
         */
        private const val NOTIFICATION_ID_WRONG_QR_CODE = 1
    }
}
