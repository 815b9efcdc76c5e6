/*
 * Shows the images and videos attached to an unfinished task in a grid inside a container frame,
 * and lets the user take a photo, pick an image, open an unapproved entry for editing or move on.
 * onCreateView builds the grid through createView and then creates a PhotoPickedListener; its
 * onPhotoPicked callback reloads the task, looks up each returned code as a document and rebuilds
 * the adapter over the shared mDocList. Capturing, picking and editing all use the same check: a
 * started task or a task of class "Timesheet" runs the action at once, otherwise startTask runs
 * first with the action passed as a Callable. onConfigurationChanged empties the frame and
 * rebuilds the grid.
 */
package com.mivalin.nemofive.fragments;

import adapters.DocumentListAdapter;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import businessobjects.DMS.DmsDocument;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.PhotoPickedListener;
import businessobjects.Registration.ImageRegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import views.DiscloseImageView;

public class FinishPhotoFragment extends FinishFragmentBase {
    /**
     * Handed to MainActivity's takePhoto and pickImage; it stays null when the task is missing or
     * already finished, because onCreateView creates it only after the grid is built.
     */
    private PhotoPickedListener mPhotoPicked;
    private GridView mPhotosGrid;
    /**
     * Documents backing the grid; createView replaces it with a fresh list and onPhotoPicked
     * appends to it.
     */
    private List<DmsDocument> mDocList;
    /**
     * Root view returned to the fragment manager; it exists even for a finished task, where it
     * stays empty, and onConfigurationChanged swaps its content in place.
     */
    private FrameLayout mFrameLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("FinishPhotoFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        postCreateView();
        mTitle = Translation.Translate(inflater.getContext(), R.string.photos);
        mFrameLayout = new FrameLayout(inflater.getContext());

        // A null or finished task gets an empty frame and no picked listener.
        if (mTask != null && !mTask.isTaskFinished()) {
            createView(inflater);

            mPhotoPicked = new PhotoPickedListener(mTask._id, null, true) {
                @Override
                public void onPhotoPicked(List<String> externalcodes) {
                    // The grid is null after onDestroyView, so a result arriving while the view is
                    // gone is dropped.
                    if (mPhotosGrid != null && getActivity() != null && externalcodes != null) {
                        if(mTaskID != null) {
                            // Re-reads the task by mTaskID so the document lookup below uses the
                            // stored task's id.
                            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
                        }

                        // Each returned code is looked up under the task and appended after the
                        // documents already shown.
                        for(String externalcode: externalcodes) {
                            DmsDocument dmsDocument = NemoApplication.dbHelper.getDocumentByExternalCode(externalcode, mTask.getId());
                            mDocList.add(dmsDocument);
                        }

                        // A new adapter over the same list makes the grid redraw with the added
                        // entries.
                        mPhotosGrid.setAdapter(new DocumentListAdapter(getActivity(), mDocList,
                                true));
                    }
                }

                @Override
                public void onCanceled() {

                }

                @Override
                public void onError(String error) {
                    Toast.makeText(getContext(), Translation.Translate(error), Toast.LENGTH_SHORT).show();
                }
            };
        }

        return mFrameLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are released here and rebuilt by the next onCreateView.
        mFrameLayout = null;
        mPhotosGrid = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks the activity to drop its photo-picked listener once this fragment is gone.
        if(getActivity() != null) {
            ((MainActivity) getActivity()).removeOnPhotoPickedListener();
        }
    }

    private void createView(LayoutInflater inflater) {
        // The frame is passed only for layout parameters; attachToRoot is false and the view is
        // added to the frame at the end of this method.
        View view = inflater.inflate(R.layout.finishphotogrid, mFrameLayout, false);
        mPhotosGrid = view.findViewById(R.id.gridview_photos);

        // A fresh list on each call keeps a rebuild from showing entries twice.
        mDocList = new ArrayList<>();

        if (mTask != null) {
            // Keeps only registrations that are not deleted and whose document exists and is an
            // image or video; for example three registrations with one deleted and one resolving
            // to a non-image document leave one grid entry.
            for(ImageRegistration reg :mTask.getImages()){
                if(!reg.isDeleted()){
                    DmsDocument doc = NemoApplication.dbHelper.getDocumentByExternalCode(reg.externalcode, mTask.getId());
                    if(doc !=null && (doc.isImage() || doc.isVideo())) {
                        mDocList.add(doc);
                    }
                }
            }
        }

        mPhotosGrid.setAdapter(new DocumentListAdapter(getActivity(), mDocList,true));

        mPhotosGrid.setOnItemClickListener(PhotoSelected);
        // The empty view is shown in place of the grid while the list has no entries.
        mPhotosGrid.setEmptyView(view.findViewById(R.id.empty_grid_view));

        DiscloseImageView camBTN = view.findViewById(R.id.discloseimage_add);
        camBTN.setOnClickListener(onclick);

        DiscloseImageView pickBTN = view.findViewById(R.id.discloseimage_pick);
        pickBTN.setOnClickListener(onclick);

        DiscloseImageView nextBTN = view.findViewById(R.id.nextButton);
        setNextButton(nextBTN, onclick);

        mFrameLayout.addView(view);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // No inflater is passed to this callback, so one is taken from the frame's context.
        LayoutInflater inflater = (LayoutInflater) mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Clearing first stops a second grid from being stacked on top of the old one.
        mFrameLayout.removeAllViews();
        if (mTask != null && !mTask.isTaskFinished()) {
            createView(inflater);
        }
    }

