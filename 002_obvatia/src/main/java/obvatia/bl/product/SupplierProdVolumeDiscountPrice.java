/*
 * Holds one volume discount price of a supplier product: the price, the quantity from which it
 * applies, a start date, an active flag and a back reference to the owning SupplierProduct.
 * SupplierProduct keeps these objects in its volume discount list and picks one of them for a
 * given quantity.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;

import java.sql.Date;

/**
 * Supplier Prod Volume Discount Price business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class SupplierProdVolumeDiscountPrice extends PersistentObject implements IPOChild, IPOPrice {

	private static final long serialVersionUID = 1L;

	/**
	 * When false, the quantity lookup in SupplierProduct skips this price unless the caller asks
	 * to include inactive prices.
	 */
	private boolean active;
	private char dbFlag;
	private double price;
	/**
	 * Threshold quantity. The lookup picks, among the eligible prices, the one with the highest
	 * threshold that is not above the asked quantity.
	 */
	private double quantity;
	private Date startDate;
	private SupplierProduct supplierProduct;

	public SupplierProdVolumeDiscountPrice() {
		super();
	}

	public SupplierProdVolumeDiscountPrice(long id) {
		super(id);
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public SupplierProduct getSupplierProduct() {
		return supplierProduct;
	}

	public void setSupplierProduct(SupplierProduct supplierProduct) {
		this.supplierProduct = supplierProduct;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
