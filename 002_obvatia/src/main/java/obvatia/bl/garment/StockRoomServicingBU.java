/*
 * Extends a stock room with the settings that tie it to one business unit: service days, priority,
 * purchase and customs flags, a customs employee, seven numbered logical-day counts and a PO
 * delivery term. Every value is a plain field with its own getter and setter, and there are no
 * checks, derived values or required call order, so a caller can fill the object in any sequence.
 * The dbFlag pair carries @Override, so its signatures come from StockRoom or IPOChild.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;

/**
 * Stock room servicing bu of the garment module, with the values its persistence delegate loads and stores.
 */
public class StockRoomServicingBU extends StockRoom implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Numeric settings default to 0 and accept any int, including negatives; nothing here limits
	 * their range.
	 */
	private int serviceDays;
	private int priority;
	/**
	 * Null until setBusinessUnit is called; the getter returns whatever reference was last set.
	 */
	private BusinessUnit businessUnit;
	private boolean purchaseStockroom;
	private boolean customsDeclaration;
	private Employee customsEmployee;
	/**
	 * One count per numbered day from 1 to 7, each with its own accessor pair rather than an
	 * indexed array, so code that walks all days must call the seven getters by name.
	 */
	private int logicalDaysDay1;
	private int logicalDaysDay2;
	private int logicalDaysDay3;
	private int logicalDaysDay4;
	private int logicalDaysDay5;
	private int logicalDaysDay6;
	private int logicalDaysDay7;
	private int poDeliveryTerm;
	/**
	 * Starts as a space character rather than the char default of zero, so a new object reports '
	 * ' from getDbFlag until setDbFlag is called.
	 */
	private char dbFlag = ' ';

	public StockRoomServicingBU() {
		super();
	}

	/**
	 * Passes the id to the StockRoom constructor; the fields of this class keep their defaults.
	 */
	public StockRoomServicingBU(long id) {
		super(id);
	}

	public int getServiceDays() {
		return serviceDays;
	}

	public void setServiceDays(int serviceDays) {
		this.serviceDays = serviceDays;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public boolean isPurchaseStockroom() {
		return purchaseStockroom;
	}

	public void setPurchaseStockroom(boolean purchaseStockroom) {
		this.purchaseStockroom = purchaseStockroom;
	}

	public boolean isCustomsDeclaration() {
		return customsDeclaration;
	}

	public void setCustomsDeclaration(boolean customsDeclaration) {
		this.customsDeclaration = customsDeclaration;
	}

	public Employee getCustomsEmployee() {
		return customsEmployee;
	}

	public void setCustomsEmployee(Employee customsEmployee) {
		this.customsEmployee = customsEmployee;
	}

	public int getLogicalDaysDay1() {
		return logicalDaysDay1;
	}

	public void setLogicalDaysDay1(int logicalDaysDay1) {
		this.logicalDaysDay1 = logicalDaysDay1;
	}

	public int getLogicalDaysDay2() {
		return logicalDaysDay2;
	}

	public void setLogicalDaysDay2(int logicalDaysDay2) {
		this.logicalDaysDay2 = logicalDaysDay2;
	}

	public int getLogicalDaysDay3() {
		return logicalDaysDay3;
	}

	public void setLogicalDaysDay3(int logicalDaysDay3) {
		this.logicalDaysDay3 = logicalDaysDay3;
	}

	public int getLogicalDaysDay4() {
		return logicalDaysDay4;
	}

	public void setLogicalDaysDay4(int logicalDaysDay4) {
		this.logicalDaysDay4 = logicalDaysDay4;
	}

	public int getLogicalDaysDay5() {
		return logicalDaysDay5;
	}

	public void setLogicalDaysDay5(int logicalDaysDay5) {
		this.logicalDaysDay5 = logicalDaysDay5;
	}

	public int getLogicalDaysDay6() {
		return logicalDaysDay6;
	}

	public void setLogicalDaysDay6(int logicalDaysDay6) {
		this.logicalDaysDay6 = logicalDaysDay6;
	}

	public int getLogicalDaysDay7() {
		return logicalDaysDay7;
	}

	public void setLogicalDaysDay7(int logicalDaysDay7) {
		this.logicalDaysDay7 = logicalDaysDay7;
	}

	public int getPoDeliveryTerm() {
		return poDeliveryTerm;
	}

	public void setPoDeliveryTerm(int poDeliveryTerm) {
		this.poDeliveryTerm = poDeliveryTerm;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
