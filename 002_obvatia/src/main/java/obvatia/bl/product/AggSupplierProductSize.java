/*
 * Holds one size of an aggregated supplier product: the size definition, remark, active and
 * inactive dates, order and price terms levels, a short sequence number for IPOSequence, a dbFlag
 * character and two typed lists with the ordering and price terms for this size. The terms objects
 * carry their own references back to product and size, so adding one to a list here does not set
 * those fields. The setters replace whole lists rather than copying them.
 */
package obvatia.bl.product;

import obvatia.bl.IPOSequence;
import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Agg Supplier Product Size business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class AggSupplierProductSize extends PersistentObject implements IPOSequence {

	private static final long serialVersionUID = 1L;

	private AggSupplierProduct aggSupplierProduct;
	/**
	 * Unlike the raw lists in the terms classes, these lists are typed, so the compiler checks
	 * their elements. Both are null on a new object until set.
	 */
	private ArrayList<AggSupplierOrderingTerms> allSupplierOrderingTerms;
	private ArrayList<AggSupplierPriceTerms> allSupplierPricingTerms;
	private Date dateActive;
	private Date dateInactive;
	private char dbFlag;
	/**
	 * These levels are held both here and on each terms object, and the setters do not keep the
	 * two in step.
	 */
	private int orderTermsLevel;
	private int priceTermsLevel;
	private String remark;
	/**
	 * As a short, the value ranges from -32768 to 32767. A larger int wraps when cast: for
	 * example, (short) 32768 gives -32768.
	 */
	private short sequenceNumber;
	private SizeDefinition size;

	public AggSupplierProductSize() {
		super();
	}

	public AggSupplierProductSize(long id) {
		super(id);
	}

	public SizeDefinition getSize() {
		return size;
	}

	public void setSize(SizeDefinition size) {
		this.size = size;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public int getOrderTermsLevel() {
		return orderTermsLevel;
	}

	public void setOrderTermsLevel(int orderTermsLevel) {
		this.orderTermsLevel = orderTermsLevel;
	}

	public int getPriceTermsLevel() {
		return priceTermsLevel;
	}

	public void setPriceTermsLevel(int priceTermsLevel) {
		this.priceTermsLevel = priceTermsLevel;
	}

	public AggSupplierProduct getAggSupplierProduct() {
		return aggSupplierProduct;
	}

	public void setAggSupplierProduct(AggSupplierProduct aggSupplierProduct) {
		this.aggSupplierProduct = aggSupplierProduct;
	}

	public ArrayList<AggSupplierOrderingTerms> getAllSupplierOrderingTerms() {
		return allSupplierOrderingTerms;
	}

	public void setAllSupplierOrderingTerms(ArrayList<AggSupplierOrderingTerms> allSupplierOrderingTerms) {
		this.allSupplierOrderingTerms = allSupplierOrderingTerms;
	}

	public ArrayList<AggSupplierPriceTerms> getAllSupplierPricingTerms() {
		return allSupplierPricingTerms;
	}

	public void setAllSupplierPricingTerms(ArrayList<AggSupplierPriceTerms> allSupplierPricingTerms) {
		this.allSupplierPricingTerms = allSupplierPricingTerms;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
