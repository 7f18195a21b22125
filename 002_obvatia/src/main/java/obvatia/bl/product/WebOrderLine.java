/*
 * Holds one line of a web order: product, size, finishing method and distribution point, the
 * ordered quantity, the previous quantity, a maximum and an average delivery, status, and the web
 * users involved. It refers back to its WebOrder, but nothing here keeps that reference in step
 * with the order's list of lines.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;

/**
 * Line of a web order: product, size and quantity.
 */
public class WebOrderLine extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int averageDelivery;
	private WEBUser creationWebUser;
	private DistributionPoint distributionPoint;
	private FinishingMethod finishingMethod;
	/**
	 * Maximum, previous and ordered quantities are separate ints; no code here compares them, so
	 * any combination can be stored.
	 */
	private int maxOrderQty;
	private int previousQuantityOrdered;
	private Product product;
	private int quantityOrdered;
	private SizeDefinition sizeDefinition;
	private int status;
	/**
	 * Back reference to the owning order. Setting it does not add this line to that order's list.
	 */
	private WebOrder webOrder;
	private WEBUser webUser;

	public WebOrderLine() {
		super();
	}

	public WebOrderLine(long id) {
		super(id);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getQuantityOrdered() {
		return quantityOrdered;
	}

	/**
	 * Accepts any int, including zero or negative values and values above maxOrderQty.
	 */
	public void setQuantityOrdered(int quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public WebOrder getWebOrder() {
		return webOrder;
	}

	public void setWebOrder(WebOrder webOrder) {
		this.webOrder = webOrder;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	public WEBUser getCreationWebUser() {
		return creationWebUser;
	}

	public void setCreationWebUser(WEBUser creationWebUser) {
		this.creationWebUser = creationWebUser;
	}

	public int getMaxOrderQty() {
		return maxOrderQty;
	}

	public void setMaxOrderQty(int maxOrderQty) {
		this.maxOrderQty = maxOrderQty;
	}

	public int getPreviousQuantityOrdered() {
		return previousQuantityOrdered;
	}

	public void setPreviousQuantityOrdered(int previousQuantityOrdered) {
		this.previousQuantityOrdered = previousQuantityOrdered;
	}

	public int getAverageDelivery() {
		return averageDelivery;
	}

	public void setAverageDelivery(int averageDelivery) {
		this.averageDelivery = averageDelivery;
	}
}
