/*
 * Records one conversion from an old catalogue item to a new one. On each side an item is a
 * product, a size definition and a finishing method. A conversion timestamp, an int status and an
 * inactive flag come with the pair. Every member is a plain accessor with no checks, so either
 * side may be only partly filled.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * Old Item To New Item business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class OldItemToNewItem extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A Timestamp rather than a date, so the time of day is kept; null until set.
	 */
	private Timestamp conversionDate;
	private boolean markedAsInactive;
	/**
	 * The three new* fields name the target item and the three old* fields the source; any of the
	 * six may be null on its own.
	 */
	private FinishingMethod newFinishingMethod;
	private Product newProduct;
	private SizeDefinition newSizeDefinition;
	private FinishingMethod oldFinishingMethod;
	private Product oldProduct;
	private SizeDefinition oldSizeDefinition;
	/**
	 * No status constants exist in this class and a new instance starts at 0; markedAsInactive is
	 * a separate flag, and setting one never changes the other.
	 */
	private int status;

	public OldItemToNewItem() {
		super();
	}

	public OldItemToNewItem(long id) {
		super(id);
	}

	public Timestamp getConversionDate() {
		return conversionDate;
	}

	public void setConversionDate(Timestamp conversionDate) {
		this.conversionDate = conversionDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Product getOldProduct() {
		return oldProduct;
	}

	public void setOldProduct(Product oldProduct) {
		this.oldProduct = oldProduct;
	}

	public SizeDefinition getOldSizeDefinition() {
		return oldSizeDefinition;
	}

	public void setOldSizeDefinition(SizeDefinition oldSizeDefinition) {
		this.oldSizeDefinition = oldSizeDefinition;
	}

	public FinishingMethod getOldFinishingMethod() {
		return oldFinishingMethod;
	}

	public void setOldFinishingMethod(FinishingMethod oldFinishingMethod) {
		this.oldFinishingMethod = oldFinishingMethod;
	}

	public Product getNewProduct() {
		return newProduct;
	}

	public void setNewProduct(Product newProduct) {
		this.newProduct = newProduct;
	}

	public SizeDefinition getNewSizeDefinition() {
		return newSizeDefinition;
	}

	public void setNewSizeDefinition(SizeDefinition newSizeDefinition) {
		this.newSizeDefinition = newSizeDefinition;
	}

	public FinishingMethod getNewFinishingMethod() {
		return newFinishingMethod;
	}

	public void setNewFinishingMethod(FinishingMethod newFinishingMethod) {
		this.newFinishingMethod = newFinishingMethod;
	}

	public boolean isMarkedAsInactive() {
		return markedAsInactive;
	}

	public void setMarkedAsInactive(boolean markedAsInactive) {
		this.markedAsInactive = markedAsInactive;
	}
}
