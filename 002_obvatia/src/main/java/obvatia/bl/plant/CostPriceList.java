/*
 * Header of a cost price list, holding a code, a description, a numeric price type, an active
 * switch and the detail lines. The getter and setter for the details hand over the same ArrayList
 * reference, so changes made through either side show up in this object.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * Cost price list with its details.
 */
public class CostPriceList extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private int priceType;
	private boolean active;
	/**
	 * Null, not an empty list, until setAllDetails runs.
	 */
	private ArrayList<CostPriceListDetail> allDetails;

	public CostPriceList() {
		super();
	}

	public CostPriceList(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public ArrayList<CostPriceListDetail> getAllDetails() {
		return allDetails;
	}

	public void setAllDetails(ArrayList<CostPriceListDetail> allDetails) {
		this.allDetails = allDetails;
	}
}
