/*
 * Holds one line of a box's contents: a product with its finishing method and size, the quantity
 * in the box and a second count for the additional batch, tied to a CleanroomBatchPKBox and a
 * CleanroomBatchCustomer. Each setter stores the value it is given without checks.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Quantity of a product in a box of a cleanroom batch, for the box label.
 */
public class CleanroomBatchPKBoxQty extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Both counts are ints that start at 0 and are stored independently; no sum or comparison
	 * between them is made here.
	 */
	private int quantity;
	private Product product;
	private FinishingMethod finishingMethod;
	/**
	 * SizeDefinition is held directly, not as a SizeDefinitionLink as in
	 * CleanroomBatchCountContent.
	 */
	private SizeDefinition sizeDefinition;
	private int quantityInAdditionalBatch;
	/**
	 * The box and the customer entry are set separately, and nothing here checks that the box's
	 * own cleanroomBatchCustomer matches this one.
	 */
	private CleanroomBatchPKBox cleanroomBatchPKBox;
	private CleanroomBatchCustomer cleanroomBatchCustomer;

	public CleanroomBatchPKBoxQty() {
		super();
	}

	public CleanroomBatchPKBoxQty(long id) {
		super(id);
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public int getQuantityInAdditionalBatch() {
		return quantityInAdditionalBatch;
	}

	public void setQuantityInAdditionalBatch(int quantityInAdditionalBatch) {
		this.quantityInAdditionalBatch = quantityInAdditionalBatch;
	}

	public CleanroomBatchPKBox getCleanroomBatchPKBox() {
		return cleanroomBatchPKBox;
	}

	public void setCleanroomBatchPKBox(CleanroomBatchPKBox cleanroomBatchPKBox) {
		this.cleanroomBatchPKBox = cleanroomBatchPKBox;
	}

	public CleanroomBatchCustomer getCleanroomBatchCustomer() {
		return cleanroomBatchCustomer;
	}

	public void setCleanroomBatchCustomer(CleanroomBatchCustomer cleanroomBatchCustomer) {
		this.cleanroomBatchCustomer = cleanroomBatchCustomer;
	}
}
