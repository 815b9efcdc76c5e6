/*
 * Collects the active task-list tabs into a sorted list, naming each with a Tab constant, and
 * falls back to four new tabs when none is active.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskListTabs implements Serializable {

	private static final long serialVersionUID = 7828750968988117253L;
	public Tab nearby;
	public Tab allocation;
	public Tab status;
	public Tab archive;
	public Tab project;
	public Tab priority;
	
	public ArrayList<Tab> getTabList() {
		ArrayList<Tab> tabList = new ArrayList<Tab>();
		addTab(tabList, allocation, Tab.TAB_ALLOCATION);
		addTab(tabList, nearby, Tab.TAB_NEARBY);
		addTab(tabList, status, Tab.TAB_STATUS);
		addTab(tabList, archive, Tab.TAB_ARCHIVE);
		addTab(tabList, project, Tab.TAB_PROJECT);
		addTab(tabList, priority, Tab.TAB_PRIORITY);

		// The fallback covers allocation, nearby, status and archive at positions 0 to 3; project
		// and priority are not included.
		if (tabList.isEmpty()) {
			tabList.add(new Tab(Tab.TAB_ALLOCATION, 0));
			tabList.add(new Tab(Tab.TAB_NEARBY, 1));
			tabList.add(new Tab(Tab.TAB_STATUS, 2));
			tabList.add(new Tab(Tab.TAB_ARCHIVE, 3));
		}
		
		Collections.sort(tabList);
		return tabList;
	}

    /**
     * Null or inactive tabs are skipped, and each added tab is the field object with its name
     * reset to id.
     */
    protected void addTab(List<Tab> list, Tab tab, String id) {
        if (tab != null && tab.isActive()) {
            tab.setName(id);
            list.add(tab);
        }
    }
}
