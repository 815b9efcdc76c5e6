/*
 * Fetches one document by external code from the server and shows it in the given views: the first
 * returned item, if it is an image, fills the image view and the text view. An empty result hides
 * the parent view instead. The views are held through weak references, so a response that arrives
 * after they are gone changes nothing. Construct with the views and a size limit, then call
 * getDocument.
 */
package workers;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import businessobjects.DMS.DmsDocument;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASErrorType;
import businessobjects.Utils;

import com.mivalin.nemofive.net.DasRequest;
import com.mivalin.nemofive.net.GetCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BitmapDownloadTask {
    /**
     * Each of these three references is checked with get() before use, because a view can be
     * collected while the request is in flight.
     */
    private final WeakReference<ImageView> imageViewReference;
    private final WeakReference<TextView> textViewReference;
    private final WeakReference<View> parentViewReference;
    /**
     * Sent to the server as a query parameter, so 400 becomes "maxsize=400".
     */
    private final int mMaxSize;

    public BitmapDownloadTask(View parentView, TextView textView, ImageView imageView, int maxsize) {
        imageViewReference = new WeakReference<>(imageView);
        textViewReference = new WeakReference<>(textView);
        parentViewReference = new WeakReference<>(parentView);
        mMaxSize = maxsize;
    }

    public void getDocument(String externalID) {
        // get the photo from the server
        String url = "/externalcode/" + externalID;
        // Filled by onDataReceived, which may run more than once, and read only in onDataComplete.
        // It is final so the anonymous callback can capture it.
        final List<DmsDocument> docs = new ArrayList<>();
        List<String> parameters = new ArrayList<>();
        parameters.add("maxsize=" + mMaxSize);
        DasRequest.get(DmsDocument.class, url, parameters,
                new GetCallback() {
                    @Override
                    public <T extends MAS.IMASObject> void onDataReceived(List<T> data) {
                        for (T entry : data) {
                            // The cast relies on the request having been typed with
                            // DmsDocument.class.
                            docs.add((DmsDocument) entry);
                        }
                    }

                    @Override
                    public void onDataComplete(String lastUrl) {
                        // display the returned data
                        if (!docs.isEmpty()) {
                            // Only the first document is used. A non-image result leaves every
                            // view unchanged and the parent visible.
                            if (docs.get(0).isImage()) {
                                String imgstr = docs.get(0).getContents();
                                // Keeps only the text after the first comma, so "prefix,payload"
                                // becomes "payload" before Base64 decoding.
                                if (imgstr.contains(",")) {
                                    imgstr = imgstr.substring(imgstr.indexOf(",") + 1);
                                }
                                Bitmap image = Utils.Image.decodeBase64(imgstr);
                                if (imageViewReference.get() != null) {
                                    imageViewReference.get().setImageBitmap(image);
                                }
                                if (textViewReference.get() != null) {
                                    textViewReference.get().setText(docs.get(0).toString());
                                }
                            }
                        } else {
                            // No documents at all hides the whole parent view.
                            if (parentViewReference.get() != null) {
                                parentViewReference.get().setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onError(MASErrorType error) {
                    }
                });
    }
}
