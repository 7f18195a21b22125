/*
 * Generates invoices for one route control at a time, one route stop at a time. doGenerate loads
 * the route control, gets its route stops through collect and hands each stop to processRouteStop
 * via self(this). processRouteStop picks one of two paths: periodical all-services invoicing
 * inside a nested session for the customer's invoicing business unit, or route-control invoicing
 * once per invoice business unit of the customer. The route control's status is stored in a
 * finally block, so it is written even when generation throws. initializeFixedData opens the side
 * logs before the run, and endOperations reports the counters afterwards and can export soil
 * tickets.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorPeriodical;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorRouteControlEU;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.IPDCustomerLockerManagement;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring hand out a new instance on each lookup, so per-run state such as
 * invoiceDate and sessionPerInvoicingBU is not shared between separate runs.
 */
@Service
@Scope("prototype")
public class InvoiceGeneratorDirectEU extends AbstractInvoiceGenerator<RouteControl> {

	/**
	 * Copied from the route control's driving date in doGenerate; both stop paths use it as the
	 * invoice date, and the all-services path also uses it as the cut-off date.
	 */
	private Date invoiceDate;

	// one dummy session per invoicing business unit, created on demand
	private HashMap sessionPerInvoicingBU;
	/**
	 * Loads the invoicing business units before they are used as session or invoice targets in
	 * generateDirectAllServices and processStop.
	 */
	IPDBusinessUnit pdBusinessUnit;
	/**
	 * Used only in generateDirectAllServices, to load the plant of the invoicing business unit
	 * whose dummy session was just created.
	 */
	IPDPlant pdPlant;
	/**
	 * Used in generateDirectAllServices to attach the customer's locker management record, if one
	 * exists, before the periodical generator runs.
	 */
	IPDCustomerLockerManagement pdCustomerLockerManagement;

	/**
	 * An empty or null stop list throws from checkRouteStops, and the finally block still marks
	 * the route control. The returned list is the inherited invoicesGenerated collection.
	 */
	@Override
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public ArrayList doGenerate(RouteControl routeControl)
			throws ServerArchipelException {
		
		try {

		writeProcessLOG(res.getString("Process_Route_Control")+ routeControl.getRoute().getRouteNumber() +
				res.getString("_Date")+ ABSUtil.getDefaultDateFormat().format(routeControl.getDrivingDate()));
		// The route control is reloaded before its driving date is read, so invoiceDate reflects
		// stored data and not only the caller's object.
		pdRouteControl.loadInfo(routeControl);
		invoiceDate = routeControl.getDrivingDate();

		List<RouteStop> routeStops = (List<RouteStop>) getInitialGlobalCollection(
				routeControl, GlobalCollection.ROUTESTOP,
				invoiceParametersForGlobalUseDTO);

		if (!checkRouteStops(routeStops))
			return null;

		setNoOfSubunitsBar(routeStops.size());

		// Discards the sessions cached for the previous route control; generateDirectAllServices
		// builds a new map on its first all-services stop.
		sessionPerInvoicingBU = null;
		for (RouteStop routeStop : routeStops) {
			// The call goes through self(this) instead of this, like the status update below; both
			// targets carry their own REQUIRES_NEW transaction annotation.
			self(this).processRouteStop(routeStop, routeControl);
			incrementProgressSubBar();
		}
		incrementProgressBar();
		
		} finally {
			writeProcessLOG("\tSet Route Control Invoice Generation Status completed");
			// Runs whether or not stop processing threw, so a failed route control is still given
			// status 3.
			self(this).doUpdateStatusOfPersistentObject(routeControl);
		}
		
		return invoicesGenerated;
	}

	/**
	 * Never returns false: a null or empty list raises InvoiceGenerationException with the "no
	 * customer" message, so the caller's null return is not reached through this check.
	 */
	private boolean checkRouteStops(List<RouteStop> routeStops) {
		if (routeStops == null || routeStops.isEmpty())
			throw new InvoiceGenerationException(invoiceLog, "\t" + res.getString("No_Customer_found_"));

		return true;
	}

