/*
 * Shows a swipeable pager of photos for a task, or for a temporary task, and lets the user edit,
 * save or delete the photo on screen. onCreateView reads the arguments and loads the task. It
 * returns the bare layout unless editing is allowed and a document id was given; otherwise it
 * wires the pager and both buttons and calls updatePager. updatePager builds the document list on
 * a background thread, then on the UI thread sets the adapter, selects the requested document and
 * fills the form. mDocument is the photo currently shown and is shared by the page listener,
 * fillForm and savePhoto.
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
import businessobjects.MDS.Translation;
import businessobjects.Registration.ImageRegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import transformers.ZoomOutPageTransformer;

import views.ClearEditText;
import views.DiscloseImageView;
import views.ViewPager;

public class PhotoEditFragment extends BaseEditFragment {
    /**
     * Argument keys; the task id is written under the literal "TASKID" in newInstance and reaches
     * this class through the inherited mTaskID.
     */
    private final static String DOCUMENTID = "DOCUMENTID";
    private final static String EXTERNALOBJECTID = "EXTERNALOBJECTID";
    private final static String TEMPTASKID = "TEMPTASKID";

    /**
     * Id of the document the pager should open on once updatePager has loaded the list.
     */
    private UUID mSelectDocumentId;
    /**
     * When not null, only registrations whose external object id equals this value are shown.
     */
    private String mExternalObjectId;
    private ClearEditText mEditDescription;
    private ViewPager mGalleryViewPager;
    /**
     * Stays null until updatePager finds the selected id or the user swipes to a page.
     */
    private DmsDocument mDocument;
    private Task mTask;
    /**
     * When set, documents are fetched by this id instead of through a Task's image registrations,
     * and saves are not marked dirty.
     */
    private UUID mTempTaskId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("PhotoEditFragment");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mTitle = Translation.Translate(inflater.getContext(), R.string.photos);

        if (getArguments() != null) {
            mExternalObjectId = getArguments().getString(EXTERNALOBJECTID);
            mSelectDocumentId = (UUID)getArguments().getSerializable(DOCUMENTID);
            mTempTaskId = (UUID)getArguments().getSerializable(TEMPTASKID);
        }

        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        mFrameLayout = new FrameLayout(inflater.getContext());
        final View view = inflater.inflate(R.layout.photoedit, container, false);
        mFrameLayout.addView(view);

        // Editing needs a temporary task or a started task (timesheets need not be started)
        if ((mTempTaskId == null) && (mTask == null || (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")))) {
            // Without a temporary task or an editable task, the inflated layout is returned with
            // no adapter or listeners, so the buttons do nothing.
            return mFrameLayout;
        }

        // Without a document to select, the layout is also left unwired.
        if (mSelectDocumentId == null) {
            return mFrameLayout;
        }

        mEditDescription = view.findViewById(R.id.edittext_photo_description);
        mGalleryViewPager = view.findViewById(R.id.galleryviewpager);
        mGalleryViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mGalleryViewPager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // The adapter stays null until the UI callback posted by updatePager sets it.
                if (mGalleryViewPager.getAdapter() != null) {
                    mDocument = ((DocumentAdapter)mGalleryViewPager.getAdapter()).getDocument(position);
                    fillForm();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        DiscloseImageView saveButton = view.findViewById(R.id.saveButton);
        DiscloseImageView deleteButton = view.findViewById(R.id.deleteButton);

        saveButton.setOnClickListener(onclick);
        deleteButton.setOnClickListener(onclick);

        // Loading runs off the main thread, so the pager and the description field stay empty
        // until the posted callback runs.
        updatePager();

        return mFrameLayout;
    }

    @Override
    public void onDestroyView() {
        // Clearing the pager reference makes a late updatePager callback skip its UI work once the
        // view is gone.
        super.onDestroyView();
        mEditDescription = null;
        mGalleryViewPager = null;
        mFrameLayout = null;
    }

    private void fillForm() {
        if (mDocument != null) {
            // A null description becomes empty text, so text from the previously shown photo is
            // not left in the field.
            mEditDescription.setText(mDocument.getDescription() != null ? mDocument.getDescription() : "");
        }
    }

    /**
     * With a temporary task, the document is re-pointed to that task and stored without the dirty
     * flag; otherwise it is stored dirty. If no document is current, nothing is stored, but the
     * click handler still calls goBack.
     */
    private void savePhoto() {
        if (mDocument != null) {
            mDocument.setDescription(mEditDescription.getText().toString());
            mDocument.setDirty(mTempTaskId == null);

            if (mTempTaskId != null) {
                mDocument.taskid = mTempTaskId;
            }

            NemoApplication.dbHelper.replaceObject(mDocument);
        }
    }

    private void removePhoto() {
        final int currentItem = mGalleryViewPager.getCurrentItem();

        // getCurrentItem can return 0 even when the adapter is empty, so the adapter's getDocument
        // may be asked for position 0 with no documents.
        if ((currentItem > -1) && (mGalleryViewPager.getAdapter() != null)) {
            final DmsDocument document = ((DocumentAdapter)mGalleryViewPager.getAdapter()).getDocument(currentItem);

            if ((document != null) && (getContext() != null)) {
                Dialogs.Confirm(getContext(),
                        Translation.Translate(getContext(), R.string.warning),
                        Translation.Translate(getContext(), R.string.delete_warning),
                        Translation.Translate(getContext(), R.string.cancel),
                        Translation.Translate(getContext(), R.string.ok),
                        view -> {
                            // Only the OK button acts; Cancel just closes the dialog and the
                            // fragment stays open.
                            if (view.getId() == R.id.okButton) {
                                 if (mTask != null) {
                                     final List<ImageRegistration> registrations =  mTask.getImages();

                                     // Every registration whose code matches is handled, not just
                                     // the first, and each one is deleted under the task's id.
                                     for (final ImageRegistration registration : registrations) {
                                        if (registration.externalcode.equals(document.externalcode)) {
                                            ((DocumentAdapter)mGalleryViewPager.getAdapter()).removeDocument(document);
                                            mGalleryViewPager.getAdapter().notifyDataSetChanged();
                                            NemoApplication.dbHelper.deleteRegistration(registration, mTask._id);
                                        }
                                     }
                                 }
                                else if (mTempTaskId != null) {
                                    // For a temporary task, the document is only flagged deleted
                                    // and stored again, and no registration is touched.
                                    document.setDeleted(true);
                                    NemoApplication.dbHelper.replaceObject(document);
                                }

                                 goBack();
                            }
                        });
            }
        }
    }

    private void updatePager() {
        // For a task, registrations that are deleted, approved, or tied to another external object
        // are skipped. For each remaining registration, a document without a stored record is
        // created, marked dirty and stored, so that later lookups by the same code find it.
        new Thread(() -> {
            // The activity is captured once; if the fragment is already detached, nothing is
            // loaded.
            final Activity activity = getActivity();

            if (activity != null) {
                final List<DmsDocument> adapterList = new ArrayList<>();

                if (mTask != null) {
                    final List<ImageRegistration> registrations = mTask.getImages();
                    DmsDocument doc;

                    for (final ImageRegistration registration : registrations) {
                        if (!registration.isDeleted() && !registration.getIsApproved()) {
                            if (mExternalObjectId != null && !mExternalObjectId.equals(registration.getExternalObjectId())) {
                                continue;
                            }

                            doc = NemoApplication.dbHelper.getDocumentByExternalCode(registration.externalcode, mTask._id);

                            if (doc == null) {
                                doc = new DmsDocument(registration.externalcode, mTask._id);
                                doc.setDirty(true);
                                NemoApplication.dbHelper.replaceObject(doc);
                            }

                            adapterList.add(doc);
                        }
                    }
                }
                else if (mTempTaskId != null) {
                    adapterList.addAll(NemoApplication.dbHelper.getDocumentsByTaskId(mTempTaskId));
                }


                activity.runOnUiThread(() -> {
                    // The context and pager are rechecked on the UI thread, because the view may
                    // have been destroyed while loading.
                    if ((getContext() != null) && (mGalleryViewPager != null)) {
                        mGalleryViewPager.setAdapter(new DocumentAdapter(getContext(), adapterList));
                        int index = -1;

                        // Example: for the list [A, B, C] with mSelectDocumentId equal to B's id,
                        // index becomes 1, so the pager opens on B and mDocument is B. With no
                        // match, index stays -1 and the pager stays on the first page.
                        for (final DmsDocument doc : adapterList) {
                            if (doc.getId().equals(mSelectDocumentId)) {
                                index = adapterList.indexOf(doc);
                                mDocument = doc;
                                break;
                            }
                        }

                        if (index >= 0) {
                            mGalleryViewPager.setCurrentItem(index);
                        }

                        fillForm();
                    }
                });
            }
        }).start();
    }

    private final View.OnClickListener onclick = view -> {
        final int id = view.getId();

        // Save returns at once; Delete returns only after the dialog is confirmed.
        if (id == R.id.saveButton) {
            savePhoto();
            goBack();
        }
        else if (id == R.id.deleteButton) {
            removePhoto();
        }
    };

    /**
     * Callers pass either taskId or tempTaskId; PhotoFragment passes null for the other one.
     */
    public static BaseFragment newInstance(final UUID taskId, final UUID documentId, final String externalObjectId, final UUID tempTaskId) {
        PhotoEditFragment fragment = new PhotoEditFragment();
        Bundle args = new Bundle();
        args.putSerializable("TASKID", taskId);
        args.putSerializable(DOCUMENTID, documentId);
        args.putString(EXTERNALOBJECTID, externalObjectId);
        args.putSerializable(TEMPTASKID, tempTaskId);
        fragment.setArguments(args);

        return fragment;
    }
}
