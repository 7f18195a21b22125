/*
 * Checks whether a single customer, or every customer on a route, can be moved from one business
 * unit to another, either as processing BU or as invoice BU, and rewrites the customer's records
 * to the target BU unless a test run is requested. It also checks a range of active customers of
 * the current BU and sets those that pass to inactive. transferRoute validates the route as a
 * whole and then runs the per-customer transfer for each customer on it. The per-customer transfer
 * calls a long sequence of check methods; each check lists offending records in a log file and
 * reports pass or fail. The checks share the settlementActive, hasCRMInterface and
 * cashApplicationUsed fields, which the entry points reset before use, and every entry point opens
 * its own log file and closes it in a finally block.
 */
package obvatia.bl.customer;

import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup of this Spring bean its own instance, so separately obtained
 * instances do not share the mutable fields below; calls on one instance still overwrite them.
 */
@Service
@Scope("prototype")
public class TransferCustomerProcedures extends AbstractTransferProcedures  {

	/**
	 * Read from the SETTLEMENTACTIVE setting of the source plant at the start of each customer
	 * transfer and each inactivation run. It gates the AR transaction check and is passed,
	 * negated, when loss-charged quantities are loaded in checkOutstandingLoss.
	 */
	boolean settlementActive;
	/**
	 * Set for each customer transfer from the CRMINTERFACE module of the session's current plant,
	 * not of fromBU or toBU. A failed lookup leaves it false. When true, a change of default BU is
	 * also passed to pdCustomerInterface.
	 */
	boolean hasCRMInterface;
	/**
	 * Read from CASHAPPLICATIONUSED during inactivation and left at -1 if the read fails. A value
	 * of 1 skips the AR transaction check there.
	 */
	int cashApplicationUsed;
	/**
	 * Initializes the procedures for inactivating or transferring
	 * customers. 
	 * 
	 * @param inactivateCustomers
	 * @throws ServerArchipelException
	 */
	public void initialize(boolean inactivateCustomers) throws ServerArchipelException {
		// Both modes load the same TransferCustomer_Res bundle; the flag only chooses which
		// process name is passed to the two-argument initialize.
		ABSResourceBundle abb = ABSResourceBundle.getBundle("TransferCustomer_Res");
		  initialize(abb,inactivateCustomers?"InactivateCustomers":"TransferCustomers");
	}
	
