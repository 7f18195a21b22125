/*
 * Extends the generic price with a price per minute and the repair type it belongs to. It exposes
 * that type through the IRepairType interface it implements.
 */
package obvatia.bl.customer;

import obvatia.bl.scan.RepairType;

/**
 * Base of repair prices; a repair price belongs to a repair type.
 */
public class GenericRepairPrice extends GenericPrice implements IRepairType {

	private static final long serialVersionUID = 1L;

	/**
	 * A double stored apart from the inherited price; nothing here derives one from the other.
	 */
	private double pricePerMinute;
	private RepairType repairType;

	public GenericRepairPrice() {
		super();
	}

	public GenericRepairPrice(long id) {
		super(id);
	}

	public double getPricePerMinute() {
		return pricePerMinute;
	}

	public void setPricePerMinute(double pricePerMinute) {
		this.pricePerMinute = pricePerMinute;
	}

	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(RepairType repairType) {
		this.repairType = repairType;
	}
}
