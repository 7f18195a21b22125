/*
 * Holds one price with the wearer inventory line it belongs to and the date it starts from; as an
 * IPOPrice it can be stored in WearerInventory's actualPrice.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * Wearer inv price of the garment module, with the values its persistence delegate loads and stores.
 */
public class WearerInvPrice extends PersistentObject implements IPOPrice {

	private static final long serialVersionUID = 1L;

	private double price;
	private WearerInventory wearerInventory;
	/**
	 * A java.sql.Date that stays null until set, since neither constructor assigns it.
	 */
	private Date startDate;

	public WearerInvPrice() {
		super();
	}

	public WearerInvPrice(long id) {
		super(id);
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public WearerInventory getWearerInventory() {
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory) {
		this.wearerInventory = wearerInventory;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

}
