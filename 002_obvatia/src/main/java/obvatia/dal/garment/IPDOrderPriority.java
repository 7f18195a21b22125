/*
 * Declares the data-access contract for OrderPriority as a child persistence delegate, with most
 * methods scoped by the nested OrderPriority.OrderType.
 */
package obvatia.dal.garment;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.garment.OrderPriority;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDOrderPriority extends obvatia.dal.IPDPOChild<OrderPriority>
{
	/**
	 * Takes two priority ids and returns a POUpdateInfo instead of nothing.
	 */
	public POUpdateInfo swapRows(long orderPriorityId1, long orderPriorityId2) throws ServerArchipelException;
	public short getMaxSequenceOrderPriority(OrderPriority.OrderType orderPriority) throws ServerArchipelException;
	/**
	 * Order ids come as a long array, so several orders are read in one call. The update below
	 * takes the same array with a single orderPriorityId.
	 */
	public OrderPriority getOrderPriorityForOrders(OrderPriority.OrderType orderPriorityType, long[] orderIds) throws ServerArchipelException;
	public void updateOrderPriority(OrderPriority.OrderType orderPriorityType, long[] orderIds, long orderPriorityId) throws ServerArchipelException;
	public long countOrderPriorities(SelectionCriteria selectionCriteria) throws ServerArchipelException;
	/**
	 * The active flag and the purchase-order-category variants below, keyed by an int company id,
	 * all return one OrderPriority.
	 */
	public OrderPriority getDefaultPriority(OrderPriority.OrderType orderPriorityType, boolean active) throws ServerArchipelException;
	public OrderPriority getDefaultPriorityForPurchaseOrderCategory(int companyId) throws ServerArchipelException;
	public OrderPriority getPriorityForPurchaseOrderCategory(int companyId) throws ServerArchipelException;
}
