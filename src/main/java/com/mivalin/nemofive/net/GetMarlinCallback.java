/*
 * Receives Marlin object lists, a completion signal or an error event. It also carries one
 * MarlinTask, which callers attach with setTask and read back with getTask; the task is null until
 * setTask is called.
 */
package com.mivalin.nemofive.net;

import businessobjects.Marlin.Marlin;
import businessobjects.Marlin.MarlinTask;

import java.util.List;

public abstract class GetMarlinCallback {
	protected int count = 0;
	private MarlinTask mTask;
	public abstract <T extends Marlin.IMarlinObject> void onDataReceived(List<T> list);
	public abstract void onDataComplete();
	public abstract void onError(String Event);
        
        public void setTask(MarlinTask task){
            mTask = task;
        } // end setTask
        public MarlinTask getTask(){
            return mTask;
        } // end getTask
        
} // end class GetMarlinCallback
