/*
 * Generates sample invoices for customers on route controls that have no real invoices yet for a
 * delivery date, narrowed by a customer number range, a chain or a master account.
 * generateSampleInvoices stores those filters in fields, opens a process log through
 * InvoiceDirectGenerator, loads the matching route controls and the first direct invoice
 * frequency, then hands each route control to processRouteControl. That method checks the business
 * unit, and generateInvoices locks the session and the route control, filters the route stops and
 * calls processRouteStop once per stop. processRouteStop skips stops that are already invoiced,
 * cancelled, moved or for special orders only, and commits each generated invoice on its own.
 * Messages go through the shared generator to the progress listener and the log file.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup a fresh instance, which matters because a run keeps its filter
 * values and log file in instance fields.
 */
@Service
@Scope("prototype")
public class GenerateSampleInvoices implements MethodObject
{
	private static final String TAB = "\t";
	private static final String SPACE = " ";
	
	/**
	 * Captured once when the instance is built, so every call on this instance uses the session
	 * that was current at construction, including its business unit and lock.
	 */
	private Session session = AppServer.getCurrentSession();

	/**
	 * Created per run in generateSampleInvoices; it stays null if the run fails before that point,
	 * which the finally block checks.
	 */
	private ScheduledProcessLogFile logProcessing = null;

	private IPDRoute pdRoute;
	private IPDStop pdStop;
	private IPDRouteStop pdRouteStop;
	private IPDRouteControl pdRouteControl;
	private IPDCustomer pdCustomer;
	private IPDInvoiceHeader pdInvoiceHeader;

	/**
	 * Filter inputs copied from the current call; zero or a negative value disables the matching
	 * filter in filterRouteStops, and the customer range applies only when both bounds are
	 * positive.
	 */
	private long minCustomerNumber;
	private long maxCustomerNumber;
	private long chainID;
	private long masterAccountID;
	
	/**
	 * When true, each route control must pass the packing status check before any of its stops are
	 * invoiced.
	 */
	private boolean packingNoteObligated;

