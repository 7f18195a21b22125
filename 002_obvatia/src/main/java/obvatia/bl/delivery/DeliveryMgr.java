package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.AppServer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDOptimaHistory;
import obvatia.dal.applicationaccess.IPDOptimaNorm;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCommunicationMethod;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDFreeOfChargeAdjustment;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDConsignmentNote;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDContainerScan;
import obvatia.dal.delivery.IPDContainersPerStop;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDDeliveryNoteRemark;
import obvatia.dal.delivery.IPDDeliverySchemesPerStop;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDExchangeCart;
import obvatia.dal.delivery.IPDExchangeCartCycle;
import obvatia.dal.delivery.IPDExchangeCartDeliveryStop;
import obvatia.dal.delivery.IPDExchangeCartSchedule;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDOrderDeadLine;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteBox;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteExchangeCart;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDPackingNoteLineDetails;
import obvatia.dal.delivery.IPDPickedUpContainers;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDShipmentType;
import obvatia.dal.delivery.IPDSortBatch;
import obvatia.dal.delivery.IPDSortBatchContents;
import obvatia.dal.delivery.IPDSortBatchDefinition;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.delivery.IPDWeighingHistory;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.delivery.IPDWeighingTicketLine;
import obvatia.dal.delivery.PDExchangeCartReplacement;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearerAccountabilityHist;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.ors.IPDCleanroomBatch;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.pwb.IPDUniqueResidentialItemFlag;
import obvatia.dal.pwb.IPDUniqueResidentialItemProduct;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDCGPSortBox;
import obvatia.dal.scan.IPDCustomerProcessList;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueBundle;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr 
extends GenericManager 
implements IDeliveryMgr {  
	private transient IPDStatus pdStatus;
	private transient IPDConsignmentNote pdConsignmentNote;
	private transient IPDPackingNote pdPackingNote;
	private transient IPDPackingNoteLine pdPackingNoteLine;
	private transient IPDDeliveryVariations pdDeliveryVariations;
	private transient IPDDeliveryHistory pdDeliveryHistory;
	private transient IPDStandardDelivery pdStandardDelivery;
	private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
	private transient IPDDeliveryScheme pdDeliveryScheme;
	private transient IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private transient IPDWeighingTicket pdWeighingTicket;
	private transient IPDWeighingTicketLine pdWeighingTicketLine;
	private transient IPDWeighingHistory pdWeighingHistory;
	private transient IPDProduct pdProduct;
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDWeighingCategory pdWeighingCategory;
	private transient IPDCustomer pdCustomer;
	private transient IPDDepartment pdDepartment;
	private transient IPDDistributionPoint pdDistributionPoint;
	private transient IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;
	private transient IPDUnrelatedLoan pdUnrelatedLoan;
	private transient IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private transient IPDRoute pdRoute;
	private transient IPDRouteStop pdRouteStop;
	private transient IPDStop pdStop;
	private transient IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private transient IPDStraightEvenReturn pdStraightEvenReturn;
	private transient IPDRouteControl pdRouteControl;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDReasonCode pdReasonCode;
	private transient IPDDay pdDay;
	private transient IPDContainer pdContainer;
	private transient IPDPackingNoteContainer pdPackingNoteContainer;
	private transient IPDContainerScan pdContainerScan;
	private transient IPDDeliveryScan pdDeliveryScan;
	private transient IPDSortBatchDefinition pdSortBatchDefinition;
	private transient IPDSortBatch pdSortBatch;
	private transient IPDSortBatchContents pdSortBatchContents;
	private transient IPDCustomerActivities pdCustomerActivities;
	private transient IPDCleanCountDelivery pdCleanCountDelivery;
	private transient IPDBatchJobContent pdBatchJobContent;
	private transient IPDCustomerProcessList pdCustomerProcessList;
	private transient IPDOptimaHistory pdOptimaHistory;
	private transient IPDOptimaNorm pdOptimaNorm;
	private transient IPDWorkOrder pdWorkOrder;
	private transient IPDContainersPerStop pdContainersPerStop;
	private transient IPDPackContents pdPackContent;
	private transient IPDPlantDepartment pdPlantDepartment;
	private transient IPDPackingNoteLineDetails pdPackingNoteLineDetails;
	private transient IPDRouteAssistantTransaction pdRouteAssistantTransaction;
	private transient IPDUniqueItem pdUniqueItem;
	private transient IPDUniqueItemRoute pdUniqueItemRoute;
	private transient IPDCustomerWashPrice pdCustomerWashPrice;
	private transient IPDShipmentType pdShipmentType;
	private transient IPDDeliveryTerm pdDeliveryTerm;
	private transient IPDBagTag pdBagTag;
	private transient IPDUniqueBundle pdUniqueBundle;
	private transient IPDCommunicationMethod pdCommunicationMethod;
	private transient IPDCGPSortBox pdCGPSortBox;
	private transient IPDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
	private transient IPDUniqueResidentialItem pdUniqueResidentialItem;
	private transient IPDResidentialItemScan pdResidentialItemScan;
	private transient IPDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private transient IPDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private transient IPDClientDeliveryNote pdClientDeliveryNote;
	private transient IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private transient IPDProductConversion pdProductConversion;
	private transient IPDOrderDeadLine pdOrderDeadLine;
	private transient IPDGarmentSalesHistory pdGarmentSalesHistory;
	private transient IPDPlantProcess pdPlantProcess;
	private transient IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	private transient IPDPickedUpContainers pdPickedUpContainers;
	private transient IPDDeliveryNoteRemark pdDeliveryNoteRemark;
	private transient IPDExchangeCart pdExchangeCart;
	private transient IPDExchangeCartDeliveryStop pdExchangeCartDeliveryStop;
	private transient IPDExchangeCartSchedule pdExchangeCartSchedule;
	private transient IPDExchangeCartCycle pdExchangeCartCycle;
	private transient PDUniqueIdConfiguration pdUniqueIdConfiguration;
	private transient PDExchangeCartReplacement pdExchangeCartReplacement;
	private transient IPDWearerAccountabilityHist pdWearerAccountabilityHist;
	private transient IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private transient IPDPackingNoteExchangeCart pdPackingNoteExchangeCart;
	private transient IPDPackingNoteBox pdPackingNoteBox;
	private transient IPDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
	private transient IPDCleanroomBatch pdCleanroomBatch;
	
	public PersistentObject getStatus (String type, String code) throws ServerArchipelException {
		return super.deliveryService.getStatusWithinTrans(type, code);
	}	

	/* (non-Javadoc)
	 * @see obvatia.bl.delivery.IDeliveryMgr#getPNWithCacheAndRemovePrevPNFromCache(long, long, boolean, boolean)
	 */
	public PersistentObject getPNWithCacheAndRemovePrevPNFromCache(long lPackingNoteID, long lPrevPNIDForCacheRemoval, boolean fillInvoiceHeader, boolean loadMaxCutoffDate) throws ServerArchipelException 
	{
		// An ID of zero or less means there is no previous packing note to drop from the scan
		// cache.
		if(lPrevPNIDForCacheRemoval > 0)
		{
			scanService.getScanProcedures().removePN(lPrevPNIDForCacheRemoval);
		}
		return getPackingNote(lPackingNoteID, fillInvoiceHeader, loadMaxCutoffDate, true);
	}
	
	/* (non-Javadoc)
	 * @see obvatia.bl.delivery.IDeliveryMgr#getPackingNote(long, boolean, boolean, boolean)
	 */
	public PackingNote getPackingNote(long lPackingNoteID, boolean fillInvoiceHeader, boolean loadMaxCutoffDate, boolean cachePNForScanning) throws ServerArchipelException {
		PackingNote m_packingNote = new PackingNote();
		m_packingNote.setID(lPackingNoteID);
		// Without the invoice header only the note itself is loaded and its lines are left unset.
		if (!fillInvoiceHeader) 
		{
			this.pdPackingNote.load(m_packingNote);
			if(cachePNForScanning)
			{
				scanService.getScanProcedures().addPN(m_packingNote);
			}
			return  m_packingNote;
		}
			
		this.pdPackingNote.load(m_packingNote);
		
		// The max cut-off date is looked up by the note's customer but stored on the customer
		// reached through the distribution point and department.
		if(loadMaxCutoffDate){
			m_packingNote.getDistributionPoint().getDepartment().getCustomer().setAddFlagStartDate(this.pdCustomerActivities.getMaxCutOffDate(m_packingNote.getCustomer().getID()));
		}
		
		ArrayList pnlLines = this.pdPackingNoteLine.loadAll(m_packingNote.getID());
		m_packingNote.setAllPackingNoteLines(pnlLines);
		// Invoice status 2 with at least one line takes the invoice header from the first line
		// only, so all lines are expected to share one header.
		if ((m_packingNote.getInvoiceStatus() == 2) && (pnlLines != null) && (pnlLines.size() > 0)) 
		{
			
			PackingNoteLine pnLine = (PackingNoteLine)pnlLines.get(0);
			if (pnLine.getInvoiceHeader() != null) 
			{
				InvoiceHeader invoiceHeader = pnLine.getInvoiceHeader();
				m_packingNote.setInvoiceHeaderShortCut(invoiceHeader);
			}
		}
		// The note is cached for scanning only after lines and invoice header are set, so the
		// cached object is complete.
		if(cachePNForScanning)
		{
			scanService.getScanProcedures().addPN(m_packingNote);
		}
	   return m_packingNote;
		
	}
	
	public PackingNote getLastPackingNote(long lClientLocationID) throws ServerArchipelException {
		return this.pdPackingNote.getLastNote(lClientLocationID);
		
	}
	
	@AbsTransactional(doCommit = true)
	public PersistentObject addPackingNote(PersistentObject packingNote, boolean returnPO) throws ServerArchipelException {
		// Returns the same object given in when the created ID is positive, otherwise null.
		if (addPackingNote(packingNote) > 0) {
			return packingNote;
		}
		return null;
		
	}
	
	@AbsTransactional(doCommit = true)
	/*Sets pointers to route control and stop*/
	public long addPackingNote(PersistentObject packingNote) throws ServerArchipelException {
		PackingNote pn = (PackingNote)packingNote;
		if (pn.getRoute() != null) 
		{
			// The route control is found by route and delivery date; when none exists the note is
			// created without a stop.
			RouteControl rc = this.pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(), pn.getDeliveryDate());
			if (rc != null) 
			{
				deliveryService.determineAndFillStop(null, pn, rc, true);
			}
		}
		return this.pdPackingNote.create(pn);
	
	}
	
	/**
	 * Calculates a stop based on params
	 * 
	 * @param lRouteID
	 * @param lDeliveryDate
	 * @param lCustID
	 * @param lPlantID
	 * @param lDeliveryPointID
	 * @throws ServerArchipelException
	 */
	public Stop calculateStopForCDN (long lRouteID, long lDeliveryDate, long lCustID, long lPlantID, long lDeliveryPointID) throws ServerArchipelException {
		Stop stop = new Stop();
		ClientDeliveryNote cdn = new ClientDeliveryNote();
		Customer cust = new Customer(lCustID);
		cdn.setCustomer(cust);
		BusinessUnit processBU = new BusinessUnit();
		Plant plant = new Plant(lPlantID);
		processBU.setPlant(plant);
		cdn.setProcessBU(processBU);
		DeliveryPoint deliveryPoint = new DeliveryPoint(lDeliveryPointID);
		cdn.setDeliveryPoint(deliveryPoint);
		cdn.setDeliveryDate(ABSUtil.fromLongToDate(lDeliveryDate));
		
		RouteControl rc = new RouteControl();
		// The route control created above is replaced by this lookup; with no route control for
		// that route and date no stop can be determined and null is returned.
		rc = this.pdRouteControl.getRouteControlForRouteAndDate(lRouteID, obvatia.util.ABSUtil.fromLongToDate(lDeliveryDate));
		if (rc == null)
			return null;
		// A throw-away client delivery note built from the IDs only is used so the shared stop
		// logic can run without a stored note.
		stop = deliveryService.determineStop(null, cdn, rc, false);
		this.pdStop.load(stop);
		
		return stop;
	}
	
	@AbsTransactional(doCommit = true)
	public PackingNote updateStopAndRouteControl(PackingNote pn, long CustomerID, long lDeliveryDate) throws ServerArchipelException
	{
		// Stop and route control are updated before the packing note is stored so the stored note
		// carries the new references.
		this.deliveryService.updateStopAndRouteControl(pn);
		this.pdPackingNote.store(pn);
		java.sql.Date deliveryDate = ABSUtil.fromLongToDate(lDeliveryDate);
		
		// reload the packingnotelines from database because afer update stop and route control some packingnotelines may
	    // be deleted from the database due to route / stop change and the set of packingnotelines in the packingnote has to be 
	    // refreshed (otherwise for update of the PN also the update of the PNL fails because some PNL's may have been deleted
	    // by updateStopAndRouteControl)   
		final String LOAD_ALL = "select packingnoteline_id "
			   + "   from packingnoteline "
			   + " where packingnote_id = ?";
		// Reloaded with the query above instead of keeping the in-memory lines, because updating
		// the stop and route control may delete lines and a later store of stale lines would fail.
		pn.setAllPackingNoteLines(this.pdPackingNoteLine.loadAll(pn.getID(), LOAD_ALL, true, CustomerID,  deliveryDate));
		return pn;
	}

	@SuppressWarnings("unused")
	@AbsTransactional(doCommit = true)
	public long updatePackingNote(PersistentObject packingNote, boolean updateRouteControl) throws ServerArchipelException 
	{
		PackingNote pn = (PackingNote)packingNote;

		java.sql.Date prevDeliveryDate = this.pdPackingNote.getDeliveryDate(pn.getID());
		long prevRouteID = this.pdPackingNote.getRouteID(pn.getID());
		long prevDeliveryPointID = this.pdPackingNote.getDeliveryPointID(pn.getID());
		long routeID;
		if (pn.getRoute() == null)
			routeID = 0;
		else
			routeID = pn.getRoute().getID();
		//If there are changes in these values
		//packing status become unprocessed in the previous route control
		if ((ABSUtil.compareSQLDates(prevDeliveryDate, pn.getDeliveryDate()) != 0) || (prevRouteID != routeID) || (prevDeliveryPointID != pn.getDeliveryPoint().getID())) 
		{
			this.deliveryService.updateStopAndRouteControl(pn); 
			// Only a note that was already on a route and is already stored has a previous route
			// control to update.
			if ((prevRouteID > 0) && (pn.getID() > 0)) {
				RouteControl rcPrev = this.pdRouteControl.getRouteControlForRouteAndDate(prevRouteID, prevDeliveryDate);
				if (rcPrev != null) {
					ArrayList<Long> rcForUpd = new ArrayList<Long>();
					rcForUpd.add(Long.valueOf(rcPrev.getID()));
					this.pdRouteControl.updatePackingStatusAfterPNProcessing(rcForUpd, pn.getID());
				}
			}
		}
		
		long noteNumber;
		// A note number of zero or less means none has been assigned yet, so a new one is drawn
		// from the process business unit's sequence here; the old value is still needed below to
		// find the bag tag and unique bundles that carry it.
		if (pn.getNoteNumber() <= 0L) {
			if (AppServer.getInstance().hasModule("INTERNALCALC")) {
				this.deliveryService.updateStopAndRouteControl(pn);
			}
			noteNumber = this.pdPackingNote.getNoteNumber(pn.getProcessBU().getCode());
			if (AppServer.getInstance().hasModule("BAGTAGS")) {
				// The bag tag is looked up by the old note number with "00" appended and then
				// re-keyed to the new number with the same suffix, so both sides must use the same
				// format or the tag is not found.
				BagTag bagTag = (BagTag)getBagTag(pn.getNoteNumber() + "00");
		        this.pdBagTag.loadInfo(bagTag);
		        bagTag.setPrimaryID(String.valueOf(noteNumber)+"00");
		        this.pdBagTag.store(bagTag);
			} 
			// Unique bundles still refer to the old note number and are moved to the new one
			// before the packing note itself takes the new number.
			this.pdUniqueBundle.updateDeliveryNoteNumberOnUniqueBundles(pn.getNoteNumber(), noteNumber);
			pn.setNoteNumber(noteNumber);
		} 
		else
		{
			if (AppServer.getInstance().hasModule("BAGTAGS")) {
				if(ABSUtil.compareSQLDates(prevDeliveryDate, pn.getDeliveryDate()) != 0)	{
					this.pdBagTag.updateBagTagsDeliveryDate(pn);
				}
			}
		}
		
		// Falls back to the session's current business unit only after the note number step, which
		// already dereferences the process business unit, so a null there fails before reaching
		// this line.
		if (pn.getProcessBU() == null) {
			pn.setProcessBU(getSession().getCurrentBusinessUnit());
		}
		
		// Link this delivery-journal-note to other delivery-journal-note
		if(pn.getOrigin() == 16)
			this.pdPackingNote.updateLinkedNotes(pn);

		// Runs before the store so the lines are saved with the no-charge values it loads.
		deliveryService.loadNoChargeGDDeliveryForPool(pn.getAllPackingNoteLines()); 
		this.pdPackingNote.store(pn);
		
		//Lines are not copied to the bulk packing note for origin 16
		if ((AppServer.getInstance().hasModule("CUSTOMERPACKINGNOTE")) && (pn.getBulkPackingNoteID() > 0)
				&& (pn.getOrigin() != 16)) {
			ArrayList<PackingNoteLine> lines = pn.getAllPackingNoteLines();
			
			// Each line is copied into the bulk packing note only when that note has no line yet
			// for the same product and size; existing bulk lines are left as they are, so running
			// this twice adds no duplicates.
			for (PackingNoteLine pnl : lines) {
				PackingNoteLine pnlCopy = (PackingNoteLine)pnl.makeCopy();
				pnlCopy.setPackingNote(new PackingNote(pn.getBulkPackingNoteID()));
				long pnlID = this.pdPackingNoteLine.getPackingNoteLine(pn.getBulkPackingNoteID(), pnl.getProduct().getID(), 
						pnl.getSizeDefinition().getID());
				if (pnlID < 1L) {
					this.pdPackingNoteLine.create(pnlCopy);
				}
			}
			this.pdPackingNote.updateCustomerPN(pn);
		}
		
		// Route control packing status is refreshed only when asked for and only for notes in
		// status "40" or "20".
		if ((updateRouteControl) && (pn.getRouteControl() != null) && (pn.getStatus() != null) 
				&&	(("40".equals(pn.getStatus().getCode())) || ("20".equals(pn.getStatus().getCode())))) {
				this.pdRouteControl.updateRouteControlPackingStatus(pn.getRouteControl());
		}
		
		// Returns the note number, which is the newly assigned one when the note had none before.
		return pn.getNoteNumber();
	}

}
