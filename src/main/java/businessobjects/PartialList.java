/*
 * Generic holder for a list of items plus three counters, total, received and new, all starting at
 * zero. No relation between the counters or the list is enforced.
 */
package businessobjects;

import java.util.List;

public class PartialList<T>{
	private int mTotal = 0;
	private int mReceivedCount = 0;
	private int mNew = 0;
	
	public int getTotal() {
		return mTotal;
	}
	
	public void setTotal(int total){
		mTotal = total;
	}
	
	public void setReceivedCount(int receivedCount){
		mReceivedCount = receivedCount;
	}
	
	public int getReceivedCount(){
		return mReceivedCount;
	}
	
	public int getNew() {
		return mNew;
	}
	
	public void setNew(int newrows){
		mNew = newrows;
	}
	
	public List<T> getList(){
		return mList;
	}

	public void setList(List<T> list) {
		mList = list;
	}
	private List<T> mList;
}
