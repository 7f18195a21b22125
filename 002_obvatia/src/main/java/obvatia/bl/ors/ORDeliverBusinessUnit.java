/*
 * Ties an OR business unit and its plant department to one business unit it delivers to, with
 * service days and four deposit strings, one for each pairing of in or out with sterile or
 * non-sterile. Like PackContentsAlternative, the other IPOChild in this package, it carries a char
 * dbFlag with a getter and setter. Each setter stores its value unchecked.
 */
package obvatia.bl.ors;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;

/**
 * Business unit an OR business unit delivers to.
 */
public class ORDeliverBusinessUnit extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * deliverToBU and orBU have the same type, BusinessUnit, and nothing here stops both from
	 * naming the same unit.
	 */
	private BusinessUnit deliverToBU;
	/**
	 * An int count of days with no range check, 0 until it is set.
	 */
	private int serviceDays;
	private BusinessUnit orBU;
	private PlantDepartment orPlantDepartment;
	/**
	 * Deposit values are free Strings, null until they are set; no format is checked here.
	 */
	private String depositInSterile;
	private String depositOutSterile;
	private String depositInNonSterile;
	private String depositOutNonSterile;
	private char dbFlag;

	public ORDeliverBusinessUnit() {
		super();
	}

	public ORDeliverBusinessUnit(long id) {
		super(id);
	}

	public BusinessUnit getDeliverToBU() {
		return deliverToBU;
	}

	public void setDeliverToBU(BusinessUnit deliverToBU) {
		this.deliverToBU = deliverToBU;
	}

	public int getServiceDays() {
		return serviceDays;
	}

	public void setServiceDays(int serviceDays) {
		this.serviceDays = serviceDays;
	}

	public BusinessUnit getOrBU() {
		return orBU;
	}

	public void setOrBU(BusinessUnit orBU) {
		this.orBU = orBU;
	}

	public PlantDepartment getOrPlantDepartment() {
		return orPlantDepartment;
	}

	public void setOrPlantDepartment(PlantDepartment orPlantDepartment) {
		this.orPlantDepartment = orPlantDepartment;
	}

	public String getDepositInSterile() {
		return depositInSterile;
	}

	public void setDepositInSterile(String depositInSterile) {
		this.depositInSterile = depositInSterile;
	}

	public String getDepositOutSterile() {
		return depositOutSterile;
	}

	public void setDepositOutSterile(String depositOutSterile) {
		this.depositOutSterile = depositOutSterile;
	}

	public String getDepositInNonSterile() {
		return depositInNonSterile;
	}

	public void setDepositInNonSterile(String depositInNonSterile) {
		this.depositInNonSterile = depositInNonSterile;
	}

	public String getDepositOutNonSterile() {
		return depositOutNonSterile;
	}

	public void setDepositOutNonSterile(String depositOutNonSterile) {
		this.depositOutNonSterile = depositOutNonSterile;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