    /**
     * Opens the photo editor for the tapped document, unless its registration is approved, in
     * which case only a warning is shown.
     */
    private final AdapterView.OnItemClickListener PhotoSelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            view.setSelected(true);
            DmsDocument document = (DmsDocument) mPhotosGrid.getAdapter().getItem(position);

            if (document != null && getActivity() != null && mTask != null) {
                // Documents without a matching registration in the task are ignored.
                ImageRegistration reg = getImageRegistration(document.externalcode);

                if (reg != null) {
                    if (!reg.getIsApproved()) {
                        if(mTaskID != null) {
                            // Refreshes the task so the started check below sees the stored state.
                            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
                        }

                        // Started or "Timesheet" tasks open the editor directly; others are
                        // started first.
                        if(mTask.isTaskStarted() || mTask.getTaskClass().equals("Timesheet")) {
                            ((MainActivity) getActivity()).showFragment(PhotoEditFragment.newInstance(mTask.getId(), document.getId(), null, null));
                        } else {
                            // Runs after startTask completes, so the activity is checked again in
                            // case the fragment has detached meanwhile.
                            Callable<Void> call = () -> {
                                if (getActivity() != null) {
                                    MainActivity activity = (MainActivity) getActivity();

                                    activity.showFragment(PhotoEditFragment.newInstance(mTask.getId(), document.getId(), null, null));
                                }

                                return null;
                            };

                            mTask.startTask((MainActivity) getContext(), "Started", call);
                        }
                    } else {
                        if(getContext() != null) {
                            Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.registration_approved), Translation.Translate(getContext(), R.string.ok), null);
                        }
                    }
                }
            }
        }
    };

    /**
     * Linear search over the task's images returning the first registration whose externalcode
     * equals the code, or null when none does; registrations without a code are skipped.
     */
    private ImageRegistration getImageRegistration(String code) {
        for (ImageRegistration reg : mTask.getImages()) {
            if (reg.externalcode != null && reg.externalcode.equals(code))
                return reg;
        }

        return null;
    }

    private final View.OnClickListener onclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves the capture, pick and next buttons, told apart by view id.
            int id = v.getId();

            if (id == R.id.discloseimage_add) {
                takePhoto();
            } else if (id == R.id.discloseimage_pick) {
                if(getActivity() != null && mTask != null) {
                    if(mTask.isTaskStarted() || mTask.getTaskClass().equals("Timesheet")) {
                        ((MainActivity) getActivity()).pickImage(mPhotoPicked, true);
                    } else {
                        Callable<Void> call = () -> {
                            // Reloads the task after startTask so later use of mTask sees it as
                            // started.
                            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
                            if (getActivity() != null) {
                                MainActivity activity = (MainActivity) getActivity();
                                activity.pickImage(mPhotoPicked, true);
                            }

                            return null;
                        };

                        mTask.startTask((MainActivity) getContext(), "Started", call);
                    }
                }
            } else if (id == R.id.nextButton) {
                // With images mandatory and an empty grid the user is asked to take a photo; OK
                // starts the camera, cancel leaves the page open, and nextStep is not called
                // either way.
                if (NemoApplication.getSettings().imageMandatory() && mPhotosGrid.getCount() == 0) {
                    if(getContext() != null) {
                        Dialogs.Confirm(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.image_mandatory_warning),
                                        Translation.Translate(getContext(), R.string.cancel), Translation.Translate(getContext(), R.string.ok), (view) -> {
                            if (view.getId() == R.id.okButton) {
                                takePhoto();
                            }
                        });
                    }
                } else {
                    nextStep();
                }
            }
        }
    };

    /**
     * Starts the camera through the activity, first starting the task when it is neither started
     * nor of class "Timesheet".
     */
    private void takePhoto() {
        if(getActivity() != null && mTask != null) {
            if(mTask.isTaskStarted() || mTask.getTaskClass().equals("Timesheet")) {
                ((MainActivity) getActivity()).takePhoto(mPhotoPicked);
            } else {
                Callable<Void> call = () -> {
                    // Reloads the task once startTask has run so mTask reflects the started state.
                    mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);

                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.takePhoto(mPhotoPicked);
                    }

                    return null;
                };

                mTask.startTask((MainActivity) getContext(), "Started", call);
            }
        }
    }

    /**
     * Arguments are attached with setArguments so the system can restore them when it recreates
     * the fragment.
     */
    public static BaseFragment newInstance(Bundle arguments) {
        FinishPhotoFragment fragment = new FinishPhotoFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
}
