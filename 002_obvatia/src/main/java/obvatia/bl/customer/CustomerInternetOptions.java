/*
 * Child record of a customer's internet ordering rights, with the pending-action dbFlag. It holds
 * six on/off permissions for ordering and maintenance, an int setting for auto-approving web work
 * orders and a switch for supervisor approval. Each field has one getter and one setter, and none
 * affects another.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * What a customer may do through internet ordering (order garments, linen, sales items, maintain
 * stock levels and standard deliveries) and how web work orders are approved.
 */
public class CustomerInternetOptions extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	/**
	 * All booleans default to false, so a new object grants no internet rights until the setters
	 * are called.
	 */
	private boolean garmentsUseFunctions;
	private boolean maintainStdDeliv;
	private boolean maintainStockLevels;
	private boolean orderGarments;
	private boolean orderLinen;
	private boolean orderSalesItems;
	/**
	 * Unlike the other options this is an int, not a boolean. Its values are not named here, and
	 * this class does not tie it to workOrderSupApprovalReq.
	 */
	private int autoApproveWebWorkOrder;
	private boolean workOrderSupApprovalReq;

	public CustomerInternetOptions() {
		super();
	}

	public CustomerInternetOptions(long id) {
		super(id);
	}

	/**
	 * Reads the char zero until setDbFlag is called, which counts as unchanged.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public boolean isGarmentsUseFunctions() {
		return garmentsUseFunctions;
	}

	public void setGarmentsUseFunctions(boolean garmentsUseFunctions) {
		this.garmentsUseFunctions = garmentsUseFunctions;
	}

	public boolean isMaintainStdDeliv() {
		return maintainStdDeliv;
	}

	public void setMaintainStdDeliv(boolean maintainStdDeliv) {
		this.maintainStdDeliv = maintainStdDeliv;
	}

	public boolean isMaintainStockLevels() {
		return maintainStockLevels;
	}

	public void setMaintainStockLevels(boolean maintainStockLevels) {
		this.maintainStockLevels = maintainStockLevels;
	}

	public boolean isOrderGarments() {
		return orderGarments;
	}

	public void setOrderGarments(boolean orderGarments) {
		this.orderGarments = orderGarments;
	}

	public boolean isOrderLinen() {
		return orderLinen;
	}

	public void setOrderLinen(boolean orderLinen) {
		this.orderLinen = orderLinen;
	}

	public boolean isOrderSalesItems() {
		return orderSalesItems;
	}

	public void setOrderSalesItems(boolean orderSalesItems) {
		this.orderSalesItems = orderSalesItems;
	}

	public int getAutoApproveWebWorkOrder() {
		return autoApproveWebWorkOrder;
	}

	public void setAutoApproveWebWorkOrder(int autoApproveWebWorkOrder) {
		this.autoApproveWebWorkOrder = autoApproveWebWorkOrder;
	}

	public boolean isWorkOrderSupApprovalReq() {
		return workOrderSupApprovalReq;
	}

	public void setWorkOrderSupApprovalReq(boolean workOrderSupApprovalReq) {
		this.workOrderSupApprovalReq = workOrderSupApprovalReq;
	}
}
