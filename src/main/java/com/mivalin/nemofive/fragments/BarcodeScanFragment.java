/*
 * Shows a back-camera preview with a scan frame, feeds frames to a barcode analyzer, and returns a
 * barcode to the caller once the same value has been read inside the frame enough times in a row.
 * onResume starts the camera and onPause stops it. startCamera fetches the camera provider
 * asynchronously, and bindPreview binds a preview and an image-analysis use case to the fragment
 * lifecycle. The analyzer reports through two listeners: onImage tracks brightness to switch the
 * torch on in the dark, and onScan redraws the overlay and counts matching reads. On success the
 * value is posted as a fragment result and the fragment pops itself.
 */
package com.mivalin.nemofive.fragments;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import businessobjects.BarcodeAnalyzer;
import businessobjects.MDS.Translation;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import views.BarcodeGraphic;
import views.GraphicOverlay;
import views.ScanGraphic;

public class BarcodeScanFragment extends BaseFragment {

    public static final String BARCODE_RESULT = "barcodescanned";
    public static final String BARCODE = "barcode";
    /**
     * Single thread on which CameraX hands analysis frames to the BarcodeAnalyzer; it is shut down
     * in onDestroy.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Analysis target resolution in landscape; bindPreview swaps the two values for portrait,
     * giving 768x1024.
     */
    private static final int TARGET_HEIGHT = 768;
    private static final int TARGET_WIDTH = 1024;
    /**
     * A barcode is accepted only when the read counter goes above this value, that is, on the
     * third consecutive identical read inside the scan area.
     */
    private static final int SUCCESS_SCANS = 2;
    private PreviewView mPreviewView;
    private GraphicOverlay mGraphicOverlay;
    private ScanGraphic mScanGraphic;
    private ProcessCameraProvider mCameraProvider;
    /**
     * Set in onCreateView, startCamera and stopCamera; onConfigurationChanged reads it to decide
     * whether to rebind.
     */
    private Boolean mStopped;
    /**
     * Counts consecutive reads of mScanResult; onScan resets it to 1 when a different value
     * appears.
     */
    private int mScanSuccess = 0;
    private String mScanResult;
    private Camera mCamera;
    /**
     * Brightness (0-255) below which the torch is switched on, read from settings in onCreateView;
     * a value of 0 or less turns the torch logic off.
     */
    private int mLuminanceThreshold;

    private final int mLensFacing = CameraSelector.LENS_FACING_BACK;
    private final List<Integer> mLuminanceValues = new ArrayList<>();

    private final BarcodeAnalyzer.OnImageListener onImage = new BarcodeAnalyzer.OnImageListener() {
        @Override
        public void OnImage(InputImage inputImage) {
            // Brightness is sampled only when a threshold is set, the camera is bound and it has a
            // flash unit to use as a torch.
            if (mLuminanceThreshold > 0 && mCamera != null && mCamera.getCameraInfo().hasFlashUnit()) {
                int luminance = getLuminance(inputImage);

                mLuminanceValues.add(luminance);

                LogInstrumentation.i("BarcodeScanFragment", "Luminance: " + luminance);

                // Samples are evaluated in batches: when the sixth value arrives, the batch is
                // averaged and cleared, so a decision is made once every six frames.
                if (mLuminanceValues.size() > 5) {
                    int sum = 0;
                    for (int i : mLuminanceValues) {
                        sum += i;
                    }
                    BigDecimal bigsum = new BigDecimal(sum);
                    BigDecimal bigval = new BigDecimal(mLuminanceValues.size());
                    // The divide keeps the scale of the integer sum, so the average is rounded up
                    // to a whole number: samples 40, 42, 38, 45, 41, 39 sum to 245, and 245/6 is
                    // 40.83, which gives 41.
                    double avg = bigsum.divide(bigval, RoundingMode.CEILING).doubleValue();

                    LogInstrumentation.i("BarcodeScanFragment", "Average luminance: " + avg);

                    mLuminanceValues.clear();

                    // Both the latest frame and the batch average must be dark, so a single dark
                    // frame cannot switch the torch on; with threshold 50, latest 39 and average
                    // 41, the torch turns on.
                    if (luminance < mLuminanceThreshold && avg < mLuminanceThreshold) {
                        mCamera.getCameraControl().enableTorch(true);
                    }
                }
            }
        }
    };

