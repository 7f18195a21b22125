/*
 * Holds one purchase price of a supplier product, with its start date and a back reference to the
 * owning SupplierProduct, whose purchase price list keeps it. Because it implements IPOPrice, it
 * can also be stored as that product's actual price.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;

import java.sql.Date;

/**
 * Supplier Product Price business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class SupplierProductPrice extends PersistentObject implements IPOChild, IPOPrice {

	private static final long serialVersionUID = 1L;

	private char dbFlag;
	private double price;
	private Date startDate;
	private SupplierProduct supplierProduct;
	private int useForPriceCopy;

	public SupplierProductPrice() {
		super();
	}

	public SupplierProductPrice(long id) {
		super(id);
	}

	/**
	 * Short form that sets only id and price. Start date and owning product stay null, and the int
	 * and char fields stay zero.
	 */
	public SupplierProductPrice(long id, double price) {
		super(id);
		this.price = price;
	}

	public SupplierProduct getSupplierProduct() {
		return supplierProduct;
	}

	public void setSupplierProduct(SupplierProduct supplierProduct) {
		this.supplierProduct = supplierProduct;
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

	public int getUseForPriceCopy() {
		return useForPriceCopy;
	}

	public void setUseForPriceCopy(int useForPriceCopy) {
		this.useForPriceCopy = useForPriceCopy;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
