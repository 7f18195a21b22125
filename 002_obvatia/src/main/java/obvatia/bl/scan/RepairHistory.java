/*
 * Holds one repair record as plain data: every field is read and written directly, with no checks
 * or derived values. ScanMgr.registerRepair builds it for a non-pool item. It sets the repair
 * type, customer, item, wearer employment and that employment's distribution point, product and
 * primary ID. It also sets the current timestamp with the year, week and day taken from it, the
 * session business unit, quantity 1, minutes from the type's defaultTime, customer ownership,
 * amount and status.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;

import java.sql.Timestamp;

/**
 * History of a repair done on a garment, with the minutes and price to charge.
 */
public class RepairHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Not computed from minutes, pricePerMinute, unitPrice or quantity; the caller sets it, and
	 * registerRepair sets 0.
	 */
	private double amount;
	private BusinessUnit businessUnit;
	private boolean customerOwned;
	/**
	 * Day of the month, which registerRepair fills from ABSUtil.getDayOfMonth on the repair date,
	 * not a day of the week or year.
	 */
	private int day;
	private DistributionPoint distributionPoint;
	/**
	 * registerRepair copies the repair type's defaultTime here, so a type with defaultTime 15
	 * gives a record with 15 minutes.
	 */
	private int minutes;
	/**
	 * registerRepair sets neither pricePerMinute nor unitPrice, so both stay 0.0 on the records it
	 * creates.
	 */
	private double pricePerMinute;
	private int quantity;
	private Timestamp repairDate;
	private RepairType repairType;
	/**
	 * registerRepair stores 0 for a charged repair and 1 for an uncharged one; the setter accepts
	 * any int.
	 */
	private int status;
	private UniqueItemNonPool uniqueItem;
	private double unitPrice;
	private WearerEmployment wearerEmployment;
	private int week;
	private int year;
	private Customer customer;
	private String primaryID;
	private Product product;

	public RepairHistory() {
		super();
	}

	public RepairHistory(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public double getPricePerMinute() {
		return pricePerMinute;
	}

	public void setPricePerMinute(double pricePerMinute) {
		this.pricePerMinute = pricePerMinute;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public Timestamp getRepairDate() {
		return repairDate;
	}

	public void setRepairDate(Timestamp repairDate) {
		this.repairDate = repairDate;
	}

	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(RepairType repairType) {
		this.repairType = repairType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public UniqueItemNonPool getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItemNonPool uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public double getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}
}
