/*
 * Links one Product to one Catalogue for a period bounded by a start and an end date, together
 * with a dbFlag character, as an IPOChild persistent object; each member is a plain field with a
 * getter and a setter.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Product Catalogue business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class ProductCatalogue extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private Catalogue catalogue;
	/**
	 * Holds whatever character is set, with no check; until set it is the zero char.
	 */
	private char dbFlag;
	/**
	 * Start and end are independent java.sql.Date references; no setter checks that the start
	 * comes before the end or that either is non-null.
	 */
	private Date endDate;
	private Product product;
	private Date startDate;

	public ProductCatalogue() {
		super();
	}

	public ProductCatalogue(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Catalogue getCatalogue() {
		return catalogue;
	}

	public void setCatalogue(Catalogue catalogue) {
		this.catalogue = catalogue;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
