/*
 * Copies the identity, type, manager, address and vehicle of an MDS Warehouse into a serializable
 * value that transactions and pending items embed. The display text from toString depends on which
 * of name and warehouselocation are set.
 */
package businessobjects.DAS;

import businessobjects.MAS.Address;
import businessobjects.MDS.Vehicle;
import businessobjects.MDS.Warehouse;
import businessobjects.MDS.WarehouseLocation;
import businessobjects.MDS.WarehouseManager;

import java.io.Serializable;

public class LogisticsWarehouse implements Serializable {
	private static final long serialVersionUID = 185703517943986940L;
	private String externalcode;
	private String name;
	/**
	 * The constructor does not set this, so it stays null until a caller assigns it.
	 */
	public WarehouseLocation warehouselocation;
	public final WarehouseManager manager;
	public String type;
	public final Address address;
	public final Vehicle vehicle;

	public LogisticsWarehouse(Warehouse w) {
		this.externalcode = w.getExternalcode();
		this.name = w.getName();
		this.manager = w.manager;
		this.type = w.getType();
		this.address = w.address;
		this.vehicle = w.vehicle;
	}

	public void setExternalcode(String externalcode) {
		this.externalcode = externalcode;
	}

	public String getExternalcode() {
		return this.externalcode;
	}



	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}



	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		// An unset type reads as "address". The field itself stays null.
		return this.type!=null?this.type:"address";
	}



	public Address getAddress(){
		return this.address;
	}

	@Override
	public String toString() {
		// A set name always wins. Without a name, the location is appended to the code only when
		// there is one, e.g. code "W1" with a location gives "W1 " followed by the location's own
		// toString.
		if (this.warehouselocation != null) {
			if (name != null) {
				return this.name;
			}
			return this.externalcode + " " + this.warehouselocation;
		} else if (name != null) {
			return this.name;
		} else {
			return this.externalcode;
		}
	}
	
}
