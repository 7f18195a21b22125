package obvatia.bl.customer;

import obvatia.bl.scan.RepairType;

/**
 * A price that belongs to a repair type (customer and general repair prices), so the price
 * helper can fill the repair type whatever the concrete price class is.
 */
public interface IRepairType {

	/**
	 * Implemented by GenericRepairPrice and so by GeneralRepairPrice.
	 */
	public RepairType getRepairType();

	public void setRepairType(RepairType repairType);
}
