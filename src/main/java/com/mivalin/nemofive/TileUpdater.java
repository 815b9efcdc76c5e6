/*
 * Broadcasts refresh signals to registered observers, passing either a Task or a refresh-type
 * string such as REFRESH_ORDER as the argument.
 */
package com.mivalin.nemofive;

import businessobjects.MAS.Task;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.Observable;

public class TileUpdater extends Observable {
    public static final String REFRESH_ORDER = "orderrefresh";

    public void forceTaskUpdate(Task task) {
        // Observable delivers nothing unless the changed flag is set first.
        setChanged();
        notifyObservers(task);
    }

    public void forceRefresh(String refreshType) {
        setChanged();
        notifyObservers(refreshType);
    }

    @Override
    public void notifyObservers(Object arg) {
        super.notifyObservers(arg);
        LogInstrumentation.i("TileUpdater", "notifyObservers " + countObservers());
    }
}
