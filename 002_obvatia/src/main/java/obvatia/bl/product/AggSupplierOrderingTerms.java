/*
 * Holds one set of ordering terms on the aggregated supplier level: the supplier model, aggregated
 * product and product size it belongs to, the terms level, a start date, a delivery day and a raw
 * list of delivery days, minimum order quantity, package quantity, transport charge percentage and
 * a dbFlag character. AggSupplierProductSize keeps these objects in its allSupplierOrderingTerms
 * list, while each one points back to its product and size through its own fields. The setters
 * only assign, so both sides must be set separately.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.SupplierDelDays;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Agg Supplier Ordering Terms business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class AggSupplierOrderingTerms extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private AggSupplierProduct aggSupplierProduct;
	private AggSupplierProductSize aggSupplierProductSize;
	/**
	 * The same raw list object is returned and replaced, so callers see and make changes through
	 * it and must cast its elements.
	 */
	private ArrayList allDelDays;
	private char dbFlag;
	private SupplierDelDays deliveryDay;
	/**
	 * The int quantities start at 0 on a new object, and the setters accept any int, negative
	 * values included.
	 */
	private int minOrderQuantity;
	private int orderTermsLevel;
	private int packageQuantity;
	private Date startDate;
	private SupplierModel supplierModel;
	/**
	 * This is held as an int, so a fractional value cannot be stored here.
	 */
	private int transportChargePercentage;

	public AggSupplierOrderingTerms() {
		super();
	}

	public AggSupplierOrderingTerms(long id) {
		super(id);
	}

	public SupplierModel getSupplierModel() {
		return supplierModel;
	}

	public void setSupplierModel(SupplierModel supplierModel) {
		this.supplierModel = supplierModel;
	}

	public AggSupplierProduct getAggSupplierProduct() {
		return aggSupplierProduct;
	}

	public void setAggSupplierProduct(AggSupplierProduct aggSupplierProduct) {
		this.aggSupplierProduct = aggSupplierProduct;
	}

	public AggSupplierProductSize getAggSupplierProductSize() {
		return aggSupplierProductSize;
	}

	public void setAggSupplierProductSize(AggSupplierProductSize aggSupplierProductSize) {
		this.aggSupplierProductSize = aggSupplierProductSize;
	}

	public int getOrderTermsLevel() {
		return orderTermsLevel;
	}

	public void setOrderTermsLevel(int orderTermsLevel) {
		this.orderTermsLevel = orderTermsLevel;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public SupplierDelDays getDeliveryDay() {
		return deliveryDay;
	}

	public void setDeliveryDay(SupplierDelDays deliveryDay) {
		this.deliveryDay = deliveryDay;
	}

	public int getMinOrderQuantity() {
		return minOrderQuantity;
	}

	public void setMinOrderQuantity(int minOrderQuantity) {
		this.minOrderQuantity = minOrderQuantity;
	}

	public int getPackageQuantity() {
		return packageQuantity;
	}

	public void setPackageQuantity(int packageQuantity) {
		this.packageQuantity = packageQuantity;
	}

	public int getTransportChargePercentage() {
		return transportChargePercentage;
	}

	public void setTransportChargePercentage(int transportChargePercentage) {
		this.transportChargePercentage = transportChargePercentage;
	}

	public ArrayList getAllDelDays() {
		return allDelDays;
	}

	public void setAllDelDays(ArrayList allDelDays) {
		this.allDelDays = allDelDays;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
