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
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.util.Iterator;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.Transaction;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.UniqueConstrainedException;
import java.sql.Timestamp;
import java.util.List;
import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.ProductSize;
import obvatia.dto.product.DTOProductConversion;
import obvatia.bl.scan.BatchJobContent;
import obvatia.dal.AbsPropagation;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.util.HashMap;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.GarmentBatchCustDep;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.Session;
import obvatia.cache.CacheManager;
import java.sql.Time;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.product.Product;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSResourceBundle;
import java.sql.SQLException;
import java.util.Map;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.ExportLCTTransactions;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.IntegrityConstraintException;
import java.util.Locale;
import obvatia.bl.POUpdateInfo;
import obvatia.dal.PersistenceDelegate;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.SortingColor;
import obvatia.bl.webservice.LinenAssist.LinenAssistantDownload;
import obvatia.bl.webservice.LinenAssist.LinenAssistantDownloadReturnParam;
import obvatia.bl.webservice.LinenAssist.Upload;
import obvatia.bl.webservice.LinenAssist.UploadInfoParam;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.webservice.LinenAssist.ContainerStruct;
import obvatia.bl.webservice.LinenAssist.InputProcessContainer;
import obvatia.bl.webservice.LinenAssist.PlantStruct;
import java.util.Hashtable;
import obvatia.bl.applicationaccess.SendDeliveryNotesByEmail;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.bl.scan.CGPSortBox;
import obvatia.dto.DTONumber;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.util.SendReportsFromServer;
import obvatia.bl.plant.Employee;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.ClientDeliveryNoteProcessing;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.pwb.ResidentialItemScan;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemFlag;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.scan.TransactionType;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.dto.DTODouble;
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.dal.delivery.WeighingTicketPDHelper;
import obvatia.dto.DTOCode;
import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.dto.delivery.DTOTSRouteInfo;
import obvatia.dto.stackcheck.DTOPackingNoteStackCheck;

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
				PackingNoteLine pnlCopy = pnl.makeCopy();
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

	/**
	 * All cancellations and route control updates run in one committed transaction.
	 */
	@AbsTransactional(doCommit = true)
	public void cancelPackingNotes(CallbackObject progress, int selectionOn,
			long ldeliveryDate, long lmaxDeliveryDate, String minDepotCode,
			String maxDepotCode, long minRouteNo, long maxRouteNo,
			long minCustomerNo, long maxCustomerNo, long minDepartmentCode,
			long maxDepartmentCode, long minDistributionPointNo,
			long maxDistributionPointNo, long minNoteNo, long maxNoteNo,
			String minPackDepCode, String maxPackDepCode,
			boolean bStandardPN, boolean bCleanReturnNotes,
			boolean bDeliveryNotesInPrg, boolean restoreDV, long businessunitID)
			throws ServerArchipelException {
		// The client passes dates as long values. A null maxDeliveryDate is what switches the
		// selection to a single delivery date.
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSUtil.fromLongToDate(lmaxDeliveryDate);

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(
				progress);
		ArrayList packingNotes = null;
		PackingNote pn;
		PackingNoteLine pnl;
		int nrRecords = 0;

		try {

			DeliveryNoteProcessing deliveryNoteProcessing = Main
					.getBean(DeliveryNoteProcessing.class);
			// The processing bean is set up once and reused for every note in the loop.
			deliveryNoteProcessing.initialize(false, null);

			proxyPL.startProcess();
			proxyPL.setMessage(new java.util.Date(System.currentTimeMillis())
					+ " " + getResourceBundle().getString(" proxyPL_Message1")
					+ " " + getSession().getSysUserProfile().getName() + " "
					+ getResourceBundle().getString("started_Canceling"));
			proxyPL.setMessage(" ");
			// Route controls of the cancelled packing notes; their packing status
			// is updated afterwards.
			ArrayList routeControls = new ArrayList();
			// These blocks only echo the chosen selection into the progress log. A selectionOn
			// outside 1 to 4 writes no selection header.
			if (selectionOn == 1) {
				proxyPL.setMessage(getResourceBundle()
						.getString(" proxyPL_Message2"));
				if (maxDeliveryDate == null) {
					proxyPL
							.setMessage(getResourceBundle().getString(
									" proxyPL_Message3")
									+ " " + String.valueOf(deliveryDate));
				} else {
					proxyPL.setMessage(getResourceBundle().getString(
							"proxyPL_Message4") + " "
							+ String.valueOf(deliveryDate) + " "
							+ getResourceBundle().getString("proxyPL_Message5")
							+ " " + String.valueOf(maxDeliveryDate));
				}
			}
			if (selectionOn == 2) {
				proxyPL.setMessage(getResourceBundle().getString(
						"proxyPL_Message6"));
				if (maxDeliveryDate == null) {
					proxyPL
							.setMessage(getResourceBundle().getString(
									" proxyPL_Message3")
									+ " " + String.valueOf(deliveryDate));
				} else {
					proxyPL.setMessage(getResourceBundle().getString(
							"proxyPL_Message4") + " "
							+ String.valueOf(deliveryDate) + " "
							+ getResourceBundle().getString("proxyPL_Message5")
							+ " " + String.valueOf(maxDeliveryDate));
				}
				proxyPL
						.setMessage(getResourceBundle().getString(
								"proxyPL_Message7")
								+ " " + minDepotCode);
				proxyPL
						.setMessage(getResourceBundle().getString(
								"proxyPL_Message8")
								+ " " + maxDepotCode);
				if (minRouteNo != -1) {
					proxyPL
							.setMessage(getResourceBundle().getString(
									"proxyPL_Message9")
									+ " " + String.valueOf(minRouteNo));
				}
				if (maxRouteNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(
							" proxyPL_Message10")
							+ " " + String.valueOf(maxRouteNo));
				}
			}
			if (selectionOn == 3) {
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message11"));
				if (maxDeliveryDate == null) {
					proxyPL
							.setMessage(getResourceBundle().getString(
									" proxyPL_Message3")
									+ " " + String.valueOf(deliveryDate));
				} else {
					proxyPL.setMessage(getResourceBundle().getString(
							"proxyPL_Message4") + " "
							+ String.valueOf(deliveryDate) + " "
							+ getResourceBundle().getString("proxyPL_Message5")
							+ " " + String.valueOf(maxDeliveryDate));
				}
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message12")
						+ " " + String.valueOf(minCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message13")
						+ " " + String.valueOf(maxCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message14")
						+ " " + minDepartmentCode);
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message15")
						+ " " + maxDepartmentCode);
				if (minDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(
							" proxyPL_Message16")
							+ " " + String.valueOf(minDistributionPointNo));
				}
				if (maxDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(
							" proxyPL_Message17")
							+ " " + String.valueOf(maxDistributionPointNo));
				}
			}

			if (selectionOn == 4) {
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message18"));
				if (maxDeliveryDate == null) {
					proxyPL
							.setMessage(getResourceBundle().getString(
									" proxyPL_Message3")
									+ " " + String.valueOf(deliveryDate));
				} else {
					proxyPL.setMessage(getResourceBundle().getString(
							"proxyPL_Message4") + " "
							+ String.valueOf(deliveryDate) + " "
							+ getResourceBundle().getString("proxyPL_Message5")
							+ " " + String.valueOf(maxDeliveryDate));
				}
			}

			if (minNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message19")
						+ " " + String.valueOf(minNoteNo));
			}
			if (maxNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message20")
						+ " " + String.valueOf(maxNoteNo));
			}
			proxyPL
					.setMessage(getResourceBundle().getString(
							" proxyPL_Message21")
							+ " " + minPackDepCode);
			proxyPL
					.setMessage(getResourceBundle().getString(
							" proxyPL_Message22")
							+ " " + maxPackDepCode);

			if (bStandardPN)
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message23"));
			if (bCleanReturnNotes)
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message24"));
			if (bDeliveryNotesInPrg)
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message25_1"));
			if (!restoreDV)
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message26"));
			else
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message27"));

			proxyPL.setMessage(" ");

			SelectionCriteria sc = new SelectionCriteria();
			// Without a maximum date the selection uses the single delivery date; otherwise both
			// dates bound the range.
			if (maxDeliveryDate == null) {
				sc.addCondition("deliverydate", 1,
						deliveryDate, 9);
			} else {
				sc.addCondition("deliverydate", 4,
						deliveryDate, 9);
				sc.addCondition("deliverydate", 5,
						maxDeliveryDate, 9);
			}
			// A note number of 0 means that side of the range is open. Route, customer and
			// distribution point numbers use -1 for the same purpose.
			if (minNoteNo != 0)
				sc.addCondition("notenumber", 4,
						Long.valueOf(minNoteNo), 9);
			if (maxNoteNo != 0)
				sc.addCondition("notenumber", 5,
						Long.valueOf(maxNoteNo), 9);

			// The three status blocks cover the flag combinations. In-progress notes alone use
			// status 20, standard or clean-return notes alone use 10, and both together use the
			// range from 10 to 20. With none of the three flags set, no status condition is added.
			if ((bDeliveryNotesInPrg) && (!bStandardPN) && (!bCleanReturnNotes))
				sc.addCondition("statuscode", 1, "20",
						9);
			if (((bStandardPN) || (bCleanReturnNotes)) && (!bDeliveryNotesInPrg))
				sc.addCondition("statuscode", 1, "10",
						9);
			if ((bDeliveryNotesInPrg) && ((bStandardPN) || (bCleanReturnNotes))) {
				sc.addCondition("statuscode", 4,
						"10", 9);
				sc.addCondition("statuscode", 5, "20",
						9);
			}
			// The cleanreturn filter is added only when exactly one of the two flags is set; with
			// both set, or neither, notes are not filtered on it.
			if ((!bCleanReturnNotes) && (bStandardPN))
				sc.addCondition("cleanreturn", 1, "N",
						9);
			if ((bCleanReturnNotes) && (!bStandardPN))
				sc.addCondition("cleanreturn", 1, "Y",
						9);
			sc.addCondition("statustype", 1, "PN",
					9);

			// Route limits only apply when selecting by route (2), and customer and distribution
			// point limits only when selecting by customer (3). Other values of selectionOn add no
			// extra conditions.
			if (selectionOn == 2) {
				if (minRouteNo != -1)
					sc.addCondition("routenumber", 4,
							Long.valueOf(minRouteNo), 9);
				if (maxRouteNo != -1)
					sc.addCondition("routenumber", 5,
							Long.valueOf(maxRouteNo), 9);
			}
			if (selectionOn == 3) {
				if (minCustomerNo != -1)
					sc.addCondition("customernumber", 4,
							Long.valueOf(minCustomerNo), 9);
				if (maxCustomerNo != -1)
					sc.addCondition("customernumber", 5,
							Long.valueOf(maxCustomerNo), 9);
				if (minDistributionPointNo != -1)
					sc.addCondition("distributionpointnumber",
							4, Long.valueOf(
									minDistributionPointNo), 9);
				if (maxDistributionPointNo != -1)
					sc.addCondition("distributionpointnumber",
							5, Long.valueOf(
									maxDistributionPointNo), 9);
			}
			// The status is looked up once, before the loop, and every cancelled note gets that
			// same value. If the lookup fails, the run stops before any note is cancelled.
			long status_id;
			try {
				// If loading the notes fails, the run is aborted before anything is changed.
				packingNotes = pdPackingNote.getCollectionForCancel(sc, true);
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString(
						"proxyPL_Message100"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return;

			}

			try {
				status_id = HelperService.getIDByCode("STATUS", "STATUS_ID",
						"STATUSTYPE", "PN", "CODE", "40");
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString(
						"proxyPL_Message101"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return;
			}

			// With no matching notes, only a message is shown and the loop and route control
			// update are skipped.
			if ((packingNotes == null) || (packingNotes.size() == 0)) {
				proxyPL.setMessage(getResourceBundle().getString(
						"proxyPL_Message102"));
				proxyPL.endProcess(getSession());
			} else {
				// Builds a separator of 90 dashes, which is written before and after the list of
				// notes.
				StringBuilder result = new StringBuilder("-");
				while (result.length() < 90)
					ABSUtil.concatenateStringsToStringBuilder(result, "-");
				String line = result.toString();
				proxyPL.setMessage(line);
				proxyPL.setMessage(getResourceBundle().getString(
						"proxyPL_Message103"));
				proxyPL.setMessage(line);

				// A failure while checking one note, or while cancelling it, is handled and the
				// loop moves on, so one bad note never stops the remaining ones.
				for (Iterator it = packingNotes.iterator(); it.hasNext();) {
					pn = (PackingNote) it.next();
					try {
						boolean pnAlreadyInvoiced = false;
						ArrayList pnlArray = pdPackingNoteLine.loadAll(pn.getID());
						// Scanning stops at the first line with an invoice header; one invoiced
						// line is enough to leave the whole note untouched.
						if (pnlArray != null && pnlArray.size() > 0) {
							for (Iterator pnlines = pnlArray.iterator(); pnlines
									.hasNext();) {
								pnl = (PackingNoteLine) pnlines.next();
								if (pnl.getInvoiceHeader() != null) {
									proxyPL
											.setMessage(ABSUtil.LeftPad(String
													.valueOf(pnl.getPackingNote()
															.getNoteNumber()), 19)
													+ " "
													+ getResourceBundle()
															.getString(
																	"msgPackingnote_already_invoiced"));
									pnAlreadyInvoiced = true;
									break;
								}
							}
						}
						// Depot, department and packing department limits are not part of the
						// selection criteria, so they are checked here, note by note, together
						// with the business unit.
						if (pnAlreadyInvoiced || !deliveryService.checkPackingNote(pn, selectionOn,
								minDepotCode, maxDepotCode, minDepartmentCode,
								maxDepartmentCode, minPackDepCode,
								maxPackDepCode, businessunitID)) {
							continue;
						}
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
						continue;
					}
					try {
						deliveryNoteProcessing.cancelPackingNote(
								proxyPL, pn, status_id, restoreDV);
						// Save the route control for updating afterwards
						if ((pn.getRouteControl() != null)
								&& (!routeControls.contains(pn
										.getRouteControl()))) {
							routeControls.add(pn.getRouteControl());
						}
					} catch (Exception e) {
						proxyPL.setMessage(getResourceBundle().getString(
								"msgFailedToCancell")
								+ " " + pn.getNoteNumber());
						ExceptionHandlerServer.handleWithLogOnly(e,
								getResourceBundle().getString(
										"msgFailedToCancell"));
					}
					// This counts every note that passed the checks, whether its cancellation
					// succeeded or was logged as failed.
					nrRecords++;
				}

				// Packing status is refreshed only after all notes are cancelled, once per route
				// control, so it reflects the final state of all its notes.
				for (Iterator it = routeControls.iterator(); it.hasNext();) {
					RouteControl rc = (RouteControl) it.next();
					pdRouteControl.updateRouteControlPackingStatus(rc);
				}
				proxyPL.setMessage(line);
				proxyPL.setMessage(String.valueOf(nrRecords) + " "
						+ getResourceBundle().getString("proxyPL_Message111"));
			}
		} catch (ProcessCancelledException pce) {
			// A user cancel reports how many notes were counted up to that point; the finally
			// block still ends the process.
			proxyPL.setCancelledMessage(nrRecords
					+ " "
					+ getResourceBundle().getString("proxyPL_CancelledMessage"));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The finally block runs on every path, including the early returns after a failed
			// lookup.
			proxyPL.endProcess(getSession());
		}
	}

	/**
	 * Collects packing notes that can be reprinted. The query selects notes of status type PN with
	 * status code 10, or also 20 when alsoReprintInProgress is set. Each hit is then checked by
	 * deliveryService.checkPackingNote, and only the notes it accepts are returned. Returns null
	 * when the query finds nothing, when a query fails, or on cancellation.
	 */
	public ArrayList reprintPackingNotes(
			CallbackObject progress,
			int selectionOn,
			long ldeliveryDate,
			long lmaxDeliveryDate,
			String minDepotCode,
			String maxDepotCode,
			long minRouteNo,
			long maxRouteNo,
			long minCustomerNo,
			long maxCustomerNo,
			long minDepartmentCode,
			long maxDepartmentCode,
			long minDistributionPointNo,
			long maxDistributionPointNo,
			long minNoteNo,
			long maxNoteNo,
			String minPackDepCode,
			String maxPackDepCode,
			boolean alsoReprintInProgress,
			boolean mentionReprint,
			long businessunitID)
			throws ServerArchipelException {
		// A null maxDeliveryDate switches both the log text and the query to single-date mode.
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSUtil.fromLongToDate(lmaxDeliveryDate);
		PackingNote pn = null;
		ArrayList returnPackingNotes = new ArrayList();
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(
				progress);
		ArrayList packingNotes = null;

		try {
			proxyPL.startProcess();
            proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + getResourceBundle().getString(" proxyPL_Message1") + " "  + getSession().getSysUserProfile().getName() + " "  + getResourceBundle().getString("started_Reprint"));
			proxyPL.setMessage(" ");

			// These messages echo the chosen selection and its bounds to the progress listener
			// before any query runs, so the log shows what was asked even if the query fails.
			if (selectionOn == 1) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message2"));
				if (maxDeliveryDate == null)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "  + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			if (selectionOn == 2) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message6"));
				if (maxDeliveryDate == null)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "  + getResourceBundle().getString("proxyPL_Message5") + " "  + maxDeliveryDate);
				}
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message7") + " "  + minDepotCode);
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message8") + " "  + maxDepotCode);
				if (minRouteNo != -1)
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message9") + " " + minRouteNo);
				if (maxRouteNo != -1)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message10") + " " + maxRouteNo);
			}
			if (selectionOn == 3) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message11"));
				if (maxDeliveryDate == null)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "  + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message12") + " " + minCustomerNo);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message13") + " " + maxCustomerNo);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);
				if (minDistributionPointNo != -1)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message16") + " " + minDistributionPointNo);
				if (maxDistributionPointNo != -1)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message17") + " " + maxDistributionPointNo);
			}
			if (selectionOn == 4) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message18"));
				if (maxDeliveryDate == null)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "  + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			if (minNoteNo != 0)
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message19") + " " + minNoteNo);
			if (maxNoteNo != 0)
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message20") + " " + maxNoteNo);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message21") + " "  + minPackDepCode);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message22") + " "  + maxPackDepCode);
			proxyPL.setMessage(" ");

			SelectionCriteria sc = new SelectionCriteria();

			// Without an upper date the query matches the single delivery date. Otherwise
			// operators 4 and 5 set the lower and upper bound.
			if (maxDeliveryDate == null) {
				sc.addCondition("deliverydate", 1, deliveryDate, 9);
			} else {
				sc.addCondition("deliverydate", 4, deliveryDate, 9);
				sc.addCondition("deliverydate", 5, maxDeliveryDate, 9);
			}

			// A note number of 0 means that side of the range is open. Route, customer and
			// distribution point bounds use -1 for the same purpose.
			if (minNoteNo != 0)
				sc.addCondition("notenumber", 4, Long.valueOf(minNoteNo), 9);
			if (maxNoteNo != 0)
				sc.addCondition("notenumber", 5, Long.valueOf(maxNoteNo), 9);
			sc.addCondition("statustype", 1, "PN", 9);
			sc.addCondition("statuscode", 1, "10", 9);
			// Only selections 2 and 3 add query conditions of their own. Selections 1 and 4 use
			// just the shared date, note and status conditions and differ only in the logged
			// header.
			if (selectionOn == 2) {
				if (minRouteNo != -1)
					sc.addCondition("routenumber", 4, Long.valueOf(minRouteNo), 9);
				if (maxRouteNo != -1)
					sc.addCondition("routenumber", 5, Long.valueOf(maxRouteNo), 9);
			}
			if (selectionOn == 3) {
				// Customer bounds are added only when they are not -1, while the log above prints
				// them unconditionally.
				if (minCustomerNo != -1)
					sc.addCondition("customernumber", 4, Long.valueOf(minCustomerNo),
							9);
				if (maxCustomerNo != -1)
					sc.addCondition("customernumber", 5, Long.valueOf(maxCustomerNo),
							9);
				if (minDistributionPointNo != -1)
					sc.addCondition("distributionpointnumber", 4, Long.valueOf(
							minDistributionPointNo), 9);
				if (maxDistributionPointNo != -1)
					sc.addCondition("distributionpointnumber", 5, Long.valueOf(
							maxDistributionPointNo), 9);

			}
			// Cancellation is checked before each query, between the queries, and for every note,
			// so a cancel request takes effect without waiting for the whole run.
			if (progress.isProcessCancelled())
				throw new ProcessCancelledException();
			try {
				packingNotes = pdPackingNote
						.getCollectionForCancel(sc, false);
			} catch (Exception e) {
                // When a query fails, the progress listener is ended with the session before the
                // error is handled. Null is returned so no partial list reaches the caller.
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message112"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return null;
			}
			if (progress.isProcessCancelled())
				throw new ProcessCancelledException();
			if (alsoReprintInProgress) {
				ArrayList additPackingNotes = null;
				// Reuses the criteria built above and only swaps status code 10 for 20, so the
				// second query keeps the same date, note, route, customer and distribution point
				// bounds. removeCondition gets the same arguments as the addCondition call at line
				// 136.
				sc.removeCondition("statuscode", 1, "10", 9);
				sc.addCondition("statuscode", 1, "20", 9);
				try {
					additPackingNotes = pdPackingNote.getCollectionForCancel(sc, false);
					// The extra notes are appended to the first result, so notes of both statuses
					// go through the one check loop below.
					if (additPackingNotes != null && additPackingNotes.size() > 0)
						packingNotes.addAll(additPackingNotes);
				} catch (Exception e) {
                    proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message113"));
					proxyPL.endProcess(getSession());
					ExceptionHandlerServer.handle(e);
					return null;
				}
			}
			if (progress.isProcessCancelled())
				throw new ProcessCancelledException();
			// An empty result gives null rather than an empty list, so callers must handle null as
			// "nothing to reprint".
			if (packingNotes == null || packingNotes.size() == 0) {
				// Niks te doen
				return null;
			} else {
				Iterator it = packingNotes.iterator();
				while (it.hasNext()) {
					if (progress.isProcessCancelled())
						throw new ProcessCancelledException();
					pn = (PackingNote) it.next();
					boolean isOK = false;
					try {
						// Depot, department, pack department and business unit are not part of the
						// query; this call applies them per note. A note whose check throws keeps
						// isOK false, so it is skipped and the loop carries on with the next note.
						isOK = deliveryService.checkPackingNote(
								pn,
								selectionOn,
								minDepotCode,
								maxDepotCode,
								minDepartmentCode,
								maxDepartmentCode,
								minPackDepCode,
								maxPackDepCode,
								businessunitID);
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
					if (isOK) {
						returnPackingNotes.add(pn);
					}
				}
				return returnPackingNotes;
			}
		} catch (ProcessCancelledException pce) {
			progress.endProcess();
			return null;
		} catch (Exception e) {
			progress.endProcess();
			ExceptionHandlerServer.handle(e);
		}
		return returnPackingNotes;
	}

	/**
	 * Like reprintPackingNotes, but it selects status code 30 only and has no in-progress option.
	 * The business unit is also applied in the query and not only in the per-note check.
	 */
	public ArrayList reprintDeliveryNotes(
			CallbackObject progress,
			int selectionOn,
			long ldeliveryDate,
			long lmaxDeliveryDate,
			String minDepotCode,
			String maxDepotCode,
			long minRouteNo,
			long maxRouteNo,
			long minCustomerNo,
			long maxCustomerNo,
			long minDepartmentCode,
			long maxDepartmentCode,
			long minDistributionPointNo,
			long maxDistributionPointNo,
			long minNoteNo,
			long maxNoteNo,
			String minPackDepCode,
			String maxPackDepCode,
			boolean mentionReprint,
			long businessunitID)
			throws ServerArchipelException {
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSUtil.fromLongToDate(lmaxDeliveryDate);
		PackingNote pn = null;
		ArrayList returnPackingNotes = new ArrayList();
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(
				progress);
		ArrayList packingNotes = null;

		try {
			proxyPL.startProcess();
            proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + getResourceBundle().getString(" proxyPL_Message1") + " "  + getSession().getSysUserProfile().getName() + " "  + getResourceBundle().getString("started_Reprint1"));
			proxyPL.setMessage(" ");

			if (selectionOn == 1) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message2"));
				if (maxDeliveryDate == null)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "  + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			if (selectionOn == 2) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message6"));
				if (maxDeliveryDate == null)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "  + getResourceBundle().getString("proxyPL_Message5") + " "  + maxDeliveryDate);
				}
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message7") + " "  + minDepotCode);
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message8") + " "  + maxDepotCode);
				if (minRouteNo != -1)
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message9") + " " + minRouteNo);
				if (maxRouteNo != -1)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message10") + " " + maxRouteNo);
			}
			if (selectionOn == 3) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message11"));
				if (maxDeliveryDate == null)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "  + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message12") + " " + minCustomerNo);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message13") + " " + maxCustomerNo);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);
				if (minDistributionPointNo != -1)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message16") + " " + minDistributionPointNo);
				if (maxDistributionPointNo != -1)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message17") + " " + maxDistributionPointNo);
			}
			if (selectionOn == 4) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message18"));
				if (maxDeliveryDate == null)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "  + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			if (minNoteNo != 0)
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message19") + " " + minNoteNo);
			if (maxNoteNo != 0)
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message20") + " " + maxNoteNo);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message21") + " "  + minPackDepCode);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message22") + " "  + maxPackDepCode);
			proxyPL.setMessage(" ");

			SelectionCriteria sc = new SelectionCriteria();

			if (maxDeliveryDate == null) {
				sc.addCondition("deliverydate", 1, deliveryDate, 9);
			} else {
				sc.addCondition("deliverydate", 4, deliveryDate, 9);
				sc.addCondition("deliverydate", 5, maxDeliveryDate, 9);
			}

			if (minNoteNo != 0)
				sc.addCondition("notenumber", 4, Long.valueOf(minNoteNo), 9);
			if (maxNoteNo != 0)
				sc.addCondition("notenumber", 5, Long.valueOf(maxNoteNo), 9);
			sc.addCondition("statustype", 1, "PN", 9);
			// This is a single query on status 30; there is no second pass for other statuses
			// here.
			sc.addCondition("statuscode", 1, "30", 9);
			if (selectionOn == 2) {
				if (minRouteNo != -1)
					sc.addCondition("routenumber", 4, Long.valueOf(minRouteNo), 9);
				if (maxRouteNo != -1)
					sc.addCondition("routenumber", 5, Long.valueOf(maxRouteNo), 9);
			}
			if (selectionOn == 3) {
				if (minCustomerNo != -1)
					sc.addCondition("customernumber", 4, Long.valueOf(minCustomerNo),
							9);
				if (maxCustomerNo != -1)
					sc.addCondition("customernumber", 5, Long.valueOf(maxCustomerNo),
							9);
				if (minDistributionPointNo != -1)
					sc.addCondition("distributionpointnumber", 4, Long.valueOf(
							minDistributionPointNo), 9);
				if (maxDistributionPointNo != -1)
					sc.addCondition("distributionpointnumber", 5, Long.valueOf(
							maxDistributionPointNo), 9);
			}
			// These two conditions have no counterpart in reprintPackingNotes. The query is
			// limited to the given processing business unit, and origin is compared to 3 with
			// operator 2.
			sc.addCondition("processBU", 1, Long.valueOf(businessunitID), 9);
			sc.addCondition("origin", 2, Long.valueOf(3L), 9);
			if (progress.isProcessCancelled())
				throw new ProcessCancelledException();
			try {
				packingNotes = pdPackingNote
						.getCollectionForCancel(sc, false);
			} catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message112"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return null;
			}
			if (progress.isProcessCancelled())
				throw new ProcessCancelledException();
			// As in reprintPackingNotes, no matches gives null instead of an empty list.
			if (packingNotes == null || packingNotes.size() == 0) {
				// Niks te doen
				return null;
			}
			Iterator it = packingNotes.iterator();
			while (it.hasNext()) {
				if (progress.isProcessCancelled())
					throw new ProcessCancelledException();
				pn = (PackingNote) it.next();
				boolean isOK = false;
				try {
					// The business unit is passed here as well, so a note must match it both in
					// the query and in this check.
					isOK = deliveryService.checkPackingNote(pn, selectionOn,
							minDepotCode, maxDepotCode, minDepartmentCode,
							maxDepartmentCode, minPackDepCode, maxPackDepCode, businessunitID);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
				if (isOK) {
					returnPackingNotes.add(pn);
				}
			}
			return returnPackingNotes;
		} catch (ProcessCancelledException pce) {
			progress.endProcess();
			return null;
		} catch (Exception e) {
			progress.endProcess();
			ExceptionHandlerServer.handle(e);
		}
		return returnPackingNotes;
	}

    @Override
    public boolean checkBeforeCleanUpDeliveryNotes(int origin, boolean processed, boolean inProgress, boolean cancelled, long ldeliveryDate) throws ServerArchipelException
    {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        return pdPackingNote.isAnyBulkOrBinForCleanUp(origin, processed, inProgress, cancelled, deliveryDate);
    }

    /**
     * Removes delivery notes matching the status flags and delivery date, together with their
     * variations, scans and bulk links, reporting each step through the progress callback. Errors
     * on a single note are handled and the loop continues.
     */
    @AbsTransactional(doCommit = true)
    public void cleanUpDeliveryNotes(CallbackObject progress, boolean processed, boolean inProgress, boolean cancelled, long ldeliveryDate, boolean deleteBulk, boolean deleteBin) throws ServerArchipelException
    {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        ArrayList packingNotes = null;
        SelectionCriteria sc = new SelectionCriteria();
        int deleted = 0;
        try
        {
            proxyPL.startProcess();
            proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + getResourceBundle().getString(" proxyPL_Message1") + " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Clean_Up"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message31") + " " + (processed?getResourceBundle().getString(" proxyPL_Message32"):"") + " " + (inProgress?getResourceBundle().getString(" proxyPL_Message33"):"") + " " + (cancelled?getResourceBundle().getString(" proxyPL_Message34"):""));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message35") + " " + deliveryDate);
            proxyPL.setMessage(" ");
            try
            {
                packingNotes = pdPackingNote.getCollectionForCleanUp(processed, inProgress, cancelled, deliveryDate, deleteBulk, deleteBin);
            }
            catch (Exception e)
            {
                // If the candidate list cannot be read, the run is closed and nothing is removed.
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message100"));
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
                return;
            }

            // Null and empty candidate lists both end the run with a message and no deletions.
            if (packingNotes == null || packingNotes.size() == 0)
            {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message102"));
                proxyPL.endProcess(getSession());
                return;
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message115"));
            proxyPL.setMessage("--------------------------------------------------");

            Iterator it = packingNotes.iterator();
            // -999 is used throughout as "no bulk"; keep this value consistent with
            // getBulkPackingNoteID.
            long processCancelledForBulkID = -999L;
            long prevBulkID = -999L;
            boolean commit = false;
            while (it.hasNext())
            {
                PackingNote pn = (PackingNote) it.next();
                // A note starts a new commit unit when it has no bulk (-999 marks none) or when
                // its bulk ID differs from the previous note's; notes of the same bulk stay in one
                // transaction so a bulk is removed together. Example: bulk IDs 5,5,7 commit before
                // the first 7 note, not between the two 5 notes.
                commit = pn.getBulkPackingNoteID() == -999L || (pn.getBulkPackingNoteID() != -999L && prevBulkID != -999L && prevBulkID != pn.getBulkPackingNoteID());
                // Commits the work of the previous bulk group before this note's changes begin; on
                // the first note prevBulkID is still -999 so nothing is committed early.
                if (prevBulkID != -999L && commit)
                    Transaction.commit();
                prevBulkID = pn.getBulkPackingNoteID();

                // Once progress reporting was cancelled inside a bulk, the remaining notes of that
                // same bulk are still processed so the bulk is not left half removed; the first
                // note of any other bulk or a standalone note stops the run.
                if (processCancelledForBulkID != -999L && pn.getBulkPackingNoteID() != processCancelledForBulkID)
                {
                    proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message153"));
                    throw new ProcessCancelledException();
                }
                // Notes with outstanding straight even return records are kept and only reported;
                // none of their variations, scans or lines are touched.
                if (pdStraightEvenReturn.checkForOutstandingRecords(pn.getID()))
                {
                    proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message143") + " " + pn.getNoteNumber() + " " + getResourceBundle().getString("proxyPL_Message144"));
                    continue;
                }
                sc.resetConditions();
                // First pass: variations that name this note as cause note keep their rows but
                // lose the link, since the note is about to disappear.
                sc.addCondition("causenote_id", 1, Long.valueOf(pn.getID()), 9);
                ArrayList<DeliveryVariations> deliveryVariations = null;
                try
                {
                    deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(sc);
                }
                catch (Exception e)
                {
                    try
                    {
                        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message116") + " " + pn.getNoteNumber());
                    }
                    catch (ProcessCancelledException pce)
                    { //must be for just PackingNote and not for bulk
                        // A standalone note has nothing to finish, so cancellation propagates at
                        // once; for a bulk member the bulk ID is remembered and the loop stops at
                        // the bulk boundary.
                        if (pn.getBulkPackingNoteID() == -999L)
                            throw pce;
                        processCancelledForBulkID = pn.getBulkPackingNoteID();
                    }
                    ExceptionHandlerServer.handle(e);
                }

                if (deliveryVariations != null)
                {
                    Iterator it1 = deliveryVariations.iterator();
                    while (it1.hasNext())
                    {
                        DeliveryVariations dv = (DeliveryVariations) it1.next();
                        dv.setCauseNote(null);
                        try
                        {
                            pdDeliveryVariations.store(dv, false);
                        }
                        catch (UniqueConstrainedException ex)
                        {
                            DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(dv.getDistributionPoint().getID(), dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), dv.getPackingNote() != null?dv.getPackingNote().getID():-1, dv.isProcessed(), dv.getDeliveryDate(), dv.getOrigin(), dv.getCauseNote() != null?dv.getCauseNote().getID():-1, dv.isUpdateRentQty(), dv.getSoilCountSubType(), dv.getReference(), dv.getWebOrderLine() == null?-1:dv.getWebOrderLine().getID(), dv.getID(), dv.getReasonCode() != null? dv.getReasonCode().getID():-1, dv.getAdjustmentReason() != null? dv.getAdjustmentReason().getID():-1);
                            if (delVarTemp != null)
                            {
                                delVarTemp.setAmount(delVarTemp.getAmount() + dv.getAmount());
                                pdDeliveryVariations.storeInfo(delVarTemp);
                            }
                            else
                                throw ex;
                        }
                    }
                }

                sc.resetConditions();
                // Second pass: variations belonging to this note are removed outright, after
                // updateRQA has been called for each with its ID.
                sc.addCondition("packingnote_id", 1, Long.valueOf(pn.getID()), 9);
                deliveryVariations = null;
                try
                {
                    deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(sc);
                }
                catch (Exception e)
                {
                    try
                    {
                        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message117") + " " + pn.getNoteNumber());
                    }
                    catch (ProcessCancelledException pce)
                    { //must be for just PackingNote and not for bulk
                        if (pn.getBulkPackingNoteID() == -999L)
                            throw pce;
                        processCancelledForBulkID = pn.getBulkPackingNoteID();
                    }
                    ExceptionHandlerServer.handle(e);
                }
                if (deliveryVariations != null)
                {
                    Iterator<DeliveryVariations> it1 = deliveryVariations.iterator();
                    while (it1.hasNext())
                    {
                        DeliveryVariations dv = it1.next();
                        deliveryService.updateRQA(dv.getID());
                        pdDeliveryVariations.remove(dv.getID());
                    }
                }
                pdStraightEvenReturn.updateRecordsForDeletedPackingNote(pn.getID());

                // Bulk members are detached from their bulk before the note itself is removed.
                if (pn.getBulkPackingNoteID() != -999L)
                {
                    try
                    {
                        pdPackingNote.setToNullBulkPackingNote(pn);
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandlerServer.handle(ex);
                    }
                }
                try
                {
                    pdDeliveryScan.removeAllForPackingNote(pn.getID());
                }
                catch (Exception e)
                {
                    try
                    {
                        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message150") + " " + pn.getNoteNumber());
                    }
                    catch (ProcessCancelledException pce)
                    { //must be for just PackingNote and not for bulk
                        if (pn.getBulkPackingNoteID() == -999L)
                            throw pce;
                        processCancelledForBulkID = pn.getBulkPackingNoteID();
                    }
                    ExceptionHandlerServer.handle(e);
                }
                try
                {
                    pdPackingNote.remove(pn.getID(), false);
                    deleted++;
                    try
                    {
                        proxyPL.setMessage("  " + pn.getNoteNumber() + "    " + pn.getDeliveryDate());
                    }
                    catch (ProcessCancelledException pce)
                    { //must be for just PackingNote or bin packing note and not for bulk
                        if (pn.getBulkPackingNoteID() == -999L)
                            throw pce;
                        processCancelledForBulkID = pn.getBulkPackingNoteID();
                    }
                }
                catch (NoDataFoundException e)
                {}
                catch (Exception e)
                {
                    try
                    {
                        proxyPL.setErrorMessage(getResourceBundle().getString("proxyPL_Message142") + " " + pn.getNoteNumber() + " " + e.getMessage());
                    }
                    catch (ProcessCancelledException pce)
                    { //must be for just PackingNote or bin packing note and not for bulk
                        if (pn.getBulkPackingNoteID() == -999L)
                            throw pce;
                        processCancelledForBulkID = pn.getBulkPackingNoteID();
                    }
                    ExceptionHandlerServer.handle(e);
                }
                // Commits this note's work when it is standalone or opens a new bulk; later notes
                // of the same bulk are committed together by the check at the start of a following
                // iteration.
                if (commit)
                    Transaction.commit();
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(deleted + " " + getResourceBundle().getString(" proxyPL_Message36"));
        }
        catch (ProcessCancelledException pce)
        {
            proxyPL.setCancelledMessage(deleted + " " + getResourceBundle().getString("proxyPL_CancelledMessage1"));
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            proxyPL.endProcess(getSession());
        }
    }

    public ArrayList<PackingNote> getAllPackingNotesForSearchField(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException
    {
        return pdPackingNote.getCollectionForSearchField(pl, sc, possibleStatuses, possibleOrigins);
    }

    public PersistentObject getNextNoteNumber(long noteNumber, long plantDepartmentID) throws ServerArchipelException
    {
        return pdPackingNote.getNextNoteNumber(noteNumber, plantDepartmentID);
    }

    /**
     * Converts the planned date of the batch content to the long form used by callers.
     */
    public long getPlannedDeliveryDate(long batchID, long departmentID, long customerID) throws ServerArchipelException
    {
        java.sql.Date date = pdBatchJobContent.getPlannedDeliveryDate(batchID, departmentID, customerID);
        return ABSUtil.fromDateToLong(date);
    }

    public long getPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException
    {
        java.sql.Date date = pdUniqueItem.getPlannedDeliveryDate(uniqueItemID);
        return ABSUtil.fromDateToLong(date);
    }

    public ArrayList getDynamicCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException
    {
        return pdPackingNote.getDynamicCollectionForSearchField(pl, sc, possibleStatuses, possibleOrigins);
    }

    public boolean hasPackingNoteLines(long idPackingNote) throws ServerArchipelException
    {
        return pdPackingNote.hasLines(idPackingNote);
    }

    /**
     * Adds a line to a packing note after checking the note's timestamp; a changed note is
     * reported as locked. When the note is linked to a customer packing note, the same product and
     * size line on the bulk note is updated or created.
     */
    @AbsTransactional(doCommit = true)
    public long addPackingNoteLine(PersistentObject obj) throws ServerArchipelException
    {
        long id = 0;
        try
        {
            pdPackingNote.checkTimestamp(((PackingNoteLine) obj).getPackingNote());
        }
        catch (RecordChangedException ex)
        {
            throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Packingnote_is_locked"));
        }
        PackingNoteLine pnl = (PackingNoteLine) obj;
        // Every line added here gets put up type 1.
        pnl.setPutUpType(1);
        // Product info is loaded before the delivery scheme lines are created so they see full
        // product data.
        pdProduct.loadInfo(pnl.getProduct());

        deliveryService.createPackingNoteLinePerDeliveryScheme(pnl, pnl.getPackingNote());
        deliveryService.createPackingNoteLinePerDeliverySchemeNoSER(pnl, pnl.getPackingNote());
        id = pdPackingNoteLine.create(pnl);
        if (pdPackingNote.isLinkedToCustomerPackingNote(pnl.getPackingNote().getID()))
        {
            PackingNoteLine pnlCopy = pnl.makeCopy();
            pnlCopy.setPackingNote(new PackingNote(pnl.getPackingNote().getBulkPackingNoteID()));
            //check if such line exists in bulk and then update it
            long pnlID = pdPackingNoteLine.getPackingNoteLine(pnl.getPackingNote().getBulkPackingNoteID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID());
            // A positive ID means a matching bulk line already exists and only its delivered
            // quantity is increased; otherwise a copy of the line pointing at the bulk note is
            // created.
            if (pnlID > 0)
                pdPackingNoteLine.updateDeliveredQty((pnl.getDeliveredCogQty() <= 0), pnl.getDeliveredAmount(), pnlID, true);
            else
                pdPackingNoteLine.create(pnlCopy);
        }
        return id;
    }

    /**
     * Stores a line only after the note's timestamp check; a concurrent change is reported as a
     * locked note.
     */
    @AbsTransactional(doCommit = true)
    public void updatePackingNoteLine(PackingNoteLine obj) throws ServerArchipelException
    {
        try
        {
            pdPackingNote.checkTimestamp(obj.getPackingNote());
        }
        catch (RecordChangedException ex)
        {
            throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Packingnote_is_locked"));
        }
        pdPackingNoteLine.store(obj);
    }

    @AbsTransactional(doCommit = true)
    public void deletePackingNoteLine(PersistentObject obj) throws ServerArchipelException
    {
        try
        {
            pdPackingNote.checkTimestamp(((PackingNoteLine) obj).getPackingNote());
        }
        catch (RecordChangedException ex)
        {
            throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Packingnote_is_locked"));
        }
        PackingNoteLine pnl = (PackingNoteLine) obj;
        PackingNote pn = pnl.getPackingNote();
        // Applies only for a note that belongs to another note as its bulk; a note whose bulk ID
        // equals its own ID is the bulk itself and is skipped.
        if (AppServer.getInstance().hasModule("CUSTOMERPACKINGNOTE") && pn.getBulkPackingNoteID() > 0 && pn.getBulkPackingNoteID() != pn.getID())
        {//load full info of the line so the linked customer packing note line can be updated after removal
            pdPackingNoteLine.loadInfo(pnl);
            // loadInfo may replace the note reference, so the caller's note is put back for the
            // later customer line update.
            pnl.setPackingNote(pn);
        }
        pdPackingNoteLine.remove(obj.getID());
        // Runs after removal, relying on the line data loaded before it was removed.
        if (AppServer.getInstance().hasModule("CUSTOMERPACKINGNOTE") && pn.getBulkPackingNoteID() > 0 && pn.getBulkPackingNoteID() != pn.getID())
            pdPackingNoteLine.updateCustomerPNline(pnl);
    }

    /**
     * Converts the delivery date from long and delegates; runs in a committing transaction.
     */
    @AbsTransactional(doCommit = true)
    public ArrayList addDeliveryNoteLinesForCounting(long packingNoteID, long customerID, long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, Timestamp ts, long deliveryDate, int origin, long processBusinessUnitID, final long internalProcBusinessUnitID, final boolean checkInvoiceBU, final boolean addRQA, final long correctionReasonCodeID) throws ServerArchipelException
    {
        return deliveryService.addDeliveryNoteLinesForCounting(packingNoteID, customerID, distributionPointID, sequenceNumber, invoiceBusinessUnitID, fromContract, ts, ABSUtil.fromLongToDate(deliveryDate), origin, processBusinessUnitID, internalProcBusinessUnitID, checkInvoiceBU, addRQA, correctionReasonCodeID);
    }

    public int hasPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineID) throws ServerArchipelException
    {
        return pdPackingNoteLine.hasPackingNoteLineUniqueItemsForDeliveryNote(packingNoteLineID);
    }

    public boolean existOtherPNNotCompleted(long packingNoteID, List<String> PNforConsignmentFound, String pnReferenceNumber) throws ServerArchipelException
    {
        return pdPackingNote.existOtherPNNotCompleted(packingNoteID, PNforConsignmentFound, pnReferenceNumber);
    }

    public int getAllDeliveryVariationsProductSum(long date, long customer_id, long department_id, long route_id, long product_id) throws ServerArchipelException
    {
        return pdDeliveryVariations.getAllDeliveryVariationsProductSum(ABSUtil.fromLongToDate(date), customer_id, department_id, route_id, product_id);
    }

    /**
     * Creates the variation; with checkLoan set and no product list entry for the customer,
     * product, size and finishing method on that date, an unrelated loan for the delivered amount
     * is created first.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public long addDeliveryVariationsAndUnrelatedLoan(DeliveryVariations obj, long customer_id, boolean checkLoan) throws ServerArchipelException
    {
        if (checkLoan)
        {
            DeliveryVariations dv = obj;
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(dv.getDeliveryDate(), customer_id, dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID());
            if (plpc == null)
            { //should make unrelated loan
                UnrelatedLoan ul = new UnrelatedLoan();
                ul.setCustomer(new Customer(customer_id));
                ul.setProduct(dv.getProduct());
                ul.setSizeDefinition(dv.getSizeDefinition());
                ul.setStartDate(dv.getDeliveryDate());
                ul.setReferenceNumber(dv.getReference());
                ul.setDeliveredQty(dv.getAmount());
                ul.setExpectedReturnDate(dv.getEndDate());
                // A new loan starts with nothing returned, corrected or billed for loss.
                ul.setReturnedQty(0);
                ul.setCorrectedReturnedQty(0);
                ul.setBilledForLossQty(0);
                // Loans created here are not tied to any packing note line.
                ul.setPackingNoteLineID(null);
                pdUnrelatedLoan.create(ul);
            }
        }
        return pdDeliveryVariations.create(obj);
    }

	/**
	 * Builds zero-amount delivery variations, one for each distinct product, size and finishing
	 * method combination active on the given date. The source is either the standard deliveries of
	 * the distribution point or the customer's active product lists. Returns null when the chosen
	 * source returns null, and also when nothing qualifies.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList addZeroLines(CallbackObject progressBar, long distributionpoint_id,
			long ldate, String reference, boolean fixedAmount,
			long businessunit_id, long customer_id, boolean from_delivery_standard,
			boolean excludeTM3, int plpcToBeSkipped, ReasonCode reasonCode, 
			boolean addRQA) throws ServerArchipelException {

		// The client sends the date as a long, and all date comparisons below use this SQL date.
		Date date = ABSUtil.fromLongToDate(ldate);
		ArrayList <DeliveryVariations> deliveryVariations = null;
		ArrayList <StandardDelivery> standardDeliveries = null;
		ArrayList <ProductListPerCustomer> plpc = null;
		// When the setting cannot be read, the error is only logged and average quantities are not
		// filled in.
		boolean calculateAvgQty = false;
		Customer customer = null;
		int billingMethod = -1;
    	// The setting is read before the progress process starts, so a failure here never leaves
    	// an open progress bar.
    	try {
    		calculateAvgQty = AppServer.getBooleanSettingValue("SHOWAVGDELQTY");
    	} catch (Exception e) {
    		ExceptionHandlerServer.handleWithLogOnly(e, "");
    	}
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progressBar);
		try {
			proxyPL.startProcess();
			// A customer is loaded only for a positive id. When none is loaded, scrutiny exclusion
			// can come only from the reason code.
			if (customer_id > 0) {
				customer = new Customer(customer_id);
				pdCustomer.loadInfo(customer);
			}
			if (from_delivery_standard) {
				standardDeliveries = pdStandardDelivery.retrieveAllDeliveryStandards(
						distributionpoint_id, date, businessunit_id, excludeTM3, plpcToBeSkipped, reasonCode, addRQA);
			} else
				plpc = pdProductListPerCustomer.getAllActiveProductListPerCustomerPerDate(customer_id, date, 
						businessunit_id, distributionpoint_id, excludeTM3, plpcToBeSkipped, addRQA);
			// Only the source chosen by from_delivery_standard is checked, because the other one
			// was never queried and is still null.
			if (from_delivery_standard && standardDeliveries == null) {
				return null;
			}
			if (!from_delivery_standard && plpc == null) {
				return null;
			}
			if (from_delivery_standard) {
				// There is one progress unit per standard delivery, not per line.
				proxyPL.setNoOfUnitsBar(standardDeliveries.size());
				for (Iterator it = standardDeliveries.iterator();it.hasNext();) {
					StandardDelivery sd = (StandardDelivery) it.next();
					ArrayList standardDeliveryLines = sd.getAllStandardDeliveryHistories();
					// A standard delivery without history lines still adds no variation.
					if (standardDeliveryLines == null) continue;
					for (Iterator itLines = standardDeliveryLines.iterator(); itLines.hasNext(); ) {
						StandardDeliveryLine sdh = (StandardDeliveryLine) itLines.next();
						// A line qualifies when the date falls inside its active range, with both
						// bounds inclusive, and it is linked to a product list per customer (id
						// other than -1).
						if (ABSUtil.compareSQLDates(sdh.getDateActive(),date) <= 0
								&& ABSUtil.compareSQLDates(sdh.getDateInactive(),date) >= 0
								&& sdh.getProductListPerCustomerID() != -1) {
							// A temporary delivery stop for this product, size and finishing
							// method on this date suppresses the line.
							boolean exists = deliveryService.existsTemporaryDeliveryStop(
									date, customer_id, distributionpoint_id,
									sdh.getProductListPerDistrPoint().getProduct().getID(), 
									sdh.getProductListPerDistrPoint().getSizeDefinition().getID(), 
									sdh.getProductListPerDistrPoint().getFinishingMethod().getID());
							if (exists) {
								continue;
							}
							DeliveryVariations dv = new DeliveryVariations();
							dv.setID(0);
							dv.setDistributionPoint(new DistributionPoint(distributionpoint_id));
							dv.setProduct(sdh.getProductListPerDistrPoint().getProduct());
							ProductSize ps = new ProductSize(sdh.getProductListPerDistrPoint().getSizeDefinition().getID());
							ps.setCode(sdh.getProductListPerDistrPoint().getSizeDefinition().getCode());
							ps.setAllDescriptions(sdh.getProductListPerDistrPoint().getSizeDefinition().getAllDescriptions());
							// The size sequence number is reused to carry the active week of the
							// line.
							ps.setSequenceNumber((short)sdh.getDateActiveWeek());
							dv.setSizeDefinition(ps);
							dv.setFinishingMethod(sdh.getProductListPerDistrPoint().getFinishingMethod());
							dv.setDeliveryDate(date);
							// Origin 3 marks variations generated here.
							dv.setOrigin(3);
							dv.setAmount(0);
							dv.setFixedAmount(fixedAmount);
							dv.setReference(reference);
							long deliveryDate = ABSUtil.fromDateToLong(date);
							// The billing method is recalculated only when product, size and
							// finishing method are all present. Otherwise the value assigned most
							// recently is kept.
							if (sdh.getProductListPerDistrPoint() != null && 
								sdh.getProductListPerDistrPoint().getProduct() != null && 
								sdh.getProductListPerDistrPoint().getSizeDefinition() != null && 
								sdh.getProductListPerDistrPoint().getFinishingMethod() != null) 
								billingMethod = deliveryService.calculateBillingMethodForDelVar(
										customer_id, 
									sdh.getProductListPerDistrPoint().getProduct(),
									sdh.getProductListPerDistrPoint().getSizeDefinition(),
									sdh.getProductListPerDistrPoint().getFinishingMethod(),
									deliveryDate);
							dv.setBillingMethod(billingMethod);
							if (deliveryVariations == null)
								deliveryVariations = new ArrayList<DeliveryVariations>();
							//check that there does not exist a line for the same product
							boolean found = false;
							for (Iterator it1 = deliveryVariations.iterator(); it1.hasNext();) {
								DeliveryVariations dv1 = (DeliveryVariations) it1.next();
								if (dv1.getProduct().getID() == dv.getProduct().getID() &&
									dv1.getSizeDefinition().getID() == dv.getSizeDefinition().getID() &&
									dv1.getFinishingMethod().getID() == dv.getFinishingMethod().getID()) {
									found = true;
									break;
								}
							}
							if (!found) {
								// The user and the timestamp are set only on variations that are
								// actually added.
								dv.setSystemUserID(getSession().getSysUserProfile().getID());
								dv.setTimestamp(new Timestamp(System.currentTimeMillis()));
								if (calculateAvgQty) dv.setAvgDeliveredQty(sdh.getNoShifts());
								// Entry 0 and entry 1 of the result are compared against -1, which
								// this code treats as "no price". When both are -1, the price
								// stays null.
								ArrayList prices = pdProductListPerCustomer.getPrices(
										sdh.getProductListPerCustomerID(),
										dv.getProduct().getID(), 
										dv.getSizeDefinition().getID(), 
										dv.getFinishingMethod().getID(),
										date);
								// Charging mode 1 takes whichever single price exists, and takes
								// -1 when both exist. Mode 3 takes entry 0. Modes 2 and 0 take
								// entry 1. For any other mode the price is left untouched.
								int chargeWashes = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(sdh.getProductListPerCustomerID());
								// choose the price according to the charging mode of the product list
								if (((Double) prices.get(0)).doubleValue() == -1 && 
									((Double) prices.get(1)).doubleValue() == -1)
									dv.setPrice(null);
								else if (chargeWashes == 1)
									if (((Double) prices.get(0)).doubleValue() != -1 && 
										((Double) prices.get(1)).doubleValue() != -1)
										dv.setPrice(new Double(-1));
									else if (((Double) prices.get(0)).doubleValue() != -1)
										dv.setPrice((Double) prices.get(0));
									else
										dv.setPrice((Double) prices.get(1));
								else if (chargeWashes == 3)
									dv.setPrice((Double) prices.get(0));
								else if (chargeWashes == 2)
									dv.setPrice((Double) prices.get(1));
								else if (chargeWashes == 0) {
									dv.setPrice((Double) prices.get(1));
								}
								dv.setCountSequence(sdh.getProductListPerDistrPoint().getCountSequence());
								// scrutiny status: 0 no module, 10 excluded, 11 still to be checked
	    						if (!AppServer.getInstance().hasModule("SCRUTINY")) {
	    							dv.setScrutinyStatus(0);
	    						} else if ((reasonCode != null && reasonCode.isExcludeScrutinyCheck()) ||
	    									(customer != null && customer.getScrutinyExcludeCheckDV() == 1)) {
	    							dv.setScrutinyStatus(10);
	    						} else {
	    							dv.setScrutinyStatus(11);
	    						}
	    						if (addRQA) dv.setRqaDTO(sdh.getRqaDTO());
	    						
								deliveryVariations.add(dv);
							}
						}
					}
					// The bar advances once per standard delivery, after all of its lines.
					// Deliveries skipped because they have no lines do not advance it.
					progressBar.incrementBar();
				}
				return deliveryVariations;
			} else {
				// There is one progress unit per product list entry.
				progressBar.setNoOfUnitsBar(plpc.size());
				for (Iterator it = plpc.iterator(); it.hasNext(); ) {
					ProductListPerCustomer pl = (ProductListPerCustomer) it.next();
					// The stop check uses -1 for the distribution point, unlike the
					// standard-delivery branch.
					boolean exists = deliveryService.existsTemporaryDeliveryStop(
							date, customer_id, -1,
							pl.getProduct().getID(), 
							pl.getSizeDefinition().getID(), 
							pl.getFinishingMethod().getID());
					if (exists) {
						continue;
					}
					// Products that have a conversion defined for this customer and distribution
					// point are skipped.
					DTOProductConversion dtopc = pdProductConversion.getProductConversionDTO(customer.getID(), pl.getProduct().getID(), false, distributionpoint_id);
					if (dtopc != null) {
						continue;
					}
					DeliveryVariations dv = new DeliveryVariations();
					dv.setID(0);
					dv.setDistributionPoint(new DistributionPoint(distributionpoint_id));
					dv.setProduct(pl.getProduct());
					ProductSize ps = new ProductSize(pl.getSizeDefinition().getID());
					ps.setCode(pl.getSizeDefinition().getCode());
					ps.setAllDescriptions(pl.getSizeDefinition().getAllDescriptions());
					// In this branch the size sequence number carries the custom bundle size.
					ps.setSequenceNumber((short)pl.getCustomBundleSize());
					dv.setSizeDefinition(ps);
					dv.setFinishingMethod(pl.getFinishingMethod());
					dv.setDeliveryDate(date);
					dv.setOrigin(3);
					dv.setAmount(0);
					dv.setFixedAmount(fixedAmount);
					dv.setReference(reference);
					long deliveryDate = ABSUtil.fromDateToLong(date);
					if (pl.getProduct() != null && 
						pl.getSizeDefinition() != null && 
						pl.getFinishingMethod() != null) 
						billingMethod = deliveryService.calculateBillingMethodForDelVar(
								customer_id, 
							pl.getProduct(),
							pl.getSizeDefinition(),
							pl.getFinishingMethod(),
							deliveryDate);
					dv.setBillingMethod(billingMethod);
					if (deliveryVariations == null)
						deliveryVariations = new ArrayList<DeliveryVariations>();
					boolean found = false;
					for (Iterator it1 = deliveryVariations.iterator(); it1.hasNext(); ) {
						DeliveryVariations dv1 = (DeliveryVariations) it1.next();
						if (dv1.getProduct().getID() == dv.getProduct().getID() &&
							dv1.getSizeDefinition().getID() == dv.getSizeDefinition().getID() &&
							dv1.getFinishingMethod().getID() == dv.getFinishingMethod().getID()) {
							found = true;
							break;
						}
					}
					if (!found) {
						dv.setSystemUserID(getSession().getSysUserProfile().getID());
						dv.setTimestamp(new Timestamp(System.currentTimeMillis()));
						// The average quantity comes from the wearer garments budget value in this
						// branch.
						if (calculateAvgQty) dv.setAvgDeliveredQty(pl.getWearerGarmentsBudgetValue());
						ArrayList prices = pdProductListPerCustomer.getPrices(
								pl.getID(),
								dv.getProduct().getID(),
								dv.getSizeDefinition().getID(),
								dv.getFinishingMethod().getID(),
								date);
						int chargeWashes = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(pl.getID());
						// choose the price according to the charging mode of the product list
						if (((Double) prices.get(0)).doubleValue() == -1 && 
							((Double) prices.get(1)).doubleValue() == -1)
							dv.setPrice(null);
						else if (chargeWashes == 1)
							if (((Double) prices.get(0)).doubleValue() != -1 && 
								((Double) prices.get(1)).doubleValue() != -1)
								dv.setPrice(new Double(-1));
							else if (((Double) prices.get(0)).doubleValue() != -1)
								dv.setPrice((Double)prices.get(0));
							else
								dv.setPrice((Double)prices.get(1));
						else if (chargeWashes == 3)
							dv.setPrice((Double)prices.get(0));
						else if (chargeWashes == 2)
							dv.setPrice((Double)prices.get(1));
						else if (chargeWashes == 0) {
							dv.setPrice((Double)prices.get(1));
						}
						// The count sequence is taken from the last product list per distribution
						// point.
						dv.setCountSequence(pl.getLastPLPDP().getCountSequence());
						if (addRQA) dv.setRqaDTO(pl.getTotalInCirculation());
						deliveryVariations.add(dv);
					}
					progressBar.incrementBar();
				}
				return deliveryVariations;
			}
		} finally {
			// The progress process is always closed, including on the early null returns and on
			// exceptions.
			progressBar.endProcess();
		}
	}

	/**
	 * Copies the amounts of the standard deliveries for the given sequence and day number into
	 * delivery variations. Each amount is scaled by multiplier, read as a percentage. The method
	 * returns null when no standard deliveries are returned, or when none qualify.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList copyDeliveryStandard(CallbackObject progress, long customerID, 
			long distributionpoint_id, 
			int sequence, 
			int day, int multiplier, long ldate, String reference, boolean fixedAmount, 
			long businessunit_id, boolean excludeTM3, int plpcToBeSkipped, ReasonCode reasonCode, 
			boolean addRQA) throws ServerArchipelException {

		Date date = ABSUtil.fromLongToDate(ldate);
		ArrayList <DeliveryVariations> deliveryVariations = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
    	boolean calculateAvgQty = false;
		Customer customer = null;
    	try {
    		calculateAvgQty = AppServer.getBooleanSettingValue("SHOWAVGDELQTY");
    	} catch (Exception e) {
    		ExceptionHandlerServer.handleWithLogOnly(e, "");
    	}
		try {
			proxyPL.startProcess();
			if (customerID > 0) {
				customer = new Customer(customerID);
				pdCustomer.loadInfo(customer);
			}
			// Each on-site inventory limit check is optional. A setting that cannot be read is
			// logged and treated as off.
			boolean checkOnSiteInv = false;
	    	try {
	    		checkOnSiteInv = AppServer.getBooleanSettingValue("CHECKONSITEINVLIMIT");
	    	} catch (Exception e) {
	    		ExceptionHandlerServer.handleWithLogOnly(e, "");
	    	}
	    	boolean checkOnSiteInv3 = false;
	    	try {
	    		checkOnSiteInv3 = AppServer.getBooleanSettingValue("CHECKONSITEINVLIMIT3");
	    	} catch (Exception e) {
	    		ExceptionHandlerServer.handleWithLogOnly(e, "");
	    	}
			ArrayList <StandardDelivery> standardDeliveries = pdStandardDelivery.getAllDeliveryStandardsFor(distributionpoint_id, 
					sequence, date, businessunit_id, excludeTM3, plpcToBeSkipped, reasonCode, addRQA);
			// A null from the data layer is passed on to the caller as null.
			if (standardDeliveries == null) {
				return null;
			}
			progress.setNoOfUnitsBar(standardDeliveries.size());
			for (Iterator it = standardDeliveries.iterator(); it.hasNext();) {
				StandardDelivery sd = (StandardDelivery) it.next();
				ArrayList standardDeliveryLines = sd.getAllStandardDeliveryHistories();
				// A delivery without lines still advances the bar, so the bar can reach its total.
				if (standardDeliveryLines == null) {
					progress.incrementBar();
					continue;
				}
				for (Iterator itLines = standardDeliveryLines.iterator(); itLines.hasNext(); ) {
					StandardDeliveryLine sdh = (StandardDeliveryLine) itLines.next();
					// Besides the date range and the product list link, the line must have no
					// season, or a season that contains the week number of the date.
					if (ABSUtil.compareSQLDates(sdh.getDateActive(),date) <= 0
							&& ABSUtil.compareSQLDates(sdh.getDateInactive(),date) >= 0
							&& sdh.getProductListPerCustomerID() != -1
							&& (sdh.getSeason() == null || sdh.getSeason().containsWeek( ABSUtil.getWeekNumber(date)))) {
						ArrayList standardDeliveryAmounts = sdh.getAllAmounts();
						if (standardDeliveryAmounts == null) {
							progress.incrementBar();
							continue;
						}
						for (Iterator itAmounts = standardDeliveryAmounts.iterator(); itAmounts.hasNext(); ) {
							AmountPerDay sda = (AmountPerDay) itAmounts.next();
							// Only amounts for the requested day number are copied.
							if (sda.getDayNumber() == day) {
								// The amount is scaled by the percentage and rounded to a whole
								// number. For example, 7 at 150 gives 10.5, which rounds to 10 or
								// 11 depending on ABSUtil.round.
								int qty = (int) ABSUtil.round((sda.getAmount() * multiplier / 100.0d), 0);
								if (checkOnSiteInv) {
									try {
										// A quantity over the on-site inventory limit skips this
										// amount. The error is reported through the progress
										// listener instead of failing the whole copy.
										deliveryService.checkOnSiteInvLimit(customerID, 
												sdh.getProductListPerDistrPoint().getProduct().getID(), 
												sdh.getProductListPerDistrPoint().getSizeDefinition().getID(), 
												sdh.getProductListPerDistrPoint().getFinishingMethod().getID(), 
												qty, date);
									} catch (Exception e) {
										proxyPL.setErrorMessage(getResourceBundle().getString("Product") + " " 
												+ sdh.getProductListPerDistrPoint().getProduct().getCode() + " " 
												+ getResourceBundle().getString("msgExceedOnSiteInv"));
										progress.incrementBar();
										continue;
									}
								}
								if (checkOnSiteInv3) {
									try {
										// This is the same handling for the limit that is based on
										// circulating inventory.
										deliveryService.checkOnSiteInvLimitCircInventory(customerID, 
												sdh.getProductListPerDistrPoint().getProduct().getID(), 
												sdh.getProductListPerDistrPoint().getSizeDefinition().getID(), 
												sdh.getProductListPerDistrPoint().getFinishingMethod().getID(), 
												qty, date);
									} catch (Exception e) {
										proxyPL.setErrorMessage(getResourceBundle().getString("Product") + " " 
												+ sdh.getProductListPerDistrPoint().getProduct().getCode() + " " 
												+ getResourceBundle().getString("msgExceedOnSiteInvCircInv"));
										progress.incrementBar();
										continue;
									}
								}
								// The temporary stop check comes after the limit checks, so a
								// product over its limit is reported even if it is stopped.
								boolean exists = deliveryService.existsTemporaryDeliveryStop(
										date, customerID, distributionpoint_id,
										sdh.getProductListPerDistrPoint().getProduct().getID(), 
										sdh.getProductListPerDistrPoint().getSizeDefinition().getID(), 
										sdh.getProductListPerDistrPoint().getFinishingMethod().getID());
								if (exists) {
									continue;
								}
								// Unlike addZeroLines, this method does not remove duplicates and
								// does not set a billing method. Each matching amount becomes its
								// own variation.
								DeliveryVariations dv = new DeliveryVariations();
								dv.setID(0);
								dv.setDistributionPoint(new DistributionPoint(distributionpoint_id));
								dv.setProduct(sdh.getProductListPerDistrPoint().getProduct());
								ProductSize ps = new ProductSize(sdh.getProductListPerDistrPoint().getSizeDefinition().getID());
								ps.setCode(sdh.getProductListPerDistrPoint().getSizeDefinition().getCode());
								ps.setAllDescriptions(sdh.getProductListPerDistrPoint().getSizeDefinition().getAllDescriptions());
								ps.setSequenceNumber((short)sdh.getDateActiveWeek());
								dv.setSizeDefinition(ps);
								dv.setFinishingMethod(sdh.getProductListPerDistrPoint().getFinishingMethod());
								dv.setDeliveryDate(date);
								dv.setOrigin(3);
								dv.setAmount(qty);
								dv.setFixedAmount(fixedAmount);
								dv.setReference(reference);
								if (deliveryVariations == null)
									deliveryVariations = new ArrayList<DeliveryVariations>();
								dv.setSystemUserID(getSession().getSysUserProfile().getID());
								dv.setTimestamp(new Timestamp(System.currentTimeMillis()));
								if (calculateAvgQty) dv.setAvgDeliveredQty(sdh.getNoShifts());
								ArrayList prices = pdProductListPerCustomer.getPrices(
										sdh.getProductListPerCustomerID(),
										dv.getProduct().getID(), 
										dv.getSizeDefinition().getID(), 
										dv.getFinishingMethod().getID(),
										date);
								int chargeWashes = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(sdh.getProductListPerCustomerID());
								// choose the price according to the charging mode of the product list
								if (((Double) prices.get(0)).doubleValue() == -1 && 
									((Double) prices.get(1)).doubleValue() == -1)
									dv.setPrice(null);
								else if (chargeWashes == 1)
									if (((Double) prices.get(0)).doubleValue() != -1 && 
										((Double) prices.get(1)).doubleValue() != -1)
										dv.setPrice(new Double(-1));
									else if (((Double) prices.get(0)).doubleValue() != -1)
										dv.setPrice((Double) prices.get(0));
									else
										dv.setPrice((Double) prices.get(1));
								else if (chargeWashes == 3)
									dv.setPrice((Double) prices.get(0));
								else if (chargeWashes == 2)
									dv.setPrice((Double) prices.get(1));
								else if (chargeWashes == 0) {
									dv.setPrice((Double) prices.get(1));
								}
								dv.setCountSequence(sdh.getProductListPerDistrPoint().getCountSequence());
								// scrutiny status: 0 no module, 10 excluded, 11 still to be checked
								if (!AppServer.getInstance().hasModule("SCRUTINY")) {
									dv.setScrutinyStatus(0);
								} else if ((reasonCode != null && reasonCode.isExcludeScrutinyCheck()) ||
											(customer != null && customer.getScrutinyExcludeCheckDV() == 1)) {
									dv.setScrutinyStatus(10);
								} else {
									dv.setScrutinyStatus(11);
								}
								// The RQA data is copied whether or not addRQA is set.
								dv.setRqaDTO(sdh.getRqaDTO());
								deliveryVariations.add(dv);
							}
						}
					}
				}
				progress.incrementBar();
			}
			return deliveryVariations;
		} finally {
			// The progress process is closed with the session, on every exit path.
			proxyPL.endProcess(getSession());
		}
	}

	/**
	 * Builds unsaved delivery variations for one distribution point. Each qualifying standard line
	 * gets the history average of its product, size and finishing method, taken over the number of
	 * deliveries in the DELIVERIESFORAVGDELVAR setting. The caller gets the list back; nothing is
	 * stored here. It returns an empty list when there are no lines, and null after any error,
	 * which is reported through the progress listener.
	 */
	public ArrayList<DeliveryVariations> addAverageOrders(CallbackObject progress, long distributionPointID, long ldestinationDate, ReasonCode reasonCode, String reference,
                                             long customerID) throws ServerArchipelException {
        final java.sql.Date destinationDate = ABSUtil.fromLongToDate(ldestinationDate);
        int plpcToBeSkipped = 0;
        Customer customer = null;
        // A reason code whose inventory trigger is 9 asks the line query to skip with flag 1; any
        // other or missing reason code passes 0.
        if (reasonCode != null && reasonCode.getInventoryTrigger() == 9) {
            plpcToBeSkipped = 1;
        }
        ArrayList<DeliveryVariations> result = new ArrayList<DeliveryVariations>();
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);

        try {
            proxyPL.startProcess();
            // The customer is loaded only for a positive id; without it only the reason code can
            // exclude the scrutiny check.
            if (customerID > 0) {
                customer = new Customer(customerID);
                pdCustomer.loadInfo(customer);
            }

            ArrayList<StandardDeliveryLine> lines = pdStandardDeliveryLine.getLinesForAddAverageOrders(destinationDate, distributionPointID, plpcToBeSkipped);

            if (lines != null && lines.size() > 0) {
                proxyPL.setNoOfUnitsBar(lines.size());
                int amount = 0;
                for (StandardDeliveryLine line : lines) {
                    amount = pdDeliveryHistory.getAverageAmount(distributionPointID,
                                                                line.getProductListPerDistrPoint().getProduct()
                                                                    .getID(),
                                                                line.getProductListPerDistrPoint().getSizeDefinition()
                                                                    .getID(),
                                                                line.getProductListPerDistrPoint()
                                                                    .getFinishingMethod().getID(),
                                                                AppServer.getIntSettingValue("DELIVERIESFORAVGDELVAR"));
                    // Products whose average is 0 or less get no variation, but they still advance
                    // the progress bar.
                    if (amount > 0) {
                        DeliveryVariations dv = new DeliveryVariations(0);
                        dv.setDistributionPoint(new DistributionPoint(distributionPointID));
                        dv.setProduct(line.getProductListPerDistrPoint().getProduct());
                        // A new ProductSize holding only the id and code is used, so the variation
                        // does not share the size object of the standard line.
                        dv.setSizeDefinition(new ProductSize(line.getProductListPerDistrPoint().getSizeDefinition().getID()));
                        dv.getSizeDefinition().setCode(line.getProductListPerDistrPoint().getSizeDefinition().getCode());
                        dv.setFinishingMethod(line.getProductListPerDistrPoint().getFinishingMethod());
                        dv.setDeliveryDate(destinationDate);
                        dv.setPackingNote(null);
                        dv.setCauseNote(null);
                        dv.setOrigin(3);
                        dv.setAmount(amount);
                        dv.setFixedAmount(true);
                        dv.setReference(reference);
                        dv.setReasonCode(reasonCode);
                        dv.setAdjustmentReason(null);
                        dv.setUpdateRentQty(false);
                        dv.setEndDate(null);
                        dv.setSystemUserID(getSession().getSysUserProfile().getID());
                        dv.setTimestamp(new Timestamp(System.currentTimeMillis()));

                        // Without the scrutiny module no check is done; with it,
                        // the reason code or the customer can skip the check.
                        if (!AppServer.getInstance().hasModule("SCRUTINY")) {
                        	dv.setScrutinyStatus(0);
                        } else if ((reasonCode != null && reasonCode.isExcludeScrutinyCheck()) || (customer != null && customer.getScrutinyExcludeCheckDV() == 1)) {
                            dv.setScrutinyStatus(10);
                        } else {
                        	dv.setScrutinyStatus(11);
                        }
                        result.add(dv);
                    }
                    // This calls progress directly, not proxyPL, so a null progress object here
                    // ends up in the catch block and the method returns null.
                    progress.incrementBar();
                }
            } else {
                return result;
            }
        } catch (Exception e) {
            result = null;
            proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
            proxyPL.endProcess(getSession());
        }

        return result;
    }

    @AbsTransactional(doCommit = true)
    public void cleanUpDeliveryVariations(CallbackObject progress, long lfromDeliveryDate, long ltoDeliveryDate,
                                          long lfromCreationDate, long ltoCreationDate, long minCustomerNo,
                                          long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode,
                                          long minDistributionPointNo, long maxDistributionPointNo, int status,
                                          int quantity, int type, boolean origin1, boolean origin2, boolean origin3,
                                          boolean origin4, boolean origin5, boolean origin6, boolean origin7,
                                          boolean origin8, boolean origin9, boolean origin10, int action,
                                          boolean onlyCurrentBUForDataHistory, boolean onlyCurrentBUForCustomer,
                                          boolean excludeRental) throws ServerArchipelException {
        long nrRecords = 0;
        final java.sql.Date fromDeliveryDate = ABSUtil.fromLongToDate(lfromDeliveryDate);
        final java.sql.Date toDeliveryDate = ABSUtil.fromLongToDate(ltoDeliveryDate);
        final java.sql.Date fromCreationDate = ABSUtil.fromLongToDate(lfromCreationDate);
        final java.sql.Date toCreationDate = ABSUtil.fromLongToDate(ltoCreationDate);
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(progress,
                                                                                                      "CleanUpDeliveryVariations",
                                                                                                      "CleanUpDeliveryVariations",
                                                                                                      getSession(),
                                                                                                      true);

        try {
            proxyPL.startProcess();
            proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + getResourceBundle().getString(" proxyPL_Message1") + " "
                    + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Clean_Up1"));
            proxyPL.setMessage(" ");
            if (onlyCurrentBUForDataHistory) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message154"));
            }
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message118") + " " + fromDeliveryDate.toString() + " " + getResourceBundle().getString("proxyPL_Message5") + " "
                    + toDeliveryDate.toString());
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message119") + " " + fromCreationDate.toString() + " " + getResourceBundle().getString("proxyPL_Message5") + " "
                    + toCreationDate.toString());
            // A bound of -1 means no bound. It is shown as 0 or 999999999 for customers and 0 or
            // 999999 for distribution points, but the raw -1 is what goes to the query.
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message120") + " " + (minCustomerNo == -1 ? 0 : minCustomerNo) + " "
                    + getResourceBundle().getString("proxyPL_Message5") + " " + (maxCustomerNo == -1 ? 999999999 : maxCustomerNo)
                    + (onlyCurrentBUForCustomer ? " " + getResourceBundle().getString("proxyPL_Message155") : ""));
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message121") + " " + minDepartmentCode + " "
                    + getResourceBundle().getString("proxyPL_Message5") + " " + maxDepartmentCode);
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message122") + " " + (minDistributionPointNo == -1 ? 0 : minDistributionPointNo) + " "
                    + getResourceBundle().getString("proxyPL_Message5") + " " + (maxDistributionPointNo == -1 ? 999999 : maxDistributionPointNo));

            switch (status) {
            case 1:
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message123"));
                // Each status, quantity and type value is echoed here as a log line, and the same
                // values are passed unchanged to getCleanUpCollection, so a new case needs both a
                // message key and matching selection logic.
                break;
            case 2:
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message124"));
                break;
            default:
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message125"));
            }

            switch (quantity) {
            case 1:
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message126"));
                break;
            case 2:
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message127"));
                break;
            default:
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message128"));
            }

            switch (type) {
            case 1:
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message129"));
                break;
            case 2:
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message130"));
                break;
            default:
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message131"));
            }

            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message132") + " "
                    + (origin1 ? getResourceBundle().getString("proxyPL_Message133") : "") + " "
                    + (origin2 ? getResourceBundle().getString("proxyPL_Message134") : "") + " "
                    + (origin3 ? getResourceBundle().getString("proxyPL_Message135") : "") + (origin4 ? getResourceBundle().getString("packingnote") : "") + " "
                    + (origin5 ? getResourceBundle().getString("deliverynote") : "") + " " + (origin6 ? getResourceBundle().getString("electronic_order") : "")
                    + (origin7 ? getResourceBundle().getString("replacement") : "") + " " + (origin8 ? getResourceBundle().getString("settlement") : "") + " "
                    + (origin9 ? getResourceBundle().getString("lblShortage") : "") + " " + (origin10 ? getResourceBundle().getString("lblRejected") : ""));

            // This builds a separator line of 110 dashes, used above and below the report rows.
            StringBuilder result = new StringBuilder("-");
            while (result.length() < 110) {
                ABSUtil.concatenateStringsToStringBuilder(result, "-");
            }
            String line = result.toString();

            proxyPL.setMessage(line);
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message136"));
            proxyPL.setMessage(line);

            final ArrayList listDV = pdDeliveryVariations.getCleanUpCollection(fromDeliveryDate, toDeliveryDate,
                                                                               fromCreationDate, toCreationDate,
                                                                               minCustomerNo, maxCustomerNo,
                                                                               minDepartmentCode, maxDepartmentCode,
                                                                               minDistributionPointNo,
                                                                               maxDistributionPointNo, status,
                                                                               quantity, type, origin1, origin2,
                                                                               origin3, origin4, origin5, origin6,
                                                                               origin7, origin8, origin9, origin10,
                                                                               onlyCurrentBUForDataHistory,
                                                                               onlyCurrentBUForCustomer);
            if (listDV != null) {
                final Iterator it = listDV.iterator();
                while (it.hasNext()) {
                    DeliveryVariations dv = new DeliveryVariations(((Long) it.next()).longValue());
                    pdDeliveryVariations.load(dv);
                    // When rental rows are excluded they are skipped before any logging, so they
                    // are not counted in nrRecords. They are still counted in the total of
                    // listDV.size() printed at the end.
                    if (excludeRental && dv.isUpdateRentQty()) {
                        continue;
                    }

                    pdDistributionPoint.loadInfo(dv.getDistributionPoint());
                    pdDepartment.loadInfo(dv.getDistributionPoint().getDepartment());
                    pdCustomer.loadInfo(dv.getDistributionPoint().getDepartment().getCustomer());
                    pdProduct.loadInfo(dv.getProduct());

                    String customerNr = String.valueOf(dv.getDistributionPoint().getDepartment().getCustomer().getNumber());
                    // The customer number is padded to 9 characters and the distribution point
                    // number and amount to 6, so the lines of the report line up in columns.
                    // Longer values are not cut off.
                    while (customerNr.length() < 9) {
                        customerNr = " " + customerNr;
                    }
                    String dpNr = String.valueOf(dv.getDistributionPoint().getDistributionPointNumber());
                    while (dpNr.length() < 6) {
                        dpNr = " " + dpNr;
                    }
                    String amount = String.valueOf(dv.getAmount());
                    while (amount.length() < 6) {
                        amount = " " + amount;
                    }

                    // Action 1 keeps the row and marks it processed; every other action value
                    // deletes the row. The row is logged and counted in nrRecords either way.
                    if (action == 1) {
                        dv.setProcessed(true);
                        try {
                            pdDeliveryVariations.store(dv);
                        } catch (UniqueConstrainedException ex) {
                            // Setting processed to true can collide with an already processed row
                            // that has the same unique key. The amount of this row is then added
                            // onto that row (for example 5 + 3 gives 8). The row being processed
                            // is not changed or deleted in that case.
                            DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(
                                    dv.getDistributionPoint().getID(),
                                    dv.getProduct().getID(),
                                    dv.getSizeDefinition().getID(),
                                    dv.getFinishingMethod().getID(),
                                    dv.getPackingNote() != null ? dv.getPackingNote().getID() : -1,
                                    dv.isProcessed(),
                                    dv.getDeliveryDate(),
                                    dv.getOrigin(),
                                    dv.getCauseNote() != null ? dv.getCauseNote().getID() : -1,
                                    dv.isUpdateRentQty(),
                                    dv.getSoilCountSubType(),
                                    dv.getReference(),
                                    dv.getWebOrderLine() == null ? -1 : dv.getWebOrderLine().getID(),
                                    dv.getID(),
                                    dv.getReasonCode() != null ? dv.getReasonCode().getID() : -1,
                                    dv.getAdjustmentReason() != null ? dv.getAdjustmentReason().getID() : -1);
                            if (delVarTemp != null) {
                                delVarTemp.setAmount(delVarTemp.getAmount() + dv.getAmount());
                                pdDeliveryVariations.storeInfo(delVarTemp);
                            } else {
                            	//possible more DeliveryVariations with (almost) the same info exist
                                throw ex;
                            }
                        }
                    } else {
                        pdDeliveryVariations.remove(dv.getID());
                    }
                    nrRecords++;
                    proxyPL.setMessage(dv.getDeliveryDate() + "   " + dv.getTimestamp() + " " + ABSUtil.LeftPad(String.valueOf(customerNr), 12)
                            + "   " + ABSUtil.LeftPad(String.valueOf(dv.getDistributionPoint().getDepartment().getNumber()), 6) + "     "
                            + ABSUtil.LeftPad(String.valueOf(dpNr), 6) + "  " + ABSUtil.LeftPad(dv.getProduct().getCode(), 12) + "   "
                            + ABSUtil.LeftPad(String.valueOf(amount), 8));
                }
                proxyPL.setMessage(line);
                // This prints the number of ids returned by the query, not nrRecords, so rows
                // skipped as rental are included in it.
                proxyPL.setMessage(listDV.size() + " " + getResourceBundle().getString(" proxyPL_Message37"));
            }

        } catch (ProcessCancelledException pce) {
            // On cancel, only nrRecords is reported, meaning the rows already stored or removed
            // before the cancel.
            proxyPL.setCancelledMessage(nrRecords + " " + getResourceBundle().getString("proxyPL_CancelledMessage100"));

        } finally {
            proxyPL.endProcess(getSession());
        }

    }

	/**
	 * The delivery service's work is committed first, so that the reload below reads the committed
	 * status. Status code 30 is expected. If another code is read, the note is reloaded once after
	 * one second. A status that is still different is only logged, and the method returns
	 * normally.
	 */
	public void processDeliveryNote(PersistentObject pn, Plant plant, boolean correctionTicket, boolean onSiteInventory)
            throws ServerArchipelException {
        deliveryService.processDeliveryNote(null, pn, plant, correctionTicket, onSiteInventory);
        Transaction.commit();
        PackingNote pnProcessed = getPackingNote(pn.getID(), false, false, false);
        // A null status passes the check without a retry.
        if (pnProcessed.getStatus() != null && !pnProcessed.getStatus().getCode().equals("30")) {
            ExceptionHandlerServer.addToLog("packing note " + pnProcessed.getNoteNumber() + " has not a corect status " + pnProcessed.getStatus().getCode() + " delay and reload !!!");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            pnProcessed = getPackingNote(pn.getID(), false, false, false);

            if (pnProcessed.getStatus() != null && !pnProcessed.getStatus().getCode().equals("30")) {
                ExceptionHandlerServer.addToLog("packing note after second try still not ok !!! note = " + pnProcessed.getNoteNumber() + " status "
                        + pnProcessed.getStatus().getCode());
            }
        }
    }

	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints,
                                               long ldeliveryDate, long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, String dialogCode, long processingBusinessUnitId, long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, long deliveryScansReferenceDateL,
                                               HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli, long cleanroomBatchID)
            throws ServerArchipelException {
        boolean fromBatchDeliveryNote = false;

        if (dialogCode != null) {
            fromBatchDeliveryNote = "BatchDeliveryNote".equalsIgnoreCase(dialogCode) || "GarmentDeliveryNote"
                    .equalsIgnoreCase(dialogCode);
        }
        // Goes through self(this) rather than a direct call, so the transactional settings of the
        // overload being called are applied by the proxy. A dialog code of BatchDeliveryNote or
        // GarmentDeliveryNote, compared without regard to case, marks the call as coming from a
        // batch delivery note; a null code leaves it false.
        return self(this).generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments, distributionPoints,
                                                                 ldeliveryDate, plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, false, processingBusinessUnitId, dialogCode, internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection, deliveryScansReferenceDateL, deliveryPointsPerCustomerId, noOfColli, cleanroomBatchID);
    }

    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints,
                                               long ldeliveryDate, long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, String dialogCode, long processBU,
                                               boolean finalizePackingNotes, long cleanroomBatchID)
            throws ServerArchipelException {
        // Fills the extra arguments with fixed defaults: -1 for both internal ids, no delivery
        // point maps, date selection mode 1, plant department selection 0, a reference date
        // converted from null, and 1 for the number of colli.
        return self(this).generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments, distributionPoints,
                                                                 ldeliveryDate, plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, processBU, dialogCode, -1, -1, null, 1, finalizePackingNotes, 0, ABSUtil.fromDateToLong(null), null, 1, cleanroomBatchID);
    }

	@AbsTransactional(doCommit=true)
    public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints, long ldeliveryDate, long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, long processBU, String dialogCode, long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long,ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, long deliveryScansReferenceDateL, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli, long cleanroomBatchID) throws ServerArchipelException {
        
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Date deliveryScansReferenceDate = ABSUtil.fromLongToDate(deliveryScansReferenceDateL);

        //Start caching everything
        Transaction.startCaching(new ArrayList(), CacheManager.WHEN_CALL.GENERATE_BATCH_DELIVERYNOTES);

        // The returned list mixes error entries with created PackingNote objects. It counts as a
        // failure only when it holds something other than null or nothing.
        ArrayList errors = deliveryService.generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments, distributionPoints, deliveryDate, plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, processBU, dialogCode, internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection, deliveryScansReferenceDate, deliveryPointsPerCustomerId, noOfColli, cleanroomBatchID);

        //otherwise manual scans are kept in the CPL
        if (bjc != null && bjc.getID() > 0 && (errors == null || errors.size() == 0)) {
        	// Status 4 is set on the in-memory object and also written to the database, so callers
        	// holding bjc see the same value that was stored.
        	bjc.setStatus(4);
        	pdBatchJobContent.updateColumn("BATCHJOBCONTENT", "STATUS", bjc.getID(), Integer.valueOf(4), 2);
        	//check if an open BJC for the batch job exists. If not, set the batch job status to ended
        	if (bjc.getBatchJob() != null) {
        		// A batch job already at status 3 is left alone. Otherwise it is moved to 3 only
        		// once no other open content remains, so the last finished content closes the job.
        		if (bjc.getBatchJob().getStatus() != 3) {
        			if (!pdBatchJobContent.hasAnotherBatchJobContent(bjc.getBatchJob().getID())) {
        				pdBatchJobContent.updateColumn("BATCHJOB", "STATUS", bjc.getBatchJob().getID(), Integer.valueOf(3), 2);
        			}
        		}
        	}
        	// This runs after the status updates. It removes the process list rows of this
        	// content, so they cannot be picked up again.
        	pdCustomerProcessList.deleteCPLForBatchJobContent(bjc.getID());
        }

        return errors;
    }

	/**
	 * Runs delivery note generation once per garment batch customer/department pair. It reuses one
	 * DeliveryNoteProcessing instance and collects every result into one list. It never throws for
	 * processing failures: any exception is logged and returned as an "Error: ..." string entry.
	 */
	public ArrayList generateDeliveryNotesFromDeliveryScansForGarmentBatch(CallbackObject progress, long employeeID, ArrayList routeControls, ArrayList<GarmentBatchCustDep> customerDepartments, long plantDepartmentID, BatchJobContent bjc, boolean showAllInOutscanSort, long processBU) throws ServerArchipelException {
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		ArrayList errors = null;
		ArrayList customers = null;
		ArrayList departments = null;
		ArrayList distributionPoints = null;

		//same as batch delivery note creation, we also need all distribution points and no packers note or scan reference!
		distributionPoints = new ArrayList();
		// The -1 link selects all distribution points, as batch delivery note creation does.
		distributionPoints.add(new DistributionPointLink(-1L));
		customers = new ArrayList();
		departments = new ArrayList();
		

		if (progress != null) {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "GarmentBatch", "DeliveryNotesFromDeliveryScansForGarmentBatch", getSession());
		}
		try {
			if (progress != null) {
				proxyPL.startProcess();
			}
			DeliveryNoteProcessing dnp = Main.getBean(DeliveryNoteProcessing.class);
			dnp.initialize(false, null);
			GarmentBatchCustDep batch = null;
			for(int i = 0; i < customerDepartments.size(); i++) {
				batch = customerDepartments.get(i);
				// The same customer and department lists are refilled on every pass, so each call
				// sees exactly one customer and one department.
				customers.clear();
				departments.clear();
				customers.add(new CustomerLink(batch.getCustomerID()));
				departments.add(new DepartmentLink(batch.getDepartmentID()));
				if (errors == null) {
					errors = new ArrayList();
				}
				// Arguments passed here: the batch's own delivery date, -1 for the internal BU and
				// plant department, and the batch ID in the garment-batch position. No packer note
				// or scan reference is given.
				errors.addAll(dnp.generateDeliveryNotesFromDeliveryScans(proxyPL, employeeID, routeControls, customers, departments, distributionPoints,
						batch.getDeliveryDate(), plantDepartmentID, bjc, showAllInOutscanSort, processBU, -1L, -1L, null, 1
						, true, 0, null, null, batch.getID(), null, 1, null));
			}
			// This guarantees a non-null result when customerDepartments is empty.
			if (errors == null) {
				errors = new ArrayList();
			}
			Iterator it = errors.iterator();
			int nrDN = 0;
			while(it.hasNext()) {
				Object obj = it.next();
				// Only PackingNote entries count as created delivery notes. Error strings in the
				// same list are skipped. For example, [note, note, "Error: x"] reports 2.
				if (obj instanceof PackingNote) {
					nrDN++;
				}
			}
			if (proxyPL != null) {
				// The blank message acts as a spacer line before the summary.
				proxyPL.setMessage("   ");
				proxyPL.setMessage(getResourceBundle().getString("msgTotalOf") + " " + nrDN + " " + getResourceBundle().getString("msgDeliverynotesCreated"));
			}
			return errors;
		} catch(Exception e) {
			if (proxyPL != null) {
				proxyPL.setMessage("Error: " + e.getMessage());
			}
			if (errors == null) {
				errors = new ArrayList();
			}
			errors.add("Error: " + e.getMessage());
			ExceptionHandlerServer.handle(e);
			return errors;
		}finally {
			// The listener is closed whenever it was opened, including after an error. This checks
			// progress rather than proxyPL, and the two are non-null together.
			if (progress != null) {
				proxyPL.endProcess(getSession());
			}
		}
	}
	
    //Gets the list of Stops for a customer on a date in a route having this DeliveryPoint
    @AbsTransactional(doCommit=true)
    public ArrayList<RouteStop> getStopListOfCustomerAndDeliveryPoint(long processingBusinessUnitId, long routeId, long customerId, long dateL, long deliverypointId) throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(dateL);
    	
    	//	processingBusinessUnitId is directly mapped to plant
    	long processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(processingBusinessUnitId);

    	return pdStop.getStopListOfCustomerAndDeliveryPoint(processingPlantID, routeId, customerId, date, deliverypointId);
    }
    
    /**
     * Builds one PackingNote per route control × customer × distinct distribution point. It
     * returns null, not an empty list, when nothing matches.
     */
    public ArrayList<PackingNote> getDeliveryNotesInProgressForCompletenessCheckScans(long deliveryDateL, ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints, long processingBusinessUnitId, long internalBusinessUnitId, PlantDepartment processingPlantDepartment, HashMap<Long,ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed) throws ServerArchipelException {
    	
    	ArrayList<PackingNote> data = null;
    	
    	Session dummySession = getSession();
    	if(processingBusinessUnitId > 0) {
    		// A positive processing business unit replaces the caller's session with one built for
    		// that unit. The variable is not read further in this method.
    		dummySession = deliveryService.createDummySessionForDeliveryNoteProcessing(processingBusinessUnitId);
    	}
    	
    	DeliveryNoteProcessing dnp = Main.getBean(DeliveryNoteProcessing.class);
    	dnp.initialize(false, "ComplenenessCheckScansAndCounts");
    	
    	Date deliveryDate = ABSUtil.fromLongToDate(deliveryDateL);
    	
    	CustomerLink cust = null;
    	Iterator itCust = null;
    	RouteControl rcOrig = null;
    	long routeControlID = 0;
    	Iterator itRC = routeControls.iterator();
        Customer customer = null;

        long distributionPointID = -1;
        DistributionPoint distribPoint;
        ArrayList<DistributionPoint> distributionPointsList = null;
        Iterator<DistributionPoint> itDip2;
        long delPointID = -1;

    	while(itRC.hasNext()) {
    		rcOrig = ((RouteControl)itRC.next());
    		
    		routeControlID = rcOrig.getID();
    		itCust = customers.iterator();
    		
    		//Loop the customers
    		while(itCust.hasNext()) {
    			cust = (CustomerLink)itCust.next();

    		//get all distribution points	
        	distributionPointsList = dnp.getDistinctDistributionPoints(cust.getID(), deliveryDate, routeControlID, customerDeliverypointsToBeProcessed, departments, distributionPoints, processingBusinessUnitId);
        	
        	//Loop the distributionpoints
        	if (distributionPointsList != null && distributionPointsList.size() > 0) {
        		//get packingnote
        		PackingNote pn = null;

        		customer = new Customer(cust.getID());
        		customer.setNumber(cust.getCustomerNumber());
        		customer.setName(cust.getName());
        		
        		itDip2 = distributionPointsList.iterator();
        		long packingNoteId = -1;
        		while (itDip2.hasNext()){
        			distribPoint = itDip2.next();
        			distributionPointID = distribPoint.getID();
            		
        			distributionPointID = distribPoint.getID();
            		// A distribution point without a delivery point is looked up with -1.
            		delPointID = distribPoint.getDeliveryPoint() != null ? distribPoint.getDeliveryPoint().getID() : -1;
            		
            		//Load packing note in progress
            		packingNoteId = pdPackingNote.getPackingNoteInProgress(distributionPointID, delPointID, processingBusinessUnitId, deliveryDate, processingPlantDepartment.getID(), internalBusinessUnitId, true);
            		
            		// When no note is in progress, a placeholder note with ID -1 is added instead.
            		// It carries the distribution point, and the point's department is linked to
            		// the customer, so the caller can still report which point has no note.
            		if (packingNoteId > 0) {
            			pn = pdPackingNote.loadInfoForErrorMessage(packingNoteId);
            		}else {
            			pn = new PackingNote(-1);
            			distribPoint.getDepartment().setCustomer(customer);;
            			pn.setDistributionPoint(distribPoint);
            		}
            		if (data == null) {
            			data = new ArrayList<PackingNote>();
            		}
            		data.add(pn);
            	}
        	}
    		}
    	}
    	
    	return data;
    }

    @AbsTransactional(doCommit=true)
    public ArrayList addScansToDeliveryNote(long packingNoteID, long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long plantDepartmentID, long internalBUID, long invoiceBU_ID) throws ServerArchipelException {
	    DeliveryNoteProcessing dnp = Main.getBean(DeliveryNoteProcessing.class);
        dnp.initialize(false, null);
	    return dnp.addScansToDeliveryNote(packingNoteID, businessUnitID, distributionPointID, deliveryPointID, routeControlID, plantDepartmentID, internalBUID, invoiceBU_ID);
	}
    
    /**
     * Single-BU variant called from the delivery form or a PDA. Deliveries type is fixed at 1, and
     * no dialog code or remarks are passed.
     */
    public ArrayList generatePackingNotes(CallbackObject pl, long businessUnitID, ArrayList distributionPoints, long ldeliveryDate, long lproductionDate, long lpackDeadlineDate, boolean isCalledFromDeliveryVarForm, boolean isCalledFromPDA, int ssRestrictGeneratePN, int generatePackingNotesForRouteInProgress, String minPackingDepartmentCode, String maxPackingDepartmentCode, boolean generatePrePackingNotes, boolean isSplitByReference) throws ServerArchipelException {
    	Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
    	Date productionDate = ABSUtil.fromLongToDate(lproductionDate);
    	Time packDeadlineDate = ABSUtil.fromLongToTime(lpackDeadlineDate);
    	PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
    	packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
    	return packingNoteGenerator.generatePackingNotes(pl, businessUnitID, distributionPoints, deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm, null, isCalledFromPDA, 1, null, ssRestrictGeneratePN, generatePackingNotesForRouteInProgress, null, null, minPackingDepartmentCode, maxPackingDepartmentCode, false, isSplitByReference);
    }
    
    @AbsTransactional(batchMode=true)
    public ArrayList generatePackingNotes(CallbackObject pl, long businessUnitID, ArrayList distributionPoints, long ldeliveryDate, long lproductionDate, long lpackDeadlineDate, boolean isCalledFromDeliveryVarForm, String dialogCode, int deliveriesType, String reference, String pnRemark, String dnRemark, boolean generatePrePackingNotes, boolean isSplitByReference) throws ServerArchipelException {

        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
    	Date productionDate = ABSUtil.fromLongToDate(lproductionDate);
    	Time packDeadlineDate = ABSUtil.fromLongToTime(lpackDeadlineDate);
    	PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
    	packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
    	return packingNoteGenerator.generatePackingNotes(pl, businessUnitID, distributionPoints, deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm, dialogCode, false, deliveriesType, reference, -1, pnRemark, dnRemark, false, isSplitByReference);
    }
    
    @AbsTransactional(doCommit=true)
    public void generatePackingNotes(CallbackObject pl, int selectionType, int sortingType, long plantID, long businessUnitID, long ldeliveryDate, boolean skipDepartments, boolean stdDelOnly, String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber, long minCustomerNumber, long maxCustomerNumber, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, String minPackingDepartmentCode, String maxPackingDepartmentCode, long lproductionDate, long lpackDeadlineDate, boolean includeHolidayUsageFactor, String dialogCode, int ssRestrictGeneratePN, boolean generatePrePackingNotes, boolean isSplitByReference) throws ServerArchipelException {
    	Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
    	Date productionDate = ABSUtil.fromLongToDate(lproductionDate);
    	Time packDeadlineDate = ABSUtil.fromLongToTime(lpackDeadlineDate);
    	PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
    	packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
    	packingNoteGenerator.generatePackingNotes(pl, selectionType, sortingType, plantID, businessUnitID, deliveryDate, skipDepartments, stdDelOnly, minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber, minCustomerNumber, maxCustomerNumber, minDepartmentCode, maxDepartmentCode, minDistributionPointNo,	maxDistributionPointNo, minPackingDepartmentCode, maxPackingDepartmentCode, productionDate, packDeadlineDate, includeHolidayUsageFactor, dialogCode, ssRestrictGeneratePN, false, isSplitByReference);
    }    
    
    
    @AbsTransactional(batchMode=true, doCommit=true)
    public void generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, long ldeliveryDate, ArrayList routeControls, String fromPackDepartment, String toPackDepartment, long lproductionDate, long lpackDeadlineDate, boolean skipDepartments, String dialogCode, int ssRestrictGeneratePN, boolean generatePrePackingNotes, boolean isSplitByReference) throws ServerArchipelException {
    	Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
    	Date productionDate = ABSUtil.fromLongToDate(lproductionDate);
    	Time packDeadlineDate = ABSUtil.fromLongToTime(lpackDeadlineDate);
    	PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
    	packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
    	packingNoteGenerator.generatePackingNotes(pl, plantID, businessUnitID, deliveryDate , routeControls, fromPackDepartment, toPackDepartment, productionDate, packDeadlineDate, skipDepartments, dialogCode, ssRestrictGeneratePN, false, isSplitByReference);
    }    

    @AbsTransactional(doCommit=true)
    public List<ConsignmentNote> generateConsignmentNoteForCustomer(CallbackObject pl, long ldeliveryDate, long customerID, long minDepartmentNr, long maxDepartmentNr, String minDelPoint,String maxDelPoint,String externalOrderNumber, boolean onDeliveryDateOnly, String pnReference) throws ServerArchipelException {
    	
    	Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
    	List<ConsignmentNote> consNotes = null;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
        	proxyPL.startProcess();
        	// The whole customer counts as one progress unit.
        	proxyPL.setNoOfUnitsBar(1);
	        Customer customer = new Customer(customerID);
	        pdCustomer.loadInfo(customer);
	        // The communication method is loaded only when the customer has one.
	        if (customer.getCommunicationMethod()!=null)
	            pdCommunicationMethod.loadInfo(customer.getCommunicationMethod());        
    	    consNotes = deliveryService.generateConsignmentNoteForCustomer(proxyPL, deliveryDate, customer , null,null,minDepartmentNr, maxDepartmentNr, minDelPoint,maxDelPoint,externalOrderNumber, onDeliveryDateOnly, pnReference);
			// This commits explicitly before the progress bar advances, so the generated notes are
			// stored even if a later step fails.
			Transaction.commit();
			proxyPL.incrementBar();
        }catch (Exception e) {
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e, "", "", false, true);
        }finally{
        	proxyPL.endProcess(getSession());	
        }
        return consNotes;
    }
 
    /**
     * Generates consignment notes stop by stop for a route and date. It returns null when the
     * route has no stops or on any exception.
     */
    public List<ConsignmentNote> generateConsignmentNoteForRoute(CallbackObject pl, long ldeliveryDate, long routeID, String externalOrderNumber) throws ServerArchipelException {
    	
    	Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
    	List<ConsignmentNote> notes = new ArrayList<ConsignmentNote>();
    	
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
        	Route route = new Route(routeID);
        	proxyPL.startProcess();
        	
        	//consignment note is generated per stop
        	ArrayList<RouteStop> routeStopList = deliveryService.fromStopListToRouteStopList(pdStop.getAllStopsForConsignmentNoteGeneration(routeID,deliveryDate));
            if (routeStopList==null || routeStopList.size() == 0){
            	proxyPL.setMessage(getResourceBundle().getString("No_Customer_Found_"));
    	        // The early return still passes through finally, so the listener is ended.
    	        return null;
            }
            proxyPL.setNoOfUnitsBar(routeStopList.size());
            
    	    for (RouteStop routeStop : routeStopList) {
				List<ConsignmentNote> notesGenCons = deliveryService.generateConsignmentNoteForCustomer(proxyPL, deliveryDate, routeStop.getCustomer(), route, routeStop, -1, -1, null, null, externalOrderNumber, false, null);

				if (notesGenCons != null)
					notes.addAll(notesGenCons);
				// Committing after every stop keeps the notes of stops already handled if a later
				// stop throws. The returned list, however, is then null.
				Transaction.commit();
				proxyPL.incrementBar();
    	    }
    	    	
		} catch (Exception e) {
			// A partial list is discarded, so callers see null on any failure.
			notes = null;
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e, "", "", false, true);
		}finally{
        	proxyPL.endProcess(getSession());	
        }
		
		return notes;
    }
    
    /**
     * Runs in its own new transaction and commits it. Results are appended to the caller's list,
     * so notes must be mutable and non-null whenever something is generated. The customer argument
     * is not used; the customer comes from routeStop.
     */
    @AbsTransactional(doCommit=true,propagation=AbsPropagation.REQUIRES_NEW)
    public void innerGenerateConsignmentNoteForCustomer(List<ConsignmentNote> notes ,ProxyCallbackProgressListener proxyPL , long ldeliveryDate , Customer customer, RouteStop routeStop , String externalOrderNumber) throws ServerArchipelException {
    	
		List<ConsignmentNote> notesGenCons = deliveryService.generateConsignmentNoteForCustomer(proxyPL, ABSUtil.fromLongToDate(ldeliveryDate), routeStop.getCustomer(), null, routeStop, -1, -1, null, null, externalOrderNumber, false, null);
	
    	if (notesGenCons!=null)		
    		notes.addAll(notesGenCons);
    }

    /*CONSIGNMENTNOTES*/ 
    /************************************************************************************************************
     * generateConsignmentNoteForRoutes 
     * populate the consignment note for all customers in the route
     ************************************************************************************************************/
    public List<ConsignmentNote> generateConsignmentNoteForRoutes(CallbackObject pl, long ldeliveryDate, int fromRoute, int toRoute, String externalOrderNumber) throws ServerArchipelException
        {
        // Dates come in as long values and are converted with ABSUtil before any query.
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        List<ConsignmentNote> notes = new ArrayList<ConsignmentNote>();

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
 
        try 
        {
            proxyPL.startProcess();
            ArrayList<RouteStop> routeStopList = deliveryService.fromStopListToRouteStopList(pdStop.getAllStopsForConsignmentNoteGeneration(fromRoute, toRoute, deliveryDate));

            if (routeStopList!=null && routeStopList.size()!=0) {
                proxyPL.setNoOfUnitsBar(routeStopList.size());
                for(RouteStop routeStop : routeStopList) { 
                    // Called through self(this), not directly, so that the proxy applies the
                    // transaction attributes of innerGenerateConsignmentNoteForCustomer. Every
                    // note generated is appended to the shared notes list.
                    self(this).innerGenerateConsignmentNoteForCustomer(notes, proxyPL, ldeliveryDate, routeStop.getCustomer(),routeStop , externalOrderNumber);
                    proxyPL.incrementBar();
                }
            }
            else {
                proxyPL.setMessage(getResourceBundle().getString("No_Customer_Found_"));
                // No stops in the route range returns null, not an empty list, so callers must
                // check for null. The finally block still ends the process.
                return null;
            }
        }
        catch (Exception e) 
        {
            // On any failure the caller gets null, not the notes built so far, even when some
            // customers were already processed.
            notes = null;
            proxyPL.setErrorMessage(e.getMessage()); 
            ExceptionHandlerServer.handle(e);
        } 
        finally
        {
            // Ends the progress process on every path, including the early return when no stops
            // are found.
            proxyPL.endProcess(getSession());
        }
        return notes;
    }
    
    
    /************************************************************************************************************
     * getConsignmentNotesForRouteAndDate  
     ************************************************************************************************************/
    public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(long ldeliveryDate, long routeID, String minBU, String maxBU) throws ServerArchipelException
    {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);

        return pdConsignmentNote.getConsignmentNotesForRouteAndDate(deliveryDate, routeID, minBU, maxBU);
    }

    /************************************************************************************************************
     * getConsignmentNotesForRouteAndDate 
     ************************************************************************************************************/
    public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(long ldeliveryDate, int fromRoute, int toRoute, String minBU, String maxBU) throws ServerArchipelException
    {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        return pdConsignmentNote.getConsignmentNotesForRouteAndDate(deliveryDate, fromRoute, toRoute, minBU, maxBU);
    }
    
    
    /************************************************************************************************************
     * getConsignmentNotesForCustomerAndDate  
     ************************************************************************************************************/
    public List<ConsignmentNote> getConsignmentNotesForCustomerAndDate(long ldeliveryDate, long customerID, String minBU, String maxBU, String cnReference) throws ServerArchipelException
    {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        
        return pdConsignmentNote.getConsignmentNotesForCustomerAndDate(deliveryDate, customerID, minBU, maxBU, cnReference);
    }
    

    
    /*WEIGHINGTICKETS*/ 
    /**********************************************************************************************
     * addWeighingTicket
     **********************************************************************************************/
    @AbsTransactional(doCommit=true)
    public long addWeighingTicket(WeighingTicket obj) throws ServerArchipelException
    {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        WeighingTicket wt = obj;
        
        boolean chargeSoilWeightOnDeliveryDate = AppServer.getBooleanSettingValue("CHARGESOILWGHTONDELDATE");
        
        // The delivery date is filled in only when the setting is on, the ticket is a soil ticket
        // and no date was given, so a date the caller supplied is never overwritten.
        if(chargeSoilWeightOnDeliveryDate && wt.isSoilTicket()&& wt.getDeliveryDate() == null) {
            // The search starts the day after weighing. For example, a ticket weighed on the 10th
            // asks for the customer's next delivery date from the 11th onwards.
            wt.setDeliveryDate(deliverySchemesProcedures.getNextDeliveryDate(ABSUtil.getDatePlusDays(wt.getWeighingDate(),1), wt.getCustomer().getID(), -1L, 1, true));
        } 
        // Creates the same object that wt points to, so the delivery date set above is the one
        // stored.
        return pdWeighingTicket.create(obj);
    }
    
    /**********************************************************************************************
     * getAllWeighingTicketsForSearchField 
     **********************************************************************************************/
    public ArrayList getAllWeighingTicketsForSearchField(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException
    {
        return pdWeighingTicket.getCollectionForSearchField(pl, sc, possibleStatuses, possibleOrigins);
    }

    
    /**********************************************************************************************
     * isTransferTicket
     **********************************************************************************************/
    public boolean isTransferTicket(long weighingTicketID) throws ServerArchipelException
    {
        return pdWeighingTicket.isTransferTicket(weighingTicketID);
    }    
    
    
    /**********************************************************************************************
     * getAllWeighingTicketsForTSSearchField
     **********************************************************************************************/
    public ArrayList getAllWeighingTicketsForTSSearchField(SelectionCriteria sc, ArrayList possibleStatuses) throws ServerArchipelException
    {
        return pdWeighingTicket.getCollectionForTSSearchField(sc, possibleStatuses);
    }
    

    
     /**********************************************************************************************
     * cleanUpWeighingTickets
     **********************************************************************************************/
    public void cleanUpWeighingTickets(CallbackObject progress, boolean soil, boolean clean, boolean processed, boolean inProgress, boolean cancelled, long ldate) throws ServerArchipelException
    {
        Date date = ABSUtil.fromLongToDate(ldate);
        
         ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        List<WeighingTicket> weighingTickets = null;
        int deleted = 0;
        
        try {
            proxyPL.startProcess();
       
            proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + getResourceBundle().getString(" proxyPL_Message1")+ " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Clean_Up2"));
            proxyPL.setMessage(" ");

            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message38") + " " +((soil)? getResourceBundle().getString(" proxyPL_Message39"):"") + " " +((clean)? getResourceBundle().getString(" proxyPL_Message40"):"") + ((processed)?getResourceBundle().getString(" proxyPL_Message32"):"") + " " + ((inProgress)? getResourceBundle().getString(" proxyPL_Message33"):"") + " " + ((cancelled)? getResourceBundle().getString(" proxyPL_Message34"):""));
            
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message41") + " " + date);
            proxyPL.setMessage(" ");

            SelectionCriteria sc = new SelectionCriteria();
            
            // The condition is added only when exactly one of soil and clean is chosen. With both
            // or neither there is no soil filter. This sc is never passed on: the query below
            // takes the flags directly.
            if (soil && !clean)
                  sc.addCondition("soilTicket", 1, "Y", 9); // SOIL
            if (!soil && clean)
                  sc.addCondition("soilTicket", 1, "N", 9); // CLEAN
            
            try {
                weighingTickets = pdWeighingTicket.getCollectionForCleanUp(soil, clean, processed, inProgress, cancelled, date);
            }
            catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137")); 
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
            }
            
            // A null or empty result ends the process with a message and returns early. The
            // finally block then calls endProcess again.
            if (!(weighingTickets != null && weighingTickets.size()!=0)) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message138"));
                proxyPL.endProcess(getSession());
                return;
            }
            
            proxyPL.setMessage("--------------------------------------------------"); 
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message139"));
            proxyPL.setMessage("--------------------------------------------------");
            
            for (WeighingTicket wt: weighingTickets)
            {
                // Goes through self(this) so the REQUIRES_NEW attribute on removeWeighingTicket
                // applies, and each ticket is deleted and committed in its own transaction. A
                // cancel or failure part-way therefore leaves the tickets already listed as
                // deleted, and the deleted count reports how many that was.
                self(this).removeWeighingTicket(wt);
                deleted++;
                proxyPL.setMessage("  " + ABSUtil.LeftPad(String.valueOf(wt.getTicketNumber()), 10)+"     "+wt.getWeighingDate());
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(String.valueOf(deleted) + " " + getResourceBundle().getString(" proxyPL_Message42"));
        }
        catch (ProcessCancelledException pce) {
            proxyPL.setCancelledMessage(String.valueOf(deleted) + " " + getResourceBundle().getString("proxyPL_CancelledMessage2") );
            return;
        }
        
        catch (Exception e) {
            
            ExceptionHandlerServer.handle(e);
            return;
        }
        finally
        {
            proxyPL.endProcess(getSession());
        }
    }

    /**********************************************************************************************
     * removeWeighingTicket
     **********************************************************************************************/
    @AbsTransactional(propagation=AbsPropagation.REQUIRES_NEW, doCommit=true)
    public void removeWeighingTicket(WeighingTicket wt) throws ServerArchipelException
    {
        pdWeighingTicket.remove(wt.getID());
    }


    /**********************************************************************************************
     * cancelWeighingTickets
     **********************************************************************************************/
    @AbsTransactional(doCommit=true)
    public void cancelWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr, long minTicketNr, long maxTicketNr, boolean onlyZeroWeights) throws ServerArchipelException
    {
        Date minDate = ABSUtil.fromLongToDate(lminDate);
        Date maxDate = ABSUtil.fromLongToDate(lmaxDate);

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        int cancelled = 0;
        
        try {
            proxyPL.startProcess();

            proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + getResourceBundle().getString(" proxyPL_Message1") + " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Cancel"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message43") + " " + String.valueOf(minDate) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxDate));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message44") + " " + String.valueOf(minCustomerNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxCustomerNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message45") + " " + String.valueOf(minTicketNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxTicketNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message46") +  " " + ((soil)? getResourceBundle().getString(" proxyPL_Message39") : getResourceBundle().getString(" proxyPL_Message40")) + ((onlyZeroWeights)?getResourceBundle().getString(" proxyPL_Message47"):""));
            proxyPL.setMessage(" ");

            SelectionCriteria sc = new SelectionCriteria();
            // The soil flag picks exactly one kind of ticket here, either "Y" or "N", unlike
            // cleanUpWeighingTickets, which can select both kinds.
            sc.addCondition("soilTicket", 1, ((soil)? "Y" : "N"), 9); // SOIL
            // Conditions 4 and 5 are paired on each field to bound it from below and above by the
            // given min and max.
            sc.addCondition("weighingDate", 4, minDate, 9);
            sc.addCondition("weighingDate", 5, maxDate, 9);
            sc.addCondition("ticketNumber", 4, minTicketNr, 9);    
            sc.addCondition("ticketNumber", 5, maxTicketNr, 9);
            sc.addCondition("customernumber", 4, minCustomerNr, 9);  
            sc.addCondition("customernumber", 5, maxCustomerNr, 9);
            
            List<WeighingTicket> weighingTickets = null;
           
            long statusId = 0;
            try {
                // This looks up the status id for code "40" of status type "WN"; the inline
                // comment marks it as cancelled. If the lookup fails, the exception is handed on
                // and no return follows, so statusId may still be 0 when the tickets are stored.
                statusId = HelperService.getIDByCode("STATUS", "STATUS_ID", "STATUSTYPE", "WN", "CODE", "40" /* cancelled */);
            }
            catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message140"));
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
            }
            
            try {
                weighingTickets = pdWeighingTicket.getCollectionForCancel(sc, onlyZeroWeights);
            }
            catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137")); 
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
                return;
            }
            
            if (!(weighingTickets != null && weighingTickets.size()!=0)) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message138"));
                proxyPL.endProcess(getSession());
                return;
            }
            
            proxyPL.setMessage("--------------------------------------------------"); 
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message139"));
            proxyPL.setMessage("--------------------------------------------------");
            
            // Every ticket is stored in this one committing transaction. Unlike the clean-up, an
            // exception or a cancel part-way does not commit the tickets one by one.
            for (WeighingTicket wt: weighingTickets)
            {
                wt.setStatus(new Status(statusId));
                wt.setCancelSystemUserID(getSession().getSysUserProfile().getID());
                // All tickets share the same user but get a fresh timestamp each, so times within
                // one run can differ slightly.
                wt.setCancelTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
                pdWeighingTicket.store(wt);
                cancelled++;
                proxyPL.setMessage("  " + ABSUtil.LeftPad(String.valueOf(wt.getTicketNumber()), 10) + "     " + wt.getWeighingDate());
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(String.valueOf(cancelled) + " " +  getResourceBundle().getString(" proxyPL_Message48"));
        }
        catch (ProcessCancelledException pce) {
            proxyPL.setMessage(String.valueOf(cancelled) + " " + getResourceBundle().getString("proxyPL_Message141"));
            return;
        }
        
        catch (Exception e) {
            
            ExceptionHandlerServer.handle(e);
            return;
        }
        finally
        {
            proxyPL.endProcess(getSession());
        }
    }

    /**********************************************************************************************
     * reprintWeighingTickets
     **********************************************************************************************/
    public ArrayList reprintWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr, long minTicketNr, long maxTicketNr) throws ServerArchipelException
    {
        Date minDate = ABSUtil.fromLongToDate(lminDate);
        Date maxDate = ABSUtil.fromLongToDate(lmaxDate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        
        // The process is started but never ended here, unlike the other batch methods.
        ArrayList weighingTickets = null;
        
        try {
            proxyPL.startProcess();

            proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + getResourceBundle().getString(" proxyPL_Message1") + " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_reprint"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message43") + " " + String.valueOf(minDate) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxDate));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message44") + " " + String.valueOf(minCustomerNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxCustomerNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message45") + " " + String.valueOf(minTicketNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxTicketNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message49") + " " + ((soil)? getResourceBundle().getString(" proxyPL_Message39") : getResourceBundle().getString(" proxyPL_Message40")));
            proxyPL.setMessage(" ");

            SelectionCriteria sc = new SelectionCriteria();
            if (soil)
                  sc.addCondition("soilTicket", 1, "Y", 9); // SOIL
            else sc.addCondition("soilTicket", 1, "N", 9); // CLEAN
            
            sc.addCondition("weighingDate", 4, minDate, 9);
            sc.addCondition("weighingDate", 5, maxDate, 9);
            sc.addCondition("ticketNumber", 4, minTicketNr, 9);    
            sc.addCondition("ticketNumber", 5, maxTicketNr, 9);
            sc.addCondition("customernumber", 4, minCustomerNr, 9);    
            sc.addCondition("customernumber", 5, maxCustomerNr, 9);
            
            try {
               weighingTickets = pdWeighingTicket.getCollectionForReprint(sc); 
            }
            catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
                ExceptionHandlerServer.handle(e);
                return null;
            }
            
            return weighingTickets;
        }
        catch (ProcessCancelledException pce) {
            
        }
        
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        
        return null;
    }
    
    /**********************************************************************************************
     * processWeighingTicket
     **********************************************************************************************/
    @AbsTransactional(doCommit=true)
    public void processWeighingTicket(WeighingTicket wt) throws ServerArchipelException
    {
        deliveryService.processWeighingTicketWithinTrans(wt);
    }

    
    /**********************************************************************************************
     * processMultipleWeighingTickets
     **********************************************************************************************/
    @AbsTransactional(doCommit=true)
    public void processMultipleWeighingTickets(long[] weighingTicketIds) throws ServerArchipelException
    {
        // A null or empty array does nothing.
        if (!(weighingTicketIds != null && weighingTicketIds.length != 0)) return;
        WeighingTicket wt = null;
        for (int i=0; i < weighingTicketIds.length; i++) {
            // Only the id is set on each ticket. processWeighingTicketWithinTrans receives a
            // ticket with no other fields loaded. All tickets are handled in one committing
            // transaction.
            wt = new WeighingTicket(weighingTicketIds[i]);
            deliveryService.processWeighingTicketWithinTrans(wt);
        }
    }

    /* WEIGHINGTICKETLINES*/ 
    /**********************************************************************************************
     * getAllWeighingTicketLines
     **********************************************************************************************/
    public ArrayList getAllWeighingTicketLines(long weighingTicketID) throws ServerArchipelException
    {
        return pdWeighingTicketLine.loadAll(weighingTicketID);
    }


    /**********************************************************************************************
     * addWeighingTicketLineRetObj
     **********************************************************************************************/
    @AbsTransactional(propagation=AbsPropagation.SUPPORTS)
    public WeighingTicketLine addWeighingTicketLineRetObj(WeighingTicketLine wtl, String exportPath) throws ServerArchipelException
    {
        // Goes through self(this) so createWeighingTicketLine's doCommit attribute applies, and
        // the line exists before loadInfo reads it back.
        self(this).createWeighingTicketLine(wtl);
        self(this).loadWeighingTicketLine(wtl, exportPath);
        return wtl;
    }

    @AbsTransactional(doCommit=true)
    public void createWeighingTicketLine(WeighingTicketLine wtl) throws ServerArchipelException
    {
        deliveryService.createWeighingTicketLine(wtl);
    }

    /**********************************************************************************************
     * loadWeighingTicketLine 
     **********************************************************************************************/
    public void loadWeighingTicketLine(WeighingTicketLine obj, String exportPath) throws ServerArchipelException
    {
                
        // Reloads the line's fields from storage. The export below relies on getID being set.
        pdWeighingTicketLine.loadInfo(obj);

        // Export happens only for a non-empty path. "+" marks an added line, "*" an updated one
        // and "-" a deleted one.
        if(exportPath != null && !exportPath.equals("")) {
            ExportWeighingLinesToCSV exportWeighingLinesToCSV = Main.getBean(ExportWeighingLinesToCSV.class );  
            exportWeighingLinesToCSV.addLine(exportPath, "+", obj.getID());
        }
    }
    

    /**********************************************************************************************
     * updateWeighingTicketLineRetTimestamp
     **********************************************************************************************/
    @AbsTransactional(doCommit=true)
    public Timestamp updateWeighingTicketLineRetTimestamp(WeighingTicketLine obj, String exportPath) throws ServerArchipelException
    {
        // Stores the line, then reloads it, so the returned timestamp is the stored one and not
        // the caller's.
        pdWeighingTicketLine.store(obj);
        pdWeighingTicketLine.loadInfo(obj);
       
        if(exportPath != null && !exportPath.equals("")) {
            ExportWeighingLinesToCSV exportWeighingLinesToCSV = Main.getBean(ExportWeighingLinesToCSV.class );  
            exportWeighingLinesToCSV.addLine(exportPath, "*", obj.getID());
        }
        return obj.getTimestamp();
    }


    /**********************************************************************************************
     * deleteWeighingTicketLine
     **********************************************************************************************/
    @AbsTransactional(doCommit=true)
    public void deleteWeighingTicketLine(long id, String exportPath) throws ServerArchipelException
    {
        // The export entry is written before the delete, while the id is still known. The delete
        // is a direct call, not a proxied one, so it runs inside this method's transaction.
        if(exportPath != null && !exportPath.equals("")) {
            ExportWeighingLinesToCSV exportWeighingLinesToCSV = Main.getBean(ExportWeighingLinesToCSV.class );  
            exportWeighingLinesToCSV.addLine(exportPath, "-", id);
        }
        
        deleteWeighingTicketLine(id);
    }

    
    /**********************************************************************************************
     * deleteWeighingTicketLine
     **********************************************************************************************/
    @AbsTransactional(doCommit=true)
    public void deleteWeighingTicketLine(long id) throws ServerArchipelException
    {
        pdWeighingTicketLine.remove(id);
    }



    /* DELIVERYVARIATIONS */ 
    /**********************************************************************************************
     * getFutureAdjustments
     **********************************************************************************************/
    public ArrayList getFutureAdjustments(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int populateShowOption) throws ServerArchipelException
    {
        return pdDeliveryVariations.getFutureAdjustments(distributionPointID, productID, sizeDefinitionID, finishingMethodID, populateShowOption);
    }
    
    
    
    /**********************************************************************************************
     * UNRELATEDLOANS
     **********************************************************************************************/
    public ArrayList getAllUnrelatedLoans(long customerID, boolean outstandingOnly, long lfromDate, String reference) throws ServerArchipelException
    {
        // Converts the epoch-millisecond argument to a SQL date before the query, the same way as
        // every other long date parameter in this class.
        Date fromDate = ABSUtil.fromLongToDate(lfromDate);
        return pdUnrelatedLoan.getCollection(customerID, outstandingOnly, fromDate, reference);
    }
    
    
    /**********************************************************************************************
     * saveAllUnrelatedLoans
     **********************************************************************************************/
    @AbsTransactional(doCommit=true)
    public void saveAllUnrelatedLoans(ArrayList unrelatedLoans) throws ServerArchipelException
    {
        // A null or empty list is a no-op. Each element must be an UnrelatedLoan, or the cast
        // throws.
        if(unrelatedLoans == null || unrelatedLoans.size() == 0) 
           return; 
        UnrelatedLoan ul = null;
        // All loans are stored in one committing transaction, so one failure affects the whole
        // batch.
        for (Iterator it = unrelatedLoans.iterator(); it.hasNext();) {
            ul = ((UnrelatedLoan)it.next());
            pdUnrelatedLoan.storeInfo(ul);
        }
    }

	public ArrayList getAllRoutesFromRouteControls(final SelectionCriteria sc) throws ServerArchipelException{
		return pdRoute.getAllRoutesFromRouteControls(sc);
	}

	public ArrayList getAllRoutesForSchemes(final SelectionCriteria sc, final ArrayList<DeliveryScheme> dSchemes) throws ServerArchipelException{
		return pdRoute.getAllRoutesForSchemes(sc,dSchemes);
	}
	
	public ArrayList getAllRoutesForCustomerForDay(long customerID,long dayID,long plantID,long deliveryPointID,final boolean isOrderByDayNo,final long pnDrivingDate) throws ServerArchipelException{
		Date drivingDate = ABSUtil.fromLongToDate(pnDrivingDate);
		return pdRoute.getAllRoutesForCustomerForDay(customerID, dayID,plantID,deliveryPointID,isOrderByDayNo,drivingDate);
	}
	
	/**
	 * A null scheme gives an empty list, without a lookup.
	 */
	public ArrayList getAllRoutesForDayAndScheme(final long dayID, final DeliveryScheme dScheme) throws ServerArchipelException{
        if(dScheme == null){
            return new ArrayList();
        }else{
            return pdDeliveryScheme.getDeliverySchemesAndRoutesForCustomerScreen(dayID,dScheme);
        }
	}
	public ArrayList getAllRoutesForDay(long dayID,String activeRoute) throws ServerArchipelException{
		return pdRoute.getAllRoutesForDay(dayID,activeRoute);
	}
	
	public ArrayList getAllRoutesForDay(long dayID,long plantID,String activeRoute,long onlyDrivenRoutesAtDateL)throws ServerArchipelException{
		Date onlyDrivenRoutesAtDate = ABSUtil.fromLongToDate(onlyDrivenRoutesAtDateL); 
		return pdRoute.getAllRoutesForDay(dayID,plantID,activeRoute,onlyDrivenRoutesAtDate);
	}
	
    public ArrayList getAllRoutesForDay(long dayID,long plantID,String activeRoute, boolean isPackingDay)throws ServerArchipelException{
        return pdRoute.getAllRoutesForDay(dayID,plantID,activeRoute,isPackingDay);
    }
	
	public ArrayList getAllRoutesForDayAndSystemUser(long dayID,long sysUserID,String activeRoute) throws ServerArchipelException{
		return pdRoute.getAllRoutesForDayAndSystemUser(dayID,sysUserID,activeRoute);
	}
	
	public ArrayList getAllActiveRoutesForTSPWB(final long dayID,final long customerID,final long date) throws ServerArchipelException{
		return deliveryService.getAllActiveRoutesForTSPWB( dayID,customerID,date);
	}
	
	
	public ArrayList getAllActiveRoutesForTS(final long plantID,final long dayID,final long customerID,final long date) throws ServerArchipelException{
		return deliveryService.getAllActiveRoutesForTS( plantID, dayID,customerID,date);
	}

	
	public ArrayList getAllRoutesForDayDistrictRouteManager(long dayID,long plantID,String activeRoute,long onlyDrivenRoutesAtDate,
			                                                 final String minDistrictCode,final String maxDistrictCode, final long minRouteMgrNo,final long maxRouteMgrNo) throws ServerArchipelException{
		return pdRoute.getAllRoutesForDayDistrictRouteManager(dayID,plantID,activeRoute,ABSUtil.fromLongToDate(onlyDrivenRoutesAtDate),
				                                                minDistrictCode, maxDistrictCode,  minRouteMgrNo, maxRouteMgrNo);
	}
	
	public ArrayList getAllRoutesValidForDay(long dayID, long plantID, String activeRoute, long ldrivingDay) throws ServerArchipelException{
		final Date drivingDay = ABSUtil.fromLongToDate(ldrivingDay);
		return pdRoute.getAllRoutesValidForDay(dayID, plantID, activeRoute, drivingDay);
	}
	
	/**
	 * When distinctRouteNumbers is set, each route number is listed once.
	 */
	public ArrayList getAllRoutesForCombo(long plantID,String activeRoute,boolean distinctRouteNumbers) throws ServerArchipelException{
		if(!distinctRouteNumbers){
			return pdRoute.getAllRoutesForCombo(plantID, activeRoute);
		}
		return pdRoute.getAllUniqueRoutesForCombo(plantID, activeRoute);
	}
	
	public RouteStop getRouteStopForCustomerForDate(long customerID,long ldate,long deliveryPointID)throws ServerArchipelException{
		final Date date = ABSUtil.fromLongToDate(ldate);
		// -1 is passed as the last argument of the route stop lookup.
		return deliveryService.getRouteStopForCustomerForDate(customerID,date,deliveryPointID, -1L);
	}
	
	public RouteStop getRouteStopForCustomerForRoute_WithSetOutgoingRoute(final long uiID,final long customerID,final long routeID) throws ServerArchipelException{
		// Failing to set the outgoing route is only logged; the route stop is returned anyway.
		try{
			final ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
			scanProcedures.initialize(null);
			scanProcedures.setOutgoingRouteAsPlannedOutRoute(uiID);
		}catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e,"");
		}	
		return pdRouteStop.getRouteStopForCustomerForRoute(customerID, routeID);
	}
	
	public RouteStop getRouteStopForCustomerForRoute(long customerID,long routeID, final long activeStop)throws ServerArchipelException{
		final Date activeStopDate = ABSUtil.fromLongToDate(activeStop);
		return pdRouteStop.getRouteStopForCustomerForRoute(customerID, routeID,activeStopDate);
	}
	/**
	 * Refuses to delete while the stop has an active stop for a future date; with ROUTEOBLIGATED
	 * the stop's delivery schemes are also removed from the customer.
	 */
	@AbsTransactional(doCommit = true)
	public void deleteRouteStop(long id)throws ServerArchipelException{
        
		if(pdStop.existsActiveStop(id)){
            throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_routes_in") +
                                                                getResourceBundle().getString("msgfor_a_future_date"));
        }
        
		boolean routeObligated = AppServer.getBooleanSettingValue("ROUTEOBLIGATED");  
		RouteStop rs = new RouteStop(id);
		pdRouteStop.loadInfo(rs);
		pdRoute.loadInfo(rs.getRoute());
		// Counted before the stop is removed, so at least one stop here means the customer keeps
		// another stop on this driving day besides the one being deleted.
		boolean otherStops = pdRouteStop.getNoOfRouteStopsForCustomerAndDay(rs.getCustomer().getID(),rs.getRoute().getDrivingDay().getID())>=1;
		// Starts with "-1" so the list of scheme IDs passed on at the end is never empty; each
		// scheme found is appended after a comma, for example "-1,12,37".
		StringBuilder result = new StringBuilder("-1");
        if(routeObligated){
            // Only when this is the customer's last stop on the day: if the customer has delivery
            // days of kind 2, another stop with garment delivery days must exist, otherwise the
            // delete is refused.
            if(otherStops == false){
                if (pdCustomer.getAllDeliveryDays(rs.getCustomer().getID(),2).size()>0){
                    if (!pdRouteStop.existsOtherStopsWithGarmentDeliveryDays(rs.getCustomer().getID(),id)){
                        throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_no_other")); 
                    } 
                }
            }
            // Read before the stop is removed, because the schemes are looked up by this route
            // stop's ID.
            final ArrayList deliverySchemesPerStop = pdDeliverySchemesPerStop.geAllDeliverySchemePerRouteStop(rs.getID());
            if(deliverySchemesPerStop != null)
            {
                Iterator it = deliverySchemesPerStop.iterator();
                while(it.hasNext())
                {
                    DeliverySchemesPerStop dsps = (DeliverySchemesPerStop)it.next();
                    ABSUtil.concatenateStringsToStringBuilder(result, new String[]{",",dsps.getDeliveryscheme().getID()+""});
                    // Schemes are removed from the customer only when no other stop on the day
                    // still serves them; the ID is added to the list either way.
                    if(!otherStops)
                    {
                        deliveryService.deleteDeliveryScheme(rs.getCustomer().getID(),dsps.getDeliveryscheme().getID(),dsps.getDay().getID(), 
                                                             rs.getDeliveryPoint() == null ? -1L : rs.getDeliveryPoint().getID(),false );
                    }
                }
            }
           
        }
     
        final String delSchemes = result.toString();
            
            // A stop that is already gone is not an error here; the cleanup below still runs.
            try{
                pdRouteStop.remove(id);
            }catch(NoDataFoundException e){
            }
            // Runs after the remove so that the customer's schemes for the day that no longer have
            // a route stop can be found; the collected list is passed along with them.
            if(routeObligated){
                pdCustomerDeliveryScheme.deleteCustomerDeliverySchemesWithoutRouteStop(rs.getCustomer().getID(),rs.getRoute().getDrivingDay().getID() ,delSchemes);
            }
            // Always runs, with or without ROUTEOBLIGATED, so the customer's delivery days follow
            // the stops that remain.
            pdCustomerDeliveryScheme.cleanCustomerAndDepartmentDeliveryDays(rs.getCustomer().getID());
	}
	public ArrayList getAllRouteStops(long routeID)throws ServerArchipelException{
		return pdRouteStop.loadAll(routeID);
	}
	public ArrayList getAllRouteStops(long routeID, final boolean onlyActive)throws ServerArchipelException{
		return pdRouteStop.loadAll(routeID,onlyActive);
	}
	
	public ArrayList getFutureRouteStops(RouteStop routeStop)throws ServerArchipelException{
		return pdRouteStop.getFutureStops(routeStop);
	}
	@AbsTransactional(doCommit = true)
	public void updateAllRouteStops(long routeID,ArrayList routeStops)throws ServerArchipelException{
		pdRouteStop.storeAll(routeID, routeStops);
	}
	public boolean isAllowedStopNumber(RouteStop routeStop,long ldateActive,long ldateInactive,boolean checkCustomer)throws ServerArchipelException{
		final Date dateActive = ABSUtil.fromLongToDate(ldateActive);
		final Date dateInactive = ABSUtil.fromLongToDate(ldateInactive);
		return pdRouteStop.isAllowedStopNumber(routeStop, dateActive, dateInactive, checkCustomer);
	}
	/**
	 * has RouteStops for customer and Route
	 * @param customerID
	 * @param routeID
	 * @throws ServerArchipelException
	 */
	public boolean hasRouteStopsForCustomerAndRoute(long customerID,long routeID)throws ServerArchipelException{
		return pdRouteStop.hasRouteStopsForCustomerAndRoute(customerID,routeID);
	}
	public ArrayList getAllSortBatchDefinitionsContents(long batchID)throws ServerArchipelException{
		return pdRouteStop.getAllSortBatchDefinitionsContents(batchID);
	}
	public ArrayList getContentsPerSortBatch(long batchID)throws ServerArchipelException{
		return pdRouteStop.getContentsPerSortBatch(batchID);
	}
	
	public ArrayList getAllSoilCountRoutesFromRouteControls(long ldate,long plantID,String routeActive) throws ServerArchipelException{
		Date date = ABSUtil.fromLongToDate(ldate);
		return pdRoute.getAllSoilCountRoutesFromRouteControls(date, plantID, routeActive);
	}
	
	
	/**
	 * Fills in the defaults of a correction packing note, works out its route control, stores the
	 * note and then updates that route control's packing status. Returns the new note's ID.
	 */
	@AbsTransactional(doCommit = true)
	public long addCorrectionPackingNote(PackingNote obj, boolean hasInternalCalcAndOverallUniqueID)throws ServerArchipelException{
		final PackingNote pn = obj;
		pn.setStatus(deliveryService.getStatus("PN","20"));
		
		// The workstation's department is used first; otherwise the first department of the
		// current plant, loaded from storage when the plant holds none. An empty list from storage
		// makes get(0) throw.
		if(getSession().getWorkstation().getPlantDepartment()!= null) {
			  pn.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
		}else{
			  ArrayList<PlantDepartment> deps = getSession().getCurrentBusinessUnit().getPlant().getAllPlantDepartments();
			  if(deps==null || deps.isEmpty()){
				  long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
				  deps =  pdPlantDepartment.loadAll(plantID);
			  }
			  pn.setPlantDepartment(deps.get(0));
		}
		
		if (pn.getProcessBU() == null){
			pn.setProcessBU(getSession().getCurrentBusinessUnit());    
		}
		// When the process business unit has no plant, the plant ID is looked up from the business
		// unit's ID.
		if (pn.getProcessBU().getPlant() == null){
			long id = HelperService.getIDByCode("BUSINESSUNIT","BUSINESSUNIT_ID","PLANT_ID",pn.getProcessBU().getID());
			pn.getProcessBU().setPlant(new Plant(id));
		}
		if (hasInternalCalcAndOverallUniqueID){
			if (pn.getInternalProcessingBU() == null){
				pn.setInternalProcessingBU(getSession().getCurrentBusinessUnit());
			}
		}
		// The invoice business unit is derived from the first line's product only when no
		// corrected note number is set or no invoice unit is given; without lines, the current
		// business unit is used.
		if (pn.getCorrectedNoteNumber() <= 0 || pn.getInvoiceBU() == null){
			if (pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() > 0){
				PackingNoteLine pnl = pn.getAllPackingNoteLines().get(0);
		        Product product = pnl.getProduct();
				pn.setInvoiceBU(pdProduct.getInvoiceBusinessUnit(pn.getCustomer().getID(),product.getID(),hasInternalCalcAndOverallUniqueID));
				  Iterator it = pn.getAllPackingNoteLines().iterator();
				  while (it.hasNext()){
					   pnl = (PackingNoteLine)it.next();
					   // A failure to load pack contents for one line is handled and does not stop
					   // the other lines or the note.
					   try{
					   		final ArrayList contents = pdPackContent.getAggregateContent(pnl.getProduct().getID(),pn.getDeliveryDate());
					   		if(contents != null){
					   			pnl.getProduct().setAllPackContents(contents);
					   			pnl.getProduct().setPack(true);
					   		}
					   }catch(Exception ex){
					   		ExceptionHandlerServer.handle(ex,"","",false,true);
					   }
				   }
			}else{
				  pn.setInvoiceBU(getSession().getCurrentBusinessUnit());
			}
		}
		
		// Every correction note gets these fixed values: sequence 1, occupancy 100, no clean
		// return, origin 3, and the delivery date as original, end-of-use and production date.
		pn.setTransportArticle(new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE", getSession().getLocale())));
        pn.setDeliveryPoint(pn.getDistributionPoint().getDeliveryPoint());
        pn.setSequenceNumber((byte)1);
        pn.setOccupancy((short)100);
        pn.setCleanReturn(false);
        pn.setOrigin(3);
        pn.setOriginalDate(pn.getDeliveryDate());
        pn.setEndDateForUse(pn.getDeliveryDate());
        pn.setProductionDate(pn.getDeliveryDate());
        // The route is calculated before create so the note is stored with it, and the route
        // control returned is updated only after the note exists.
        final RouteControl rc = deliveryService.calculateRouteOnPackingNote(pn);
        long id = pdPackingNote.create(obj);
       	pdRouteControl.updateRouteControlPackingStatus(rc);
		return id;
	}
	
	/**
	 * Cancels the note by giving it packing note status 40.
	 */
	@AbsTransactional(doCommit = true)
	public void cancelCorrectionTicket(PackingNote pn)throws ServerArchipelException{
		Status status = deliveryService.getStatus("PN","40");
		final DeliveryNoteProcessing dnp = Main.getBean(DeliveryNoteProcessing.class); 
		dnp.initialize(false,null);
		dnp.cancelPackingNote(null, pn, status.getID(), false);
	}

	 /**
     * Gets the delivery scheme with max frequency for the route stop on the given day.
     * 
     */
	public PersistentObject getMaxFreqDeliverySchemePerStopForDay(final long customerID, final int dayID,final long routestop_id)throws ServerArchipelException{
    	return pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(customerID, dayID, routestop_id);
    }
	
    /**
     * Gets all packing notes for the given routes.
     * 
     */
	public ArrayList getPackingNotesForRouteControls(ArrayList routes,String minPlantDep,String maxPlantDep,boolean fromGeneration)throws ServerArchipelException{
		return pdPackingNote.getPackingNotesForRouteControls(routes,minPlantDep,maxPlantDep,fromGeneration);
	}
	
    /**
     * Gets Stop minim info for straight even return.
     * 
     */
	public Stop getStopMinInfoForSR(long stopID)throws ServerArchipelException{
		return pdStraightEvenReturn.getStopMinInfo(stopID);
	}
	/**
	 * Gets all deliveries and pick-ups
	 * @param routeControls
	 * @param onlySoilCounted
     * @param stop_id selection criteria
     * @param distributionPoint_id selection criteria
     * @throws ServerArchipelException
	 */
	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls,boolean onlySoilCounted, long stop_id, long distributionPoint_id)throws ServerArchipelException{
		return deliveryService.getAllDeliveriesAndPickUps(routeControls,onlySoilCounted, stop_id, distributionPoint_id);
	}
	
	
	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls,boolean onlySoilCounted, long stop_id, long distributionPoint_id, boolean checkOnPLPCEndDate)throws ServerArchipelException{
		return deliveryService.getAllDeliveriesAndPickUps(routeControls,onlySoilCounted, stop_id, distributionPoint_id,checkOnPLPCEndDate);
	}
	
	/**
	 * Updates all deliveries and pick-ups
	 * @param routeControls
	 * @param allDeliveriesAndPickUps
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void updateAllDeliveriesAndPickUps(RouteControlsArray routeControls,ArrayList allDeliveriesAndPickUps)throws ServerArchipelException{
		StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
		straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(routeControls,allDeliveriesAndPickUps);
	}
	
	/**
	 * Process all deliveries and pick-ups
	 * @param routeControls
	 * @param allDeliveriesAndPickUps
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void processDeliveriesAndPickUps(RouteControlsArray routeControls,ArrayList allDeliveriesAndPickUps)throws ServerArchipelException{
		try {
			deliveryService.processDeliveriesAndPickUps(routeControls,allDeliveriesAndPickUps);
		} catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(),getResourceBundle().getString("Packingnote_is_locked"));
			
		}
	}
	
	/**
	 * Updates all records needed for straight and even returns
	 * for all routes generated
	 * @param routeControls
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void updateStraightEvenReturnRecordsForAllRoutes(ArrayList routeControls)throws ServerArchipelException{
		StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
		straightEvenReturnProcessing.updateStraightEvenReturnRecordsForAllRoutes(routeControls);
	}
	
	
	 /**
     * Returns the quantity by which the week's free-of-charge quantity is exceeded, or 0.
     * 
     */
	 public int checkQuantityOfDeliveryVariation(long customerID,long distributionPointID,long productID,long sizeID,long finishingID,long ldeliveryDate,int orderedQty,long id)throws ServerArchipelException
    {
		 Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		 // The week is the one that holds the delivery date, from its first to its last day.
		 Date startDate = ABSUtil.getDateFirstDayOfWeek(deliveryDate);
		 Date endDate = ABSUtil.getDateLastDayOfWeek(deliveryDate);
		 // A split invoice value of 2 takes the free quantity from the standard delivery line of
		 // the distribution point; any other value takes it from the customer's product list.
		 int splitinvoices = pdCustomer.getCustomerSplitInvoices(customerID);
		 int qtyFreeOfCharge=0;
		 int freeFrequency=0;
		 if(splitinvoices==2){
			 StandardDeliveryLine sdl = pdStandardDeliveryLine.getStandardDeliveryLine(distributionPointID,productID,sizeID,finishingID,deliveryDate);
			 if(sdl!=null)
			 {
				qtyFreeOfCharge = sdl.getQtyFreeOfCharge();
				freeFrequency = sdl.getFreeQtyFrequency();
			 }
		 }else{
			 ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(deliveryDate,customerID,productID,sizeID,finishingID);
			 if(plpc!=null)
			 {
				 qtyFreeOfCharge = plpc.getQtyFreeOfCharge();
				 freeFrequency = plpc.getFreeQtyFrequency();
			 }
		 }
		 
		 // Only a weekly free quantity with no free frequency is checked; no free quantity, or a
		 // set frequency, gives 0.
		 if(qtyFreeOfCharge==0 || freeFrequency !=0){
			 return 0; 
		 }
		 
		 int amDV;
		 int amPNL;
		// The id is passed so the variation being edited is not counted twice next to orderedQty.
		amDV = pdDeliveryVariations.getQuantityOutstandingDeliveryVariations(customerID, productID, sizeID, finishingID, startDate, endDate,id);
		amPNL = pdPackingNoteLine.getQuantityPackingNoteLines(customerID, productID, sizeID, finishingID, startDate, endDate);
		 
		 if(amDV+amPNL+ orderedQty> qtyFreeOfCharge)
		 {
			 return amDV + amPNL + orderedQty- qtyFreeOfCharge; 
		 }
		 return 0; 
	 	 
	 }
	
	 
	 /**
	     * cleanup pickup quantities.
	     * 
	     */
	@AbsTransactional(doCommit = true)
	public void cleanUpPickUpQuantities(CallbackObject progress,long lfromPickUpDate,long ltoPickUpDate,long minCustomerNo,long maxCustomerNo,long minDepartmentNo,long maxDepartmentNo,long minDistributionPointNo,long maxDistributionPointNo,String statusCode,int action)throws ServerArchipelException{
		StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
		straightEvenReturnProcessing.cleanUpPickUpQuantities(progress,lfromPickUpDate,ltoPickUpDate,minCustomerNo,maxCustomerNo,minDepartmentNo,maxDepartmentNo,minDistributionPointNo,maxDistributionPointNo,statusCode,action);
	}

	public ArrayList geAllDeliverySchemesPerStop(long customerID, boolean active, boolean activeTodayAndFuture)
			throws ServerArchipelException {
		return pdDeliverySchemesPerStop.geAllDeliverySchemePerStop(customerID, active, activeTodayAndFuture);
	}

	/**
	 * Result codes: 0 means no stop exists for this route and stop number, 1 means another
	 * customer owns it, 2 means it matches but is not active on the end date, 3 means it belongs
	 * to this customer with a different delivery point, 4 means it matches and is active on the
	 * end date, and 5 means the stop is flagged inactive.
	 */
	public int isRouteStopDefined(long customerID, long routeID, int stopNumber, long deliveryPointID, long endDateL)
			throws ServerArchipelException {
		Date endDate = ABSUtil.fromLongToDate(endDateL);
		long id = pdRouteStop.isRouteStopDefinedForCustomer(customerID, routeID, stopNumber);
		if (id != -1) {
			RouteStop rs = new RouteStop(id);
			pdRouteStop.loadInfo(rs);
			if (!rs.isActive()) {
				return 5;
			}
			// The stop counts as active on the end date when activeDate <= endDate < inactiveDate,
			// so an end date equal to the inactive date is already outside the window.
			boolean isActiveAtEndDate = (ABSUtil.compareSQLDates(rs.getActiveDate(), endDate) <= 0)
					&& (ABSUtil.compareSQLDates(endDate, rs.getInactiveDate()) < 0);
			// A deliveryPointID of -1 means no delivery point, so only a stop without one matches.
			if (deliveryPointID == -1) {
				if (rs.getDeliveryPoint() == null) {
					return isActiveAtEndDate?4:2;
				}
			} else {
				if ((rs.getDeliveryPoint() != null) && (rs.getDeliveryPoint().getID() == deliveryPointID)) {
					return isActiveAtEndDate?4:2;
				}
			}
			// The stop is this customer's, but the delivery point differs from the one asked for.
			return 3;
		} else {
			if (pdRouteStop.isRouteStopDefinedForAnotherCustomer(customerID, routeID, stopNumber)) {
				return 1;
			}
			return 0;
		}
	}
	
	public boolean isRouteStopDefinedForRoute(long routeID) throws ServerArchipelException {
		return pdRouteStop.isRouteStopDefinedForRoute(routeID);
	}
	
	/**
	 * The "only scheme" checks run in a fixed order: delivery kind 1, then 5, then 2 only when
	 * DELIVERYDAYS_US is set. Each one blocks deletion only while the customer still has active
	 * product lists.
	 */
	public int canDeleteDeliveryScheme(long customerID, long deliverySchemeID) throws ServerArchipelException {
		boolean deliveryDaysUS = AppServer.getBooleanSettingValue("DELIVERYDAYS_US");
		ArrayList activePLPC = pdProductListPerCustomer.getActivePLPCForCustomer(customerID);
		if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(customerID, deliverySchemeID,
				1) && (activePLPC != null) && (activePLPC.size() > 0)) {
			throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only"));
		} else {
			if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(customerID, deliverySchemeID,
					5) && (activePLPC != null) && (activePLPC.size() > 0)) {
				throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only5"));
			} else {
				if (deliveryDaysUS) {
					if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(customerID, deliverySchemeID,
							2) && (activePLPC != null) && (activePLPC.size() > 0)) {
						throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only1"));
					} else {
						// With US delivery days, deletion is also blocked when a product would
						// lose its only billing day. The message names the first such product.
						ArrayList al = pdProductListPerCustomer.getPLPCWithoutOtherBillingDays(customerID,
								deliverySchemeID);
						if ((al != null) && (al.size() != 0)) {
							ProductListPerCustomer plpc = (ProductListPerCustomer) al.get(0);
							throw new ServerArchipelException(
									getResourceBundle().getString("msgThere_are_no_other1") + " " + plpc.getProduct().getCode() + " " + plpc.getProduct().getDescription(getSession().getCurrentLanguage()));
						}
					}
				}
			}
		}
		Customer customer = new Customer(customerID);
		pdCustomer.loadInfo(customer);
		// Returns 1 rather than throwing, so the caller can ask before standard deliveries tied to
		// the scheme are affected.
		if (customer.getStandardQtyDefinition() == 1) {
			if (pdStandardDeliveryLine.existsStandardDeliveryForDeliveryScheme(customerID, deliverySchemeID, -1)) {
				return 1;
			}
		}
		return 0;
	}

	public int canDeleteRouteStop(long customerID, long routeStopID, long dayID)
			throws ServerArchipelException {
		int result = 0;
		RouteStop rs = new RouteStop(routeStopID);
		pdRouteStop.loadInfo(rs);
		ArrayList deliverySchemesPerStop = pdDeliverySchemesPerStop.geAllDeliverySchemePerRouteStop(routeStopID);
		if (deliverySchemesPerStop != null) {
			for (Iterator it = deliverySchemesPerStop.iterator(); it.hasNext();) {
				DeliverySchemesPerStop dsps = (DeliverySchemesPerStop) it.next();				
				// A delivery day is only checked when this is the customer's last route stop on
				// that day. With more stops, the day stays covered and the result is unchanged.
				if (pdRouteStop.getNoOfRouteStopsForCustomerAndDay(customerID, dayID) <= 1) {
					result += this.canDeleteDeliveryDay(customerID, dsps.getDeliveryscheme().getID(),
							dayID);
				}				
			}
		}
		// Results for all schemes on the stop are summed, and any positive total is reduced to a
		// single 1.
		if (result > 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * The garment check (kind 1) comes before the residential check (kind 5). When both apply, the
	 * garment constant is returned.
	 */
	public int canDeleteDeliveryDay(long customerID, long deliverySchemeID, long dayID) throws ServerArchipelException {
		boolean deliveryDaysUS = AppServer.getBooleanSettingValue("DELIVERYDAYS_US");
		if ((pdCustomer.getAllDeliveryDays(customerID, 2).size() > 0)
				&& !pdCustomerDeliveryScheme.existsOtherDayWithDelivery(customerID, dayID,
						1)) {
			return CustomerDeliveryScheme.LAST_DAY_FOR_GARMENTS;
		} else {
			if ((pdCustomer.getAllDeliveryDays(customerID, 5).size() > 0)
					&& !pdCustomerDeliveryScheme.existsOtherDayWithDelivery(customerID, dayID,
							5)) {
				return CustomerDeliveryScheme.LAST_DAY_FOR_RESIDENTIAL;
			} else {
				Customer customer = new Customer(customerID);
				pdCustomer.loadInfo(customer);
				// For US delivery days, removing the last kind 2 day of an active customer is
				// refused outright. Otherwise it is refused when a product would lose its only
				// billing day.
				if (deliveryDaysUS) {
					if (!pdCustomerDeliveryScheme.existsOtherDayWithDelivery(customerID, dayID,
							2)
							&& customer.isActive()) {
						throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only3"));
					} else {
						ArrayList al = pdProductListPerCustomer.getPLPCWithoutOtherBillingDay(customerID, dayID);
						if ((al != null) && (al.size() != 0)) {
							ProductListPerCustomer plpc = (ProductListPerCustomer) al.get(0);
							throw new ServerArchipelException(
									getResourceBundle().getString("msgThere_is_no_other") + " " + plpc.getProduct().getCode() + " " + plpc.getProduct().getDescription(getSession().getCurrentLanguage()));
						}
					}
				}
				if (customer.getStandardQtyDefinition() == 1) {
					if (pdStandardDeliveryLine.existsStandardDeliveryForDeliverySchemeAndDay(customerID,
							deliverySchemeID, dayID, -1)) {
						return 1;
					}
				}
				return 0;
			}
		}
	}
	
	public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long deliveryPointID) throws ServerArchipelException {
		Date currentDate = new Date(System.currentTimeMillis());
		Date yesterday = ABSUtil.getDatePlusDays(currentDate, -1);
		try {
			ArrayList standardDeliveries = pdStandardDeliveryLine.getStandardDeliveriesForDeliveryScheme(customerID, deliverySchemeID, deliveryPointID);
			if ((standardDeliveries != null) && (standardDeliveries.size() != 0)) {
				for (Iterator it = standardDeliveries.iterator(); it.hasNext();) {
					StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
					// Only lines whose active period contains today (active date strictly before
					// today, inactive date after today) are closed. They end yesterday, not
					// deleted, so past deliveries keep their history.
					if ((ABSUtil.compareSQLDates(currentDate, sdl.getDateActive()) > 0)
							&& (ABSUtil.compareSQLDates(currentDate, sdl.getDateInactive()) < 0)) {
						sdl.setDateInactive(yesterday);
						pdStandardDeliveryLine.store(sdl);
					}
				}
			}
			pdCustomerDeliveryScheme.deleteCustomerDeliverySchemes(customerID, deliverySchemeID);
			pdCustomerDeliveryScheme.deleteCustomerDeliveryDays(customerID, deliverySchemeID);
			pdCustomerDeliveryScheme.deleteRouteStops(customerID, deliverySchemeID);
			// The deletion is committed before the outstanding-items check. The warning below
			// therefore reports on a scheme that is already removed.
			Transaction.commit();
			boolean bdv = pdDeliveryVariations.existsOutstandingDeliveryVariations(customerID);
			boolean bStraight = pdStraightEvenReturn.existsOutstandingStraightEvenReturns(customerID);
			boolean bUnrelated = pdUnrelatedLoan.existsOutstandingUnrelatedLoans(customerID);
			// The message joins the parts that apply with ",  ". first ensures no delimiter comes
			// before the first listed part.
			if ((bdv) || (bStraight) || (bUnrelated)) {
				String msg = getResourceBundle().getString("msgThere_are_outstanding") + " ";
				String strDelim = "";
				boolean first = true;
				if (bdv) {
					msg += getResourceBundle().getString("msgdelivery_variations1");
					first = false;
				}
				if (bStraight) {
					if (!first) {
						strDelim = ",  ";
					}
					msg += strDelim + getResourceBundle().getString("msgpick_up_quantities");
					first = false;
				}
				if (bUnrelated) {
					if (!first) {
						strDelim = ",  ";
					}
					msg += strDelim + getResourceBundle().getString("msgunrelated_loans");
					first = false;
				}
				msg += " " + getResourceBundle().getString("msgfor_this_Customer");
				throw new WarningException(msg, msg);
			}
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLog(ex.getMessage());
			Transaction.rollback();
			throw new WarningException(ex.getMessage(),
					ex.getMessage() + " " + getResourceBundle().getString("msgfor_this_Customer"));
		}
	}
	
	/**
	 * Any failure is logged and rolled back here and is not rethrown to the caller.
	 */
	@AbsTransactional(doCommit=true)
	public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException {
		try {
			deliveryService.deleteDeliveryScheme(customerID, deliverySchemeID, dayID, deliveryPointID, true);
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLog(ex.getMessage());
			Transaction.rollback();
		}
	}

	
	public void moveRouteStopProcedure(CallbackObject pl, long startDateL, long oldStartDateL, long customerNumber, String deliveryPointCode,
			int drivingDay, long routeNumber, String depotCode, int stopNumber, String delScheme,
			int newDrivingDay, long newRouteNumber, int newStopNumber, String newDelScheme, int sortSequence) throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
		Date oldStartDate = ABSUtil.fromLongToDate(oldStartDateL);
		Date startDate = ABSUtil.fromLongToDate(startDateL);
		String sqlStatement = null;
		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null){
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		try {			
			if (proxyPL != null) {
				proxyPL.startProcess();
			}
			if (proxyPL != null) {
				// The whole move is a single unit on the progress bar, incremented once at the
				// end.
				proxyPL.setNoOfUnitsBar(1);
			}
			// Moved-in and moved-out pairs are only reported when DELIVERYDETERMINATION is 1.
			int deliveryDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
			if (deliveryDetermination == 1) {
				// If the stop is involved in any "move in/out", then a note will be logged as given below
				ArrayList stopsForLogging1 = pdStop.getStopsForMoveStopLogging(startDate, customerNumber, deliveryPointCode, 3, false);
				String logMessage = "";
				ArrayList logMessagesForMIStopsFound = new ArrayList();
				for (int i = 0; i < stopsForLogging1.size(); i++) {
					long mostopid = pdStop.getOriginalMovedOutStop((Long)stopsForLogging1.get(i));
					logMessage = pdStop.getRouteDescAndRCDrivingDateForStop(mostopid) + "<--->" + pdStop.getRouteDescAndRCDrivingDateForStop(((Long)stopsForLogging1.get(i)).longValue());
					logMessagesForMIStopsFound.add(logMessage);
				}
				ArrayList stopsForLogging2 = pdStop.getStopsForMoveStopLogging(oldStartDate, customerNumber, deliveryPointCode, 2, true);
				for (int i = 0; i < stopsForLogging2.size(); i++) {
					long mostopid = pdStop.getFinalMovedInStop((Long)stopsForLogging2.get(i));
					logMessage = pdStop.getRouteDescAndRCDrivingDateForStop(((Long)stopsForLogging2.get(i)).longValue()) + "<--->" + pdStop.getRouteDescAndRCDrivingDateForStop(mostopid);
					logMessagesForMIStopsFound.add(logMessage);
				}
				if (proxyPL != null) {
					proxyPL.setMessage(res.getString("msgOldDelivDate") + " " + oldStartDate + " / " + res.getString("lblRoute_Text") + " " + routeNumber + " / " +
							res.getString("lblStop_Text") + " " + stopNumber + " / " + res.getString("lblCustomer") + " & " + res.getString("lblDeliveryPoint_Text") + " " +
							customerNumber + " & " + deliveryPointCode);
					// This loop prints the moved heading once, and only when at least one pair was
					// found.
					for (Iterator it = logMessagesForMIStopsFound.iterator(); it.hasNext();) {
						proxyPL.setMessage(res.getString("msgMovedOutIn"));
						break;
					}				
					for (int i = 0; i < logMessagesForMIStopsFound.size(); i++) {
						proxyPL.setMessage((String)logMessagesForMIStopsFound.get(i));
					}
				}
			}
			// The result map carries the status under key 17, where 1 means success, and the
			// failure text under key 16.
			Map map = pdRouteStop.callOnlineRouteChange(startDate, oldStartDate, customerNumber,
					deliveryPointCode, drivingDay, routeNumber, depotCode, stopNumber, delScheme, newDrivingDay,
					newRouteNumber,newStopNumber, newDelScheme, sortSequence);
			int result = ((Integer) map.get(17));
			if (result == 1){
				if (proxyPL != null) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_MessageMoveStop"));
					// An empty RouteStop is recorded so that the listener counts one processed
					// object.
					RouteStop rs = new RouteStop();
					proxyPL.addProcessedObject(rs);
				}
			} else {
				if (proxyPL != null) {
					proxyPL.setMessage((String)map.get(16));
				}
			}
			if (proxyPL != null) {
				proxyPL.incrementBar();
			}
		} catch (SQLException em) {
			ExceptionHandlerServer.handle(em);
		} finally {
			// endProcess runs even after a failure so the client's progress display is closed.
			try {
				if (proxyPL != null) {
					proxyPL.endProcess(getSession());
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@AbsTransactional(doCommit = true)
	public void printBundleTags(CallbackObject pl, ArrayList routes, String minPlantCode, String maxPlantCode, String dialogCode)
			throws ServerArchipelException {
		Main.getBean(PrintBundleTagsToTextFile.class).printBundleTags(pl, routes, minPlantCode, maxPlantCode, dialogCode);
	}

	@AbsTransactional(doCommit = true)
	public void printGarmentBundleTags(CallbackObject pl, ArrayList routes, String minPlantCode, String maxPlantCode,
			String dialogCode) throws ServerArchipelException {
		Main.getBean(PrintBundleTagsToTextFile.class).printGarmentBundleTags(pl, routes, minPlantCode, maxPlantCode,
				dialogCode);
	}

	public ArrayList<ConsignmentNote> processDeliveryNotes(CallbackObject pl, List<?> packingNotes, 
			Plant plant, boolean correctOnSiteInventory, String dialogCode,
			int empIDRecordedAtProcessDN, long employeeID) throws ServerArchipelException {
		// empIDRecordedAtProcessDN 2 always records the employee on every note, and 1 only fills
		// notes that have no employee yet. Any other value, or an employeeID of 0 or less, records
		// nothing.
		if (employeeID > 0 && empIDRecordedAtProcessDN > 0) {
			PackingNote pn = null;
			for (Iterator it = packingNotes.iterator(); it.hasNext();) {
				pn = (PackingNote) it.next();
				if ((empIDRecordedAtProcessDN == 2) || ((empIDRecordedAtProcessDN == 1) && (pn.getEmployee() == null))) {
					pdPackingNote.recordEmployeeDN(pn.getID(), employeeID);
				}
			}
		}
		// Recording the employee happens before processing, so the processed notes already carry
		// it.
		return this.processDeliveryNotes(pl, packingNotes, plant, correctOnSiteInventory, dialogCode);
	}

	public ArrayList<ConsignmentNote> processDeliveryNotes(CallbackObject pl, List<?> packingNotes, Plant plant, boolean correctOnSiteInventory, String dialogCode ) throws ServerArchipelException
    {
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
    	proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "ProcessDeliveryNotes", getSession(), true);            

		ArrayList rcList = new ArrayList();
		ArrayList<ConsignmentNote> consNotesToBePrinted = new ArrayList<ConsignmentNote>();
		int allowDeliveryBeforeCutOff = 0;
		try {
		  allowDeliveryBeforeCutOff = AppServer.getIntSettingValue("ALLOWDELIVERYBEFORECUTOFF");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		boolean doCommit = true;
  		try
		{
  			proxyPL.startProcess();
    			    		    		    		    		    		
   		    proxyPL.setNoOfUnitsBar(packingNotes.size());
    		
    		Status statusPrinted = deliveryService.getStatus("PN", "30");
    		pdStatus.loadInfo(statusPrinted);
    		Status statusCancelled = deliveryService.getStatus("PN", "40");
    		
    		proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle().getString("Note"), 20, ' ') +
    						   ABSUtil.rightPad(getResourceBundle().getString("Customer"), 25, ' ') +
    						   ABSUtil.rightPad(getResourceBundle().getString("Deptnr"), 10, ' ') +
    						   ABSUtil.rightPad(getResourceBundle().getString("CPnr"), 10, ' ') + 
    						   ABSUtil.rightPad(getResourceBundle().getString("Delivery_date"), 20, ' ') +
    						   ABSUtil.rightPad(getResourceBundle().getString("Old_Status"), 20, ' ') +
    						   ABSUtil.rightPad(getResourceBundle().getString("New_Status"), 20, ' '));
    		Iterator it = packingNotes.iterator();
    		int processed = 0;
    		int errors = 0;
    		PackingNote pn = null;
    		String statusCode = "";
    		
    		//----------- Export of delivery note info ---------------------//
    		Object pnObj = null;
    		// Export and LCT objects are created once per call and reused for every note; only the
    		// note id fed to them changes per iteration.
    		ExportDeliveryNoteToCSV exporter = null;
    		ArrayList notesToExport = null;
    		boolean hasExportDelNoteInfo = AppServer.getInstance().hasModule("EXPORTDELNOTEINFO");
    		if (hasExportDelNoteInfo) {
	    		// Create exporter 
				exporter = Main.getBean(ExportDeliveryNoteToCSV.class);
				exporter.initialize(null, proxyPL);
				notesToExport = new ArrayList();
				// The list always holds exactly one slot; each exported note overwrites index 0,
				// so the exporter sees one id per startExport call.
				notesToExport.add(null);				
    		}
    		// -------------------------------------------------------------------------------------------- //
    		
    		//----------- LCT transactions export -------------------------------------//
    		ExportLCTTransactions exportLCTTrans = null;
    		boolean hasLCTTransactions = AppServer.getInstance().hasModule("LCTTRANSACTIONS");
    		if (hasLCTTransactions) {
				exportLCTTrans = Main.getBean(ExportLCTTransactions.class);
    		}    		
    		// ---------------------------------------------------------------------------------------------- //

    		//----------- Checking open cleanroom batches while processing delivery notes -----
    		boolean hasCleanroomBatches = AppServer.getInstance().hasModule("CLEANROOMBATCHES");
    		int checkOpenCrbInProcessDN = AppServer.getIntSettingValue("CHECKOPENCRBINPROCESSDN");
    		String statusPN = getResourceBundle().getString("Packingnote1");
    		if (statusPN.length() > 20) statusPN = statusPN.substring(0,20);
    		
    		// ------------------------------------------------------------------------------------------//
    		
    		while (it.hasNext())
    		{
    			pnObj = it.next();					
    			doCommit = true;
    			try 
        		{
    				if (pnObj instanceof DTOPackingNote ) {
    					pn = new PackingNote(((DTOPackingNote) pnObj).getID());
    					pn.setOrigin(((DTOPackingNote) pnObj).getOrigin());
    					statusCode = ((DTOPackingNote) pnObj).getStatusCode();
    					pn.setTimestamp(((DTOPackingNote) pnObj).getTimestamp());
    				} else if (pnObj instanceof PackingNoteVO) {
    					pn = new PackingNote(((PackingNoteVO) pnObj).getID());
    					pn.setOrigin(((PackingNoteVO) pnObj).getOrigin());
    					statusCode = ((PackingNoteVO) pnObj).getStatusCode();
    					pn.setTimestamp(((PackingNoteVO) pnObj).getTimestamp());
    				} else if (pnObj instanceof PackingNote) {
    					pn = (PackingNote) pnObj;
    					statusCode = ((PackingNote) pnObj).getStatus().getCode();
    					pn.setOrigin(((PackingNote) pnObj).getOrigin());
						pn.setTimestamp(((PackingNote) pnObj).getTimestamp());
						pn.setNoteNumber(((PackingNote)pnObj).getNoteNumber());
    				}
    				//------- set export and transaction modules to false for origins 11 and 12 ----------//
    				if ( pn.getOrigin() == 12 || pn.getOrigin() == 11) {
    					hasExportDelNoteInfo = false;
    					hasLCTTransactions = false;
    				} else {
    					hasExportDelNoteInfo = AppServer.getInstance().hasModule("EXPORTDELNOTEINFO");
    					hasLCTTransactions = AppServer.getInstance().hasModule("LCTTRANSACTIONS");
    				}
    				
    				if(pn.isShouldRestoreDeliveryVariations())
    					restoreDeliveryVariationsForCancelledPackingNote(pn);
        			
        			//special handling of cancelling: the packing note only gets the cancelled status.
        			if (statusCode.equals("40"))
                    {
                    	pdPackingNote.updatePackingNoteStatus(pn.getID(), statusCancelled.getID());
                    	proxyPL.setMessage( ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ')+
                    			               ABSUtil.rightPad(pn.getCustomer().getName().length() > 25 ? pn.getCustomer().getName().substring(0, 25) : pn.getCustomer().getName(), 25, ' ')+
                    			               ABSUtil.rightPad(String.valueOf(pn.getDepartment().getNumber()), 10, ' ') + 		
						                       ABSUtil.rightPad(String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()), 10, ' ')+
						                       ABSUtil.rightPad(String.valueOf(pn.getDeliveryDate()), 20, ' ') +
                    			               ABSUtil.rightPad(statusPN, 20, ' ') +	
                    			               ABSUtil.rightPad(getResourceBundle().getString("msgCancelled"), 20, ' '));

    				    proxyPL.incrementBar();
                    	processed++;
                    	
                    	//link the route control to the processed packing note
            			if (pn.getOrigin() != 3) {
            				pdRouteControl.updateStatusOfRouteControlAfterProcessingNote(pn);
            			}
                    	if(pnObj instanceof PackingNote && ((PackingNote) pnObj).isPrintConsignmentNote())
    		        	{
    		        		if(AppServer.getInstance().hasModule("BAGTRANSFER") && pn.getCustomer() != null
    		    					&& pn.getCustomer().getCommunicationMethod() != null && pn.getCustomer().getCommunicationMethod().getID() > 0)
    		    				pdCommunicationMethod.loadInfo(pn.getCustomer().getCommunicationMethod());
    		        		
    		        			List<ConsignmentNote> consNote = deliveryService.generateConsignmentNoteForCustomer(proxyPL, pn.getDeliveryDate(), pn.getCustomer(), null, null, -1, -1, null, null, null, true, pn.getReferenceNumber());
    		        			// The null and empty check guards addAll; the regular path further
    		        			// down adds the result without that check.
    		        			if(consNote != null && !consNote.isEmpty())
    		        				consNotesToBePrinted.addAll(consNote);
		        		}
                    	
                    	// The commit at the loop end is skipped by this continue; the cancellation
                    	// update is committed with the next note's commit or the final one.
                    	continue;
                    }
        			
        			//*********************************************************************************
	    			// Skip the packing note when it is in process at another workstation.
	    			//*********************************************************************************
        			Workstation processingWorkstation = pdPackingNote.getInProcessAtWorkstation(pn.getID(), getSession().getWorkstation().getID());
					// A note that is in process at another workstation is skipped without counting
					// it as processed or as an error; the same workstation may go on.
					if ((processingWorkstation != null) && (getSession().getWorkstation().getID() != processingWorkstation.getID())){
				        if (proxyPL != null) {
				        	proxyPL.setErrorMessage(getResourceBundle().getString("Error") +" "+ 
									getResourceBundle().getString("msgPackingDeliveryNote") +" "+
									pn.getNoteNumber() +" "+
									getResourceBundle().getString("msgIsProcessedByWorkstation")+" "+
									processingWorkstation.getCode()+" "+
									processingWorkstation.getDescription()+". "+
									getResourceBundle().getString("msgProcessNotAllowed"));
				        	proxyPL.incrementBar();	
						}            	            
						// Skipping here also skips the loop-end commit and the bar increment
						// below, so the bar is advanced inside the branch.
						continue;
					}
    		    			
    		    	if(hasExportDelNoteInfo) {
    		    		proxyPL.setMessage("packing note no = " + ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ') +
    		    				", timestamp of the packingnote = " + ABSUtil.rightPad(String.valueOf(pn.getTimestamp()), 20, ' '));
    		    	
    		    		proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle().getString("Note"), 20, ' ') +
    		    						   ABSUtil.rightPad(getResourceBundle().getString("Customer"), 25, ' ') +
    		    						   ABSUtil.rightPad(getResourceBundle().getString("Deptnr"), 10, ' ') +
    		    						   ABSUtil.rightPad(getResourceBundle().getString("CPnr"), 10, ' ') + 
    		    						   ABSUtil.rightPad(getResourceBundle().getString("Delivery_date"), 20, ' ') +
    		    						   ABSUtil.rightPad(getResourceBundle().getString("Old_Status"), 20, ' ') +
    		    						   ABSUtil.rightPad(getResourceBundle().getString("New_Status"), 20, ' '));
    		    	}
        		} catch (ServerArchipelException | ProcessCancelledException e) {            		
        			ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailLoadPN"));
        		}
        		// Only status "10" shows the packing note label as old status; any other code
        		// shows the in-progress label.
        		String status = statusCode.equals("10") ? getResourceBundle().getString("Packingnote1") : getResourceBundle().getString("In_Progress");
    			
    	    	try
            	{
                     //check on the cutoffdate
    					if(pnObj instanceof PackingNote && packingNotes.size() > 1 && allowDeliveryBeforeCutOff > 0) {
    						Date oldestCutoffDate = ABSUtil.fromLongToDate(getOldestCutoffDate(pn.getID()));
    							//check if the cut off date has passed the delivery date
    							//check if delivery is allowed by the settings
    							if(allowDeliveryBeforeCutOff > 0 && oldestCutoffDate != null && ABSUtil.compareSQLDates(pn.getDeliveryDate(), oldestCutoffDate) <= 0) {
    							//warning
    							if(allowDeliveryBeforeCutOff == 1 && !pn.getCustomer().isDirectInvDeliveries()) {
    								if(proxyPL != null)
    									proxyPL.setMessage(getResourceBundle().getString("msgCutOffDateLog") + 
    											ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + 
    											getResourceBundle().getString("msgCutOffDateLog2"));																		
    							//error
    							} else if (allowDeliveryBeforeCutOff == 2 && !pn.getCustomer().isDirectInvDeliveries()  
    									|| allowDeliveryBeforeCutOff == 3 && !pn.getCustomer().isDirectInvDeliveries() ) {
    									if(proxyPL != null) {
    										proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " + 
        											getResourceBundle().getString("msgCutOffDateErrorLog") + " " + 
        											ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + 
        											getResourceBundle().getString("msgCutOffDateErrorLog2"));									    			
											proxyPL.incrementBar();
    									}									
    									// Rejected notes are not counted as errors and skip the
    									// loop-end commit.
    									continue;
    							//warning only
    							} else if (allowDeliveryBeforeCutOff == 3) {
    									if(proxyPL != null)
    										proxyPL.setMessage(getResourceBundle().getString("msgCutOffDateLog") + 
    												ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + 
    												getResourceBundle().getString("msgCutOffDateLog2"));									
    							}	
    						}					
        				}
    					
        				//check for open cleanroom batches of the packing note
        				if (proxyPL != null && pnObj instanceof PackingNote && packingNotes.size() > 1 && hasCleanroomBatches && checkOpenCrbInProcessDN > 0) {
        					String openCRBforPN = getOpenCRBforPN(pn.getID());
        					// getOpenCRBforPN returns an empty string when the note has no open
        					// batch.
        					if (!"".equals(openCRBforPN)) {
        						if (checkOpenCrbInProcessDN == 1) {
        							proxyPL.setMessage(getResourceBundle().getString("msgWarning") + " " +
        			    					getResourceBundle().getString("msgOpenCleanroomBatch1") + " " + openCRBforPN + " " +
        			    					getResourceBundle().getString("msgOpenCleanroomBatch2"));
        		    			} else if (checkOpenCrbInProcessDN == 2) {
        							proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " +
        			    					getResourceBundle().getString("msgOpenCleanroomBatch1") + " " +
        			    					openCRBforPN + " " +
        			    					getResourceBundle().getString("msgOpenCleanroomBatch3"));	
        							proxyPL.incrementBar();
        			    			continue;	
        		    			}	
        					}
        				}
            			
    					// Origin 16 goes through customer delivery processing; a failure there is
    					// swallowed and only stops the commit for this note, while the note is
    					// still marked printed and reported as processed.
    					if (pn.getOrigin() == 16) {						
    						try {
    							deliveryService.processCustomerDeliveryNote(pn, plant, false, true);
    						} catch (Exception e) {
    							doCommit = false;
    						}
    					}else {
								// processDeliveryNote returns the note used from here on. The
								// on-site inventory flag is passed on only for origin 3; other
								// origins always pass true.
								pn = deliveryService.processDeliveryNote(proxyPL, pn, plant, pn.getOrigin() == 3, pn.getOrigin() == 3
									? correctOnSiteInventory : true);
            		}             		
					
    				//collect the route controls of the processed packing notes;
        			//they are updated after processing all packing notes.
    				if (pn.getRouteControl() != null && pn.getRouteControl().getID() > 0
    						&& !rcList.contains(pn.getRouteControl().getID()))
    					rcList.add(pn.getRouteControl().getID());
    					
            		// The status object is set in memory for the value object handed to the
            		// listener; the printed status was loaded up front.
            		pn.setStatus(statusPrinted);
	        		proxyPL.addProcessedObject(pn.createVO());
	        		
	        		// Truncate to the 20-character column width so the fixed-width log line stays
	        		// aligned.
	        		if(status.length() > 20) status = status.substring(0, 20);
	        		
	        		proxyPL.setMessage(ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ')+
                			               ABSUtil.rightPad(pn.getCustomer().getName().length() > 25 ? pn.getCustomer().getName().substring(0, 25) : pn.getCustomer().getName(), 25, ' ')+
                			               ABSUtil.rightPad(String.valueOf(pn.getDepartment().getNumber()), 10, ' ') + 		
                			               ABSUtil.rightPad(String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()), 10, ' ')+
                			               ABSUtil.rightPad(String.valueOf(pn.getDeliveryDate()), 20, ' ') +
                			               ABSUtil.rightPad(status, 20, ' ') +	
                			               ABSUtil.rightPad(getResourceBundle().getString("Processed"), 20, ' '));
	        		
	        		processed++;
	        		
	        		//generate the consignment notes after processing
	        		if(pnObj instanceof PackingNote && ((PackingNote) pnObj).isPrintConsignmentNote())
		        	{
		        		if(AppServer.getInstance().hasModule("BAGTRANSFER") && pn.getCustomer() != null
		        			&& pn.getCustomer().getCommunicationMethod() != null && pn.getCustomer().getCommunicationMethod().getID() > 0)
		        				pdCommunicationMethod.loadInfo(pn.getCustomer().getCommunicationMethod());  
		        		
	        			List<ConsignmentNote> consNote = deliveryService.generateConsignmentNoteForCustomer(proxyPL, pn.getDeliveryDate(), pn.getCustomer(), null, null, -1, -1, null, null, null, true, pn.getReferenceNumber());
		        		consNotesToBePrinted.addAll(consNote);
		        	}
					
	    	    	//----------- Export of delivery note info ---------------//
	        		if(hasExportDelNoteInfo && pn.getCustomer().isExportDelNoteInfo()) {	        		
	        			// Add packing note id 		
	        			notesToExport.set(0, pn.getID());
	        			// Configure exporter
	        			exporter.setPackingNoteIDs(notesToExport);
	        			exporter.startExport();					
	        		}
	        		//-------------------------------------------------------------------------------//

	        		//----------- LCT transactions export --------------------------------------//
	        		if(hasLCTTransactions && pn.getCustomer().getSearchName().equalsIgnoreCase("KLM")) {	        		
	        			exportLCTTrans.setPackingNoteIDToExport(pn.getID());
	        			exportLCTTrans.setProxyPL(proxyPL);
	        			exportLCTTrans.export();					
	        		}
	        		//------------------------------------------------------------------------------//        		
					
        		} catch (Exception e) {            			
        			// The exact class is compared, so subclasses of these exceptions get the
        			// generic message with e.getMessage().
        			if (e.getClass() == RecordChangedException.class)
        				proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " + getResourceBundle().getString("Packingnote_is_locked"));
        			else if (e.getClass() == IntegrityConstraintException.class)
    				{
    					String errOriginalMessage = ((IntegrityConstraintException)e).getOriginalMessage();
    					// An integrity violation names a constraint; only the two product-list
    					// constraints give a message, others give no error line but are still
    					// counted.
    					if (errOriginalMessage != null && (errOriginalMessage.indexOf("RENTQTYADJ_PRODUCTLISTPERDISTR") != -1 || errOriginalMessage.indexOf("STDDELLINE_PRODUCTLISTPERDISTR") != -1))
    		        		proxyPL.setErrorMessage(getResourceBundle().getString("Error") + "\n" +  getResourceBundle().getString("msgPackingnote_ProductNotInCPL"));
    				}    				
        			else
        				proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " + e.getMessage());
        			
        			PackingNote pnMsg = null;
        	    	
        			// The loaded note may lack the distribution point, department or customer
        			// needed for the log line; then a reduced record is loaded just for the
        			// message.
        			if ((pn.getDistributionPoint() != null) &&
    	    			(pn.getDistributionPoint().getDepartment() != null) &&
    	    			(pn.getCustomer() != null)) {
        				pnMsg = pn;
					} else {
						try {
							pnMsg = pdPackingNote.loadInfoForErrorMessage(pn.getID());
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, "");
							pnMsg = null;				
						}
					}
    	        	
	        		// When even that load fails, only the generic error line is written.
	        		if (pnMsg != null) {
        				proxyPL.setErrorMessage(ABSUtil.rightPad(String.valueOf(pnMsg.getNoteNumber()), 20, ' ')+
			               ABSUtil.rightPad(pnMsg.getCustomer().getName().length() > 25 ? pnMsg.getCustomer().getName().substring(0, 25) : pnMsg.getCustomer().getName(), 25, ' ')+
			               ABSUtil.rightPad(String.valueOf(pnMsg.getDepartment().getNumber()), 10, ' ') + 		
			               ABSUtil.rightPad(String.valueOf(pnMsg.getDistributionPoint().getDistributionPointNumber()), 10, ' ')+
			               ABSUtil.rightPad(String.valueOf(pnMsg.getDeliveryDate()), 20, ' ') +
			               ABSUtil.rightPad(status, 20, ' ') +	
            			ABSUtil.rightPad(status, 20, ' '));
    				}
            		errors++;
            		ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailed_to_process_note"));
            		
            		//rollback transaction in case of exception
            		Transaction.rollback();
            	}
    	    	proxyPL.incrementBar();
    	    	            			    			
    			// doCommit is reset to true at the top of each iteration, so only this note
    			// decides whether its changes are committed.
    			if (doCommit)
    				Transaction.commit();					
    		}
    		
    		//Update the packing status of the collected route controls.
			if (rcList.size() > 0)
				pdRouteControl.updatePackingStatusAfterPNProcessing(rcList);
			
    		proxyPL.setMessage(processed+" "+getResourceBundle().getString("notes_processed")+","+errors+" "+getResourceBundle().getString("errors")+".");
    		// This commit covers the route control status update and any cancellations left
    		// uncommitted by continue; doCommit holds the last note's value, so a failed origin 16
    		// note as the last one also skips it.
    		if (doCommit)
    			Transaction.commit();			
    		return consNotesToBePrinted;
    	} catch (Exception e) {
    		proxyPL.setMessage(getResourceBundle().getString("msgFailed_to_process_deliverynotes") + " " +e.getMessage());		
    		ExceptionHandlerServer.handle( e);
    		return consNotesToBePrinted;
		}finally {
			// endProcess always runs, so the listener is closed even after an error or
			// cancellation.
			proxyPL.endProcess(getSession());
		}    					    					    					
    }
	
	public boolean hasPackingnoteSoilCountProducts(long packingNoteID, long customerID, long ldeliveryDate) throws ServerArchipelException {
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		return deliveryService.hasPackingnoteSoilCountProducts(packingNoteID, customerID, deliveryDate);
	}

    /**
     * {@inheritDoc}
     */
    public boolean havePackingnotesSoilCountProducts(List<PackingNote> packingnotes) throws ServerArchipelException {

        // Elements can be either DTOPackingNote or PackingNote; the first note with soil count
        // products ends the scan. An empty list yields false.
        long id, custID;
        Date pnDate;
        for (Iterator it = packingnotes.iterator(); it.hasNext();) {
            Object pn = it.next();
            if (pn instanceof DTOPackingNote) {
                id = ((DTOPackingNote) pn).getID();
                custID = ((DTOPackingNote) pn).getCustomerID();
                pnDate = ((DTOPackingNote) pn).getDeliveryDate();
            } else {
                id = ((PackingNote) pn).getID();
                custID = ((PackingNote) pn).getCustomer().getID();
                pnDate = ((PackingNote) pn).getDeliveryDate();
            }
            boolean ret = deliveryService.hasPackingnoteSoilCountProducts(id, custID, pnDate);
            if (ret) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public int getOnSiteInvQuantityPerPLPDP(long plpdpID, long ldate) throws ServerArchipelException {

        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        return pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPDP(plpdpID, date);
    }

    /**
     * {@inheritDoc}
     */
    public int getOnSiteInvQuantityPerPLPC(long plpcID, long ldate) throws ServerArchipelException {

        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        return pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpcID, date);
    }

    /**
     * {@inheritDoc}
     */
    public boolean canDeletePLPDPcheckOnSiteInv(long plpdpID) throws ServerArchipelException {

        // outstanding selected quantities for the given finished product per distribution point
        // if there is more than one line, skip the on-site inventory check
        if (pdStandardDeliveryLine.getLineCountPerPLPDP(plpdpID) > 1) {
            return true;
        }

        // outstanding on-site quantities for the given finished product per distribution point
        if (pdOnSiteInventoryAdjustment.getLineCountPerPLPDP(plpdpID) > 0) {
            return false;
        }

        return true;
    }

    /**
     * Cancels all given packing notes. For a selected packing note with customer origin, all its linked notes are
     * cancelled too. Packing notes with invoiced lines are skipped.
     * <p>
     * Updates the packing status of the affected route controls and the status of the customer packing notes.
     * 
     * @param pl Callback object. Can be null.
     * @param selectedPackingNotes packing notes to cancel
     * @param restoreDV if true restores DV in an already released order
     * @param dialogCode optional dialog code.
     * @throws ServerArchipelException if an error occurs
     */
    @AbsTransactional(doCommit = true)
    public void cancelPackingNotes(CallbackObject pl, ArrayList selectedPackingNotes, boolean restoreDV, String dialogCode) throws ServerArchipelException {

        // The status label is the fixed "Packingnote1" text cut to 20 characters, not the note's
        // previous status; the error row also writes it in both the old and new status columns.
        String status;
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode,
                "CancelPackingNotes", getSession(), true);
        try {
            try {
                proxyPL.startProcess();
                PackingNote pn;
                DTOPackingNote dtoPN;
                ArrayList pnlines;
                PackingNoteLine pnl;
                boolean pnAlreadyInvoiced;
                ArrayList<PackingNote> packingNotes = new ArrayList<PackingNote>();

                // Get all selected Packing Notes array list and the linked ones
                Iterator itSelectedPN = selectedPackingNotes.iterator();
                while (itSelectedPN.hasNext()) {
                    pn = new PackingNote();
                    // A note that cannot be loaded is reported and left out, so one bad selection
                    // does not stop the rest from being collected.
                    try {
                        dtoPN = (DTOPackingNote) itSelectedPN.next();
                        pn.setID(dtoPN.getID());
                        pdPackingNote.load(pn);
                        // Timestamp and user come from the client copy after load, so the cancel
                        // runs against the version the user saw and a concurrent change can
                        // surface as RecordChangedException.
                        pn.setTimestamp(dtoPN.getTimestamp());
                        pn.setSystemUserID(dtoPN.getSystemUserID());

                        // Origin 16 pulls in every linked note of the selected note; each is
                        // loaded and added before the note itself, and contains() keeps a note
                        // reached both directly and through a link from being cancelled twice.
                        if (pn.getOrigin() == 16) {
                            ArrayList<PackingNote> allLinkedNotes = pdPackingNote.getAllLinkedNotes(dtoPN.getID());
                            for (PackingNote linkedNote : allLinkedNotes) {
                                pdPackingNote.load(linkedNote);
                                if (!packingNotes.contains(linkedNote)) {
                                    packingNotes.add(linkedNote);
                                }
                            }
                        }
                        if (!packingNotes.contains(pn)) {
                            packingNotes.add(pn);
                        }
                    } catch (ServerArchipelException e) {
                        proxyPL.setErrorMessage(getResourceBundle().getString("Error") + e.getMessage() + " "
                                + e.getOriginalMessage());
                    }
                }
                // The bar counts collected notes, linked ones included, so it can exceed the
                // number of selected notes; incrementBar runs once per note, skipped or failed
                // ones too.
                proxyPL.setNoOfUnitsBar(packingNotes.size());
                proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle().getString("Note"), 20, ' ')
                        + ABSUtil.rightPad(getResourceBundle().getString("Customer"), 25, ' ')
                        + ABSUtil.rightPad(getResourceBundle().getString("Deptnr"), 10, ' ')
                        + ABSUtil.rightPad(getResourceBundle().getString("CPnr"), 10, ' ')
                        + ABSUtil.rightPad(getResourceBundle().getString("Delivery_date"), 20, ' ')
                        + ABSUtil.rightPad(getResourceBundle().getString("Old_Status"), 20, ' ')
                        + ABSUtil.rightPad(getResourceBundle().getString("New_Status"), 20, ' '));

                // cancel all packingnotes from packingNotes array list
                Iterator it = packingNotes.iterator();
                // Status "PN"/"40" is the cancelled status; it is read once and reused for every
                // note.
                Status statusCancelled = deliveryService.getStatus("PN", "40");
                pdStatus.loadInfo(statusCancelled);

                // One DeliveryNoteProcessing bean, initialized once, serves every note in the
                // loop.
                DeliveryNoteProcessing deliveryNoteProcessing = Main.getBean(DeliveryNoteProcessing.class);
                deliveryNoteProcessing.initialize(false, null);

                int cancelled = 0;
                int errors = 0;
                ArrayList routeControls = new ArrayList();
                ArrayList customerPNs = new ArrayList();
                while (it.hasNext()) {
                    pn = (PackingNote) it.next();
                    // do not update an already invoiced packing note
                    pnlines = pdPackingNoteLine.loadAll(pn.getID());
                    pnAlreadyInvoiced = false;
                    // Any single line with an invoice header makes the whole note invoiced; it is
                    // reported and skipped rather than partly cancelled. A null or empty line list
                    // counts as not invoiced.
                    if (pnlines != null && pnlines.size() > 0) {
                        for (Iterator pnlinesIt = pnlines.iterator(); pnlinesIt.hasNext();) {
                            pnl = (PackingNoteLine) pnlinesIt.next();
                            if (pnl.getInvoiceHeader() != null) {
                                proxyPL.setMessage(ABSUtil.LeftPad(String.valueOf(pnl.getPackingNote().getNoteNumber()),
                                        19)
                                        + " "
                                        + getResourceBundle().getString("msgPackingnote_already_invoiced"));
                                pnAlreadyInvoiced = true;
                                break;
                            }
                        }
                    }
                    // The bulk note of a linked note is recorded before the invoiced check, so it
                    // is still passed to the status update at the end even when this note is
                    // skipped.
                    if (pn.isLinkedNote() && !customerPNs.contains(pn.getBulkPackingNoteID())) {
                        customerPNs.add(pn.getBulkPackingNoteID());
                    }
                    if (pnAlreadyInvoiced) {
                        continue;
                    }

                    status = getResourceBundle().getString("Packingnote1");
                    try {
                        // The in-memory status is set only after cancelPackingNote returns, so a
                        // failed note keeps its old status in the processed-object list.
                        deliveryNoteProcessing.cancelPackingNote(proxyPL, pn, statusCancelled.getID(), restoreDV);
                        pn.setStatus(statusCancelled);
                        proxyPL.addProcessedObject(pn);
                        if (status.length() > 20) {
                            status = status.substring(0, 20);
                        }
                        proxyPL.setMessage(ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ')
                                + ABSUtil.rightPad(
                                        (pn.getCustomer().getName().length() > 25) ? pn.getCustomer().getName()
                                                .substring(0, 25) : pn.getCustomer().getName(), 25, ' ')
                                + ABSUtil.rightPad(String.valueOf(pn.getDepartment().getNumber()), 10, ' ')
                                + ABSUtil.rightPad(
                                        String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()), 10,
                                        ' ')
                                + ABSUtil.rightPad(String.valueOf(pn.getDeliveryDate()), 20, ' ')
                                + ABSUtil.rightPad(status, 20, ' ')
                                + ABSUtil.rightPad(getResourceBundle().getString("msgCancelled"), 20, ' '));
                        cancelled++;

                        // Route controls are collected only from notes that were cancelled, and
                        // each only once, so the packing status is refreshed once per route
                        // control after the loop.
                        if (pn.getRouteControl() != null && !routeControls.contains(pn.getRouteControl())) {
                            routeControls.add(pn.getRouteControl());
                        }
                    } catch (ServerArchipelException | ProcessCancelledException e) {
                        // Exact class checks: RecordChangedException gets the locked message, a
                        // plain ServerArchipelException its own text, any other subclass or
                        // ProcessCancelledException only the generic row below.
                        if (e.getClass() == RecordChangedException.class) {
                            proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " "
                                    + getResourceBundle().getString("Packingnote_is_locked"));
                        } else if (e.getClass() == ServerArchipelException.class) {
                            proxyPL.setErrorMessage(getResourceBundle().getString("Error") + e.getMessage() + " "
                                    + ((ServerArchipelException) e).getOriginalMessage());
                        }
                        proxyPL.setErrorMessage(ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ')
                                + ABSUtil.rightPad(
                                        (pn.getCustomer().getName().length() > 25) ? pn.getCustomer().getName()
                                                .substring(0, 25) : pn.getCustomer().getName(), 25, ' ')
                                + ABSUtil.rightPad(String.valueOf(pn.getDepartment().getNumber()), 10, ' ')
                                + ABSUtil.rightPad(
                                        String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()), 10,
                                        ' ')
                                + ABSUtil.rightPad(String.valueOf(pn.getDeliveryDate()), 20, ' ')
                                + ABSUtil.rightPad(status, 20, ' ') + ABSUtil.rightPad(status, 20, ' '));
                        errors++;
                        // Per-note failures are only logged so the remaining notes are still
                        // processed; the counts are reported at the end.
                        ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailedToCancelled"));
                    }
                    proxyPL.incrementBar();
                }
                it = routeControls.iterator();
                while (it.hasNext()) {
                    RouteControl rc = (RouteControl) it.next();
                    pdRouteControl.updateRouteControlPackingStatus(rc);
                }

                // The update for customer notes runs only when at least one linked note was seen;
                // the name says it acts once all linked notes are cancelled.
                if (customerPNs.size() > 0) {
                    pdPackingNote.updateStatusCustomerPackingNoteWhenAllLinkedCancelled(customerPNs);
                }

                proxyPL.setMessage(cancelled + " " + getResourceBundle().getString("notes_cancelled") + "," + errors + " "
                        + getResourceBundle().getString("errors") + ".");
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("msgFailedToCancelled") + " " + e.getMessage());
                ExceptionHandlerServer.handle(e);
            }
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    /**
     * {@inheritDoc}
     */
    public ArrayList getAllOnSiteInventoryAdjustmentsPerDP(long ldate, long distribPointID)
            throws ServerArchipelException {

        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        return pdOnSiteInventoryAdjustment.getAllOnSiteInventoryAdjustmentsPerDP(date, distribPointID);
    }

    /**
     * updates a collection of onSiteInventory objects.
     * 
     * @param lines array list of updated onSite inventory adjustments
     * @exception ServerArchipelException in case of error
     * @exception RecordChangedException when updateInfo fails
     */
    @AbsTransactional(doCommit = true)
    public void updateOnSiteInventories(ArrayList lines) throws ServerArchipelException {

        // The caught exception is wrapped in a new RecordChangedException carrying the same
        // POUpdateInfo, so the client gets the update information back.
        try {
            pdOnSiteInventoryAdjustment.updateOnSiteInventories(lines);
            // throw a new RecordChangedException in order to populate
            // the poUpdateInfo object that will be returned to the client
        } catch (RecordChangedException ex) {
            throw new RecordChangedException(ex.getPOUpdateInfo());
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean existsOutstandingStraightEvenReturns(long routeStopID, long customerID)
            throws ServerArchipelException {

        return pdStraightEvenReturn.existsOutstandingStraightEvenReturns(routeStopID, customerID);
    }

    /**
     * {@inheritDoc}
     */
    public boolean existsOutstandingStraightEvenReturns(long businessUnitID, long dipID, long productID, long sizeID,
            long finMethID, long deliverySchemeID) throws ServerArchipelException {

        return pdStraightEvenReturn.existsOutstandingStraightEvenReturns(businessUnitID, dipID, productID, sizeID,
                finMethID, deliverySchemeID);
    }

    /**
     * {@inheritDoc}
     */
    public boolean existsStraightEvenReturnsForRouteControl(long routeControlID) throws ServerArchipelException {

        return pdStraightEvenReturn.existsStraightEvenReturnsForRouteControl(routeControlID);
    }

    /**
     * {@inheritDoc}
     */
    public boolean existsMovedStopsForRouteControl(long routeControlID) throws ServerArchipelException {

        return pdStop.existsMovedStopsForRouteControl(routeControlID);
    }

    /**
     * {@inheritDoc}
     */
    public ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl) throws ServerArchipelException {

        return pdPackingNote.getNotAssignedDelNotes(routeControl);
    }

    /**
     * {@inheritDoc}
     */
    @AbsTransactional(doCommit = true)
    public void assignPackingNotesToRC(RouteControl routeControl, ArrayList packingNotes) throws ServerArchipelException {

        // The module check is made once before the loop, not once per note.
        boolean hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
        for (Iterator it = packingNotes.iterator(); it.hasNext();) {
            PackingNote packingNote = (PackingNote) it.next();
            pdStop.loadInfo(packingNote.getStop());
            packingNote.getStop().setRouteControl(routeControl);
            // A services value of 1 on the stop is reset to 0 and the stop saved; other values are
            // left as they are and the stop is not stored here.
            if (packingNote.getStop().getServices() == 1) {
                packingNote.getStop().setServices(0);
                pdStop.store(packingNote.getStop());
            }
            // update pn with the new stop
            pdPackingNote.updatePackingNoteWithStopForDelivery(packingNote.getID(), packingNote.getStop());

            // Only with the RESIDENTDELNOTE module, and only for notes whose ORIGIN is 13, are the
            // client delivery notes moved to the note's stop.
            if (hasRESIDENTDELNOTE) {
                long origin = HelperService.getIDByCode("PACKINGNOTE", "PACKINGNOTE_ID", "ORIGIN",
                        Long.valueOf(packingNote.getID()));

                if (origin == 13L) {
                    pdClientDeliveryNote.updateAllCDNsBelongingToPN(packingNote.getStop(), packingNote.getID());
                }
            }
        }
        // updates routeControl packing status
        // all packing notes are assigned to rc, so true is sent
        pdRouteControl.loadInfo(routeControl);
        pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(routeControl, true);

    }

    /**
     * {@inheritDoc}
     */
    public ArrayList getWeightsForReport(long minCust, long maxCust, long minDep, long maxDep, String minWCat,
            String maxWCat, long lminDate, long lmaxDate, boolean showDepartments) throws ServerArchipelException {

        java.sql.Date minDate = ABSUtil.fromLongToDate(lminDate);
        java.sql.Date maxDate = ABSUtil.fromLongToDate(lmaxDate);
        return pdWeighingHistory.getWeightsForReport(minCust, maxCust, minDep, maxDep, minWCat, maxWCat, minDate,
                maxDate, showDepartments);
    }

    /**
     * {@inheritDoc}
     */
    public String getRouteListInstructions(long routeStopID) throws ServerArchipelException {

        return pdRouteStop.getRouteListInstructions(routeStopID);
    }

    /**
     * {@inheritDoc}
     */
    public boolean existsBulkPackingNotes(long customerID, long departmentID) throws ServerArchipelException {

        return pdPackingNote.existsBulkPackingNotes(customerID, departmentID);
    }

    /**
     * {@inheritDoc}
     */
    public void checkOnSiteInvLimit(long customerID, long productID, long sizeID, long finishingMethodID, int qty,
            long ldate) throws ServerArchipelException {

        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        deliveryService.checkOnSiteInvLimit(customerID, productID, sizeID, finishingMethodID, qty, date);
    }

    /**
     * Returns a list of packing notes used in report selection
     * 
     * @param sc the selection criteria for packing notes
     * @return the ArrayList with minimum of details
     * @exception ServerArchipelException in case of error
     */
    public ArrayList getAllPackingNotesForCombo(SelectionCriteria sc) throws ServerArchipelException {
        return pdPackingNote.getCollectionForCombo(sc);
    }

    /**
     * Add a bin packing note based on a bulk packing note.
     * 
     * @param bulkNoteID packing note that will be the bulk note
     * @return the created packing note
     * @exception ServerArchipelException in case of error
     */
    @AbsTransactional(doCommit = true)
    public PersistentObject addBinDeliveryNote(long bulkNoteID) throws ServerArchipelException {
        PackingNote bulkNote = new PackingNote(bulkNoteID);

        pdPackingNote.loadInfo(bulkNote);
        pdStatus.loadInfo(bulkNote.getStatus());

        // get a copy of bulk
        PackingNote binNote = bulkNote.makeCopy();
        binNote.setBulkPackingNoteID(bulkNote.getID());
        binNote.setOrigin(7);
        binNote.setStatus(deliveryService.getStatus("PN", "20"));
        binNote.setNoteNumber(0L);
        binNote.setCreationTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
        binNote.setEmailMayBeSent(false);

        // The bulk note's lines are reused with all amounts set to zero and flagged 'I' for
        // insert, so the bin note gets the same products with no quantities.
        ArrayList lines = pdPackingNoteLine.loadAll(bulkNoteID);
        if (lines != null) {
            for (Iterator it = lines.iterator(); it.hasNext();) {
                PackingNoteLine pnl = (PackingNoteLine) it.next();
                pnl.setToBeDeliveredAmount(0);
                pnl.setDeliveredAmount(0);
                pnl.setStandardAmount(0);
                pnl.setVariationAmount(0);
                pnl.setDbFlag('I');
            }
        }
        binNote.setAllPackingNoteLines(lines);
        binNote.setID(pdPackingNote.create(binNote));
        // The timestamp is re-read after create so the returned note can be stored later without a
        // record-changed conflict.
        POUpdateInfo po = PersistenceDelegate.getPOUpdateInfo("PACKINGNOTE", binNote.getID(), getSession().getLocale());
        binNote.setTimestamp(po.getTimestamp());

        // A bulk note still at status "10" is moved to the bin note's status "20"; a bulk note at
        // any other status is left unchanged.
        if (bulkNote.getStatus().getCode().equals("10")) {
            bulkNote.setStatus(binNote.getStatus());
            pdPackingNote.store(bulkNote);
        }

        return binNote;
    }

    /**
     * Cancels a bin packing note and synchronizes the lines of its bulk packing note.
     * 
     * @param packingnoteID bin packing note id
     * @throws ServerArchipelException in case of error
     */
    @AbsTransactional(doCommit = true)
    public void cancelBinPackingNote(long packingnoteID) throws ServerArchipelException {
        Status status = deliveryService.getStatus("PN", "40");
        PackingNote pn = new PackingNote(packingnoteID);
        pdPackingNote.loadInfo(pn);
        // The bulk note id is read before the cancel so its lines can be synchronized afterwards.
        long bulkNoteID = pn.getBulkPackingNoteID();

        DeliveryNoteProcessing dnp = Main.getBean(DeliveryNoteProcessing.class);
        dnp.initialize(false, null);
        dnp.cancelPackingNote(null, pn, status.getID(), false);

        // The bin note's lines are read after the cancel; each product, size and finishing method
        // combination is synchronized on the bulk note. A null list skips the step.
        ArrayList lines = pdPackingNoteLine.loadAll(packingnoteID);
        if (lines != null) {
            for (Iterator it = lines.iterator(); it.hasNext();) {
                PackingNoteLine pnl = (PackingNoteLine) it.next();
                pdPackingNoteLine.synchronizeBulkPackingNoteLine(bulkNoteID, pnl.getProduct().getID(), pnl
                        .getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
            }
        }
    }

    /**
     * add new container
     * 
     * @param obj container
     * @return PK of the newly inserted container
     * @throws ServerArchipelException when an error occurs
     */
    @AbsTransactional(doCommit = true)
    public long addContainer(Container obj) throws ServerArchipelException {
        Container container = obj;
        // The create must come first so the scan record is made for a container that already has
        // its generated key.
        container.setID(pdContainer.create(obj));

        // Every container change writes a scan with a fixed code: 550 on add, 580 on update, 560
        // on inactivation.
        ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 550L);
        pdContainerScan.create(containerScan);
        return container.getID();
    }

    /**
     * {@inheritDoc}
     */
    @AbsTransactional(doCommit = true)
    public void updateContainer(Container container) throws ServerArchipelException {
        pdContainer.store(container);
        ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 580L);
        pdContainerScan.create(containerScan);
    }

    /**
     * {@inheritDoc}
     */
    @AbsTransactional(doCommit = true)
    public void inactivateContainer(PersistentObject obj) throws ServerArchipelException {
        // Inactivation only stores the container as given, so the caller must already have set its
        // inactive state.
        Container container = (Container) obj;
        pdContainer.store(container);
        ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 560L);
        pdContainerScan.create(containerScan);
    }

    /**
     * Processes the bulk packing note.
     * 
     * @param packingnoteID the PK of the packing note
     * @param consignmentNote boolean true if a consignment note should be generated too.
     * @return consignment note
     * @throws ServerArchipelException when an error occurs
     */
    @AbsTransactional(doCommit = true)
    public ConsignmentNote processBulkPackingNote(long packingnoteID, boolean consignmentNote)
            throws ServerArchipelException {
        DeliveryNoteProcessing dnp = Main.getBean(DeliveryNoteProcessing.class);
        dnp.initialize(false, null);
        return dnp.processBulkPackingNote(packingnoteID, consignmentNote);
    }

    /**
     * All notes go through one DeliveryNoteProcessing instance in one transaction; the result list
     * keeps the order of the given ids.
     */
    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> processBulkPackingNotes(List<Long> packingNoteIDs, boolean consignmentNote)
            throws ServerArchipelException {
        List<ConsignmentNote> consignmentNotes = new ArrayList<ConsignmentNote>(packingNoteIDs.size());
        DeliveryNoteProcessing dnp = Main.getBean(DeliveryNoteProcessing.class);
        dnp.initialize(false, null);
        for (Long id : packingNoteIDs) {
            consignmentNotes.add(dnp.processBulkPackingNote(id, consignmentNote));
        }
        return consignmentNotes;
    }

    /**
     * {@inheritDoc}
     */
    public PersistentObject getContainer(String idCode) throws ServerArchipelException {
        return pdContainer.getContainer(idCode);
    }

    /**
     * {@inheritDoc}
     */
    public long getContainerID(SelectionCriteria sc) throws ServerArchipelException {
        return pdContainer.getContainerID(sc);
    }

    /**
     * {@inheritDoc}
     */
    @AbsTransactional(doCommit = true)
    public long addPackingNoteContainer(PackingNoteContainer obj) throws ServerArchipelException {

        return pdPackingNoteContainer.create(obj);
    }

	@AbsTransactional(doCommit=true)
	public void updatePackingNoteContainer(PackingNoteContainer obj)
				throws ServerArchipelException {

			pdPackingNoteContainer.store(obj);

	}

	public PersistentObject  getPackingNoteContainer(long id)
				throws ServerArchipelException {

		PackingNoteContainer pnc = new PackingNoteContainer(id);

		pdPackingNoteContainer.load(pnc);

		return pnc;
	}

	@AbsTransactional(doCommit=true)
	public void deletePackingNoteContainer(long id)
				throws ServerArchipelException {

		   pdPackingNoteContainer.remove(id);

	}

	public ArrayList getAllPackingNoteContainerForPN(long id)
				throws ServerArchipelException {

		   return pdPackingNoteContainer.loadAll(id);

	}

	@AbsTransactional(doCommit=true)
	public void changeContainerIDCode(Container container, String newIDCode, boolean isPrimary)
			throws ServerArchipelException {

		// load the container with a lock to be sure that we use the last record
		pdContainer.lockAndGetUpdateInfo(container);

		// change the ID code
		pdContainer.changeIDCode(container.getID(), newIDCode, isPrimary);

		// create a scan for the old ID
		ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 590);

		pdContainerScan.create(containerScan);

		// store the new ID on the container
		if (isPrimary) {
			// Only the in-memory container is updated here; the database change was already made
			// by changeIDCode above, so both must stay in step.
			container.setPrimaryID(newIDCode);
		} else {
			container.setSecondaryID(newIDCode);
		}

		// create a scan for the new ID, 1000 ms later so that both scans keep their order by timestamp
		ContainerScan newContainerScan = container.makeScan(getSession().toUserSession(), 591);
		// The replacement scan is stamped one second ahead so that, when scans are ordered by
		// timestamp, the scan for the old ID (590) always sorts before the scan for the new ID
		// (591), even if both are created within the same millisecond.
		newContainerScan.setScanTimestamp(new Timestamp(System.currentTimeMillis()+1000));
		pdContainerScan.create(newContainerScan);
	}

	@AbsTransactional(doCommit=true)
	public void addContainerSecondaryID(Container container, String newIDCode)
			throws ServerArchipelException {

		// load the container with a lock to be sure that we use the last record
		pdContainer.lockAndGetUpdateInfo(container);

		// add the secondary ID code
		pdContainer.addSecondaryID(container.getID(), newIDCode);

		container.setSecondaryID(newIDCode);

		// create a scan for the added secondary ID
		ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 580);

		pdContainerScan.create(containerScan);

	}

	public String getContainerPrimaryOrSecondaryID(long containerID, boolean primaryID)
				throws ServerArchipelException {
		String id;
		if (primaryID)
			id = pdContainer.getPrimaryID(containerID);
		else
			id = pdContainer.getSecondaryID(containerID);

		return id;
	}

	public ArrayList getDeliveriesToAllocatePerDepartment(long custID,
												 long languageID,
												 long date,
												 long fromDipID,
												 long toDipID,
												 long replenishmentScheduleID,
												 boolean isFromNewWeb)
			throws ServerArchipelException {
		
		// Requests from the new web pass the date in the form ABSUtil.fromLongToDate expects;
		// other callers pass epoch milliseconds, which go straight into java.sql.Date.
		if (isFromNewWeb) {
			return pdDeliveryHistory.getDeliveriesToAllocate(custID, languageID,
					ABSUtil.fromLongToDate(date), fromDipID, toDipID, replenishmentScheduleID, isFromNewWeb);
		}
		else {
			return pdDeliveryHistory.getDeliveriesToAllocate(custID, languageID,
					new Date(date), fromDipID, toDipID, replenishmentScheduleID, isFromNewWeb);			
		}
	}

	public ArrayList getAllPackingDeliveryNotes(SelectionCriteria selectionCriteria,boolean bulk)
			throws ServerArchipelException {

		return pdPackingNote.getDetailsCollection(selectionCriteria,bulk);
	}

	public int getNumberOfContainersPerDeliveryNote(long packingNoteID) throws ServerArchipelException {
		return pdPackingNoteContainer.getNumberOfContainersPerDeliveryNote(packingNoteID);
	}

	public ArrayList getAllDistinctRouteNumbersForCombo(long plantID) throws ServerArchipelException{
		return pdRoute.getAllDistinctRouteNumbersForCombo(plantID);
	}

	public LinenAssistantDownloadReturnParam linenAssistantDownload(String plantCode, String pdaCode, String version) throws ServerArchipelException {
		return Main.getBean(LinenAssistantPDA.class).exportData(plantCode,pdaCode,version);
	}

	public long linenAssistantUpload(String plantCode, String pdaCode, String version, UploadInfoParam uip) throws ServerArchipelException {
		return Main.getBean(LinenAssistantPDA.class).importData(plantCode, pdaCode, version,uip);
	}

	public long linenAssistantTransferCounts2(String plantCode, String pdaCode, String version, String confirmYN, UploadInfoParam uip) throws ServerArchipelException {
		return Main.getBean(LinenAssistantPDA.class).importData2(plantCode, pdaCode, version,confirmYN,uip);
	}


	public LinenAssistantDownload linenAssistantTransferFixedInfo(String plantCode, String pdaCode, 
			String version, int versionMethod)
			throws ServerArchipelException {
		
		// create a session for the webservice
		Session webServiceSession = WebServiceProcess.createWebServiceSession(getSession(), getSession().getWorkstation().getCode());
		boolean nestedSessionStarted = false;
		
		// The nested session is always ended in finally, also when the export throws, so the
		// caller's session is restored.
		try {
			// start nested session & use it.
			AppServer.startNestedSession(webServiceSession);
			// Version methods 4 and 5 have their own export; every other value, including 3, uses
			// exportData3.
			switch (versionMethod) {
			  case 4 : 	
				return Main.getBean(LinenAssistantPDA.class).exportData4(plantCode,pdaCode,version);				
			  case 5: 
				  return Main.getBean(LinenAssistantPDA.class).exportData5(plantCode,pdaCode,version);
			  default: return Main.getBean(LinenAssistantPDA.class).exportData3(plantCode,pdaCode,version);
			}
			
		} finally {
			// end the nested session
			AppServer.endNestedSession();
		}		
	}	

	public long linenAssistantTransferCounts(String plantCode, String pdaCode,
			String version, String confirmYN, Upload uploadInfo,int versNrMethod)
							throws ServerArchipelException {
		
		// create a session for the webservice
		Session webServiceSession = WebServiceProcess.createWebServiceSession(getSession(), getSession().getWorkstation().getCode());
		
		// As with the fixed info transfer, finally always ends the nested web service session,
		// even when the import fails.
		try {
			// start nested session & use it.
			AppServer.startNestedSession(webServiceSession);
				
			// Version methods 4 and 5 have their own import; any other value falls back to
			// importData3.
			switch (versNrMethod) {
			case 4: return Main.getBean(LinenAssistantPDA.class).importData4(plantCode, pdaCode, version,confirmYN,uploadInfo);
			case 5: return Main.getBean(LinenAssistantPDA.class).importData5(plantCode, pdaCode, version,confirmYN,uploadInfo);
			default: return Main.getBean(LinenAssistantPDA.class).importData3(plantCode, pdaCode, version,confirmYN,uploadInfo);
			}
						
		} finally {
			// end the nested session
			AppServer.endNestedSession();
		}		
	}

	public double getTheoreticalWeightOfPackingNote(long packingNoteID,boolean size) throws ServerArchipelException {
		return pdPackingNote.getTheoreticalWeightOfPackingNote(packingNoteID,size);
	}

	@AbsTransactional(doCommit=true)
	public void storeAllPackingNotesLines(long packingNoteID,ArrayList packingNotelines) throws ServerArchipelException {
		pdPackingNoteLine.storeAll(packingNoteID,packingNotelines);
	}

	public boolean hasShortagesForReport(long bulkPackingnoteID) throws ServerArchipelException {
		return pdPackingNote.hasShortagesForReport(bulkPackingnoteID);
	}

	public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, long ldate,int typeOfMerchandise, long deliveryPointID) throws ServerArchipelException {
		Date date = ABSUtil.fromLongToDate(ldate);
		ArrayList al= pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(customerID, date,typeOfMerchandise,deliveryPointID);
		// the date at index 1 is returned as a long
		al.set(1, ABSUtil.fromDateToLong((Date)al.get(1)));
		return al;
	}

	public void checkOnSiteInvLimitCircInventory(long customerID,long productID, long sizeDefinitionID,
			long finishingMethodID, int qty, long deliveryDate) throws ServerArchipelException {
		Date date = ABSUtil.fromLongToDate(deliveryDate);
		deliveryService.checkOnSiteInvLimitCircInventory(customerID, productID, sizeDefinitionID, finishingMethodID, qty, date);
	}

	@AbsTransactional(doCommit=true)
	public void exportSortBatches(ArrayList batches,SortBatch sortbatch,boolean alternatesorting)
					throws ServerArchipelException {

			// A setting value of 0 selects the standard interface; for any other value this method
			// exports nothing.
			int sortBatchInterface = AppServer.getIntSettingValue("SORTBATCHINTERFACE");

			// only the standard interface exports here
			switch (sortBatchInterface) {
				case 0:
				{
					deliveryService.exportSortBatches_StandardInterface(batches,sortbatch,alternatesorting);
					break;
				}
				default:
				{
					break;
				}
				}
	}

	public ArrayList getSortBatchContentsForLuumakiExport(long sortBatchID) throws ServerArchipelException {
		ArrayList result = null;
		// The current date is used both to select the contents and to pick the valid product list
		// entry per customer.
		Date cDate  = new Date(System.currentTimeMillis());
		result = pdSortBatchContents.getSortBatcheContentsForExportToLuumaki(sortBatchID, cDate);
		// A null or empty result is returned as it is, without any enrichment.
		if ((result!=null) && (result.size() > 0)) {
			SortBatchContents sbc = null;
			ArrayList flags = null;
			String sortAddress = null;
			Iterator it2 = null;
			Flag f = null;
			
			Iterator it = result.iterator();
			String hlp="";
		
		while (it.hasNext()) {
			sbc = (SortBatchContents) it.next();
			// the first non-empty sort address of the item's flags wins
			flags = sbc.getUniqueItemNonPool().getAllUniqueItemFlags();
			sortAddress = null;
			if (flags!=null && flags.size() > 0) {
				it2 = flags.iterator();
				// The loop stops at the first flag whose sort address is non-null and not blank;
				// blank addresses are turned into null so the search continues with the next flag.
				while (sortAddress==null && it2.hasNext()) {
					f = (Flag) it2.next();
					sortAddress = f.getSortAddress();
					if (sortAddress!=null && sortAddress.trim().equalsIgnoreCase("")) {
						sortAddress = null;
					}
				}
			}
			// This repeats the blank check so that a blank address can never reach the fallback
			// test below as a non-null value.
			if (sortAddress!=null && sortAddress.trim().equalsIgnoreCase("")) sortAddress = null;
			if (sortAddress==null) {
				// fall back to the product list of the customer, with and then without finishing method
				long finMethID = -1;
				if (sbc.getUniqueItemNonPool().getFinishingMethod()!=null) {
					finMethID = sbc.getUniqueItemNonPool().getFinishingMethod().getID();
				}
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(cDate, sbc.getCustomer().getID(), sbc.getUniqueItemNonPool().getProduct().getID(), sbc.getUniqueItemNonPool().getSizeDefinition().getID(), finMethID, -1, false);
				if (plpc!=null) {
					sortAddress = pdProductListPerCustomer.getSortAddressForPlpcIdAndPlantId(plpc.getID(),sbc.getSortBatch().getPlant().getID());
				} else if (finMethID>0) {
					plpc = pdProductListPerCustomer.getProductListPerCustomer(cDate, sbc.getCustomer().getID(), sbc.getUniqueItemNonPool().getProduct().getID(), sbc.getUniqueItemNonPool().getSizeDefinition().getID(), -1L, -1, false);
					if (plpc!=null) {
						sortAddress = pdProductListPerCustomer.getSortAddressForPlpcIdAndPlantId(plpc.getID(),sbc.getSortBatch().getPlant().getID());
					}
				}
			}
			// The sort string may stay null when neither the flags nor the customer product list
			// yield an address.
			sbc.setSortString(sortAddress);
			// The transport article is only looked up when the item has both a wearer employment
			// and a finishing method; otherwise the card number is left untouched.
			if ((sbc.getUniqueItemNonPool().getWearerEmployment()!=null) && (sbc.getUniqueItemNonPool().getFinishingMethod() !=null)){
			hlp = pdStandardDelivery.getTransportArticleForLuumakiExport(sbc.getUniqueItemNonPool().getWearerEmployment().getDistributionPoint().getID(),
																						sbc.getUniqueItemNonPool().getProduct().getID(),
																						sbc.getUniqueItemNonPool().getSizeDefinition().getID(),
																						sbc.getUniqueItemNonPool().getFinishingMethod().getID());
			
			// The card number of the wearer employment is overwritten in memory with the transport
			// article, so the export reads it from there.
			sbc.getUniqueItemNonPool().getWearerEmployment().setCardNumber(hlp);
			}
		}
		
		}
		return result;
	}
	@AbsTransactional(doCommit=true)
	public void resetSortBatchExportData(ArrayList batches) throws ServerArchipelException {
		// A null or empty list is ignored, so the data layer is never called without batches.
		if ((batches==null) || (batches.size()==0)) return;
		pdSortBatch.resetSortBatchExportFlag(batches);
	}

	public boolean isSortBatchSorted(long routeStopID, long sortBatchDefinitionID) throws ServerArchipelException {
		return pdSortBatch.isSortBatchSorted(routeStopID, sortBatchDefinitionID);
	}

	public void printASCIIContainerStickers(CallbackObject mo,long packingNoteID,int noOfCopies) throws ServerArchipelException {
		PrintContainerStickerLavantex p = Main.getBean(PrintContainerStickerLavantex.class);
		p.printStickers(mo,packingNoteID,noOfCopies);
	}

	public void exportDeliveryInfoToPassePartout(CallbackObject mo,long beginDate, long untilDate) throws ServerArchipelException {
		ExportDeliveryInfoToPassePartout m = Main.getBean(ExportDeliveryInfoToPassePartout.class);
		m.exportDeliveryInfoToPassePartout(mo,ABSUtil.fromLongToDate(beginDate),ABSUtil.fromLongToDate(untilDate));
	}

	public long getNoOfCustGDefTaxChangedForWeighingCategory(long weighingCategoryID, long newTaxID) throws ServerArchipelException {
		return pdWeighingCategory.getNoOfCustGDefTaxChangedForWeighingCategory(weighingCategoryID, newTaxID);
	}

	public long getInvoiceBUForSalesNote(long customerID,long productID) throws ServerArchipelException {
		return pdCustomerActivities.getInvoiceBUForProduct(customerID, productID);
	}

	public void printASCIIDeliveryNote(CallbackObject mo,ArrayList packingNoteIDs,int numberOfCopies,boolean passNumbers) throws ServerArchipelException {
		PrintDeliveryNoteLavantex m = Main.getBean(PrintDeliveryNoteLavantex.class);
		m.printDeliveryNotes(mo,packingNoteIDs,numberOfCopies,passNumbers);
	}

	public boolean areDeliveryScansAvailable(long packingNoteID, long businessUnitID,
			long customerID, long distributionPointID,long deliveryPointID, long routeControlID, long stopID,long plantDepartmentID,
			long deliveryDate, long invoiceBU_ID) throws ServerArchipelException {

		DeliveryNoteProcessing dnp = Main.getBean(DeliveryNoteProcessing.class);
		// The processing bean must be initialized before the scan check is made.
		dnp.initialize(false,null);
		return dnp.areDeliveryScansAvailable(packingNoteID, businessUnitID, customerID, distributionPointID,
				deliveryPointID, routeControlID, stopID, plantDepartmentID, ABSUtil.fromLongToDate(deliveryDate), invoiceBU_ID);

	}
	
	/* ===========================================================================
	 ========================= CLEAN COUNTS  =================================
	============================================================================*/

	public ArrayList getAllDeliveryVariationsAndCleanCounts(long distributionPointID, long deliveryDateL,
			long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId)
			throws ServerArchipelException {

		java.sql.Date deliveryDate = ABSUtil.fromLongToDate(deliveryDateL);
		return pdCleanCountDelivery.getAllDeliveryVariationsAndCleanCounts(distributionPointID, deliveryDate,processingBusinessUnitId,
				internalBusinessUnitId, processingPlantDepartmentId, internalPlantDepartmentId);
	}
	
	public ArrayList getAllRecordsForCleanCountTable(long distributionPointID, long deliveryDateLong, long processingBusinessUnitId, long internalBusinessUnitId,
			long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException {

		return pdCleanCountDelivery.getAllRecordsForCleanCountTable(distributionPointID,
				ABSUtil.fromLongToDate(deliveryDateLong), processingBusinessUnitId, internalBusinessUnitId, processingPlantDepartmentId, internalPlantDepartmentId);
	}

	@AbsTransactional(doCommit=true)
	public long addCleanCountDelivery(PersistentObject po) throws ServerArchipelException {

		CleanCountDelivery ccd = (CleanCountDelivery)po;
		pdProduct.loadInfo(ccd.getProduct());

		
		// add an entry for history in Optima
		if(getSession().getCurrentBatchJob() != null) {
			ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
			scanProcedures.initialize(null);
			scanProcedures.createOptimaHistory(ccd.getProduct(), ccd.getQuantity(), true); 
		}
		
		// The product info is loaded first, and the record is created before the batch job
		// content, so the latter works on a stored record with a valid ID.
		ccd.setID(pdCleanCountDelivery.create(ccd));
		deliveryService.createBatchJobContentAndCpl(ccd, false);
		
		return ccd.getID();
	}
	
	@AbsTransactional(doCommit=true)
	public SortingColor updateCleanCountDeliveries(long deliveryDate, ArrayList cleanCounts, boolean manualDeliveryDate) throws ServerArchipelException {

		SortingColor sc = null;
		// Only the sorting color of the last clean count is returned; it stays null when the list
		// is empty.
		for (Iterator it = cleanCounts.iterator(); it.hasNext() ;) {
			CleanCountDelivery ccd = (CleanCountDelivery)it.next();
			
			// load the product
			pdProduct.loadInfo(ccd.getProduct());
			
			// add an entry for history in Optima
			if(getSession().getCurrentBatchJob() != null) {
				// The Optima quantity is the sum of the normal and the COG deliveries, for example
				// 10 delivered and 2 COG give 12.
				deliveryService.createOptimaHistory(ccd.getProduct(), ccd.getDelivered() + ccd.getDeliveredCOG(), true);			
			}
			
			// create record in DB for CleanCountDelivery (if needed)
			if(ccd.getID() <= 0) {
				ccd.setQuantity(ccd.getDelivered());
				ccd.setQuantityCOG(ccd.getDeliveredCOG());
				ccd.setDeliveryDate(ABSUtil.fromLongToDate(deliveryDate));
				pdCleanCountDelivery.create(ccd);
			}
			else {
				// otherwise update the existing record
				pdCleanCountDelivery.loadInfo(ccd);
				// A stored record with an older delivery date is not changed; a new record is
				// created for the new date instead.
				if(ABSUtil.compareSQLDates(ccd.getDeliveryDate(),ABSUtil.fromLongToDate(deliveryDate)) < 0) {
					// the stored record has an older date -> create a new record with the new date
					ccd.setDeliveryDate(ABSUtil.fromLongToDate(deliveryDate));			
					ccd.setQuantity(ccd.getDelivered());
					ccd.setQuantityCOG(ccd.getDeliveredCOG());
					pdCleanCountDelivery.create(ccd);				
				}
				else {
					// add the delivered quantities to the stored record
					ccd.setQuantity(ccd.getQuantity() + ccd.getDelivered());
					ccd.setQuantityCOG(ccd.getQuantityCOG() + ccd.getDeliveredCOG());			
					pdCleanCountDelivery.store(ccd);
				}
			}
			// The batch job content is created after each record is stored, so it always sees the
			// final quantities and date.
			sc = deliveryService.createBatchJobContentAndCpl(ccd, manualDeliveryDate);
		}
		return sc;
	}	
	// ==================================================================================================
	// ========================== clean count end =======================================================
	// ==================================================================================================	
	
	 public ArrayList getAllOptimaHistoryPerDate(long plantID, long ldate) throws ServerArchipelException {
			Date date = ABSUtil.fromLongToDate(ldate);
			return pdOptimaHistory.getAllOptimaHistoryPerDate(plantID, date);
	}


	// ==================================================================================================
	// ===========================-- OPTIMA --===========================================================
	// ==================================================================================================	
	
		public ArrayList getAllOptimaNormOnDay(long plantID, long dayID) throws ServerArchipelException {
			return pdOptimaNorm.getAllOptimaNormOnDay(plantID, dayID);
		}

		public ArrayList getAllRouteStopsForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, long drivingDate) throws ServerArchipelException {
			Date date = ABSUtil.fromLongToDate(drivingDate);
			return pdRouteStop.getAllRouteStopsForCustomerForDay(customerID, dayID, plantID, deliveryPointID, date);	
		}

	// ==================================================================================================
	// ==========================END -- OPTIMA --========================================================
	// ==================================================================================================	

	public ArrayList getContainersDifferenceForDeliveryNote(long customerID, ArrayList excludeContainers) throws ServerArchipelException {
		
		return pdContainer.getContainersDifferenceForDeliveryNote(customerID,excludeContainers);
	
	}
	
	@AbsTransactional(doCommit=true)
	public ArrayList updatePackingNoteForShowOnInvoiceAppendix(long packingNoteID, boolean newShowOnInvoiceAppendix)
												throws ServerArchipelException {
	
		return pdPackingNote.updatePackingNoteForShowOnInvoiceAppendix(packingNoteID, newShowOnInvoiceAppendix);
	
	}

	/**
	 * The delivery date arrives as a long and is converted to a java.sql.Date before delegating;
	 * commit happens through the transactional annotation, not here.
	 */
	@AbsTransactional(doCommit = true)
	public ArrayList generateDeliveryNotesFromWorkOrder(CallbackObject progress, long employeeID, long ldeliveryDate, long plantDepartmentID,
			WorkOrder workOrder) throws ServerArchipelException {
		java.sql.Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		return this.deliveryService.generateDeliveryNotesFromWorkOrder(progress, employeeID, deliveryDate, plantDepartmentID, workOrder);
	}

	/**
	 * True when at least one delivery scan exists for the work order in the session's current
	 * business unit.
	 */
	public boolean existsDeliveryScans(long workOrderID) throws ServerArchipelException {
		ArrayList al = this.pdDeliveryScan.getDeliveryScansForWorkOrder(this.getSession().getCurrentBusinessUnit().getID(), workOrderID, true);
		if (al != null && al.size() >= 1) {
			return true;
		}
		return false;
	}

	public boolean existsDeliveryScansForProdSizeFmPN(long productID, long sizeDefID, long finMethID, long pnID) throws ServerArchipelException {
		return this.pdDeliveryScan.existsDeliveryScanforProduct(productID, sizeDefID, finMethID, pnID);
	}

	/**
	 * A missing company short name is treated as an empty string, so the comparison with the BDE
	 * code cannot fail on null and simply yields false.
	 */
	public boolean packingNoteContainsWiperBox(long packingNoteID) throws ServerArchipelException {
		String companyShortName = AppServer.getInstance().getCompanyShortName();
		if (companyShortName == null) {
			companyShortName = "";
		}
		boolean isBDE = (CustomerCode.BDE.getCode()).equalsIgnoreCase(companyShortName);
		return this.pdPackingNote.containsWiperBox(packingNoteID, isBDE);
	}

	/**
	 * Only the BDE company uses the BDE query; every other company, including one with no short
	 * name, gets the BNL variant.
	 */
	public ArrayList getPackingNotesForWiperSticker(ArrayList packingNoteIDs) throws ServerArchipelException {
		String companyShortName = AppServer.getInstance().getCompanyShortName();
		if (companyShortName == null) {
			companyShortName = "";
		}
		boolean isBDE = (CustomerCode.BDE.getCode()).equalsIgnoreCase(companyShortName);
		if (isBDE) {
			return this.pdPackingNote.getPackingNotesForWiperStickerBDE(packingNoteIDs);
		} else { // Any other company: print the wiperSticker for wiperboxes
			return this.pdPackingNote.getPackingNotesForWiperStickerBNL(packingNoteIDs);
		}
	}

	public BusinessUnit getBusinessUnitForRoute(long routeID) throws ServerArchipelException {
		return this.pdRoute.getBusinessUnitForRoute(routeID);
	}

	public long getBusinessUnitIDForRouteCustomerAndDrivingDate(long routeID, long customerID, long drivingDate) throws ServerArchipelException {
		return this.pdRouteControl.getBusinessUnitIDForRouteControl(routeID, customerID, ABSUtil.fromLongToDate(drivingDate));
	}

	public BusinessUnit getInvoiceBusinessUnitForRoute(long routeID) throws ServerArchipelException {
		return this.pdRoute.getInvoiceBusinessUnitForRoute(routeID);
	}

	/**
	 * One ScanProcedures instance, initialized once, is reused for every route control in the
	 * list; all relinks share the committed transaction.
	 */
	@AbsTransactional(doCommit = true)
	public void relinkOutStandingDelScansForAllRoutes(ArrayList routeControls) throws ServerArchipelException {
		Iterator it = routeControls.iterator();
		ScanProcedures scan = Main.getBean(ScanProcedures.class);
		scan.initialize(null);
		while (it.hasNext()) {
			RouteControl rc = (RouteControl) it.next();
			scan.relinkOutStandingDelScans(rc);
		}
	}

	/**
	 * Unlike most writers here this method has no doCommit annotation; it commits explicitly and
	 * only when testRun is false, so a test run leaves its changes uncommitted.
	 */
	public void exportToExternalRouteOptimization(CallbackObject pl, long lDrivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes,
			boolean testRun) throws ServerArchipelException {
		java.sql.Date drivingDate = ABSUtil.fromLongToDate(lDrivingDate);
		Main.getBean(ExternalRouteOptimizingProcedures.class).doExport(pl, drivingDate, minRouteNumber, maxRouteNumber, allRoutes);
		// testRun is not passed to doExport; it only decides whether the export's changes are
		// committed.
		if (!testRun) {
			Transaction.commit();
		}
	}

	/**
	 * testRun is passed to the import and also suppresses the commit, so a test run leaves route
	 * stops unchanged.
	 */
	public void importRouteStopChangesFromExternalRouteOptimization(CallbackObject pl, boolean testRun) throws ServerArchipelException {
		Main.getBean(ExternalRouteOptimizingProcedures.class).doImportRouteStopChanges(pl, testRun);
		if (!testRun) {
			Transaction.commit();
		}
	}

	/**
	 * Each matching standard delivery line adds its amounts into the same table, which is passed
	 * back in and returned each time, so totals accumulate across lines. With no matching lines an
	 * empty table is returned.
	 */
	public Hashtable getDeliveredAmountsPerWeek(long customerID, long deptID, String prodCode, String sizeCode, long distribPointID, int year)
			throws ServerArchipelException {
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		ArrayList listSDL = this.pdStandardDeliveryLine.getStandardDeliveriesLines(customerID, deptID, prodCode, sizeCode, distribPointID);
		Hashtable weekAmounts = new Hashtable();
		// Controleren of Standard deliveries (lines)
		// bestaan voor de ingevulde selectiecriteria
		if (listSDL != null && listSDL.size() > 0) {
			Iterator itList = listSDL.iterator();
			while (itList.hasNext()) {
				StandardDeliveryLine sdl = (StandardDeliveryLine) itList.next();
				weekAmounts = deliverySchemesProcedures.getDeliveredAmountsPerWeek(year, sdl, true, customerID, true, weekAmounts);
			}
			return weekAmounts;
		}
		return weekAmounts;

	}

	/**
	 * This overload carries no doCommit annotation, unlike the list and address overloads below.
	 */
	public void printASCIIContainerStickerLST(long packingNoteID, int noOfColli) throws ServerArchipelException {
		PrintASCIIContainerStickerLST pLst = Main.getBean(PrintASCIIContainerStickerLST.class);
		pLst.printStickers(packingNoteID, noOfColli);
	}

	@AbsTransactional(doCommit = true)
	public void printASCIIContainerStickerLST(ArrayList packingNoteIDs, int noOfColli) throws ServerArchipelException {
		PrintASCIIContainerStickerLST pLst = Main.getBean(PrintASCIIContainerStickerLST.class);
		pLst.printStickers(packingNoteIDs, noOfColli);
	}

	@AbsTransactional(doCommit = true)
	public void printASCIIContainerStickerLST(String regionCode, int routeNumber, int stopNumber, String customerName, String customerExtraName1,
			long customerNumber, String customerStreet, String customerStreet2, String customerCity, long departmentNumber, int noOfColli,
			long pnlID) throws ServerArchipelException {
		PrintASCIIContainerStickerLST pLst = Main.getBean(PrintASCIIContainerStickerLST.class);
		pLst.printStickers(regionCode, routeNumber, stopNumber, customerName, customerExtraName1, customerNumber, customerStreet, customerStreet2,
				customerCity, departmentNumber, noOfColli, pnlID);
	}

	public boolean hasLinesWithPutup(long packingNotesID) throws ServerArchipelException {
		return this.pdPackingNote.hasLinesWithPutup(packingNotesID);
	}

	@AbsTransactional(doCommit = true)
	public void automaticReplacementUnitex(ArrayList rcList) throws ServerArchipelException {
		this.pdPackingNote.automaticReplacementUnitex(rcList);
	}

	public ArrayList getDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException {
		return this.pdDeliveryScheme.getDeliverySchemesPerRouteStop(routeStopID);
	}

	public PlantStruct exchangeCartAssistTestConnection(String plantCode, String version) throws ServerArchipelException {
		return Main.getBean(LinenAssistantPDA.class).exchangeCartAssistTestConnection(plantCode, version);
	}

	public ContainerStruct getContainerStockInfo(String plantCode, String containerIDCode, int countDayID, String version)
			throws ServerArchipelException {
		return Main.getBean(LinenAssistantPDA.class).getContainerStockInfo(plantCode, containerIDCode, countDayID, version);
	}

	/**
	 * The counts are processed inside a nested web-service session built from the caller's session
	 * and workstation code; the finally block ends that nested session even if processing throws.
	 */
	public ContainerStruct processContainerCounts(InputProcessContainer processContainer) throws ServerArchipelException {
		Session webServiceSession = WebServiceProcess.createWebServiceSession(getSession(), getSession().getWorkstation().getCode());
		try {
			AppServer.startNestedSession(webServiceSession);
			return Main.getBean(LinenAssistantPDA.class).processContainerCounts(processContainer);
		} finally {
			AppServer.endNestedSession();
		}
	}

	public boolean packingNoteHasDeliverableLine(long packingNoteID) throws ServerArchipelException {
		return this.pdPackingNote.packingNoteHasDeliverableLine(packingNoteID);
	}

	public boolean hasAnyLinesNotBulk(long packingNotesID) throws ServerArchipelException {
		return this.pdPackingNote.hasAnyLinesNotBulk(packingNotesID);
	}

	public boolean hasMoreBU() throws ServerArchipelException {
		return this.pdContainer.hasMoreBU();
	}

	/**
	 * Each entry may be either a StopVO or a Stop; anything else fails the cast and lands in the
	 * general catch, so the remaining stops are not processed.
	 */
	@AbsTransactional(doCommit = true)
	public void deleteNotVisitedStops(CallbackObject pl, ArrayList notVisitedStops) throws ServerArchipelException {
		// Cancelling ends the loop quietly and keeps the stops already handled; any other
		// exception is shown on the progress listener and passed to the server handler instead of
		// propagating to the caller.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.setNoOfUnitsBar(notVisitedStops.size());
			Iterator it = notVisitedStops.iterator();
			while (it.hasNext()) {
				StopVO stopVO = null;
				Stop stop = null;
				Object obj = it.next();
				if (obj instanceof StopVO) {
					stopVO = (StopVO) obj;
				} else {
					stop = (Stop) obj;
				}
				// Every field is read from whichever of stopVO or stop is non-null, so exactly one
				// of them is set for each entry.
				proxyPL.setMessage((stopVO != null ? stopVO.getStopNo() : stop.getStopNumber()) + "\t\t" + (stopVO != null ? stopVO.getCustomerNo() : stop.getCustomer().getNumber()) + " " + (stopVO != null ? stopVO.getCustomerName() : stop.getCustomer().getName()));
				//unlink the delivery notes from the stop
				this.pdPackingNote.unlinkPNFromStop((stopVO != null ? stopVO.getID() : stop.getID()));
				// unlink cancelled workorders from the stop
				this.pdWorkOrder.unlinkCancelledWOFromStop((stopVO != null ? stopVO.getID() : stop.getID()));
				// unlink soil tickets from the stop
				this.pdStop.unlinkFromStop((stopVO != null ? stopVO.getID() : stop.getID()), "SOILTICKET");
				// unlink proof of visit history from the stop
				this.pdStop.unlinkFromStop((stopVO != null ? stopVO.getID() : stop.getID()), "PROOFOFVISITHISTORY");
				// unlink contacts from the stop
				this.pdStop.unlinkFromStop((stopVO != null ? stopVO.getID() : stop.getID()), "CONTACT");
				//delete the stop
				this.pdStop.remove((stopVO != null ? stopVO.getID() : stop.getID()));
				// The bar advances only after the stop is removed, so a stop that throws is not
				// counted as done.
				proxyPL.incrementBar();
			}
		} catch (ProcessCancelledException e) {
			// normal cancelling of the operation
		} catch (Exception ex) {
			proxyPL.setErrorMessage(ex.getMessage());
			ExceptionHandlerServer.handle(ex, "");
		} finally {
			// endProcess runs on success, cancel and error alike, so the client's progress dialog
			// is always closed.
			proxyPL.endProcess(this.getSession());
		}
	}

	@AbsTransactional(doCommit = true)
	public void linkOrdersToRouteStatusControl(CallbackObject pl, ArrayList routeStatusControlIDs, String dialogCode)
			throws ServerArchipelException {
		Main.getBean(LinkOrdersToRouteStatusControlProcess.class).startProcess(pl, routeStatusControlIDs, dialogCode);

	}

	public ArrayList getAllContainersPerStopForGrid(long distributionPointID) throws ServerArchipelException {
		return this.pdContainersPerStop.getAllContainersPerStopForGrid(distributionPointID);
	}

	/**
	 * Both trailing flags are always passed as true.
	 */
	public ArrayList getAllDeliveryVariations(SelectionCriteria sc, boolean bIntcalculateAvgQty) throws ServerArchipelException {
		return this.pdDeliveryVariations.getCollection(sc, bIntcalculateAvgQty, true, true);
	}

	/**
	 * The two false flags are passed unchanged to the generator's addToDeliveryNote.
	 */
	@AbsTransactional(doCommit = true)
	public ArrayList addToDeliveryNote(PackingNote pn, ArrayList delVarID) throws ServerArchipelException {
		return Main.getBean(PackingNoteGenerator.class).addToDeliveryNote(pn, delVarID, false, false);
	}

	public ArrayList getAllRoutesForCustomerAndDrivingDate(long customerID, long drivingDate, boolean checkOnlyWeek) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(drivingDate);
		return this.pdRoute.getAllRoutesForCustomerAndDrivingDate(customerID, date, checkOnlyWeek);
	}

	/**
	 * Every ContainersPerStop in the list is created within one committed transaction; an element
	 * of another type fails the cast.
	 */
	@AbsTransactional(doCommit = true)
	public void addAllContainersPerStop(ArrayList ar) throws ServerArchipelException {
		Iterator it = ar.iterator();
		while (it.hasNext()) {
			ContainersPerStop cps = (ContainersPerStop) it.next();
			this.pdContainersPerStop.create(cps);
		}
	}

	public ArrayList getAllScansByRoute(SelectionCriteria sc) throws ServerArchipelException {
		return this.pdRoute.getAllScansByRoute(sc);
	}

	public RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID, boolean active) throws ServerArchipelException {
		return this.pdRouteStop.getRouteStopForCustRouteDelPoint(customerID, routeID, delpID, active);
	}

	/**
	 * Defaults active to false.
	 */
	public ArrayList getStopNumberAndRouteForDelDateCustDelPoint(long deliveryDate, long customerID, long delpID) throws ServerArchipelException {
		return getStopNumberAndRouteForDelDateCustDelPoint(deliveryDate, customerID, delpID, false);
	}

	public ArrayList getStopNumberAndRouteForDelDateCustDelPoint(long deliveryDate, long customerID, long delpID, boolean active)
			throws ServerArchipelException {
		return this.pdStop.getStopNumberAndRouteForDelDateCustDelPoint(ABSUtil.fromLongToDate(deliveryDate), customerID, delpID, active);
	}

	@AbsTransactional(doCommit = true)
	public void exportPDS(CallbackObject pl, ArrayList routeControlList) throws ServerArchipelException {
		// The procedure must be initialized before export is called.
		ExportPDSProcedure exportPDSProcedure = Main.getBean(ExportPDSProcedure.class);
		exportPDSProcedure.initialize();
		exportPDSProcedure.export(pl, routeControlList);

	}

	public int getNoOfTransportArticlesForPrintingStickers(long distributionPointID) throws ServerArchipelException {
		return this.pdStandardDelivery.getNoOfTransportArticlesForPrintingStickers(distributionPointID);
	}

	public ArrayList getPackingNotesForPrintingPackers(ArrayList packingNotes) throws ServerArchipelException {
		return this.pdPackingNote.getPackingNotesForPrintingPackers(packingNotes);
	}

	public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria sc, long cust_id, long route_id)
			throws ServerArchipelException {
		return this.pdRouteControl.getAllRouteControlsForSpecialOrders(sc, cust_id, route_id);
	}

	public VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long routeID, long deliveryDate) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(deliveryDate);
		return this.pdRouteControl.getRouteFromVStockRoomPerRoute(routeID, date);
	}

	public ArrayList getDeliveryNotesPerRouteControl(long routeControlID, boolean sortAsc) throws ServerArchipelException {
		return this.pdPackingNote.getDeliveryNotesPerRouteControl(routeControlID, sortAsc);
	}

	@AbsTransactional(doCommit = true)
	public void updateRouteControlDeliveryNotesPrinted(long routeControlID, boolean delNotesPrinted) throws ServerArchipelException {
		this.pdRouteControl.updateColumn("ROUTECONTROL", "DELIVERYNOTESPRINTED", routeControlID, delNotesPrinted ? "Y" : "N", 1);
	}

	public int getStandardDeliveryProductAmountSum(long customer_id, long department_id, long route_id, long product_id, long date)
			throws ServerArchipelException {
		return this.pdStandardDelivery.getStandardDelProductAmountSum(customer_id, department_id, route_id, product_id, ABSUtil.fromLongToDate(date));
	}

	public int getAllCleanCountSumForMakeDeliveryNote(long date, long department_id) throws ServerArchipelException {
		return this.pdCleanCountDelivery.getAllCleanCountSumForMakeDeliveryNote(ABSUtil.fromLongToDate(date), department_id);
	}

	public boolean existsCleanCountAndDeliveryNoteForDeliveryVar(long date, long distribution_id) throws ServerArchipelException {
		return this.pdCleanCountDelivery.existsCleanCountAndDeliveryNoteForDeliveryVar(ABSUtil.fromLongToDate(date), distribution_id);
	}

	/**
	 * Passes false as the second argument to the dynamic collection query.
	 */
	public ArrayList getDetailsAllPackingAndDeliveryNotes(SelectionCriteria sc) throws ServerArchipelException {
		return this.pdPackingNote.dynamicGetCollection(sc, false);
	}

	public List<RouteControl> getImportedRouteControls(SelectionCriteria sc) throws ServerArchipelException {
		return this.pdRouteControl.getImportedRouteControls(sc);
	}

	public RouteControl getImportedRouteControlInfo(long routecontrol_id) throws ServerArchipelException {
		return this.pdRouteControl.getImportedRouteControlInfo(routecontrol_id);
	}

	@AbsTransactional(doCommit = true)
	public void cancelRouteAssistantTransactions(ArrayList ratIDs) throws ServerArchipelException {
		this.pdRouteAssistantTransaction.cancelRouteAssistantTransactions(ratIDs);
	}

	@AbsTransactional(doCommit = true)
	public void changeStatusOfRouteAssistantTransaction(long routeAssistantTrans_id, int newRatStatus) throws ServerArchipelException {
		this.pdRouteAssistantTransaction.changeStatusOfRouteAssistantTransaction(routeAssistantTrans_id, newRatStatus);
	}

	public int getQuantity(long packingNoteLineID) throws ServerArchipelException {
		return this.pdPackingNoteLineDetails.getQuantity(packingNoteLineID);
	}

	public ArrayList getDeliverySchemesThroughPLPDP(long distribPointID, long prodID, long sizeID, long fmID) throws ServerArchipelException {
		return this.pdDeliveryScheme.getDeliverySchemesThroughPLPDP(distribPointID, prodID, sizeID, fmID);
	}

	public boolean existsSortBatchDefinitions() throws ServerArchipelException {
		return this.pdSortBatchDefinition.existsSortBatchDefinitions();
	}

	public int getDelayedEvenExchangeFromPLCP(long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		return this.pdProductListPerCustomer.getDelayedEvenExchangeFromPLCP(customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	public boolean isWashPriceType(long plpcID, int priceType, long productID, long sizeID, long finishingMethodID)
			throws ServerArchipelException {
		return this.pdCustomerWashPrice.isWashPriceType(plpcID, priceType, productID, sizeID, finishingMethodID);
	}

	/**
	 * The exporter is initialized with the notes and progress callback before the export starts.
	 */
	public void exportDeliveryNotesToCSV(CallbackObject co, List<Long> notes) throws ServerArchipelException {
		ExportDeliveryNoteToCSV exporter = Main.getBean(ExportDeliveryNoteToCSV.class);
		exporter.initialize(notes, co);
		exporter.startExport();
	}

	@AbsTransactional(doCommit = true)
	public void exportLCTTransactions(long packingNoteID) throws ServerArchipelException {
		ExportLCTTransactions exporter = Main.getBean(ExportLCTTransactions.class);
		exporter.setPackingNoteIDToExport(packingNoteID);
		exporter.export();
	}

    @Override
    public boolean existsActiveSDLForDepartmentDistributionPoint(long departmentID, long distributionPointID) throws ServerArchipelException{
        return pdStandardDeliveryLine.existsActiveSDLForDepartmentDistributionPoint(departmentID, distributionPointID);
    }


    /**
     * Closes each given sort batch and splits its contents into numbered sub-batches. A new
     * sub-batch starts when the wearer count would exceed the MAXMANUALSORTBATCHSIZE setting or
     * when the customer changes. All batches are committed together at the end, and a cancellation
     * skips that commit.
     */
    public void closeSortBatch(CallbackObject progress, ArrayList sortbatches) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;
        long noOfWearers = 0,  noOfGarments = 0, prevWearerID = -1,prevCustomerID = -1;
        int batchseq = 1;
        long nextAvailableBatchNumber = -1;
        int maxWearers = AppServer.getIntSettingValue("MAXMANUALSORTBATCHSIZE");
        try {
            if (progress != null) {
                proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "SortBatchControl", "CloseSortBatch", getSession(), true);
                proxyPL.startProcess();
            }
            if (proxyPL != null) {
                proxyPL.setNoOfUnitsBar(sortbatches.size());
                proxyPL.setMessage(getResourceBundle().getString("msgCloseSortBatch"));
            }

            Iterator it = sortbatches.iterator();
            while (it.hasNext()) {
                SortBatch sortbatch = (SortBatch) it.next();
                // Counters restart for every batch, so the sub-batch sequence and the positions
                // are numbered per original batch.
                noOfWearers = 0; noOfGarments = 0; prevWearerID = -1; prevCustomerID = -1;batchseq = 1;
                if (proxyPL != null) {
                    proxyPL.setMessage(getResourceBundle().getString("BatchNo") + sortbatch.getBatchNumber());
                    proxyPL.setMessage(getResourceBundle().getString("BatchDate") + sortbatch.getBatchDate());
                    proxyPL.setMessage(getResourceBundle().getString("ClosedBy") + getSession().getSysUserProfile().getName());

                    proxyPL.setMessage("");
                    proxyPL.setMessage(getResourceBundle().getString("BatchNo") + "\t"
                            + getResourceBundle().getString("Position") + "\t"
                            + getResourceBundle().getString("Customer") + "\t"
                            + getResourceBundle().getString("Bank") + "\t"
                            + getResourceBundle().getString("Locker") + "\t"
                            + getResourceBundle().getString("Wearer"));
                    proxyPL.setMessage("-------------------------------------------------------------------------------");
                }

                long originalBatchNo = sortbatch.getBatchNumber();
                // The original number is shifted two decimal places and the sequence is appended:
                // batch 4711 becomes 471101, then 471102 and so on. Once a batch has 100 or more
                // sub-batches, the number collides with the numbering of the next original batch.
                nextAvailableBatchNumber = originalBatchNo * 100 + batchseq;
                sortbatch.setBatchNumber(nextAvailableBatchNumber);
                sortbatch.setStatus(2);
                sortbatch.setExportTime(new java.sql.Timestamp(System.currentTimeMillis()));
                // The first sub-batch reuses the existing row, so only later sub-batches are
                // created as new rows.
                pdSortBatch.store(sortbatch);

                //create a new list of SortBatchContents ordered by customer/wearer
                SelectionCriteria sc = new SelectionCriteria();
                // The second condition asks for the contents in customer/wearer order. The split
                // logic depends on this order, because a wearer's garments must arrive together
                // and customers must not interleave.
                sc.addCondition("sortBatch", 1, sortbatch.getID(), 9);
                sc.addCondition("changeOrderByCustomerWearer", 1, sortbatch.getID(), 9);
                ArrayList contents = pdSortBatchContents.getCollection(sc);
                Iterator ite = contents.iterator();
                boolean firstIteration = true;
                ArrayList wearersList = new ArrayList();
                while (ite.hasNext()) {
                    SortBatchContents sbc = (SortBatchContents) ite.next();
                    // A wearer is counted only on first sight. Further garments of the same wearer
                    // keep the same position and stay in the same sub-batch.
                    if (!wearersList.contains(sbc.getWearer().getID())) {
                        wearersList.add(sbc.getWearer().getID());
                        noOfWearers++;
                        // The very first wearer can never trigger a split, because prevCustomerID
                        // is still -1 at that point.
                        if (!firstIteration) {
                            // The customer check runs only when a new wearer appears. If a wearer
                            // already seen shows up again under another customer, no split
                            // happens.
                            if (noOfWearers > maxWearers || sbc.getCustomer().getID() != prevCustomerID) {
                                // The garment total of the sub-batch being closed is saved before
                                // the sortbatch object is reused for the next one.
                                sortbatch.setNumberOfGarmentsInscan(noOfGarments);
                                pdSortBatch.storeInfo(sortbatch);
                                batchseq++;
                                nextAvailableBatchNumber = originalBatchNo * 100L + (long) batchseq;
                                sortbatch.setBatchNumber(nextAvailableBatchNumber);
                                sortbatch.setStatus(2);
                                sortbatch.setExportTime(new java.sql.Timestamp(System.currentTimeMillis()));
                                // The same object is turned into the next sub-batch by giving it
                                // the new ID. Contents stored after this point are linked to the
                                // new row.
                                sortbatch.setID(pdSortBatch.create(sortbatch));
                                // The wearer that caused the split becomes position 1 of the new
                                // sub-batch.
                                noOfWearers = 1;
                                noOfGarments = 0;
                            }
                        }
                    }
                    firstIteration = false;
                    sbc.setSortBatch(sortbatch);
                    // The position equals the wearer's ordinal within the current sub-batch, so
                    // all garments of one wearer share one position.
                    sbc.setPosition(noOfWearers);
                    pdSortBatchContents.storeInfo(sbc);
                    noOfGarments++;

                    if (proxyPL != null) {
                        proxyPL.setMessage("\t" + sortbatch.getBatchNumber() + "\t"
                                + sbc.getPosition() + "\t"
                                + sbc.getCustomer().getNumber() + "\t"
                                + (sbc.getWearer().getSearchName() != null ? sbc.getWearer().getSearchName() : "") + "\t"
                                + (sbc.getWearer().getEmblemName() != null ? sbc.getWearer().getEmblemName() : "") + "\t"
                                + sbc.getWearer().getWearerNumber());
                    }

                    prevCustomerID = sbc.getCustomer().getID();
                }
                // Stores the garment count of the last sub-batch, which the loop itself never
                // writes.
                sortbatch.setNumberOfGarmentsInscan(noOfGarments);
                pdSortBatch.storeInfo(sortbatch);

                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }
            }

            Transaction.commit();
        } catch (ProcessCancelledException pce) {
            // This is reached only if cancellation came from the listener, which exists only when
            // progress was given.
            proxyPL.setCancelledMessage(getResourceBundle().getString("proxyPL_CancelledMessage"));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    public long getConsignmentStateFroNoteNumber(long noteNumber) throws ServerArchipelException {
        return pdConsignmentNote.getConsignmentStateFroNoteNumber(noteNumber);
    }

    @AbsTransactional(doCommit = true)
    public void cancelConsignmentNote(long id) throws ServerArchipelException {
        pdConsignmentNote.cancelConsignmentNote(id);
        // Sets STATUS on the consignment note after the cancel call, within the same committing
        // transaction.
        pdConsignmentNote.updateColumn("CONSIGNMENTNOTE", "STATUS", id,1,2);
    }

    public PackingNoteLine loadAdditionalInfoPackingNoteLine(long pnlID) throws ServerArchipelException {
        return pdPackingNoteLine.loadAdditionalInfoPackingNoteLine(pnlID);
    }

    @Override
    public ArrayList getWearerCountPerSortBatch(long sortBatchID) throws ServerArchipelException {
        return pdSortBatch.getWearerCountPerSortBatch(sortBatchID);
    }

    public boolean existsNewPackingNoteforDistribPoint(long distributionID, long deliveryDate)throws ServerArchipelException{
        return pdPackingNote.existsNewPackingNoteforDistribPoint(distributionID,ABSUtil.fromLongToDate(deliveryDate));
    }

    public long getNeededDateForWOrkOrderGeneration(long lfutureDate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long stockRoomID, int addNrDays) throws ServerArchipelException{
        return ABSUtil.fromDateToLong(deliveryService.getNeededDateForWOrkOrderGeneration(lfutureDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, wearerID, stockRoomID, addNrDays));
    }

    public void sendDeliveryNotesByMail(CallbackObject pl, ArrayList deliveryNotes) throws ServerArchipelException {

        try {
            SendDeliveryNotesByEmail sendReportsByEmail = Main.getBean(SendDeliveryNotesByEmail.class);
            sendReportsByEmail.setThrowExceptionOnErrors(true);
            sendReportsByEmail.setGrouppingUsed(true);
            // The null check comes after the setters have already been called on the bean.
            if (sendReportsByEmail != null) {
                //	Send the reports
                sendReportsByEmail.sendReportsByEmail(getSession().getCurrentBusinessUnit().getPlant(), null, deliveryNotes);
            }
            // Commits only after every report was sent, since setThrowExceptionOnErrors makes a
            // sending error skip the commit.
            Transaction.commit();
        } catch (ProcessCancelledException pce) {
            Transaction.rollback();
            return;
        // Send the catched Exception to the ArchipelExceptionhandler
        } catch (Exception e) {
            try {
                pl.setErrorMessage(getResourceBundle().getString("msgError1")+" "+e.getMessage());
            } catch (ProcessCancelledException ex) {
                // A cancel raised while reporting the error is wrapped unchecked, so it still
                // passes through the finally block.
                throw new RuntimeException(ex);
            }

            ExceptionHandlerServer.handle(e);
        } finally {
            // Always ends the caller's process, even after a cancel or an error.
            pl.endProcess();
        }
        
    }

    @AbsTransactional(doCommit = true)
    public PersistentObject updateInvoiceBUForPackingNote(long id, long invBuID) throws ServerArchipelException{
        PackingNote pn=null;
        // The column is updated first, and a fresh load then returns the note with its stored
        // state.
        pdPackingNote.updateColumn("PACKINGNOTE", "INVOICEBUSINESSUNIT_ID", id, invBuID);
        pn = new PackingNote (id);
        pdPackingNote.load(pn);
        return pn;
    }

    /**
     * Returns the customer product-list price for a delivery variation, or 0 when no list applies
     * today. Index 0 and 1 of the price list are two alternative prices, and -1 marks one as
     * absent.
     */
    public double getPriceForDeliveryVariation(long customerID, long productID, long sizeID, long finishingMethodID)throws ServerArchipelException{
        double price=0.0d;
        Date today= new Date(System.currentTimeMillis());
        ProductListPerCustomer plpc= pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()), customerID, productID,sizeID,finishingMethodID);
        if(plpc!=null){
               //look up the prices of the product in this product list
               ArrayList prices=pdProductListPerCustomer.getPrices(plpc.getID(), productID,sizeID,finishingMethodID,today);
                int chargeWashes=pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(plpc.getID());

                // When both prices are absent the result is 0.
                if(((Double)prices.get(0)).doubleValue()==-1 && ((Double)prices.get(1)).doubleValue()==-1 ){
                    price=0.0d;
                }else{
                    // Mode 1 takes whichever price is present. If both are present, the result is
                    // -1, which flags an ambiguous choice.
                    if(chargeWashes==1){
                        if(((Double)prices.get(0)).doubleValue()!=-1 && ((Double)prices.get(1)).doubleValue()!=-1)
                            price=-1.0d;
                        else if(((Double)prices.get(0)).doubleValue()!=-1)
                                price=((Double)prices.get(0)).doubleValue();
                            else price=((Double)prices.get(1)).doubleValue();
                    }else if(chargeWashes==3){
                        price=((Double)prices.get(0)).doubleValue();
                    }else if(chargeWashes==2){
                        price=((Double)prices.get(1)).doubleValue();
                    }else if(chargeWashes==0){
                        // Mode 0 uses the same price as mode 2 and may return -1 when that price
                        // is absent.
                        price=((Double)prices.get(1)).doubleValue();
                    }
                }
            }
        return price;
    }

    public ArrayList getPrices(long plpcID, long productID, long sizeID, long finishingMethodID, long date)throws ServerArchipelException{
        return pdProductListPerCustomer.getPrices(plpcID,productID,sizeID,finishingMethodID,ABSUtil.fromLongToDate(date));
    }

    public ArrayList getAllDTOContainers(SelectionCriteria sc) throws ServerArchipelException {
        return pdContainer.dynamicGetCollection(sc);
    }

    public RouteStop getRouteStopForReturnRoute(RouteStop routeStop) throws ServerArchipelException {
        return pdRouteStop.getRouteStopForReturnRoute(routeStop);
    }

    @AbsTransactional(doCommit = true)
    public void createRouteStopCopy(RouteStop rs, long routeStopID) throws ServerArchipelException {
        // The copy is created before the old route stop is inactivated, so one active stop always
        // exists within the transaction.
        pdRouteStop.create(rs);
        pdRouteStop.inactivateRouteStop(routeStopID);
    }

    public PackingNote loadPackingNoteForContainerShipping(long packingNoteNumber)throws ServerArchipelException {
        return pdPackingNote.loadPackingNoteForContainerShipping(packingNoteNumber);
    }

    public ArrayList<String> existsWeighingCategoryForPackingNoteLines(ArrayList<Long> packingNotes) throws ServerArchipelException {
        return pdPackingNoteLine.existsWeighingCategoryForPackingNoteLines(packingNotes);
    }

    @AbsTransactional(doCommit=true)
    public WeighingTicketLine updateContainerAndCreateWeighingTicketLine(WeighingTicketLine wtl) throws ServerArchipelException {
        Container container = wtl.getContainer();
        // The container is reloaded from storage before the ticket and line are looked up or
        // created.
        pdContainer.load(container);
        return pdWeighingTicket.existOrCreateWeighingTicketAndLine(wtl);
    }

    public void issueNonUniqueSalesItems(CallbackObject co, StockReservationPerGrade srpg, ArrayList stockRoomLocations, PackingNoteLine pnl) throws ServerArchipelException {
        IssueNonUniqueSalesItemsJob issueNonUniqueSalesItemsJob = Main.getBean(IssueNonUniqueSalesItemsJob.class);
        issueNonUniqueSalesItemsJob.initialize(co, srpg, stockRoomLocations,pnl);
        issueNonUniqueSalesItemsJob.issueItems();
    }

    public boolean existsTemporaryDeliveryStop(long dateL, long customerID, long distributionPointId, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(dateL);
        return deliveryService.existsTemporaryDeliveryStop(date, customerID, distributionPointId, productID, sizeDefinitionID, finishingMethodID);
    }

    @Override
    public long getOldestCutoffDate(long packingNoteID) throws ServerArchipelException {
        return ABSUtil.fromDateToLong(pdPackingNote.getOldestCutoffDate(packingNoteID));
    }

    public DeliveryHistory findLastDelivery(long customerID, long departmentID, long dipID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        return pdDeliveryHistory.findLastDelivery(customerID,departmentID,dipID,productID,sizeDefinitionID,finishingMethodID);
    }

    @AbsTransactional(doCommit = true)
    public void setPackingNotesForRouteToSigned(long routeControlID, boolean signed) throws ServerArchipelException {
        pdPackingNote.setPackingNotesForRouteToSigned(routeControlID, signed);
    }

    public ArrayList getRouteControlForSelectedDeliveryDate(long deliveryDate, ArrayList customers) throws ServerArchipelException {
        return pdPackingNote.getRouteControlForSelectedDeliveryDate(ABSUtil.fromLongToDate(deliveryDate), customers);
    }

    public Stop getStopForCustomerForRoute(long customerID, long routeID, long drivingDate) throws ServerArchipelException {
        return pdStop.getStopForCustomerForRoute(customerID, routeID, ABSUtil.fromLongToDate(drivingDate));
    }

    public ArrayList getCollectionForSalesOrders(SelectionCriteria sc) throws ServerArchipelException {
        return pdPackingNote.getCollectionForSalesOrders(sc);
    }

    @Override
    public ArrayList getAllShipmentTypes(SelectionCriteria sc)throws ServerArchipelException{
        return pdShipmentType.getCollection(sc);
    }

    @Override
    public ArrayList getAllDeliveryTerms(SelectionCriteria sc)throws ServerArchipelException{
        return pdDeliveryTerm.getCollection(sc);
    }

    @Override
    public DeliverySchemesPerStop getDeliverySchemeRouteStopForCustomerRouteStopNr(long customerID, long routeID, long dayId, int stopNr) throws ServerArchipelException {
        return pdDeliverySchemesPerStop.getDeliverySchemeRouteStopForCustomerRouteStopNr(customerID, routeID,dayId, stopNr);
    }

    @Override
    public long getLastVisitedOnDate(long routeStopID) throws ServerArchipelException{
        Date date = pdRouteControl.getLastVisitedOnDate(routeStopID);

        return ABSUtil.fromDateToLong(date);
    }

    public PersistentObject getBagTag(String primaryId) throws ServerArchipelException{
        return pdBagTag.getBagTag(primaryId);
    }

    @AbsTransactional(doCommit=true)
    public int moveBagTags(long fromCustomerId, long toDistributionPointId) throws ServerArchipelException{
        return pdBagTag.moveBagTags(fromCustomerId, toDistributionPointId);
    }

    public ArrayList getAllForBagTagStatusControl(SelectionCriteria sc) throws ServerArchipelException {
        return pdBagTag.getAllForBagTagStatusControl(sc);
    }

    public PersistentObject getBagTagDetail(long bagTagId) throws ServerArchipelException{
        return pdBagTag.getBagTagDetail(bagTagId);
    }

    public ArrayList getCollectionForPrint(SelectionCriteria sc) throws ServerArchipelException {
        return pdBagTag.getCollectionForPrint(sc);
    }

    public int getBundleSize(long customerID, long productID, long sizeID, long finMethID)throws ServerArchipelException{
        return pdProductListPerCustomer.getBundleSize(customerID,productID,sizeID,finMethID);
    }

    public ArrayList getBagTagsForRouteControls(ArrayList routes, String minPlantDep, String maxPlantDep) throws ServerArchipelException {
        return pdPackingNote.getBagTagsForRouteControls(routes, minPlantDep, maxPlantDep);
    }

    public ArrayList getBagTagsForPackingNotes(ArrayList packingNoteIDs, boolean fromGeneration) throws ServerArchipelException {
        return pdPackingNote.getBagTagsForPackingNotes(packingNoteIDs, fromGeneration);
    }

    public DTOBagTag getLastBagTagForPrint(SelectionCriteria sc) throws ServerArchipelException {
        return pdBagTag.getLastBagTagForPrint(sc);
    }

    /**
     * Returns -1 when the corrected ticket or note is already invoiced and -2 when it was already
     * corrected; otherwise 0. The invoiced check comes first, so an invoiced item that was also
     * corrected gives -1.
     */
    public int verifyCorrectedTicket(long correctionTicketId, long correctedTicketId,boolean isCorrectionForDeliveryNote)throws ServerArchipelException{
        // The delivery-note flag picks which table is checked for invoicing.
        boolean isInvoiced = isCorrectionForDeliveryNote ? pdPackingNote.isNoteInvoiced(correctedTicketId):pdWeighingTicket.isTicketInvoiced(correctedTicketId);
        if(isInvoiced) return -1;

        boolean isAlreadyCorrected=pdWeighingTicket.isTicketAlreadyCorrected(correctedTicketId,correctionTicketId,isCorrectionForDeliveryNote);
        if(isAlreadyCorrected) return -2;
        return 0;
    }

    /**
     * Uses the same return codes as verifyCorrectedTicket, but for packing notes only.
     */
    public int verifyCorrectedNote(long correctionNoteId, long correctedNoteId)throws ServerArchipelException{
        boolean isInvoiced = pdPackingNote.isNoteInvoiced(correctedNoteId);
        if(isInvoiced) return -1;

        boolean isAlreadyCorrected = pdPackingNote.isNoteAlreadyCorrected(correctedNoteId, correctionNoteId);
        if(isAlreadyCorrected) return -2;
        return 0;
    }

    public ArrayList<Long> getAllStatusesNotIncluded(SelectionCriteria sc) throws ServerArchipelException {
        return pdStatus.getAllStatusesNotIncluded(sc);
    }

    public ArrayList getAllDeliveryVariationssLoadOpt(SelectionCriteria sc, boolean bIntcalculateAvgQty, boolean filterPNnull, boolean filterProcessed) throws ServerArchipelException {
        return pdDeliveryVariations.getAllDeliveryVariationssLoadOpt(sc, bIntcalculateAvgQty, filterPNnull, filterProcessed);
    }

    @Override
    public Timestamp getOrderDeadLine(long plantID, long ldeliveryDate) throws ServerArchipelException{
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        return pdOrderDeadLine.getOrderDeadLine(plantID, deliveryDate);
    }

    /**
     * This method returns the corresponding route stop for specified customer and
     * distribution point.
     *
     * @param lDeliveryDate the delivery date as a long value
     * @param customerID Identifier of the customer
     * @param deliveryPointID Identifier of the delivery point
     * @return The route stop for this customer and delivery point
     *
     */
    public RouteStop getRouteForCustomerAndDistributionPoint(long lDeliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Date deliveryDate = ABSUtil.fromLongToDate(lDeliveryDate);

        return deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID);
    }

    public boolean existsDeliveryStandardLinesStartDate(long customerID, long routeStopID, long drivingDayID, long newActiveDate, long prevDateActive) throws ServerArchipelException {
        return pdStandardDeliveryLine.existsDeliveryStandardLinesStartDate(customerID, routeStopID, drivingDayID, ABSUtil.fromLongToDate(newActiveDate), ABSUtil.fromLongToDate(prevDateActive));
    }

    @AbsTransactional(doCommit = true)
    public void updateAllDeliveryStandardLinesStartDate(long customerID, long routeStopID, long drivingDayID, long newActiveDate, long prevDateActive) throws ServerArchipelException {
        pdStandardDeliveryLine.updateAllDeliveryStandardLinesStartDate(customerID, routeStopID, drivingDayID, ABSUtil.fromLongToDate(newActiveDate), ABSUtil.fromLongToDate(prevDateActive));
    }

    /**
     * This method returns the route controls for the bag transfer status
     * control, without a days before/after limit.
     *
     * @param conditions the selection criteria
     *
     * @return - A List of objects RouteControl.
     */
    public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria conditions) throws ServerArchipelException {
        // -1 for both limits means no days-before or days-after restriction.
        return getRouteControlForBagTransferStatusControl(conditions, -1, -1);
    }

    /**
     * This method returns the route controls for the bag transfer status
     * control.
     *
     * @param conditions the selection criteria
     * @param daysBefore number of days before, -1 for none
     * @param daysAfter number of days after, -1 for none
     *
     * @return - A List of objects RouteControl.
     */
    public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria conditions, int daysBefore, int daysAfter) throws ServerArchipelException {
        return pdRouteControl.getRouteControlForBagTransferStatusControl(conditions, daysBefore, daysAfter);
    }

    /**
     * This method updates the status of the bag tag
     *
     * @param bagTagInfo Contains all the necessary information for the purposes
     * of scanning bag tags.
     * @return A list containing the consignment notes generated by the
     * confirmation, or null if no consignment notes have been generated.
     * @see ConsignmentNote
     * @see BagTagScanInfo
     */
    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> confirmBagTagTransfer(BagTagScanInfo bagTagInfo) throws ServerArchipelException {

        List<ConsignmentNote> consNote = null;
        PackingNote pn = null;
        // The packing note is only processed when a note ID is given and the workstation's
        // print-and-processing setting is 1 or 2. The bag tag scan at the end runs in every case.
        if (bagTagInfo.getPackingNoteID() > 0 && (getSession().getWorkstation().getDelNotePrintAndProcessing() == 1 || getSession().getWorkstation().getDelNotePrintAndProcessing() == 2)) {
            pn = new PackingNote(bagTagInfo.getPackingNoteID());
            pdPackingNote.loadPackingNoteStatus(pn);
            // Only notes with status code 10 or 20 are processed. Notes in any other status are
            // left unchanged.
            if (pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20")) {
                /*we process the Delivery note*/
                pn = deliveryService.processDeliveryNote(null, pn, getSession().getCurrentBusinessUnit().getPlant(), false, false);
                /*generate the consignment notes when no other packing note is still open*/
                if (pn.getCustomer().getConsignmentNoteLevel() > 0 && !pdPackingNote.existOtherPNNotCompleted(pn.getID(), null, null)) {
                    consNote = deliveryService.generateConsignmentNoteForCustomer(null, pn.getDeliveryDate(), pn.getCustomer(), null, null, -1, -1, null, null, null, true, null);
                }
            }
        }
        // process Confirm Bag Tags
        pdBagTag.processScanConfirmBagTag(bagTagInfo);

        // Null unless consignment notes were generated above.
        return consNote;
    }

    @AbsTransactional(doCommit = true)
    public void approveScrutiny(DistributionPoint dp, long deliveryDate, boolean onlyWithReference, String reference) throws ServerArchipelException {
        pdDeliveryVariations.approveScrutiny(dp, ABSUtil.fromLongToDate(deliveryDate), onlyWithReference, reference);
    }

    /**
     * Returns the first date on or after the checked date on which the circulating inventory for
     * the distribution point, product, size and finishing method would become negative, as a long.
     * Otherwise returns -999. Stored RQAs and future delivery variations are combined with the
     * entry being added or edited, sorted, and summed in date order.
     */
    public long checkCirculatingInvLimit(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int qty, long lAdjustmentDate, long lDeliveryDate, boolean isRQA, DTONumber typeOfActionDTO, int typeOfFieldChecked, boolean isSampleItem) throws ServerArchipelException {
        Date adjustmentDate = ABSUtil.fromLongToDate(lAdjustmentDate);
        Date deliveryDate = ABSUtil.fromLongToDate(lDeliveryDate);

        boolean qtyNegativeForPreviousDate = false;
        Date date;
        int circQty;
        Date previousDate;
        long wrongDate = -999;

        // Raw lists hold both RentalQuantityAdjustment and DeliveryVariations objects. Every
        // element that is not an RQA is cast to DeliveryVariations, so no other type may be added.
        ArrayList deliveryVars = pdDeliveryVariations.getFutureAdjustments(distributionPointID, productID, sizeDefinitionID, finishingMethodID, typeOfFieldChecked);
        ArrayList rqaList = pdRentalQuantityAdjustment.getCircInventoryPerProductDip(distributionPointID, productID, sizeDefinitionID, finishingMethodID, null, typeOfFieldChecked);

        ArrayList circInv = new ArrayList();
        circInv.addAll(rqaList);
        circInv.addAll(deliveryVars);
        // add or change the being added/modified RQA 
        if (typeOfActionDTO != null && typeOfActionDTO.getNumber() == 2 && rqaList.size() > 0) {
            // check if the object already exists
            for (Object rqaCRT : circInv) {
                if (rqaCRT instanceof RentalQuantityAdjustment && ((RentalQuantityAdjustment) rqaCRT).getID() == typeOfActionDTO.getID()) {
                    // modify the object in the list to contain new data
                    ((RentalQuantityAdjustment) rqaCRT).setQuantity(qty);
                    ((RentalQuantityAdjustment) rqaCRT).setAdjustmentDate(adjustmentDate);
                }
            }

        } else if (isRQA) {
            // add a new RQA
            RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
            rqa.setAdjustmentDate(adjustmentDate);
            rqa.setQuantity(qty);
            rqa.setSampleItem(isSampleItem);
            circInv.add(rqa);
        } else {
            // add the being added delivery variation
            DeliveryVariations dv = new DeliveryVariations();
            dv.setChargeStartDate(adjustmentDate);
            dv.setDeliveryDate(deliveryDate);
            dv.setAmount(qty);
            circInv.add(dv);
        }
        // sort the list by date, larger quantities first on the same date
        Collections.sort(circInv, new MyCircInvDateComparator());

        long sumAmount = 0;

        previousDate = null;
        date = null;
        Iterator it = circInv.iterator();

        circQty = 0;
        while (it.hasNext() && !qtyNegativeForPreviousDate) {

            Object obj = it.next();
            if (obj instanceof RentalQuantityAdjustment) {
                RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) obj;
                date = rqa.getAdjustmentDate();
                // Sample-item RQAs stay in the list so that their dates are considered, but they
                // add nothing to the sum.
                if (!rqa.isSampleItem()) {
                    circQty = rqa.getQuantity();
                } else {
                    circQty = 0;
                }
            } else {
                DeliveryVariations dv = (DeliveryVariations) obj;
                // A delivery variation counts from its charge start date. Only when that is null
                // does it fall back to the delivery date. The comparator uses the same rule, so
                // the sort order and the loop dates agree.
                date = dv.getChargeStartDate() != null ? dv.getChargeStartDate() : dv.getDeliveryDate();
                circQty = dv.getAmount();
            }
            // Stop before adding this entry when the running sum is already negative and this
            // entry starts a new date. Several entries on the same date are summed first, so a
            // negative running sum only counts as a violation once that date is complete.
            qtyNegativeForPreviousDate = sumAmount < 0 && previousDate != null && ABSUtil.compareSQLDates(previousDate, date) != 0;

            if (!qtyNegativeForPreviousDate) {
                // only dates from the searched date (adjustment date or delivery date) on are reported as wrong
                // the rental quantity adjustment has a date instead of a delivery date
                previousDate = ABSUtil.compareSQLDates(isRQA ? adjustmentDate : deliveryDate, date) <= 0 ? date : null;
                sumAmount += circQty;
                // This catches a negative sum caused by the last entry in the list. The check on
                // the next entry cannot catch it because the loop ends first.
                qtyNegativeForPreviousDate = previousDate != null && sumAmount < 0;

            }
        }
        // A date is returned only when a negative sum fell on or after the checked date. If
        // nothing qualifies, the -999 sentinel is returned.
        if (qtyNegativeForPreviousDate && previousDate != null) {
            wrongDate = ABSUtil.fromDateToLong(previousDate);
        }

        return wrongDate;
    }

    /**
     * This method can be used to process the delivery variations marked for
     * scrutiny.
     *
     * @param stopIds array of Route Stops
     * @param plantProcessId identifier of the process
     * @param dialogId identifier dialog
     * @param fromProcess boolean variable
     * @return the value returned by the plant process processing
     */
    public long processScrutiny(long[] stopIds, long plantProcessId, long dialogId, boolean fromProcess) throws ServerArchipelException {
        return pdPlantProcess.processScrutiny(stopIds, plantProcessId, dialogId, fromProcess);
    }

    /**
     * This method is used to add differences to an existing delivery note
     *
     * @param pl callback object used to report the progress
     * @param dvList List with identifiers of the delivery variations that will
     * be added to an existing packing note
     * @param customerNumber the customer number
     * @param workstationID the workstation identifier
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void addDeliveryVariationsToExistingPackingNote(
            CallbackObject pl,
            ArrayList dvList,
            long customerNumber,
            long workstationID) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            ABSResourceBundle resDV = ABSResourceBundle.getBundle("DeliveryVariations_Res", getSession().getLocale());

            long absLogProcessJobPartID = -1;
            long absLogProcessJobID = -1;
            int settingLogDestination = -1;

            ScheduledProcessLogFile logProcessing = null;
            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
            // Create new LogProcess Record
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("AddDeliveryVariationsToExistingPackingNote");
            contextAbsLogprocess.setWorkstationID(workstationID);
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null) {
                absLogProcessJobID = absLogProcessJob.getID();
            }
            try {
                logProcessing = new ScheduledProcessLogFile("AddDeliveryVariationsToExistingPN", "", null, 0, absLogProcessJobID, settingLogDestination, null);
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
            // If the log file constructor threw, logProcessing is still null here and this line
            // throws a NullPointerException.
            absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();

            // The progress bar advances once per delivery variation ID, whether or not that
            // variation was added.
            proxyPL.setNoOfUnitsBar(dvList.size());
            Iterator it = dvList.iterator();
            while (it.hasNext()) {
                /*load the delivery variation*/
                DeliveryVariations dv = new DeliveryVariations(((Long) it.next()).longValue());
                pdDeliveryVariations.load(dv);
                long noteNumber = 0;
                String message = "";
                /*get the processing BU for the customer and product*/
                long customerID = pdDistributionPoint.getCustomerOfDistributionPoint(dv.getDistributionPoint().getID());
                BusinessUnit processingBU = pdProduct.getProcessBusinessUnit(customerID, dv.getProduct().getID());
                boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
                /*get the internal processing business unit*/
                long internalBUID = 0;
                // The internal processing business unit is only looked up when the INTERNALCALC
                // module is present. Otherwise 0 is passed on when searching for a packing note.
                if (hasInternalCalc) {
                    BusinessUnit internalProcessingBU = pdProduct.getInternalProcessingBusinessUnitForProduct(processingBU.getID(), customerID, dv.getProduct().getID());
                    internalBUID = internalProcessingBU.getID();
                }
                /*check if the dv can be added*/
                if (!pdStandardDeliveryLine.checkActiveSDLForPNGeneration(customerID, dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), dv.getDistributionPoint().getID(), dv.getDeliveryDate())) {
                    dv.setAddToExistingPN(false);
                    pdDeliveryVariations.store(dv);
                    message = getResourceBundle().getString("msgNotAdded");
                } else {
                    long pnID = pdDeliveryVariations.getPNForAddToExisting(dv.getDistributionPoint().getID(), processingBU.getID(), internalBUID, dv.getDeliveryDate());
                    // An ID of 0 means no matching packing note exists for the distribution point,
                    // business units and delivery date.
                    if (pnID == 0) {
                        dv.setAddToExistingPN(false);
                        pdDeliveryVariations.store(dv);
                        message = resDV.getString("msgNoPackingNoteFound");
                    } else {
                        PackingNote pn = new PackingNote(pnID);
                        pdPackingNote.load(pn);
                        // All existing lines are loaded onto the note before adding, so the
                        // generator works against the note's full current content.
                        ArrayList pnlLines = pdPackingNoteLine.loadAll(pn.getID());
                        pn.setAllPackingNoteLines(pnlLines);
                        ArrayList dvToAdd = new ArrayList();
                        dvToAdd.add(dv.getID());
                        Main.getBean(PackingNoteGenerator.class).addToDeliveryNote(pn, dvToAdd, true, false);
                        noteNumber = pn.getNoteNumber();
                        message = resDV.getString("msgNoteNumber") + " - " + noteNumber;
                    }
                }
                // One log line is written per variation, including those that were not added. The
                // reference part is left empty when the reference is null.
                deliveryService.showMessage(proxyPL, logProcessing, resDV.getString("msgCustomerNumber") + " - " + customerNumber + "/" + resDV.getString("msgProductCode") + " - " + dv.getProduct().getCode() + "/" + resDV.getString("msgSizeDefinition") + " - " + dv.getSizeDefinition().getCode() + "/" + resDV.getString("msgDeliveryDate1") + " - " + dv.getDeliveryDate() + "/" + ((dv.getReference() != null) ? resDV.getString("msgReference") + " - " + dv.getReference() : "") + "/" + message + "\r\n");

                proxyPL.incrementBar();
            }

        } finally {
            // The progress listener is always closed, even when an exception aborts the loop.
            // Changes made for earlier variations are still subject to the surrounding
            // transaction.
            proxyPL.endProcess(getSession());
        }

    }

    public String findNotDeliveredDepartmentsOnDay(long dayNo, long customerID, long deliveryPointID) throws ServerArchipelException {
        return pdDepartment.findNotDeliveredDepartmentsOnDay(dayNo, customerID, deliveryPointID);
    }

    /**
     * Orders circulating inventory entries by effective date ascending, and by quantity descending
     * on the same date. Positive amounts are therefore summed before negative ones on any day, so
     * a same-day increase is counted before a decrease is checked.
     */
    private static class MyCircInvDateComparator implements Comparator, Serializable {

        @Override
        public int compare(Object o1, Object o2) {

            Date date1;
            int qty1;
            if (o1 instanceof RentalQuantityAdjustment) {
                RentalQuantityAdjustment rqa1 = (RentalQuantityAdjustment) o1;
                date1 = rqa1.getAdjustmentDate();
                qty1 = rqa1.getQuantity();
            } else {
                DeliveryVariations dv1 = (DeliveryVariations) o1;
                date1 = dv1.getChargeStartDate() != null ? dv1.getChargeStartDate() : dv1.getDeliveryDate();
                qty1 = dv1.getAmount();
            }

            Date date2;
            int qty2;
            if (o2 instanceof RentalQuantityAdjustment) {
                RentalQuantityAdjustment rqa2 = (RentalQuantityAdjustment) o2;
                date2 = rqa2.getAdjustmentDate();
                qty2 = rqa2.getQuantity();
            } else {
                DeliveryVariations dv2 = (DeliveryVariations) o2;
                date2 = dv2.getChargeStartDate() != null ? dv2.getChargeStartDate() : dv2.getDeliveryDate();
                qty2 = dv2.getAmount();
            }

            // Null dates are not handled here and would throw a NullPointerException.
            if (date1.before(date2)) {
                return -1;
            }
            if (date2.before(date1)) {
                return 1;
            }

            // qty2 - qty1 can overflow for extreme ints and reverse the sign. Example: qty1 = 3
            // and qty2 = 5 gives +1, so 5 sorts before 3.
            return (int) Math.signum(qty2 - qty1);
        }
    }

    public boolean existsDeliveryDayForMovedInRoute(long customerID, long ldeliveryDate, boolean other) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        return pdCustomerDeliveryScheme.existsDeliveryDayForMovedInRoute(customerID, deliveryDate, other);
    }

    @AbsTransactional(doCommit = true)
    public void updateDeliveryVariationsForLoadOptimizer(int amountToAdd, long deliveryDateL, long deliverySchemeID, long deliveryVariationsID) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(deliveryDateL);
        // The data-layer update runs before the amount is read. The load below therefore sees any
        // changes it made, and the added amount is applied on top of them.
        pdDeliveryVariations.updateDeliveryVariationsForLoadOptimizer(deliveryDate, deliverySchemeID, deliveryVariationsID);
        // add the amount to the delivery variation
        DeliveryVariations dv = new DeliveryVariations(deliveryVariationsID);
        pdDeliveryVariations.load(dv);
        // amountToAdd may be negative. There is no lower bound, so the stored amount can drop
        // below zero.
        dv.setAmount(dv.getAmount() + amountToAdd);
        pdDeliveryVariations.store(dv);
    }

    public boolean checkBUForUserGroup(long processBU, long internalBU) throws ServerArchipelException {
        return pdBusinessUnit.checkBUForUserGroup(processBU, internalBU);
    }

    public Route getRouteByRouteStop(long routeStopID) throws ServerArchipelException {
        return pdRoute.getRouteByRouteStop(routeStopID);
    }

    public ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(long packingNoteID, int boxNumber, SelectionCriteria conditions) throws ServerArchipelException {
        return deliveryService.loadAllDeliveryBoxesForDeliveryNote(packingNoteID, boxNumber, conditions);
    }

    public int getNextBoxLabelNumber(long packingNoteID) throws ServerArchipelException {
        return deliveryService.getNextBoxLabelNumber(packingNoteID);
    }

    public String getRouteControlCollectWorkstationForPackingScreenSortBox(CGPSortBox cgpSortBox) throws ServerArchipelException {
        return pdRouteControl.getRouteControlCollectWorkstationForPackingScreenSortBox(cgpSortBox);
    }

    public boolean isStoreSortBox(CGPSortBox cgpSortBox) throws ServerArchipelException {
        return pdRouteControl.isStoreSortBox(cgpSortBox);
    }

	/**
	 * Builds packing notes from the delivery scans of one sort-box batch, for the sort box's route
	 * and delivery date, and commits when done.
	 */
	@AbsTransactional(doCommit = true)
	public ArrayList generateDeliveryNoteCGP(CGPSortBox cgpSortBox, long batchID, boolean store) throws ServerArchipelException {
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		ArrayList deliveryNotes = new ArrayList<>();
		long routeID = cgpSortBox.getRoute().getID();
		Date deliveryDate = cgpSortBox.getDeliveryDate();
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("batchnumber", 1, Long.valueOf(batchID),
				9);
		// get scans inside
		ArrayList deliveryScans = pdDeliveryScan.getCollection(sc);
		// Scans already on a packing note are removed from the list in place, so only unassigned
		// scans of this batch reach note processing. A null result leaves deliveryScans null and
		// is passed on as such.
		if (deliveryScans != null) {
			Iterator it = deliveryScans.iterator();
			while (it.hasNext()) {
				DeliveryScan ds = (DeliveryScan) it.next();
				if (ds.getPackingNote() == null) {
					// scan not yet on a packing note: link it to its distribution point, department and customer
					DistributionPoint dp = new DistributionPoint(ds.getDistributionPointLink().getID());
					pdDistributionPoint.load(dp);
					DistributionPointLink dpl= new DistributionPointLink(ds.getDistributionPointLink().getID());
					dpl.setDistributionPointNumber(dp.getDistributionPointNumber());
					DepartmentLink depLink= new DepartmentLink(dp.getDepartment().getID());
					depLink.setDepartmentNumber(dp.getDepartment().getNumber());
					CustomerLink custLink= new CustomerLink(cgpSortBox.getCustomer().getID());
					custLink.setCustomerNumber(cgpSortBox.getCustomerNumber());
					depLink.setCustomerLink(custLink);
					dpl.setDepartmentLink(depLink);
					ds.setDistributionPointLink(dpl);
				} else {
					// scan already has a packing note assigned -> skip it for this batch
					it.remove();
				}				
			}

		} 
		
		RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(routeID,deliveryDate);
		PlantDepartment plantDepartment = getSession().getWorkstation().getPlantDepartment();
		long plantDepartmentID = plantDepartment.getID();
		long processBU = getSession().getCurrentBusinessUnit().getID();
		ProxyCallbackProgressListener proxyPL=new ProxyCallbackProgressListener();
		DeliveryNoteProcessing dnp = Main.getBean(DeliveryNoteProcessing.class);
		dnp.initialize(false, null);
		ArrayList notes =  dnp.processDeliveryScansToPN(deliveryScans,
				proxyPL, -1,
				deliveryDate, plantDepartment, rc, plantDepartmentID, null,
				new ArrayList<>(), false, false, processBU,
				-1, false, -1, false, 1,
				-1, -1, scanProcedures);
		// Every generated note has its lines flagged 'X' before storing. Clean count deliveries
		// for the note's distribution point, this workstation and the delivery date are then
		// appended as extra lines; a note without a distribution point is queried with -1.
		if(notes!=null && notes.size()>0){
			Iterator pnIt=notes.iterator();
			while(pnIt.hasNext()){
				PackingNote pn=(PackingNote) pnIt.next();
				if (pn != null) {
					ArrayList packingNoteLines = pn.getAllPackingNoteLines();
					if (packingNoteLines == null) {
						packingNoteLines = new ArrayList<>();
					}
					Iterator iterator = packingNoteLines.iterator();
					while (iterator.hasNext()) {
						PackingNoteLine pnl = (PackingNoteLine) iterator
								.next();
						pnl.setDbFlag('X');
					}
					List<CleanCountDelivery> cleanCountDeliveries = pdCleanCountDelivery.getCleanCountDeliveriesForWorkstation(
							(pn.getDistributionPoint() != null) ? pn.getDistributionPoint().getID() : -1, 
							getSession().getWorkstation().getID(), 
							deliveryDate);
					if (cleanCountDeliveries != null && cleanCountDeliveries.size() > 0) {
						ArrayList ccdPackingNoteLines = dnp.createPackingNoteLinesForCCD(
								pn, cleanCountDeliveries, null);
						if (ccdPackingNoteLines != null) {
							Iterator iter = ccdPackingNoteLines.iterator();
							while (iter.hasNext()) {
								PackingNoteLine pnl = (PackingNoteLine) iter
										.next();
								pn.addPackingNoteLine(pnl);
							}
						}
					}
					// Origin 2 marks the note as created here. The note must be stored before
					// processDeliveryNote, which works from its id.
					pn.setOrigin(2);
					pn.setStore(store);
					pn.setCgpWorkstation(getSession().getWorkstation());
					pdPackingNote.store(pn);
					dnp.processDeliveryNote(pn.getID(), getSession().getWorkstation()
							.getPlant(), false, false);	
					deliveryNotes.add(pn);			
				}				
			}
			// An empty list is returned when processing yields no notes; null entries in the
			// result are skipped and not returned.
			return deliveryNotes;
		} else {
			return deliveryNotes;
		}		
	}

	@AbsTransactional(doCommit = true)
	public void removeSortBox(long cgpSortBoxID) throws ServerArchipelException {
		// Removing a sort box that does not exist does nothing and raises no error.
		if(pdCGPSortBox.existsCGPSortBox(cgpSortBoxID)) {
			pdCGPSortBox.remove(cgpSortBoxID);
		}
		
	}
	
	/**
	 * Creates coli containers for one packing note, each with the next free sequence number and a
	 * freshly generated bag label code. A coli of zero or less creates nothing. Each container is
	 * created before the next sequence number is requested, so the numbers increase one per
	 * iteration.
	 */
	@AbsTransactional(doCommit = true)
	public void createPackingNoteContainersBasedOnBagLabelID(int coli, long packingNoteID, long idPackingNoteContainer)
			throws ServerArchipelException {
		for (int i = 0; i < coli; i++) {
			PackingNoteContainer pnc = new PackingNoteContainer();
			pnc.setPackingNoteID(packingNoteID);
			pnc.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(packingNoteID));
			pnc.setContainerType(new ContainerType(idPackingNoteContainer));
			pnc.setContainer(null);
			pnc.setWeighingCategory(null);
			// Weights start at zero and no physical container or weighing category is attached.
			pnc.setTareWeight(0.0);
			pnc.setGrossWeight(0.0);
			pnc.setSoilPortion(0.0);
			pnc.setWeightDecimals(0);

			String newBagLabelIDCode = scanService.generateIdCodeDatabase(3);
			pnc.setBagLabelIDCode(newBagLabelIDCode);
			pnc.setDeliveryScanTimestamp(new Timestamp(System.currentTimeMillis()));
			pnc.setDeliveryScanTimestamp(null);
			pdPackingNoteContainer.create(pnc);
		}
	}

	public ArrayList getAllPackingNoteLinesCRBL(PackingNote pn) throws ServerArchipelException {
		return pdPackingNoteLine.loadAll(pn.getID());
	}

	public int getNrOfBaglabelsColiForPackingNote(long packingNoteID) throws ServerArchipelException {
		return pdPackingNoteContainer.getNrOfBaglabelsColiForPackingNote(packingNoteID);
	}

	public PackingNote getPackingNoteByNumber(long noteNumber) throws ServerArchipelException {
		return pdPackingNote.getPackingNoteByNumber(noteNumber);
	}

	public int getRentAmountPerPLPDip(long dipID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {	

		// The rent amount is taken for today's date, not a given delivery date.
		return deliveryService.getRentAmountPerPLPDip(dipID, productID, sizeDefinitionID, finishingMethodID,
				new Date(System.currentTimeMillis()));
	}

	public int getRentAmountForProduct(long dipID, long productID, long sizeDefinitionID, long finishingMethodID,
			long deliveryDate) throws ServerArchipelException {
		return pdRentalQuantityAdjustment.getRentAmountForProduct(dipID, productID, sizeDefinitionID, finishingMethodID,
				ABSUtil.fromLongToDate(deliveryDate));
	}

	/**
	 * The result is the negation of the delivery service check: true is returned exactly when that
	 * check returns false.
	 */
	public boolean checkRentAmount(long dipID, long productID, long sizeDefinitionID, long finishingMethodID,
			int typeOfMerchandise, long lDeliveryDate) throws ServerArchipelException {
		Date deliveryDate = ABSUtil.fromLongToDate(lDeliveryDate);
		if (deliveryService.checkRentAmount(deliveryDate, typeOfMerchandise, -1, dipID, productID, sizeDefinitionID,
				finishingMethodID)) {
			return false;
		} else {
			return true;
		}
	}

	public void exportConsignmentNoteOnServer(String pdfExportPath, long reportRunID, long noteNumber,
			long customerNumber, boolean corrections, String minBU, String maxBU, long minDep, long maxDep,
			String minDp, String maxDp, String externalOrderNr, String languageCode) throws ServerArchipelException {
		SendReportsFromServer srfr = Main.getBean(SendReportsFromServer.class);
		// Reports are exported as files into pdfExportPath for the plant of the session's current
		// business unit.
		srfr.initialize(pdfExportPath, 0);
		srfr.exportConsignmentNote(getSession().getCurrentBusinessUnit().getPlant(), reportRunID, noteNumber,
				customerNumber, corrections, minBU, maxBU, minDep, maxDep, minDp, maxDp, externalOrderNr, languageCode,
				pdfExportPath);
	}

	public void exportOrderFormOnServer(String pdfExportPath, long reportRunID, long noteNumber, long customerNumber,
			String minBU, String maxBU, long minDep, long maxDep, String languageCode) throws ServerArchipelException {
		SendReportsFromServer srfr = Main.getBean(SendReportsFromServer.class);
		srfr.initialize(pdfExportPath, 0);
		srfr.exportOrderForm(getSession().getCurrentBusinessUnit().getPlant(), reportRunID, noteNumber, customerNumber,
				minBU, maxBU, minDep, maxDep, languageCode, pdfExportPath);
	}
	
	public long getLatestPNForPackingTS(String workstationCode, long buID) throws ServerArchipelException {
		return pdPackingNote.getLatestPNForPackingTS(workstationCode, buID);
	}
	
	public ArrayList getPNLforPackingTS(long pnID, long languageID) throws ServerArchipelException {
		return pdPackingNoteLine.getPNLforPackingTS(pnID, languageID);
	}
	
	/**
	 * Returns the packing note that the oldest delivery scan not yet on a note was added to, for
	 * this workstation's business unit and the current note's delivery date. Returns null when
	 * there is no such scan or when a new note could not be generated.
	 */
	@AbsTransactional(doCommit = true)
	public PackingNote getPNForOldestDSnotOnPN(PackingNote currentPN, int sysSetting_TsPackingUsage, int sysSetting_ProcessDelNoteSortSystem)
			throws ServerArchipelException {
		boolean dnCreated = false;
		long currentPNid = -1;
		ArrayList routeControls = new ArrayList();
		ArrayList customers = new ArrayList();
		ArrayList departments = new ArrayList();
		ArrayList distributionPoints = new ArrayList();
		DeliveryScan ds = pdDeliveryScan.getOldestDSnotOnDN(getSession().getWorkstationCode(), getSession()
				.getWorkstation().getBusinessUnit().getID(), (currentPN != null ? currentPN.getDeliveryDate() : null));
		if (ds == null) {
			return null;
		} else {
			pdDeliveryScan.loadInfo(ds);
			if (ds.getRouteControl() == null) {
				// A RouteControl with id -1 stands for "no route control", so the list always
				// holds exactly one entry for note generation.
				routeControls.add(new RouteControl(-1L));
			} else {
				routeControls.add(ds.getRouteControl());
			}
			customers.add(ds.getCustomerLink());
			departments.add(ds.getDepartmentLink());
			distributionPoints.add(ds.getDistributionPointLink());

			// Links the distribution point to the scan's department before note generation reads
			// it.
			if (ds.getDistributionPointLink() != null) {
				ds.getDistributionPointLink().setDepartmentLink(ds.getDepartmentLink());
			}
			DeliveryNoteProcessing dnp = Main.getBean(DeliveryNoteProcessing.class);
			dnp.initialize(false, "TSPacking");

			Date deliveryDate = ds.getPlannedDeliveryDate();
			// check if the current packing note can be updated with the latest added delivery scan
			if (currentPN != null && currentPN.getDistributionPoint().getID() == ds.getDistributionPointLink().getID()) {
				currentPNid = currentPN.getID();
				// With the workstation set to all plant departments, -1 is passed so no plant
				// department filter applies; otherwise the workstation's plant department is used.
				dnp.addScansToDeliveryNote(currentPNid, ds.getBusinessUnit().getID(), ds.getDistributionPointLink()
						.getID(), ds.getDeliveryPointLink().getID(),
						(ds.getRouteControl() == null ? -1 : ds.getRouteControl().getID()),
						(getSession().getWorkstation().getDelNoteAllPlantDepartments() == 1 ? -1 : getSession().getWorkstation().getPlantDepartment().getID()),
						-1, -1, true);
			} else {
				// With setting value 2 the lookup of an existing open note is skipped, so
				// currentPNid stays -1 and a new note is always generated for a scan whose
				// distribution point differs from the current note.
				if (sysSetting_TsPackingUsage != 2) {
					long param_plant_id = getSession().getCurrentBusinessUnit().getPlant().getID();
					long param_customer_id = ds.getCustomerLink().getID();
					long param_delpoint_id = ds.getDeliveryPointLink().getID();
					long param_department_id = ds.getDepartmentLink().getID();
					int param_typeofmerch = pdProduct.getTypeOfMerchandise(ds.getProductLink().getID());
					// Route planning is evaluated for tomorrow's date. The product list per
					// customer is looked up for that same date, and -1 is passed on when none is
					// found.
					Date param_date = ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), 1);
					ProductListPerCustomer plpc = 
							pdProductListPerCustomer.getProductListPerCustomer(param_date, param_customer_id, ds.getProductLink().getID(), ds.getSizeDefinitionLink().getID(), ds.getFinishingMethod().getID(), -1, false, true);
					long param_plpc_id = (plpc != null) ? plpc.getID() : -1;
					long param_distributionpoint_id = ds.getDistributionPointLink().getID();
					String param_log = "N";
					
					// Determine planned delivery date from route planning
					UniqueItemRoute uniqueItemRoute = pdUniqueItemRoute.determineDeliveryDateRouteClean(
							param_plant_id, param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date,
							param_plpc_id, param_distributionpoint_id, param_log, false);
					
					// The scan's planned delivery date is kept unless route planning returns a
					// planned out date, which then drives both the open-note lookup and the
					// new-note generation.
					if (uniqueItemRoute != null && uniqueItemRoute.getPlannedOutDate() != null) {
						deliveryDate = uniqueItemRoute.getPlannedOutDate();
					}
					//see if there is an open packing note related with current set of parameters
					currentPNid = pdPackingNote.getExistingPackingNoteforPackingTS(getSession().getWorkstation()
								.getBusinessUnit().getID(), ds.getDistributionPointLink().getID(),
								(ds.getRouteControl() == null ? -1 : ds.getRouteControl().getID()), deliveryDate);
					if (currentPNid > 0) { //add a new scan to the delivery note
						dnp.addScansToDeliveryNote(currentPNid, ds.getBusinessUnit().getID(), ds
								.getDistributionPointLink().getID(), ds.getDeliveryPointLink().getID(),
								(ds.getRouteControl() == null ? -1 : ds.getRouteControl().getID()),
								(getSession().getWorkstation().getDelNoteAllPlantDepartments() == 1 ? -1 : getSession().getWorkstation().getPlantDepartment().getID()),
								-1, -1, true);
					}
				}
				// A negative id means no note was reused or found. After generation, the new
				// note's id is read back from the scan row itself, matched on business unit,
				// unique item and scan timestamp.
				if (currentPNid < 0) { // create new packing note
					dnCreated = deliveryService.generateDeliveryNotesForPackingTS(dnp, false, ds, routeControls, customers,
							departments, distributionPoints, deliveryDate);
					if (dnCreated) {
						currentPNid = HelperService.getIDByCode("deliveryscan", "packingnote_id", 3, new String[] {
								"businessunit_id", "uniqueitem_link_id", "scantimestamp" }, new Object[] {
								Long.valueOf(ds.getBusinessUnit().getID()), Long.valueOf(ds.getUniqueItemLink().getID()),
								ds.getScanTimeStamp() });
					} else {
						// If generation fails, null is returned, the same as when no unassigned
						// scan exists, so callers cannot tell the two cases apart.
						return null;
					}
				}
			}
			// The note is reloaded from the database so its lines reflect the scans just added.
			// Setting value 1 loads the lines in packing-station form with the session language;
			// any other value loads all lines.
			if (currentPNid > 0) {
				currentPN = new PackingNote(currentPNid);
				pdPackingNote.load(currentPN);
				if (sysSetting_TsPackingUsage == 1) {
					currentPN.setAllPackingNoteLines(pdPackingNoteLine.getPNLforPackingTS(currentPNid, getSession()
							.getCurrentLanguage().getID()));
				} else {
					currentPN.setAllPackingNoteLines(pdPackingNoteLine.loadAll(currentPNid));
				}
			}
			return currentPN;
		}
	}

	@AbsTransactional(doCommit = true)
	public void disconnectSERfromStop(long straightEvenReturnID) throws ServerArchipelException {
		// Clears the stop link of the given straight-even return.
		pdStraightEvenReturn.updateColumn("STRAIGHTEVENRETURN", "STOP_ID", straightEvenReturnID, null,
				2);
	}

	public PackingNoteLine getPackingNoteLineFromDeliveryNoteDialog(long pnlID) throws ServerArchipelException {
		PackingNoteLine pnl = new PackingNoteLine(pnlID);
		pdPackingNoteLine.loadInfoFromDeliveryNoteDialog(pnl);
		pdPackingNoteLine.loadDetails(pnl);
		return pnl;
	}

	@AbsTransactional(doCommit = true)
	public void disconnectORPack(DTONumber packingNoteLine, Long uniqueItemID, int undoMode, String chargeNumber)
			throws ServerArchipelException {
		PackingNoteLine packingNoteLineObject = new PackingNoteLine(packingNoteLine.getID());
		// The packing note is built from the DTO's number field, which is used here as the note
		// id.
		packingNoteLineObject.setPackingNote(new PackingNote(packingNoteLine.getNumber()));
		deliveryService.disconnectORPack(packingNoteLineObject, uniqueItemID, undoMode, chargeNumber);
	}

	@AbsTransactional(doCommit = true)
	public void undoOutscan(DTONumber packingNoteLine, Long uniqueItemID, long packingNoteID, boolean pnHasCustomerPNOrigin)
			throws ServerArchipelException {
		deliveryService.undoOutscan(packingNoteLine, uniqueItemID, packingNoteID, pnHasCustomerPNOrigin);
	}

	public ReasonCode getReasonCodeForCancelORPacksForDN(boolean loadInfo) throws ServerArchipelException {
		return pdReasonCode.getReasonCodeForCancelORPacksForDN(loadInfo);
	}

	public long getRouteIDByDateAndPlant(int routeNumber, long drivingDate, long plantID)
			throws ServerArchipelException {
		return pdRoute.getRouteIDByDateAndPlant(routeNumber, ABSUtil.fromLongToDate(drivingDate), plantID);
	}
	
	/**
	 * Marks or unmarks the note as being processed at the given workstation and commits.
	 */
	@AbsTransactional(doCommit = true)
	public Workstation updateInProcessAtWorkstation(long pnID, long workstationID, boolean inProcess) throws ServerArchipelException {
		return pdPackingNote.updateInProcessAtWorkstation(pnID, workstationID, inProcess);
	}

    /**
     * Moves a ClientDeliveryNote from ClientA to ClientB. The residential items scanned on the note are moved to the new
     * client and get a new scan line.
     * 
     * @param cdn             ClientDeliveryNote to be moved
     * @param toClientID      new moved ClientID
     * @param flagID          : flag to be set on moved Residential Items
     * @param workstationCode
     */
    @AbsTransactional(doCommit = true)
    public void moveClientDeliveryNote(ClientDeliveryNote cdn, long toClientID, long flagID, String workstationCode) throws ServerArchipelException {
        // One timestamp is taken up front so every scan line and history row of this move shares
        // the same moment and week numbering.
        Timestamp today = new Timestamp(System.currentTimeMillis());
        Date curretDate = new Date(System.currentTimeMillis());
        SelectionCriteria sc = new SelectionCriteria();
        // Selects every line scan recorded on this note; when the query returns null nothing is
        // moved and no note change is stored.
        sc.addCondition("FILTER_FOR_CLIENT_DELIVERY_NOTE", 1, Long.valueOf(cdn.getID()), 9);
        ArrayList scans = pdClientDeliveryNoteLineScan.getCollection(sc);
        Client fromClient = null;
        if (scans != null) {
            Iterator scanIterator = scans.iterator();
            while (scanIterator.hasNext()) {
                ClientDeliveryNoteLineScan cdnls = (ClientDeliveryNoteLineScan) scanIterator.next();
                UniqueResidentialItem uri = cdnls.getUniqueResidentialItem();

                // MOVE FOR RI FROM CLIENTA TO CLIENTB
                pdUniqueResidentialItem.loadInfo(uri);
                // fromClient ends up as the client of the last item processed, so with mixed
                // clients the last scan decides which branch runs below.
                fromClient = uri.getClient();
                uri.setClient(new Client(toClientID));
                pdUniqueResidentialItem.store(uri);

                // CREATE NEW SCAN LINE
                ResidentialItemScan ris = new ResidentialItemScan();
                ris.setScanTimestamp(today);
                ris.setUniqueResidentialItem(uri);
                ris.setBusinessUnit(uri.getBusinessunit());
                ris.setPrimaryID(uri.getPrimaryid());
                ris.setCustomer(cdn.getCustomer());
                ris.setClient(new Client(toClientID));
                ris.setDepartmentRoom(ris.getDepartmentRoom());
                UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uri.getID());
                // Load product, if it fails set null
                try {
                    pdUniqueResidentialItemProduct.loadInfo(urip);
                } catch (NoDataFoundException e) {
                }
                ris.setProduct(urip.getProduct());
                ris.setSizeDefinition(urip.getSizeDefinition());
                ris.setFinishingMethod(urip.getFinishingMethod());
                ris.setStatus(uri.getStatus());
                ris.setStay(uri.getStay());
                ris.setScanStation(workstationCode);
                ris.setRoute(cdn.getRoute());
                ris.setYear(ABSUtil.getYearNumber(today));
                ris.setWeek(ABSUtil.getWeekNumber(today));
                ris.setDayNo(ABSUtil.getABSDayOfWeek(today));
                ris.setEmployeeNumber(0L);
                // Transaction type 83 marks the scan line as produced by a move.
                ris.setTransactionType(new TransactionType(83L));// TRANSACTION TYPE MOVED
                ris.setBatch(cdn.getBatch());
                // The batch number is only set when the note has a batch, otherwise null.
                ris.setBatchNumber((cdn.getBatch() != null ? Long.valueOf(cdn.getBatch().getBatchNumber()) : null));
                ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());

                ClientDeliveryNoteLine cdl;
                // The scan's outscan line is used only when it belongs to this note; otherwise the
                // inscan line is copied, which assumes the inscan line is then set.
                if ((cdnls.getOutscanClientDeliveryNoteLine() != null) && (cdnls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getID() == cdn.getID())) {
                    cdl = (ClientDeliveryNoteLine) cdnls.getOutscanClientDeliveryNoteLine().makeCopy();
                } else
                    cdl = (ClientDeliveryNoteLine) cdnls.getInscanClientDeliveryNoteLine().makeCopy();
                ris.setClientDeliveryNoteLine(cdl);

                pdResidentialItemScan.create(ris);

                // PUT FLAG ON MOVED RESIDENTIAL ITEM
                if (flagID > -1) {
                    UniqueResidentialItemFlag urif = new UniqueResidentialItemFlag(flagID);
                    urif.setStartDate(new Date(System.currentTimeMillis()));
                    urif.setFreeText(null);
                    urif.setDbFlag('I');
                    ArrayList list = new ArrayList();
                    list.add(urif);
                    // A failing flag store is only logged, so the move of the item and its scan
                    // line are kept.
                    try {
                        pdUniqueResidentialItemFlag.storeAll(uri.getID(), list);
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot put flag on moved residential item !");
                    }
                }

            }
            // A note without scanned items falls back to its own client for the laundry and
            // invoice checks.
            if (fromClient == null)
                fromClient = cdn.getClient();

            boolean exists = false;
            // FIRST CHECK II LINES (TO SEE IF ANY LINE IS FULLY OR PARTIALY INVOICED). IF YES, DO NOT
            // ALLOW MOVE
            if ((fromClient.getClientType() == 1) && (cdn.getInvoiceLine() == null)) {
                ArrayList<ClientDeliveryNoteLine> cdlList = pdClientDeliveryNoteLine.loadAll(cdn.getID(), false);
                for (ClientDeliveryNoteLine cdl : cdlList) {
                    if (cdl.getInvoiceLine() != null) {
                        exists = true;
                        break;
                    }
                }
            }
            // POPULATE CLIENTNAME
            String clientName = "";
            // A failed lookup is handled and the move continues with an empty client name.
            try {
                Object obj = HelperService.getObjectByCode("CLIENT", "NAME", 1, new String[] { "CLIENT_ID" }, new Long[] { Long.valueOf(toClientID) });
                clientName = obj.toString();
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }

            // Non-laundry notes that are still open are re-pointed to the new client without
            // touching lines or history.
            if ((fromClient.getClientType() != 1) && (cdn.getClosingDate() == null)) {
                // NON LAUNDRY, DO NOT DELETE CDL OR ANY RELATED DATA

                // COPY CURRENT CLIENT VALUE AND STORE MOVED DATETIME
                cdn.setMovedFromClient(new ClientLink(cdn.getClient().getID()));
                // The name is replaced only when the note already carries one, so unnamed notes
                // stay unnamed.
                if (cdn.getName() != null)
                    cdn.setName(clientName);
                cdn.setClient(new Client(toClientID));
                cdn.setMovedDate(curretDate);

                pdClientDeliveryNote.store(cdn);

            } else if ((fromClient.getClientType() == 1) && (cdn.getInvoiceLine() == null) && (exists == false)) {

                // For closed notes, history is written once before the client change (flag true)
                // and again after it (flag false), so the store call must stay between the two
                // passes.
                if (cdn.getClosingDate() != null) {
                    ClientDeliveryNoteProcessing cdnp = Main.getBean(ClientDeliveryNoteProcessing.class);
                    long idCust = cdn.getCustomer().getID();
                    DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(cdn.getID());
                    // The distribution point and its department must be present; a missing one
                    // ends the move with an exception.
                    long idDept = dp.getDepartment().getID();
                    long idDP = dp.getID();

                    // LAUNDRY
                    // GENERATE DELIVERY HISTORY FOR THE LINES OF THE NOTE BEFORE THE MOVE
                    ArrayList lines = pdClientDeliveryNoteLine.loadAll(cdn.getID());
                    if ((lines != null) && (lines.size() > 0)) {
                        pdCustomer.loadInfo(cdn.getCustomer());
                        Iterator lineIterator = lines.iterator();
                        ClientDeliveryNoteLine cdnl;
                        while (lineIterator.hasNext()) {
                            cdnl = (ClientDeliveryNoteLine) lineIterator.next();
                            cdnp.createDeliveryHistory(cdn, null, cdn.getBatch(), cdnl, idCust, idDept, idDP, ABSUtil.fromTimestampToDate(today), true);
                        }
                    }
                    cdnp.createWeighigHistory(cdn, cdn.getBatch(), idCust, idDept, idDP);
                }

                // COPY CURRENT CLIENT VALUE AND STORE MOVED DATETIME
                cdn.setMovedFromClient(new ClientLink(cdn.getClient().getID()));
                if (cdn.getName() != null)
                    cdn.setName(clientName);
                cdn.setClient(new Client(toClientID));
                cdn.setMovedDate(curretDate);

                pdClientDeliveryNote.store(cdn);

                if (cdn.getClosingDate() != null) {
                    ClientDeliveryNoteProcessing cdnp = Main.getBean(ClientDeliveryNoteProcessing.class);
                    long idCust = cdn.getCustomer().getID();
                    DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(cdn.getID());
                    long idDept = dp.getDepartment().getID();
                    long idDP = dp.getID();

                    // LAUNDRY
                    // GENERATE DELIVERY HISTORY FOR THE LINES OF THE NOTE AFTER THE MOVE
                    ArrayList lines = pdClientDeliveryNoteLine.loadAll(cdn.getID());
                    if ((lines != null) && (lines.size() > 0)) {
                        pdCustomer.loadInfo(cdn.getCustomer());
                        Iterator lineIterator = lines.iterator();
                        ClientDeliveryNoteLine cdnl;
                        while (lineIterator.hasNext()) {
                            cdnl = (ClientDeliveryNoteLine) lineIterator.next();
                            cdnp.createDeliveryHistory(cdn, null, cdn.getBatch(), cdnl, idCust, idDept, idDP, ABSUtil.fromTimestampToDate(today), false);
                        }
                    }
                    cdnp.createWeighigHistory(cdn, cdn.getBatch(), idCust, idDept, idDP);
                }
            }

            else {
                // STORE MOVED DATETIME
                cdn.setMovedDate(curretDate);

                pdClientDeliveryNote.store(cdn);
            }
        }

    }

    /*
     * Used to determine if there is a corresponding negative DeliveryVariations record for the given PackingNote
     */
    public boolean isNegativeDeliveryVariationLinkedToPN(long pnID) throws ServerArchipelException {
        return pdDeliveryVariations.isNegativeDeliveryVariationLinkedToPN(pnID);
    }

    /**
     * Update workstationLock for RouteControl
     * 
     * @param routeControlID
     * @param unlock
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void updateRouteControlWorkstationLock(long routeControlID, boolean unlock) throws ServerArchipelException {
        pdRouteControl.updateRouteControlWorkstationLock(routeControlID, unlock);
    }

    /**
     * Returns a list of all client delivery notes linked to the customer on the given routecontrol but not linked to any stop.
     * 
     * @param rc
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList<ClientDeliveryNote> getNotAssignedCDNs(RouteControl rc) throws ServerArchipelException {
        return pdClientDeliveryNote.getNotAssignedCDNs(rc);
    }

    /**
     * Assign the stops on a routecontrol to the given client delivery notes.
     * 
     * @param rc
     * @param allCDNs
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void assignClientDeliveryNotesToRC(RouteControl rc, ArrayList<ClientDeliveryNote> allCDNs) throws ServerArchipelException {
        Status status = null;
        Stop stop;

        // Each note is linked to the routecontrol together with the stop found for it on that
        // routecontrol.
        for (Iterator<ClientDeliveryNote> it = allCDNs.iterator(); it.hasNext();) { // ALL CDNs
            ClientDeliveryNote cdn = it.next();
            stop = pdStop.getStopForCDN(rc, cdn);

            pdClientDeliveryNote.linkCNDToRC(rc, cdn, stop);

        }
    }

    /**
     * Used to determine if a row in GarmentSalesHistory exists which references the workorder with the given id
     * 
     * @param wo_id
     *            : workorderID
     * @return true if a row exists, false otherwise
     * @throws ServerArchipelException
     */
    public boolean existsGarmentSalesHistory(long wo_id) throws ServerArchipelException {
        return pdGarmentSalesHistory.existsGarmentSalesHistory(wo_id);
    }

    public boolean existsPLPCWithDeeSchemeDelivery(long customerID, long deliverySchemeID) throws ServerArchipelException {
        return pdProductListPerCustomer.existsPLPCWithDeeSchemeDelivery(customerID, deliverySchemeID);
    }

    /**
     * Updates the invoice business unit of the given workorder and returns its update info.
     */
    @AbsTransactional(doCommit = true)
    public POUpdateInfo updateWorkOrderInvoiceBusinessUnit(long invoiceBusinessUnitId, long workorderId) throws ServerArchipelException {
        pdWorkOrder.updateWorkOrderInvoiceBusinessUnit(invoiceBusinessUnitId, workorderId);
        return pdWorkOrder.getPOUpdateInfo(workorderId);
    }

    /**
     * Responsible for checking if there is deliveryhistory for the given finishingmethodID
     * 
     * @param finMethodID
     * @return
     */
    public boolean existsDHForFinMethod(long finMethodID) throws ServerArchipelException {
        return pdDeliveryHistory.existsDHForFinMethod(finMethodID);
    }

    public ArrayList<PackingNote> getAllLinkedNotes(long packingNoteId) throws ServerArchipelException {
        return pdPackingNote.getAllLinkedNotes(packingNoteId);
    }

    @AbsTransactional(doCommit = true)
    public void processCustomerDeliveryNote(PackingNote pn, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException {
        deliveryService.processCustomerDeliveryNote(pn, plant, correctionTicket, onSiteInventory);
    }

    public ArrayList getAllPackingNoteContainers(long packingNoteId) throws ServerArchipelException {
        return pdPackingNoteContainer.loadAll(packingNoteId);
    }

    /**
     * Retrieve the packingnote that corresponds to the given parameters, this based on the deliveryvariations table.
     * 
     * @param distributionpoint_id
     * @param product_id
     * @param sizedefinition_id
     * @param finishingmethod_id
     * @param deliverydate
     * @param processed
     * @return the loaded packingnote
     */
    public PackingNote getPackingNoteFromDeliveryVariations(long distributionpoint_id, long product_id, long sizedefinition_id, long finishingmethod_id, long deliverydate, String processed)
            throws ServerArchipelException {
        String[] fields = { "DISTRIBUTIONPOINT_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID", "DELIVERYDATE", "PROCESSED" };
        Object[] values = { distributionpoint_id, product_id, sizedefinition_id, finishingmethod_id, ABSUtil.fromLongToDate(deliverydate), processed };
        PackingNote packingNote = new PackingNote();
        long id = -1;
        // The packing note id is looked up from DELIVERYVARIATIONS by all six fields; the date is
        // passed as a long and converted first.
        id = HelperService.getIDByCode("DELIVERYVARIATIONS", "PACKINGNOTE_ID", 6, fields, values);
        packingNote.setID(id);
        pdPackingNote.load(packingNote);
        return packingNote;
    }

    /**
     * To be called when generating prepackingnotes for the linen smoothener.
     * 
     * @param sc
     *            : the selection criteria for the prepackingnotes
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList<DTOPackingNote> getPrePackingNotesForLinenSmoothener(SelectionCriteria sc) throws ServerArchipelException {
        return pdPackingNote.getPrePackingNotesForLinenSmoothener(sc);
    }

    /**
     * Used to retrieve the reduce quantities for the linen smoothener, for the prepackingnotes in the given list.
     * 
     * @param packingNotesIDs
     * @param parentSc
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList<DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener(ArrayList<Long> packingNotesIDs, SelectionCriteria parentSc) throws ServerArchipelException {
        return pdPackingNote.getReduceQuantitiesForLinenSmoothener(packingNotesIDs, parentSc);
    }

    /**
     * Send the incidental inventory for the given customer range. The incidental inventory data generated can be sorted
     * by the given sort order.
     * 
     * @param fromCustomerNo
     * @param toCustomerNo
     * @param emailReceiver
     * @param sortOrder
     * @param exportToFolder
     * @return the id of the created log process job, -1 if none
     */
    public long processSendIncidentalInventory(long fromCustomerNo, long toCustomerNo, Employee emailReceiver, int sortOrder, boolean exportToFolder) throws ServerArchipelException {
        // Loads the resource bundle used by this process before the job starts.
        ABSResourceBundle.getBundle("SendIncidentalInventory_Res");
        String sqlStatement = null;
        // It is the id of the row inserted in the LOGPROCESSJOB to link the jobs
        long absLogProcessJobID = -1;
        // Log destination setting of the current plant
        int settingLogDestination = -1;
        // The log destination is read from the plant of the current session's business unit.
        settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
        // Insert a row in the LOGPROCESSJOB table
        LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
        ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("SendIncidentalInventory");
        AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
        // When no job object is created, -1 is passed on and returned as the job id.
        if (absLogProcessJob != null) {
            absLogProcessJobID = absLogProcessJob.getID();
        }
        try {
            // An SQL failure is handled here and the job id is still returned to the caller.
            pdPackingNoteLine.sendIncidentalInventory(fromCustomerNo, toCustomerNo, emailReceiver.getID(), sortOrder, absLogProcessJobID, exportToFolder);
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return absLogProcessJobID;
    }

	/**
	 * Spreads the shortfall between the quantity to deliver and the quantity available over the
	 * lines of the selected packing notes, stores the reduced lines, then updates the pre packing
	 * notes, their bulk notes and the route control packing status. Any ServerArchipelException is
	 * reported to the progress listener and not thrown on, and the listener is always ended.
	 */
	@AbsTransactional(doCommit=true)
	public void reduceQuantitiesForLinenSmoothener(CallbackObject pl, ArrayList<Long> packingNotesIDs, ArrayList<DTOLinenSmoothenerQuantities> enteredQuantities, String dialogCode) throws ServerArchipelException {
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "ReduceQuantitiesForLinenSmoothener", getSession(), true);
		try {
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(enteredQuantities.size());
			
			int ssDefaultReduceFactor = AppServer.getIntSettingValue("DEFAULTREDUCEFACTOR");
			boolean supressPrinting = false;

			proxyPL.setMessage("\n");
			// A default reduce factor of 4 or less means the per-note factors below are applied; a
			// larger one is reported as reducing without factors.
			proxyPL.setMessage(getResourceBundle().getString("msgReducingQuantities") + " " + getResourceBundle().getString(ssDefaultReduceFactor <= 4 ? "msgUsingFactors" : "msgWithoutFactors"));

			proxyPL.setMessage(getResourceBundle().getString("msgForSelectedPNs") + ": " + pdPackingNote.getNoteNumbers(packingNotesIDs));

			// A customer whose setup conflicts with the default reduce factor stops the whole run
			// before any line is changed, and everything is rolled back.
			String customerWithWrongSetup = pdPackingNote.getCustomerWithWrongReduceFactor(packingNotesIDs, ssDefaultReduceFactor);
			if (customerWithWrongSetup != null) {
				proxyPL.setErrorMessage(getResourceBundle().getString("msgCustomerSetupAndSSDefaultReduceFactor1"));
				proxyPL.setErrorMessage(getResourceBundle().getString("msgCustomerSetupAndSSDefaultReduceFactor2"));
				proxyPL.setErrorMessage(getResourceBundle().getString("msgCustomerSetupAndSSDefaultReduceFactor3") + " " + customerWithWrongSetup);
				Transaction.rollback();
				return;
			}
			
			float ssReduceFactorA = AppServer.getFloatSettingValue("REDUCEFACTORA");
			float ssReduceFactorB = AppServer.getFloatSettingValue("REDUCEFACTORB");
			float ssReduceFactorC = AppServer.getFloatSettingValue("REDUCEFACTORC");
			// indexed by the packing note's reduce factor
			float factor[] = new float[] { 0, ssReduceFactorA, ssReduceFactorB, ssReduceFactorC, 1 };
			
			for (DTOLinenSmoothenerQuantities dto : enteredQuantities) {
				// A value of -999 is treated as no available quantity entered, so the item counts
				// as fully available and gets no reduction.
				if (dto.getQtyAvailable() == -999) {
					dto.setQtyAvailable(dto.getQtyToDeliver());
				}
				// Lines are printed only for items short of stock; items with enough stock are
				// still loaded and stored below, with a zero cut.
				supressPrinting = dto.getQtyAvailable() >= dto.getQtyToDeliver();
				if (!supressPrinting) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message110") + " " + dto.getProductCode() + ", " +	getResourceBundle().getString(" proxyPL_Message113") + " " + dto.getSizeCode());
					proxyPL.setMessage("\t" + ABSUtil.rightPad(getResourceBundle().getString("qtyToBeDelivered"), 30, ' ') + " = " +  ABSUtil.LeftPad(String.valueOf(dto.getQtyToDeliver()), 5));
					proxyPL.setMessage("\t" + ABSUtil.rightPad(getResourceBundle().getString("qtyAvailable"    ), 30, ' ') + " = " +  ABSUtil.LeftPad(String.valueOf(dto.getQtyAvailable()), 5));
					proxyPL.setMessage("\t" + ABSUtil.rightPad(getResourceBundle().getString("qtyNotReducible" ), 30, ' ') + " = " +  ABSUtil.LeftPad(String.valueOf(dto.getQtyNotReducible()), 5));
				}
				dto.setPackingNoteLines(pdPackingNoteLine.getLinesForLinenReduction(dto.getProductID(), dto.getSizeID(), packingNotesIDs));
				double sum = 0.0;

				if (dto.getQtyAvailable() < dto.getQtyToDeliver()) {
					for (PackingNoteLine pnl : dto.getPackingNoteLines()) {
						// Each line counts with the weight of its note's reduce factor, so notes
						// with factor 0 add nothing and are never reduced, while factor 4 counts
						// in full.
						sum += pnl.getToBeDeliveredAmount()*factor[pnl.getPackingNote().getReduceFactor()];
					}
				}
				
				// The percentage spreads the shortfall over the factor-weighted sum, e.g. to
				// deliver 100, available 80, weighted sum 200 gives (100-80)*100/200 = 10.0
				// percent; a zero sum (enough stock or all factors 0) gives 0 and leaves every
				// line unchanged.
				double reducePercentage = ABSUtil.round(sum==0?0:(dto.getQtyToDeliver() - dto.getQtyAvailable()) * 100 / sum, 2);
	
				if (!supressPrinting) {
					proxyPL.setMessage("\t" + ABSUtil.rightPad(getResourceBundle().getString("ReducePercentage"), 30, ' ') + " = " +  ABSUtil.LeftPad(String.valueOf(reducePercentage), 5));
					proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle().getString(       "Note"),                 15, ' ') +
								   ABSUtil.rightPad(getResourceBundle().getString(   "Customer"),                 15, ' ') +
								   ABSUtil.rightPad(getResourceBundle().getString(  "Deptnr"),                    10, ' ') + 
								   ABSUtil.rightPad(getResourceBundle().getString(  "CPnr"),                      10, ' ') + 
								   ABSUtil.rightPad(getResourceBundle().getString(  "Delivery_date"),             20, ' ') + 
								   ABSUtil.rightPad(getResourceBundle().getString(  "Old_ToBeDel"),               20, ' ') + 
								   ABSUtil.rightPad(getResourceBundle().getString(  "New_ToBeDel"),               20, ' ') + 
								   ABSUtil.rightPad(getResourceBundle().getString(  "ReduceQty"),                 20, ' ') +
								   ABSUtil.rightPad(getResourceBundle().getString(  "ReduceFactor"),              20, ' '));
				}
				int qtyToBeDeliveredNew = 0;
				proxyPL.setNoOfSubunitsBar(dto.getPackingNoteLines().size());
				
				for (PackingNoteLine pnl : dto.getPackingNoteLines()) {
					// A line's share is its amount times the percentage times its factor, rounded
					// up, e.g. 30 * 10.0 * 1 / 100 = 3; rounding up makes the total cut at least
					// the shortfall.
					pnl.setReduceQuantity((int)ABSUtil.roundUp(pnl.getToBeDeliveredAmount() * reducePercentage * factor[pnl.getPackingNote().getReduceFactor()]/100.0));
					if (pnl.getBundleQty() > 1 && pnl.getPackingNote().getDepartment().isStandardPackAmount()) {
						// For standard pack departments the cut is widened to the bundle multiple
						// from getMultipleOfBiggerThan, so deliveries stay in whole bundles.
						pnl.setReduceQuantity((int) ABSUtil.getMultipleOfBiggerThan(pnl.getBundleQty(), pnl.getReduceQuantity()));
					}
					// The cut is capped at the amount on the line, so the new to-be-delivered
					// amount never goes below zero.
					if (pnl.getReduceQuantity() > pnl.getToBeDeliveredAmount()) {
						pnl.setReduceQuantity(pnl.getToBeDeliveredAmount());
					}
					if (!supressPrinting) {
						proxyPL.setMessage(ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getNoteNumber()), 								15, ' ') +
								           ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getCustomer().getNumber()), 					15, ' ') +
										   ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getDepartment().getNumber()),				10,' ') +
										   ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getDistributionPoint().getDistributionPointNumber()), 10,' ') +
										   ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getDeliveryDate()), 				 		20,' ') +
										   ABSUtil.rightPad(String.valueOf(pnl.getToBeDeliveredAmount()), 								20,' ') +
										   ABSUtil.rightPad(String.valueOf(pnl.getToBeDeliveredAmount() - pnl.getReduceQuantity()),		20,' ') +
										   ABSUtil.rightPad(String.valueOf(pnl.getReduceQuantity()), 									20,' ') +
										   ABSUtil.rightPad(String.valueOf(factor[pnl.getPackingNote().getReduceFactor()]), 			20,' '));
					}
					pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() - pnl.getReduceQuantity());
					qtyToBeDeliveredNew += pnl.getToBeDeliveredAmount();
					pdPackingNoteLine.updatePNLForLinenSmoothener(pnl);
					proxyPL.incrementSubUnitsBar();
				}

				// Rounding up and bundle multiples can shift totals; the run is rolled back and
				// stopped when the new total still exceeds the available quantity by more than 10
				// percent, e.g. available 80 allows up to 88.
				if (dto.getQtyAvailable()*1.1 < qtyToBeDeliveredNew) {
					proxyPL.setErrorMessage(getResourceBundle().getString("msgProcessingFailedBecauseOfRounding3") + " " + dto.getProductCode());
					proxyPL.setErrorMessage(getResourceBundle().getString("New_ToBeDel") + " = " + qtyToBeDeliveredNew + ", " + getResourceBundle().getString("qtyAvailable")  + " = " + dto.getQtyAvailable());
					Transaction.rollback();
					return;
				}
				if (!supressPrinting) proxyPL.setMessage("\n");
				proxyPL.incrementBar();
			}
			// The copy holds the selected notes plus the bulk notes found below, so the route
			// control status covers both, while the pre packing note update gets only the selected
			// IDs.
			ArrayList<Long> pnIDs = new ArrayList<Long>();
			pnIDs.addAll(packingNotesIDs);
			pdPackingNote.updatePrePackingNotes(packingNotesIDs);
			List<DTONumber> bulkNotesIDs = pdPackingNote.getBulkPackingNotes(packingNotesIDs);
			if (!bulkNotesIDs.isEmpty()) {
				// Bulk notes are set to the PN status with code 10 once their lines have been
				// updated.
				long statusID = AppServer.getInstance().getStatusID("PN", "10", getSession().getLocale());
				for (DTONumber bulkPN : bulkNotesIDs) {
					pdPackingNoteLine.updateBulkPNLForLinenSmoothener(bulkPN.getID());
					pdPackingNote.updatePackingNoteStatus(bulkPN.getID(), statusID);
					pnIDs.add(bulkPN.getID());
					proxyPL.setMessage(getResourceBundle().getString("msgUpdatedBulkPrePN") + " " + bulkPN.getNumber());
				}
			}
			pdRouteControl.updatePackingStatusAfterPNReduce(pnIDs);
		} catch (ServerArchipelException e) {
			proxyPL.setErrorMessage(getResourceBundle().getString("msgProcessingFailed"));
			proxyPL.setErrorMessage(e.getMessage());
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	/**
	 * Same follow-up as the end of reduceQuantitiesForLinenSmoothener but without reducing any
	 * lines; here the bulk notes go through the pre packing note update as well instead of a
	 * status change.
	 */
	@AbsTransactional(doCommit=true)
	public void processPackingNotesForLinenSmoothener(List<Long> packingNotesIDs) throws ServerArchipelException {
		ArrayList<Long> pnIDs = new ArrayList<Long>();
		pnIDs.addAll(packingNotesIDs);
		pdPackingNote.updatePrePackingNotes(packingNotesIDs);
		List<DTONumber> bulkNotes = pdPackingNote.getBulkPackingNotes(packingNotesIDs);
		if (!bulkNotes.isEmpty()) {
			ArrayList<Long> bulkNotesIDs = new ArrayList<Long>(bulkNotes.size());
			for (DTONumber bulkPN : bulkNotes) {
				bulkNotesIDs.add(bulkPN.getID());
			}
			pdPackingNote.updatePrePackingNotes(bulkNotesIDs);
			pnIDs.addAll(bulkNotesIDs);
		}
		pdRouteControl.updatePackingStatusAfterPNReduce(pnIDs);
	}
	
	/**
	 * Returns the ID of the created process log job, or -1 when no job object was created; the
	 * import still runs with that ID.
	 */
	public long processReceiveIncidentalInventory(String fileContents, long customerID, long lInventoryDate, int factor, int testRun) throws ServerArchipelException {

		long absLogProcessJobID = -1L; 
		
		Date inventoryDate = ABSUtil.fromLongToDate(lInventoryDate);
		LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
		ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ReceiveIncidentalInventory");
		
		AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
		if(absLogProcessJob != null) absLogProcessJobID = absLogProcessJob.getID();
		pdTemporaryDeliveryStop.processReceiveIncidentalInventory(fileContents, customerID, inventoryDate, factor, testRun,absLogProcessJobID,getSession().getCurrentBusinessUnit().getID() );
		
		return absLogProcessJobID;
	}

	public List<Long> getChildNotesForBulkPackingNotes(List<Long> bulkNotesForSelectedRows) throws ServerArchipelException {
		return pdPackingNote.getChildNotesForBulkPackingNotes(bulkNotesForSelectedRows);
	}

	@AbsTransactional(doCommit=true)
	public PackingNote createBulkPakingNoteForOutscanMultiReadShipment(List<PackingNote> packingNotes) throws ServerArchipelException {
		return deliveryService.createBulkPackingNoteForMultiReadOutscanShipment(packingNotes);
	}

	@AbsTransactional(doCommit=true)
	public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote, boolean copyContainer) throws ServerArchipelException {
		deliveryService.processPackingNotesLinkedToBulkDeliveryNote(bulkPackingNote, copyContainer);
	}

	@AbsTransactional(doCommit=true)
	public void refreshLinesOnBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
		deliveryService.refreshLinesOnBulkPackingNote(bulkPackingNote, packingNotes);
	}

	@AbsTransactional(doCommit=true)
	public void processSinglePackingNoteFromMultiReadOutscan(PackingNote packingNote) throws ServerArchipelException {
		pdPackingNote.loadInfo(packingNote);
		// Only for the ELI company are the delivered amounts on all lines set from the ordered
		// amounts before the note is processed.
		if (CustomerCode.ELI.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
			pdPackingNoteLine.updateDeliveredWithOrderedAllPackingNoteLines(packingNote);
		}
		deliveryService.processDeliveryNote(null, packingNote, getSession().getCurrentBusinessUnit().getPlant(), false, false);
	}

	public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException {
		return deliveryService.getPackingSequenceForDeliveryVariations(productID);
	}

	public List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes(List<PackingNote> packingNotes) throws ServerArchipelException {
		return deliveryService.findPackingNoteLinesFromMultiplePackingNotes(packingNotes);
	}

	@AbsTransactional(doCommit=true)
	public void storeAllPackingNoteLines(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
		for (PackingNoteLine pnl : packingNoteLines) {
			pdPackingNoteLine.store(pnl);
		}
	}

	@AbsTransactional(doCommit=true)
	public void updateContainersForMultiReadPackingNotes(long container, PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
		deliveryService.updateContainersForMultiReadPackingNotes(container, bulkPackingNote, packingNotes);
	}

	public boolean hasScanProductsOnPackingNoteLines(PackingNote packingNote) throws ServerArchipelException {
		return deliveryService.hasScanProductsOnPackingNoteLines(packingNote); 
	}

	@AbsTransactional(doCommit=true)
	public void updateAllPakingNotesWithBulkPackingNoteNull(List<PackingNote> packingNotes) throws ServerArchipelException {
		deliveryService.updateAllPakingNotesWithBulkPackingNoteNull(packingNotes);
	}

	@AbsTransactional(doCommit=true)
	public void storeAllPackingNoteLinesAndProcessPackingNote(PackingNote packingNote, List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {

		for (PackingNoteLine pnl : packingNoteLines) {
			pdPackingNoteLine.store(pnl);
		}
		
		// Notes with origin 14 go through the bulk delivery note path; all others are processed as
		// a single delivery note for the current plant.
		if (packingNote.getOrigin() == 14) {
			deliveryService.processPackingNotesLinkedToBulkDeliveryNote(packingNote);
		} else {
			deliveryService.processDeliveryNote(null, packingNote, getSession().getCurrentBusinessUnit().getPlant(), false, false);
		}
	}

	@AbsTransactional(doCommit=true)
	public void updateStatusInProgressForPackingNotesMultiReadShipment(List<PackingNote> packingNotes) throws ServerArchipelException {
		Status statusInProgress = deliveryService.getStatus("PN", "20");
		for (PackingNote pn : packingNotes) {
			pdPackingNote.updatePackingNoteStatus(pn.getID(), statusInProgress.getID());
		}
	}

	@AbsTransactional(doCommit=true)
	public void updateOrderedQuantitiesOnPNL(int quantity, long pnlID) throws ServerArchipelException {
		pdPackingNoteLine.updateOrderedQuantitiesOnPNL(quantity, pnlID);
	}

	/**
	 * A delivery line can be deleted when other lines share the same PLPDP; when it is the last
	 * one, any rental quantity adjustment on that PLPDP blocks the delete.
	 */
	public boolean canDeleteStandardDeliveryLineCheckRentalQuantityAdjustment(long plpdpID) throws ServerArchipelException {
		if (pdStandardDeliveryLine.getLineCountPerPLPDP(plpdpID) > 1) return true;
		
		if (pdRentalQuantityAdjustment.getLineCountPerPLPDP(plpdpID) > 0) return false;
		
		return true;
	}

	public List<Customer> findAllCustomersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		return deliveryService.findAllCustomersForRouteControl(routeControl);
	}

	public List<PickedUpContainers> findPickedUpContainersForCustomer(RouteControl routeControl, Customer customer ) throws ServerArchipelException {
		return deliveryService.findPickedUpContainersForCustomer(routeControl,customer);
	}
	
	public List<PickedUpContainers> findPickedUpContainersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		return deliveryService.findPickedUpContainersForRouteControl(routeControl);
	}

	@AbsTransactional(doCommit=true)
	public void addContainerPickedUpsIfNeededAtInitialization(RouteControl routeControl) throws ServerArchipelException {
		deliveryService.addContainerPickedUpsIfNeededAtInitialization(routeControl);
	}

	/**
	 * Returns null when the customer has no stop in the route control; otherwise only the first
	 * stop returned is loaded.
	 */
	public Stop getFirstStopForCustomerInRouteControl(RouteControl routeControl, Customer customer) throws ServerArchipelException {
		List<Stop> stops = pdStop.getStopsForCustomerInRouteControl(customer.getID(), routeControl.getID(), true);
		if (stops.isEmpty()) return null;
		Stop stop = stops.get(0); 
		pdStop.load(stop);
		return stop;
	}

	@AbsTransactional(doCommit=true)
	public void updatePickedUpContainersQuantity(PickedUpContainers pickedUpContainers, int quantity) throws ServerArchipelException {
		pdPickedUpContainers.updatePickedUpContainersQuantity(pickedUpContainers, quantity);
	}

	public boolean canPrintPackingNote(long packingNoteID) throws ServerArchipelException {
		return pdPackingNote.canPrintPackingNote(packingNoteID);
	}

	public boolean existsPackingNoteLinkedToDeliveryNoteRemark(long deliveryNoteRemarkID) throws ServerArchipelException {
		return pdDeliveryNoteRemark.existsPackingNoteLinkedToDeliveryNoteRemark(deliveryNoteRemarkID);
	}

	@AbsTransactional(doCommit=true)
	public void inactivateAllOtherDeliveryNoteRemarks(long plantID, long newDateInactive, long dnrID) throws ServerArchipelException {
		pdDeliveryNoteRemark.inactivateAllOtherDeliveryNoteRemarks(plantID, ABSUtil.fromLongToDate(newDateInactive), dnrID);
	}

	public boolean existsOverlappingDeliveryNoteRemark(long plantID, long dateActive, long dateInactive, long dnrID) throws ServerArchipelException {
		// A dateInactive of -1 means no end date and is passed on as null.
		return pdDeliveryNoteRemark.existsOverlappingDeliveryNoteRemark(plantID, ABSUtil.fromLongToDate(dateActive), dateInactive != -1 ? ABSUtil.fromLongToDate(dateInactive) : null, dnrID);
	}

	@Override
	public boolean arePrePackingNotes(List<Long> packingNoteIDs)
			throws ServerArchipelException {
		return deliveryService.arePrePackingNotes(packingNoteIDs);
	}
	
	@Override
	public List<DistributionPoint> getCollectionForDistributionPointSearchField(
			SelectionCriteria sc) throws ServerArchipelException {
		return pdDistributionPoint.getCollectionForSearchField(sc);
	}
	
	@Override
	@AbsTransactional(doCommit=true)
	public List<PackingNote> generateDeliveryNoteForCleanroomBatch(
			CallbackObject progress, long cleanroomBatchID,
			long cleanroomBatchNumber) throws ServerArchipelException {

		// Unlike the other progress methods, this always wraps the callback, so the null check
		// before endProcess never fails. If the delivery service throws, endProcess is skipped,
		// because there is no finally block.
		ProxyCallbackProgressListener proxyPL = null;
		proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "GeneratePackingNote", "GenerateDeliveryNotesForCleanRoomBatch", getSession());
		proxyPL.startProcess();
		
		// Returns whatever packing notes the delivery service generates for the batch. The method
		// is committed as one transaction.
		List<PackingNote> packingNotes = deliveryService.generateDeliveryNoteForCleanroomBatch(proxyPL, cleanroomBatchID, cleanroomBatchNumber);
		if (proxyPL != null)
			proxyPL.endProcess(getSession());
		return packingNotes;
	}
	
	
	
	@Override
	public int getPLPCChargeWashOnlyForCog(long date, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		// The date arrives as a long and is turned into a Date before the charge query.
		return pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(ABSUtil.fromLongToDate(date), customerID, 
				productID, sizeDefinitionID, finishingMethodID);
	}

	@Override
	public List<ExchangeCartCycle> getProductsLinkedToExchangeCart(
			long containerId) throws ServerArchipelException {
		return pdExchangeCartCycle.getProductsLinkedToExchangeCart(containerId);
	}

	@Override
	public List<MultiReadExchangeCartCleanReturn> getProductsForExchangeCartCleanReturn(
			long containerId, long customerId) throws ServerArchipelException {
		// The clean-count procedures bean is fetched from the container on each call, not
		// injected.
		ExchangeCartCleanCountProcedures exchangeCartsProcedures = Main.getBean(ExchangeCartCleanCountProcedures.class);
		return exchangeCartsProcedures.getProductsForExchangeCartCleanReturn(containerId, customerId);
	}

	@Override
	public List<ExchangeCart> getExchangeCartsForCustomer(long customerId)
			throws ServerArchipelException {
		return pdExchangeCart.getExchangeCartsForCustomer(customerId);
	}

	@Override
	public boolean existsConfigurationForContainers()
			throws ServerArchipelException {
		return pdUniqueIdConfiguration.existsConfigurationForContainers();
	}

	@Override
	public List<ExchangeCart> getCollectionForExchangeCart(SelectionCriteria sc)
			throws ServerArchipelException {
		return pdExchangeCart.getCollectionForExchangeCart(sc);
	}

	@Override
	public boolean existDeliveryStopsForExchangeCart(long exchangeCartID, long dateL)
			throws ServerArchipelException {
		// Converts the long date before checking delivery stops for the cart on that day.
		Date date = ABSUtil.fromLongToDate(dateL);
		return pdExchangeCartDeliveryStop.existDeliveryStopsForExchangeCart(exchangeCartID, date);
	}

	@Override
	public List<ExchangeCartSchedule> getSchedulesForExchangeCart(
			long exchangeCartID) throws ServerArchipelException {
		return pdExchangeCartSchedule.getSchedulesForExchangeCart(exchangeCartID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void scanExchangeCart(PersistentObject obj)
			throws ServerArchipelException {
		// Exchange-cart processing is looked up per call, and the work runs inside this method's
		// committing transaction.
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		exchangeCartsProcessing.scanExchangeCart(obj);
	}

	@Override
	public boolean alreadyExistsExchangeCartForContainer(long containerID)
			throws ServerArchipelException {
		return pdExchangeCart.alreadyExistsExchangeCartForContainer(containerID);
	}

	@Override
	public List<DeliveryScheme> getDeliverySchemesForExchangeCartDay(long dayID, long customerID) throws ServerArchipelException{
		return pdExchangeCartSchedule.getDeliverySchemesForExchangeCartDay(dayID, customerID);
	}
	
	@Override
	@AbsTransactional(doCommit=true)
	public void createDeliveryVariationFromCPL(PersistentObject deliveryVariation)
			throws ServerArchipelException {
		// Looks up a variation that matches this one and its origin. A positive ID means a match
		// exists, so the amounts are added together instead of creating a second row. Calling this
		// twice with the same input therefore doubles the stored amount; it does not create a
		// duplicate.
		long existingDVID = pdDeliveryVariations.getDeliveryVariationID(deliveryVariation, ((DeliveryVariations)deliveryVariation).getOrigin());
		if(existingDVID>0){
			// Builds a fresh object from the ID and loads it from storage, so that the stored
			// amount, not the caller's copy, is the base of the sum. For example, a stored 5 plus
			// an incoming 3 is saved as 8.
			DeliveryVariations dv = new DeliveryVariations(existingDVID);
			pdDeliveryVariations.loadInfo(dv);
			dv.setAmount(dv.getAmount() + ((DeliveryVariations)deliveryVariation).getAmount());
			pdDeliveryVariations.store(dv);
		}else{
			// Zero or a negative ID means no match, so the caller's object is created as it is.
			// The argument must be a DeliveryVariations, or the casts above throw
			// ClassCastException.
			pdDeliveryVariations.create((DeliveryVariations)deliveryVariation);
		}
	}
	
	@Override
	@AbsTransactional(doCommit=true)
	public void generateAverageDeliveryVariations(CallbackObject pl, long ldeliveryDate, long minCustomerNo, long maxCustomerNo,
			long minDepartmentNo, long maxDepartmentNo,
			long minDistributionPointNo, long maxDistributionPointNo,
			String minActivityCode, String maxActivityCode,
			String minProductGroupCode, String maxProductGroupCode,
			String minProductCode, String maxProductCode, boolean garments,
			boolean nonGarments, boolean sales, ReasonCode reasonCode,
			int multiply, String reference, boolean fixedQuantity) throws ServerArchipelException {
		
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		// The progress listener stays null when no callback is passed, and every use below checks
		// for null.
		ProxyCallbackProgressListener proxyPL = null;
		try{
			if (pl != null)
				proxyPL = new ProxyCallbackProgressListener(pl);
			if (proxyPL != null)
				proxyPL.startProcess();
			
			Main.getBean(GenerateAverageDeliveryVariations.class).
				generateAverageDeliveryVariations(proxyPL, deliveryDate, minCustomerNo, maxCustomerNo, minDepartmentNo, maxDepartmentNo,
					minDistributionPointNo, maxDistributionPointNo, minActivityCode, maxActivityCode, minProductGroupCode, maxProductGroupCode,
					minProductCode, maxProductCode, garments, nonGarments, sales, reasonCode, multiply, reference, fixedQuantity);
			
		}catch (ProcessCancelledException e) {
			return;
		} catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		finally{
			if(proxyPL != null)
				proxyPL.endProcess(getSession());
		}
	}
	
	@Override
	public WorkstationPLCConfig getPLCConfigForWorkorder(long workstationID, long workorderID)
			throws ServerArchipelException {
		return deliveryService.getPLCConfigForWorkorder(workstationID, workorderID);
	}
	
	@Override
	public DTODouble getCleanReturnWeight(long containerID)
			throws ServerArchipelException {
		return pdWeighingTicketLine.getCleanReturnWeight(containerID);
	}
	
	@Override
	public long isContainerUsedAsReplacement(long containerID)
			throws ServerArchipelException {
		
		// Calls the same replacement lookup as getContainerReplacement, but with mode 0 instead of
		// 2. The result is returned as a long, not a boolean.
		return pdExchangeCartReplacement.getExchangeCartReplacement(containerID,0);
	}
	
	@Override
	public void validateExchangeCart(long containerID, long dateLong, String dialogName)
			throws ServerArchipelException {
		// Converts the long date and hands the check to the validation bean, which signals failure
		// by throwing.
		Date date = ABSUtil.fromLongToDate(dateLong);
		ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
		validateExchangeCart.validateExchangeCart(containerID, date, dialogName);
	}
	
	@Override
	public List<ExchangeCart> getExchangeCartsForCustomerAndDay(SelectionCriteria sc, long exchangeCartAction)
			throws ServerArchipelException {
		return pdExchangeCart.getExchangeCartsForCustomerAndDay(sc, exchangeCartAction);
	}
	
	@Override
	public List<DTOCustomerPerExchangeCarts> getCustomersForDateExchangeCartDetails(SelectionCriteria sc, long exchangeCartAction,String dialogName) throws ServerArchipelException {
		return deliveryService.getCustomersForDateExchangeCartDetails(sc, exchangeCartAction,dialogName);
	}
	
	@Override
	public long getContainerReplacement(long containerID)throws ServerArchipelException {
		// Mode 2 of the replacement lookup. See isContainerUsedAsReplacement for mode 0.
		return pdExchangeCartReplacement.getExchangeCartReplacement(containerID,2);
	}
	
	@Override
	public DTODouble getCalculatedWeightForExchangeCart(long containerID)
			throws ServerArchipelException {
		return deliveryService.getCalculatedWeight(containerID);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public PackingNote processExchangeCartAndGeneratePackingNote(
			long containerId, ExchangeCart exchangeCart)
			throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		return exchangeCartsProcessing.processExchangeCart(containerId, exchangeCart);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public WeighingTicket processExchangeCartFromCleanReturn(
			List<MultiReadExchangeCartCleanReturn> products, long containerId,
			ExchangeCart exchangeCart, double cleanReturnWeight, int weightDecimals, String weighingSequenceNo)
			throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		// Weight and its decimal count are passed through unchanged to the processing bean, which
		// builds the weighing ticket.
		return exchangeCartsProcessing.processExchangeCartFromCleanReturn(products, containerId, exchangeCart, cleanReturnWeight, weightDecimals, weighingSequenceNo);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public WeighingTicket createWeighingTicketAndWTLForSoilWeighing(
			Customer customer, Department department,
			long weighingCategoryId, double cleanReturnWeight, int weightDecimals, String weighingSequenceNo)
			throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		// Creates the soil weighing ticket and its line in the same committing transaction.
		return exchangeCartsProcessing.createWeighingTicketAndWTLForSoilWeighing(customer, department, weighingCategoryId, cleanReturnWeight, weightDecimals, weighingSequenceNo);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public void processExchangeCartFromCleanReturnSubstitute(
			long containerId, ExchangeCart exchangeCart)
			throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		exchangeCartsProcessing.processExchangeCartFromCleanReturnSubstitute(containerId, exchangeCart);
	}
	
	@Override
	public DTONumber getCountedInAndScannedInExchangeCartsForDistrPoint(
			long distrPointId, long pickupDate, int exchangeCartStay) throws ServerArchipelException {
		// Converts the pickup date. exchangeCartStay is passed through unchanged to the count
		// query.
		return pdExchangeCart.getCountedInAndScannedInExchangeCartsForDistrPoint(distrPointId, ABSUtil.fromLongToDate(pickupDate), exchangeCartStay);
	}
	
	@Override
	public DeliveryPoint getDeliveryPointGeneralWithAddress(
			long deliveryPointID) throws ServerArchipelException {
		return deliveryService.getDeliveryPointGeneralWithAddress(deliveryPointID);
	}

	@Override
	public ArrayList<PackingNoteLine> getLinesForExchangeCartPacking(long packingNoteID) throws ServerArchipelException {
		return pdPackingNoteLine.getLinesForExchangeCartPacking(packingNoteID);
	}
	
	@Override
	public List<ExchangeCartSchedule> getExchangeCartSchedulesCollection(long exchangeCartID, long customerID) throws ServerArchipelException {
		return pdExchangeCartSchedule.getExchangeCartSchedulesCollection(exchangeCartID, customerID);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void fillWearerAccountabilityHist(CallbackObject pl, ArrayList<RouteControl> routeControls)	throws ServerArchipelException {
		// The callback is wrapped without a null check, and routeControls must not be null, since
		// its size sets the progress bar length.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		
		try {
			proxyPL.setNoOfUnitsBar(routeControls.size());
			for(RouteControl rc : routeControls) {
				proxyPL.setMessage(getResourceBundle().getString("msgProcessingRoute") + " " + rc.getRoute().getRouteNumber() + " " + rc.getRoute().getDescription() + " " + rc.getDrivingDate());
				// The previous driving date of the route is the start of the inscan window. The
				// current driving date is its end.
				Date previousDrivingDate = pdRoute.getPreviousDrivingDateOfCurrentRouteID(rc.getID());
				// without a previous driving date, look back one week from the current one
				if(previousDrivingDate == null) 
					previousDrivingDate = ABSUtil.getDatePlusDays(rc.getDrivingDate(), -7);
				proxyPL.setMessage(getResourceBundle().getString("msgRetrievingWearerAccountabilityDateInscans"));
				// Inscans are counted over the window from the previous driving date to the
				// current driving date, while outscans are filled per route control only.
				pdWearerAccountabilityHist.fillWearerAccountabilityQtyInForRouteControlID(rc.getID(), previousDrivingDate, rc.getDrivingDate());
				proxyPL.setMessage(getResourceBundle().getString("msgDone"));
				proxyPL.setMessage(getResourceBundle().getString("msgRetrievingWearerAccountabilityDateOutscans"));
				pdWearerAccountabilityHist.fillWearerAccountabilityQtyOutForRouteControlID(rc.getID());
				proxyPL.setMessage(getResourceBundle().getString("msgDone"));
				proxyPL.setMessage("--------------------------------------------------");
				proxyPL.incrementBar();
			}
		} catch(Exception ex) {
			proxyPL.setErrorMessage(ex.getMessage());
			ExceptionHandlerServer.handle(ex, "");
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	@AbsTransactional (doCommit=true)
	@Override
	public void updateContainerForReplacement(long oldContainerId,
			long newContainerId, ExchangeCart exchangeCart)
			throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		// Swapping the old container for the new one is committed as a single transaction.
		exchangeCartsProcessing.updateContainerForReplacement(oldContainerId, newContainerId, exchangeCart);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void processSubstituteContainer(long substituteId,
			ExchangeCart exchangeCart) throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		exchangeCartsProcessing.processSubstituteContainer(substituteId, exchangeCart);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void processSubstituteBackContainer(long substituteId,
			ExchangeCart exchangeCart) throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		exchangeCartsProcessing.processSubstituteBackContainer(substituteId, exchangeCart);
	}

	@Override
	public void validateExchangeCartForCleanReturn(long containerID)
			throws ServerArchipelException {
		ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
		validateExchangeCart.validateExchangeCartForCleanReturn(containerID);
	}

	@Override
	public void validateExchangeCartReplacement(long containerID, long exchangeCartID)
			throws ServerArchipelException {
		ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
		validateExchangeCart.validateExchangeCartForReplacement(containerID, exchangeCartID);
	}

	@Override
	public List<WeighingCategoryPerCustomer> getWeighingCategoryPerCustomerForCleanWeigh(long customerId)
			throws ServerArchipelException {
		return pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomerForWeightClean(customerId);
	}

	
	@Override
	public void validateExchangeCartForSwapBack(long containerID, long exchangeCartID)
			throws ServerArchipelException {
		ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
		validateExchangeCart.validateExchangeCartForSwapBack(containerID, exchangeCartID);
	}
	
	@AbsTransactional(doCommit=true) 
	@Override
	public void updateContainerPackingStatus(ExchangeCart exchangeCart, int status) throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		// status is passed through unchanged. Its allowed values are set by the processing bean.
		exchangeCartsProcessing.updateContainerPackingStatus(exchangeCart, status);
	}
	
	@AbsTransactional(doCommit=true)
	@Override
	public PackingNote processExchangeCartForPacking(long containerID,
			ExchangeCart exchangeCart) throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		return exchangeCartsProcessing.processExchangeCartForPacking(containerID, exchangeCart);
	}
	
	@Override
	public List<WeighingCategory> getWeighingCategoryForExchangeCart(long customerId) throws ServerArchipelException {
		return pdWeighingCategoryPerCustomer.getWeighingCategorySoilForExchangeCart(customerId);
	}
	
	@Override
	public List<WeightInfo> getWeightsForExchangeCart(long customerId) throws ServerArchipelException {
		return pdWeighingTicket.getWeightsForExchangeCart(customerId);
	}

	@Override
	public PersistentObject getExchangeCartOrReplacement(long containerID)
			throws ServerArchipelException {
		return deliveryService.getExchangeCartOrReplacement(containerID);
	}

	@Override
	public String getContainerReplacingExchangeCart(long exchangeCartID)throws ServerArchipelException {
		return pdExchangeCartReplacement.getContainerReplacingExchangeCart(exchangeCartID);
	}
	
	@AbsTransactional(doCommit = true)

	@Override
	public void disconnectExchangeCart(long exchangeCartID)
			throws ServerArchipelException {
		// Disconnecting removes the exchange cart record by its ID, and the change is committed.
		pdExchangeCart.remove(exchangeCartID);
		
	}
	
	@Override
	public Container getContainer(long containerID) throws ServerArchipelException {
		return deliveryService.getContainer(containerID);
	}
	
	@AbsTransactional(doCommit=true)
	@Override
	public void withdrawExchangeCart(
			ExchangeCartDeliveryStop exchangeCartDeliveryStop)
			throws ServerArchipelException {
		
		// Withdrawing a cart is recorded by creating a delivery stop row. Nothing existing is
		// changed.
		pdExchangeCartDeliveryStop.create(exchangeCartDeliveryStop);
		
	}
	
	@AbsTransactional (doCommit=true)
	@Override
	public long addExchangeCart(ExchangeCart obj)
			throws ServerArchipelException {
		ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
		return exchangeCartsProcessing.addExchangeCart(obj);
	}
	
	@Override
	public int validateExchangeCartFromDeliveryNote(PackingNote packingNote, Container container) throws ServerArchipelException{
		ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
		// Returns the validation bean's integer result for the packing note and container pair.
		return validateExchangeCart.validateExchangeCartFromDeliveryNote(packingNote, container);
	}
	
	@Override
	public long getExchangeCartFromPackingNoteExchangeCart(
			PackingNote packingNote) throws ServerArchipelException {
		// packingNote must not be null, because only its ID is used for the lookup.
		return pdPackingNoteExchangeCart.getExchangeCartIdFromPackingNoteExchangeCart(packingNote.getID());
	}

	@Override
	public boolean isDeliverySchemeInUseForExchangeCart(long deliverySchemeId, long customerID)
			throws ServerArchipelException {
		return pdExchangeCartSchedule.isDeliverySchemeInUseForExchangeCart(deliverySchemeId, customerID);
	}

	@Override
	public List<ExchangeCart> getExchangeCartsForCustomerAndDayCleanReturn(
			SelectionCriteria sc) throws ServerArchipelException {
		return pdExchangeCart.getExchangeCartsForCustomerAndDayCleanReturn(sc);
	}

	/**
	 * Returns the route control's PDA export status for the stop as an int code from the DAL
	 * layer.
	 */
	public int getRouteControlExportedToPDAStatus(long stopID) throws ServerArchipelException {
		return pdRouteControl.getRouteControlExportedToPDAStatus(stopID);
	}

	public boolean existsPackingNoteBox(long packingNoteID) throws ServerArchipelException {
		return pdPackingNoteBox.existsPackingNoteBox(packingNoteID);
	}

	/**
	 * Date parameters across this class arrive as long values. ABSUtil converts them to
	 * java.sql.Date before they reach the DAL layer.
	 */
	public PackingNote existsPackingnoteForPLPC(long customerID, long deliveryDate, long productID, long sizeID, long fmID) throws ServerArchipelException {
		Date delDate = ABSUtil.fromLongToDate(deliveryDate);
		return pdPackingNote.existsPackingnoteForPLPC(customerID, delDate, productID, sizeID, fmID);
	}

	public ArrayList getWeighingTickets(SelectionCriteria sc) throws ServerArchipelException {
		return pdWeighingTicket.dynamicGetCollection(sc);
	}

	/**
	 * Commits on return, so the cancellation is persisted even when the caller runs no transaction
	 * of its own.
	 */
	@AbsTransactional(doCommit = true)
	public void cancelWeighingTickets(long[] weighingTickets) throws ServerArchipelException {
		pdWeighingTicket.cancelWeighingTickets(weighingTickets);
	}

	public boolean doPackingNotesHaveDeliveryVariations(List<Long> pnIDs) throws ServerArchipelException {
		return pdDeliveryVariations.doPackingNotesHaveDeliveryVariations(pnIDs);
	}

	public WeighingTicket getWeighingTicketExtraInfo(long wtID) throws ServerArchipelException {
		return deliveryService.getWeighingTicketExtraInfo(wtID);
	}

	/**
	 * Looks up return route info for the plant, last-in date and distribution point.
	 */
	public UniqueItemRoute getReturnRouteInfoForPickUpDateAndDistributionPoint(long plantID, long lastInDateLong, long distributionPointID) throws ServerArchipelException {
		Date lastInDate = ABSUtil.fromLongToDate(lastInDateLong);
		return pdUniqueItemRoute.getReturnRouteInfoForPickUpDateAndDistributionPoint(plantID, lastInDate, distributionPointID);
	}

	/**
	 * The end date bounds the search for weighing tickets that are not yet invoiced, per invoice
	 * method.
	 */
	public boolean existsNotInvoicedWeighingTicket(long customerId, long wcId, long endDateLong, int invoiceMethod) throws ServerArchipelException {
		Date endDate = ABSUtil.fromLongToDate(endDateLong);
		return pdWeighingTicket.existsNotInvoicedWeighingTicket(customerId, wcId, endDate, invoiceMethod);
	}

	/**
	 * Same check as for weighing tickets, applied to delivery notes.
	 */
	public boolean existsNotInvoicedDeliveryNote(long customerId, long wcId, long endDateLong, int invoiceMethod) throws ServerArchipelException {
		Date endDate = ABSUtil.fromLongToDate(endDateLong);
		return pdPackingNote.existsNotInvoicedDeliveryNote(customerId, wcId, endDate, invoiceMethod);
	}

	public void checkForNegativeCircInventory(boolean isAllowDNLinesWithoutRQA, PackingNote pn) throws ServerArchipelException {
		// A null or empty line list skips the check entirely. Each line is then checked against
		// the note's delivery date and distribution point, so the distribution point must be set
		// when lines exist.
		if (pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() > 0) {
			for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
				deliveryService.checkForNegativeCircInventory(pn.getDeliveryDate(), isAllowDNLinesWithoutRQA, pnl, pnl.getProductListPerCustomer(), pn.getDistributionPoint().getID());
			}
		}
	}

	public ArrayList getActiveDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException {
		return pdDeliveryScheme.getActiveDeliverySchemesForRouteStop(routeStopID);
	}

	public int getTotalDelivered(long plpdID, long dipID, long productID, long sizeDefintionID, long finishingMethodID) throws ServerArchipelException {

		// The counting window ends at the current date. It starts at the most recent
		// free-of-charge adjustment for the product-list entry. With no adjustment, the start date
		// is null and is passed on as such to the line query.
		Date currentDate = new Date(System.currentTimeMillis());
		FreeOfChargeAdjustment foca = pdFreeOfChargeAdjustment.getMostRecentFOCA(currentDate, plpdID);
		Date startDate = foca == null ? null : foca.getAdjustmentDate();
		// Only packing note lines in the "PN" status "30" are counted as delivered. Its ID is
		// looked up on every call.
		long statusID = deliveryService.getStatus("PN", "30").getID();
		return pdPackingNoteLine.getTotalDelivered(dipID, productID, sizeDefintionID, finishingMethodID, startDate, currentDate, statusID);
	}

	public String getOpenCRBforPN(long pnID) throws ServerArchipelException {
		return pdCleanroomBatch.getOpenCRBforPN(pnID);
	}

	public ArrayList getAllWeighingTicketsSearchFieldTable(SelectionCriteria sc, ArrayList possibleStatusCodes, ArrayList possibleOrigins) throws ServerArchipelException {
		// Rows are built in the session's current language, so the same criteria can give
		// differently labelled rows per user.
		WeighingTicketPDHelper tableRowHelper = new WeighingTicketPDHelper(getSession().getCurrentLanguage());
		return tableRowHelper.dynamicGetCollectionForSearchField(sc, possibleStatusCodes, possibleOrigins);
	}

	/**
	 * Delegates with a null first argument. The restore runs in its own committed transaction.
	 */
	@AbsTransactional(doCommit = true)
	public void restoreDeliveryVariationsForCancelledPackingNote(PackingNote packingNote) throws ServerArchipelException {
		DeliveryNoteProcessing deliveryNoteProcessing = Main.getBean(DeliveryNoteProcessing.class);
		deliveryNoteProcessing.restoreDeliveryVariationsForCancelledPackingNote(null, packingNote);
	}

	/**
	 * Returns the first unique sort sequence on the route for the given sequence usage.
	 */
	public short getFirstUniqueSequence(long routeID, int ssDeliverySortSequenceUsage) throws ServerArchipelException {
		return pdRouteStop.getFirstUniqueSequence(routeID, ssDeliverySortSequenceUsage);
	}

	public List<DTOCode> getRouteCodeMasterList() throws ServerArchipelException {
		return pdRoute.getRouteCodeMasterList();
	}

	public ArrayList<RouteStop> getRouteStopsForRouteControlCreation(long routeID) throws ServerArchipelException {
		return pdRouteStop.getRouteStopsForRouteControlCreation(routeID);
	}

	public boolean existOutstandingLines(long packingNoteID) throws ServerArchipelException {
		return pdPackingNoteLine.existOutstandingLines(packingNoteID);
	}

	public List<String> getPnReferencesForCN(long customerID, long deliveryDate, int printCNAction) throws ServerArchipelException {
		return deliveryService.getPnReferencesForCN(customerID, deliveryDate, printCNAction);
	}

	public String getCNExternalOrderNumber(long consignmentNoteNumber) throws ServerArchipelException {
		// The consignment note number is the single key, and the external order number is fetched
		// as a String.
		return HelperService.getObjectByCode("CONSIGNMENTNOTE", "EXTERNALORDERNUMBER", 1, new String[] { "CONSIGNMENTNOTENUMBER" }, new Object[] { Long.valueOf(consignmentNoteNumber) }, String.class); //$NON-NLS-1$
	}

	public List<DTOPackingNoteStackCheck> getPackingNotesForStackCheck(String searchName, long customerId, long productID, long selectedSizeId) throws ServerArchipelException {
		return pdPackingNote.getPackingNotesForStackCheck(searchName, customerId, productID, selectedSizeId);
	}

	public List<DTOTSRouteInfo> getRoutesForSelection(long date, boolean pendingNotes) throws ServerArchipelException {
		return pdRoute.getRoutesForSelection(ABSUtil.fromLongToDate(date), pendingNotes);
	}

	public List<PackingNote> getPackingNoteListForOverview(SelectionCriteria sc) throws ServerArchipelException {
		return pdPackingNote.getPackingNoteListForOverview(sc);
	}

	/**
	 * Generation from inscan commits on return. The production date arrives as epoch millis and is
	 * converted before the call.
	 */
	@AbsTransactional(doCommit = true)
	public void generatePackingNotesFromInscan(CallbackObject pl, long customerID, long noOfContainers, long lproductionDate) throws ServerArchipelException {
		Date productionDate = ABSUtil.fromLongToDate(lproductionDate);
		PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
		packingNoteGenerator.generatePackingNotesFromInscan(pl, customerID, noOfContainers, productionDate);
	}

	public List<DTOCustomerInfo> getCustomerListForGeneratePNAtInscan() throws ServerArchipelException {
		return pdCustomer.getCustomerListForGeneratePNAtInscan();
	}

	/**
	 * Delegates to the inscanned-container count for the business unit and customer.
	 */
	public long getNrOfScannedContainersByCustomer(long buId, long customerId) throws ServerArchipelException {
		return pdContainerScan.getNrOfInscannedContainersByCustomer(buId, customerId);
	}

	/**
	 * Commits on return. The delivery date is passed as epoch millis and converted to a SQL date
	 * here.
	 */
	@AbsTransactional(doCommit = true)
	public void processDeliveryNotePackingNoteOverview(long packingNoteID, long deliveryDate, long noOfContainers, long employeeID) throws ServerArchipelException {
		DeliveryNoteProcessing deliveryNoteProcessing = Main.getBean(DeliveryNoteProcessing.class);
		deliveryNoteProcessing.processDeliveryNotePackingNoteOverview(packingNoteID, ABSUtil.fromLongToDate(deliveryDate), noOfContainers, employeeID);
	}

	/**
	 * Batch mode with commit: the whole generation run and the colli update below commit together
	 * when the method returns.
	 */
	@AbsTransactional(batchMode = true, doCommit = true)
	public ArrayList<PackingNote> generatePackingNotesWithNrOfContainers(CallbackObject pl, long businessUnitID, ArrayList distributionPoints, long ldeliveryDate, long lproductionDate, long lpackDeadlineDate, boolean isCalledFromDeliveryVarForm, String dialogCode, int deliveriesType, String reference, String pnRemark, String dnRemark, boolean generatePrePackingNotes, boolean isSplitByReference, long nrOfContainers)
			throws ServerArchipelException {
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		Date productionDate = ABSUtil.fromLongToDate(lproductionDate);
		Time packDeadlineDate = ABSUtil.fromLongToTime(lpackDeadlineDate);
		PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
		// The pre-packing flag is set on the bean before generation because generatePackingNotes
		// has no parameter for it. The bean is fetched from the context on every call rather than
		// injected.
		packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
		// The literals pass false, -1 and false for generator options this entry point does not
		// expose.
		ArrayList<PackingNote> packingNoteList = packingNoteGenerator.generatePackingNotes(pl, businessUnitID, distributionPoints, deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm, dialogCode, false, deliveriesType, reference, -1, pnRemark, dnRemark, false, isSplitByReference);
		if (!packingNoteList.isEmpty()) {
			// Only the first generated packing note gets the container count, and it is persisted
			// straight away. When the generator returns several notes, the rest keep whatever
			// colli count it gave them. An empty result stores nothing and is returned unchanged.
			PackingNote pn = packingNoteList.get(0);
			pn.setNumberOfColli(nrOfContainers);
			pdPackingNote.storeNumberOfColli(pn);
		}
		return packingNoteList;
	}
}
