/*
 * Generates direct invoices for the route stops of a route control, one customer per stop.
 * doGenerate first stores status 2 on the route control, then locks it with NOWAIT and fetches the
 * stops through collect. Each stop runs in its own nested session and its own transaction, so a
 * ServerArchipelException on one stop is logged and the loop goes on. A stop is skipped if its
 * customer already has an invoice for this route control or if validateStopStatus rejects it. The
 * finally block sets status 3 and stores the route control even when locking or collecting threw.
 * endOperations then generates soil tickets for every input route control when the parameters ask
 * for them.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorRouteControlUS;
import obvatia.bl.invgen.cust.SoilTicketGenetaror;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.AppServer;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value="prototype")
public class InvoiceGeneratorDirectUS extends AbstractInvoiceGenerator<RouteControl>{

	//Fields
	private Date invoiceDate;
	/**
	 * Nothing in this class changes this value, so validateParameters always runs the
	 * business-unit check.
	 */
	private boolean invoices = true;
	/**
	 * Copied from the direct parameters in initializeFixedData. When true, the route list is
	 * marked printed after the stops are processed, or when there are no stops, and it is passed
	 * on to the soil ticket generator.
	 */
	private boolean routeList;

	//Methods
	@Override
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public ArrayList doGenerate(RouteControl routeControl) throws ServerArchipelException {
		// Status 2 is stored in its own committed transaction before the lock is taken; the
		// finally block below replaces it with 3.
		self(this).doUpdateStatusOfPersistentObject(routeControl);
		try {
			// NOWAIT is passed to the lock call; if this call throws, the finally block still
			// marks the route control as done.
			pdRouteControl.lockAndGetUpdateInfo(routeControl,"NOWAIT");
			// The driving date becomes the start and end date of every customer invoice and the
			// default invoice date in processStop.
			invoiceDate = routeControl.getDrivingDate();
			@SuppressWarnings("unchecked")
			List<RouteStop> routeStops = (List<RouteStop>) getInitialGlobalCollection(routeControl,GlobalCollection.ROUTESTOP, invoiceParametersForGlobalUseDTO);
			if(checkRouteStops(routeStops,routeControl)) {
				// Scales the progress bar to one increment per stop, e.g. 4 stops with 1 unit
				// gives 4 units, one added after each successful stop.
				setNoOfUnitsBar(routeStops.size() * getNoOfUnitsBar());
				for(RouteStop routeStop :  routeStops) {
					try{
						// The nested dummy session is ended in the finally block whether the stop
						// succeeds or fails, so the next stop starts in a fresh one.
						AppServer.startNestedSession(AppServer.getInstance().createNewDummySessionFromSession(AppServer.getCurrentSession()));
						self(this).processRouteStop(routeStop,routeControl);
						incrementProgressBar();
					}catch (ServerArchipelException ex) {
						writeErrorLOG(ex.getMessage());
					}finally {
						AppServer.endNestedSession();
					}
				}
				if (routeList) {
					routeControl.setRouteListPrinted(true);
				}
			}
		}finally{
			writeProcessLOG("\tSet Route Control Invoice Generation Status completed");
			// Status 3 is set on every exit path, and validateParameters refuses route controls
			// already at 3, so a second run over the same route control is rejected.
			routeControl.setInvoicesGenStatus(3);
			pdRouteControl.storeInfo(routeControl);
		}
		return null;
	}

	@Override
	protected void lockSequences() throws ServerArchipelException{
		// lock the consignment sequence of the current business unit
		PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_CONSIGNMENT");
	}

	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void processRouteStop(RouteStop routeStop, RouteControl routeControl) throws ServerArchipelException {
		// The customer is locked before the duplicate-invoice check, so the check and the invoice
		// generation happen while that lock is held.
		pdCustomer.lockAndGetUpdateInfo(routeStop.getCustomer());
		if (checkIfExistAlreadyAnInvoiceForTheSameRoute(routeStop, routeControl))
			return;//customer already has an invoice generated for the same route control

		Stop stop = new Stop(routeStop.getSystemUserID());
		pdStop.loadInfo(stop);
		stop.setRouteControl(routeControl);
		stop.setCustomer(routeStop.getCustomer());
		// processStop reads the route from the route stop, so it must be set here first.
		routeStop.setRoute(routeControl.getRoute());
		//validation section
		if (!validateStopStatus(stop, routeStop))
			return; //stop will not be invoiced

		processStop(routeStop,stop);
	}

	private void processStop(RouteStop routeStop, Stop stop) throws ServerArchipelException {
		AbstractCustomerInvoiceGenerator<RouteStop> cig =  Main.getBean(CustomerInvoiceGeneratorRouteControlUS.class);
		cig.setParentAbstractInvoiceGenerator(this);
		InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
		custParams.setCustomer(routeStop.getCustomer());
		custParams.setStop(stop);
		custParams.setRouteStop(routeStop);
		custParams.setRouteControl(stop.getRouteControl());
		custParams.setRoute(routeStop.getRoute());
		custParams.setStartDate(invoiceDate);
		custParams.setEndDate(invoiceDate);
		// a moved-out stop (status 3) is invoiced on the original driving date of its move-out route control
		invoiceParametersForGlobalUseDTO.setInvoiceDate(stop.getStatus() != 3? invoiceDate : stop.getMoveOutStop().getRouteControl().getOriginalDrivingDate());
		cig.setGlobalParam(invoiceParametersForGlobalUseDTO);
		// The customer generator writes into the shared invoiceEntities; manual invoices are
		// attached to the route control only after it returns without an exception.
		cig.doGenerate(routeStop,invoiceEntities,custParams);
		//assign manual invoices to route control (if there are any)
		pdRouteControl.assignManualInvoicesToRouteControl(stop.getRouteControl(), routeStop);
	}

	private boolean checkIfExistAlreadyAnInvoiceForTheSameRoute(RouteStop routeStop,
	RouteControl routeControl) throws ServerArchipelException {
		// The duplicate check is keyed on customer, current business unit and route control IDs
		// together.
		if (pdInvoiceHeader.existsGeneratedInvoice(routeStop.getCustomer().getID(), session.getCurrentBusinessUnit().getID(), routeControl.getID())){
			writeProcessLOG(new StringBuilder("Process Route Stop ").append(routeStop.getStopNumber()).append(", Customer ").append(routeStop.getCustomer().getNumber()).toString());
			writeWarningLOG(new StringBuilder("\t\tCustomer ").append(routeStop.getCustomer().getNumber()).append(": ").append("Invoice is already generated").toString());
			return true;
		}
		return false;
	}

	private boolean checkRouteStops(List<RouteStop> routeStops,RouteControl routeControl) throws ServerArchipelException {
		if(routeStops == null || routeStops.isEmpty()){
			writeProcessLOG("\tNo Customer visited on the date !");
			if (routeList){
				routeControl.setRouteListPrinted(true);
			}
			return false;
		}
		return true;
	}

	/**
	 * With settlement active and delivery notes not in full use, packing status 2, 3 or 4 passes;
	 * otherwise only 4 passes. For example, status 3 passes in the first case and fails in the
	 * second.
	 */
	protected boolean validateRouteControlPackingStatus(RouteControl routeControl) throws ServerArchipelException {
		if (getInvoiceSettingAndModulesReader().isSettlementActive() && !getInvoiceSettingAndModulesReader().isFullUseDeliveryNote())  {
			if(routeControl.getPackingstatus() != 2 && routeControl.getPackingstatus() != 3
					&& routeControl.getPackingstatus() != 4) {
				writeProcessLOG("\tPut up documents are neither printed nor in progress !");
				return false;
			}
		}else if(routeControl.getPackingstatus() != 4) {
			writeProcessLOG("\tPut up documents are not completed !");
			return false;
		}
		return true;
	}

	@Override
	protected boolean validateParameters(RouteControl routeControl) throws ServerArchipelException {
		if (invoices) {
			if (!pdRouteControl.canInvoiceForBU(routeControl.getID(), session.getCurrentBusinessUnit().getID())) {
				writeProcessLOG("Route Control has already Invoices of another Business Unit connected !");
				return false;
			}
		}
		// The byte cast makes the comparison explicit; 3 is the status doGenerate writes when it
		// finishes.
		if (routeControl.getInvoicesGenStatus() == (byte)3) {
			writeProcessLOG("\tInvoices are already generated !");
			return false;
		}
		// The packing status is checked only when the PACKINGNOTEOBLIGATED setting is on.
		boolean packingNoteObligated = getBooleanSystemSetting("PACKINGNOTEOBLIGATED");
		if (packingNoteObligated && !validateRouteControlPackingStatus(routeControl)) return false;
		return true;
	}

	@Override
	protected void initializeFixedData(List<RouteControl> inputParams,InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// The global parameters must be an InvoiceParametersForDirectDTO. The empty check reads
		// the inputPersistentObjects field, not the inputParams argument.
		routeList = ((InvoiceParametersForDirectDTO)invoiceParametersForGlobalUseDTO).isRoutelist();
		if(inputPersistentObjects == null || inputPersistentObjects.isEmpty()) {
			writeProcessLOG("No Route Control selected !");
			throw new ServerArchipelException("No Route Control selected !");
		}
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(RouteControl routeControl) throws ServerArchipelException {
		// Fails before loading anything if no invoice line types are defined.
		if(invoiceEntities.getInvoiceLineTypes() == null)
			throw new ServerArchipelException("InvoiceLineTypes not defined!");
		pdRouteControl.loadInfo(routeControl);
		pdRoute.loadInfo(routeControl.getRoute());

		writeProcessLOG(new StringBuilder("Process Route Control for Route ").append(routeControl.getRoute().getRouteNumber()).append(", Date ").append(ABSUtil.getDefaultDateFormat().format(routeControl.getDrivingDate())).toString());
	}

	@Override
	protected List<?> collect(RouteControl routeControl, GlobalCollection name,	InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		switch (name) {
		case ROUTESTOP:
			// Stops are fetched by the original driving date; the sort flag is true only when
			// sorttype is 1.
			return pdRouteStop.getRouteStopsAtCustomersToInvoice(routeControl, routeControl.getOriginalDrivingDate(), session.getCurrentBusinessUnit(), invoiceEntities.getDirectInvoiceFrequency(), (((InvoiceParametersForDirectDTO)param).getSorttype() == 1));
		default:
			// Any collection other than ROUTESTOP is a programming error and throws
			// IllegalArgumentException.
			throw new IllegalArgumentException(new StringBuilder("Collection ").append(name).append(" not implemented!!! Check ").append(getClass().getName()).append(".collect method").toString());
		}
	}

	@Override
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void doUpdateStatusOfPersistentObject(RouteControl routeControl) throws ServerArchipelException {
		routeControl.setInvoicesGenStatus(2);
		pdRouteControl.storeInfo(routeControl);
	}

	@Override@SuppressWarnings("all")
	protected void endOperations(List<RouteControl> inputParams) throws ServerArchipelException {
		// Each route control gets its soil tickets in its own new transaction, called through
		// self(this).
		if(((InvoiceParametersForDirectDTO)invoiceParametersForGlobalUseDTO).isSoiltickets()){
			for(RouteControl obj :inputParams)
				self(this).doGenerateAndExportSoilTickets(obj);
		}else{return;}
	}

	@Override
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void doGenerateAndExportSoilTickets(RouteControl routeControl) throws ServerArchipelException {
		SoilTicketGenetaror soilTicketGenerator = Main.getBean(SoilTicketGenetaror.class);
		soilTicketGenerator.doGenerate(this, routeControl,routeList,(InvoiceParametersForDirectDTO)invoiceParametersForGlobalUseDTO);
	}

	@Override
	public boolean initializeGeneralData(InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		return true;
	}

	/**
	 * Builds the cost specification in the database for the route control, tagged with the current
	 * log job ID.
	 */
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void doGenerateDpCostSpecification(RouteControl routeControl) throws ServerArchipelException {
		pdInvoiceHeader.generateDpCostSpecification(routeControl.getID(), invoiceLog.getAbsLogProcessJobID());
	}
}
