package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.SignatureListFragment;

import java.util.Locale;

/**
 * Opens the tasks whose signature was deferred in the finish wizard. The badge counts them and the
 * tile is enabled only when there is one.
 */
public class SignatureTileView extends TileView implements View.OnClickListener {
    private final TextView badge;

    public SignatureTileView(Context context, Tile tile) {
        super(context, tile);
        ViewGroup signatureLayout = (ViewGroup) inflater.inflate(R.layout.tile_signature, mContentView, true);
        badge = signatureLayout.findViewById(R.id.badge);
        updateSignatures();
    }

    private void updateSignatures() {
        int signatureCount = NemoApplication.dbHelper.getDeferredSignatureTasksAmount();
        badge.setText(String.format(Locale.US, "%d", signatureCount));
        setEnabled(signatureCount > 0);
    }

    /**
     * A task finished with a deferred signature, or signed later, arrives here as a task change.
     */
    @Override
    public void refreshTask() {
        updateSignatures();
    }

    @Override
    public void onClick(View v) {
        if (isEnabled())
            ((MainActivity) getContext()).showFragment(SignatureListFragment.newInstance());
    }
}
