package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * Emblem template of the garment module, with the values its persistence delegate loads and stores.
 */
public class EmblemTemplate extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String description;
	private boolean active;
	private String code;
	private Customer customer;
	/**
	 * Both lists start empty, so a new template never has null here. The setters store whatever is
	 * passed, null included, and the lists are raw, so element types are not checked.
	 */
	private ArrayList allEmblems = new ArrayList();
	private ArrayList allPrices = new ArrayList();
	private boolean embroidery;
	private boolean rentEmblem;
	private boolean printNameLabel;

	public EmblemTemplate() {
		super();
	}

	public EmblemTemplate(long id) {
		super(id);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	/**
	 * Returns the live list, not a copy; adding to it changes this template.
	 */
	public ArrayList getAllEmblems() {
		return allEmblems;
	}

	public void setAllEmblems(ArrayList allEmblems) {
		this.allEmblems = allEmblems;
	}

	public ArrayList getAllPrices() {
		return allPrices;
	}

	public void setAllPrices(ArrayList allPrices) {
		this.allPrices = allPrices;
	}

	public boolean isEmbroidery() {
		return embroidery;
	}

	public void setEmbroidery(boolean embroidery) {
		this.embroidery = embroidery;
	}

	public boolean isRentEmblem() {
		return rentEmblem;
	}

	public void setRentEmblem(boolean rentEmblem) {
		this.rentEmblem = rentEmblem;
	}

	public boolean isPrintNameLabel() {
		return printNameLabel;
	}

	public void setPrintNameLabel(boolean printNameLabel) {
		this.printNameLabel = printNameLabel;
	}

	/**
	 * Emblem templates are priced with the emblem template price type (8); a rented emblem also
	 * takes the rent price type (2). Under-use and cost-of-goods settings do not apply to emblems.
	 */
	public boolean isPriceApplicable(int priceType, boolean hasUnderUse, boolean hasCogEnabled) {
		// Type 8 is accepted whether or not the emblem is rented.
		if (priceType == 8) {
			return true;
		}
		// Every other type is rejected, including 7 and 4, which template lines accept. The two
		// setting flags are never read.
		return priceType == 2 && rentEmblem;
	}

}
