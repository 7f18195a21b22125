/*
 * Bundles the references that describe one confirmed pick: the product, its size definition, the
 * quality grade, and both the pick list line and the location on that line. Each accessor only
 * stores or returns a reference, and nothing here checks that the location belongs to the given
 * line.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Confirm picked items of the garment module, with the values its persistence delegate loads and stores.
 */
public class ConfirmPickedItems extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Product product;
	private SizeDefinition sizeDefinition;
	private QualityGrade qualityGrade;
	/**
	 * All five references start null, so a reader must handle any of them being unset.
	 */
	private PickListLineLocation pickListLineLocation;
	private PickListLine pickListLine;

	public ConfirmPickedItems() {
		super();
	}

	public ConfirmPickedItems(long id) {
		super(id);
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

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public PickListLineLocation getPickListLineLocation() {
		return pickListLineLocation;
	}

	public void setPickListLineLocation(PickListLineLocation pickListLineLocation) {
		this.pickListLineLocation = pickListLineLocation;
	}

	public PickListLine getPickListLine() {
		return pickListLine;
	}

	public void setPickListLine(PickListLine pickListLine) {
		this.pickListLine = pickListLine;
	}

}
