/*
 * Shows an image registration as a table row with a description cell and an image view. The
 * image's DmsDocument is looked up locally by externalcode; when found, its description is shown
 * and the image is loaded from it, and when it is absent and downloading is allowed, a
 * BitmapDownloadTask is started with the row, text and image views. When absent and downloading is
 * off, only the row from the base class is returned. The overload without a download flag never
 * downloads.
 */
package businessobjects.Registration;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import businessobjects.DMS.DmsDocument;
import businessobjects.MDS.Settings.Block;
import businessobjects.Utils;

import com.mivalin.nemofive.NemoApplication;

import workers.BitmapDownloadTask;

public class ImageRegistration extends MASRegistration {

    private static final long serialVersionUID = 3624000243090632713L;
    public String externalcode;

    private String externalobjectid;

    public TableRow getTableRow(Context context, boolean downLoad, Block block) {

        TableRow tr = super.getTableRow(context, block);

        // Both the image height and the text's maximum height use this 200dp value.
        int imageHeight = (int) Utils.Views.getDpPixels(context, 200);

        //Without a local document and without downloading there is nothing to show
        DmsDocument dmsDocument = NemoApplication.dbHelper.getDocumentByExternalCode(this.externalcode);
        if (dmsDocument == null && !downLoad)
            return tr;

        //Initialize the holder view for the image
        ImageView iv = new ImageView(context);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        TableRow.LayoutParams p = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, imageHeight);
        // 5dp margins above and below separate the image from neighbouring rows.
        p.setMargins(0, (int) Utils.Views.getDpPixels(context, 5), 0, (int) Utils.Views.getDpPixels(context, 5));
        iv.setLayoutParams(p);

        TextView text = Utils.Views.addText(context, tr, dmsDocument != null ? dmsDocument.getDescription() : "");
        // Width 0 with weight 1 gives the description the width left beside the image.
        text.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));
        text.setMaxHeight(imageHeight);

        // The image view is added after the text, so the row reads description, then image.
        tr.addView(iv);
        //Download the image when it is not available locally, otherwise load it from the document
        if (downLoad && dmsDocument == null) {
            downLoadBitmap(tr, text, iv, imageHeight);
        } else {
            dmsDocument.loadImage(iv);
        }
        return tr;
    }

    @Override
    public TableRow getTableRow(Context context, Block block) {
        // Plain row building never starts a download.
        return getTableRow(context, false, block);
    }

    /*
     * Download the document using the bitmap download task
     */
    private void downLoadBitmap(TableRow tr, TextView text, ImageView imageView, int imageHeight) {
        // Passes the row, text and image views with the height to the task and asks it for the
        // document with this external code.
        new BitmapDownloadTask(tr, text, imageView, imageHeight).getDocument(this.externalcode);
    }

    public String getExternalObjectId() {
        return externalobjectid;
    }

    public void setExternalObjectId(String externalObjectId) {
        this.externalobjectid = externalObjectId;
    }

    /**
     * The sync path segment for image registrations.
     */
    public static String getSyncPath() {
        return "images";
    }

    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement stm) {
        return null;
    }
}
