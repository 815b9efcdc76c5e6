/*
 * Builds a customer registration from either an MDS customer or a customer-details object by
 * copying their fields and wrapping each source installation in an InstallationRegistration.
 * Installations are kept in a list that is created on first need and looked up by external code.
 * getQuery and bindStatement both return null, so this class supplies no SQL statement of its own.
 */
package businessobjects.Registration;

import android.database.sqlite.SQLiteStatement;

import businessobjects.MAS.Address;
import businessobjects.MAS.Contract;
import businessobjects.MAS.CustomerDetails;
import businessobjects.MAS.FreeContent;
import businessobjects.MAS.Installation;
import businessobjects.MAS.Invoice;
import businessobjects.MDS.MDSCustomer;
import businessobjects.MDS.VisitingHours;

import java.util.ArrayList;
import java.util.List;

/**
 * businessobjects.Registration.CustomerRegistration.java
 * Nemo
 */
public class CustomerRegistration extends MASRegistration {

    //region public
    private static final long serialVersionUID = 4127027305446687465L;

    public static String getSyncPath() {
        return "customer";
    }

    public String externalcode;
    public String comments;
    public String name;
    public String vatnr;
    public String commercenr;
    public Address address;
    public Invoice invoice;
    public String debtornr;
    public String region;
    public VisitingHours visitinghours;
    @Deprecated
    public FreeContent freecontent;
    public String companyid;
    public Contract contract;

    public List<InstallationRegistration> installations;

    /**
     * Linear scan with an exact string comparison, where the first match in list order wins.
     * Returns null when the list was never created or nothing matches.
     */
    public InstallationRegistration getInstallation(String externalcode) {
        if (installations != null)
            for (InstallationRegistration check : installations)
                if (check.externalcode.compareTo(externalcode) == 0)
                    return check;
        return null;
    }

    /**
     * Creates the list on the first add, so a customer without installations keeps a null list
     * rather than an empty one.
     */
    public void addInstallation(InstallationRegistration installation) {
        if (installations == null)
            installations = new ArrayList<>();
        installations.add(installation);
    }


    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement statement) {
        return null;
    }

    //endregion

    public CustomerRegistration(MDSCustomer customer) {
        this.externalcode = customer.externalcode;
        this.comments = customer.comments;
        this.name = customer.name;
        this.vatnr = customer.vatnr;
        this.commercenr = customer.commercenr;
        this.address = customer.address;
        // An Invoice is created only to carry an invoice address. Without one, invoice stays null.
        if (customer.invoiceaddress != null) {
            this.invoice = new Invoice();
            this.invoice.address = customer.invoiceaddress;
        }
        this.debtornr = customer.debtornr;
        this.region = customer.region;
        this.visitinghours = customer.visitinghours;
        this.companyid = customer.companyid;
        // address is the same object as customer.address, not a copy, so clearing the contact
        // persons here also clears them on the source customer.
        if (this.address != null && this.address.contactpersons != null)
            this.address.contactpersons = null;
        // The installation list is built only when the source has one. Otherwise installations
        // stays null and getInstallation returns null.
        if (customer.installations != null) {
            this.installations = new ArrayList<>();
            for (Installation installation : customer.installations) {
                this.installations.add(new InstallationRegistration(installation));
            }
        }
    }

    /**
     * Copies fewer fields than the MDS constructor: vatnr, commercenr, region, visitinghours and
     * companyid stay null, the invoice is taken as is, and the address's contact persons are kept.
     */
    public CustomerRegistration(CustomerDetails customerDetails) {
        this.externalcode = customerDetails.externalcode;
        this.comments = customerDetails.comments;
        this.name = customerDetails.name;
        this.debtornr = customerDetails.debtornr;
        this.address = customerDetails.address;
        this.invoice = customerDetails.invoice;

        if (customerDetails.installations != null) {
            this.installations = new ArrayList<>();
            for (Installation installation : customerDetails.installations) {
                this.installations.add(new InstallationRegistration(installation));
            }
        }
    }
}
