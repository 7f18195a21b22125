package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.GarmentBatchCustDep;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.session.Session;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCommunicationMethod;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDCustomerProcessList;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Service facade for delivery notes, packing notes and consignment notes. Most methods convert
 * epoch-millisecond longs into java.sql Date or Time values and hand the work to a
 * DeliveryNoteProcessing or PackingNoteGenerator bean, or to deliveryService.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	/**
	 * Persistence handles used directly by this manager. They are transient, so they are not
	 * serialized with the object.
	 */
	private transient IPDPackingNote pdPackingNote;
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDCustomer pdCustomer;
	private transient IPDStop pdStop;
	private transient IPDBatchJobContent pdBatchJobContent;
	
	private transient IPDCustomerProcessList pdCustomerProcessList;
	private transient IPDCommunicationMethod pdCommunicationMethod;
	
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
				batch = (GarmentBatchCustDep)customerDepartments.get(i);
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
        			distribPoint = (DistributionPoint)itDip2.next();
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
}
