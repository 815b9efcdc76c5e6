/*
 * Shows the images of a task in a swipeable pager, starting at a chosen document. The task comes
 * either from a serialized MarlinTask argument or from the inherited mTaskID, which is looked up
 * in the database. onCreateView reads the arguments, inflates the photo layout with its overlays
 * hidden, and calls updatePager. updatePager gathers the image documents on a background thread,
 * then sets the adapter and the selected page on the UI thread. If neither task is available, the
 * frame holds the bare layout and no pager is set up.
 */
package com.mivalin.nemofive.fragments;

import adapters.DocumentAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import businessobjects.DMS.DmsDocument;
import businessobjects.MAS.Task;
import businessobjects.MAS.TaskDocument;
import businessobjects.MDS.Translation;
import businessobjects.Marlin.MarlinTask;
import businessobjects.Marlin.MarlinTaskDocument;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.Trace;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import transformers.ZoomOutPageTransformer;

import views.ViewPager;

public class ImagePagerFragment extends BaseEditFragment {

    // the fragment initialization parameters
    private static final String DOCUMENTID = "DOCUMENTID";
    private static final String MARLINTASK = "MARLINTASK";
    private ViewPager mGalleryViewPager;
    /**
     * Id of the page to show first; if it is null or matches no document, the pager stays on its
     * first page.
     */
    private UUID mSelectDocumentId;
    private MarlinTask mMarlinTask;
    private Task mTask;

    @Override
    @Trace
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("ImagePagerFragment");
    }

    @Override
    @Trace
    public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {

        mTitle = Translation.Translate(mInflater.getContext(), R.string.images);
        if (getArguments() != null) {
            mSelectDocumentId = (UUID) getArguments().getSerializable(DOCUMENTID);
            mMarlinTask = (MarlinTask) getArguments().getSerializable(MARLINTASK);
        }


        // When mTaskID is set, the task is loaded from the database; both mTask and mMarlinTask
        // can end up set, and updatePager then prefers mTask.
        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        mFrameLayout = new FrameLayout(mInflater.getContext());
        View photo = mInflater.inflate(
                R.layout.photoedit, container, false);
        mFrameLayout.addView(photo);


        // The pager is only configured when there is a task to read images from; otherwise the
        // returned frame contains the unwired layout.
        if (mTask != null || mMarlinTask != null) {
            mGalleryViewPager = photo.findViewById(R.id.galleryviewpager);
            mGalleryViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
            photo.findViewById(R.id.photo_tools_overlay).setVisibility(View.GONE);
            photo.findViewById(R.id.photo_details_overlay).setVisibility(View.GONE);
            updatePager();
        }

        return mFrameLayout;
    }

    private void updatePager() {
        // Loads documents off the UI thread because the task path queries the database; the
        // activity is taken once at the start, and if the fragment is already detached nothing
        // happens.
        final Thread thread = new Thread(() -> {
            final Activity activity = getActivity();
            final List<DmsDocument> documents = new ArrayList<>();
            if (activity != null) {
                // The Task path wins whenever mTask has documents: their external codes select the
                // matching images for the task id. The MarlinTask list is used only if mTask is
                // null or has no documents.
                if (mTask != null && mTask.getDetails().getDocuments().isEmpty() == false) {
                    List<String> documentCodes = new ArrayList<>();
                    for(TaskDocument taskDocument : mTask.getDetails().getDocuments()) {
                        documentCodes.add(taskDocument.externalcode);
                    }
                    documents.addAll(NemoApplication.dbHelper.getImagesByTaskId(mTask.getId(), documentCodes));
                } else if (mMarlinTask != null && mMarlinTask.documents != null && mMarlinTask.documents.isEmpty() == false) {
                    for(MarlinTaskDocument taskDocument : mMarlinTask.documents) {
                        // Only documents that report themselves as images become pager pages.
                        if(taskDocument.document.isImage()){
                            documents.add(taskDocument.document);
                        }
                    }
                }

                // With no images the pager keeps no adapter and shows nothing.
                if (documents.isEmpty() == false) {
                    activity.runOnUiThread(() -> {
                        // The fragment can be detached between posting and running this block, so
                        // the context is checked again.
                        if (getContext() != null) {
                            mGalleryViewPager.setAdapter(new DocumentAdapter(getContext(), documents));
                            // Set selected document:
                            int selectedDocIndex = -1;
                            // Takes the first document whose id matches; for example, documents A,
                            // B, C with the id of B give index 1 and open on the second page.
                            for (DmsDocument d : documents) {
                                if (d.getId().equals(mSelectDocumentId)) {
                                    selectedDocIndex = documents.indexOf(d);
                                    break;
                                }
                            }
                            if (selectedDocIndex >= 0) {
                                mGalleryViewPager.setCurrentItem(selectedDocIndex);
                            }
                        }
                    });
                }
            }
        });
        // The thread is started and not tracked; its result is applied only through the UI-thread
        // post above.
        thread.start();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param marlinTask Task whose images are shown.
     * @param documentId Document selected initially.
     * @return A new instance of fragment ImagePagerFragment.
     */
    public static BaseFragment newInstance(MarlinTask marlinTask, UUID documentId) {
        ImagePagerFragment fragment = new ImagePagerFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(MARLINTASK, marlinTask);
        bundle.putSerializable(DOCUMENTID, documentId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static BaseFragment newInstance(UUID taskID, UUID documentId) {
        ImagePagerFragment fragment = new ImagePagerFragment();
        Bundle bundle = new Bundle();
        // This fragment never reads the "TASKID" key itself; onCreateView relies on the inherited
        // mTaskID instead.
        bundle.putSerializable("TASKID", taskID);
        bundle.putSerializable(DOCUMENTID, documentId);
        fragment.setArguments(bundle);
        return fragment;
    }

}
