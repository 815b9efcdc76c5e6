package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.PhotoFragment;

import java.util.concurrent.Callable;

/**
 * Opens all photos of the task, starting the task first when needed.
 */
public class PhotosTileView extends TileView implements View.OnClickListener {
    public PhotosTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        inflater.inflate(R.layout.tile_photos, mContentView, true);
        setEnabled(currentTask != null);
    }

    @Override
    public void onClick(View v) {
        if (currentTask != null) {
            // A task not started and not a Timesheet is started first; the photos open from the
            // callback.
            if (!currentTask.isTaskStarted() && !currentTask.getTaskClass().equals("Timesheet")) {
                Callable<Void> callback = () -> {
                    showPhotos();
                    return null;
                };
                currentTask.startTask((MainActivity) getContext(), "Started", callback);
            } else {
                showPhotos();
            }
        }
    }

    private void showPhotos() {
        if (currentTask != null) {
            // No external object, so every photo of the task is shown.
            ((MainActivity) getContext()).showFragment(PhotoFragment.newInstance(currentTask.getId(), null));
        }
    }
}
