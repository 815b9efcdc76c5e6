/*
 * Shows a grid of photos for a task, optionally limited to one external object, or for a temporary
 * task. It also offers buttons to take or pick photos, and opens PhotoEditFragment when a photo is
 * tapped. onCreateView loads the task and returns an empty frame when neither id is given.
 * Otherwise it builds the grid with createView and creates a PhotoPickedListener, which appends
 * the stored documents for new files to mDocList and resets the adapter. For a task that is
 * neither started nor a Timesheet, each tap or button press first starts the task and continues
 * inside the startTask callback.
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
import java.util.UUID;


public class PhotoFragment extends BaseFragment {
	/**
	 * Argument keys; the task id goes under the literal "TASKID" and is read back through the
	 * inherited mTaskID.
	 */
	private static final String EXTERNALOBJECTID = "EXTERNALOBJECTID";
    private static final String TEMPTASKID = "TEMPTASKID";

	/**
	 * Handed to the activity's takePhoto and pickImage. It stays null when onCreateView returns
	 * early, but the buttons are not wired in that case.
	 */
	private PhotoPickedListener mPhotoPicked;
	private GridView mPhotosGrid;
	/**
	 * Backs the grid adapter; createView rebuilds it, and the picked listener appends to it.
	 */
	private List<DmsDocument> mDocList;
	private String mExternalObjectID = null;
	private FrameLayout mFrameLayout;
	/**
	 * Reloaded from the database before several uses so that changes such as starting the task are
	 * seen.
	 */
	private Task mTask;
    private UUID mTempTaskId = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("PhotoFragment");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mTitle = Translation.Translate(inflater.getContext(), R.string.photos);

		if (getArguments() != null) {
			mExternalObjectID = getArguments().getString(EXTERNALOBJECTID);
            mTempTaskId = (UUID)getArguments().getSerializable(TEMPTASKID);
        }

        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

		mFrameLayout = new FrameLayout(inflater.getContext());

        // With neither a task nor a temporary task, the empty frame is shown and no listener is
        // created.
        if ((mTask == null && mTempTaskId == null)) {
            return mFrameLayout;
        }

		createView(inflater);

		// The listener gets the task or temporary task id, the external object filter, and whether
		// a real task id was given.
		mPhotoPicked = new PhotoPickedListener((mTask != null) ? mTask._id : mTempTaskId, mExternalObjectID, mTaskID != null) {
			public void onPhotoPicked(final List<String> files) {

				if (mPhotosGrid != null && getActivity() != null && files != null) {
					if (mTaskID != null) {
						mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
					}

					DmsDocument doc;

					// Each returned file string is used as the external code to look up the stored
					// document under the task or temporary task id.
					for (final String file : files) {
						doc = NemoApplication.dbHelper.getDocumentByExternalCode(file, (mTask != null) ? mTask._id : mTempTaskId);
						mDocList.add(doc);
					}

					// A fresh adapter is set instead of notifying the old one, so the grid redraws
					// from the grown list.
					mPhotosGrid.setAdapter(new DocumentListAdapter(getActivity(), mDocList, true));
				}
			}

			public void onError(final String message) {
				Toast.makeText(getContext(), Translation.Translate(message), Toast.LENGTH_SHORT).show();

			}

			public void onCanceled() {
			}
		};

		return mFrameLayout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mPhotosGrid = null;
		mFrameLayout = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches the picked listener from the activity only while this fragment is still
		// attached.
		if (getActivity() != null) {
			((MainActivity) getActivity()).removeOnPhotoPickedListener();
		}
	}

	/**
	 * The layout is inflated unattached and added to the frame at the end. Unlike the editor,
	 * approved registrations are listed here, and registrations without a stored document are
	 * skipped rather than created.
	 */
	private void createView(final LayoutInflater inflater) {
		final View view = inflater.inflate(R.layout.photogrid, mFrameLayout, false);
		mPhotosGrid = view.findViewById(R.id.gridview_photos);

		mDocList = new ArrayList<>();

        if (mTask != null) {
            final List<ImageRegistration> registrations = mTask.getImages();
            DmsDocument doc;

            for (final ImageRegistration registration : registrations) {
                if (!registration.isDeleted()) {
                    if (mExternalObjectID != null && !mExternalObjectID.equals(registration.getExternalObjectId())) {
                        continue;
                    }

                    doc = NemoApplication.dbHelper.getDocumentByExternalCode(registration.externalcode, mTask.getId());

                    if (doc != null) {
                        mDocList.add(doc);
                    }
                }
            }
        }
        else if (mTempTaskId != null) {
            // The list is replaced by the database result, so later picks append to that returned
            // list.
            mDocList = NemoApplication.dbHelper.getDocumentsByTaskId(mTempTaskId);
        }

		mPhotosGrid.setAdapter(new DocumentListAdapter(getActivity(), mDocList, true));
		mPhotosGrid.setOnItemClickListener(PhotoSelected);
		// The empty view shows whenever the list has no documents.
		mPhotosGrid.setEmptyView(view.findViewById(R.id.empty_grid_view));

		view.findViewById(R.id.discloseimage_add).setOnClickListener(onclick);
		view.findViewById(R.id.discloseimage_pick).setOnClickListener(onclick);

		mFrameLayout.addView(view);
	}

	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getActivity() != null) {
			// Rebuilds the whole grid from stored data after a configuration change, using an
			// inflater taken from the frame's context.
			final LayoutInflater layoutInflater = (LayoutInflater) mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mFrameLayout.removeAllViews();
			createView(layoutInflater);
		}
	}

	/**
	 * Linear search that returns the first registration of mTask whose non-null code equals
	 * externalCode, or null. It reads mTask, so it is only called when a task is present.
	 */
	private ImageRegistration getImageRegistration(final String externalCode) {
		final List<ImageRegistration> lImageRegistrations = mTask.getImages();
		ImageRegistration ir;

		for (int i = 0; i < lImageRegistrations.size(); i++) {
			ir = lImageRegistrations.get(i);

			if (ir.externalcode != null && ir.externalcode.equals(externalCode)) {
				return ir;
			}
		}

		return null;
	}

	private final AdapterView.OnItemClickListener PhotoSelected = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			view.setSelected(true);

			final DmsDocument doc = (DmsDocument) mPhotosGrid.getAdapter().getItem(position);

			if (doc != null && getActivity() != null) {
                if (mTask != null) {
                    ImageRegistration ir = getImageRegistration(doc.externalcode);

                    // A photo without a registration is ignored. An approved one shows an alert
                    // and does not open the editor, matching the editor's own exclusion of
                    // approved photos.
                    if (ir == null) {
                        return;
                    } else if (ir.getIsApproved()) {
                        if (getContext() != null) {
                            Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.registration_approved), Translation.Translate(getContext(), R.string.ok), null);
                        }
                        return;
                    }

                    if (mTaskID != null) {
                        mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
                    }

                    // PhotoEditFragment shows nothing for a task that is neither started nor a
                    // Timesheet, so the task is started first and the editor opens from the
                    // callback.
                    if (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                        mTask.startTask((MainActivity) getContext() , "Started", () -> {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).showFragment(PhotoEditFragment.newInstance(mTask.getId(), doc.getId(), mExternalObjectID, null));
                                }

                                return null;
                        });
                    }
                    else
                        ((MainActivity)getActivity()).showFragment(PhotoEditFragment.newInstance(mTask.getId(), doc.getId(), mExternalObjectID, null));
                }
                else if (mTempTaskId != null) {
                    ((MainActivity)getActivity()).showFragment(PhotoEditFragment.newInstance(null, doc.getId(), null, mTempTaskId));
                }
            }
		}
	};

	/**
	 * Both buttons follow the same pattern: take a photo or pick images, starting the task first
	 * when needed and reloading it in the callback before calling the activity.
	 */
	private final View.OnClickListener onclick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final int id = view.getId();

			if (id == R.id.discloseimage_add) {
                if (getActivity() != null) {
                    if (mTask != null) {
                        if (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                            mTask.startTask((MainActivity) getContext() , "Started", () -> {
                                mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);

                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).takePhoto(mPhotoPicked);
                                }

                                return null;
                            });
                        }
                        else
                            ((MainActivity) getActivity()).takePhoto(mPhotoPicked);
                    }
                    else if (mTempTaskId != null) {
                        ((MainActivity) getActivity()).takePhoto(mPhotoPicked);
                    }
                }
			}
			else if (id == R.id.discloseimage_pick) {
                if (getActivity() != null) {
                    if (mTask != null) {
                        if (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                            mTask.startTask((MainActivity) getContext() , "Started", () -> {
                                mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);

                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).pickImage(mPhotoPicked, true);
                                }

                                return null;
                            });
                        }
                        else
                            ((MainActivity) getActivity()).pickImage(mPhotoPicked, true);
                    }
                    else if (mTempTaskId != null) {
                        ((MainActivity) getActivity()).pickImage(mPhotoPicked, true);
                    }
                }
			}
		}
	};

	/**
	 * These public overloads yield either a temporary-task fragment or a task fragment with an
	 * optional external object filter; never both ids.
	 */
	public static BaseFragment newInstance(final UUID tempTaskId) {
    	return newInstance(null, null, tempTaskId);
    }

    public static BaseFragment newInstance(final UUID taskId, final String externalObjectId) {
    	return newInstance(taskId, externalObjectId, null);
    }

    /**
     * Writes all three keys, with null for any that do not apply.
     */
    private static BaseFragment newInstance(final UUID taskId, final String externalObjectId, final UUID tempTaskId) {
		final PhotoFragment fragment = new PhotoFragment();
		final Bundle args = new Bundle();
		args.putSerializable("TASKID", taskId);
        args.putString(EXTERNALOBJECTID, externalObjectId);
        args.putSerializable(TEMPTASKID, tempTaskId);
		fragment.setArguments(args);

        return fragment;
    }
}
