package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Size Bill Group Per Prod Group business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class SizeBillGroupPerProdGroup extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Plain ID of the owning product group rather than a reference, so no group object is held
	 * here.
	 */
	private long productGroupID;

	/**
	 * Holds the zero character on a new object until set.
	 */
	private char dbFlag;
	private SizeBillingGroup sizeBillingGroup;
	/**
	 * Stored exactly as given, with no range check.
	 */
	private double surchargePercentage;

	public SizeBillGroupPerProdGroup() {
		super();
	}

	public SizeBillGroupPerProdGroup(long id) {
		super(id);
	}

	public SizeBillingGroup getSizeBillingGroup() {
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(SizeBillingGroup sizeBillingGroup) {
		this.sizeBillingGroup = sizeBillingGroup;
	}

	public double getSurchargePercentage() {
		return surchargePercentage;
	}

	public void setSurchargePercentage(double surchargePercentage) {
		this.surchargePercentage = surchargePercentage;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/** Id of the product group the size billing group surcharge belongs to. */
	public long getProductGroupID() {
		return productGroupID;
	}

	public void setProductGroupID(long productGroupID) {
		this.productGroupID = productGroupID;
	}
}
