/*
 * Records one size that can stand in for another, with its quality grade and two stock counts kept
 * apart as unique and non-unique quantities. All members are plain accessors. Both counts start at
 * 0, and the size and quality grade stay null until set.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;

/**
 * Substitute Size business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class SubstituteSize extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Both quantities are whole numbers held as long and default to 0.
	 */
	private long qtyNonUnique;
	private long qtyUnique;
	private QualityGrade qualityGrade;
	private SizeDefinition size;

	public SubstituteSize() {
		super();
	}

	public SubstituteSize(long id) {
		super(id);
	}

	public SizeDefinition getSize() {
		return size;
	}

	public void setSize(SizeDefinition size) {
		this.size = size;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public long getQtyNonUnique() {
		return qtyNonUnique;
	}

	public void setQtyNonUnique(long qtyNonUnique) {
		this.qtyNonUnique = qtyNonUnique;
	}

	public long getQtyUnique() {
		return qtyUnique;
	}

	public void setQtyUnique(long qtyUnique) {
		this.qtyUnique = qtyUnique;
	}
}
