/*
 * Declares the BackOrderExecutionWOL persistence calls, built on IPDPOChild rather than the plain
 * IPersistenceDelegate used by the neighbouring back-order interfaces. Lookups are keyed by work
 * order line, supplier, purchase requisition, POLD id or SD order. Boolean checks report links to
 * requisitions and purchase orders. In-place updates change error code, quantity, quantity filled
 * or supplier product size on a record chosen by its id.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.BackOrderExecutionWOL;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Business model: BackOrderExecutionWOL
 */
public interface IPDBackOrderExecutionWOL extends IPDPOChild<BackOrderExecutionWOL> {
	public void updateBOEWOLErrorCode(long backOrderExecutionWOLID, int newErrorCode) throws ServerArchipelException;

	public ArrayList<BackOrderExecutionWOL> getBOExecutionWOLCollectionForExternalSupplier(SelectionCriteria selection) throws ServerArchipelException;

	public ArrayList<BackOrderExecutionWOL> getBOExecutionWOLCollectionForInternalSupplier(SelectionCriteria selection) throws ServerArchipelException;

	/**
	 * Returns a single long id for one work order line and supplier pair, whereas
	 * getBOExecutionForWOL returns a list for the line.
	 */
	public long getBOExecutionForWOLAndSupplier(long workOrderLineID, long supplierID) throws ServerArchipelException;

	public long getQtyForBackOrder(long backOrderWOLID, int backOrderWOLERuntimeFlag) throws ServerArchipelException;

	public int getNextBOExecutionSequence(long executionID) throws ServerArchipelException;

	public void updateBOEWOLQuantity(long execWOLID, int intValue) throws ServerArchipelException;

	/**
	 * Answers for one execution record, while
	 * existsBackOrderExecutionWOLOnPurchaseRequisitionForWO answers for a whole work order.
	 */
	public boolean isBOEWOLLinkedToPurchaseRequisition(long backOrderExecutionWOLID) throws ServerArchipelException;
	public boolean isBOEWOLLinkedToPurchaseOrder(long backOrderExecutionWOLID) throws ServerArchipelException;
	
	public boolean existsBackOrderExecutionWOLOnPurchaseRequisitionForWO(long workOrderID) throws ServerArchipelException;

    public List<BackOrderExecutionWOL> getBOExecutionForWOL(long woLineID) throws ServerArchipelException;

    public int getQtyOnBackOrderExecutionWOL(long workOrderLineID) throws ServerArchipelException;

    /**
     * Takes the whole PurchaseRequisition object, while the next two methods need only its id.
     */
    public List<BackOrderExecutionWOL> getBOExecutionForLinkingPREQToReplenishmentPO(PurchaseRequisition pReq) throws ServerArchipelException;
    public List<BackOrderExecutionWOL> getBOExecutionForPurchaseRequisition(long purchaseRequisitionID) throws ServerArchipelException;
    /**
     * Works from the requisition id rather than from execution ids, so callers do not load the
     * executions before deleting.
     */
    public void deleteBackOrderExecutionsLinkedToPREQ(long purchaseRequisitionID) throws ServerArchipelException;

    public List<BackOrderExecutionWOL> getReplenishmentBOExecutionsForPOLD(long poldID) throws ServerArchipelException;
    public List<BackOrderExecutionWOL> getBOExecutionsForPOLD(long poldID) throws ServerArchipelException;
	/**
	 * Needs both the SD order id and the SD order line id together.
	 */
	public List<BackOrderExecutionWOL> getBOExecutionsForIssueSDO(long sdOrderID, long sdOrderLineID) throws ServerArchipelException;
	
	public void updateBOEWOLQuantityFilled(long boEWOLID, int quantityFilled) throws ServerArchipelException;

    public void updateBOEWOLSupplierProductSize(long boEWOLID, long supplierProductSizeID) throws ServerArchipelException;
}
