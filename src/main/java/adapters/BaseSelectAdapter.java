/*
 * Lets an adapter keep and report which position is currently selected.
 */
package adapters;

public interface BaseSelectAdapter {
	
	void setSelectedPosition(int position);
	
	int getSelectedPosition();
}