	/**
	 * Locks the invoice number sequence of the session's current business unit.
	 */
	@Override
	protected void lockSequences() throws ServerArchipelException {
		PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
	}

	/**
	 * Only ROUTESTOP is supported; any other name throws IllegalArgumentException. The parameter
	 * must be an InvoiceParametersForDirectDTO, or the cast fails. A sort type of 1 is passed on
	 * as true.
	 */
	@Override
	protected List<?> collect(RouteControl routeControl, GlobalCollection name,
			InvoiceParametersForGlobalUseDTO param)
			throws ServerArchipelException {

		switch (name) {
		case ROUTESTOP:
			return pdRouteStop.getRouteStopsAtCustomersToInvoice(routeControl,
					session.getCurrentBusinessUnit(),
					((InvoiceParametersForDirectDTO) param).getSorttype() == 1);
		default:
			throw new IllegalArgumentException("Collection " + name
					+ " not implemented!!! Check " + getClass().getName()
					+ ".collect method");
		}
	}

	/**
	 * Sets invoice generation status 3 and stores it in a separate committed transaction, so the
	 * status survives a rollback of stop processing.
	 */
	@Override
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void doUpdateStatusOfPersistentObject(
			RouteControl routeControl)
			throws ServerArchipelException {
		routeControl.setInvoicesGenStatus(3);
		pdRouteControl.storeInfo(routeControl);
	}

	/**
	 * The missing-price, not-processed-note and not-closed-batch lines are written only when their
	 * counter is above zero. The invoice count and total amount, rounded to 7 decimals, are always
	 * written. The finalization log gets them only when the DIRECTINVOICEALLSERVICES module is
	 * present.
	 */
	@Override
	protected void endOperations(List<RouteControl> inputParams) throws ServerArchipelException {
		
		boolean hasModuleDIRECTINVOICEALLSERVICES = getInvoiceSettingAndModulesReader().hasModule(
				"DIRECTINVOICEALLSERVICES");

		if (noOfMissingPrices > 0)
			addToLog(true, hasModuleDIRECTINVOICEALLSERVICES, logMissingPrices, res.getString(" proxyPL_ErrorMessage2") + " " + noOfMissingPrices
					+ " " + res.getString("missing_prices_see_") + logMissingPrices.getLogProcessing().getLogFileName()
					+ ">", 1);

		if (noOfNotProcessedNotes > 0)
			addToLog(true, hasModuleDIRECTINVOICEALLSERVICES, logNotProcessedNotes, res.getString(" proxyPL_ErrorMessage2") + " "
					+ noOfNotProcessedNotes + " " + res.getString("not_processed_notes") + logNotProcessedNotes.getLogProcessing().getLogFileName()
					+ ">", 1);

		if (noOfNotClosedBatches > 0)
			addToLog(true, hasModuleDIRECTINVOICEALLSERVICES, this.logNotClosedBatches, res.getString(" proxyPL_ErrorMessage2") + " "
					+ noOfNotClosedBatches + " " + res.getString("not_cloased_batches") + this.logNotClosedBatches.getLogProcessing().getLogFileName()
					+ ">", 1);


		addToLog(true, hasModuleDIRECTINVOICEALLSERVICES, invoiceLog, res.getString("Number_of_invoices") + " "
				+ noOfInvoicesGenerated, 1);

		addToLog(true, hasModuleDIRECTINVOICEALLSERVICES, invoiceLog, res.getString("Total_invoice_amount") + " "
				+ ABSUtil.round(generatedAmount, 7), 1);

		if (hasModuleDIRECTINVOICEALLSERVICES) {
			addToLogWithoutProxyPL(logFinalization, res.getString("msgNumber_of_invoices") + " "
					+ noOfInvoicesGenerated, 1);
			addToLogWithoutProxyPL(logFinalization, res.getString("msgTotal_amount") + " "
					+ ABSUtil.round(generatedAmount, 7), 1);
		}
	
		// When soil tickets are requested, each input route control gets its own self(this) call,
		// after all summaries are logged.
		if (((InvoiceParametersForDirectDTO) invoiceParametersForGlobalUseDTO).isSoiltickets())
			for (RouteControl obj : inputParams)
				self(this).doGenerateAndExportSoilTickets(obj);
	}
	
