package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import businessobjects.DMS.DmsDocument;
import businessobjects.Utils;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mivalin.nemofive.R;

import helpers.GlideApp;
import helpers.GlideRequest;

import java.util.Arrays;
import java.util.List;

import views.TouchImageView;

/**
 * Pages one document per position through a ViewPager. changedPages flags the positions whose page
 * must be rebuilt. getItemPosition answers POSITION_NONE for flagged or out-of-range pages, so
 * after notifyDataSetChanged the pager destroys them and calls instantiateItem again, which clears
 * the flag. Each page view is tagged with the position it was built for. Images load through Glide
 * from the local copy or from the URL, videos get a thumbnail bitmap, and other local files show
 * their type icon.
 */
public class DocumentAdapter extends PagerAdapter {
    private final List<DmsDocument> mDocList;
    final LayoutInflater inflater;
    /**
     * Indexed by page position; its length can trail the list size until getCount grows it.
     */
    private boolean[] changedPages;
    private final Context mCtx;

    private static final String TAG = "DocumentAdapter";

    public DocumentAdapter(Context context, List<DmsDocument> docList) {
        this.mDocList = docList;
        this.mCtx = context;
        this.inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        changedPages = new boolean[getPageCount()];
    }

    @Override
    public int getCount() {
        int pageCount = getPageCount();

        // Make sure the array of changed flags is big enough
        if (pageCount > changedPages.length) {
            changedPages = new boolean[pageCount];
            // The newest page is marked as changed
            changedPages[pageCount - 1] = true;
        }

        return pageCount;
    }

    public void addDocument(DmsDocument dmsDocument) {

        int originalCount = getPageCount();

        mDocList.add(dmsDocument);
        // Only when add left the page count the same is the last existing page flagged here; a
        // count that grew is handled by getCount.
        if (originalCount == getPageCount())
            changedPages[originalCount - 1] = true;
        notifyDataSetChanged();
    }

    public void removeDocument(DmsDocument dmsDocument) {
        mDocList.remove(dmsDocument);
        // A removal can shift every later index, so every page is flagged and rebuilt.
        changedPages = new boolean[getPageCount()];
        Arrays.fill(changedPages, true);
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // The tag holds the position the page was built for; a position at or past the array
        // length means the page no longer exists, e.g. page 3 after the list shrank to 3
        // documents.
        Integer position = (Integer) ((LinearLayout) object).getTag();
        if (position >= changedPages.length)
            return POSITION_NONE;

        if (changedPages[position]) {
            return POSITION_NONE;
        }
        return POSITION_UNCHANGED;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.list_item_document, container, false);
        TouchImageView picture = layout.findViewById(R.id.imageview1);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // A position past the list still gets an empty page so the pager has a view to show.
        if (position < mDocList.size()) {
            DmsDocument dmsDocument = mDocList.get(position);
            // A local copy is preferred. Without one only images load, from the URL, and other
            // documents show an empty page.
            if (dmsDocument.exists(picture.getContext().getContentResolver())) {
                if (dmsDocument.isImage()) {
                    // Images may be zoomed up to 4x, while video thumbnails and icons are fixed at
                    // 1x.
                    picture.setMaxZoom(4f);
                    // The thumbnail request loads the same source at 0.2 of the size, and Glide
                    // shows it until the full image is ready.
                    GlideRequest<Drawable> thumbnailRequest = GlideApp.with(picture.getContext()).asDrawable().sizeMultiplier(0.2f);
                    //Image
                    GlideApp.with(picture.getContext())
                            .load(dmsDocument.getLocation())
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .thumbnail(thumbnailRequest.load(dmsDocument.getLocation()))
                            .into(picture);
                } else if (dmsDocument.isVideo() && Utils.Image.getFilePathByUri(dmsDocument.getLocation()) != null) {
                    picture.setMaxZoom(1f);
                    //For video
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Size mySize = new Size(picture.getWidth(), picture.getMaxHeight());
                        picture.setImageBitmap(Utils.Image.loadThumbnail(Utils.Image.getFilePathByUri(dmsDocument.getLocation()), mySize, new CancellationSignal()));
                    } else
                        picture.setImageBitmap(Utils.Image.loadThumbnail(Utils.Image.getFilePathByUri(dmsDocument.getLocation()), 2));
                } else {
                    //other type
                    picture.setMaxZoom(1f);
                    picture.setImageDrawable(dmsDocument.getIconDrawable(mCtx));
                    // The icon is centred inside the view without being scaled up.
                    picture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
            } else {
                if (dmsDocument.isImage()) {
                    picture.setMaxZoom(4f);
                    GlideRequest<Drawable> thumbnailRequest = GlideApp.with(picture.getContext()).asDrawable().sizeMultiplier(0.2f);
                    //Image
                    GlideApp.with(picture.getContext())
                            .load(dmsDocument.getUrl())
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .thumbnail(thumbnailRequest.load(dmsDocument.getUrl()))
                            .into(picture);
                }
            }
        }

        // The tag is what getItemPosition later reads to find this page's position.
        layout.setTag(position);
        container.addView(layout, 0);

        // Clearing the flag lets the next notifyDataSetChanged keep this page as it is.
        changedPages[position] = false;

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the layout itself, so a plain identity check
        // is enough.
        return view == object;
    }

    private int getPageCount() {
        return mDocList.size();
    }

    public DmsDocument getDocument(int position) {
        // An empty list gives null; otherwise the position must be a valid index into the list.
        if (mDocList.isEmpty())
            return null;

        return mDocList.get(position);
    }

}
