/*
 * Shows the notes of one object as a list under a translated title. newInstance stores the object
 * id in the arguments, and onCreateView reads it, loads that object's notes from the local
 * database, sorts them and binds them through a NoteAdapter. Without an id the list is left with
 * no adapter.
 */
package com.mivalin.nemofive.fragments;

import adapters.NoteAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import businessobjects.MDS.Translation;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.Collections;
import java.util.List;

public class NotesFragment extends BaseFragment {
    /**
     * Argument key under which newInstance stores the object id and onCreateView reads it back.
     */
    private final static String OBJECT = "OBJECT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Names this screen for the monitoring library.
        NewRelic.setInteractionName("NotesFragment");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        mTitle = Translation.Translate(layoutInflater.getContext(), R.string.notes);

        String objectid = null;
        if (getArguments() != null)
            objectid = getArguments().getString(OBJECT);

        View view = layoutInflater.inflate(R.layout.notelist, viewGroup, false);
        ListView listView = view.findViewById(R.id.list_notes);
        List notes;
        // A missing id leaves the list without an adapter, so it shows nothing.
        if (null != objectid) {
            notes = NemoApplication.dbHelper.getNotes(objectid);
            // Sorts in the notes' natural order before they are handed to the adapter.
            Collections.sort(notes);
            listView.setAdapter(new NoteAdapter(layoutInflater.getContext(), notes));
        } 

        return view;
    }

    public static BaseFragment newInstance(String objectid) {
        NotesFragment fragment = new NotesFragment();
        Bundle args = new Bundle();
        args.putString(OBJECT, objectid);
        fragment.setArguments(args);
        return fragment;
    }
}
