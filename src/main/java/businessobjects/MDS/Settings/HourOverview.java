/*
 * Default field paths for an hours overview; each string lists dotted paths separated by pipes.
 */
package businessobjects.MDS.Settings;

public class HourOverview
{
    public String project;
    public String description;

    HourOverview()
    {
        project = "details.project.number|details.project.part";
        description = "details.customer.details.address.street|details.customer.details.address.nr|details.customer.details.address.nraddition|details.customer.details.address.city";
    }
}
