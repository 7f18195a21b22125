/*
 * Holds one product line of an internet order: the ordered quantity, its size and finishing
 * method, the minimum, norm and standard delivery amounts it is compared against, a status and
 * type, and the delivery variations it produced. The line only refers to its order; the order's
 * list and this reference are kept consistent only when InternetOrder.addInternetOrderLine is
 * used.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Line of an internet order: ordered quantity of a product, with the standard delivery amount
 * and stock levels it is compared with, and the delivery variation created from it.
 */
public class InternetOrderLine extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Set by InternetOrder.addInternetOrderLine; setting it here alone does not put the line into
	 * the order's list.
	 */
	private InternetOrder internetOrder;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private int quantity;
	private int minStock;
	/** null while no norm stock amount is known */
	private Integer normStockAmount;
	/** null while no standard delivery amount is known */
	private Integer standardDeliveryAmount;
	private int status;
	private int type;
	private boolean fixedAmount;
	/**
	 * Stays 0 until a delivery variation ID is set.
	 */
	private long deliveryVariationID;
	/**
	 * A second delivery variation object for this line, separate from the one given by
	 * deliveryVariationID.
	 */
	private DeliveryVariations secondaryDeliveryVar;

	public InternetOrderLine() {
		super();
	}

	public InternetOrderLine(long id) {
		super(id);
	}

	public InternetOrder getInternetOrder() {
		return internetOrder;
	}

	/**
	 * Changes only this reference; the order's line list is not updated.
	 */
	public void setInternetOrder(InternetOrder internetOrder) {
		this.internetOrder = internetOrder;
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

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getMinStock() {
		return minStock;
	}

	public void setMinStock(int minStock) {
		this.minStock = minStock;
	}

	/**
	 * May return null; unboxing it into an int then throws NullPointerException.
	 */
	public Integer getNormStockAmount() {
		return normStockAmount;
	}

	public void setNormStockAmount(Integer normStockAmount) {
		this.normStockAmount = normStockAmount;
	}

	/**
	 * May return null, like getNormStockAmount, so check before unboxing.
	 */
	public Integer getStandardDeliveryAmount() {
		return standardDeliveryAmount;
	}

	public void setStandardDeliveryAmount(Integer standardDeliveryAmount) {
		this.standardDeliveryAmount = standardDeliveryAmount;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isFixedAmount() {
		return fixedAmount;
	}

	public void setFixedAmount(boolean fixedAmount) {
		this.fixedAmount = fixedAmount;
	}

	public long getDeliveryVariationID() {
		return deliveryVariationID;
	}

	public void setDeliveryVariationID(long deliveryVariationID) {
		this.deliveryVariationID = deliveryVariationID;
	}

	public DeliveryVariations getSecondaryDeliveryVar() {
		return secondaryDeliveryVar;
	}

	public void setSecondaryDeliveryVar(DeliveryVariations secondaryDeliveryVar) {
		this.secondaryDeliveryVar = secondaryDeliveryVar;
	}
}
