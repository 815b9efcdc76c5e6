/*
 * Wraps a MASCustomer as an update and lifts its operation and reason onto the wrapper. The
 * constructor copies reason into a new CodeType, then clears both fields on the passed customer,
 * so the caller's object is changed; a null customer leaves every field null.
 */
package businessobjects.MAS;

public class CustomerUpdate {
    public String operation;
    public MASCustomer customer;
    public CodeType reason;
    
    public CustomerUpdate(MASCustomer customer)
    {
        if (customer != null)
        {
            this.operation = customer.operation;
            if(customer.reason != null){
                this.reason = new CodeType();
                reason.externalcode = customer.reason.externalcode;
                reason.description = customer.reason.description;
            }
            customer.reason = null;
            customer.operation = null;
            this.customer = customer;
        }
    }
    
}
