package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.CGPSortBox;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDCGPSortBox;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private transient IPDPackingNote pdPackingNote;
	private transient IPDPackingNoteLine pdPackingNoteLine;
	private transient IPDProduct pdProduct;
	private transient IPDDistributionPoint pdDistributionPoint;
	private transient IPDRoute pdRoute;
	private transient IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private transient IPDStraightEvenReturn pdStraightEvenReturn;
	private transient IPDRouteControl pdRouteControl;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDReasonCode pdReasonCode;
	private transient IPDPackingNoteContainer pdPackingNoteContainer;
	private transient IPDDeliveryScan pdDeliveryScan;
	private transient IPDCleanCountDelivery pdCleanCountDelivery;
	private transient IPDUniqueItemRoute pdUniqueItemRoute;
	private transient IPDCGPSortBox pdCGPSortBox;

	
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

}
