/*
 * Forms tile that is not tied to a task. It is enabled only when the database holds forms of the
 * "standalone" type, and a click opens the form list with no task.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MDS.Settings.Tile;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.FormListFragment;

public class FormTileView extends TileView implements View.OnClickListener {
    public FormTileView(Context context, Tile tile) {
        super(context, tile);
        setTitle(Translation.Translate(getContext(), R.string.forms));
        inflater.inflate(R.layout.tile_form, mContentView, true);
        updateForm();
    }

    /**
     * The count is taken only at construction, so forms stored later do not re-enable the tile.
     */
    private void updateForm(){
        int formCount = NemoApplication.dbHelper.countFormsByFormType("standalone");
        this.setEnabled(formCount > 0);
    }

    /**
     * Passes a null task so the list shows forms that are not tied to a task.
     */
    public void onClick(View v) {
        ((MainActivity)getContext()).showFragment(FormListFragment.newInstance(null));
    }
}
