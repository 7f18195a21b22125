/*
 * Records one delivery date's in and out quantities for a wearer inventory and its customer,
 * filled by a query. Values are set and read as given.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * Wearer accountability hist of the garment module, with the values its persistence delegate loads and stores.
 */
public class WearerAccountabilityHist extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Date deliveryDate;
	/**
	 * quantityIn and quantityOut are kept as separate counts. Nothing here nets them, checks their
	 * sign or sums them across rows.
	 */
	private int quantityIn;
	private int quantityOut;
	/**
	 * A row that was never linked reads null here and in customer.
	 */
	private WearerInventory wearerInventory;
	private Customer customer;

	public WearerAccountabilityHist() {
		super();
	}

	public WearerAccountabilityHist(long id) {
		super(id);
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getQuantityIn() {
		return quantityIn;
	}

	public void setQuantityIn(int quantityIn) {
		this.quantityIn = quantityIn;
	}

	public int getQuantityOut() {
		return quantityOut;
	}

	public void setQuantityOut(int quantityOut) {
		this.quantityOut = quantityOut;
	}

	public WearerInventory getWearerInventory() {
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory) {
		this.wearerInventory = wearerInventory;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

}
