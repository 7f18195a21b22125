/*
 * Persistent record of one content line of a unique OR pack. It holds the UniqueItem the line
 * belongs to, the line's place (pack sequence, row and position), the product with its size
 * definition and finishing method, a remark, a lot number and a count of non-unique items.
 * Accessors store and return values unchanged, with no range or null checks.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;

/**
 * Contents of a unique OR pack.
 */
public class UniqueORPackContents extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private UniqueItem uniqueItem;
	/**
	 * The three position ints default to 0 on both constructors, so a stored 0 cannot be told
	 * apart from an unset value. Nothing here checks for negatives or for two lines with the same
	 * sequence, row and position.
	 */
	private int packSequence;
	private int rowNumber;
	private int positionNumber;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private String remark;
	private String lotNumber;
	/**
	 * A plain count held as an int. Nothing here keeps it non-negative or relates it to the
	 * UniqueORPackUniqueContents entries that point at this line.
	 */
	private int qtyNonUnique;

	public UniqueORPackContents() {
		super();
	}

	public UniqueORPackContents(long id) {
		super(id);
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public int getPackSequence() {
		return packSequence;
	}

	public void setPackSequence(int packSequence) {
		this.packSequence = packSequence;
	}

	public int getRowNumber() {
		return rowNumber;
	}

	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}

	public int getPositionNumber() {
		return positionNumber;
	}

	public void setPositionNumber(int positionNumber) {
		this.positionNumber = positionNumber;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getLotNumber() {
		return lotNumber;
	}

	public void setLotNumber(String lotNumber) {
		this.lotNumber = lotNumber;
	}

	public int getQtyNonUnique() {
		return qtyNonUnique;
	}

	public void setQtyNonUnique(int qtyNonUnique) {
		this.qtyNonUnique = qtyNonUnique;
	}
}