	/**
	 * The side loggers share invoiceLog's job ID, so their output groups with the main invoice log
	 * of the same run.
	 */
	@Override
    protected void initializeFixedData(List<RouteControl> inputParams,
            InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {

	    setNoOfUnitsBar(inputParams.size());
	    
        int debugLevel = getInvoiceSettingAndModulesReader().getDEBUG_LEVEL();
        String dialogCode = invoiceParametersForGlobalUseDTO.getDialogcode();
        
        logMissingPrices = initializeInvoiceLogger(param.getCallbackobject(), DIRECT_MISSING_PRICE_FILE_NAME,
                dialogCode, debugLevel, invoiceLog.getAbsLogProcessJobID());
        
        logNotProcessedNotes = initializeInvoiceLogger(param.getCallbackobject(), DIRECT_NOT_PROCESSED_FILE_NAME,
                dialogCode, debugLevel, invoiceLog.getAbsLogProcessJobID());
        
        logFinalization = initializeInvoiceLogger(param.getCallbackobject(), PROCESSING_FILE_NAME_FINALIZATION,
                dialogCode, debugLevel, invoiceLog.getAbsLogProcessJobID());
        
        // This class overrides the method with an empty body, so the call writes nothing here.
        logSystemSettingsAndModules(false);
        
        // The not-closed-batches logger exists only with the PWB basis module; the init step below
        // uses the same check.
        if (getInvoiceSettingAndModulesReader().isModulePWBBasis()) {
	        logNotClosedBatches = initializeInvoiceLogger(param.getCallbackobject(),
                    DIRECT_NOT_CLOSED_BATCHES_FILE_NAME, dialogCode, debugLevel,
                    invoiceLog.getAbsLogProcessJobID());
        }
        
        // An IOException while preparing the log files is printed and initialization goes on.
        try {
            logMissingPrices.initLogMissingPrices();
            logNotProcessedNotes.initLogNotProcessedNotes();
            if (getInvoiceSettingAndModulesReader().isModulePWBBasis()) {
                logNotClosedBatches.initLogNotClosedBatches();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        setNoOfUnitsBar(inputParams.size());
    }
	
    /**
     * Nothing has to be prepared per route control before doGenerate.
     */
    @Override
    protected void initializeFixedDataPersistentObjectDependent(RouteControl obj)
            throws ServerArchipelException {
    }

    @Override
    protected void logSystemSettingsAndModules(boolean periodicalInvoice) {
    }

	/**
	 * The Stop is keyed by the route stop's system user ID and loaded before the route control and
	 * customer are attached to it. If validateStopStatus rejects the stop, it is skipped.
	 */
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void processRouteStop(RouteStop routeStop, RouteControl routeControl) throws ServerArchipelException {

		routeStop.setRoute(routeControl.getRoute());

		Stop stop = new Stop(routeStop.getSystemUserID()); 
		pdStop.loadInfo(stop);

		stop.setRouteControl(routeControl);
		stop.setCustomer(routeStop.getCustomer());
		routeStop.setRoute(routeControl.getRoute());

		if (!validateStopStatus(stop, routeStop))
			return;
		int credited = -1;

		// The all-services path needs both modules, invoice frequency ID 5, and an original
		// driving date strictly later than the customer's latest cut-off date (compareSQLDates
		// greater than 0).
		if (invoiceSettingAndModulesReader.hasModuleDirectInvoiceAllServices() && invoiceSettingAndModulesReader.isModuleFAKT() && 
				routeStop.getCustomer().getInvoiceFrequency().getID() == 5L &&  
				ABSUtil.compareSQLDates(routeControl.getOriginalDrivingDate(), pdCustomerActivities.getMaxCutOffDate(routeStop.getCustomer().getID())) > 0
				) {
			credited = pdInvoiceHeader.getInvoiceCredited(stop.getID());
			// Only an invoice lookup below zero or equal to 2 proceeds. For example, a result of 1
			// leaves the stop without any invoice, because this branch has no else.
			if (credited < 0 || credited == 2){
				getInvoiceEntities().setDirectInvoiceAllServices(true);
				generateDirectAllServices(routeStop, stop);
			}
		} else {
			// Frequency 0 sets the shared invoiceEntities to plain route-control invoicing before
			// processStop runs.
			getInvoiceEntities().setDirectInvoiceAllServices(false);
			getInvoiceEntities().setInvoiceFrequency(new InvoiceFrequency(0));
			
			processStop(routeStop, stop);
		}
		
	}

	/**
	 * The invoicing business unit comes from the customer's first activity. Its dummy session is
	 * built once and then reused from sessionPerInvoicingBU for later stops of the same unit.
	 */
	@SuppressWarnings("unchecked")
	private void generateDirectAllServices(RouteStop routeStop, Stop stop) throws ServerArchipelException {
		
		invoiceEntities.setDirectInvoiceAllServices(true);
		if (sessionPerInvoicingBU == null) {
			sessionPerInvoicingBU = new HashMap();
		}

		CustomerInvoiceGeneratorPeriodical cig;
		Customer customer = routeStop.getCustomer();
		BusinessUnit invoicingBUFromCA = customer.getAllCustomerActivities().get(0).getInvoiceBusinessUnit();
		Session ds;
		// A first visit loads the business unit and its plant, creates a session for that plant
		// with the current user's profile, and caches it under the loaded unit.
		if (!sessionPerInvoicingBU.containsKey(invoicingBUFromCA)) {
			pdBusinessUnit.loadInfo(invoicingBUFromCA);
			ds = AppServer.getInstance().createDummySession(invoicingBUFromCA.getPlant());
			ds.setSysUserProfile(session.getSysUserProfile());
			pdPlant.loadInfo(invoicingBUFromCA.getPlant());
			ds.setBusinessUnit(invoicingBUFromCA);

			sessionPerInvoicingBU.put(invoicingBUFromCA, ds);
		} else {
			// use the already loaded business unit stored as key
			Iterator itInvoicingBUFromCA = sessionPerInvoicingBU.keySet().iterator();
			BusinessUnit invoicingBU = new BusinessUnit(-1);
			while (itInvoicingBUFromCA.hasNext() && !invoicingBUFromCA.equals(invoicingBU)) {
				invoicingBU = (BusinessUnit) itInvoicingBUFromCA.next();
			}
			if (invoicingBUFromCA.equals(invoicingBU)) {
				invoicingBUFromCA = invoicingBU;
			}
			ds = (Session) sessionPerInvoicingBU.get(invoicingBUFromCA);
		}
		
		InvoiceFrequency invoiceFrequencyAllServices = new InvoiceFrequency(5L);
		
		
		try {
			// Everything in this block runs in the invoicing unit's session; the finally block
			// ends the nested session even when generation throws.
			AppServer.startNestedSession(ds);
			cig = Main.getBean(CustomerInvoiceGeneratorPeriodical.class);
			cig.setParentAbstractInvoiceGenerator(this);
			InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
			custParams.setCustomer(customer);
			custParams.setCheckFreeOfCharge(true);
			custParams.setStop(stop);
			custParams.setRouteStop(routeStop);
			custParams.setRouteControl(stop.getRouteControl());
			custParams.setRoute(routeStop.getRoute());
			custParams.setInvoiceType(1); 
			custParams.setCustomerChanged(true);
			// With an invoice address, the extra names come from the customer; without one, they
			// come from the debtor.
			custParams.setExtraName1(customer.getInvoiceAddress() != null ? customer.getExtraname1() 
					: customer.getDebtor().getExtraname1());
			custParams.setExtraName2(customer.getInvoiceAddress() != null ? customer.getExtraname2()
					: customer.getDebtor().getExtraname2());

			invoiceParametersForGlobalUseDTO.setInvoiceDate(invoiceDate);
			invoiceEntities.setInvoiceFrequency(invoiceFrequencyAllServices);
			InvoiceParametersForPeriodicalInvoiceDTO globalParam = new InvoiceParametersForPeriodicalInvoiceDTO();
			globalParam.setInvoiceDate(invoiceParametersForGlobalUseDTO.getInvoiceDate());
			globalParam.setInvoiceFrequency(invoiceFrequencyAllServices);
			// Cut-off and invoice date are both the driving date, and invoicing is restricted to
			// the business unit resolved above.
			globalParam.setCutOffDate(invoiceDate);
			globalParam.setInvoiceBU(invoicingBUFromCA);
			
			cig.setGlobalParam(globalParam);

			// Activities already held in the shared invoiceEntities are reused; otherwise every
			// activity invoiced by this business unit is loaded.
			if (invoiceEntities.getCustomerActivities() == null) {
				invoiceEntities.setCustomerActivities(pdCustomerActivities.getAllActivitiesInvoicedByBU(customer.getID(),
						globalParam.getInvoiceBU().getID(), null, -1, -1)); 
			}
			CustomerLockerManagement clm =  pdCustomerLockerManagement.loadIfExists(customer.getID());						
			customer.setCustomerLockerManagement(clm);
			
			cig.doGenerate(customer, invoiceEntities , custParams);
		}
		finally {
			AppServer.endNestedSession();
		}
	}

	/**
	 * Locks the customer, then runs a new route-control generator for each invoice business unit
	 * returned for the customer. All of them share the same invoiceEntities and global parameters,
	 * with the unit set per call in custParams.
	 */
	@SuppressWarnings("unchecked")
	private void processStop(RouteStop routeStop, Stop stop) throws ServerArchipelException {
		Customer customer = routeStop.getCustomer();
		
		pdCustomer.lockAndGetUpdateInfo(customer);
		AbstractCustomerInvoiceGenerator<RouteStop> cig;
		ArrayList<Long> invoiceBusinessUnitIDs = pdCustomerActivities.getAllInvoiceBUForCustomer(customer.getID());
		for (Long buID : invoiceBusinessUnitIDs) {
			BusinessUnit invoiceBU = new BusinessUnit(buID.longValue());
			pdBusinessUnit.loadInfo(invoiceBU);
			cig = Main.getBean(CustomerInvoiceGeneratorRouteControlEU.class);
			cig.setParentAbstractInvoiceGenerator(this);
			InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
			custParams.setCustomer(customer);
			custParams.setCheckFreeOfCharge(false);
			custParams.setStop(stop);
			custParams.setRouteStop(routeStop);
			custParams.setRouteControl(stop.getRouteControl());

			custParams.setRoute(routeStop.getRoute());

			custParams.setExtraName1(customer.getInvoiceAddress() != null ? customer.getExtraname1() 
					: customer.getDebtor().getExtraname1());
			custParams.setExtraName2(customer.getInvoiceAddress() != null ? customer.getExtraname2()
					: customer.getDebtor().getExtraname2());

			invoiceParametersForGlobalUseDTO.setInvoiceDate(invoiceDate);

			cig.setGlobalParam(invoiceParametersForGlobalUseDTO);
			custParams.setInvoiceBU(invoiceBU);
			cig.setParameters(custParams);

			cig.doGenerate(routeStop , invoiceEntities , custParams);
		}
	}
	
}
