package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.VCreatePickList;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.dto.ra.WearerDTO;
import obvatia.dto.ra.WorkOrderDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence delegate for WorkOrder, implemented by PDWorkOrder.
 */
public interface IPDWorkOrder extends IPersistenceDelegate<WorkOrder> {

	/**
	 * Declares no checked exception, unlike most methods of this interface, so a
	 * ServerArchipelException never reaches the caller from here. The ids arrive as a primitive
	 * long array and the result is a raw ArrayList.
	 */
	public ArrayList getCollectionForLeanliftExport(long[] poWO);

	/**
	 * Retrieves the mounting orders for the status control, restricted to the current business unit and the
	 * stockrooms servicing it.
	 *
	 * @param sc
	 *            SelectionCriteria
	 * @return java.util.ArrayList of mounting orders with the field processingStockroom filled in.
	 * @exception ServerArchipelException
	 */
	public ArrayList getMountingOrdersForStatusControl(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Unlike most collection getters in this interface, the element type is declared, so callers
	 * need no cast.
	 */
	public ArrayList<DTOWorkOrderSalesNotesTable> getAllWorkordersForMaintainSalesNotes(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Loads the work order list for the Status Control grid.
	 *
	 * @param sc            selection criteria
	 * @param onlyApproved  if false, the current user's profile is bound as an extra parameter
	 * @return list of WorkOrder objects
	 * @throws ServerArchipelException on error
	 */
	public ArrayList getCollectionForStatusControl(SelectionCriteria sc, boolean onlyApproved) throws ServerArchipelException;

	/**
	 * The third argument, false, is passed on to the three-argument overload.
	 */
	public ArrayList getCollection(SelectionCriteria sc, Language language) throws ServerArchipelException;

	/**
	 * The return type stays ArrayList even when onlyCount is true, so a count-only call still has
	 * to read its answer out of the list.
	 */
	public ArrayList getCollection(SelectionCriteria sc, Language language, boolean onlyCount) throws ServerArchipelException;

	/**
	 * Has the same parameter list as the three-argument getCollection, so callers choose between
	 * the two by method name, not by argument.
	 */
	public ArrayList getCollectionForWeb(SelectionCriteria sc, Language language, boolean onlyCount) throws ServerArchipelException;

	/**
	 * The PersistentObject must be a WorkOrder, or the cast throws ClassCastException. The
	 * statement's first parameter is the work order id.
	 */
	public void loadInfo(PreparedStatement stmt, PersistentObject po, boolean hasAxapta) throws Exception;

	/**
	 * Returns void, so any details it reads can only reach the caller through the WorkOrder passed
	 * in. Callers must keep using that same instance.
	 */
	public void loadDetailsForIssue(WorkOrder po) throws ServerArchipelException;

	/**
	 * Adds a purchase order line id to the single-argument form.
	 */
	public void loadDetailsForIssue(WorkOrder po, long purchaseOrderLineID) throws ServerArchipelException;

	/**
	 * The fullest overload. purchaseOrderLineID and purchaseOrderID are adjacent longs, so
	 * swapping them still compiles.
	 */
	public void loadDetailsForIssue(WorkOrder po, boolean linked, long purchaseOrderLineID, long purchaseOrderID, int poReceiveOption) throws ServerArchipelException;

	/**
	 * Returns void like loadDetailsForIssue, so the loaded data can only arrive on the WorkOrder
	 * passed in.
	 */
	public void loadDetailsForSales(WorkOrder po) throws ServerArchipelException;

	/**
	 * Declares plain Exception, so callers must handle every checked exception, not only
	 * ServerArchipelException. The PersistentObject is untyped here, so passing the wrong kind of
	 * object only fails at run time.
	 */
	public long createOrStore(PreparedStatement stmt,PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	/**
	 * The caller supplies the statement; parameter 1 is the wearer employment link ID. The first
	 * result row becomes a DTONumber from columns 1 to 3. Returns null when nothing matches or
	 * when the exception handler returns without throwing. Only the result set is closed; the
	 * statement stays open for reuse.
	 */
	public DTONumber getDepartmentPrepared(PreparedStatement stmt, long wearerEmploymentLinkID) throws ServerArchipelException;

	/**
	 * Resolves the department and its customer for a wearer employment by joining through the
	 * distribution point. Only the first row is used; null is returned if there is no match. It
	 * uses the transaction's connection and closes only its own statement and result set.
	 */
	public Department getDepartment(long wearerEmploymentLinkID) throws ServerArchipelException;

	/**
	 * @throws ServerArchipelException
	 */
	public ArrayList getCollectionForSearchField(CallbackObject cb, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins, int checkForWearer) throws ServerArchipelException;

	/**
	 * Takes no connection from the caller. updateWorkOrderNumberForInsert is the form that runs on
	 * a Connection the caller already holds.
	 */
	public void updateWorkOrderNumber(WorkOrder workorder) throws ServerArchipelException;

	/**
	 * Dynamically do a getCollection of WorkOrder objects.
	 */
	public ArrayList dynamicGetCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins, int typeOfGarments) throws ServerArchipelException;

	/**
	 * The Connection comes from the caller, so the update runs on that connection, along with
	 * whatever transaction the caller has open on it.
	 */
	public void updateWorkOrderNumberForInsert(Connection con, WorkOrder workorder) throws ServerArchipelException;

	/**
	 * Returns a long. The WorkOrder overload of updateWorkOrderStatus returns nothing.
	 */
	public long updateWorkOrderStatus(long workOrderID) throws ServerArchipelException;

	/**
	 * Date here is java.sql.Date, not java.util.Date, so a java.util.Date has to be converted
	 * before the call.
	 */
	public void changeMountingOrderStatusToCompleted(long workOrderID, Date completionDate, boolean updateLinesToo) throws ServerArchipelException;

	/**
	 * newExpectedMountingDate is a java.sql.Date.
	 */
	public void changeMountingOrderStatusToNotApproved(long workOrderID, Date newExpectedMountingDate) throws ServerArchipelException;

	/**
	 * The shortest of three overloads. The longer forms add a mounting-or-dismounting flag and
	 * then a web user id.
	 */
	public void updateWorkOrderStatusToCancel(long workOrderID) throws ServerArchipelException;

	/**
	 * Adds the mounting-or-dismounting flag but no web user id.
	 */
	public void updateWorkOrderStatusToCancel(long workOrderID, boolean isMountingOrDismountingOrder) throws ServerArchipelException;

	/**
	 * The fullest form, and the only one that carries the web user id.
	 */
	public void updateWorkOrderStatusToCancel(long workOrderID, boolean isMountingOrDismountingOrder, long webUserId) throws ServerArchipelException;

	/**
	 * Keyed by a wearer employment id, not a work order id. The result is typed as
	 * List<WorkOrderLine>.
	 */
	public List<WorkOrderLine> getAmountsCollection(long wearerEmplID) throws ServerArchipelException;

	/**
	 * Count the number of workorders for wearer
	 */
	public long countWorkOrdersOnWearer(long wearerID) throws ServerArchipelException;

	/**
	 * Yes/no counterpart of countWorkOrdersOnWearer, for the same wearer id.
	 */
	public boolean existWorkOrdersOnWearer(long wearerID) throws ServerArchipelException;

	public boolean shouldResetExportedFlagOnChangeOfStatus(long workOrderID, long newStatusId) throws ServerArchipelException;

	/**
	 * Updates the unique item flags of the items of the given replacement workorder.
	 */
	public void updateItemFlagsForReplacement(long replacementWorkOrderID) throws ServerArchipelException;

	public void updateWorkOrderStatusToCompleted(long workOrderID) throws ServerArchipelException;

	public void updateWorkOrderPrinted(WorkOrder workorder) throws ServerArchipelException;

	/**
	 * Returns the status row of the work order, or null when no WORKORDER row has that ID.
	 */
	public Status getWorkOrderStatus(long workOrderID) throws ServerArchipelException;

	/**
	 * True when the wearer employment has at least one work order line for this product, size and
	 * finishing method whose work order is not in status code 05 of type 'WO'.
	 */
	public boolean existsOutstandingWorkOrders(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * ssUpdateEddOnConfirmPO is an int, not a boolean, so the compiler accepts any integer value
	 * here.
	 */
	public List<WorkOrder> getWOInfoForUpdateExpectedCompleteDate(long purchaseOrderLineID, int ssUpdateEddOnConfirmPO) throws ServerArchipelException;

	/**
	 * Same parameters as getWOInfoForUpdateExpectedCompleteDate. Only the method name selects the
	 * extended customer service variant.
	 */
	public List<WorkOrder> getWOInfoForUpdateExpectedCompleteDateForExtendedCustomerService(long purchaseOrderLineID, int ssUpdateEddOnConfirmPO) throws ServerArchipelException;

	/**
	 * Returns java.sql.Date. The overload below adds the usePriorities choice.
	 */
	public Date getFirstNeededDate(long stockReservationPerGradeID) throws ServerArchipelException;

	/**
	 * Two-argument form with the usePriorities switch.
	 */
	public Date getFirstNeededDate(long stockReservationPerGradeID, boolean usePriorities) throws ServerArchipelException;

	public void updateForPurchaseOrderApproval(long purchaseOrderLineID) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList keyed by one work order id; callers cast the entries.
	 */
	public ArrayList getCancelAmounts(long workOrderID) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList; callers cast the entries.
	 */
	public ArrayList getInfoCollection(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Keyed by customer and business unit. The four-argument overload of the same name takes a
	 * product, a size and a customer selection mode instead.
	 */
	public ArrayList getOutstandingWorkOrders(long customerID, long buID) throws ServerArchipelException;

	/**
	 * Returns the not cancelled and not completed work orders of a wearer employment, ordered by
	 * work order number, holding only their ids. On error the handler runs and null is returned.
	 */
	public ArrayList getOutstandingWOPerWearerEmployment(long wearerEmploymentID) throws ServerArchipelException;

	/**
	 * Lists outstanding work orders with a line for prodID, filtering the customer by the column
	 * that customerSelection picks. sizeID is not used in the query. On error the handler runs and
	 * null is returned.
	 */
	public ArrayList getOutstandingWorkOrders(long customerID, long prodID, long sizeID, int customerSelection) throws ServerArchipelException;

	/**
	 * Resets the availability to 0 for the current business unit's work orders and for the lines
	 * of its orders that are not cancelled, completed or waiting for approval.
	 */
	public void updateAvailability() throws ServerArchipelException;

	/**
	 * True when any line of the order has a substitute quantity above zero; false also follows
	 * when the handler returns after an error.
	 */
	public boolean hasSubstitutes(long workOrderID) throws ServerArchipelException;

	/**
	 * True when any line of the order has a filled quantity above zero; false also follows after a
	 * handled error.
	 */
	public boolean hasQtyFilled(long workOrderID) throws ServerArchipelException;

	/**
	 * True when any line of the order has a returned quantity above zero; false also follows after
	 * a handled error.
	 */
	public boolean hasQtyReturned(long workOrderID) throws ServerArchipelException;

	/**
	 * Finds an open, unordered work order for this wearer employment with matching header settings
	 * that a replacement line can be added to. Returns null when none matches. A stockRoomID of -1
	 * drops the stock room filter; a workOrderReferenceNumberID of zero or less requires no
	 * reference number.
	 */
	public WorkOrder getWorkOrderForReplacement(long wearerEmploymentID, boolean customerOwned, boolean customerRelated, int deliverFrom, long productID, long sizeID, long finishingMethodID, long reasonCodeID, long stockRoomID, boolean fixedStockRoom, boolean isExpressOrder, long priorityID, long workOrderReferenceNumberID, int activateReplacementFlag) throws ServerArchipelException;

	/**
	 * Links each work order to the invoice header. With the WMUWEBSALES module, orders with origin
	 * 6 and websalesnote 1 are also set to EXPORTED 'N'.
	 */
	public void setLinesToInvoiced(ArrayList workOrders, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/**
	 * Releases the items reserved for a cancelled replacement order by clearing their replacement
	 * line, drops their auto flag and raises the affected wearer inventories' maximum to their
	 * circulating count. A workorderlineID of zero or less covers every line of the order.
	 */
	public void disconnectCancelReplacementWorkOrder(long workorderID,long workorderlineID, int qtyCancelled) throws ServerArchipelException;

	/**
	 * Delegates with true as the second argument.
	 */
	public boolean existsWorkOrderLine(WearerInventory wi) throws ServerArchipelException;

	/**
	 * Check if a workorder already exist for a wearer employment, a product, a size and a finishingmethod
	 *
	 * @param wi Wearer Inventory, defined by the wearer employment, the product, the size and the finishingMethod
	 * @param checkWorkOrderStatus if true, work orders whose status code is 30 or 40 are ignored
	 *
	 * @return true daca exista Work Order sau false altfel
	 * 	exception ServerArchipelException
	 */
	public boolean existsWorkOrderLine(WearerInventory wi, boolean checkWorkOrderStatus) throws ServerArchipelException;

	/**
	 * Check if there is not completed work orders for a product, a size and a finishing method
	 *
	 * @param wearerEmploymentID wearer employment id
	 * @param productID product id
	 * @param sizeDefinitionID size definition id
	 * @param finishingMethodID finishing method id, or -1 to ignore the finishing method
	 *
	 * @return list of work orders numbers
	 * 	exception ServerArchipelException
	 */
	public ArrayList existsNotCompletedWorkOrders(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Get status id for a specific work order
	 *
	 * @param workOrderID specific work order id
	 *
	 * @return the status id for requested work order
	 * 	exception ServerArchipelException
	 */
	public long getStatusID(long workOrderID) throws ServerArchipelException;

	/**
	 * Find a work order id by number used for Axapta processing.
	 *
	 * @param woNumber work order number to search
	 * @param plantCode Plant code for Business Unit to which WO is assigned
	 *
	 * @return id or -1 if function returned no rows or -999 if function returned more than one row
	 */
	public long findWOByNumberForAxapta(long woNumber, String plantCode) throws ServerArchipelException;

	/**
	 * Find a work order id by number and business unit.
	 *
	 * @param woNumber work order number to search
	 *
	 * @param businessUnitID id of searched work order business unit
	 * @return id or -1
	 */
	public long findWOByNumberAndBusinessUnit(long woNumber, long businessUnitID) throws ServerArchipelException;

	/**
	 * Get the main information, including lines, regarding a work ordre to be exported to Axapta
	 *
	 * @param workOrderID work order id to export
	 * @return gets the main info regarding a work order
	 */
	public ArrayList getWorkOrderInfoToExportToAxapta(long workOrderID) throws ServerArchipelException;

	/**
	 * Sets flag exported to "Y" and the export date to the current date. Function is used when work order was exported to Axapta.
	 * Work order status is not changed.
	 * @param workOrder work order to update after export to Axapta
	 */
	public void updateWorkOrderAfterExportToAxapta(WorkOrder workOrder) throws ServerArchipelException;

	/**
	 * Sets the department's plant department code and description; if no row matches, the
	 * department is left unchanged.
	 */
	public void fillPlantDepartment(Department dep) throws ServerArchipelException;

	/**
	 * Same as the Department overload but read through the customer's own plant department link;
	 * on no match the customer is left unchanged.
	 */
	public void fillPlantDepartment(Customer cust) throws ServerArchipelException;

	/**
	 * The expected completion date is written only when given; null leaves the stored value as it
	 * is. Returns the updated row count, 0 on failure.
	 */
	public int updateWorkOrderFromAxapta(long woID, String woAxaptaVKONr, Date slaDeliveryDate, Date expectedCompletedDate) throws ServerArchipelException;

	/**
	 * The ids follow in the same order as existsOutstandingWorkOrders: employment, product, size
	 * definition, finishing method. All four are longs, so a wrong order still compiles.
	 */
	public ArrayList getOutstandingWO(long wempID, long productID, long sizeDefinitionID, long finMethodID) throws ServerArchipelException;

	/**
	 * Keyed by business unit first, then workstation. Both are longs, so swapping them compiles.
	 */
	public PlantDepartment getPlantDepartmentIDForWebWorkOrder(long businessUnitID, long workstationID) throws ServerArchipelException;

	public WorkOrder getMinimumInfoForReplacement(long woID) throws ServerArchipelException;

	/**
	 * fromRouteID comes before toRouteID and both are longs, so swapping them compiles. startDate
	 * is a java.sql.Date.
	 */
	public void updateRouteForMovedRouteStop(long fromRouteID, long toRouteID, long customerID, Date startDate) throws ServerArchipelException;

	/**
	 * Checks only the employment. existsOpenWorkOrders below narrows the check to one product,
	 * size and finishing method.
	 */
	public boolean existsOpenWorkOrdersForEmployment(long wearerEmploymentID) throws ServerArchipelException;

	/**
	 * The four ids are all longs, so the compiler does not catch a wrong argument order.
	 */
	public boolean existsOpenWorkOrders(long wearerEmploymentID, long productID, long sizeID, long finMethID) throws ServerArchipelException;

	/**
	 * The employment and finishing method ids name the destination side of the move.
	 */
	public ArrayList getAllWorkOrdersForMoveUniqueItems(long destEmploymentID, long productID, long sizeID, long destFinMethodID) throws ServerArchipelException;

	/**
	 * Keyed by wearer, not by wearer employment.
	 */
	public boolean existsInProgressWorkOrdersForWearer(long wearerID) throws ServerArchipelException;

	/**
	 * Keyed by wearer. Returns a raw ArrayList.
	 */
	public ArrayList getInProgressWorkOrdersForWearer(long wearerID) throws ServerArchipelException;

	/**
	 * Keyed by wearer. Returns a raw ArrayList.
	 */
	public ArrayList getNewWorkOrdersForWearer(long wearerID) throws ServerArchipelException;

	/**
	 * Takes the customer id first and the wearer id second, both longs.
	 */
	public ArrayList getWorkOrdersForLindstromPoC(long custID, long wearerID) throws ServerArchipelException;

	/**
	 * Marks as picked every work order that has at least one line referenced from the given
	 * picklist, through either the regular or the AS picklist tables. Returns the number of
	 * updated rows, and 0 if the update fails.
	 */
	public int confirmWorkOrderForPickListLine(long pPickListID, int pPickListOrigin) throws ServerArchipelException;

	/**
	 * Loads the sales item lines of the given work order.
	 */
	public ArrayList getLinesForSalesNoteConfirmMountingOrder(long workOrderID) throws ServerArchipelException;

	/**
	 * Loads a work order header together with its distribution point, delivery point, department
	 * and customer in one inner join. A work order missing any of these joined rows is not found
	 * and yields null.
	 */
	public WorkOrder loadInfoForConfirmMountingOrder(long workOrderID, boolean loadLines) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList keyed by one work order id.
	 */
	public ArrayList getLinesForUpdatingOnSiteInventory(long workOrderID) throws ServerArchipelException;

	/**
	 * Of the four updateIssueAtWorkstation overloads, two take the WorkOrder object and two take
	 * its id. The long, boolean, boolean form states the timestamp rule.
	 */
	public void updateIssueAtWorkstation(WorkOrder pWorkorder, boolean pRelease) throws ServerArchipelException;

	/**
	 * WorkOrder form that also passes updateTimestamp.
	 */
	public void updateIssueAtWorkstation(WorkOrder pWorkorder, boolean pRelease, boolean updateTimestamp) throws ServerArchipelException;

	/**
	 * Id form without the updateTimestamp choice.
	 */
	public void updateIssueAtWorkstation(long workorderID, boolean pRelease) throws ServerArchipelException;

	/**
	 * Sets or clears the workstation lock on a work order. A negative ID is ignored. When
	 * updateTimestamp is false, TIMESTAMP and SYSTEMUSER_ID are left unchanged.
	 */
	public void updateIssueAtWorkstation(long workorderID, boolean pRelease, boolean updateTimestamp) throws ServerArchipelException;

	/**
	 * The parameter is a work order id in snake case, matching isStockroomRegisterPickingFlag.
	 */
	public boolean isWorkOrderOnPicklist(long workorder_id) throws ServerArchipelException;

	/**
	 * The setting to test is passed as a String.
	 */
	public boolean isStockroomRegisterPickingFlag(long workorder_id, String setting) throws ServerArchipelException;

	/**
	 * Checks every waiting mounting order of the plant that falls due within the configured
	 * advance days, sets it to new and reserves stock when every passive-stock line can be served,
	 * or marks it not available otherwise.
	 */
	public void checkMountOrderAvailability(PlantProcess plantProcess) throws ServerArchipelException;

	/**
	 * Clears the stop of every work order at the given stop that is in status WO 40, recording the
	 * current user and time.
	 */
	public void unlinkCancelledWOFromStop(long stopID) throws ServerArchipelException;

	/**
	 * Sets the status of a single work order and stamps it with the current user and time; errors
	 * go to the server exception handler.
	 */
	public void updateMountingOrderStatus(long workOrderID, long StatusID) throws ServerArchipelException;

	/**
	 * Moves each work order to a new wearer employment: the old link is kept in the moved column,
	 * the route is cleared, and emblem templates are removed from its lines.
	 */
	public void updateWorkOrdersForMoveWearerEmployment(ArrayList workOrders, WearerEmployment newWE) throws ServerArchipelException;

	/**
	 * Looks up the status of the work order whose reference number, origin and processing
	 * stockroom match; the order number is compared as text against the reference number.
	 */
	public Status getWOStatusPerNoOrigin(long workOrderNumber, int origin, long stockRoomID) throws ServerArchipelException;

	/**
	 * Returns the ids of orders on the given route controls whose route is flagged for printing
	 * that order origin; an empty or null id list yields null.
	 */
	public ArrayList getAllOrdersToPrintForRouteStatusControls(ArrayList routeControlIds, int woOrigin) throws ServerArchipelException;

	/**
	 * Collects orders not yet on a route control for the customer, route and needed date: mounting
	 * and dismounting orders in status MO 10 plus sales orders in status WO 10 that are not driver
	 * or mounting order sales.
	 */
	public ArrayList getAllOrdersToLinkToRouteStatusControl(long customerID, long deliverypointID, long routeID, Date drivingDate) throws ServerArchipelException;

	/**
	 * Builds the item list, grouping consecutive rows with the same product, size,
	 * finishing method and unique coding into one entry.
	 */
	public ArrayList getCollectionFromVCreatePickListRscWoas(long routeControlId) throws ServerArchipelException;

	/**
	 * Builds the item list, grouping consecutive rows with the same stock
	 * reservation per grade and stock type into one entry.
	 */
	public ArrayList getCollectionFromVCreatePickListRscWops(long routeControlId) throws ServerArchipelException;

	/**
	 * The line ids arrive in an untyped ArrayList. Returns an int.
	 */
	public int updateWorkOrderForTruckLoadList(ArrayList workOrderLineForUpdateIDs) throws ServerArchipelException;

	/**
	 * Returns true if has route control lines
	 */
	public boolean hasTruckLoadForRoute(long routeControlId);

	/**
	 * The statuses are an ArrayList<Long>, so primitive status ids are boxed on the way in.
	 */
	public ArrayList<PickList> getPickListsForWorkOrder(long workOrderID, ArrayList<Long> pickListStatuses) throws ServerArchipelException;

	public boolean hasLocationsForCreatingPickList(long workOrderID) throws ServerArchipelException;

	public WorkOrder getWorkOrderForApparelCenter(WorkOrder wo, int step) throws ServerArchipelException;

	/**
	 * Takes seven inputs, six of them longs, so argument order is not checked by type. dateNeeded
	 * is a java.sql.Date.
	 */
	public int getQtyFirstServed(long workOrderID, long buID, long woNumber, Date dateNeeded, long productID, long sizeDefinitionID, long finMetID) throws ServerArchipelException;

	/**
	 * Returns work orders of the session's business unit with availability 0 and deliver-from 2,
	 * excluding the three status codes looked up below and origin 11, that have at least one line
	 * whose product records passive stock. Ordering puts orders sorted by phased delivery flag
	 * first, then needed date, then number.
	 */
	public ArrayList getWorkOrdersForAvailability() throws ServerArchipelException;

	/**
	 * Returns a boolean. updateOnlyIfChanged is the caller's switch.
	 */
	public boolean updateWOExpectedCompleteDate(long woID, boolean updateOnlyIfChanged) throws ServerArchipelException;

	/**
	 * Same shape as updateWOExpectedCompleteDate, but for the internal shipping date.
	 */
	public boolean updateWOInternalShippingDate(long woID, boolean updateOnlyIfChanged) throws ServerArchipelException;

	/**
	 * Method which returns the Mounting Orders related to the current Route Stop.
	 * @param routeControlID	Current Route Control ID.
	 * @param stopID	Current Stop ID.
	 * @return	ArrayList with the IDs of all matching Work Orders.
	 * @throws ServerArchipelException if something went wrong during retrieval from the database.
	 */
	public ArrayList getMountingOrdersToMove(long routeControlID, long stopID) throws ServerArchipelException;

	/**
	 * Method which returns the Mounting and Sales Orders related to the current
	 * Route Stop and moves them to the new Route Control and Stop.
	 * @param oldRSCID	The Old Route Stop Control ID. Find the Work Order(s) with this Route Stop Control ID.
	 * @param oldStopID	The Old Stop ID.
	 * @param newRC	The new Route Control.
	 * @param newStopID	The new Stop ID.
	 * @return	ArrayList with, per matching Work Order, a list holding its ID and Origin.
	 * @throws ServerArchipelException if something went wrong during retrieval from the database.
	 */
	public ArrayList updateMountingAndSalesOrdersToMove(long oldRSCID, long oldStopID, RouteControl newRC, long newStopID) throws ServerArchipelException;

	/**
	 * Nulls the stop information from a work order when a stop is cancelled
	 * Only one StopID may be supplied
	 * @param stopID the cancelled Stop ID
	 * @throws ServerArchipelException if something went wrong during the database update.
	 */
	public void updateWorkOrdersForCancelStop(long stopID) throws ServerArchipelException;

	/**
	 * Nulls the stop information from a work order when a stop is cancelled
	 * One or more StopIDs may be supplied
	 * @param stopList the cancelled Stops
	 * @throws ServerArchipelException if something went wrong during the database update.
	 */
	public void updateWorkOrdersForCancelStop(ArrayList stopList) throws ServerArchipelException;

	/**
	 * Updates a workorder to a different stop, route control, stopnumber and routestop_id
	 * updates neededdate and systemuser/timestamp
	 * Only one StopID may be supplied
	 * @param oldStopID the current Stop ID
	 * @param newStopID the new Stop ID
	 * @param rc - Route Controle
	 * @param stopnr the new Stop number
	 * @param routeStopID - Route Stop ID
	 * @throws ServerArchipelException if something went wrong during the database update.
	 */
	public void updateWorkOrdersForMoveStop(long oldStopID, long newStopID, RouteControl rc, int stopnr, long routeStopID) throws ServerArchipelException;

	/**
	 * True when any active line of the work order (ordered quantity differs from cancelled) is
	 * linked from a picklist line, in either the regular or the AS picklist tables, with baseline
	 * type 6 on a picklist of origin 2.
	 */
	public boolean isSalesNoteFromTruckLoad(long workOrderID) throws ServerArchipelException;

	/**
	 * Update stock reservation per grade for every workorder line for the given
	 * workorder, delete the workorder line reservations and, when the workorder
	 * is on a picklist, reset the picked quantities of its picklist lines. This
	 * must be performed when the workorder is cancelled.
	 */
	public void updateStockReservationsPerGradeForCancel(long workOrderID) throws ServerArchipelException;

	/**
	 * Returns, for the given work orders, the picklist lines still to be issued
	 * on picklists that are not issued/completed: picklist id, product code,
	 * size code, quality grade code, stock type, quantity and work order id.
	 */
	public ArrayList getLinesBeforeCancelWorkOrder(String IDs) throws ServerArchipelException;

	/**
	 * method getWorkOrdersFromVCreatePickListRscWops
	 *
	 * @param stokReservationPerGradeID long
	 * @param stocktypeID int
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getWorkOrdersFromVCreatePickListRscWops(long stokReservationPerGradeID, int stocktypeID) throws ServerArchipelException;

	/**
	 * This method fills an ArrayList with WorkOrder numbers and PackingNotes
	 * Codes for WorkOrders and PackingNotes that has status not Cancelled and
	 * picking is already done
	 *
	 * @param stop_id - long
	 * @return ArrayList - @throws ServerArchipelException
	 */
	public ArrayList<String> getWorkOrdersAndPackNotesForCancelStop(long stop_id) throws ServerArchipelException;

	/**
	 * This method checks if exist WorkOrders and PackingNotes for a Stop that
	 * can be deleted or moved
	 *
	 * @param stop - Stop
	 * @return - @throws ServerArchipelException
	 */
	public boolean existWorkOrdersAndPackNotesForCancelStop(Stop stop) throws ServerArchipelException;

	/**
	 * This method clears the route stop of the WorkOrders on the given route
	 * stop.
	 *
	 * @param fromRouteStopID
	 * @throws ServerArchipelException
	 */
	public void updateRouteStopForMovedRouteStop(long fromRouteStopID) throws ServerArchipelException;

	/**
	 * This method sets the stop number on the WorkOrders of the given Stop.
	 *
	 * @param stopID - long
	 * @param stopnr - int
	 * @throws ServerArchipelException
	 */
	public void updateWorkOrderForStopNumber(long stopID, int stopnr) throws ServerArchipelException;

	/**
	 * This method returns the employee name and number of the user that
	 * created the work order
	 *
	 * @param creationUserID
	 * @param workorderID
	 * @return
	 * @throws ServerArchipelException
	 */
	public Employee getEmployeeNameNumber(long creationUserID, long workorderID) throws ServerArchipelException;

	/**
	 * This method return true if a choosen origin from a work order is on
	 * picklist
	 *
	 * @param workorderID long
	 * @param origin int
	 */
	public boolean isWorkOrderOnPicklistForOrigin(long workorderID, int origin) throws ServerArchipelException;

	public boolean isWorkOrderPrinted(long workorder_id) throws ServerArchipelException;

	/**
	 * Keyed by work order id. Returns nothing.
	 */
	public void deleteWOLReplacementForWO(long woID) throws ServerArchipelException;

	/**
	 * Returns a long stockroom id for the given work order id.
	 */
	public long getProcessingStockroom(long workorder_id) throws ServerArchipelException;

	/**
	 * Like createOrStore it takes a PersistentObject and a createOperation flag, but it declares
	 * only ServerArchipelException and supplies no statement.
	 */
	public void insertUpdateWorkOrderSplit(PersistentObject po, boolean createOperation) throws ServerArchipelException;

	public void removeWorkOrderSplit(long wosID) throws ServerArchipelException;

	/**
	 * Typed as ArrayList<WorkOrder>. Keyed by the parent work order id.
	 */
	public ArrayList<WorkOrder> getWOSplitPerWorkOrder(long parentWO_ID) throws ServerArchipelException;

	/**
	 * Returns a WorkOrder. neededDate is a java.sql.Date.
	 */
	public WorkOrder splitWorkOrder(WorkOrder woParent, String remark, Date neededDate) throws ServerArchipelException;

	public void updateReplacementWOLs(long workOrderID) throws ServerArchipelException;

	public ArrayList getInfoAboutReplacementWO(long workOrderID) throws ServerArchipelException;

	/**
	 * workOrderIds is a raw ArrayList, and its element type is not checked at compile time.
	 */
	public int getQtyTotalReservedOthers(long workOrderLineID, boolean unquelyCoded, ArrayList workOrderIds, Date dateNeeded, boolean higherPrio) throws ServerArchipelException;

	public void updateWorkOrderAvailability(WorkOrder wo) throws ServerArchipelException;

	/**
	 * Returns the work orders tied to one stock reservation per grade through their line
	 * reservations, restricted to deliver-from 2 and work order status codes 10, 20 and 25. Only
	 * the ID of each WorkOrder is filled in. Results are ordered by work order id descending.
	 */
	public ArrayList getWorkOrdersForSRG(long stokReservationPerGradeID) throws ServerArchipelException;

	/**
	 * Three selection inputs follow the criteria: onlyApproved, hasAxapta and the int tabNr.
	 */
	public ArrayList dynamicGetCollection(SelectionCriteria sc, boolean onlyApproved, boolean hasAxapta, int tabNr) throws ServerArchipelException;

	/**
	 * maxCreationTimestamp is a java.sql.Timestamp. The result is typed as ArrayList<DTONumber>.
	 */
	public ArrayList<DTONumber> getWorkOrdersForPrintPickOrdersProcess(long plantID, Timestamp maxCreationTimestamp) throws ServerArchipelException;

	/**
	 * @description:get picked locations for workorder
	 * @param workOrderID: workOrder pk
	 * @param origin: workOrder origin
	 * @return ArrayList of picked stockroom location IDs (Long)
	 * @throws ServerArchipelException
	 */
	public ArrayList getPickedLocationsForWorkOrder(long workOrderID, int origin) throws ServerArchipelException;

	/**
	 * @description:load the work order data needed for a push order
	 * @param workorderID: workOrder pk
	 * @return WorkOrder, or null if not found
	 * @throws ServerArchipelException
	 */
	public WorkOrder getWorkOrderForPushOrder(long workorderID) throws ServerArchipelException;

	/**
	 * Returns a long for the given work order id.
	 */
	public long getCustomerNumberForWO(long workOrderID) throws ServerArchipelException;

	/**
	 * Any failure while asking the application server is swallowed and treated as the module being
	 * absent.
	 */
	public boolean hasInternalCalc();

	/**
	 * @Description: the method check if PickList was already created for given workOrder
	 * @param: woID (a number representing given workOrder)
	 * @return: TRUE if exists a pickList for given workOrder
	 */
	public boolean pickListCreatedForWorkOrder(long woID) throws ServerArchipelException;

	/**
	 * Takes a work order line id, not a work order id, despite the WO in the method name.
	 */
	public boolean isWOBillToCustomerRelated(long woLineID) throws ServerArchipelException;

	/**
	 * @Description: the method check if given work order has at least one
	 *               WOL whose product's fulfillment group is 1 or 3 and at least
	 *               one WOL with an emblem whose attachment is done by 2
	 * @param: workorder_id (work order pk)
	 * @return: true if both conditions are met
	 */
	public boolean hasEmblemAttachedAC(long workorder_id) throws ServerArchipelException;

	/**
	 * weight comes before transportCost and both are doubles, so swapping them compiles.
	 */
	public void updateWorkOrderTransportCostAndWeight(long woID, double weight, double transportCost) throws ServerArchipelException;

	/**
	 * woIDs is a raw ArrayList. The web user id is passed separately.
	 */
	public void updateApprovedByCustomer(ArrayList woIDs, long webUSerID) throws ServerArchipelException;

	/**
	 * @Description: this method loads the work order number of the given
	 *               work order from DataBase
	 * @param wo
	 * @throws ServerArchipelException
	 */
	public void loadWorkOrderMinimalInfo(WorkOrder wo) throws ServerArchipelException;

	/**
	 * addedToPickingPool is an int, not a boolean.
	 */
	public void updateWorkOrdersPickingPool(SelectionCriteria sc, int addedToPickingPool) throws ServerArchipelException;

	/**
	 * srOrBuId is one long that stands for either a stockroom id or a business unit id.
	 * getOrderedQtyByReservation takes a stockroom id only.
	 */
	public long getOrderedQty(long productId, long sizeDefinitionId, long srOrBuId, int qgPriority, long uiId) throws ServerArchipelException;

	/**
	 * Same parameter order as getOrderedQty, with the stockroom id in the third position.
	 */
	public long getOrderedQtyByReservation(long productId, long sizeDefinitionId, long stockroomId, int qualityGradePriority, long uniqueItemId) throws ServerArchipelException;

	public void exportToSaperionPDFArchiving(SendReportsFromServer sendReportsFromServer, long plantID, ProcessSaperionPDFArchiving process) throws ServerArchipelException;

	/**
	 * void overload. The long overload of updateWorkOrderStatus returns a long.
	 */
	public void updateWorkOrderStatus(WorkOrder wo) throws ServerArchipelException;

	public void updateWorkOrderForAC(ArrayList woACIDs) throws ServerArchipelException;

	public void updateOpportunity(List<WorkOrder> result,String opportunity) throws ServerArchipelException;

	/**
	 * Keyed by a work order line id, not a work order id. Returns java.sql.Date.
	 */
	public Date getWorkOrderNeededDate(long workOrderLineID) throws ServerArchipelException;

	/**
	 * Keyed by stock reservation per grade, like getFirstNeededDate.
	 */
	public Date getFirstNeededDateForSlowMovers(long stockReservationPerGradeID) throws ServerArchipelException;

	public boolean isWorkOrderCompletelyPicked(long workOrderID) throws ServerArchipelException;

	public boolean canPartiallyPickWO(VCreatePickList vcpl) throws ServerArchipelException;

	public void updateWOPicked(long woId) throws ServerArchipelException;

	/**
	 * Returns an int.
	 */
	public int getStockMoveItemsIntoTransit(long workorder_id) throws ServerArchipelException;

	/**
	 * woNumber is the work order number, not its id. The lookup also takes the business unit and
	 * the stockroom.
	 */
	public WorkOrder getWOForShipmentList(long woNumber, long businessUnitId, long stockRoomId) throws ServerArchipelException;

	public void updateWorkOrderExecutedBy(long workOrderID) throws ServerArchipelException;

	/**
	 * @param purchaseOrderLineID
	 * @param workorderID
	 * @return Date value, which end Customer expects the delivery on WOL
	 * @exception ServerArchipelException
	 */
	public Date getExpectedDateFOrCustomerService_OLD(long purchaseOrderLineID, long workorderID) throws ServerArchipelException;

	/**
	 * Takes several work order ids as List<Long> and returns one long.
	 */
	public long getQuantityFilledForWO(List<Long> workOrderIDs) throws ServerArchipelException;

	/**
	 * sdoIDs is a raw ArrayList.
	 */
	public boolean checkPurchaseOrderForCancel(ArrayList sdoIDs) throws ServerArchipelException;

	/**
	 * Includes PO delivery terms, with -1 passed as the department.
	 */
	public DTOWorkOrderDelivery calculateDefaultDeliveryDate(long stockRoomID, long customerID, long wearerID, long businessUnitID, long lminimumFutureDate) throws ServerArchipelException;

	/**
	 * Works out the default delivery date for a wearer from stock room service days, PO delivery
	 * term, customer prewash days, non-business days and the weekday-dependent logistical days.
	 */
	public DTOWorkOrderDelivery calculateDefaultDeliveryDate(long stockRoomID, long customerID, long wearerID, long businessUnitID, long lminimumFutureDate, boolean includePODeliveryTerms, long departmentID) throws ServerArchipelException;

	public void updateWorkOrderRemark(long wo_id, String remark) throws ServerArchipelException;

	/**
	 * Keyed by a work order line id, not a work order id.
	 */
	public WorkOrder getMinimumInfoForAvailability(long workOrderLineId) throws ServerArchipelException;

	/**
	 * It updates a workorder invoice bu
	 * @param invoiceBusinessUnitId
	 * @param workorderId
	 * @throws ServerArchipelException
	 */
	public void updateWorkOrderInvoiceBusinessUnit(long invoiceBusinessUnitId, long workorderId) throws ServerArchipelException;

	/**
	 * It reads the plant reference from the processing stockroom of a given workorder.
	 * @param workOrderID is the workorder id.
	 * @return a plant.
	 * @throws ServerArchipelException
	 */
	public Plant getPlantForWOProcessingStockroom(long workOrderID) throws ServerArchipelException;

	/**
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	public double getSalesOrderLinesTotalNetAmount(long woID) throws ServerArchipelException, SQLException;

	/**
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	public double getSalesOrderLinesEmblemTotalNetAmount(long woID) throws ServerArchipelException, SQLException;

	/**
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	public double getSalesOrderTotalVAT(long woID, long plantID) throws ServerArchipelException, SQLException;

	/**
	 * @param woID  sales order ID.
	 * @return current sales order total net amount
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	public double getSalesOrderTotalNetAmount(long woID, long plantID) throws ServerArchipelException, SQLException;

	/**
	 * @param woID  sales order ID.
	 * @param plantID is not used; the plant of the session's current business unit is passed instead
	 * @return sales order total gross amount.
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	public double getSalesOrderTotalGrossAmount(long woID, long plantID) throws ServerArchipelException, SQLException;

	/**
	 * @param woID  sales order ID.
	 * @return theoretical weight of the sales order, or 0 when no data is found
	 * @throws ServerArchipelException
	 */
	public double getSalesOrderLinesWeight(long woID) throws ServerArchipelException;

	/**
	 *
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 */
	public double getSalesOrderTransportCosts(long woID, long plantID) throws ServerArchipelException;

	/**
	 *
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 */
	public double getSalesOrderDeliveryTermUnitPrice(long woID, double weight, Date deliverydate) throws ServerArchipelException;

	/**
	 *
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 */
	public double getSalesOrderLinesTotalAmount(long woID) throws ServerArchipelException;

	/**
	 *
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 */
	public double getSalesOrderLinesTotalDiscount(long woID) throws ServerArchipelException;

	/**
	 *
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 */
	public double getSalesOrderLinesEmblemTotalAmount(long woID) throws ServerArchipelException;

	/**
	 *
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 */
	public double getSalesOrderLinesEmblemTotalDiscount(long woID, long plantID) throws ServerArchipelException;

	/**
	 * It checks if a given uniqueitem is in a push order that is not yet accepted and
	 * returns that order, or null if no such order is found.
	 *
	 * @param uiID
	 * @return the work order holding id, number and status, or null
	 */
	public WorkOrder checkPushOrder(long uiID) throws ServerArchipelException;

	/**
	 * p_customerOwned is the only boolean input. The two ids before it are both longs.
	 */
	public WorkOrder getReplenishmentWorkOrderNew(long p_stockRoomID, long p_customerID, boolean p_customerOwned) throws ServerArchipelException;

	public ArrayList<WorkOrderLine> getWorkOrderLinesForAdvancedPurchasingPO(long p_PurchaseOrderLineID) throws ServerArchipelException;

	/**
	 * Returns a WorkOrder. Callers should use the returned instance.
	 */
	public WorkOrder createWOReplenishment(WorkOrder wo) throws ServerArchipelException;

	/**
	 * Runs on the caller's Connection and also declares SQLException. p_DeliveryDate is an int,
	 * while p_requestDate and p_ExportDate are java.sql.Date. The many adjacent long parameters
	 * are not checked for order by type.
	 */
	public WorkOrder createWOForInternalPO(Connection con, Date p_requestDate, long p_purchaseOrderNumber, long p_stockRoomID, long p_ReasonCodeID, long p_statusID, long p_BuID, long p_idCust, String p_poRemark, int p_DeliveryDate, Date p_ExportDate, long p_IdOrderPriority, int p_shipTo, long p_idShipToStockRoom, long p_idDeliveryPointLink) throws ServerArchipelException, SQLException;

	/**
	 * ssUpdateEddOnConfirmPO is an int, as in getWOInfoForUpdateExpectedCompleteDate.
	 */
	public void updateExpectedDateAfterPOConfirmationForAdvancedPurchasing(long p_PurchaseOrderLineID, int ssUpdateEddOnConfirmPO) throws ServerArchipelException;

	/**
	 * expectedDeliveryDate is a java.sql.Date.
	 */
	public void updateExpectedDate(long workOrderID, Date expectedDeliveryDate) throws ServerArchipelException;

	/**
	 * showWoForLastDays is an int day count. The result is typed as List<WorkOrderDTO>.
	 */
	public List<WorkOrderDTO> getAllWorkOrdersAndWOLinesForRA(WearerDTO wearer, int showWoForLastDays) throws ServerArchipelException;

	/**
	 * Looks up by work order number, not by id.
	 */
	public WorkOrder getWorkOrderByNumber(long workOrderNumber) throws ServerArchipelException;

	public boolean isWorkOrderShipped(long workOrderID) throws ServerArchipelException;

	/**
	 * Keyed by workstation id, not by work order.
	 */
	public WorkOrder getWorkOrderForShippingStockroomWS(long workstationID) throws ServerArchipelException;

	/**
	 * Keyed by a back order work order line id.
	 */
	public WorkOrder getWorkOrderShipToInfoForBOWOL(long backOrderWOL) throws ServerArchipelException;

	/**
	 * Keyed by a back order id of the WOLE kind, not a WOL id.
	 */
	public WorkOrder getWorkOrderShipToInfoForBOWOLE(long backOrderWOLE) throws ServerArchipelException;

	/**
	 * deliverFrom is a long here, while getWorkOrderForReplacement takes deliverFrom as an int.
	 */
	public void updateWorkOrderDeliverFromToStock(long workOrderID, long deliverFrom) throws ServerArchipelException;

	public void updateWorkOrderStatusToApproved(long workOrderID) throws ServerArchipelException;

	/**
	 * Looks up the delivery address of a work order; the query used depends on its origin. Returns
	 * null when the origin has no query, no row matches or an error occurs.
	 */
	public Address getDeliveryAddressFormWorkOrder(WorkOrder workOrder) throws ServerArchipelException;

	/**
	 * True when at least one line of the work order has an emblem template id above zero; a null
	 * template id counts as 0.
	 */
	public boolean hasEmblemTemplate(WorkOrder workOrder) throws ServerArchipelException;

	/**
	 * True when the work order has a line with approval status 0 whose ordered quantity, less
	 * cancelled and filled, is still positive, e.g. 10 - 2 - 7 = 1 is open while 10 - 3 - 7 = 0 is
	 * not.
	 */
	public boolean hasOpenWOL(long workOrderID) throws ServerArchipelException;

	/**
	 * True when any line of the work order has an approval status above zero.
	 */
	public boolean hasApprovedWOL(long workOrderID) throws ServerArchipelException;

	/**
	 * Finds the work order of a purchase order line and loads it with its business unit, that
	 * unit's plant and the plant's address. Returns null when no line references the purchase
	 * order line.
	 */
	public WorkOrder getWOInfoForPOExportPOS(long purchaseOrderLineID) throws ServerArchipelException;

	/**
	 * True only when the allowpartialinvoicing column holds exactly "Y"; null, any other value, a
	 * missing work order or an error yield false.
	 */
	public boolean isAllowPartiallyInvoiceing(long workOrderID) throws ServerArchipelException;
}