    private final BarcodeAnalyzer.OnScanListener onScan = new BarcodeAnalyzer.OnScanListener() {
        @Override
        public void OnScan(boolean scanInProgress, List<Barcode> results, ImageProxy imageProxy) {
            // Frames can still arrive after onDestroyView has set the overlay to null.
            if (mGraphicOverlay == null) return;

            int rotation = imageProxy.getImageInfo().getRotationDegrees();

            // At 90 or 270 degrees the image is sideways relative to the screen, so width and
            // height are swapped to map coordinates onto the upright preview; for example, a
            // 1024x768 frame rotated 90 is mapped as 768x1024.
            if (rotation == 0 || rotation == 180)
                mGraphicOverlay.setImageSourceInfo(imageProxy.getWidth(), imageProxy.getHeight(), false);
            else
                mGraphicOverlay.setImageSourceInfo(imageProxy.getHeight(), imageProxy.getWidth(), false);

            // The overlay size is updated on every frame, but drawing and counting happen only
            // while a scan is in progress.
            if (!scanInProgress)
                return;

            // The overlay is rebuilt each frame: the scan frame is added back after clear, then
            // only barcodes inside it are drawn.
            mGraphicOverlay.clear();
            mGraphicOverlay.add(mScanGraphic);

            if (results.isEmpty()) return;

            for (Barcode barcode : results) {
                BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay, barcode);

                // A barcode without a bounding box cannot be placed against the scan area, so it
                // is skipped.
                if (barcode.getBoundingBox() == null) continue;

                // The box is converted from image coordinates to overlay coordinates before the
                // containment test, with arguments in the order top, left, bottom, right.
                if (mScanGraphic.withinScanArea(
                        graphic.translateY(barcode.getBoundingBox().top),
                        graphic.translateX(barcode.getBoundingBox().left),
                        graphic.translateY(barcode.getBoundingBox().bottom),
                        graphic.translateX(barcode.getBoundingBox().right))) {
                    mGraphicOverlay.add(graphic);

                    // First read: remember its value and count it once.
                    if (mScanResult == null) {
                        mScanResult = getBarcode(barcode);
                        mScanSuccess++;
                        continue;
                    }

                    // The same value extends the run, and a different value starts a new run at 1,
                    // so only consecutive identical reads count; for example, A, A, A gives counts
                    // 1, 2, 3 and is accepted on the third read, while A, B, B, B accepts B on the
                    // fourth read.
                    if (mScanResult.equals(getBarcode(barcode))) {
                        mScanSuccess++;
                        if (mScanSuccess > SUCCESS_SCANS) {
                            scanSuccess(barcode);
                            // Return at once so that no other barcode in this frame changes state
                            // after the camera has stopped.
                            return;
                        }
                    } else {
                        mScanSuccess = 1;
                        mScanResult = getBarcode(barcode);
                    }
                }
            }
        }
    };

    public BarcodeScanFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("BarcodeScanFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.barcodescan_view, container, false);
        mTitle = Translation.Translate(inflater.getContext(), R.string.scan_barcode);
        // Nothing is bound yet; onResume starts the camera.
        mStopped = true;

        mPreviewView = view.findViewById(R.id.viewFinder);
        mGraphicOverlay = view.findViewById(R.id.overlay);
        mLuminanceThreshold = NemoApplication.getSettings().getBarcodeLuminanceThreshold();

        return view;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebind only if the camera was running, so that bindPreview picks the target size for the
        // new orientation.
        if (!mStopped) {
            stopCamera();
            startCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();

        stopCamera();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mPreviewView = null;
        mGraphicOverlay = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Camera use cases are released before the analysis thread is shut down.
        stopCamera();
        ((ExecutorService) executor).shutdown();
    }

    /**
     * The provider arrives asynchronously, and the listener runs on the main thread, stores the
     * provider for stopCamera and binds the use cases. mStopped is cleared right away, before
     * binding has finished.
     */
    private void startCamera() {
        if (getContext() == null)
            return;

        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());

        cameraProviderFuture.addListener(() -> {
            try {
                mCameraProvider = cameraProviderFuture.get();
                bindPreview(mCameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                // TODO: No se pudo acceder a la camara
                LogInstrumentation.e("BarcodeScanFragment", "Camera provider unavailable", e);
            }
        }, ContextCompat.getMainExecutor(getContext()));

        mStopped = false;
    }

    /**
     * Unbinds every use case once a provider has been obtained, and clears mCamera, which also
     * stops the torch checks in onImage.
     */
    private void stopCamera() {
        mStopped = true;
        if (mCameraProvider != null) mCameraProvider.unbindAll();
        mCamera = null;
    }

    /**
     * Builds preview and analysis use cases for the back lens, binds them to this fragment's
     * lifecycle, then adds the scan frame to the overlay. It relies on mPreviewView and
     * mGraphicOverlay, so the view must exist.
     */
    @SuppressLint("UnsafeOptInUsageError")
    void bindPreview(ProcessCameraProvider cameraProvider) {
        if (getContext() == null)
            return;

        Size finalSize;

        // Landscape asks for 1024x768 and portrait for 768x1024, so the analysis frame matches the
        // screen's shape.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            finalSize = new Size(TARGET_WIDTH, TARGET_HEIGHT);
        else
            finalSize = new Size(TARGET_HEIGHT, TARGET_WIDTH);

        Preview preview = new Preview
                .Builder()
                .build();

        CameraSelector cameraSelector = new CameraSelector
                .Builder()
                .requireLensFacing(mLensFacing)
                .build();

        // While the analyzer is busy only the newest frame is kept, so slow decoding drops frames
        // instead of queueing them.
        ImageAnalysis imageAnalysis = new ImageAnalysis
                .Builder()
                .setTargetResolution(finalSize)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        imageAnalysis.setAnalyzer(executor, new BarcodeAnalyzer(onScan, onImage));

        preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());

        // Drops use cases from any earlier bind so that only this preview and analysis pair stays
        // attached.
        cameraProvider.unbindAll();

        // The returned camera is kept for torch control and for the flash-unit check in onImage.
        mCamera = cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);

        float scanSize = getContext().getResources().getDimension(R.dimen.scan_area_width);

        // The scan frame is 70% as tall as it is wide; for example, a 300px width gives a 210px
        // height.
        mScanGraphic = new ScanGraphic(mGraphicOverlay, scanSize, (float) (scanSize * 0.7));
        mGraphicOverlay.add(mScanGraphic);
    }

    /**
     * Returns the mean of the first plane's bytes, each read as unsigned 0-255 through & 0xFF, or
     * 100 when there is no plane data. Integer division truncates: bytes 16, 32, 255, 0 give 303/4
     * = 75.
     */
    private int getLuminance(InputImage image) {
        if (image == null || image.getPlanes() == null) {
            return 100;
        }

        int lSize = image.getPlanes()[0].getBuffer().remaining();
        byte[] rawLuminance = new byte[lSize];

        image.getPlanes()[0].getBuffer().get(rawLuminance);

        int sum = 0;
        for (int i = 0; i < lSize; i++) {
            sum += rawLuminance[i] & 0xFF;
        }

        return lSize == 0 ? 100 : (sum / lSize);
    }

    /**
     * Returns null when there is no raw value. For Code 128, every occurrence of the text ]C1 is
     * removed, so reads with and without that text compare equal in onScan.
     */
    private String getBarcode(Barcode barcode) {
        if (barcode.getRawValue() == null) {
            return null;
        }

        if (barcode.getFormat() == Barcode.FORMAT_CODE_128)
            return barcode.getRawValue().replace("]C1", "");

        return barcode.getRawValue();
    }

    /**
     * Stops the camera before handing back the result so analysis ends, then posts the value under
     * BARCODE in a result keyed BARCODE_RESULT and pops this fragment. Without an activity,
     * nothing is delivered.
     */
    private void scanSuccess(Barcode barcode) {
        String barcodeValue = getBarcode(barcode);

        stopCamera();

        Bundle bundle = new Bundle();
        bundle.putString(BARCODE, barcodeValue);

        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().setFragmentResult(BARCODE_RESULT, bundle);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Creates the fragment with an empty argument bundle; it takes no parameters.
     */
    public static BaseFragment newInstance() {
        BarcodeScanFragment fragment = new BarcodeScanFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

}
