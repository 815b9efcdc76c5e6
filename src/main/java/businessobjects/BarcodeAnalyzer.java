/*
 * Runs each CameraX analysis frame through an ML Kit barcode scanner limited to eight formats and
 * reports the outcome through callbacks. The constructor builds the scanner once, and analyze
 * reuses it for every frame. analyze wraps the frame's media image with its rotation, hands it to
 * the optional image listener, then starts asynchronous detection. Success passes the barcode list
 * and the frame to the scan listener. Failure logs and passes false with a null list. Completion
 * closes the frame.
 */
package businessobjects;

import android.annotation.SuppressLint;
import android.media.Image;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.List;

public class BarcodeAnalyzer implements ImageAnalysis.Analyzer {

    private static final String TAG = "BarcodeAnalyzer";
    private final OnScanListener mScanListener;
    private final OnImageListener mImageListener;
    /**
     * Built once in the constructor and shared by every analyze call.
     */
    private final BarcodeScanner mScanner;

    public BarcodeAnalyzer(OnScanListener ScanListener, OnImageListener ImageListener) {
        mScanListener = ScanListener;
        mImageListener = ImageListener;

        // Initialize a Barcode Scanner for the supported formats
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE,
                        Barcode.FORMAT_PDF417, Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_128,
                        Barcode.FORMAT_EAN_8, Barcode.FORMAT_EAN_13, Barcode.FORMAT_UPC_A,
                        Barcode.FORMAT_UPC_E)
                .build();

        mScanner = BarcodeScanning.getClient(options);
    }

    @Override
    @SuppressLint("UnsafeOptInUsageError")
    public void analyze(@NonNull final ImageProxy imageProxy) {

        // The frame can carry no media image, and then nothing below runs.
        final Image mediaImage = imageProxy.getImage();

        if (mediaImage != null) {
            // Passing the frame's rotation lets ML Kit read the image upright.
            final InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
            // The image listener is optional, unlike the scan listener, which is called without a
            // null check.
            if (mImageListener != null) {
                mImageListener.OnImage(image);
            }

            // Detection runs asynchronously, so analyze returns before any listener fires.
            Task<List<Barcode>> barcodeScanTask = mScanner.process(image);

            barcodeScanTask.addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                @Override
                public void onSuccess(List<Barcode> barcodes) {
                    mScanListener.OnScan(true, barcodes, imageProxy);
                }
            });
            barcodeScanTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    LogInstrumentation.w(TAG, "Barcode scan failed." + e);
                    // Failure reports false with a null list, so OnScan must handle a null
                    // barcodes argument.
                    mScanListener.OnScan(false, null, imageProxy);
                }
            });
            // Runs after either success or failure, so the frame is closed in both cases.
            barcodeScanTask.addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                @Override
                public void onComplete(@NonNull Task<List<Barcode>> task) {
                    // When the image is from CameraX analysis
                    // use case, must call image.close() on received
                    // images when finished using them. Otherwise,
                    // new images may not be received or
                    // the camera may stall.
                    imageProxy.close();
                }
            });
        }
    }

    /**
     * Receives the still-open frame along with the detection outcome.
     */
    public interface OnScanListener {
        public void OnScan(boolean success, List<Barcode> barcodes, ImageProxy image);
    }

    public interface OnImageListener {
        public void OnImage(InputImage image);
    }
}
