/*
 * Mutable bean for a catalogue record: a code, a start and end date and a catalogue type, on top
 * of what PersistentObjectDesc holds.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

import java.sql.Date;

/**
 * Catalogue business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class Catalogue extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private CatalogueType catalogueType;
	private String code;
	/**
	 * No setter compares the dates, so an end date before the start date is accepted, and so is
	 * leaving either one null.
	 */
	private Date endDate;
	private Date startDate;

	public Catalogue() {
		super();
	}

	public Catalogue(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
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

	/**
	 * Keeps the passed java.sql.Date reference; since that class is mutable, later changes to the
	 * caller's object also show up here.
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public CatalogueType getCatalogueType() {
		return catalogueType;
	}

	public void setCatalogueType(CatalogueType catalogueType) {
		this.catalogueType = catalogueType;
	}
}
