/*
 * Scans QR codes from a camera preview, with scanning as the flag shared between threads.
 * initCamera sets the flag and fetches the CameraX provider asynchronously; bindCamera then binds
 * a preview and an image analysis whose analyzer runs on its own single-thread executor. Frames
 * with a code reach onQrViewResult on that thread, which posts to the UI thread, where the flag
 * admits one result and clears itself. pauseCamera clears the flag, unbinds both use cases and
 * shuts the executor down.
 */
package at.lanrotia.mobsig.library.qr;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Camera preview that scans for a QR code (CameraX preview plus QrCodeAnalyzer) and reports to a
 * QrViewFinderAndPreviewListener on the UI thread. The camera runs between initCamera and
 * pauseCamera; after the first code found no further result is reported until initCamera is
 * called again. The camera is bound to the LifecycleOwner the view's context belongs to.
 */
public class QrViewFinderAndPreview extends FrameLayout implements QrViewFinderAndPreviewListener {

    private final static Logger LOGGER = LoggerFactory.getLogger(QrViewFinderAndPreview.class);

    private final PreviewView previewView;
    private QrViewFinderAndPreviewListener listener;
    private ProcessCameraProvider cameraProvider;
    private Preview preview;
    private ImageAnalysis imageAnalysis;
    private ExecutorService analyzerExecutor;
    /** true between initCamera and pauseCamera or the first result */
    private volatile boolean scanning = false;

    public QrViewFinderAndPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        previewView = new PreviewView(context);
        addView(previewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(QrViewFinderAndPreviewListener listener) {
        this.listener = listener;
    }

    /**
     * Starts preview and analysis; the camera is bound once CameraX is ready.
     */
    public void initCamera() {
        LOGGER.debug("initCamera");
        // Set before the provider is ready, so a pauseCamera that arrives in the meantime can stop
        // the binding by the check below.
        scanning = true;
        final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(getContext());
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
                // If pauseCamera ran before the future completed, the provider is kept but nothing
                // is bound.
                if (scanning) {
                    bindCamera();
                }
            } catch (RuntimeException e) {
                LOGGER.error("initCamera", e);
                onQrViewRuntimeException(e);
            } catch (Exception e) {
                LOGGER.error("initCamera", e);
                onQrViewException(e);
            }
        }, ContextCompat.getMainExecutor(getContext()));
    }

    /**
     * Stops preview and analysis.
     */
    public void pauseCamera() {
        LOGGER.debug("pauseCamera");
        scanning = false;
        // preview is null until the first bind; preview and imageAnalysis are always assigned
        // together in bindCamera.
        if (cameraProvider != null && preview != null) {
            cameraProvider.unbind(preview, imageAnalysis);
        }
        if (analyzerExecutor != null) {
            analyzerExecutor.shutdown();
            // Nulled so the next bindCamera creates a fresh executor, because a shut-down executor
            // cannot take new tasks.
            analyzerExecutor = null;
        }
    }

    private void bindCamera() {
        CameraSelector cameraSelector;
        try {
            cameraSelector = cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
                    ? CameraSelector.DEFAULT_BACK_CAMERA : CameraSelector.DEFAULT_FRONT_CAMERA;
        } catch (Exception e) {
            // If the camera query throws, the back camera is used anyway.
            cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
        }
        if (preview != null) {
            // Drops the use cases of an earlier bind, for example when initCamera runs twice
            // without pauseCamera in between.
            cameraProvider.unbind(preview, imageAnalysis);
        }
        preview = new Preview.Builder().build();
        imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();
        if (analyzerExecutor == null) {
            analyzerExecutor = Executors.newSingleThreadExecutor();
        }
        imageAnalysis.setAnalyzer(analyzerExecutor, new QrCodeAnalyzer(this));
        cameraProvider.bindToLifecycle(getLifecycleOwner(), cameraSelector, preview, imageAnalysis);
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
    }

    private LifecycleOwner getLifecycleOwner() {
        Context ctx = getContext();
        // Walks down the wrapper chain; for example, a view created with a themed wrapper around
        // the activity reaches the activity here.
        while (!(ctx instanceof LifecycleOwner) && ctx instanceof ContextWrapper) {
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        if (!(ctx instanceof LifecycleOwner)) {
            throw new IllegalStateException("context of QrViewFinderAndPreview has no lifecycle");
        }
        return (LifecycleOwner) ctx;
    }

    /**
     * Called by QrCodeAnalyzer on the analyzer thread for every frame with a code.
     */
    @Override
    public void onQrViewResult(final String result) {
        // The check and the clear of scanning both run on the UI thread, so frames already queued
        // after the first hit report nothing.
        post(() -> {
            if (scanning && listener != null) {
                scanning = false;
                listener.onQrViewResult(result);
            }
        });
    }

    @Override
    public void onQrViewException(final Exception e) {
        // Errors are forwarded whether or not scanning is still on.
        post(() -> {
            if (listener != null) {
                listener.onQrViewException(e);
            }
        });
    }

    @Override
    public void onQrViewRuntimeException(final RuntimeException e) {
        post(() -> {
            if (listener != null) {
                listener.onQrViewRuntimeException(e);
            }
        });
    }
}
