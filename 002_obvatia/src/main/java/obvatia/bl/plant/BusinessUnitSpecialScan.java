/*
 * Ties a business unit, a product and a special scan together as one persistent record. Each
 * reference is plain state, null until set, and nothing here checks that all three are present or
 * that the combination is unique.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.scan.SpecialScan;

/**
 * Special scan defined for a product in a business unit.
 */
public class BusinessUnitSpecialScan extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private Product product;
	private SpecialScan specialScan;

	public BusinessUnitSpecialScan() {
		super();
	}

	/**
	 * The id goes to the superclass unchanged, and the three references start null.
	 */
	public BusinessUnitSpecialScan(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SpecialScan getSpecialScan() {
		return specialScan;
	}

	public void setSpecialScan(SpecialScan specialScan) {
		this.specialScan = specialScan;
	}
}