	/**
	 * This method will transfer all customers of the given route to the given processing or 
	 * invoice bu and plant.
	 * Progress and results are shown on pl and written to a log file.
	 *  
	 * @param pl
	 * @param route
	 * @param fromBU
	 * @param toBU
	 * @param testRun
	 * @throws ServerArchipelException
	 */
	public boolean transferRoute(CallbackObject pl,Route route,BusinessUnit fromBU,BusinessUnit toBU,boolean testRun,boolean isProcessBU)  throws ServerArchipelException
	{			
		// Opened only after the route is loaded and closed in the finally block, so the early
		// returns below still close it.
		FileWriter logProcessing = null;
		// startProcess here is paired with endProcess in the finally block, which runs on every
		// exit path, including the two early returns.
		ProxyCallbackProgressListener proxyPL=new ProxyCallbackProgressListener(pl);
		// Overall result. It becomes true once the log is open and is cleared by the early
		// rejections, by a conflicting target route or by an empty route. It is then ANDed with
		// each customer's result, and the route plant update and the exports happen only while it
		// stays true.
		boolean bool = false;
		// Used only to print the driving dates of route controls whose packing is not complete.
		SimpleDateFormat dateF = new SimpleDateFormat("dd-MM-yyyy");
		String title1 = null, msg = null;
		final int COL1 = 25, COL2 = 25;
		// Planned number of progress units, computed once the customer list is known.
		int noOfUnits = 0;

		try {
			proxyPL.startProcess();

			Customer customer = null;
			// Load route from DB
			pdRoute.loadInfo(route);
			// One log for the whole route, with the base name TransferRoute_ plus the route
			// number. The per-customer logs written by transferCustomer are separate files, and
			// only their names are listed in this one.
			logProcessing=new FileEncodingWriter(createLogFile("TransferRoute_".concat(""+route.getRouteNumber())));
			bool=true;
			// log input data
			showMessage(proxyPL, logProcessing,res.getString("msgRoute")+":"+" "+route.getRouteNumber()+" "+route.getDescription());		
			// The first log lines record the inputs: the route, which kind of BU is being moved,
			// and the source and target BU with their plants.
			showMessage(proxyPL, logProcessing,isProcessBU?res.getString("rbProcessBU"):res.getString("rbInvoiceBU"));
			showMessage(proxyPL, logProcessing,(isProcessBU?res.getString("msgFromPrBU"):res.getString("msgFromInvBU"))+":"+" "+fromBU.getCode()+" "+fromBU.getDescription()+", "+ " "+res.getString("msgPlant")+" "+fromBU.getPlant().getCode()+" "+fromBU.getPlant().getName());
			showMessage(proxyPL, logProcessing,(isProcessBU?res.getString("msgToPrBU"):res.getString("msgToInvBU"))+":"+" "+toBU.getCode()+" "+toBU.getDescription()+", "+" "+res.getString("msgPlant")+" "+toBU.getPlant().getCode()+" "+toBU.getPlant().getName());
			showMessage(proxyPL, logProcessing," ");
			// Select, check routecontrols of route whose packing is not complete
			ArrayList notCompletedRoutes = pdRouteControl.getNotCompletePackingRouteControls(route.getID());
				// The driving dates are printed in a column padded to 25 characters, followed by
				// the route. The method then returns false after setting the bar to one unit and
				// stepping it once, so the listener shows the process as finished.
				if (notCompletedRoutes != null && notCompletedRoutes.size() > 0) {
					showErrorMessage(proxyPL, logProcessing,res.getString("msgRouteHasPutUpDocuments"));
					title1 = res.getString("msgDrivingDate");
					msg = ABSUtil.rightPad(title1, 25, ' ') + "  " +
					res.getString("msgRoute");
					showMessage(proxyPL, logProcessing,msg);
					RouteControl rc = null;
					for (Iterator it = notCompletedRoutes.iterator(); it.hasNext();) {
						rc = (RouteControl) it.next();
						title1 = dateF.format(rc.getDrivingDate());
						msg = ABSUtil.rightPad(title1, 25, ' ') + "  " +
						route.getRouteNumber() + " " + route.getDescription();
						showMessage(proxyPL, logProcessing,msg);
					}
					showErrorMessage(proxyPL, logProcessing," ");
					bool= false;
		                	proxyPL.setNoOfUnitsBar( 1);
		                	proxyPL.incrementBar();
					return false;
				}
       		//Do a select of all customers for this route and check that all have the same processing business unit or invoice business unit.
       		// if not all of them are on the same processing bu or invoice bu do not proceed
			ArrayList allCustomers = pdRouteStop.getCustomersForRoute(route.getID());
			// Consistency check across the route before anything changes. With a processing BU,
			// every customer must share the default BU of the first customer. With an invoice BU,
			// no customer may have activities on more than one invoice BU.
			if (allCustomers!=null && allCustomers.size()>0) {
				boolean found = false;
				if (isProcessBU) {
					// The first customer's default BU is the reference, and the loop stops at the
					// first customer that differs. Example: default BU IDs 7, 7, 9 stop at the
					// third customer with found set to true.
					long prevBUid = ((Customer) allCustomers.get(0)).getDefaultBU().getID();
					for (Iterator it=allCustomers.iterator();it.hasNext() && !found;) {
						customer = (Customer) it.next();
						if (prevBUid != customer.getDefaultBU().getID()) {
							found = true;
						}
					}
				} else {
					ArrayList invBUids = null;
					for (Iterator it=allCustomers.iterator();it.hasNext() && !found;) {
						customer = (Customer) it.next();
						// Any customer whose activities span two or more invoice BUs ends the
						// loop; zero or one invoice BU passes.
						invBUids = pdCustomerActivities.getAllInvoiceBUForCustomer(customer.getID());
						// we have recognized more than one invoice BU for customer.
						if (invBUids!=null && invBUids.size()>1) {
							found = true;
						}						
					}
				}
				// On a mismatch nothing is transferred. The method returns false after the same
				// one-step bar completion as the packing check.
				if (found) {
					if (isProcessBU) {
						showErrorMessage(proxyPL, logProcessing,res.getString("msgRouteCustomersNotOnSameBU")+" "+res.getString("msgRouteCustomersNotOnSameBU1"));
					} else {
						showErrorMessage(proxyPL, logProcessing,res.getString("msgRouteCustomersNotOnSameInvoiceBU"));						
					}
					showMessage(proxyPL, logProcessing," ");
					bool= false;
		        	proxyPL.setNoOfUnitsBar( 1);
		        	proxyPL.incrementBar();
					return false;
				}
			}
			
			// progress info
       		if (allCustomers != null && allCustomers.size() > 0) {
				noOfUnits = 1;
       			noOfUnits += allCustomers.size();
       		} else {
				noOfUnits = 1;
       		}
			noOfUnits ++;
			noOfUnits ++;
			
           	proxyPL.setNoOfUnitsBar( noOfUnits);

			// Do a select of business unit object and check to see if this route already exists for the target Plant
			pdBusinessUnit.loadInfo(toBU);		
			// Only a processing BU moves the route itself to another plant, so only then does a
			// route with the same number and driving day at the target plant count as a conflict.
			// The conflict is listed, but the customers below are still processed. The cleared
			// bool only skips the route plant update and the exports at the end.
			if (isProcessBU) {
				Route destRoute = pdRoute.getRouteByNumberDayAndPlant(route.getRouteNumber(),route.getDrivingDay().getID(),toBU.getPlant().getID());
				if (destRoute != null) {
					showErrorMessage(proxyPL, logProcessing,res.getString("msgRouteAlreadyExists"));
					title1 = ABSUtil.rightPad(res.getString("msgDay"), 15, ' ') + "  " 
					+ ABSUtil.rightPad(res.getString("msgRoute"), 25, ' ') + "  "
						+ res.getString("msgRoutePlant");
					showMessage(proxyPL, logProcessing,title1);
					title1 = "";
					// The day column shows the driving day's description in the session language.
					// It falls back to the day's numeric ID when that description is missing or
					// blank, and is cut to 15 characters. Example: a 20-character description
					// keeps its first 15 characters, and rightPad keeps shorter ones at 15 so they
					// line up with the heading.
					if (destRoute.getDrivingDay().getDescription(
					 session.getCurrentLanguage()) != null) {
						title1 = destRoute.getDrivingDay().getDescription(
						 session.getCurrentLanguage()).getDescription();
					}
					if (title1 == null || title1.trim().equalsIgnoreCase("")) {
						title1 = destRoute.getDrivingDay().getID()+"";
					}
					if (title1.length() > 15) {
						title1 = title1.substring(0, 15);
					}
					// Route number plus description is cut to 25 characters to fit the second
					// column.
					String hlp = destRoute.getRouteNumber()+" "+destRoute.getDescription();
					if (hlp.length() > 25) {
						hlp = hlp.substring(0, 25);
					}
					msg = ABSUtil.rightPad(title1, 15, ' ') + "  " 
						+ ABSUtil.rightPad(hlp, 25, ' ') + "  "
						+ destRoute.getPlant().getCode() + " " + destRoute.getPlant().getName();
					showMessage(proxyPL, logProcessing,msg);
					showMessage(proxyPL, logProcessing," ");
		        	bool= false;
				}
			}

       		proxyPL.incrementBar();
			msg = "";
			// Heading of the summary table: customer number padded to 12, status padded to 10,
			// then the name of the per-customer log file.
			msg = ABSUtil.rightPad(res.getString("msgCustomer"), 12, ' ') + "  " +
				ABSUtil.rightPad(res.getString("msgStatus"), 10, ' ') + "  " +
          		res.getString("msgLogFileName");
			showMessage(proxyPL, logProcessing,msg);
			int totalOk = 0;
			int totalErr = 0;
			// Each customer runs the full per-customer transfer in route mode (last argument
			// true). That mode uses sub-unit progress, passes no plant department and skips the
			// route-stop and stop handling that a single transfer performs when the plant changes.
			if (allCustomers != null && allCustomers.size() > 0) {
				proxyPL.setNoOfUnitsBar(   allCustomers.size());
				boolean b = false;
				String logFileName = null;
				long customerNumber = 0;
				ArrayList result = null;
				for (Iterator it = allCustomers.iterator() ; it.hasNext() ; ) {
					customer = (Customer) it.next();
					b = false;
					logFileName = null;
					customerNumber = 0;

					// The result list holds the customer number, the success flag and the log file
					// name. Any size other than three leaves the defaults 0, failed and null, so a
					// row is still printed.
					result = transferCustomer(proxyPL, customer, fromBU, toBU, null, isProcessBU, testRun, true);
					if (result!=null && result.size()==3) {
						customerNumber = result.get(0)!=null?((Long) result.get(0)).longValue():0;
						b = result.get(1)!=null?((Boolean) result.get(1)).booleanValue():false;
						logFileName = (String) result.get(2);
					}
					
					msg = ABSUtil.rightPad(customerNumber+"", 12, ' ') + "  " +
					ABSUtil.rightPad(b?res.getString("msgStatusOk"):res.getString("magStatusFailed"), 10, ' ') + "  " +
					logFileName;
					showMessage(proxyPL, logProcessing,msg);
					// One failing customer makes the whole route fail, but later customers are
					// still processed. In a real run, transferCustomer has already applied the
					// changes of each customer that passed.
					bool = bool && b;
					if (b) {
						totalOk ++;
					} else {
						totalErr ++;
					}
			       	proxyPL.incrementBar();
				}
			} else {
				// A route without customers counts as failed.
				showErrorMessage(proxyPL, logProcessing,res.getString("msgRouteNoCustomers"));
			       	bool= false;
			}

			proxyPL.incrementBar();
			// Route-level actions follow only when every customer succeeded and no conflicting
			// target route was found.
			if (bool) {

				// if isProcessBU - update route plant with new BU
				if (isProcessBU) {					
					// Moves the route to the target BU's plant; -1 is passed as the depot ID.
					pdRoute.updatePlantIDAndDepotID(toBU.getPlant().getID(),-1,route.getID());
				}

				
				// In a real run every customer on the route is passed to the export-status call. A
				// test run leaves the external export status unchanged.
				if (!testRun) {
					// change export status for route changes
					for (Iterator it = allCustomers.iterator() ; it.hasNext() ; ) {
						customer = (Customer) it.next();
						// Update the export status of the customer
						pdCustomer.export_AxaptaDK(customer, null);
					}
				}
			}
			showMessage(proxyPL, logProcessing," ");
			// The totals count customers by their success flag, so together they equal the number
			// of customers processed.
			showMessage(proxyPL, logProcessing,totalOk + " "+res.getString("totalOk"));
			showMessage(proxyPL, logProcessing,totalErr + " "+res.getString("totalErr"));
			showMessage(proxyPL, logProcessing," ");
			if (bool) {
				showMessage(proxyPL, logProcessing,res.getString("magTransferOk"));
			} else {
				showErrorMessage(proxyPL, logProcessing,res.getString("magTransferFailed"));
			}
			showMessage(proxyPL, logProcessing," ");
			proxyPL.incrementBar();
		} catch (IOException ex) {
			// Only IOException from the log writer is caught here. ServerArchipelException
			// propagates to the caller after the finally block has closed the log and ended the
			// progress.
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("proxyPL_ErrorMessage1"));
		       	bool= false;
		} finally {
			try { if (logProcessing!=null) logProcessing.close(); } catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
			}
        	proxyPL.endProcess(session);	
		}
		return bool;
		
	}
	/**
	 * This method will transfer the given customer to the given processing or 
	 * invoice bu and plant.
	 * Progress is shown on pl, the checks and their results are written to a log file.
	 * 
	 * Attention : Transfer of customer may fail. Check the log file !
	 * 
	 * @throws ServerArchipelException
	 */
	
	public boolean transferCustomer(CallbackObject pl,Customer customer,BusinessUnit fromBU,BusinessUnit toBU, PlantDepartment plantDep, boolean isProcessBU, boolean testRun) throws ServerArchipelException {
		// Public single-customer entry point. It owns the progress lifecycle, runs the private
		// overloads in non-route mode, and exports the customer only when checks and updates
		// succeeded and this is not a test run.
		ProxyCallbackProgressListener proxyPL=new ProxyCallbackProgressListener(pl);
		boolean bool = false;
		
		try {
			proxyPL.startProcess();

			// Resolves to the private boolean overload, which extracts the success flag from the
			// three-element result.
			bool = transferCustomer(proxyPL, customer, fromBU, toBU, plantDep, isProcessBU, testRun);

			// Export status is only updated after a successful real transfer. A test run leaves
			// the external system untouched.
			if (bool && !testRun) {
				// Update the export status of the customer
				pdCustomer.export_AxaptaDK(customer, null);
			}
		} catch (Exception ex) {
			// Every exception, including ServerArchipelException, is logged here and turned into
			// false, so this entry point reports failure instead of throwing.
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("proxyPL_ErrorMessage1"));
			bool= false;
		} finally {
        	proxyPL.endProcess(session);	
		}
		return bool;
	}

	/**
	 * Returns element 1 of the result list, and a missing or malformed result counts as failure.
	 * The workhorse always fills three entries, so this is its bool && checkSucceeded.
	 */
	private boolean transferCustomer(ProxyCallbackProgressListener proxyPL, Customer customer, BusinessUnit fromBU, BusinessUnit toBU, PlantDepartment plantDep, boolean isProcessBU, boolean testRun) throws ServerArchipelException {
		ArrayList res = transferCustomer(proxyPL, customer, fromBU, toBU, plantDep, isProcessBU, testRun, false);
		if (res!=null && res.size()==3  && res.get(1)!=null) {
			return ((Boolean)res.get(1)).booleanValue();
		} else {
			return false;
		}
	}

	/**
	 * Workhorse for both entry points. It runs every check for the chosen kind of BU, logs the
	 * findings to a per-customer file and, if all blocking checks pass and testRun is false,
	 * rewrites the customer's data to toBU. withinRouteTransfer switches progress to sub-units,
	 * withholds the listener from detail messages, and skips the route-stop, route-control and
	 * stop handling that a plant change triggers in a single transfer.
	 */
	private ArrayList transferCustomer(ProxyCallbackProgressListener proxyPL, Customer customer, BusinessUnit fromBU, BusinessUnit toBU, PlantDepartment plantDep, boolean isProcessBU, boolean testRun, boolean withinRouteTransfer) throws ServerArchipelException {
		ArrayList result = new ArrayList(3);
		long custNr = 0;
		String logFileNameStr = null;
		boolean bool = false;
		FileWriter logProcessing = null;
		// Collects failures of blocking checks. Warnings such as unprinted labels, work orders,
		// soil tickets and unmatched identifier ranges leave it true. It is also cleared if the
		// internal processing BU update fails after the changes have been made.
		boolean checkSucceeded = true;
		// Reset for each customer because the field outlives the call; the value then comes from
		// the source plant's setting.
		settlementActive = false;
		boolean toBUhasInternalCalc = false;
		try {
			// If the INTERNALCALC lookup fails, the error is handled and the flag stays false.
			// That skips the internal processing BU check and passes false to
			// updateInternalProcessBU.
			toBUhasInternalCalc = AppServer.getInstance().hasModule(toBU.getPlant().getCode(), "INTERNALCALC");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		
		try { settlementActive = AppServer.getInstance().getBooleanSettingValue(fromBU.getPlant(), "SETTLEMENTACTIVE"); } catch (Exception ex) { ExceptionHandlerServer.handle(ex); }
		
		// check if the current plant has the CRM interface module
		hasCRMInterface=false;
		try {hasCRMInterface = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"CRMINTERFACE"); } catch(Exception ex){ExceptionHandlerServer.handle(ex);}
		
		try {
			if (withinRouteTransfer) {
				// The fixed sizes 21 and 13 preset the bar for the steps below. In route mode the
				// customer is one unit of the route's bar, so its steps are counted as sub-units.
				proxyPL.setNoOfSubunitsBar( isProcessBU?21:13);
			} else {
				proxyPL.setNoOfUnitsBar( isProcessBU?21:13);
			}
			
			// try to load customer from DB and if all fine ...
			pdCustomer.load(customer);
			// custNr is set only after pdCustomer.load returns. A failure in that load, or in
			// loading the plants, leaves 0 and a null log file name in the result.
			custNr = customer.getNumber();
			pdPlant.loadInfo(fromBU.getPlant());
			pdPlant.loadInfo(toBU.getPlant()); 		
			// ... go for other checks
			
			if (withinRouteTransfer) {
				proxyPL.incrementSubUnitsBar();
			} else {
				proxyPL.incrementBar();
			}

			// Only the file name, not the path, is returned for the route summary.
			File f = createLogFile("TransferCustomer_".concat(""+customer.getNumber()));
			logFileNameStr = f.getName();
			logProcessing=new FileEncodingWriter(f);
			
			// log input data
			showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCustomer")+":"+" "+customer.getNumber()+" "+customer.getName());		
			showMessage(withinRouteTransfer?null:proxyPL, logProcessing,(isProcessBU?res.getString("msgFromPrBU"):res.getString("msgFromInvBU"))+":"+" "+fromBU.getCode()+" "+fromBU.getDescription()+", "+ " "+res.getString("msgPlant")+" "+fromBU.getPlant().getCode()+" "+fromBU.getPlant().getName());
			showMessage(withinRouteTransfer?null:proxyPL, logProcessing,(isProcessBU?res.getString("msgToPrBU"):res.getString("msgToInvBU"))+":"+" "+toBU.getCode()+" "+toBU.getDescription()+", "+" "+res.getString("msgPlant")+" "+toBU.getPlant().getCode()+" "+toBU.getPlant().getName());
			showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgPleaseCheckAndC")+":");
			// Across plants the log lists four manual checks, numbered from 1 through pos. They
			// are reminders only and do not affect checkSucceeded.
			if (!fromBU.getPlant().equals(toBU.getPlant())) {
				int pos = 1;
				//most similar params must exist
				showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\t"+(pos++)+"\t"+res.getString("msgSystemSetting")+" "+fromBU.getPlant().getCode()+" "+res.getString("msgHaveSimilar")+" "+toBU.getPlant().getCode());
				//all invoice lines types must exist
				showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\t"+(pos++)+"\t"+res.getString("msgInvLineTypes")+" "+toBU.getPlant().getCode());
				//invoice frequency must be applicable by statement frequency
				showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\t"+(pos++)+"\t"+res.getString("msgInvFreq")+" "+customer.getInvoiceFrequency().getFactoryDescription()+" "+res.getString("msgApplicable")+" "+toBU.getPlant().getCode());
				//statementfrequency for old Plant must be set as statementfrequence for invoicing plant
				showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\t"+(pos++)+"\t"+res.getString("msgStatementFreq")+" "+" "+res.getString("msgForPlant")+" "+fromBU.getPlant().getCode()+" "+res.getString("msgIsSetForPlant")+" "+toBU.getPlant().getCode());	

			}	
			// Processing BU branch. The checks run in a fixed sequence, each introduced by a blank
			// line and a heading message and followed by one progress step.
			if (isProcessBU) {
				showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
				showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCheckActivities"));			
				// compare old list to new list. Old list must be a sub-list of the new list
				ArrayList allNotProcessedActivities = pdCustomerActivities.getActivitiesNotProcessedByNewBU(customer.getID(),fromBU.getID(),toBU.getID());
				if (allNotProcessedActivities!=null && allNotProcessedActivities.size()>0) {
					checkSucceeded = false;
					showErrorMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
					showErrorMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgTheFollAct")+" "+toBU.getCode()+"."+" "+res.getString("msgPleaseRec")+".");
					for (Iterator it = allNotProcessedActivities.iterator() ; it.hasNext(); ) {
						Activity act = (Activity) it.next();
						showErrorMessage(withinRouteTransfer?null:proxyPL, logProcessing,act.getCode()+"\t"+
								((act.getDescription(session.getCurrentLanguage())).getDescription()!=null?(act.getDescription(session.getCurrentLanguage())).getDescription():""));
					}
				}
				if (withinRouteTransfer) {
					proxyPL.incrementSubUnitsBar();					
				} else {
					proxyPL.incrementBar();					
				}
				// check for delivery scans not yet processed at the old bu
				showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
				showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCheckDelScans"));
				// Delivery scans, packing notes, weighing tickets and GD transactions still
				// outstanding at the old BU are all blocking.
				if (!checkDeliveryScans(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing)) {
					checkSucceeded= false;
				}
				if (withinRouteTransfer) {
					proxyPL.incrementSubUnitsBar();					
				} else {
					proxyPL.incrementBar();					
				}
				/*
				* Select, check outstanding packingnotes of customer
				*/
				showMessage(withinRouteTransfer?null:proxyPL, logProcessing, "\r\n");
				showMessage(withinRouteTransfer?null:proxyPL, logProcessing, res.getString("msgCheckPN"));
				if (!checkProcessPackingNotes(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing)) {
					checkSucceeded = false;
				}
				if (withinRouteTransfer) {
					proxyPL.incrementSubUnitsBar();					
				} else {
					proxyPL.incrementBar();					
				}
				
				//* select weighingticket
				showMessage(withinRouteTransfer?null:proxyPL, logProcessing, "\r\n");
				showMessage(withinRouteTransfer?null:proxyPL, logProcessing, res.getString("msgCheckWT"));
				if (!checkWeighingTickets(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing)) {
					checkSucceeded = false;
				}
				if (withinRouteTransfer) {
					proxyPL.incrementSubUnitsBar();					
				} else {
					proxyPL.incrementBar();					
				}

				/*
				* check if records exist in gdtransaction to be processed
				*/
				showMessage(withinRouteTransfer?null:proxyPL, logProcessing, "\r\n");
				showMessage(withinRouteTransfer?null:proxyPL, logProcessing, res.getString("msgCheckGDTr"));
				if (!checkOutstandingGDTrans(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing)) {
					checkSucceeded = false;
				}
				if (withinRouteTransfer) {
					proxyPL.incrementSubUnitsBar();					
				} else {
					proxyPL.incrementBar();					
				}

				/*
				* check if records exist in PRINTQUEUE not printed up to now
				*/
				showMessage(withinRouteTransfer?null:proxyPL, logProcessing, "\r\n");
				showMessage(withinRouteTransfer?null:proxyPL, logProcessing, res.getString("msgCheckLBL"));
				// Unprinted labels only produce a warning; checkLabels returns nothing.
				checkLabels(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing);
				if (withinRouteTransfer) {
					proxyPL.incrementSubUnitsBar();					
				} else {
					proxyPL.incrementBar();					
				}
				/*
				* when the plant changes, check routestops and routecontrols of the customer at the old plant
				*/
				if (!withinRouteTransfer && !fromBU.getPlant().equals(toBU.getPlant())) {
					showMessage(proxyPL, logProcessing, "\r\n");
					showMessage(proxyPL, logProcessing, res.getString("msgCheckRS"));
					// Only a single-customer transfer that changes plant checks route stops and
					// route controls at the old plant. Route stops only warn, while outstanding
					// route controls block.
					ArrayList routeStops = pdRouteStop.getRouteStopsForCustomerAndPlant(customer.getID(),fromBU.getPlant().getID());
					if (routeStops!=null && routeStops.size()>=1) {
						showWarningMessage(proxyPL,logProcessing,res.getString("msgPleaseCheckRS")+" "+toBU.getPlant().getCode());
					}
					showMessage(proxyPL,logProcessing,"\r\n");
					showMessage(proxyPL,logProcessing,res.getString("msgCheckRC"));
			    	if (!checkOutstandingRC(customer,fromBU, proxyPL, logProcessing)) {
			    		checkSucceeded= false;
			    	}
				}
				if (withinRouteTransfer) {
					proxyPL.incrementSubUnitsBar();					
				} else {
					proxyPL.incrementBar();					
				}
				/*
				* If active workorders of the customer at this BU exist, show warning
				*/

				showMessage(withinRouteTransfer?null:proxyPL, logProcessing, "\r\n");
				showMessage(withinRouteTransfer?null:proxyPL, logProcessing, res.getString("msgCheckWO"));
				// Outstanding work orders and soil tickets only warn.
				checkWorkOrders(customer,fromBU, withinRouteTransfer?null:proxyPL, logProcessing);
				if (withinRouteTransfer) {
					proxyPL.incrementSubUnitsBar();					
				} else {
					proxyPL.incrementBar();					
				}

				/*
				 * If outstanding soiltickets of the customer at this BU exist, show warning
				 */
				showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
				showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCheckST"));
				checkSoilTickets(customer,fromBU,withinRouteTransfer?null:proxyPL,logProcessing);		

				if (withinRouteTransfer) {
					proxyPL.incrementSubUnitsBar();					
				} else {
					proxyPL.incrementBar();					
				}
				/*
				* Select active uniqueitems of the customer, any uniqueitem at new bu the same as an uniqueitem at the old bu, not allowed. ERROR
				*/
				showMessage(withinRouteTransfer?null:proxyPL, logProcessing, "\r\n");
				showMessage(withinRouteTransfer?null:proxyPL, logProcessing, res.getString("msgCheckIdenticalUI"));
				// Unique items whose identifying code exists at both BUs block the transfer. The
				// fourth argument true selects primary identifiers, and false in the next call
				// selects secondary ones. Each list holds the codes as strings.
				ArrayList identicalUniqueItems = pdUniqueItem.getIdenticalUniqueItems(customer.getID(), fromBU.getID(), toBU.getID(), true);
				if (identicalUniqueItems!=null && identicalUniqueItems.size()>=1) {
					checkSucceeded = false;
					showErrorMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
					showErrorMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgTheFollUI")+" "+toBU.getCode()+" ."+res.getString("msgPleaseProcess")+" .");
					for (Iterator it = identicalUniqueItems.iterator(); it.hasNext();) {
						String idCode = (String) it.next();
						showErrorMessage(withinRouteTransfer?null:proxyPL,logProcessing,idCode);
					}
				}
				if (withinRouteTransfer) {
					proxyPL.incrementSubUnitsBar();					
				} else {
					proxyPL.incrementBar();					
				}
				/*
				* Select active uniqueitems of the customer, any uniquesecondaryitem at new bu the same as a uniquesecondaryitem at the old bu, not allowed. ERROR
				*/
				showMessage(withinRouteTransfer?null:proxyPL, logProcessing, "\r\n");
				showMessage(withinRouteTransfer?null:proxyPL, logProcessing, res.getString("msgCheckIdenticalUIS"));
				identicalUniqueItems = pdUniqueItem.getIdenticalUniqueItems(customer.getID(), fromBU.getID(), toBU.getID(), false);
				if (identicalUniqueItems!=null && identicalUniqueItems.size()>=1) {
					checkSucceeded = false;
					showErrorMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
					showErrorMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgTheFollUISec")+" "+toBU.getCode()+" ."+res.getString("msgPleaseProcess")+" .");
					for (Iterator it = identicalUniqueItems.iterator(); it.hasNext();) {
						String idCode = (String) it.next();
						showErrorMessage(withinRouteTransfer?null:proxyPL,logProcessing,idCode);
					}
				}		
				
				if (withinRouteTransfer) {
					proxyPL.incrementSubUnitsBar();					
				} else {
					proxyPL.incrementBar();					
				}
				/*
				* check minimum and maximum primary unique item
				*/
				showMessage(withinRouteTransfer?null:proxyPL, logProcessing, "\r\n");
				showMessage(withinRouteTransfer?null:proxyPL, logProcessing, res.getString("msgFindMinMax"));
				// Four lookups give the lowest and highest primary and secondary identifier of the
				// customer at fromBU, each followed by its own progress step.
				String minPrimaryId = pdUniqueItem.getMinMaxID(customer.getID(), fromBU.getID(), true, true);
				if (withinRouteTransfer) {
					proxyPL.incrementSubUnitsBar();					
				} else {
					proxyPL.incrementBar();					
				}
				String maxPrimaryId = pdUniqueItem.getMinMaxID(customer.getID(), fromBU.getID(), true, false);
				if (withinRouteTransfer) {
					proxyPL.incrementSubUnitsBar();					
				} else {
					proxyPL.incrementBar();					
				}
				/*
				* check minimum and maximum secondary unique item
				*/
			    String minSecondaryId = pdUniqueItem.getMinMaxID(customer.getID(), fromBU.getID(), false, true);
				if (withinRouteTransfer) {
					proxyPL.incrementSubUnitsBar();					
				} else {
					proxyPL.incrementBar();					
				}
				String maxSecondaryId = pdUniqueItem.getMinMaxID(customer.getID(), fromBU.getID(), false, false);
				if (withinRouteTransfer) {
					proxyPL.incrementSubUnitsBar();					
				} else {
					proxyPL.incrementBar();					
				}

				/*
				* check if the primary/secondary min/max id formats exist at new bu
				* when not issue a warning that an existing u/i-code range needs to be modified at new bu
				*/
				
				boolean minPrimaryIdFits = false, maxPrimaryIdFits = false;
				boolean minSecondaryIdFits = false, maxSecondaryIdFits = false;
				showMessage(withinRouteTransfer?null:proxyPL, logProcessing, "\r\n");
				showMessage(withinRouteTransfer?null:proxyPL, logProcessing, res.getString("msgCheckIDCodes"));
				// Loads the identifier configurations of toBU whose packageType is 1.
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("businessUnit", 1,  Long.valueOf(toBU.getID()), 9);
				sc.addCondition("packageType", 1,  Integer.valueOf(1), 9);
				ArrayList idCodeRanges = pdUniqueIdConfiguration.getCollection(sc);       
				if (idCodeRanges != null && idCodeRanges.size() >= 1) {
					// A flag turns true as soon as any configuration's format matches that
					// identifier, so one matching range is enough. Example: if the min primary
					// matches range A and the max primary matches none, only the max primary gets
					// a warning below.
					for (Iterator it = idCodeRanges.iterator() ; it.hasNext() ; ) {
						UniqueIdConfiguration uiConf = (UniqueIdConfiguration) it.next();
						if (uiConf.doesMatchConfiguration(uiConf.getFormat(), minPrimaryId)) minPrimaryIdFits = true; 
						if (uiConf.doesMatchConfiguration(uiConf.getFormat(), maxPrimaryId)) maxPrimaryIdFits = true; 
						if (uiConf.doesMatchConfiguration(uiConf.getFormat(), minSecondaryId)) minSecondaryIdFits = true; 
						if (uiConf.doesMatchConfiguration(uiConf.getFormat(), maxSecondaryId)) maxSecondaryIdFits = true; 
					}
				}
				if (withinRouteTransfer) {
					proxyPL.incrementSubUnitsBar();					
				} else {
					proxyPL.incrementBar();					
				}

				// A null identifier never warns, because the customer has no items of that kind.
				// An unmatched non-null identifier is listed as a warning and does not block the
				// transfer.
				if (!minPrimaryIdFits && minPrimaryId!=null
				 || !maxPrimaryIdFits && maxPrimaryId!=null
				 || !minSecondaryIdFits && minSecondaryId!=null
				 || !maxSecondaryIdFits && maxSecondaryId!=null) {
					showErrorMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
					showWarningMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgPleaseUpdateID")+" "+
					 toBU.getCode()+" "+res.getString("msgToAlsoInclude"));
					if (!minPrimaryIdFits && minPrimaryId!=null) showWarningMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgMinPr")+" "+minPrimaryId);
					if (!maxPrimaryIdFits && maxPrimaryId!=null) showWarningMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgMaxPr")+" "+maxPrimaryId);
					if (!minSecondaryIdFits && minSecondaryId!=null) showWarningMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgMinSec")+" "+minSecondaryId);
					if (!maxSecondaryIdFits && maxSecondaryId!=null) showWarningMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgMaxSec")+" "+maxSecondaryId);
				}
				
				// Only when the target plant has INTERNALCALC must every customer activity have a
				// valid internal processing BU at toBU; otherwise this check is skipped.
				if (toBUhasInternalCalc) {
					showMessage(withinRouteTransfer?null:proxyPL, logProcessing, "\r\n");
					showMessage(withinRouteTransfer?null:proxyPL, logProcessing, res.getString("msgCheckInternalProcessingBUs"));
					if (!checkInternalProcessingBU(customer, toBU, withinRouteTransfer?null:proxyPL, logProcessing)) {
						checkSucceeded = false;
					}			
					if (withinRouteTransfer) {
						proxyPL.incrementSubUnitsBar();					
					} else {
						proxyPL.incrementBar();					
					}
				}
			} else {
				// invoice bu: check for everything not yet invoiced or settled at the old invoice bu
				pdInvoiceFrequency.loadInfo(customer.getInvoiceFrequency());
				// Invoice BU branch; the invoice frequency is loaded just before so its number can
				// choose the check. A non-zero number lists activities not yet invoiced at fromBU
				// with their cut-off date. A number of 0 instead checks route controls not yet
				// invoiced.
				if (customer.getInvoiceFrequency().getInvoiceFrequencyNumber()!=0) {
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCheckNotInvAct"));
					ArrayList notInvoicedActivities = pdCustomerActivities.getActivitiesNotInvoicedYet(customer.getID(), fromBU.getID());
					if (notInvoicedActivities != null && notInvoicedActivities.size()>=1) {
						showErrorMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
						showErrorMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgThereAreAct")+".");
						showErrorMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgActivity")+"\t"+"\t"+"\t"+res.getString("msgInvoicedtill"));
						for (Iterator it = notInvoicedActivities.iterator() ; it.hasNext(); ) {
							CustomerActivities ca = (CustomerActivities) it.next();
							// The description falls back to an empty string when either the
							// description object or its text is null.
							showErrorMessage(withinRouteTransfer?null:proxyPL,logProcessing,ca.getActivity().getCode()+"\t"+
									(ca.getActivity().getDescription(session.getCurrentLanguage())!=null && ca.getActivity().getDescription(session.getCurrentLanguage()).getDescription()!= null?ca.getActivity().getDescription(session.getCurrentLanguage()).getDescription():"")+"\t"+
									ca.getCutOffDate());
						}
					}
				} else {
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCheckNotInvRC"));
					if (!checkNotInvoicedRC(customer,fromBU,withinRouteTransfer?null:proxyPL, logProcessing)) {
						checkSucceeded = false;
					}
				}
					if (withinRouteTransfer) {
						proxyPL.incrementSubUnitsBar();					
					} else {
						proxyPL.incrementBar();					
					}
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCheckNotFinalInv"));
					// From here on every check runs for an invoice BU and blocks on failure. These
					// are: unfinalized invoices, packing notes and weighing tickets not yet
					// invoiced, the emblem, garment sales and issue history tables, miscellaneous
					// charges, out-of-circulation records, the print queue and repair history.
					if (!checkNotFinalInvoices(customer,fromBU,withinRouteTransfer?null:proxyPL, logProcessing)) {
						checkSucceeded = false;
					}
					if (withinRouteTransfer) {
						proxyPL.incrementSubUnitsBar();					
					} else {
						proxyPL.incrementBar();					
					}
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCheckPN"));
					if (!checkInvoicePackingNotes(customer,fromBU,withinRouteTransfer?null:proxyPL, logProcessing)) {
						checkSucceeded = false;
					}
					if (withinRouteTransfer) {
						proxyPL.incrementSubUnitsBar();					
					} else {
						proxyPL.incrementBar();					
					}
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCheckInvWT"));
					if (!checkInvoiceWeighingTickets(customer,fromBU,withinRouteTransfer?null:proxyPL, logProcessing)) {
						checkSucceeded = false;
					}
					if (withinRouteTransfer) {
						proxyPL.incrementSubUnitsBar();					
					} else {
						proxyPL.incrementBar();					
					}
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCheckEmblemHist"));
					if (!checkEmblemHistory(customer, fromBU,withinRouteTransfer?null:proxyPL,logProcessing)) {
						checkSucceeded = false;
					}
					if (withinRouteTransfer) {
						proxyPL.incrementSubUnitsBar();					
					} else {
						proxyPL.incrementBar();					
					}
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCheckGarmHist"));					
					if (!checkGarmentHistory(customer,fromBU,withinRouteTransfer?null:proxyPL,logProcessing)) {
						checkSucceeded = false;
					}			
					if (withinRouteTransfer) {
						proxyPL.incrementSubUnitsBar();					
					} else {
						proxyPL.incrementBar();					
					}
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCheckIssHist"));
					if (!checkIssueHistory(customer,fromBU,withinRouteTransfer?null:proxyPL,logProcessing)) {
						checkSucceeded = false;
					}			
					if (withinRouteTransfer) {
						proxyPL.incrementSubUnitsBar();					
					} else {
						proxyPL.incrementBar();					
					}
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCheckMiscCharge"));					
					if (!checkMiscellaneousCharge(customer,fromBU,withinRouteTransfer?null:proxyPL,logProcessing)) {
						checkSucceeded = false;
					}			
					if (withinRouteTransfer) {
						proxyPL.incrementSubUnitsBar();					
					} else {
						proxyPL.incrementBar();					
					}
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCheckResVal"));					
						// The same out-of-circulation check runs twice, first with isResidualValue
						// true and then with false, each with its own messages.
						if (!checkOutOfCirculationHistory(customer,fromBU,withinRouteTransfer?null:proxyPL,logProcessing,true)) {
							checkSucceeded = false;
						}	
					if (withinRouteTransfer) {
						proxyPL.incrementSubUnitsBar();					
					} else {
						proxyPL.incrementBar();					
					}
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCheckRestFee"));					
					if (!checkOutOfCirculationHistory(customer,fromBU,withinRouteTransfer?null:proxyPL,logProcessing,false)) {
						checkSucceeded = false;
					}								
					if (withinRouteTransfer) {
						proxyPL.incrementSubUnitsBar();					
					} else {
						proxyPL.incrementBar();					
					}
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCheckLabels"));					
					if (!checkPrintQueue(customer,fromBU,withinRouteTransfer?null:proxyPL,logProcessing)) {
						checkSucceeded = false;
					}			
					if (withinRouteTransfer) {
						proxyPL.incrementSubUnitsBar();					
					} else {
						proxyPL.incrementBar();					
					}
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCheckRepH"));					
					if (!checkRepairHistory(customer,fromBU,withinRouteTransfer?null:proxyPL,logProcessing)) {
						checkSucceeded = false;
					}				
					if (withinRouteTransfer) {
						proxyPL.incrementSubUnitsBar();					
					} else {
						proxyPL.incrementBar();					
					}

					// Open AR credits or debits block only when settlement is active on the source
					// plant.
					if (settlementActive) {
						showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
						showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCheckARTrans"));					
						if (!checkARTransaction(customer,fromBU,withinRouteTransfer?null:proxyPL,logProcessing)) {
							checkSucceeded = false;
						}
					}
			
				showMessage(withinRouteTransfer?null:proxyPL,logProcessing,"\r\n");
				showMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgCheckWIC"));					
				// Wearer inventory credits of the customer that are not yet credited, at any BU,
				// also block an invoice BU transfer.
				if (!checkWearerInventoryCredit(customer,withinRouteTransfer?null:proxyPL,logProcessing)) {
					checkSucceeded = false;
				}				
				if (withinRouteTransfer) {
					proxyPL.incrementSubUnitsBar();					
				} else {
					proxyPL.incrementBar();					
				}
			} //isProcessBU
			
			// Changes are made only when all blocking checks passed and this is not a test run;
			// otherwise the else branch just advances the bar.
			if (checkSucceeded && !testRun) {
				if (isProcessBU) {
					showMessage(withinRouteTransfer?null:proxyPL, logProcessing, "\r\n");
					showMessage(withinRouteTransfer?null:proxyPL, logProcessing, res.getString("msgConvertActivity")+" "+toBU.getCode());
					// Switches the customer's activities from fromBU to toBU. Activities returned
					// here were already processed by toBU and are only listed as a warning.
					ArrayList actAlreadyProcessedByToBU = pdCustomerActivities.updateProcessBU(customer.getID(), fromBU.getID(), toBU.getID());
					if (actAlreadyProcessedByToBU!=null && actAlreadyProcessedByToBU.size()>=1) {
						showWarningMessage(withinRouteTransfer?null:proxyPL,logProcessing,res.getString("msgActivitiesAlready"));
						for (Iterator it = actAlreadyProcessedByToBU.iterator(); it.hasNext();) {
							CustomerActivities ca = (CustomerActivities) it.next();
							showWarningMessage(withinRouteTransfer?null:proxyPL,logProcessing,ca.getActivity().getCode()+"\t"+
									((ca.getActivity().getDescription(session.getCurrentLanguage()).getDescription()!=null?ca.getActivity().getDescription(session.getCurrentLanguage()).getDescription():"")));
						}
					}
					if (withinRouteTransfer) {
						proxyPL.incrementSubUnitsBar();					
					} else {
						proxyPL.incrementBar();					
					}

					showMessage(withinRouteTransfer?null:proxyPL, logProcessing, "\r\n");
					showMessage(withinRouteTransfer?null:proxyPL, logProcessing, res.getString("msgConvertUniqueIDs")+" "+toBU.getCode());
					// Unique items follow the customer to toBU. The identical-code checks above
					// stop the transfer before this point if any code existed at both BUs.
					pdUniqueItem.transferUniqueItemsToNewBU(customer.getID(), fromBU.getID(), toBU.getID());

					/*
					 * log message about the stops and straight even returns of the old plant and cancel stops
					 */
					if (!withinRouteTransfer && !fromBU.getPlant().equals(toBU.getPlant())) { 
						// Single-customer plant change. Every stop of the customer at the old
						// plant gets its straight-even-return records moved from fromBU to toBU,
						// and is also cancelled if the check below allows it.
						ArrayList stops = pdStop.getStopsForCustomerAndPlant(customer.getID(), fromBU.getPlant().getID());
						if (stops!=null && stops.size()>=1) {
							showMessage(proxyPL, logProcessing, "\r\n");
							showMessage(proxyPL, logProcessing, res.getString("msgStops")+" "+fromBU.getPlant().getCode());
							for (Iterator it = stops.iterator() ; it.hasNext() ; ) {
								Stop stop = (Stop) it.next();
								// A stop is cancelled unless its route control's packing status is
								// 4 or the stop's own status is 1.
								if (stop.getRouteControl().getPackingstatus()!=4 && stop.getStatus()!=1) {
									// cancel stops
									billingService.cancelStop(stop.getID(), false);
								}
								showMessage(proxyPL, logProcessing, res.getString("msgStraightEvenReturn")+" "+stop.getStopNumber());
								pdStraightEvenReturn.updateRecordsForChangeBU(stop.getID(), fromBU.getID(), toBU.getID()); 

							}
						}
						// Bar step for the stop handling, taken only in this branch and in
						// addition to the step after the branch.
						proxyPL.incrementBar();
						// Each route stop at the old plant is inactivated with the DATEINACTIVE
						// value stored on its own row. That value is read through HelperService by
						// ROUTESTOP_ID and copied onto the object first.
						ArrayList routeStops = pdRouteStop.getRouteStopsForCustomerAndPlant(customer.getID(),fromBU.getPlant().getID());
						if (routeStops.size()>=1) {
							showMessage(proxyPL, logProcessing, res.getString("msgRouteStop"));
							for (Iterator it = routeStops.iterator() ; it.hasNext() ; ) {
								RouteStop routeStop = (RouteStop) it.next();
								String[] colNames = { "ROUTESTOP_ID" };
								Object[] colValues = { routeStop.getID() };
								Date dateInactive = HelperService.getObjectByCode("ROUTESTOP","DATEINACTIVE",1,colNames,colValues,Date.class);
								routeStop.setInactiveDate(dateInactive);
								pdRouteStop.inactivateRouteStop(routeStop.getID(), routeStop.getInactiveDate());
							}
						}
					}
					if (withinRouteTransfer) {
						proxyPL.incrementSubUnitsBar();					
					} else {
						proxyPL.incrementBar();					
					}

					// The default BU changes only if it was the source BU; a customer whose
					// default is another BU keeps it. With the CRM interface module, the target
					// BU's plant code is also passed with the customer number.
					if (customer.getDefaultBU().equals(fromBU)) {
						showMessage(withinRouteTransfer?null:proxyPL,logProcessing, res.getString("msgCustBU"));
						pdCustomer.updateColumn("CUSTOMER", "DEFAULTBUSINESSUNIT_ID",customer.getID(),Long.valueOf(toBU.getID()));
						if (hasCRMInterface)	pdCustomerInterface.updatePlantForCustomer(toBU.getPlant().getCode(),(customer.getNumber())); //update CRMInterface
					}
					if (!fromBU.getPlant().equals(toBU.getPlant())) {
						// The target plant's default department is looked up on any plant change,
						// whether or not a plant department was passed in.
						PlantDepartment defaultPlantDepartment = pdPlantDepartment.getDefaultPlantDepartment(toBU.getPlant().getID());
						// update the customer plant department only if it belongs to the old plant
						if (plantDep!=null && customer.getPlantDepartment()!=null && customer.getPlantDepartment().getPlant()!=null && customer.getPlantDepartment().getPlant().getID()==fromBU.getPlant().getID()) {
							pdCustomer.updateColumn("CUSTOMER", "PLANTDEPARTMENT_ID", customer.getID(), Long.valueOf(plantDep.getID()));
							pdDepartment.updatePlantDepartmensForCustomerDepartments(customer.getID(), plantDep.getID());
						}

						// Standard deliveries get the target plant's default department, or -1
						// when the plant has none.
						pdStandardDelivery.updateStandardDeliveryPlantDepartmentForCustomer(customer.getID(), defaultPlantDepartment==null?-1:defaultPlantDepartment.getID());
						
					}
					// update rentbu based on old bu
					pdProductListPerCustomer.updateRentBUFromPLPC(customer.getID(), fromBU.getID(), toBU.getID());
					// update residential rent bu based on old bu
					pdResidentialRent.updateResidentialRentBU(customer.getID(), fromBU.getID(), toBU.getID());
					
					// A false result marks the customer as failed, although the updates above have
					// already been issued. In both modes the error is sent to the listener as well
					// as to the log.
					if (!pdCustomerActivities.updateInternalProcessBU(customer.getID(), toBU.getID(), toBUhasInternalCalc)) {
						checkSucceeded = false;
						showErrorMessage(proxyPL,logProcessing,"\r\n");
						showErrorMessage(proxyPL,logProcessing,res.getString("msgNoInternalProcessingBU")+".");
					} else {
						showMessage(withinRouteTransfer?null:proxyPL,logProcessing, "\r\n");
						showMessage(withinRouteTransfer?null:proxyPL,logProcessing, res.getString("msgUpdatingInternalBUs")+" "+toBU.getCode());
					}
				} else {
					// Invoice BU: after one progress step, the activities' invoice BU changes from
					// fromBU to toBU. The default invoice BU changes only when it equaled fromBU.
					if (withinRouteTransfer) {
						proxyPL.incrementSubUnitsBar();					
					} else {
						proxyPL.incrementBar();					
					}
					showMessage(withinRouteTransfer?null:proxyPL,logProcessing, res.getString("msgUpdateInvAct"));
					pdCustomerActivities.updateInvoiceBU(customer.getID(), fromBU.getID(), toBU.getID());
					if (customer.getDefaultInvoiceBU().equals(fromBU)) {
						showMessage(withinRouteTransfer?null:proxyPL,logProcessing, res.getString("msgCustInvoiceBU"));
						pdCustomer.updateColumn("CUSTOMER", "DEFAULTINVOICEBUSINESSUNIT_ID", customer.getID(),Long.valueOf(toBU.getID()));
					}				
				}
			} else {
				// No changes made: the bar is advanced by the steps the update path would have
				// taken, three for a processing BU and one for an invoice BU.
				if (isProcessBU) {
					if (withinRouteTransfer) {
						proxyPL.incrementSubUnitsBar();					
						proxyPL.incrementSubUnitsBar();					
						proxyPL.incrementSubUnitsBar();					
					} else {
						proxyPL.incrementBar();					
						proxyPL.incrementBar();					
						proxyPL.incrementBar();					
					}
				} else {
					if (withinRouteTransfer) {
						proxyPL.incrementSubUnitsBar();					
					} else {
						proxyPL.incrementBar();					
					}
				}
			}
			if (withinRouteTransfer) {
				proxyPL.incrementSubUnitsBar();					
			} else {
				proxyPL.incrementBar();					
			}
			// Reached only when nothing threw; the reported success still also depends on
			// checkSucceeded.
			bool = true;
		} catch (ProcessCancelledException pce){
			// A cancelled process ends quietly with false and no error message.
			bool = false;
		} catch (Exception ex) {
			// Any other failure puts the message on the listener and in the server log. The result
			// list is still built after finally has closed the log.
			proxyPL.setErrorMessage(res.getString("proxyPL_ErrorMessage1")+ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("proxyPL_ErrorMessage1"));
			bool = false;
		} finally {
			try { if (logProcessing!=null) logProcessing.close(); } catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
			}
		}
		
		// transferRoute and the boolean overload read positions 0, 1 and 2, so this order must be
		// kept.
		result.add(0,Long.valueOf(custNr));
		result.add(1,Boolean.valueOf(bool && checkSucceeded));
		result.add(2,logFileNameStr);

		return result;
	}

	
	/**
	 * Lists the customer's delivery scans not yet processed at fromBU, and any row makes the check
	 * fail. Each row is a list of department, product text and piece count, with the department
	 * padded to 10.
	 */
	protected boolean checkDeliveryScans(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException {
		ArrayList allNotProcessedDeliveryScans = pdDeliveryScan.getOutstandingRecords(customer.getID(), fromBU.getID());
		// if one must be found an error will be printed
		boolean checkSucceeded = true;
		if (allNotProcessedDeliveryScans!=null && allNotProcessedDeliveryScans.size()>0) {
			checkSucceeded = false;
			showErrorMessage(proxyPL,logProcessing,"\r\n");
			showErrorMessage(proxyPL,logProcessing,res.getString("msgThereAre")+"."+" "+res.getString("msgPleaseAdd")+".");
			showErrorMessage(proxyPL,logProcessing,res.getString("msgDepartment")+"\t"+res.getString("msgProduct")+"\t"+res.getString("msgNoPieces"));
			for (Iterator it=allNotProcessedDeliveryScans.iterator();it.hasNext();) {
				ArrayList line = (ArrayList) it.next();
				showErrorMessage(proxyPL,logProcessing,ABSUtil.rightPad(line.get(0)+"",10,' ')+"\t"+((String)line.get(1))+"\t"+line.get(2));
			}
		}
		return checkSucceeded ;
	}

	/**
	 * Outstanding packing notes at fromBU block the transfer; each is listed with its note number
	 * and delivery date.
	 */
	protected boolean checkProcessPackingNotes(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException {
		ArrayList outstandingPN = pdPackingNote.getOutstandingNotes(customer.getID(), fromBU.getID());
		boolean checkSucceeded = true;
		if (outstandingPN != null && outstandingPN.size() > 0) {
			checkSucceeded = false;
			showErrorMessage(proxyPL, logProcessing,"\r\n");
			showErrorMessage(proxyPL, logProcessing,res.getString("msgTheFollPack")+"."+" "+res.getString("msgPleaseProcess")+".");
			showErrorMessage(proxyPL, logProcessing,res.getString("msgDelNote")
			  + "\t" + res.getString("msgDeliverydate"));
			for (Iterator it = outstandingPN.iterator(); it.hasNext();) {
				PackingNote pn = (PackingNote) it.next();
				showErrorMessage(proxyPL, logProcessing,pn.getNoteNumber() + "\t" + pn.getDeliveryDate());
			}
		}
		return checkSucceeded;
	}

	/**
	 * Outstanding weighing tickets block the transfer; each row shows the number, the weighing
	 * date and whether it is a soil or clean ticket.
	 */
	protected boolean checkWeighingTickets(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException {
		ArrayList outstandingTickets = pdWeighingTicket.getOutstandingTickets(customer.getID(), fromBU.getID());
		boolean checkSucceeded = true;
		if (outstandingTickets != null && outstandingTickets.size() > 0) {
			checkSucceeded = false;
			showErrorMessage(proxyPL, logProcessing,"\r\n");
			showErrorMessage(proxyPL, logProcessing,res.getString("msgTheFollWeig")+"."+" "+res.getString("msgPleaseProcess")+".");
			showErrorMessage(proxyPL, logProcessing,res.getString("msgTicketnumber") + "\t" + res.getString("msgWeighingdate") + "\t" + res.getString("msgType"));
			for (Iterator it = outstandingTickets.iterator(); it.hasNext();) {
				WeighingTicket wt = (WeighingTicket) it.next();
				showErrorMessage(proxyPL, logProcessing,wt.getTicketNumber() + "\t" + wt.getWeighingDate() + "\t"+" "+(wt.isSoilTicket()?res.getString("Soil"):res.getString("Clean")));
			}
		}
		return checkSucceeded;
	}

	/**
	 * Only existence is queried, so the message names no individual records.
	 */
	protected boolean checkOutstandingGDTrans(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL,FileWriter logProcessing) throws ServerArchipelException {
		boolean existOutstandingGDTrans = pdGDTransaction.existOutstandingTransactions(customer.getID(), fromBU.getID());
		boolean checkSucceeded = true;
		if (existOutstandingGDTrans) {
			checkSucceeded = false;
			showErrorMessage(proxyPL, logProcessing,"\r\n");
			showErrorMessage(proxyPL, logProcessing,res.getString("msgThereAreNotExp")+"."+" "+res.getString("msgPleaseExp")+".");
		}
		return checkSucceeded;
	}

	/**
	 * Warning only: unprinted labels at fromBU never block, which is why nothing is returned.
	 */
	protected void checkLabels(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException {
		boolean existNotPrintedLabels = pdPrintQueue.existNotPrintedLabels(customer.getID(), fromBU.getID());
		if (existNotPrintedLabels) {
			showWarningMessage(proxyPL, logProcessing,"\r\n");
			showWarningMessage(proxyPL, logProcessing,res.getString("msgThereAreStill")+"."+" "+res.getString("msgPleaseCheck"));
		}
	}

	/**
	 * Route controls outstanding for the customer at the old plant and BU block the transfer; each
	 * is listed by route number and driving date.
	 */
	protected boolean checkOutstandingRC(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException {
		ArrayList outstandingRC = pdRouteControl.getOutstandingRecords(customer.getID(), fromBU.getPlant().getID(),fromBU.getID());
		boolean checkSucceeded = true;
		if (outstandingRC != null && outstandingRC.size() > 0) {
			checkSucceeded = false;
			showErrorMessage(proxyPL, logProcessing,"\r\n");
			showErrorMessage(proxyPL, logProcessing,res.getString("msgRoute")
			  + "\t" + res.getString("msgDrivingdate"));
			for (Iterator it = outstandingRC.iterator(); it.hasNext();) {
				RouteControl rc = (RouteControl) it.next();
				showErrorMessage(proxyPL, logProcessing,rc.getRoute().getRouteNumber() + "\t" + rc.getDrivingDate());
			}
		}
		return checkSucceeded;
	}

	/**
	 * Warning only. Work orders are listed with their number padded to 15 and their needed date.
	 */
	protected void checkWorkOrders(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException {
		/*
		 * select all outstanding workorders
		 */
		ArrayList outstandingWO = pdWorkOrder.getOutstandingWorkOrders(customer.getID(), fromBU.getID());
		if (outstandingWO != null && outstandingWO.size()>=1) {
			showErrorMessage(proxyPL, logProcessing,"\r\n");
			showWarningMessage(proxyPL, logProcessing,res.getString("msgThereAreWO")+"."+" "+res.getString("msgPleaseCC")+".");
			showWarningMessage(proxyPL, logProcessing,res.getString("msgWONo") + "\t" + res.getString("msgNeededdate"));
			for (Iterator it = outstandingWO.iterator(); it.hasNext();) {
				WorkOrder wo = (WorkOrder) it.next();
				showWarningMessage(proxyPL,logProcessing,ABSUtil.rightPad(wo.getWorkOrderNumber()+"",15,' ') + "\t" + wo.getNeededDate());
			}
		}
	}

	/**
	 * Warning only. Outstanding soil tickets are listed with their number padded to 15 and their
	 * count date.
	 */
	protected void checkSoilTickets(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException {
		ArrayList outstandingST = pdSoilTicket.getOutstandingTickets(customer.getID(), fromBU.getID());
		
		if (outstandingST!=null && outstandingST.size()>=1) {
			showWarningMessage(proxyPL, logProcessing,"\r\n");
			showWarningMessage(proxyPL, logProcessing,res.getString("msgThereAreNoST")+"."+" "+res.getString("msgPleaseProcess")+".");
			showWarningMessage(proxyPL, logProcessing,res.getString("msgSoilTicketNo") + "\t" + res.getString("msgCountdate"));
			for (Iterator it = outstandingST.iterator(); it.hasNext();) {
				SoilTicket st = (SoilTicket) it.next();
				showWarningMessage(proxyPL, logProcessing,ABSUtil.rightPad(st.getSoilTicketNumber()+"",15,' ')+ "\t" + st.getCountDate());
			}
		}
	}

	/**
	 * Invoices of the customer at fromBU that are not finalized block the transfer; each is listed
	 * with number and date.
	 */
	protected boolean checkNotFinalInvoices(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException {
		ArrayList notFinalizedInv = pdInvoiceHeader.getNotFinalizedInvoices(customer.getID(), fromBU.getID());
		boolean checkSucceeded = true;
		if (notFinalizedInv!= null && notFinalizedInv.size()>0) {
			checkSucceeded = false;
			showErrorMessage(proxyPL, logProcessing,"\r\n");
			showErrorMessage(proxyPL, logProcessing,res.getString("msgUnsettled")+"."+" "+res.getString("msgPleaseSettle")+".");
			showErrorMessage(proxyPL, logProcessing,res.getString("msgInvoicenumber") + "\t" + res.getString("msgInvoicedate"));
			for (Iterator it = notFinalizedInv.iterator(); it.hasNext();) {
				InvoiceHeader ih = (InvoiceHeader) it.next();
				showErrorMessage(proxyPL,logProcessing,ABSUtil.rightPad(ih.getInvoiceNumber()+"",15,' ') + "\t" + ih.getInvoiceDate());
			}
		}
		return checkSucceeded;
	}
	
	/**
	 * The invoice-side variant selects packing notes not yet invoiced, whereas
	 * checkProcessPackingNotes selects outstanding notes.
	 */
	protected boolean checkInvoicePackingNotes(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException{
		ArrayList outstandingPN = pdPackingNote.getOutstandingNotInvoicedNotes(customer.getID(), fromBU.getID());
		boolean checkSucceeded = true;
		if (outstandingPN != null && outstandingPN.size() > 0) {
			checkSucceeded = false;
			showErrorMessage(proxyPL, logProcessing,"\r\n");
			showErrorMessage(proxyPL, logProcessing,res.getString("msgThePackDel")+"."+" "+res.getString("msgPleaseInvoice")+".");
			showErrorMessage(proxyPL, logProcessing,res.getString("msgDelNote")
			  + "\t" + res.getString("msgDeliverydate"));
			for (Iterator it = outstandingPN.iterator(); it.hasNext();) {
				PackingNote pn = (PackingNote) it.next();
				showErrorMessage(proxyPL, logProcessing,ABSUtil.rightPad(pn.getNoteNumber()+"",15,' ') + "\t" + pn.getDeliveryDate());
			}
		}
		return checkSucceeded;
	}
	
	/**
	 * Used when the invoice frequency number is 0. Route controls not yet invoiced block the
	 * transfer and are listed by driving date, route number and description.
	 */
	protected boolean checkNotInvoicedRC(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException {
		ArrayList notInvoicedRec = pdRouteControl.getOutstandingNotInvoicedRecords(customer.getID(), fromBU.getID());
		boolean checkSucceeded = true;
		if (notInvoicedRec != null && notInvoicedRec.size() > 0) {
			checkSucceeded = false;
			showErrorMessage(proxyPL, logProcessing,"\r\n");
			showErrorMessage(proxyPL, logProcessing,res.getString("msgThereAreRoutes")+"."+" "+res.getString("msgPleaseComplete")+".");
			showErrorMessage(proxyPL, logProcessing,res.getString("msgDrivingdate")
				+ "\t" + res.getString("msgRoute"));
			for (Iterator it = notInvoicedRec.iterator(); it.hasNext();) {
				RouteControl rc = (RouteControl) it.next();
				showErrorMessage( proxyPL, logProcessing,
				  rc.getDrivingDate() + " " + "\t" + rc.getRoute().getRouteNumber() +
				  "\t" + rc.getRoute().getDescription());
			}
		}
		return checkSucceeded;
	}

	/**
	 * Weighing tickets not yet invoiced at fromBU block the transfer, listed like the
	 * processing-side tickets but with the number padded to 15.
	 */
	protected boolean checkInvoiceWeighingTickets(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException {
		ArrayList outstandingTickets = pdWeighingTicket.getOutstandingNotInvoicedTickets(customer.getID(), fromBU.getID());
		boolean checkSucceeded = true;
		if (outstandingTickets != null && outstandingTickets.size() > 0) {
			checkSucceeded = false;
			showErrorMessage(proxyPL, logProcessing,"\r\n");
			showErrorMessage(proxyPL, logProcessing,res.getString("msgFollWT")+"."+" "+res.getString("msgPleaseInvoice")+".");
			showErrorMessage(proxyPL, logProcessing,res.getString("msgTicketnumber") + "\t" + res.getString("msgWeighingdate") + "\t" + res.getString("msgType"));
			for (Iterator it = outstandingTickets.iterator(); it.hasNext();) {
				WeighingTicket wt = (WeighingTicket) it.next();
				showErrorMessage(proxyPL, logProcessing,ABSUtil.rightPad(wt.getTicketNumber()+"",15,' ') + "\t" + wt.getWeighingDate() + "\t"+" "+(wt.isSoilTicket()?res.getString("Soil"):res.getString("Clean")));
			}
		}
		return checkSucceeded;
	}
	
	/**
	 * existsNotInvoicedInfo is called twice on the same table. The call with true as fourth
	 * argument decides failure, and the same call with false only warns. The history checks that
	 * follow use the same two-call pattern and differ only in table name, fifth and sixth
	 * arguments and message keys.
	 */
	protected boolean checkEmblemHistory(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException {
		boolean checkSucceeded = true;
		boolean existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("EMBLEMHISTORY", customer.getID(), fromBU.getID(),true,true,false);
		if (existRecordsNotInvoiced) {
			checkSucceeded = false;
			showErrorMessage(proxyPL,logProcessing,"\r\n");
			showErrorMessage(proxyPL,logProcessing,res.getString("msgEmblems")+".");
		}
		existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("EMBLEMHISTORY", customer.getID(), fromBU.getID(),false,true,false);
		if (existRecordsNotInvoiced) {
			showWarningMessage(proxyPL,logProcessing,"\r\n");
			showWarningMessage(proxyPL,logProcessing,res.getString("msgEmblems1")+".");
		}
		return checkSucceeded;
	}
	
	/**
	 * Same pattern on GARMENTSALESHISTORY, with false as the fifth argument.
	 */
	protected boolean checkGarmentHistory(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException {
		boolean checkSucceeded = true;
		boolean existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("GARMENTSALESHISTORY", customer.getID(), fromBU.getID(),true,false,false);
		if (existRecordsNotInvoiced) {
			checkSucceeded = false;
			showErrorMessage(proxyPL,logProcessing,"\r\n");
			showErrorMessage(proxyPL,logProcessing,res.getString("msgGarm")+".");
		}
		existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("GARMENTSALESHISTORY", customer.getID(), fromBU.getID(),false,false,false);
		if (existRecordsNotInvoiced) {
			showWarningMessage(proxyPL,logProcessing,"\r\n");
			showWarningMessage(proxyPL,logProcessing,res.getString("msgGarm1")+".");
		}
		
		return checkSucceeded;
	}

	protected boolean checkIssueHistory(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException {
		boolean checkSucceeded = true;
		boolean existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("ISSUEHISTORY", customer.getID(), fromBU.getID(),true,true,false);
		if (existRecordsNotInvoiced) {
			checkSucceeded = false;
			showErrorMessage(proxyPL,logProcessing,"\r\n");
			showErrorMessage(proxyPL,logProcessing,res.getString("msgPrep")+".");
		}
		existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("ISSUEHISTORY", customer.getID(), fromBU.getID(),false,true,false);
		if (existRecordsNotInvoiced) {
			showWarningMessage(proxyPL,logProcessing,"\r\n");
			showWarningMessage(proxyPL,logProcessing,res.getString("msgPrep1")+".");
		}
		return checkSucceeded;
	}
	
	/**
	 * Queries PRINTQUEUE through existsNotInvoicedInfo for charges not yet invoiced; unprinted
	 * labels are covered separately by checkLabels.
	 */
	protected boolean checkPrintQueue(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException {
		boolean checkSucceeded = true;
		boolean existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("PRINTQUEUE", customer.getID(), fromBU.getID(),true,true,false);
		if (existRecordsNotInvoiced) {
			checkSucceeded = false;
			showErrorMessage(proxyPL,logProcessing,"\r\n");
			showErrorMessage(proxyPL,logProcessing,res.getString("msgCharges")+".");
		}
		existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("PRINTQUEUE", customer.getID(), fromBU.getID(),false,true,false);
		if (existRecordsNotInvoiced) {
			showWarningMessage(proxyPL,logProcessing,"\r\n");
			showWarningMessage(proxyPL,logProcessing,res.getString("msgCharges1")+".");
		}
		return checkSucceeded;
	}

	protected boolean checkMiscellaneousCharge(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException {
		boolean checkSucceeded = true;
		boolean existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("MISCELLANEOUSCHARGE", customer.getID(), fromBU.getID(),true,false,false);
		if (existRecordsNotInvoiced) {
			checkSucceeded = false;
			showErrorMessage(proxyPL,logProcessing,"\r\n");
			showErrorMessage(proxyPL,logProcessing,res.getString("msgMisc")+".");
		}
		existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("MISCELLANEOUSCHARGE", customer.getID(), fromBU.getID(),false,false,false);
		if (existRecordsNotInvoiced) {
			showWarningMessage(proxyPL,logProcessing,"\r\n");
			showWarningMessage(proxyPL,logProcessing,res.getString("msgMisc1")+".");
		}
		return checkSucceeded;
	}

	/**
	 * isResidualValue is passed through as the last query argument and also picks the message
	 * keys.
	 */
	protected boolean checkOutOfCirculationHistory(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing,boolean isResidualValue) throws ServerArchipelException{
		boolean checkSucceeded = true;
		boolean existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("OUTOFCIRCULATIONHISTORY", customer.getID(), fromBU.getID(),true,false,isResidualValue);
		if (existRecordsNotInvoiced) {
			checkSucceeded = false;
			showErrorMessage(proxyPL,logProcessing,"\r\n");
			showErrorMessage(proxyPL,logProcessing,(isResidualValue?res.getString("msgResVal"):res.getString("msgRestFee"))+".");
		}
		existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("OUTOFCIRCULATIONHISTORY", customer.getID(), fromBU.getID(),false,false,isResidualValue);
		if (existRecordsNotInvoiced) {
			showWarningMessage(proxyPL,logProcessing,"\r\n");
			showWarningMessage(proxyPL,logProcessing,(isResidualValue?res.getString("msgResVal1"):res.getString("msgRestFee1"))+".");
		}
		return checkSucceeded;
	}

	protected boolean checkRepairHistory(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException{
		boolean checkSucceeded = true;
		boolean existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("REPAIRHISTORY", customer.getID(), fromBU.getID(),true,true,false);
		if (existRecordsNotInvoiced) {
			checkSucceeded = false;
			showErrorMessage(proxyPL,logProcessing,"\r\n");
			showErrorMessage(proxyPL,logProcessing,res.getString("msgRepCharges")+".");
		}
		existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("REPAIRHISTORY", customer.getID(), fromBU.getID(),false,true,false);
		if (existRecordsNotInvoiced) {
			showWarningMessage(proxyPL,logProcessing,"\r\n");
			showWarningMessage(proxyPL,logProcessing,res.getString("msgRepCharges1")+".");
		}
		return checkSucceeded;
	}

	/**
	 * Blocks when the customer has open credits or debits at fromBU; the callers decide whether
	 * this check runs at all.
	 */
	protected boolean checkARTransaction(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException{
		boolean openARTRansactions = pdARTransaction.existsOpenCreditsDebits(customer.getID(), fromBU.getID());
		boolean checkSucceeded = true;
		if (openARTRansactions) {
			checkSucceeded = false;
			showErrorMessage(proxyPL, logProcessing,"\r\n");
			showErrorMessage(proxyPL,logProcessing,res.getString("msgPleaseAR")+".");
		}
		return checkSucceeded ;
	}

	/**
	 * Not tied to a BU: any credit of the customer not yet credited blocks. Each element pairs a
	 * wearer number (Long) with the credit. Quantity and amount are left-padded so the numbers
	 * align to the right.
	 */
	protected boolean checkWearerInventoryCredit(Customer customer, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException{
		ArrayList notCreditedWICs = pdWearerInventoryCredit.getNotCreditedWearerInventoryCredits(customer.getID());
		if (notCreditedWICs!=null && notCreditedWICs.size()>=1) {
			showErrorMessage(proxyPL, logProcessing,"\r\n");
			showErrorMessage(proxyPL, logProcessing,res.getString("msgThereAreWIC"));
			showErrorMessage(proxyPL, logProcessing, ABSUtil.rightPad(res.getString("msqWearerNumber"),15,' ')+"\t"+ABSUtil.rightPad(res.getString("msgReturnDate"),12,' ')+"\t"+ABSUtil.LeftPad(res.getString("msgQuantity"),8,' ')+"\t"+ABSUtil.LeftPad(res.getString("msgAmount"),10,' '));
			for (Iterator it = notCreditedWICs.iterator(); it.hasNext(); ) {
				ArrayList element = (ArrayList) it.next();
				long wearerNumber = ((Long)element.get(0)).longValue();
				WearerInventoryCredit wic = (WearerInventoryCredit) element.get(1);
				showErrorMessage(proxyPL, logProcessing, ABSUtil.rightPad(wearerNumber+"",15,' ')
						+"\t"+ABSUtil.rightPad(wic.getReturnDate()+"",12,' ')
						+"\t"+ABSUtil.LeftPad(wic.getQuantity()+"",8,' ')
						+"\t"+ABSUtil.LeftPad(wic.getAmount()+"",10,' '));
			}
			return false;
		}
		return true;
	}

	/**
	 * Fails when any activity of the customer has no valid internal processing BU at toBU.
	 */
	protected boolean checkInternalProcessingBU(Customer customer, BusinessUnit toBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException {
		//Check if any customer activity has no valid internal processing BU at the target BU
		if (pdCustomerActivities.existsInvalidActivityForTransfer(customer.getID(), toBU.getID())) {
			showErrorMessage(proxyPL, logProcessing, "\r\n");
			showErrorMessage(proxyPL, logProcessing, res.getString("msgNoInternalProcessingBU"));				
			return false;
		}
		return true;
	}

	/**
	 * Called from inactivateCustomers; lists quantities still out for a loss charge and fails if
	 * there are any. Entries whose product has a merchandise type other than 2 use the entry's own
	 * numbers. Type 2 entries are checked per wearer inventory line, and only for customers who
	 * are charged loss charges.
	 */
	protected boolean checkOutstandingLoss(Customer customer, BusinessUnit fromBU, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) throws ServerArchipelException {
		boolean checkSucceeded = true;
		Date currentDate = new Date(System.currentTimeMillis());
		// Full load, so that the plant, its setting and its language are available below.
		pdBusinessUnit.load(fromBU);
		int weeksWarnLossCharge = AppServer.getInstance().getIntSettingValue(fromBU.getPlant(),"WEEKSWARNLOSSCHARGE");
		WearerInventory wInv;  
		List<WearerInventory> oldWInvLines = null;
		// Check if there are any lost items
		ArrayList plpcForLossNotInvoiced = pdProductListPerCustomer.getPLPCForLossChargesToInvoice(customer, currentDate, fromBU.getPlant().getLanguage().getID());
		// The candidates are the customer's product-list entries with loss charges to invoice as
		// of today, described in the plant's language. writeLog prints the heading once, before
		// the first listed line, and that same moment marks the check as failed.
		boolean writeLog = true;
		if (plpcForLossNotInvoiced!=null && plpcForLossNotInvoiced.size()>=1) {
			for (Iterator it = plpcForLossNotInvoiced.iterator(); it.hasNext(); ) {
				ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
				if (plpc.getProduct().getTypeOfMerchandise()!=2) {
					// Example: 10 in circulation and 7 returned leaves 3, which is listed with a
					// blank wearer column.
					if (plpc.getInventoryInCirc()-plpc.getQuantityReturned()>0) {
						if (writeLog) {
							showErrorMessage(proxyPL, logProcessing,"\r\n");
							showErrorMessage(proxyPL, logProcessing,res.getString("msgThereAreLoss"));
							showErrorMessage(proxyPL, logProcessing,ABSUtil.rightPad(res.getString("msqWearerNumber"),15,' ')+"\t"+ABSUtil.rightPad(res.getString("msgProduct"),12,' ')+"\t"+ABSUtil.LeftPad(res.getString("msgSize"),8,' ')+"\t"+ABSUtil.LeftPad(res.getString("msgAmount"),10,' '));
							
							checkSucceeded = false;
							writeLog = false;
						}
						showErrorMessage(proxyPL, logProcessing, ABSUtil.rightPad(" ",15,' ')
								+"\t"+ABSUtil.rightPad(plpc.getProduct().getCode()+"",12,' ')
								+"\t"+ABSUtil.LeftPad(plpc.getSizeDefinition().getCode()+"",8,' ')
								+"\t"+ABSUtil.LeftPad((plpc.getInventoryInCirc()-plpc.getQuantityReturned())+"",10,' '));
					}
				} else {
					if (customer.isChargeLossCharge()) {
						// The wearer lines are fetched again for each type 2 entry; today and
						// weeksWarnLossCharge bound which old or replaced lines are returned.
						oldWInvLines = pdWearerInventory.getOldWearerInvOrWithReplacedItemsToInvoice(customer.getID(), currentDate, weeksWarnLossCharge);
						if (oldWInvLines != null) {
							for (Iterator wInvIterator=oldWInvLines.iterator(); wInvIterator.hasNext(); ) {
								wInv = (WearerInventory) wInvIterator.next();
								// The loss-charged quantity is loaded before the subtraction, with
								// !settlementActive as the flag. The calling run must therefore
								// have set settlementActive first.
								wInv.setLossChargedQty(pdWearerInventory.loadLossChargedQty(wInv.getID(),!settlementActive));
								// Only lines matching the entry's product, finishing method and
								// size count; a size code of * on the entry matches every size.
								if (lineBelongToPlpc(plpc,wInv.getProduct(),wInv.getSizeDefinition(),wInv.getFinishingMethod())) {
									// Example: circulation 5, loss-charged 1 and circInvCOG 2
									// leave 2, which is listed.
									if (wInv.getCircInventory() - wInv.getLossChargedQty() -wInv.getCircInvCOG()>0) {
										if (writeLog) {
											showErrorMessage(proxyPL, logProcessing,"\r\n");
											showErrorMessage(proxyPL, logProcessing,res.getString("msgThereAreLoss"));
											showErrorMessage(proxyPL, logProcessing,ABSUtil.rightPad(res.getString("msqWearerNumber"),15,' ')+"\t"+ABSUtil.rightPad(res.getString("msgProduct"),12,' ')+"\t"+ABSUtil.LeftPad(res.getString("msgSize"),8,' ')+"\t"+ABSUtil.LeftPad(res.getString("msgAmount"),10,' '));								
											checkSucceeded = false;
											writeLog = false;
										}			
										// Product and size are loaded so that their codes can be
										// printed.
										pdProduct.load(wInv.getProduct());
										pdSizeDefinition.load(wInv.getSizeDefinition());
										showErrorMessage(proxyPL, logProcessing, ABSUtil.rightPad(wInv.getWearerEmployment().getWearer().getWearerNumber()+"",15,' ')
												+ "\t" + ABSUtil.rightPad(wInv.getProduct().getCode() + "", 12, ' ')
												+ "\t" + ABSUtil.LeftPad(wInv.getSizeDefinition().getCode() + "", 8, ' ')
												+ "\t" + ABSUtil.LeftPad((wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG()) + "", 10, ' '));
									}
								}
							}
						}
					}
				}
			}
		}
		return checkSucceeded;		
	}
	
	/**
	 * Checks every active customer of the session's current BU within the given number range.
	 * Outside a test run, each passing customer is set inactive and committed at once. Unlike the
	 * transfer methods, it rethrows failures after logging them.
	 */
	public void inactivateCustomers(CallbackObject pl, long minCustomer, long maxCustomer, SelectionCriteria sc, boolean testRun) throws Exception {
		ProxyCallbackProgressListener proxyPL=new ProxyCallbackProgressListener(pl);
		FileWriter logProcessing = null;
		settlementActive = false;
		// -1 remains when the setting cannot be read; the AR check then depends on
		// settlementActive alone.
		cashApplicationUsed = -1;
		// The current BU both filters the customers and serves as the BU for the processing-side
		// checks. Invoice-side checks use the customer's invoice BU instead.
		BusinessUnit fromBU = session.getCurrentBusinessUnit();
		
		try { 
			settlementActive = AppServer.getInstance().getBooleanSettingValue(fromBU.getPlant(), "SETTLEMENTACTIVE");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		
		try { 
			cashApplicationUsed = AppServer.getInstance().getIntSettingValue(fromBU.getPlant(), "CASHAPPLICATIONUSED");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		
		try {
			proxyPL.startProcess();
			proxyPL.setMessage(res.getString("titleInactivateCustomers"));
			proxyPL.setMessage(res.getString("msgFromCustomer")+" "+minCustomer+" "+res.getString("msgto")+" "+maxCustomer);
			logProcessing=new FileEncodingWriter(createLogFile("InactivateCustomers"));
			logProcessing.write(res.getString("msgFromCustomer")+" "+minCustomer+" "+res.getString("msgto")+" "+maxCustomer+"\r\n");
			
			// Added to the caller's SelectionCriteria, which is changed in place: customer number
			// bounded by minCustomer and maxCustomer, the current BU, and active flag Y.
			sc.addCondition("customernumber",4,Long.valueOf(minCustomer),9);
			sc.addCondition("customernumber",5,Long.valueOf(maxCustomer),9);
			sc.addCondition("businessunit_id", 1,Long.valueOf(fromBU.getID()),9);
			
			sc.addCondition("active_YN",1,"Y",9);
			ArrayList customers = pdCustomer.getCollectionForSearchField(null,sc);
			long invoiceBUID =-1;
			// An empty selection only sets an error message on the listener; the log holds just
			// the range line.
			if (customers!=null && customers.size()!=0) {
				Iterator it = customers.iterator();
				proxyPL.setNoOfUnitsBar( customers.size());
				while (it.hasNext()){
					Customer customer = (Customer)it.next();
					// try to load customer from DB and if all fine ...
					pdCustomer.loadInfo(customer);

					pdInvoiceFrequency.loadInfo(customer.getInvoiceFrequency());
					
					// One invoice BU per customer is looked up from its activities. A BusinessUnit
					// built from that ID is used for all invoice-side checks, even when the ID is
					// -1.
					invoiceBUID = pdCustomerActivities.getInvoiceBUForCustomer(customer.getID());
					BusinessUnit invoiceBU = new BusinessUnit(invoiceBUID);

					showMessage(proxyPL,logProcessing,"");
					showMessage(proxyPL,logProcessing,res.getString("msgCustomer")+" "+customer.getNumber()+" "+customer.getName());
					boolean checkSucceeded = true;

					// Every check runs even after a failure, so the log lists all of a customer's
					// problems at once. Labels, work orders and soil tickets only warn.
					if (!checkDeliveryScans(customer, fromBU, proxyPL, logProcessing)) checkSucceeded= false;
					if (!checkProcessPackingNotes(customer, fromBU, proxyPL, logProcessing)) checkSucceeded = false;
					if (!checkWeighingTickets(customer, fromBU, proxyPL, logProcessing)) checkSucceeded = false;					
					if (!checkOutstandingGDTrans(customer, fromBU, proxyPL, logProcessing)) checkSucceeded = false;
					checkLabels(customer, fromBU, proxyPL, logProcessing);					
					if (!checkOutstandingRC(customer, fromBU, proxyPL, logProcessing)) checkSucceeded = false;
					checkWorkOrders(customer, fromBU, proxyPL, logProcessing);
					checkSoilTickets(customer, fromBU, proxyPL, logProcessing);

					// As in the invoice transfer, route controls not yet invoiced are checked only
					// when the invoice frequency number is 0.
					if (customer.getInvoiceFrequency().getInvoiceFrequencyNumber()==0) {
						if (!checkNotInvoicedRC(customer, invoiceBU, proxyPL, logProcessing)) checkSucceeded = false;
					}					
					if (!checkNotFinalInvoices(customer, invoiceBU, proxyPL, logProcessing)) checkSucceeded = false;
					if (!checkInvoicePackingNotes(customer, invoiceBU, proxyPL, logProcessing)) checkSucceeded = false;
					if (!checkInvoiceWeighingTickets(customer, invoiceBU, proxyPL, logProcessing)) checkSucceeded = false;
					if (!checkEmblemHistory(customer, invoiceBU, proxyPL, logProcessing)) checkSucceeded = false;
					if (!checkGarmentHistory(customer, invoiceBU, proxyPL, logProcessing)) checkSucceeded = false;
					if (!checkIssueHistory(customer, invoiceBU, proxyPL, logProcessing)) checkSucceeded = false;
					if (!checkMiscellaneousCharge(customer, invoiceBU, proxyPL, logProcessing)) checkSucceeded = false;
					if (!checkOutOfCirculationHistory(customer, invoiceBU, proxyPL, logProcessing,true)) checkSucceeded = false;
					if (!checkOutOfCirculationHistory(customer, invoiceBU, proxyPL, logProcessing,false)) checkSucceeded = false;
					// The bar is advanced here and again after the customer is finished.
					proxyPL.incrementBar();
					if (!checkPrintQueue(customer, invoiceBU, proxyPL, logProcessing)) checkSucceeded = false;
					if (!checkRepairHistory(customer, invoiceBU, proxyPL, logProcessing)) checkSucceeded = false;
					// The AR check runs only when settlement is active and cashApplicationUsed is
					// not 1.
					if (settlementActive && cashApplicationUsed != 1 && !checkARTransaction(customer, invoiceBU, proxyPL, logProcessing)) checkSucceeded = false;
					if (!checkWearerInventoryCredit(customer, proxyPL, logProcessing)) checkSucceeded = false;
					// Grace period for customers charged loss charges, using WEEKSLOSSGRACEPERIOD
					// from the invoice BU's plant; while the period runs, the customer fails the
					// check. Example: 4 weeks add 28 days to the inactive date. An inactive date
					// ten days ago puts the end 18 days ahead, so the comparison is positive and
					// the check fails.
					if (customer.isChargeLossCharge() && invoiceBUID!=-1) {
						BusinessUnit bu = new BusinessUnit(invoiceBUID); 
						pdBusinessUnit.loadInfo(bu);
						int weeksLossGracePeriod = AppServer.getInstance().getIntSettingValue(bu.getPlant(), "WEEKSLOSSGRACEPERIOD");
						Date currentDate	= new Date(System.currentTimeMillis());
						if (ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(customer.getDateInactive(), weeksLossGracePeriod*7), currentDate)>0) {
							checkSucceeded = false;
							showErrorMessage(proxyPL, logProcessing,"\r\n");
							showErrorMessage(proxyPL, logProcessing,res.getString("msgCustomerGracePeriod"));
						}
					}
					// Outstanding loss quantities are checked against the invoice BU.
					if (!checkOutstandingLoss(customer, invoiceBU, proxyPL, logProcessing)) checkSucceeded = false;
		
					if (checkSucceeded) {
						showMessage(proxyPL,logProcessing,res.getString("msgCheckOk"));
					}
					// Each customer is committed on its own, so customers already set inactive
					// stay inactive if a later customer throws.
					if (checkSucceeded && !testRun) {
				        pdCustomer.updateColumn("CUSTOMER", "ACTIVE", customer.getID(), "N");
				        Transaction.commit();
						showMessage(proxyPL,logProcessing,res.getString("msgSetCustomerInactive"));
					}
					proxyPL.incrementBar();
				}
			} else {
				proxyPL.setErrorMessage(res.getString("msgNoCustomers"));
			}
		} catch (Exception ex) {
			proxyPL.setErrorMessage(res.getString("msgFailInactivateCustomer")+ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgFailInactivateCustomer"));
			// After logging, the exception is rethrown; finally still closes the log and ends the
			// progress.
			throw ex;			
		} finally {
			try { 
				if (logProcessing!=null) logProcessing.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
			}
			proxyPL.endProcess(session);
		}
	}

	/**
	 * A line matches an entry when product and finishing method are equal and the size is equal,
	 * or when the entry's size code is *.
	 */
	protected boolean lineBelongToPlpc(ProductListPerCustomer plpc, Product product,SizeDefinition sizeDef, FinishingMethod finMeth) {
		if (plpc.getProduct().equals(product) && (plpc.getSizeDefinition().equals(sizeDef) || plpc.getSizeDefinition().getCode().equals("*")) && plpc.getFinishingMethod().equals(finMeth)) {
			return true;
		} else {
			return false;
		}		
	}	
}
