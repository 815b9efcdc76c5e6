/*
 * Builds the registration menu as a sorted list of tiles from the tile fields inherited from
 * Tiles. Each field goes to addTile with the id string given here. A fixed set of eight tiles
 * replaces an empty result, and the list is then sorted. A new list is created on every call.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class RegistrationsMenu extends Tiles implements Serializable{

	private static final long serialVersionUID = 2269966397180526372L;

	public ArrayList<Tile> getTileList() {
		ArrayList<Tile> tileList = new ArrayList<Tile>();
		// Some ids differ from their field names, such as activity with "activitytask" and
		// freetask with "free_task"; the strings, not the field names, are passed on.
		addTile(tileList, task, "task");
		addTile(tileList, activity, "activitytask");
		addTile(tileList, finish, "finish");
		addTile(tileList, material, "material");
		addTile(tileList, hours, "hours");
		addTile(tileList, forms, "formstask");
		addTile(tileList, logistics, "logistics");
		addTile(tileList, customer, "customer");
		addTile(tileList, navigation, "navigationtask");
		addTile(tileList, history, "history");
		addTile(tileList, projects, "projects");
		addTile(tileList, actions, "actions");
		addTile(tileList, installations, "installations");
		addTile(tileList, photos, "photos");
		addTile(tileList, documents, "documents");
		addTile(tileList, orders, "ordertask");
		addTile(tileList, taskcopy, "taskcopy");
		addTile(tileList, freetask, "free_task");
        addTile(tileList, activityoverview, "activityoverview");
        addTile(tileList, signature, "signature");
        addTile(tileList, reallocate, "reallocate");
		addTile(tileList, approval, "approvaltask");
		addTile(tileList, houroverview, "houroverview");
		addTile(tileList, comment, "comment");
		addTile(tileList, solution, "solution");
		addTile(tileList, ledo, "ledo");
		addTile(tileList, cause, "cause");
        addTile(tileList, costschargedto, "costschargedto");
		addTile(tileList, proheat, "proheat");
		addTile(tileList, returns, "returns");
		addTile(tileList, deliveries, "deliveries");
		addTile(tileList, aldi, "aldi");
        addTile(tileList, customeredit, "customeredittask");
        addTile(tileList, sla, "sla");
        addTile(tileList, url, "url");

		// The fallback tiles are new objects, not the fields. With nothing added, the list holds
		// task, activitytask, finish, material, hours, customer, navigationtask and formstask
		// before sorting.
		if (tileList.isEmpty()) {
            tileList.add(new Tile("task"));
            tileList.add(new Tile("activitytask"));
            tileList.add(new Tile("finish"));
            tileList.add(new Tile("material"));
            tileList.add(new Tile("hours"));
            tileList.add(new Tile("customer"));
            tileList.add(new Tile("navigationtask"));
            tileList.add(new Tile("formstask"));
		}
		
        // Uses Tile's natural ordering; the sort is stable, so the call order above only decides
        // between tiles that compare equal.
        Collections.sort(tileList);
		return tileList;
	}
}
