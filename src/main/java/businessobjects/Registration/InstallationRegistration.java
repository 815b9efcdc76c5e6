/*
 * Serializable record holding the data of one Installation, taken over by the constructor field by
 * field. The external code is final and fixed at construction; every other field stays public and
 * mutable. Because the constructor assigns references, the lists and objects such as schedules,
 * documents, rates and free content are shared with the source Installation rather than
 * duplicated, so changing a list through either object is visible through the other. The class has
 * no behaviour beyond holding these values.
 */
package businessobjects.Registration;

import businessobjects.MAS.CustomerInstallationType;
import businessobjects.MAS.FreeContent;
import businessobjects.MAS.Installation;
import businessobjects.MAS.MaintenanceSchedule;
import businessobjects.MAS.Rate;
import businessobjects.MAS.TaskDocument;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class InstallationRegistration implements Serializable {

    private static final long serialVersionUID = -8032864573463883980L;

    /**
     * Final, so it identifies the installation for the object's whole lifetime.
     */
    public final String externalcode;

    public String description;

    public String extradescription;
    public String brand;
    public String model;
    public String serial;
    public Date installeddate;
    public Integer buildyear;
    public FreeContent freecontent;
    public String parent;
    public String barcode;
    public String position;
    public CustomerInstallationType installationtype;
    public List<MaintenanceSchedule> maintenanceschedules;
    public String comments;
    public List<TaskDocument> documents;
    public String status;
    public String statusinfo;
    public Integer sequencenr;
    public List<Rate> rates;

    /**
     * Plain assignment throughout: lists and nested objects are the same instances as in the
     * installation passed in.
     */
    public InstallationRegistration(Installation installation) {
        externalcode = installation.externalcode;
        description = installation.description;
        extradescription = installation.extradescription;
        brand = installation.brand;
        model = installation.model;
        serial = installation.serial;
        installeddate = installation.installeddate;
        buildyear = installation.buildyear;
        freecontent = installation.freecontent;
        parent = installation.parent;
        barcode = installation.barcode;
        position = installation.position;
        installationtype = installation.installationtype;
        maintenanceschedules = installation.maintenanceschedules;
        comments = installation.comments;
        documents = installation.documents;
        status = installation.status;
        statusinfo = installation.statusinfo;
        sequencenr = installation.sequencenr;
        rates = installation.rates;
    }
}
