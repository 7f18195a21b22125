/*
 * Generates sample invoices for the stops of a route control. doGenerate locks the route control,
 * takes its driving date as the invoice date, gathers route stops through the ROUTESTOP collection
 * and narrows them by customer number range, chain or master account. Each remaining stop goes
 * through processRouteStop, which locks the customer, skips stops that already have an invoice or
 * sample invoice, loads the stop and passes it to a CustomerInvoiceGeneratorRouteControlUS bean
 * marked as a sample invoice. validateParameters decides whether a route control may be processed,
 * and initializeFixedData reads the route-list option used when no stops are found.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorRouteControlUS;
import obvatia.bl.plant.PlantService;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class InvoiceGeneratorSampleDirectUS extends
		AbstractInvoiceGenerator<RouteControl> {

	/**
	 * Set from the route control's driving date in doGenerate and copied into the shared
	 * parameters for every stop.
	 */
	private Date invoiceDate;
	private boolean invoices = true;
	/**
	 * Read from the parameters in initializeFixedData; when true, a route control without stops is
	 * marked as having its route list printed.
	 */
	private boolean routeList;

	@SuppressWarnings("rawtypes")
	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public ArrayList doGenerate(RouteControl routeControl)
			throws ServerArchipelException {
		try {
			// The NOWAIT lock throws ResourceBusyException when the route control is already
			// locked, which is caught below and logged as an already started run.
			pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");
			this.invoiceDate = routeControl.getDrivingDate();
			List<RouteStop> routeStops = (List<RouteStop>) getInitialGlobalCollection(
					routeControl, GlobalCollection.ROUTESTOP,
					this.invoiceParametersForGlobalUseDTO);

			ArrayList<RouteStop> neededRouteStops = filterRouteStops((ArrayList<RouteStop>) routeStops);

			if (!checkRouteStops(neededRouteStops, routeControl)) {
				return null;
			}
			// The bar size is multiplied by the number of stops: 4 stops with a current size of 2
			// give 8 units.
			setNoOfUnitsBar(neededRouteStops.size() * getNoOfUnitsBar());

			for (RouteStop routeStop : neededRouteStops) {
				// Errors are caught per stop, so a failing stop is logged and the loop goes on
				// with the next one, without advancing the progress bar for the failed stop.
				try {
					self(this).processRouteStop(routeStop,
							routeControl);
					incrementProgressBar();
				} catch (ResourceBusyException rb) {
					writeErrorLOG("\tError Invoice Generation Process was already started.");
				} catch (ServerArchipelException ex) {
					writeErrorLOG(ex.getMessage());
				}
			}
			return null;
		} catch (ResourceBusyException rb) {
			writeErrorLOG("\tError Invoice Generation Process was already started.");
		}
		return null;
	}

	@Override
	protected void lockSequences() throws ServerArchipelException {
		PlantService.lockBUSequence(
				this.session.getCurrentBusinessUnit(), "SEQ_CONSIGNMENT");
	}

	public void processRouteStop(RouteStop routeStop,
			RouteControl routeControl) throws ServerArchipelException {
		// The customer is locked before the duplicate check so that the check and the generation
		// run under the same lock.
		pdCustomer.lockAndGetUpdateInfo(routeStop.getCustomer());

		// A stop is skipped when its customer already has an invoice for this business unit and
		// route control, or a sample invoice for this business unit on the route control's
		// original driving date.
		if (checkIfExistAlreadyAnInvoiceForTheSameRoute(routeStop,
				routeControl)) {
			return;
		}

		// The stop is created from the route stop's system user ID and loaded first; the route
		// control and customer set afterwards are applied on top of the loaded data.
		Stop stop = new Stop(routeStop.getSystemUserID());
		pdStop.loadInfo(stop);
		stop.setRouteControl(routeControl);
		stop.setCustomer(routeStop.getCustomer());
		routeStop.setRoute(routeControl.getRoute());

		if (!validateStopStatus(stop, routeStop)) {
			return;
		}

		processStop(routeStop, stop);
	}

	private void processStop(RouteStop routeStop, Stop stop)
			throws ServerArchipelException {
		AbstractCustomerInvoiceGenerator<RouteStop> cig = Main
				.getBean(CustomerInvoiceGeneratorRouteControlUS.class);
		cig.setParentAbstractInvoiceGenerator(this);

		InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
		custParams.setCustomer(routeStop.getCustomer());
		custParams.setStop(stop);
		custParams.setRouteStop(routeStop);
		custParams.setRouteControl(stop.getRouteControl());
		custParams.setRoute(routeStop.getRoute());
		// Marks the customer generator's output as a sample invoice.
		custParams.setSampleInvoice(true);
		// The shared global parameters are updated, so every stop of this route control is
		// invoiced with its driving date.
		this.invoiceParametersForGlobalUseDTO.setInvoiceDate(this.invoiceDate);
		cig.setGlobalParam(this.invoiceParametersForGlobalUseDTO);
		cig.doGenerate(routeStop, this.invoiceEntities, custParams);
	}

	private boolean checkIfExistAlreadyAnInvoiceForTheSameRoute(
			RouteStop routeStop, RouteControl routeControl)
			throws ServerArchipelException {
		if (pdInvoiceHeader.existsGeneratedInvoice(routeStop.getCustomer()
				.getID(), session.getCurrentBusinessUnit().getID(), routeControl
				.getID())) {
			writeProcessLOG("Process Route Stop "
					+ routeStop.getStopNumber()
					+ ", Customer "
					+ routeStop.getCustomer().getNumber());
			writeWarningLOG(
					"\t\t"
							+ "Customer "
							+ routeStop.getCustomer().getNumber()
							+ ": "
							+ "Invoice is already generated");
			return true;
		}
		if (pdInvoiceHeader.existsGeneratedSampleInvoice(routeStop
				.getCustomer().getID(), session.getCurrentBusinessUnit()
				.getID(), routeControl.getOriginalDrivingDate())) {
			writeProcessLOG("Process Route Stop "
					+ routeStop.getStopNumber()
					+ ", Customer "
					+ routeStop.getCustomer().getNumber());
			this.writeWarningLOG("\t\t"
					+ "Customer "
					+ routeStop.getCustomer().getNumber()
					+ ": "
					+ "Sample invoice is already generated");
			return true;
		}

		return false;
	}

	private boolean checkRouteStops(List<RouteStop> routeStops,
			RouteControl routeControl) throws ServerArchipelException {
		// A null or empty list is logged, optionally marks the route list as printed, and makes
		// doGenerate return without processing.
		if ((routeStops == null) || (routeStops.isEmpty())) {
			this.writeProcessLOG("\tNo Customer visited on the date !");
			if (this.routeList) {
				routeControl.setRouteListPrinted(true);
			}
			return false;
		}
		return true;
	}

	protected boolean validateRouteControlPackingStatus(
			RouteControl routeControl) throws ServerArchipelException {
		// With settlement active and delivery notes not in full use, packing status 2, 3 or 4
		// passes; otherwise only 4 passes, so status 3 passes in the first case but not in the
		// second.
		if ((getInvoiceSettingAndModulesReader().isSettlementActive())
				&& (!getInvoiceSettingAndModulesReader()
						.isFullUseDeliveryNote())) {
			if ((routeControl.getPackingstatus() != 2)
					&& (routeControl.getPackingstatus() != 3)
					&& (routeControl.getPackingstatus() != 4)) {
				this.writeProcessLOG("\tPut up documents are neither printed nor in progress !");
				return false;
			}
		} else if ((routeControl.getPackingstatus() != 4)) {
			this.writeProcessLOG("\tPut up documents are not completed !");
			return false;
		}

		return true;
	}

	@Override
	protected boolean validateParameters(RouteControl routeControl)
			throws ServerArchipelException {
		// Rejects the route control when it already has invoices tied to a different business
		// unit.
		if ((this.invoices)
				&& (!(this.pdRouteControl.canInvoiceForBU(
						routeControl.getID(), this.session
								.getCurrentBusinessUnit().getID())))) {
			writeProcessLOG("Route Control has already Invoices of another Business Unit connected !");
			return false;
		}
		if (routeControl.getInvoicesGenStatus() == 3) {
			this.writeProcessLOG("\tInvoices are already generated !");
			return false;
		}
		// The packing-status check only applies when the PACKINGNOTEOBLIGATED system setting is
		// true.
		boolean packingNoteObligated = getBooleanSystemSetting("PACKINGNOTEOBLIGATED");
		if ((packingNoteObligated)
				&& (!(validateRouteControlPackingStatus(routeControl)))) {
			return false;
		}
		return true;
	}

	@Override
	protected void initializeFixedData(List<RouteControl> routeControl,
			InvoiceParametersForGlobalUseDTO param)
			throws ServerArchipelException {
		this.routeList = ((InvoiceParametersForDirectDTO) this.invoiceParametersForGlobalUseDTO)
				.isRoutelist();
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(
			RouteControl routeControl) throws ServerArchipelException {
		// Invoice line types must be present before any route control is processed; otherwise the
		// run stops with an exception.
		if (this.invoiceEntities.getInvoiceLineTypes() == null) {
			throw new ServerArchipelException("InvoiceLineTypes not defined!");
		}
		// Route control and route are loaded first because the log line below reads the route
		// number and driving date.
		this.pdRouteControl.loadInfo(routeControl);
		this.pdRoute.loadInfo(routeControl.getRoute());

		writeProcessLOG("Process Route Control for Route "
				+ routeControl.getRoute().getRouteNumber() + ", Date "
				+ ABSUtil.getDefaultDateFormat().format(routeControl.getDrivingDate()));
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected List<?> collect(RouteControl routeControl,
			GlobalCollection name,
			InvoiceParametersForGlobalUseDTO param)
			throws ServerArchipelException {
		// Only ROUTESTOP is served; any other collection name throws an IllegalArgumentException.
		// A sort type of 1 is passed to the query as true.
		switch (name) {
		case ROUTESTOP:
			return this.pdRouteStop.getRouteStopsAtCustomersToInvoice(
					routeControl, routeControl.getOriginalDrivingDate(),
					this.session.getCurrentBusinessUnit(),
					this.invoiceEntities.getDirectInvoiceFrequency(),
					((InvoiceParametersForDirectDTO) param).getSorttype() == 1);
		}

		throw new IllegalArgumentException("Collection " + name
				+ " not implemented!!! Check " + getClass().getName()
				+ ".collect method");
	}

	@Override
	public void doUpdateStatusOfPersistentObject(RouteControl routeControl)
			throws ServerArchipelException {
	}

	@Override
	protected void endOperations(List<RouteControl> inputParams)
			throws ServerArchipelException {
	}

	@Override
	public boolean initializeGeneralData(InvoiceParametersForGlobalUseDTO param)
			throws ServerArchipelException {

		// Returns false and logs an error when there is no input route control to process.
		if ((this.inputPersistentObjects == null)
				|| (this.inputPersistentObjects.isEmpty())) {
			writeErrorLOG("No route control without real invoices found !");
			return false;
		}
		return true;
	}

	// Each active filter replaces the result of the previous one; the last active filter wins.
	private ArrayList<RouteStop> filterRouteStops(
			ArrayList<RouteStop> allRouteStops) {
		InvoiceParametersForDirectDTO param = (InvoiceParametersForDirectDTO) this.invoiceParametersForGlobalUseDTO;
		ArrayList<RouteStop> neededRouteStops = new ArrayList<>();
		// When none of the three filter parameters is positive, the result stays empty, and
		// checkRouteStops then ends the run for this route control.
		if ((param.getMinCustomerNo() > 0L) && (param.getMaxCustomerNo() > 0L)) {
			neededRouteStops = filterRouteStopsByCustomer(allRouteStops);
		}
		if (param.getChainID() > 0L) {
			neededRouteStops = filterRouteStopsByChain(allRouteStops);
		}
		if (param.getMasterAccountID() > 0L) {
			neededRouteStops = filterRouteStopsByMasterAccount(allRouteStops);
		}

		return neededRouteStops;
	}

	private ArrayList<RouteStop> filterRouteStopsByCustomer(
			ArrayList<RouteStop> allRouteStops) {
		InvoiceParametersForDirectDTO param = (InvoiceParametersForDirectDTO) this.invoiceParametersForGlobalUseDTO;
		ArrayList<RouteStop> neededRouteStops = new ArrayList<>();
		for (RouteStop rs : allRouteStops) {
			// Both bounds are inclusive: with a range of 100 to 200, customer 200 is kept and
			// customer 201 is dropped.
			if ((rs.getCustomer().getNumber() >= param.getMinCustomerNo())
					&& (rs.getCustomer().getNumber() <= param
							.getMaxCustomerNo())) {
				neededRouteStops.add(rs);
			}
		}
		return neededRouteStops;
	}

	private ArrayList<RouteStop> filterRouteStopsByChain(
			ArrayList<RouteStop> allRouteStops) {
		InvoiceParametersForDirectDTO param = (InvoiceParametersForDirectDTO) this.invoiceParametersForGlobalUseDTO;
		ArrayList<RouteStop> neededRouteStops = new ArrayList<>();
		for (RouteStop rs : allRouteStops) {
			// Stops whose customer has no chain are dropped.
			if ((rs.getCustomer().getChain() != null)
					&& (rs.getCustomer().getChain().getID() == param
							.getChainID())) {
				neededRouteStops.add(rs);
			}
		}
		return neededRouteStops;
	}

	private ArrayList<RouteStop> filterRouteStopsByMasterAccount(
			ArrayList<RouteStop> allRouteStops) {
		InvoiceParametersForDirectDTO param = (InvoiceParametersForDirectDTO) this.invoiceParametersForGlobalUseDTO;
		ArrayList<RouteStop> neededRouteStops = new ArrayList<>();
		for (RouteStop rs : allRouteStops) {
			// Stops whose customer has no master account are dropped.
			if ((rs.getCustomer().getMasterAccount() != null)
					&& (rs.getCustomer().getMasterAccount().getID() == param
							.getMasterAccountID())) {
				neededRouteStops.add(rs);
			}
		}
		return neededRouteStops;
	}
}
