/*
 * Shows a task's documents in a grid, taken either from a stored task looked up by id or from a
 * MarlinTask passed in the arguments, with the stored task checked first. Tapping an entry opens
 * images in an image pager and opens files already on the device through an intent. Files that are
 * not present are downloaded first and opened once the download succeeds. A pending download is
 * cancelled when the fragment is destroyed.
 */
package com.mivalin.nemofive.fragments;

import adapters.DocumentListAdapter;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import businessobjects.DMS.DmsDocument;
import businessobjects.MAS.Task;
import businessobjects.MAS.TaskDocument;
import businessobjects.MDS.Translation;
import businessobjects.Marlin.MarlinTask;
import businessobjects.Marlin.MarlinTaskDocument;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.net.DasRequest;
import com.mivalin.nemofive.net.DownloadCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DocumentFragment extends BaseFragment {

    /**
     * Argument key for the serialized MarlinTask; newInstance sets it only for a non-null task.
     */
    protected static final String MARLINTASK = "MARLINTASK";

    private Task mTask;
    private MarlinTask mMarlinTask;
    private List<DmsDocument> mDocList;
    /**
     * Most recent download started by download; only that one is cancelled in onDestroy.
     */
    private AsyncTask mDownloadAsyncTask;

    public DocumentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //Track this fragment in the new relic.
        NewRelic.setInteractionName("DocumentFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            mMarlinTask = (MarlinTask)getArguments().getSerializable(MARLINTASK);
        }

        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        mTitle = Translation.Translate(inflater.getContext(), R.string.documents);

        GridView documentsView = (GridView) inflater.inflate(R.layout.documents, container, false);

        // With neither task the grid is returned without an adapter, so nothing can be tapped.
        if (mTask == null && mMarlinTask == null) {
            return documentsView;
        }

        // A stored task's documents are fetched from the database by task id and the external
        // codes of its task documents, while a MarlinTask carries its documents directly.
        List<String> seqnrs = new ArrayList<>();
        if(mTask != null) {
            for (TaskDocument document : mTask.getDetails().getDocuments()) {
                seqnrs.add(document.externalcode);
            }

            mDocList = NemoApplication.dbHelper.getDocumentsByTaskId(mTask.getId(), seqnrs);
        }
        else {
            mDocList = new ArrayList<>();
            for (MarlinTaskDocument document : mMarlinTask.documents) {
                mDocList.add(document.document);
            }
        }

        documentsView.setAdapter(new DocumentListAdapter(getActivity(), mDocList, true));
        documentsView.setOnItemClickListener(documentClickListener);

        return documentsView;
    }

    @Override
    public void onDestroy() {
        if(mDownloadAsyncTask != null){
            mDownloadAsyncTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * The position indexes mDocList, the same list the adapter was given.
     */
    private final AdapterView.OnItemClickListener documentClickListener = (parent, view, position, id) -> {
        view.setSelected(true);
        selectDocument(mDocList.get(position));
    };

    /**
     * Images go to the pager keyed by the MarlinTask when one was passed, else by the task id.
     * Errors while opening are printed and swallowed, and nothing happens without a context.
     */
    private void selectDocument(final DmsDocument document) {
        if(document != null && getContext() != null) {
            try {
                if (document.isImage()) {
                    if(mMarlinTask != null) {
                        ((MainActivity)getContext()).showFragment(ImagePagerFragment.newInstance(mMarlinTask, document.getId()));
                    }
                    else
                    {
                        ((MainActivity)getContext()).showFragment(ImagePagerFragment.newInstance(mTaskID, document.getId()));
                    }
                }
                else if (!document.exists(getContext().getContentResolver())) {
                    download(document);
                }
                else {
                    Intent intent = document.getIntent(getContext());
                    if (intent != null) {
                        getContext().startActivity(intent);
                    }
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * The callback stores the downloaded location on the document before building the intent, so
     * the intent points at the new file; a failed download or detached fragment does nothing.
     */
    private void download(final DmsDocument document) {
        if(document != null && getContext() != null) {
            mDownloadAsyncTask = DasRequest.downloadMDSFile(document, getContext(), new DownloadCallback() {
                @Override
                public void onComplete(boolean success, Uri location) {
                    if (success && getActivity() != null) {
                        document.setLocation(location);
                        try {
                            Intent intent = document.getIntent(getActivity());
                            if (intent != null) {
                                getActivity().startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Without a task no arguments are set, and the fragment then shows an empty grid.
     */
    public static BaseFragment newInstance(MarlinTask marlinTask) {
        DocumentFragment mfragment = new DocumentFragment();

        if(marlinTask != null) {
            Bundle arguments = new Bundle();
            arguments.putSerializable(MARLINTASK, marlinTask);
            mfragment.setArguments(arguments);
        }

        return mfragment;
    }

    /**
     * Uses the same TASKID key as DeliveryReturnsFragment; a null id leaves the arguments unset.
     */
    public static BaseFragment newInstance(UUID taskID) {
        DocumentFragment mfragment = new DocumentFragment();

        if(taskID != null) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("TASKID", taskID);
            mfragment.setArguments(arguments);
        }

        return mfragment;
    }
}
