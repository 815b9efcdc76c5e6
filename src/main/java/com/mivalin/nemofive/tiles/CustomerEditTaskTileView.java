/*
 * Tile that opens customer editing, either for the current task's customer or, when that customer
 * cannot be found locally, through a customer search. The task's customer is matched by external
 * code against stored MDSCustomer records.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.Task;
import businessobjects.MDS.MDSCustomer;
import businessobjects.MDS.Settings.Tile;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.CustomerEditFragment;
import com.mivalin.nemofive.fragments.CustomerSearchFragment;

import java.util.List;

public class CustomerEditTaskTileView extends TileView {
    public CustomerEditTaskTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        setTitle(Translation.Translate(getContext(), R.string.customeredit));
        inflater.inflate(R.layout.tile_customer_edit, mContentView, true);
    }

    @Override
    public void onClick(View v) {
        // A missing task, customer or external code at any step falls back to the search screen.
        if (currentTask != null && currentTask.details.customer != null && currentTask.details.customer.details.externalcode != null) {
            List<?> customers = NemoApplication.dbHelper.getObjects(MDSCustomer.class, "externalcode = ?", new String[]{currentTask.details.customer.details.externalcode}, null, null, null);
            // When several customers share the external code, the first returned row is edited;
            // when none is found, the search screen opens instead.
            if (!customers.isEmpty()) {
                ((MainActivity) getContext()).showFragment(CustomerEditFragment.newInstance(((MDSCustomer) customers.get(0)).getId(), null, false, currentTask.getId(), null));
            } else {
                ((MainActivity) getContext()).showFragment(CustomerSearchFragment.newInstance(true));
            }
        } else {
            ((MainActivity) getContext()).showFragment(CustomerSearchFragment.newInstance(true));
        }
    }
}
