/*
 * Plain record of a quantity and an amount credited against a cost center, dated by a return date;
 * it is only filled and read through its accessors, with no checks or derived values.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;

/**
 * Wearer inventory credit of the garment module, with the values its persistence delegate loads and stores.
 */
public class WearerInventoryCredit extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int quantity;
	/**
	 * A double with no checks, so negative or fractional amounts are stored unchanged.
	 */
	private double amount;
	private CostCenter costCenter;
	private Date returnDate;

	public WearerInventoryCredit() {
		super();
	}

	public WearerInventoryCredit(long id) {
		super(id);
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public Date getReturnDate() {
		return returnDate;
	}

	public void setReturnDate(Date returnDate) {
		this.returnDate = returnDate;
	}

}
