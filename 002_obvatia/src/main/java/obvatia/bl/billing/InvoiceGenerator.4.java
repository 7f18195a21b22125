package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated

public class InvoiceGenerator extends InvoiceGenerator_Rent

{
	/** Per instance Data **/
	/** ================= **/
	
	protected double totalGeneratedAmountOnRSC = 0;
	protected int noOfInvoicesGeneratedOnRSC = 0;
	

	
	
	/** Private Methods Section for Route Processing Flow **/
	/** ================================================== **/
	
	private ArrayList processRouteControl(ProxyCallbackProgressListener proxyPL,
										  BusinessUnit invoiceBU,
										  RouteControl routeControl,
										  int sortingType,
										  ScheduledProcessLogFile logProcessing,
										  ScheduledProcessLogFile logMissingPrices,
										  ScheduledProcessLogFile logNotProcessedNotes,
										  ScheduledProcessLogFile logFinalization,
										  InvoiceFinalization invoiceFinalization,
										  ScheduledProcessLogFile logNotClosedBatches) throws ServerArchipelException , ProcessCancelledException {
		
		//1- initialize a array list to hold and return the collection of invoice headers generated per route control
		ArrayList generatedInvoicesPerRouteControl = new ArrayList();
		
		try {
			//2- initialize variables
			InvoiceFrequency invoiceFrequency = new InvoiceFrequency(0);
			InvoiceFrequency invoiceFrequencyAllServices = null;
			Hashtable sessionPerInvoicingBU = null;
			Session ds = null;
			
			//3- load the informations of the route control object
			pdRouteControl.loadInfo(routeControl);
			
			//4- load the needed informations of the route object of the route control
			pdRoute.loadInfo(routeControl.getRoute());
			
			showMessage(proxyPL, logProcessing, res.getString("Process_Route_Control") + 
												routeControl.getRoute().getRouteNumber() + 
												res.getString("_Date") + ABSUtil.getDefaultDateFormat().format(routeControl.getDrivingDate()));
			
			//6- get the route stops of this route control which relative customers have to be processed
			//(sorting type 1 sorts by stop sequence)
			ArrayList routeStops = pdRouteStop.getRouteStopsAtCustomersToInvoice(routeControl, 
																				 session.getCurrentBusinessUnit(),
																				 (sortingType == 1)); 
			
			//7- check if this route has customer assigned to be invoiced if not then skip it
			if (routeStops == null || routeStops.size() == 0) {
				
				//not found!
				showMessage(proxyPL, logProcessing, "\t" + res.getString("No_Customer_found_"));

			} else {

				//customers found
				//total number of customers to be processed
				proxyPL.setNoOfSubunitsBar(routeStops.size());

				//8- iterate over the collected route stops of the route control to acquire their customers
				Iterator it = routeStops.iterator();
				
				while (it.hasNext()) {
					
					//get the next route stop
					RouteStop routeStop = (RouteStop) it.next();
					
					//set the route object into the route stop from the route control
					routeStop.setRoute(routeControl.getRoute());
					
					//get the stop from the route stop
					Stop stop = new Stop(routeStop.getSystemUserID());
					
					//initialize the invoice headers collection
					ArrayList generatedInvoicesPerStop = null;
					
					//load the needed information of the stop
					pdStop.loadInfo(stop);

					//12- check the stop status
					if (stop.getStatus() == 1) {

						//stop with status 1, no invoice will be made
						showWarningMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + routeStop.getCustomer().getNumber() + ":" + " " + res.getString("No_invoice_was"));
							
					} else if (stop.getStatus() == 2) {
						
						//stop has moved to another route stop on another route control, it will not be processed now
						pdStop.loadInfo(stop.getMoveToStop());
						
						//load the route stop and the route control of the move to stop and the route of the route control 
						pdRouteStop.loadInfo(stop.getMoveToStop().getRouteStop());
						pdRoute.loadInfo(stop.getMoveToStop().getRouteStop().getRoute());
						pdRouteControl.loadInfo(stop.getMoveToStop().getRouteControl());
						
						//stop having move to stop, no invoice will be made
						showWarningMessage(proxyPL, 
										   logProcessing, 
										   res.getString("Customer1") + " " + routeStop.getCustomer().getNumber() + ":" + " " + res.getString("No_invoice_was1") + " " + 
												   stop.getMoveToStop().getRouteStop().getRoute().getRouteNumber() + " " + stop.getMoveToStop().getRouteStop().getRoute().getDescription() + " " + 
												   res.getString("for_driving_date") + " " + ABSUtil.getDefaultDateFormat().format(stop.getMoveToStop().getRouteControl().getDrivingDate()));
						
					} else if (stop.getServices() == 1) {
						
						//stop with services value 1, no invoice will be made
						showWarningMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + routeStop.getCustomer().getNumber() + ":" + " " + res.getString("GenerateDirectInvoicesStop_Services_1"));
						
					} else {
						
						//invoicing directly
						if (stop.getStatus() == 3) {
							
							//stop has moved out to another route, it will be processed now
							stop.setMoveOutStop(pdStop.getMoveOutStop(stop.getID()));
							
							//load the route control of the move out stop
							pdRouteControl.loadInfo(stop.getMoveOutStop().getRouteControl());
							if (this.hasModuleDIRECTINVOICEALLSERVICES && hasModuleFAKT && 
								routeStop.getCustomer().getInvoiceFrequency().getID() == 5L && 
								ABSUtil.compareSQLDates(routeControl.getOriginalDrivingDate(), pdCustomerActivities.getMaxCutOffDate(routeStop.getCustomer().getID())) > 0) {
								
								//get credit status
								int credited = pdInvoiceHeader.getInvoiceCredited(stop.getID());
								if (credited < 0 || credited == 2) {

									//all services customers
									this.directInvoiceAllServices = true;
									if (sessionPerInvoicingBU == null) {
										sessionPerInvoicingBU = new Hashtable();
									}

									//get the invoicing business unit from the first customer activity
									BusinessUnit invoicingBUFromCA = ((CustomerActivities) routeStop.getCustomer().getAllCustomerActivities().get(0)).getInvoiceBusinessUnit();
									if (!sessionPerInvoicingBU.containsKey(invoicingBUFromCA)) {
										//load the information of the invoice business unit
										pdBusinessUnit.loadInfo(invoicingBUFromCA);
										
										//get the new dummy session for this invoice business unit
										ds = AppServer.getInstance().createDummySession(invoicingBUFromCA.getPlant());
										ds.setSysUserProfile(session.getSysUserProfile());
										pdPlant.loadInfo(invoicingBUFromCA.getPlant());
										ds.setBusinessUnit(invoicingBUFromCA);

										sessionPerInvoicingBU.put(invoicingBUFromCA, ds);
									} else {
										//use the stored business unit equal to the invoicing business unit
										Iterator itInvoicingBUFromCA = sessionPerInvoicingBU.keySet().iterator();
										BusinessUnit invoicingBU = new BusinessUnit(-1);
										while(itInvoicingBUFromCA.hasNext() && !invoicingBUFromCA.equals(invoicingBU)) {
											invoicingBU = (BusinessUnit)itInvoicingBUFromCA.next();
										}
										invoicingBUFromCA = invoicingBU;
										ds = (Session) sessionPerInvoicingBU.get(invoicingBUFromCA);
									}
									
									//set the all services invoice frequency for this customer
									if (invoiceFrequencyAllServices == null) {
										invoiceFrequencyAllServices = new InvoiceFrequency(5L);
										pdInvoiceFrequency.loadInfo(invoiceFrequencyAllServices);
									}
									
									//direct invoice with all services
									try {
										AppServer.startNestedSession(ds);
										InvoiceGenerator ig = Main.getBean(InvoiceGenerator.class);
										generatedInvoicesPerStop = ig.generateInvoices(proxyPL, 
												     invoicingBUFromCA,
												     null,
												     invoiceFrequencyAllServices, 
												     routeStop.getCustomer().getNumber(),
												     routeStop.getCustomer().getNumber(), 
												     false, 
												     routeControl.getOriginalDrivingDate(), 
												     null, 
												     null, 
												     routeControl.getOriginalDrivingDate(), 
												     false, 
												     null, 
												     null, 
												     false, 
												     true, 
												     0, 
												     false, 
												     0L, 
												     0L, 
												     false, 
												     false, 
												     false, 
												     Boolean.valueOf(false), 
												     false, 
												     "RouteStatusControl", 
												     false,
												     false,
												     routeControl,
												     routeStop,
												     stop,
												     true, //invoicedInternaly,
												     logProcessing, 
												     logMissingPrices, 
												     logNotProcessedNotes, 
												     logFinalization, 
												     invoiceFinalization, 
												     null); //logNotClosedBatches
										
										if (generatedInvoicesPerStop != null && generatedInvoicesPerStop.size() > 0 && (InvoiceHeader) generatedInvoicesPerStop.get(0) != null) {
											((InvoiceHeader) generatedInvoicesPerStop.get(0)).setInvoiceType(2);
											this.totalGeneratedAmountOnRSC += ig.generatedAmount;
											this.noOfInvoicesGeneratedOnRSC += ig.noOfInvoicesGenerated;
										}
									} finally {
										AppServer.endNestedSession();
									}
									
								}
							} else {
								this.directInvoiceAllServices = false;
								generatedInvoicesPerStop = processCustomerDirectInvoiceEU(proxyPL, routeStop.getCustomer(), invoiceBU, routeControl.getDrivingDate(), routeControl, stop, routeStop, invoiceFrequency, logProcessing, logMissingPrices, logNotProcessedNotes, logNotClosedBatches);
								this.totalGeneratedAmountOnRSC += generatedAmount;
								this.noOfInvoicesGeneratedOnRSC += noOfInvoicesGenerated;
								
							}

							if (generatedInvoicesPerStop != null && generatedInvoicesPerStop.size() > 0 && (InvoiceHeader) generatedInvoicesPerStop.get(0) != null) {
								//add the collected invoice headers into the total collection
								generatedInvoicesPerRouteControl.addAll(generatedInvoicesPerStop);
							}
	
						} else {
							
							int credited = -1;
							if (this.hasModuleDIRECTINVOICEALLSERVICES && hasModuleFAKT && 
								routeStop.getCustomer().getInvoiceFrequency().getID() == 5L && 
								ABSUtil.compareSQLDates(routeControl.getOriginalDrivingDate(), pdCustomerActivities.getMaxCutOffDate(routeStop.getCustomer().getID())) > 0) {
								
								//get credit status
								credited = pdInvoiceHeader.getInvoiceCredited(stop.getID());
								if (credited < 0 || credited == 2) {

									//all services customers
									this.directInvoiceAllServices = true;
									if (sessionPerInvoicingBU == null) {
										sessionPerInvoicingBU = new Hashtable();
									}

									//get the invoicing business unit from the first customer activity
									BusinessUnit invoicingBUFromCA = ((CustomerActivities) routeStop.getCustomer().getAllCustomerActivities().get(0)).getInvoiceBusinessUnit();
									if (!sessionPerInvoicingBU.containsKey(invoicingBUFromCA)) {
										//load the information of the invoice business unit
										pdBusinessUnit.loadInfo(invoicingBUFromCA);
										
										//get the new dummy session for this invoice business unit
										ds = AppServer.getInstance().createDummySession(invoicingBUFromCA.getPlant());
										ds.setSysUserProfile(session.getSysUserProfile());
										pdPlant.loadInfo(invoicingBUFromCA.getPlant());
										ds.setBusinessUnit(invoicingBUFromCA);

										sessionPerInvoicingBU.put(invoicingBUFromCA, ds);
									} else {
										//use the stored business unit equal to the invoicing business unit
										Iterator itInvoicingBUFromCA = sessionPerInvoicingBU.keySet().iterator();
										BusinessUnit invoicingBU = new BusinessUnit(-1);
										while(itInvoicingBUFromCA.hasNext() && !invoicingBUFromCA.equals(invoicingBU)) {
											invoicingBU = (BusinessUnit)itInvoicingBUFromCA.next();
										}
										invoicingBUFromCA = invoicingBU;
										ds = (Session) sessionPerInvoicingBU.get(invoicingBUFromCA);
									}
									
									//set the all services invoice frequency for this customer
									if (invoiceFrequencyAllServices == null) {
										invoiceFrequencyAllServices = new InvoiceFrequency(5L);
										pdInvoiceFrequency.loadInfo(invoiceFrequencyAllServices);
									}
									
									//direct invoice with all services
									InvoiceGenerator ig = Main.getBean(InvoiceGenerator.class);
										generatedInvoicesPerStop = ig.generateInvoices(proxyPL, 
												     invoicingBUFromCA,
												     null,
												     invoiceFrequencyAllServices, 
												     routeStop.getCustomer().getNumber(),
												     routeStop.getCustomer().getNumber(), 
												     false, 
												     routeControl.getOriginalDrivingDate(), 
												     null, 
												     null, 
												     routeControl.getOriginalDrivingDate(), 
												     false, 
												     null, 
												     null, 
												     false, 
												     true, 
												     0, 
												     false, 
												     0L, 
												     0L, 
												     false, 
												     false, 
												     false, 
												     Boolean.valueOf(false), 
												     false, 
												     "RouteStatusControl", 
												     false,
												     false,
												     routeControl,
												     routeStop,
												     stop,
												     true, //invoicedInternaly,
												     logProcessing, 
												     logMissingPrices, 
												     logNotProcessedNotes, 
												     logFinalization, 
												     invoiceFinalization, 
												     null); //logNotClosedBatches
										
										if (generatedInvoicesPerStop != null && generatedInvoicesPerStop.size() > 0 && (InvoiceHeader) generatedInvoicesPerStop.get(0) != null) {
											((InvoiceHeader) generatedInvoicesPerStop.get(0)).setInvoiceType(2);
											this.totalGeneratedAmountOnRSC += ig.generatedAmount;
											this.noOfInvoicesGeneratedOnRSC += ig.noOfInvoicesGenerated;
										}
									
								}
							} else {
								this.directInvoiceAllServices = false;
								generatedInvoicesPerStop = processCustomerDirectInvoiceEU(proxyPL, routeStop.getCustomer(), invoiceBU, routeControl.getDrivingDate(), routeControl, stop, routeStop, invoiceFrequency, logProcessing, logMissingPrices, logNotProcessedNotes, logNotClosedBatches);
								this.totalGeneratedAmountOnRSC += generatedAmount;
								this.noOfInvoicesGeneratedOnRSC += noOfInvoicesGenerated;
							}
							
							if (generatedInvoicesPerStop != null && generatedInvoicesPerStop.size() > 0 && (InvoiceHeader) generatedInvoicesPerStop.get(0) != null) {
								//add the collected invoice headers into the total collection
								generatedInvoicesPerRouteControl.addAll(generatedInvoicesPerStop);
							}
							
						}
						
					}
					
					//increment the progress 
					proxyPL.incrementSubUnitsBar();

				}

				//17- Update the InvoicesGenStatus field for the Route Control
				routeControl.setInvoicesGenStatus(3);
				pdRouteControl.storeInfo(routeControl);

			}

		} catch (ProcessCancelledException pce) {
			throw pce;			
		} catch (SeqNextValFailure snvfe) {
			showErrorMessage(proxyPL, logProcessing, "\t" + res.getString("ERROR_Maximum_Invoice"));
			throw snvfe;
		} catch (ServerArchipelException sae) {
			showErrorMessage(proxyPL, logProcessing, "\t" + res.getString("ERROR") + sae.getOriginalMessage());
			Transaction.rollback();
		} catch (Exception ex) {
			showErrorMessage(proxyPL, logProcessing, "\t" + res.getString("Unexpected_Error") + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_Invoices1"));
			Transaction.rollback();
		}
	
		return generatedInvoicesPerRouteControl;
		
	}

}
