/*
 * Groups the descriptive data of a task (texts, caller, appointment, customer, project, codes,
 * documents and history) as public fields. Several getters replace a null field with a fresh empty
 * object or list, so callers can read through them without null checks. Other getters return the
 * stored value as is, including null. The fresh defaults are not stored, so changes made to them
 * are lost; use the setters to attach new values.
 */
package businessobjects.MAS;

import businessobjects.MDS.InstallationCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaskDetails implements Serializable {
	private static final long serialVersionUID = -3601735497158937906L;

    public String description1;
    public String description2;
    public String comments;
    public String reference;

    public Caller caller;
    public Duration duration;
    public String externaltaskid;
    public FreeContent freecontent;
    public List<TaskDocument> documents;
    public CodeType cause;
    public InstallationCode installation;
    public Appointment appointment;
    public Project project;
    public Customer customer;
    public CodeType reportcode;
    public CodeType costschargedto;
    public String externalworkorderid;
    public CodeType visittype;
    public History history;
    public String bundlecode;
    public String priority;

    /**
     * Shows description1, which may be null.
     */
    @Override
    public String toString() {
        return description1;
    }

    public String getExternalworkorderid() {
        return externalworkorderid;
    }

    public String getExternaltaskid() {
        return externaltaskid;
    }

    /**
     * Applies to visittype, reportcode, appointment, caller, project and history: a null field
     * gives a new empty instance on each call, never cached in the field.
     */
    public CodeType getVisittype() {
        if (visittype == null)
            return new CodeType();
        else
            return visittype;
    }

    public Appointment getAppointment() {
        if (appointment == null)
            return new Appointment();
        return appointment;
    }

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
    }

    public String getPriority() {
        return priority;
    }

    public CodeType getReportcode() {
        if (reportcode == null)
            return new CodeType();
        return reportcode;
    }

    public Caller getCaller() {
        if (caller == null)
            return new Caller();
        return caller;
    }

    public String getDescription1() {
        return description1;
    }

    public String getDescription2() {
        return description2;
    }

    public String getComments() {
        return comments;
    }

    public String getReference() {
        return reference;
    }

    /**
     * The duration, installation, customer and free content getters have no fallback and may
     * return null.
     */
    public Duration getDuration() {
        return duration;
    }

    public InstallationCode getInstallation() {
        return installation;
    }

    public Project getProject() {
        if (project == null)
            return new Project();
        else
            return project;
    }

    public Customer getCustomer() {
        return customer;
    }

    public FreeContent getFreecontent() {
        return freecontent;
    }

    public void setFreecontent(FreeContent freecontent) {
        this.freecontent = freecontent;
    }

    public History getHistory() {
        if (history == null)
            return new History();
        return history;
    }

    /**
     * Adding to the list returned for a null field does not change the task; call setDocuments to
     * keep documents.
     */
    public List<TaskDocument> getDocuments() {
        if (documents == null)
            return new ArrayList<>();
        return documents;
    }

    public void setDocuments(List<TaskDocument> documents) {
        this.documents = documents;
    }
}
