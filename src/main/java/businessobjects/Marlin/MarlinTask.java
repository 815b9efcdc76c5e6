/*
 * Carries one task's data in the Marlin shape, including materials, documents, distributions, SLA
 * states and extra info. copyMasTask fills the reference, company, region and extra info from a
 * MAS task, turning the top-level scalar entries of its free-content ExtraInfo object into
 * extrainfo pairs. getPlannedMaterials hands out a filtered copy of the planned materials.
 * setSLACode rebuilds sla and slastates from an SLA code and a configured deadline code.
 */
package businessobjects.Marlin;

import businessobjects.Exclude;
import businessobjects.MAS.Contactperson;
import businessobjects.MAS.Deadline;
import businessobjects.MAS.FreeContent;
import businessobjects.MAS.Installation;
import businessobjects.MAS.Region;
import businessobjects.MAS.SLA;
import businessobjects.MAS.Task;
import businessobjects.MDS.SLACode;
import businessobjects.MDS.SLAStatuscode;
import businessobjects.Registration.SLARegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarlinTask implements Marlin.IMarlinObject, Serializable {

    private static final long serialVersionUID = -5734050065015025685L;

    public List<MarlinPlannedMaterial> plannedmaterials;
    public String workorderid;
    public String taskid;
    public String description;
    public String info;
    public BigDecimal duration;
    public MarlinTasktype tasktype;
    public MarlinTaskgroup taskgroup;
    public List<String> skillcodes;
    public MarlinCompany company;
    public MarlinCustomer customer;
    public Region region;
    public Contactperson contactperson;
    public MarlinRelation relation;
    public MarlinAddress address;
    public MarlinCall call;
    public List<Distribution> distributions;
    public List<MarlinTaskDocument> documents;
    public List<SLARegistration> slastates;
    @Exclude
    public List<MinimalMarlinTask> similarTasks;
    public Boolean isfreetask;
	public List<String> fixedresourcecodes;
	@Exclude
	public List<String> planfixedresourcecodes;
	public List<String> preferredresourcecodes;
	@Exclude
	public List<String> planpreferredresourcecodes;
	public Integer numberofrequiredresources;
	public MarlinAppointment appointment;
    public String distributionid;
    public List<Installation> installations;
    public SLA sla;
    public Boolean splitallowed;
	public Boolean splitonshiftend;
	public String installationcode;
    public List<MarlinExtraInfo> extrainfo;
    public String referenceid;
	public Date startdate;

	/**
	 * Appends one pair per top-level entry; nested objects and arrays are skipped, and a JSON null
	 * becomes the text "null". The list is created lazily, so extrainfo stays null when nothing is
	 * added, and repeated calls append duplicates. A JSON failure is printed and reported to New
	 * Relic, and pairs added before it are kept.
	 */
	private void addMasExtraInfo(FreeContent freeContent) {
		if (freeContent != null) {
			JSONObject doc = freeContent.getDocument();
			if (doc != null && doc.has("ExtraInfo")) {
				try {
					Object val = doc.get("ExtraInfo");
					if (val instanceof JSONObject) {
						JSONObject extraInfoJson = (JSONObject) val;
						Iterator iterator = extraInfoJson.keys();
						while (iterator.hasNext()) {
							String key = (String) iterator.next();
							val = extraInfoJson.get(key);
							if (val instanceof JSONObject || val instanceof JSONArray) {
								continue;
							}
							MarlinExtraInfo info = new MarlinExtraInfo(key, val.toString());
							if (extrainfo == null) {
								extrainfo = new ArrayList<>();
							}
							extrainfo.add(info);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					NewRelic.recordHandledException(e);
				}

			}
		}
	}

	@Override
	public String getId() {
		return taskid;
	}

	public void copyMasTask(Task masTask) {

		if (masTask != null) {
			// getDetails() is used without a check, so masTask must carry details. Region is
			// overwritten even when the MAS task has none, while company is replaced only when a
			// company id exists, and then it has no name.
			referenceid = masTask.getDetails().getReference();
			if (masTask.companyid != null) {
				company = new MarlinCompany();
				company.externalcode = masTask.companyid;
				company.name = null;
			}
			region = masTask.region;

			addMasExtraInfo(masTask.getDetails().getFreecontent());
		}

	}

	/**
	 * Returns a new list holding the materials whose obsolete flag is null or false. The list is
	 * empty when plannedmaterials is null, and the field itself is left as it is.
	 */
	public List<MarlinPlannedMaterial> getPlannedMaterials() {

		List<MarlinPlannedMaterial> list = new ArrayList<>();

		if (plannedmaterials != null) {
			for (MarlinPlannedMaterial m : plannedmaterials) {

				if (m.obsolete == null || !m.obsolete) {
					list.add(m);
				}
			}
		}

		return list;
	}

	/**
	 * Always replaces sla. slastates is replaced only when the code has deadlines and either
	 * status resolves; otherwise it keeps its previous value. The deadline matching the
	 * taskNewSLADeadline setting is registered as Finished at time, and every other deadline gets
	 * its own single-deadline SLA registered as Open. When the setting is null nothing matches, so
	 * no deadline is Finished and all are Open. A matched deadline is still left out of the Open
	 * ones when the Finished status is missing.
	 */
	public void setSLACode(Date time, SLACode slaCode) {
		sla = new SLA(slaCode);
		SLAStatuscode statusFinished = SLAStatuscode.fromInternalCode("Finished");
		SLAStatuscode statusOpen = SLAStatuscode.fromInternalCode("Open");
		SLA slaOne = new SLA(slaCode.externalcode, slaCode.description);

		if (sla.deadlines != null && (statusFinished != null || statusOpen != null)){
			slastates = new ArrayList<>();
			Deadline newDeadLine = null;
			String externalcode = NemoApplication.getSettings().taskNewSLADeadline();
			if (externalcode != null) {
				newDeadLine = sla.getDeadLineByExternalCode(externalcode);
			}

			if (newDeadLine != null && statusFinished != null){
				slaOne.deadlines.add(newDeadLine);
				SLARegistration reg = new SLARegistration(time, slaOne, statusFinished, null);
				slastates.add(reg);
			}

			if (statusOpen != null){

				for (Deadline d: sla.deadlines) {
					if (d.externalcode != null && d.externalcode.equalsIgnoreCase(externalcode)){
						continue;
					}
					// The caller's Date moves forward by 100 ms before each Open registration is
					// built. With deadlines A, B and C and B configured, it reads t+100 while A's
					// is built and t+200 for C's, and it ends at t+200.
					time.setTime(time.getTime() + 100);
					SLA slaX = new SLA(slaCode.externalcode, slaCode.description);
					slaX.deadlines.add(d);
					SLARegistration reg = new SLARegistration(time, slaX, statusOpen, null);
					slastates.add(reg);
				}
			}

		}
	}
}
