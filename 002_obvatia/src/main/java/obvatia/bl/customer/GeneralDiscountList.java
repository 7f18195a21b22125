/*
 * Holds the header of a discount list: its code, description, integer price type, an active flag
 * and a list of discount lines. Callers read and replace each of these only through the plain
 * accessors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * General discount list of the customer data, as loaded and stored by its persistence delegate.
 */
public class GeneralDiscountList extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private boolean active;
	/**
	 * The untyped list starts empty, so getDiscountLines returns a list, not null, on a new
	 * object. The getter returns the live list, so anything a caller adds changes this object.
	 * setDiscountLines replaces the list as given, which may be null.
	 */
	private ArrayList discountLines = new ArrayList();
	private int priceType;
	private String code;
	private String description;

	public GeneralDiscountList() {
		super();
	}

	public GeneralDiscountList(long id) {
		super(id);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public ArrayList getDiscountLines() {
		return discountLines;
	}

	public void setDiscountLines(ArrayList discountLines) {
		this.discountLines = discountLines;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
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
}