	/**
	 * Runs after the bean is built and before any call, so packingNoteObligated is already set
	 * from the current business unit's plant.
	 */
	@PostConstruct
	private void initialize() throws ServerArchipelException
	{
		packingNoteObligated = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "PACKINGNOTEOBLIGATED");
	}

	/**
	 * Returns true only if every route control was processed without failure. Returns false if
	 * setup fails, nothing matches, the run is cancelled or an exception escapes. deliveryDate is
	 * a long that ABSUtil.fromLongToDate converts.
	 */
	public boolean generateSampleInvoices(CallbackObject pl, long minCustomerNumber, long maxCustomerNumber, long chainID,
			long masterAccountID, long deliveryDate) throws ServerArchipelException
	{
		// Wraps the caller's callback; startProcess here and endProcess in finally bracket the
		// run, so the client sees the end even on early returns and errors.
		final ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		
		InvoiceDirectGenerator invoiceDirectGenerator = Main.getBean(InvoiceDirectGenerator.class);
		
		boolean completed = true;
		long absLogProcessJobID = -1;
		
		int testCount = 0;
		
		try
		{
		
			this.minCustomerNumber = minCustomerNumber;
			this.maxCustomerNumber = maxCustomerNumber;
			this.chainID = chainID;
			this.masterAccountID = masterAccountID;
	
			proxyPL.startProcess();
			
			// The job ID ties the log file to this run, so it must be created before
			// createLogFile.
			absLogProcessJobID = invoiceDirectGenerator.createAbsLogProcessJob("GenerateSampleInvoices");
			logProcessing = invoiceDirectGenerator.createLogFile(absLogProcessJobID);
	
			// Plant language and invoice line types are loaded into the shared generator before
			// any invoicing; a failed line type load ends the run with false.
			invoiceDirectGenerator.plantLanguage = invoiceDirectGenerator.getPlantLanguage();
			if (!invoiceDirectGenerator.retrievePlantInvoiceLineTypes(proxyPL)) return false;
	
			// An empty or null result ends the run with an error message and false.
			List<RouteControl> routeControls = pdRouteControl.getCollectionForSampleInvoices(minCustomerNumber, maxCustomerNumber, chainID, masterAccountID,
					ABSUtil.fromLongToDate(deliveryDate));
			if (routeControls == null || routeControls.isEmpty())
			{
				showErrorMessage(proxyPL, null, "No route control without real invoices found !", invoiceDirectGenerator);
				return false;
			}
	
			ArrayList<InvoiceFrequency> invFreq = invoiceDirectGenerator.getDirectInvoiceFrequencies();
			if (invFreq == null || invFreq.isEmpty())
			{
				showErrorMessage(proxyPL, null, "Direct invoice frequency not found!", invoiceDirectGenerator);
				return false;
			}

			// Only the first direct invoice frequency is used, for every route control and stop.
			InvoiceFrequency invoiceFrequency = invFreq.get(0);
			
			// Done once, before the loop, rather than per route control.
			invoiceDirectGenerator.determineStatuses();

			// One bar unit per route control. For example, 5 route controls give 5 units, each
			// advanced after its route control whether it succeeded or not.
			proxyPL.setNoOfUnitsBar(routeControls.size());
			for (RouteControl routeControl : routeControls)
			{
				boolean routeControlProcessedOK = processRouteControl(proxyPL, invoiceFrequency, routeControl, invoiceDirectGenerator);
				// A failing route control makes the result false but does not stop the remaining
				// ones.
				completed = completed && routeControlProcessedOK;
				proxyPL.incrementBar();
			}
			
			return completed;
		}
		catch (ProcessCancelledException pce)
		{
			// A cancellation is not treated as an error: no message is shown and the result just
			// becomes false.
			completed = false;
		}
		catch (Exception ex)
		{
			completed = false;
			// Any other exception is shown and logged, and the method then falls through to return
			// false after finally.
			showErrorMessage(proxyPL, null, new StringBuilder("ERROR ").append(ex.getMessage()).toString(), invoiceDirectGenerator);
			ExceptionHandlerServer.handleWithLogOnly(ex, "Generate Sample Invoices");
		}
		finally
		{
			proxyPL.endProcess(session);
			try
			{
				// The log file is closed only if it was created; a failure while writing the
				// summary is logged and does not change the result.
				if (logProcessing != null)
				{
					logProcessing.addMessageLinePlusNewLine(new StringBuilder("No Of Customers processed: ").append(testCount).toString());
					logProcessing.end();
				}
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "Generate Sample Invoices");
			}
		}

		return completed;
	}

	/**
	 * Loads the route control and its route, refuses route controls already tied to invoices of
	 * another business unit, then delegates to generateInvoices. Server errors and unexpected
	 * exceptions roll back the open transaction and yield false, so the caller moves on to the
	 * next route control. A cancellation is passed up unchanged.
	 */
	private boolean processRouteControl(ProxyCallbackProgressListener proxyPL, InvoiceFrequency invoiceFrequency, RouteControl routeControl,
			InvoiceDirectGenerator invoiceDirectGenerator) throws ServerArchipelException
	{
		try
		{
			pdRouteControl.loadInfo(routeControl);
			pdRoute.loadInfo(routeControl.getRoute());

			showMessage(proxyPL, logProcessing, new StringBuilder("Process Route Control for Route ").append(routeControl.getRoute().getRouteNumber())
					.append(", Date ").append(ABSUtil.getDefaultDateFormat().format(routeControl.getDrivingDate())).toString(), invoiceDirectGenerator);

			if (!pdRouteControl.canInvoiceForBU(routeControl.getID(), session.getCurrentBusinessUnit().getID()))
			{
				showWarningMessage(proxyPL, logProcessing, "Route Control has already Invoices of another Business Unit connected !", invoiceDirectGenerator);
				return false;
			}

			return generateInvoices(proxyPL, invoiceFrequency, routeControl, invoiceDirectGenerator);
		}
		catch (ProcessCancelledException pce)
		{
			throw pce;
		}
		catch (ServerArchipelException sae)
		{
			showErrorMessage(proxyPL, logProcessing, new StringBuilder(TAB).append("ERROR ").append(sae.getOriginalMessage()).toString(), invoiceDirectGenerator);
			Transaction.rollback();
			return false;
		}
		catch (Exception ex)
		{
			showErrorMessage(proxyPL, logProcessing, new StringBuilder(TAB).append("Unexpected Error " + ex.getMessage()).toString(), invoiceDirectGenerator);
			ExceptionHandlerServer.handleWithLogOnly(ex, "Generate Sample Invoices");
			Transaction.rollback();
			return false;
		}
	}

	/**
	 * Holds the session lock for the whole route control, and finally releases it on every path.
	 * The route control is locked with NOWAIT, and a ResourceBusyException from that lock or from
	 * any stop is reported as a generation process already started. Invoices already generated
	 * count as done: the method rolls back and returns true.
	 */
	protected boolean generateInvoices(ProxyCallbackProgressListener proxyPL, InvoiceFrequency invoiceFrequency, RouteControl routeControl,
			InvoiceDirectGenerator invoiceDirectGenerator) throws ServerArchipelException
	{
		try
		{
			session.lock();
			pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");
			// status 3: invoices already generated
			if (routeControl.getInvoicesGenStatus() == 3)
			{
				showErrorMessage(proxyPL, logProcessing, TAB + "Invoices are already generated !", invoiceDirectGenerator);
				Transaction.rollback();
				return true;
			}
			
			// When packing notes are obligated, a route control whose packing status fails
			// validation is skipped with false.
			if (packingNoteObligated)
			{
				if (!invoiceDirectGenerator.validateRouteControlPackingStatus(proxyPL, routeControl))
				{
					return false;
				}
			}
			
			// Stops are queried on the route control's original driving date, not its current
			// driving date.
			ArrayList<RouteStop> allRouteStops = pdRouteStop.getRouteStopsAtCustomersToInvoice(routeControl, routeControl.getOriginalDrivingDate(),
					session.getCurrentBusinessUnit(), invoiceFrequency, true);
			if (allRouteStops == null || allRouteStops.isEmpty())
			{
				showErrorMessage(proxyPL, logProcessing, TAB + "No Customer visited on the date !", invoiceDirectGenerator);
				Transaction.rollback();
				return false;
			}
	
			// An empty result means no stop matched the filters. This includes the case where no
			// filter is set, since filterRouteStops then returns an empty list.
			final ArrayList<RouteStop> neededRouteStops = filterRouteStops(allRouteStops);
			if (neededRouteStops.isEmpty())
			{
				showErrorMessage(proxyPL, logProcessing, TAB + "Customer not visited on the date !", invoiceDirectGenerator);
				Transaction.rollback();
				return false;
			}

			boolean shouldComplete = true;
			
			// Seven subunits per stop. For example, 4 stops give 28 subunits for this route
			// control's part of the bar.
			proxyPL.setNoOfSubunitsBar(neededRouteStops.size() * 7);
			for (RouteStop routeStop : neededRouteStops)
			{
				shouldComplete = processRouteStop(proxyPL, invoiceFrequency, routeControl, routeStop, invoiceDirectGenerator);
			}
			return shouldComplete;
	
		}
		catch (ResourceBusyException rb)
		{
			showErrorMessage(proxyPL, logProcessing, TAB + "Error Invoice Generation Process was already started.", invoiceDirectGenerator);
			ExceptionHandlerServer.handleWithLogOnly(rb, "Error");
			return false;
		}
		catch (ProcessCancelledException pce)
		{
			throw pce;
		}
		catch (Exception ex)
		{
			showErrorMessage(proxyPL, logProcessing, TAB + "Error " + ex.getMessage(), invoiceDirectGenerator);
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			return false;
		}
		finally
		{
			session.unlock();
		}
	}

	/**
	 * Each active filter runs over the full list, not over the previous filter's output, so with
	 * several filters set the last active one decides: master account over chain over customer
	 * range. With no filter active the result is an empty list.
	 */
	private ArrayList<RouteStop> filterRouteStops(ArrayList<RouteStop> allRouteStops)
	{
		ArrayList<RouteStop> neededRouteStops = new ArrayList<RouteStop>();
		if (minCustomerNumber > 0 && maxCustomerNumber > 0)
		{
			neededRouteStops = filterRouteStopsByCustomer(allRouteStops);
		}
		if (chainID > 0)
		{
			neededRouteStops = filterRouteStopsByChain(allRouteStops);
		}
		if (masterAccountID > 0)
		{
			neededRouteStops = filterRouteStopsByMasterAccount(allRouteStops);
		}

		return neededRouteStops;
	}

	/**
	 * Keeps stops whose customer number lies in the inclusive range. For example, min 100 and max
	 * 200 keep 100 and 200 but not 201.
	 */
	private ArrayList<RouteStop> filterRouteStopsByCustomer(ArrayList<RouteStop> allRouteStops)
	{
		ArrayList<RouteStop> neededRouteStops = new ArrayList<RouteStop>();
		for (RouteStop rs : allRouteStops)
		{
			if (rs.getCustomer().getNumber() >= minCustomerNumber && rs.getCustomer().getNumber() <= maxCustomerNumber)
			{
				neededRouteStops.add(rs);
			}
		}
		return neededRouteStops;
	}

	/**
	 * Stops whose customer has no chain are dropped.
	 */
	private ArrayList<RouteStop> filterRouteStopsByChain(ArrayList<RouteStop> allRouteStops)
	{
		ArrayList<RouteStop> neededRouteStops = new ArrayList<RouteStop>();
		for (RouteStop rs : allRouteStops)
		{
			if (rs.getCustomer().getChain() != null && rs.getCustomer().getChain().getID() == chainID)
			{
				neededRouteStops.add(rs);
			}
		}
		return neededRouteStops;
	}

	/**
	 * Customers without a master account never match.
	 */
	private ArrayList<RouteStop> filterRouteStopsByMasterAccount(ArrayList<RouteStop> allRouteStops)
	{
		ArrayList<RouteStop> neededRouteStops = new ArrayList<RouteStop>();
		for (RouteStop rs : allRouteStops)
		{
			if (rs.getCustomer().getMasterAccount() != null && rs.getCustomer().getMasterAccount().getID() == masterAccountID)
			{
				neededRouteStops.add(rs);
			}
		}
		return neededRouteStops;
	}
	
	/**
	 * Handles one stop in its own transaction. It locks the route control and the customer, skips
	 * stops that already have a real or a sample invoice, and otherwise loads the stop and
	 * branches on its status and services. Only a generated invoice sets commit; a
	 * ResourceBusyException is rethrown to generateInvoices.
	 */
	private boolean processRouteStop(ProxyCallbackProgressListener proxyPL, InvoiceFrequency invoiceFrequency, RouteControl routeControl, RouteStop routeStop,
			InvoiceDirectGenerator invoiceDirectGenerator) throws ServerArchipelException
	{
		// Starts true, so a stop skipped on purpose (already invoiced, cancelled, moved) or
		// invoiced successfully reports success; only a failure below sets it to false.
		boolean shouldComplete = true;
		routeStop.setRoute(routeControl.getRoute());
		
		boolean commit = false;

		try
		{
			// The route control is locked again at the start of every stop, before the customer,
			// in the same order each time.
			pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");
			pdCustomer.lockAndGetUpdateInfo(routeStop.getCustomer());

			// A real invoice is looked up by route control, but a sample invoice by the original
			// driving date. So a sample invoice from another route control on the same date also
			// blocks a second one.
			if (pdInvoiceHeader.existsGeneratedInvoice(routeStop.getCustomer().getID(), session.getCurrentBusinessUnit().getID(), routeControl.getID()))
			{
				showMessage(proxyPL, logProcessing, new StringBuilder(TAB).append("Process Route Stop ").append(routeStop.getStopNumber()).append(", Customer ")
						.append(routeStop.getCustomer().getNumber()).toString(), invoiceDirectGenerator);
				showWarningMessage(proxyPL, logProcessing, new StringBuilder(TAB).append(TAB).append("Customer ").append(routeStop.getCustomer().getNumber())
						.append(": ").append("Invoice is already generated").toString(), invoiceDirectGenerator);
			}
			else if (pdInvoiceHeader.existsGeneratedSampleInvoice(routeStop.getCustomer().getID(), session.getCurrentBusinessUnit().getID(), routeControl.getOriginalDrivingDate()))
			{
				showMessage(proxyPL, logProcessing, new StringBuilder(TAB).append("Process Route Stop ").append(routeStop.getStopNumber()).append(", Customer ")
						.append(routeStop.getCustomer().getNumber()).toString(), invoiceDirectGenerator);
				showWarningMessage(proxyPL, logProcessing, new StringBuilder(TAB).append(TAB).append("Customer ").append(routeStop.getCustomer().getNumber())
						.append(": ").append("Sample invoice is already generated").toString(), invoiceDirectGenerator);
			}
			else
			{
				Stop stop = new Stop(routeStop.getSystemUserID());
				pdStop.loadInfo(stop);

				// status 1: cancelled
				if (stop.getStatus() == 1)
				{
					showMessage(proxyPL, logProcessing, new StringBuilder(TAB).append("Process Route Stop ").append(routeStop.getStopNumber()).append(", Customer ")
							.append(routeStop.getCustomer().getNumber()).toString(), invoiceDirectGenerator);
					showWarningMessage(proxyPL, logProcessing, new StringBuilder(TAB).append(TAB).append("Customer ").append(routeStop.getCustomer().getNumber())
							.append(": ").append("No invoice was generated since the stop was cancelled !").toString(), invoiceDirectGenerator);
				}
				// status 2: moved to another route
				else if (stop.getStatus() == 2)
				{
					showMessage(proxyPL, logProcessing, new StringBuilder(TAB).append("Process Route Stop ").append(routeStop.getStopNumber()).append(", Customer ")
							.append(routeStop.getCustomer().getNumber()).toString(), invoiceDirectGenerator);
					// The moved-to stop, its route control and its route are loaded only to name
					// the target route and date in the warning.
					pdStop.loadInfo(stop.getMoveToStop());
					pdRouteControl.loadInfo(stop.getMoveToStop().getRouteControl());
					pdRoute.loadInfo(stop.getMoveToStop().getRouteControl().getRoute());

					showWarningMessage(proxyPL, logProcessing,
							new StringBuilder(TAB).append(TAB).append("Customer ").append(routeStop.getCustomer().getNumber()).append(": ").append("No invoice was generated since the stop was moved to route")
									.append(SPACE).append(stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber()).append(SPACE)
									.append(stop.getMoveToStop().getRouteControl().getRoute().getDescription()).append(SPACE).append("for driving date").append(SPACE)
									.append(ABSUtil.getDefaultDateFormat().format(stop.getMoveToStop().getRouteControl().getDrivingDate())).toString(), invoiceDirectGenerator);
				}
				// services 1: special orders only
				else if (stop.getServices() == 1)
				{
					showMessage(proxyPL, logProcessing, new StringBuilder(TAB).append("Process Route Stop ").append(routeStop.getStopNumber()).append(", Customer ")
							.append(routeStop.getCustomer().getNumber()).toString(), invoiceDirectGenerator);
					showWarningMessage(proxyPL, logProcessing,
							new StringBuilder(TAB).append(TAB).append("Customer ").append(routeStop.getCustomer().getNumber()).append(": ")
									.append("No invoice was generated since the stop is used only for special orders!").toString(), invoiceDirectGenerator);
				}
				// status 3: moved in from another stop
				else if (stop.getStatus() == 3)
				{
					// The invoice is dated by the move-out stop's route control's original driving
					// date, not this route control's. If no move-out stop is found, no invoice is
					// made and the stop still counts as success.
					Stop moveOutStop = pdStop.getMoveOutStop(stop.getID());
					if (moveOutStop != null)
					{
						stop.setMoveOutStop(moveOutStop);
						pdRouteControl.loadInfo(stop.getMoveOutStop().getRouteControl());
						invoiceDirectGenerator.generateInvoice(proxyPL, invoiceFrequency, routeControl, routeStop, stop, routeStop.getCustomer(), stop.getMoveOutStop()
								.getRouteControl().getOriginalDrivingDate(), false, true);
						commit = true;
					}
					else
					{
						showMessage(proxyPL, logProcessing, new StringBuilder(TAB).append("Process Route Stop ").append(routeStop.getStopNumber()).append(", Customer ")
								.append(routeStop.getCustomer().getNumber()).toString(), invoiceDirectGenerator);
						showWarningMessage(proxyPL, logProcessing, new StringBuilder(TAB).append(TAB).append("Customer ").append(routeStop.getCustomer().getNumber())
								.append(": ").append("No invoice was generated since the stop was moved in, but the moved out stop could not be found!").toString(), invoiceDirectGenerator);
					}
				}
				else
				{
					// Stops that pass every check are invoiced on this route control's original
					// driving date.
					invoiceDirectGenerator.generateInvoice(proxyPL, invoiceFrequency, routeControl, routeStop, stop, routeStop.getCustomer(), routeControl.getOriginalDrivingDate(),
							false, true);
					commit = true;
				}

			}
			// Each generated invoice is committed on its own, so a later failing stop cannot undo
			// it; the route control is then locked again for the following work.
			if (commit)
			{
				Transaction.commit();
				pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");
			}
		}
		catch (ResourceBusyException rb)
		{
			// A busy lock rolls back and is rethrown, which ends the loop in generateInvoices,
			// where it is reported.
			Transaction.rollback();
			shouldComplete = false;
			throw rb;
		}
		catch (ServerArchipelException sae)
		{
			// Other server errors roll back only this stop's work, lock the route control again so
			// later stops can proceed, and mark this stop as failed.
			Transaction.rollback();
			pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");
			showErrorMessage(proxyPL, logProcessing, new StringBuilder(TAB).append(TAB).append("ERROR ").append(sae.getMessage()).toString(), invoiceDirectGenerator);
			shouldComplete = false;
		}
		return shouldComplete;
	}

	/**
	 * Message helpers delegate to the generator. Calls made before any route control work pass
	 * null as the log file, while route control and stop calls pass logProcessing.
	 */
	private void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, InvoiceDirectGenerator invoiceDirectGenerator)
	{
		invoiceDirectGenerator.showMessage(proxyPL, fw, message);
	}

	private void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, InvoiceDirectGenerator invoiceDirectGenerator)
	{
		invoiceDirectGenerator.showErrorMessage(proxyPL, fw, message);
	}

	private void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, InvoiceDirectGenerator invoiceDirectGenerator)
	{
		invoiceDirectGenerator.showWarningMessage(proxyPL, fw, message);
	}
	
}
