/*
 * Holds one set of price terms on the aggregated supplier level: the supplier model, aggregated
 * product and product size it belongs to, the terms level, a start date, order quantity, a
 * delivery day with a raw list of delivery days, the preWash and codeUniquely ints, a purchase
 * price and a dbFlag character. AggSupplierProductSize lists these objects in
 * allSupplierPricingTerms, and each one points back through its own product and size fields. The
 * setters only assign, so both sides are set separately.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.SupplierDelDays;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Agg Supplier Price Terms business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class AggSupplierPriceTerms extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private AggSupplierProduct aggSupplierProduct;
	private AggSupplierProductSize aggSupplierProductSize;
	/**
	 * The same list object is returned and replaced, and because it is raw its elements need a
	 * cast.
	 */
	private ArrayList allDelDays;
	private int codeUniquely;
	private char dbFlag;
	private SupplierDelDays deliveryDay;
	private int orderQuantity;
	/**
	 * preWash and codeUniquely are plain ints that start at 0, and nothing here limits them to
	 * particular values.
	 */
	private int preWash;
	private int priceTermsLevel;
	/**
	 * The price is held as a double, a binary floating-point value. For example, 0.1 + 0.2
	 * evaluates to 0.30000000000000004, which matters when prices are summed or compared.
	 */
	private double purchasePrice;
	private Date startDate;
	private SupplierModel supplierModel;

	public AggSupplierPriceTerms() {
		super();
	}

	public AggSupplierPriceTerms(long id) {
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

	public int getPriceTermsLevel() {
		return priceTermsLevel;
	}

	public void setPriceTermsLevel(int priceTermsLevel) {
		this.priceTermsLevel = priceTermsLevel;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getOrderQuantity() {
		return orderQuantity;
	}

	public void setOrderQuantity(int orderQuantity) {
		this.orderQuantity = orderQuantity;
	}

	public SupplierDelDays getDeliveryDay() {
		return deliveryDay;
	}

	public void setDeliveryDay(SupplierDelDays deliveryDay) {
		this.deliveryDay = deliveryDay;
	}

	public int getPreWash() {
		return preWash;
	}

	public void setPreWash(int preWash) {
		this.preWash = preWash;
	}

	public int getCodeUniquely() {
		return codeUniquely;
	}

	public void setCodeUniquely(int codeUniquely) {
		this.codeUniquely = codeUniquely;
	}

	public double getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(double purchasePrice) {
		this.purchasePrice = purchasePrice;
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
