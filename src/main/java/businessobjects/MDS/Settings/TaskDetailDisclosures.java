/*
 * Collects the active task-detail disclosures into a sorted list, naming each by its id string,
 * and substitutes six new default disclosures when none is active. Like TaskDetailBlocks, it adds
 * the field objects themselves and sets their name each time the list is built.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskDetailDisclosures implements Serializable {

	private static final long serialVersionUID = 1403170687193186058L;
	public Disclosure appointment;
	public Disclosure customer;
	public Disclosure installation;
	public Disclosure document;
	public Disclosure plannedmaterial;
	public Disclosure freecontent;
	public Disclosure registrations;
	public Disclosure forms;
	public Disclosure team;
	public Disclosure relatedtasks;
    public Disclosure print;

	public ArrayList<Disclosure> getDisclosureList() {
		ArrayList<Disclosure> disclosureList = new ArrayList<Disclosure>();
		addDisclosure(disclosureList, customer, "customer");
		addDisclosure(disclosureList, appointment, "appointment");
		addDisclosure(disclosureList, installation, "installation");
		addDisclosure(disclosureList, document, "document");
		addDisclosure(disclosureList, plannedmaterial, "plannedmaterial");
		addDisclosure(disclosureList, freecontent, "freecontent");
		addDisclosure(disclosureList, registrations, "registrations");
		addDisclosure(disclosureList, forms, "forms");
		// The relatedtasks field is named "related_tasks". team is added after it although
		// declared before, which matters only for ties after sorting.
		addDisclosure(disclosureList, relatedtasks, "related_tasks");
        addDisclosure(disclosureList, team, "team");
        addDisclosure(disclosureList, print, "print");

        // The appointment, freecontent, relatedtasks, team and print disclosures are not among the
        // defaults.
        if (disclosureList.isEmpty()) {
            disclosureList.add(new Disclosure("customer"));
            disclosureList.add(new Disclosure("installation"));
            disclosureList.add(new Disclosure("document"));
            disclosureList.add(new Disclosure("plannedmaterial"));
            disclosureList.add(new Disclosure("registrations"));
            disclosureList.add(new Disclosure("forms"));
		}
		
        Collections.sort(disclosureList);
		return disclosureList;
	}

    /**
     * Null or inactive disclosures are skipped; id replaces any name the object already had.
     */
    protected void addDisclosure(List<Disclosure> list, Disclosure disclosure, String id) {
        if (disclosure != null && disclosure.isActive()) {
            disclosure.setName(id);
            list.add(disclosure);
        }
    }
}
