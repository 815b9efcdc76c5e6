/*
 * Builds the document tile for one task and keeps its count badge and enabled state in step with
 * that task. The constructor and initTask both go through updateDocuments, so a task handed in
 * later is recounted. A click either opens DocumentFragment directly or, on older Android without
 * storage permission, stores the task id on MainActivity and requests the permission, leaving the
 * opening to the activity.
 */
package com.mivalin.nemofive.tiles;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.DocumentFragment;

import java.util.Locale;

/**
 * Opens the documents of the task. The badge counts them and the tile is enabled only when there
 * is one.
 */
public class DocumentsTileView extends TileView implements View.OnClickListener {
    private final TextView badge;

    public DocumentsTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        ViewGroup documentsLayout = (ViewGroup) inflater.inflate(R.layout.tile_documents, mContentView, true);
        badge = documentsLayout.findViewById(R.id.badge);
        updateDocuments();
    }

    private void updateDocuments() {
        // With no task the count is 0, so the badge reads 0 and the tile is disabled.
        int documentCount = currentTask != null ? currentTask.getDetails().getDocuments().size() : 0;
        // Locale.US keeps the badge in ASCII digits whatever the device locale.
        badge.setText(String.format(Locale.US, "%d", documentCount));
        setEnabled(documentCount > 0);
    }

    @Override
    public void initTask(Task task) {
        super.initTask(task);
        // Recounts after the base class has handled the new task.
        updateDocuments();
    }

    @Override
    public void onClick(View v) {
        if (currentTask != null && !currentTask.getDetails().getDocuments().isEmpty()) {
            MainActivity activity = (MainActivity) getContext();
            // As in the task details: before Android 10 (Q) the storage permission is asked first,
            // and the activity opens the documents on result code 400.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
                    activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                activity.showFragment(DocumentFragment.newInstance(currentTask.getId()));
            } else {
                // Stored before the request so the activity knows which task to open when the
                // permission result arrives.
                activity.mDocumentTaskId = currentTask.getId();
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 400);
            }
        }
    }
}
