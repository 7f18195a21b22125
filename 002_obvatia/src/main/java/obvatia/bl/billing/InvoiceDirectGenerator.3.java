package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.PlantService;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.SequenceNotFound;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Generates invoices for the customers of a route control, one stop at a time,
 * and records the outcome of each stop.
 */
@Service
@Scope(value = "prototype")
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism
{
	private boolean settlementActive;
	private boolean fullUseDeliveryNote;
	private boolean packingNoteObligated; 
	private ScheduledProcessLogFile logProcessing = null;

	/**
	 * Invoices one route control's stops with one transaction per stop that gets an invoice, so a
	 * failure at one stop leaves invoices already committed for earlier stops. Returns null when
	 * nothing was generated or on a handled error, otherwise the generated headers in stop order.
	 */
	protected ArrayList<InvoiceHeader> generateInvoices(ProxyCallbackProgressListener proxyPL,
			InvoiceFrequency invoiceFrequency, RouteControl routeControl, int sortingType, boolean routeList) throws ServerArchipelException
	{
		boolean commit;

		try
		{
			// The invoice sequence and the session are locked before the route control row; the
			// finally block releases both on every path, including early returns.
			PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");

			session.lock();

			// NOWAIT makes a second concurrent run fail at once with ResourceBusyException instead
			// of blocking; the outer handler reports that as a process already started.
			pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");

			// 3 = invoices already generated
			if (routeControl.getInvoicesGenStatus() == 3)
			{
				showErrorMessage(proxyPL, logProcessing, "\tInvoices are already generated !");
				Transaction.rollback();
				return null;
			}

			// The packing check rolls back by itself, so no rollback is repeated here.
			if (packingNoteObligated && !validateRouteControlPackingStatus(proxyPL, routeControl))
			{
				return null;
			}			

			ArrayList<RouteStop> routeStops = pdRouteStop.getRouteStopsAtCustomersToInvoice(routeControl, routeControl
					.getOriginalDrivingDate(), session.getCurrentBusinessUnit(), invoiceFrequency, (sortingType == 1));
			if (routeStops == null || routeStops.isEmpty())
			{
				showErrorMessage(proxyPL, logProcessing, "\tNo Customer visited on the date !");
				Transaction.rollback();
				// set the generate invoices status of routecontrol as DocumentGenerationFinish(3)
				if (routeList)
					routeControl.setRouteListPrinted(true);

				routeControl.setInvoicesGenStatus(3);
				pdRouteControl.storeInfo(routeControl);
				Transaction.commit();

				return null;
			}

			RouteStop routeStop;
			InvoiceHeader ih;
			Stop stop;
			Iterator<RouteStop> li = routeStops.iterator();
			boolean shouldComplete = true;
			// Seven progress subunits are reserved per stop; 12 stops give a bar of 84.
			proxyPL.setNoOfSubunitsBar(routeStops.size() * 7);
			ArrayList<InvoiceHeader> arrayResult = null;

			while (li.hasNext())
			{
				// Reset per stop so that only stops that produced an invoice commit; skipped stops
				// leave the transaction open until a later commit.
				commit = false;
				routeStop = li.next();
				routeStop.setRoute(routeControl.getRoute());

				try
				{
					// A commit releases row locks, so the route control and the customer are
					// locked again at the start of each stop.
					pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");

					pdCustomer.lockAndGetUpdateInfo(routeStop.getCustomer());

					// Skipping customers that already have an invoice for this route control lets
					// a failed run be restarted without duplicating invoices.
					if (!pdInvoiceHeader.existsGeneratedInvoice(routeStop.getCustomer().getID(), session
							.getCurrentBusinessUnit().getID(), routeControl.getID()))
					{
						//Verify the actual stop status
						stop = new Stop(routeStop.getSystemUserID());
						pdStop.loadInfo(stop);

						// status 1 = cancelled
						if (stop.getStatus() == 1)
						{
							showMessage(proxyPL, logProcessing, "\tProcess Route Stop "
									+ routeStop.getStopNumber() + ", Customer " + routeStop.getCustomer().getNumber());
							showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "
									+ routeStop.getCustomer().getNumber() + ": "
									+ "No invoice was generated since the stop was cancelled !");
						}
						// status 2 = moved out to another route
						else if (stop.getStatus() == 2)
						{
							showMessage(proxyPL, logProcessing, "\tProcess Route Stop "
									+ routeStop.getStopNumber() + ", Customer " + routeStop.getCustomer().getNumber());
							pdStop.loadInfo(stop.getMoveToStop());
							pdRouteControl.loadInfo(stop.getMoveToStop().getRouteControl());
							pdRoute.loadInfo(stop.getMoveToStop().getRouteControl().getRoute());
							showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "
									+ routeStop.getCustomer().getNumber() + ": "
									+ "No invoice was generated since the stop was moved to route" + " "
									+ stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + " "
									+ stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " "
									+ "for driving date" + " "
									+ ABSUtil.getDefaultDateFormat().format(
											stop.getMoveToStop().getRouteControl().getDrivingDate()));
						}
						// services 1 = special orders only
						else if (stop.getServices() == 1)
						{
							showMessage(proxyPL, logProcessing, "\tProcess Route Stop "
									+ routeStop.getStopNumber() + ", Customer " + routeStop.getCustomer().getNumber());
							showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "
									+ routeStop.getCustomer().getNumber() + ": "
									+ "No invoice was generated since the stop is used only for special orders!");
						}
						// status 3 = moved in from another route
						else if (stop.getStatus() == 3)
						{
							// A moved-in stop is invoiced with the original driving date of the
							// route control it was moved out from, not this one.
							Stop moveOutStop = pdStop.getMoveOutStop(stop.getID());
							if (moveOutStop != null)
							{
								stop.setMoveOutStop(moveOutStop);

								pdRouteControl.loadInfo(stop.getMoveOutStop().getRouteControl());
								//The invoice date comes from the route control of the moved out stop
								ih = generateInvoice(proxyPL, invoiceFrequency, routeControl, routeStop, stop,
										routeStop.getCustomer(), stop.getMoveOutStop().getRouteControl()
												.getOriginalDrivingDate(), false);
								commit = true;
								arrayResult = addToArrayResult(arrayResult, ih);
								pdRouteControl.assignManualInvoicesToRouteControl(routeControl, routeStop);
							}
							else
							{
								showMessage(proxyPL, logProcessing, "\tProcess Route Stop "
										+ routeStop.getStopNumber() + ", Customer "
										+ routeStop.getCustomer().getNumber());
								showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "
										+ routeStop.getCustomer().getNumber() + ": "
										+ "No invoice was generated since the stop was moved in, but the moved out stop could not be found!");
							}
						}
						else
						// Generate Invoice For the Stop
						{
							ih = generateInvoice(proxyPL, invoiceFrequency, routeControl, routeStop, stop,
									routeStop.getCustomer(), routeControl.getOriginalDrivingDate(), false);
							commit = true;
							arrayResult = addToArrayResult(arrayResult, ih);
							pdRouteControl.assignManualInvoicesToRouteControl(routeControl, routeStop);
						}
					}
					else
					{
						showMessage(proxyPL, logProcessing, "\tProcess Route Stop " + routeStop.getStopNumber()
								+ ", Customer " + routeStop.getCustomer().getNumber());
						showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + routeStop.getCustomer().getNumber()
								+ ": " + "Invoice is already generated");
					}

					if (commit)
					{
						pdRouteControl.storeInfo(routeControl);
						Transaction.commit();
						// Relocks right after the commit so the route control stays held between
						// stops.
						pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");
					}
				}
				catch (SequenceNotFound snf)
				{
					Transaction.rollback();
					shouldComplete = false;
					throw snf;
				}
				catch (SeqNextValFailure snvfe)
				{
					Transaction.rollback();
					shouldComplete = false;
					throw snvfe;
				}
				catch (ResourceBusyException rb)
				{
					Transaction.rollback();
					shouldComplete = false;
					throw rb;
				}
				catch (ServerArchipelException sae)
				{
					Transaction.rollback();
					// The rollback dropped the route control lock, so it is taken again before the
					// next stop.
					pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");
					showErrorMessage(proxyPL, logProcessing, "\t\tERROR " + sae.getMessage());
					shouldComplete = false;
				}
			}

			// Status 3 is only set when every stop went through without an error.
			if (shouldComplete)
			{
				showMessage(proxyPL, logProcessing, "\tSet Route Control Invoice Generation Status completed");
				// Reloaded so the final store does not write stale values over what the stop loop
				// saved.
				pdRouteControl.loadInfo(routeControl);
				routeControl.setInvoicesGenStatus(3);
				if (routeList)
					routeControl.setRouteListPrinted(true);
				pdRouteControl.storeInfo(routeControl);
				Transaction.commit();

			}

			return arrayResult;
		}
		catch (SequenceNotFound snf)
		{
			showErrorMessage(proxyPL, logProcessing, "\tError " + snf.getOriginalMessage());
			ExceptionHandlerServer.handleWithLogOnly(snf, "Error");
			return null;
		}
		catch (SeqNextValFailure snvf)
		{
			showErrorMessage(proxyPL, logProcessing, "\tError " + snvf.getOriginalMessage());
			ExceptionHandlerServer.handleWithLogOnly(snvf, "Error");
			return null;
		}
		catch (ResourceBusyException rb)
		{
			showErrorMessage(proxyPL, logProcessing, "\tError Invoice Generation Process was already started.");
			ExceptionHandlerServer.handleWithLogOnly(rb, "Error");
			return null;
		}
		catch (Exception ex)
		{
			showErrorMessage(proxyPL, logProcessing, "\tError " + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			return null;
		}
		finally
		{
			PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
			session.unlock();
		}
	}

	/**
	 * Creates the list lazily on first use; callers must keep the returned reference because a new
	 * list is returned when the argument is null.
	 */
	public ArrayList<InvoiceHeader> addToArrayResult(ArrayList<InvoiceHeader> arrayResult, InvoiceHeader ih)
	{
		if (arrayResult == null)
		{
			arrayResult = new ArrayList<InvoiceHeader>();
		}
		arrayResult.add(ih);
		return arrayResult;
	}

	/**
	 * With settlement active and delivery notes not fully used, printed or in-progress packing
	 * documents are enough; otherwise packing must be finished (4). Rolls back and returns false
	 * when the status does not qualify.
	 */
	protected boolean validateRouteControlPackingStatus(ProxyCallbackProgressListener proxyPL, RouteControl routeControl) throws ServerArchipelException
	{
		if (settlementActive && !fullUseDeliveryNote)
		{
			// 2 = printed, 3 = in progress, 4 = document generation finished
			if (routeControl.getPackingstatus() != 2 &&
					routeControl.getPackingstatus() != 3 &&
						routeControl.getPackingstatus() != 4)				
			{
				showErrorMessage(proxyPL, logProcessing, "\tPut up documents are neither printed nor in progress !");
				Transaction.rollback();
				return false;
			}
		}
		else if (routeControl.getPackingstatus() != 4)
		{
			showErrorMessage(proxyPL, logProcessing, "\tPut up documents are not completed !");
			Transaction.rollback();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Passes false for the extra flag of the overload this delegates to.
	 */
	protected InvoiceHeader generateInvoice(ProxyCallbackProgressListener proxyPL,
		InvoiceFrequency invoiceFrequency,
		RouteControl routeControl,
		RouteStop routeStop,
		Stop stop,
		Customer customer,
		Date invoiceDate,
		boolean doCommit) throws ServerArchipelException
	{
		return generateInvoice(proxyPL, invoiceFrequency, routeControl, routeStop, stop,
				customer, invoiceDate, doCommit, false);
	}
}
