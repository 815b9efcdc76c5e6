package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import businessobjects.DMS.DmsDocument;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mivalin.nemofive.R;

import helpers.GlideApp;
import helpers.GlideRequest;

import java.util.List;

/**
 * Shows documents either as grid tiles with a caption or as plain image rows, chosen once by
 * mGridView. Images and videos load through Glide from the local copy when it exists, or else from
 * the URL. Other documents show their type icon, centred. The layout's own scale type is kept in a
 * view tag on first bind, so a recycled row that an icon switched to CENTER_INSIDE can be restored
 * for media.
 */
public class DocumentListAdapter extends ArrayAdapter<DmsDocument> {
    private final LayoutInflater inflater;
    /**
     * Fixed at construction; it picks the row layout and whether a caption is shown.
     */
    private final boolean mGridView;

    public DocumentListAdapter(Context context, List<DmsDocument> dmsDocuments, boolean gridView) {
        super(context, R.layout.list_item_document, dmsDocuments);
        this.inflater = LayoutInflater.from(context);
        this.mGridView = gridView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DmsDocument dmsDocument = getItem(position);
        if (convertView == null) {
            if (mGridView) {
                convertView = inflater.inflate(R.layout.grid_item_document, parent, false);
            } else
                convertView = inflater.inflate(R.layout.imageview_document, parent, false);
        }

        ImageView picture = convertView.findViewById(R.id.picture);
        // Stored only once per view, so the value saved is the scale type from the layout, never
        // one set later by this adapter.
        if (picture.getTag(R.id.picture) == null)
            picture.setTag(R.id.picture, picture.getScaleType());
        View icon = convertView.findViewById(androidx.media.R.id.icon);

        // Set on every bind, so the video marker of a recycled row does not carry over to an image
        // or a file.
        icon.setVisibility((dmsDocument != null && dmsDocument.isVideo()) ? View.VISIBLE : View.GONE);

        if (dmsDocument != null) {
            if ((dmsDocument.isImage() || dmsDocument.isVideo())) {
                picture.setScaleType((ImageView.ScaleType) picture.getTag(R.id.picture));
                loadBitmap(dmsDocument, picture);
            } else {
                // Any Glide load still pending for this view is cleared first, so a late image
                // from the row's earlier document cannot replace the icon.
                GlideApp.with(getContext()).clear(picture);
                picture.setImageDrawable(dmsDocument.getIconDrawable(getContext()));
                picture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            // Only the grid layout has a caption.
            if (mGridView)
                ((TextView) convertView.findViewById(androidx.media.R.id.text)).setText(dmsDocument.toString());
        }
        return convertView;
    }

    private void loadBitmap(DmsDocument dmsDocument, ImageView imageView) {
        if (imageView.getContext() != null) {
            // Glide first shows a copy at 0.2 of the size, then swaps in the full image.
            GlideRequest<Drawable> thumbnailRequest = GlideApp.with(imageView.getContext()).asDrawable().sizeMultiplier(0.2f);
            // A document missing from local storage loads from its URL, and one present loads from
            // its local location.
            if (!dmsDocument.exists(imageView.getContext().getContentResolver())) {
                GlideApp.with(imageView.getContext())
                        .load(dmsDocument.getUrl())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .thumbnail(thumbnailRequest.load(dmsDocument.getUrl()))
                        .into(imageView);
            } else
                GlideApp.with(imageView.getContext())
                        .load(dmsDocument.getLocation())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .thumbnail(thumbnailRequest.load(dmsDocument.getLocation()))
                        .into(imageView);

        }
    }

}
