package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.SortingColor;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.LinenAssist.LinenAssistantDownload;
import obvatia.bl.webservice.LinenAssist.LinenAssistantDownloadReturnParam;
import obvatia.bl.webservice.LinenAssist.Upload;
import obvatia.bl.webservice.LinenAssist.UploadInfoParam;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDOptimaHistory;
import obvatia.dal.applicationaccess.IPDOptimaNorm;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDContainerScan;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDSortBatch;
import obvatia.dal.delivery.IPDSortBatchContents;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 *<p> works on delivery notes, routes, containers, sort batches and clean counts.
 * Uses multiple DataLayer classes.</p>
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional

public class DeliveryMgr extends GenericManager  implements IDeliveryMgr {

	private transient IPDPackingNote pdPackingNote;
	private transient IPDPackingNoteLine pdPackingNoteLine;
	private transient IPDDeliveryHistory pdDeliveryHistory;
	private transient IPDStandardDelivery pdStandardDelivery;
	private transient IPDProduct pdProduct;
	private transient IPDWeighingCategory pdWeighingCategory;
	private transient IPDRoute pdRoute;
	private transient IPDRouteStop pdRouteStop;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDContainer pdContainer;
	private transient IPDPackingNoteContainer pdPackingNoteContainer;
	private transient IPDContainerScan pdContainerScan;
	private transient IPDSortBatch pdSortBatch;
	private transient IPDSortBatchContents pdSortBatchContents;
	private transient IPDCustomerActivities pdCustomerActivities;
	private transient IPDCleanCountDelivery pdCleanCountDelivery;
	private transient IPDOptimaHistory pdOptimaHistory;
	private transient IPDOptimaNorm pdOptimaNorm;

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



}
