/*
 * Computes weekly turnover forecasts. For each customer and week it runs the inherited invoice
 * calculation without storing invoices, then stores per-turnover-group amounts as forecast details
 * under one header per week. The plant entry point walks every business unit of a plant and sets
 * each one on the session. The single-unit entry point reports to a progress callback. Both open
 * the log files, load plant and country data into inherited fields and call the shared per-unit
 * method, which builds the week headers and loops customers by weeks; both close the logs in
 * finally.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDTurnoverForecastHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each bean lookup its own instance, which matters because each run keeps
 * its counters, plant currency and log file name in instance fields.
 */
@Service
@Scope("prototype")
public class TurnoverForecastGenerator extends InvoiceGenerator {
	
	/**
	 * Separators for the log lines; label + SPACE + TAB + TAB + POINTS + SPACE + 7 prints the
	 * label, tabs, a colon and the value 7.
	 */
	public static final String SPACE = " ",
			TAB = "\t",
			POINTS = ":",
			COMMA = ",";
	
	/**
	 * Data access for forecast headers and details: reads the weeks already generated, removes a
	 * week range, creates headers and creates or checks details.
	 */
	private IPDTurnoverForecastHeader pdTurnoverForecastHeader;
	
	/**
	 * Runs once after construction; hasUnderUse set here is recomputed for every business unit in
	 * the per-unit method, so this value only holds until that point.
	 */
	@PostConstruct
	private void initialize() throws ServerArchipelException {		
		PROCESSING_FILE_NAME = "GenerateTurnoverForecast";
		
		sqOnWearerLevel = false;
		hasUnderUse = false;
	}
	
	/**
	 * Plant-wide run with no progress callback, since the listener wraps null; the business units
	 * are processed one after another with the same log files.
	 */
	public void generateTurnoverForecast(Plant plant, Date forecastDate, int year, int fromWeekNo, int toWeekNo, boolean skip, AbsLogProcessJob absLogProcessJob) throws ServerArchipelException  {
		PROCESSING_FILE_NAME = "GenerateTurnoverForecast";
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(null);
		File fileLogMissingPrices = null, fileLogNotProcessedNotes = null;
    	ScheduledProcessLogFile logProcessing = null, 
    							logMissingPrices = null, 
    							logNotProcessedNotes = null, 
    							logNotClosedBatches = null;
    	
	    try {
	    	// Stays -1L when no job is given, and that value is passed to each
	    	// createLogFileForInvoice call below.
	    	long absLogProcessJobID = -1L;
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
			
	    	// CREATE LOG FILE AND PRINT VALUES ENTERED
	    	logProcessing = createLogFileForInvoice("processes", PROCESSING_FILE_NAME, absLogProcessJobID);
	    	showMessage(proxyPL, logProcessing, res.getString("Year") + SPACE + TAB + TAB + POINTS + SPACE + year);
	    	showMessage(proxyPL, logProcessing, res.getString("From_Week") + SPACE + TAB + TAB + POINTS + SPACE + fromWeekNo);
	    	showMessage(proxyPL, logProcessing, res.getString("To_Week") + SPACE + TAB + TAB + POINTS + SPACE + toWeekNo);
	    	
	    	// missing prices log
	    	logMissingPrices = createLogFileForInvoice("processes", MISSING_PRICE_FILE_NAME, absLogProcessJobID);
	    	initLogMissingPrices(logMissingPrices);
		    
	    	// not processed notes log
	    	logNotProcessedNotes = createLogFileForInvoice("processes", NOT_PROCESSED_FILE_NAME, absLogProcessJobID);
	    	initLogNotProcessedNotes(logNotProcessedNotes);
	    	
	    	// not closed batches log
	    	logNotClosedBatches = createLogFileForInvoice("processes", NOT_CLOSED_BATCHES_FILE_NAME, absLogProcessJobID);
	    	initLogNotClosedBatches(logNotClosedBatches);
	    	
	    	// The counters are inherited fields and are read by the finally block; resetting them
	    	// here keeps earlier runs out of this run's summary.
	    	noOfMissingPrices = noOfNotProcessedNotes = noOfNotClosedBatches = 0;    			
	    	
	    	// First day of week toWeekNo plus 6 days gives the week's last day, e.g. week 10
	    	// starting on its first day ends six days later; checkNotProcessedNotes uses it after
	    	// each customer.
	    	Date endDateCheckNotes = ABSUtil.getDateFromYearWeekDay(year, toWeekNo, Calendar.getInstance().getFirstDayOfWeek());
			endDateCheckNotes = ABSUtil.getDatePlusDays(endDateCheckNotes, 6); // last day of week
			
	    	// Plant and country data, language and currency are set once here and shared by every
	    	// business unit processed below.
	    	pdPlant.loadInfo(plant);
	    	plantLanguage = plant.getLanguage();
	    	Country plantCountry = plant.getCountry();
	    	pdCountry.loadInfo(plantCountry);
	    	plantCurrency = plantCountry.getDefaultCurrency();
	    	
	    	// Business units are selected by plantID; a null or empty result returns at once, and
	    	// finally still writes the summary and closes the logs.
	    	SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("plantID", 1, Long.valueOf(plant.getID()), 9);
			ArrayList businessUnits = pdBusinessUnit.getCollection(sc);
			if (businessUnits == null || businessUnits.size() == 0) {
				return;
			}
			
			for (Iterator it = businessUnits.iterator(); it.hasNext();) {
				BusinessUnit bu = (BusinessUnit)it.next();	
				// The session business unit must be set before checkSettings and the per-unit
				// method, because both read session.getCurrentBusinessUnit().
				bu.setPlant(plant);
				session.setBusinessUnit(bu);
				showMessage(proxyPL, logProcessing, SPACE);
				showMessage(proxyPL, logProcessing, res.getString("Business_Unit") + SPACE + TAB + POINTS + SPACE + bu.getCode() + SPACE + bu.getDescription());
				
				// A unit whose settings fail is skipped and the next unit is processed.
				if (!checkSettings(proxyPL, logProcessing)) continue;
				generateTurnoverForecast(proxyPL, bu, forecastDate, year, fromWeekNo, toWeekNo, skip, logProcessing, logMissingPrices, logNotProcessedNotes, endDateCheckNotes, logNotClosedBatches);
			}
		} catch (ProcessCancelledException e) {				
		} catch (Exception e) { 
			// Any other exception ends the whole loop, so units after the failing one are not
			// processed; the error goes to the process log.
			ExceptionHandlerServer.handle(e, res.getString("Turnover_forecast"));
			showErrorMessage(proxyPL, logProcessing, res.getString("Error_") + e.getMessage());
		} finally {
			// Summary lines sit in their own try so a failure here cannot stop the log files from
			// being closed in the next block.
			try {
				// END LOG FILE
				if (noOfMissingPrices > 0) {
					showErrorMessage(proxyPL, logProcessing, res.getString("There_are") + SPACE + noOfMissingPrices + SPACE + res.getString("missing_prices_See") + SPACE + logMissingPrices.getLogFileName() + ">");
				}
				if (noOfNotProcessedNotes > 0) {
					showErrorMessage(proxyPL, logProcessing, res.getString("There_are") + SPACE + noOfNotProcessedNotes + SPACE + res.getString("not_processed_notes") + SPACE + logNotProcessedNotes.getLogFileName() + ">");
				}
				if (noOfNotClosedBatches > 0) {
					showErrorMessage(proxyPL, logProcessing, res.getString("There_are") + SPACE + noOfNotClosedBatches + SPACE + res.getString("not_cloased_batches") + SPACE + logNotClosedBatches.getLogFileName() + ">");
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_closing_log"));
			}
			// Each log is null-checked because an exception can occur before the later logs are
			// created.
			try {
				if (logProcessing != null) {
					logProcessing.end();
				}

				if (logMissingPrices != null) {
					logMissingPrices.end();
				}
				if (logNotProcessedNotes != null) {
					logNotProcessedNotes.end();
				}
				if (logNotClosedBatches != null) {
					logNotClosedBatches.end();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_closing_log"));
			}
		}
	
	}
	
	/**
	 * Single business unit run driven by a callback; calledFromDialog only feeds the job context,
	 * and plant data comes from the session's current business unit, not from the businessUnit
	 * parameter.
	 */
	public void generateTurnoverForecast(CallbackObject pl, BusinessUnit businessUnit, Date forecastDate, int year, int fromWeekNo, int toWeekNo, boolean skip, String calledFromDialog) throws ServerArchipelException {
		PROCESSING_FILE_NAME = "GenerateTurnoverForecast";
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		File fileLogMissingPrices = null, fileLogNotProcessedNotes = null;
    	ScheduledProcessLogFile logProcessing = null, 
    							logMissingPrices = null, 
    							logNotProcessedNotes = null, 
    							logNotClosedBatches = null;
    	long absLogProcessJobID = -1L; 
    	
    	// A log job record is created only when the plant setting is above -1 and not 1; otherwise
    	// the logs get -1L as job id.
    	settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());
    	
	    try {
	    	// startProcess is called twice: here to reopen the progress window, and again after
	    	// the logs are created to reset the bar.
	    	proxyPL.startProcess(); // reopen the progress bar window
	    	
	    	if(settingLogDestination > -1 && settingLogDestination != 1 ){
	    		LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
				ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(calledFromDialog); 
				AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);				
				if (absLogProcessJob != null) {
					absLogProcessJobID = absLogProcessJob.getID();
				}
	    	}
	    	
	    	// CREATE LOG FILE AND PRINT VALUES ENTERED
	    	logProcessing = createLogFileForInvoice("processes", PROCESSING_FILE_NAME, absLogProcessJobID);
	    	showMessage(proxyPL, logProcessing, res.getString("Business_Unit") + SPACE + TAB + POINTS + SPACE + businessUnit.getCode() + SPACE + businessUnit.getDescription());
	    	showMessage(proxyPL, logProcessing, res.getString("Year") + SPACE + TAB + TAB + POINTS + SPACE + year);
	    	showMessage(proxyPL, logProcessing, res.getString("From_Week") + SPACE + TAB + TAB + POINTS + SPACE + fromWeekNo);
	    	showMessage(proxyPL, logProcessing, res.getString("To_Week") + SPACE + TAB + TAB + POINTS + SPACE + toWeekNo);
	    
	    	// Here settings are checked before the missing-price, notes and batch logs exist, so a
	    	// false result returns with those logs still null, which is why finally tests them for
	    	// null.
	    	if (!checkSettings(proxyPL, logProcessing)) return;
	    	
	    	Date endDateCheckNotes = ABSUtil.getDateFromYearWeekDay(year, toWeekNo, Calendar.getInstance().getFirstDayOfWeek());
			endDateCheckNotes = ABSUtil.getDatePlusDays(endDateCheckNotes, 6); // last day of week
			
        	// missing prices log
	    	logMissingPrices = createLogFileForInvoice("processes", MISSING_PRICE_FILE_NAME, absLogProcessJobID);
	    	initLogMissingPrices(logMissingPrices);
		    
	    	// not processed notes log
	    	logNotProcessedNotes = createLogFileForInvoice("processes", NOT_PROCESSED_FILE_NAME, absLogProcessJobID);
	    	initLogNotProcessedNotes(logNotProcessedNotes);
	    	
	    	// not closed batches log
	    	logNotClosedBatches = createLogFileForInvoice("processes", NOT_CLOSED_BATCHES_FILE_NAME, absLogProcessJobID);
	    	initLogNotClosedBatches(logNotClosedBatches);
	    	
			proxyPL.startProcess(); // resets number of units and value for bar
	    	
	    	noOfMissingPrices = noOfNotProcessedNotes = noOfNotClosedBatches = 0;    			
	    	
	    	// The plant comes from the session's current business unit; callers must keep it
	    	// consistent with the businessUnit argument.
	    	pdPlant.loadInfo(session.getCurrentBusinessUnit().getPlant());
	    	plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
	    	Country plantCountry = session.getCurrentBusinessUnit().getPlant().getCountry();
	    	pdCountry.loadInfo(plantCountry);
	    	plantCurrency = plantCountry.getDefaultCurrency();
	    	
			generateTurnoverForecast(proxyPL, businessUnit, forecastDate, year, fromWeekNo, toWeekNo, skip, logProcessing, logMissingPrices, logNotProcessedNotes, endDateCheckNotes, logNotClosedBatches);		
			
		} catch (ProcessCancelledException e) {				
		} catch (Exception e) { 
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Turnover_forecast"));
			showErrorMessage(proxyPL, logProcessing, res.getString("Error_") + e.getMessage());
		} finally {
			try {
				// END LOG FILE
				if (noOfMissingPrices > 0) {
						showErrorMessage(proxyPL, logProcessing, res.getString("There_are") + SPACE + noOfMissingPrices + SPACE + res.getString("missing_prices_See") + SPACE + logMissingPrices.getLogFileName() + ">");
				}
				if (noOfNotProcessedNotes > 0) {
					showErrorMessage(proxyPL, logProcessing, res.getString("There_are") + SPACE + noOfNotProcessedNotes + SPACE + res.getString("not_processed_notes") + SPACE + logNotProcessedNotes.getLogFileName() + ">");
				}
				if (noOfNotClosedBatches > 0) {
					showErrorMessage(proxyPL, logProcessing, res.getString("There_are") + SPACE + noOfNotClosedBatches + SPACE + res.getString("not_cloased_batches") + SPACE + logNotClosedBatches.getLogFileName() + ">");
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_closing_log"));
			}
			try {
				if (logProcessing != null) {
					logProcessing.end();
				}

				if (logMissingPrices != null) {
					logMissingPrices.end();
				}
				if (logNotProcessedNotes != null) {
					logNotProcessedNotes.end();
				}
				if (logNotClosedBatches != null) {
					logNotClosedBatches.end();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_closing_log"));
			}
			// The progress window is always closed, after all logs have been ended.
			proxyPL.endProcess(session);
		}
	}
	
	/**
	 * Core per-unit run shared by both entry points; the caller must already have created the logs
	 * and loaded plant and country data.
	 */
	public void generateTurnoverForecast(ProxyCallbackProgressListener proxyPL, BusinessUnit businessUnit, Date forecastDate, int year, int fromWeekNo, int toWeekNo, boolean skip, 
			ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logMissingPrices, ScheduledProcessLogFile logNotProcessedNotes, Date endDateCheckNotes, 
			ScheduledProcessLogFile logNotClosedBatches) throws Exception 
	{
		PROCESSING_FILE_NAME = "GenerateTurnoverForecast";
		try {
			// True only when the app server reports the UNDERUSE module for the plant code; any
			// exception while asking counts as false.
			hasUnderUse = !AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "UNDERUSE")		? false : true;
		} catch (Exception e) {
			hasUnderUse = false;
		}
		
		// Null means nothing is left to generate, for example when skip is set and every week
		// already exists.
		ArrayList forecasts = buildForecastsList(proxyPL, businessUnit, forecastDate, year, fromWeekNo, toWeekNo, skip, logProcessing);
		if (forecasts == null) return;
		
		// Customers are fetched once and reused for every week.
		ArrayList customers = pdCustomer.getCustomersToInvoice(-1L, 0L, 999999999999L, false, false, null, businessUnit, false);
		if (customers == null || customers.size() == 0) {
			showWarningMessage(proxyPL, logProcessing, res.getString("No_Customer_invoiced"));
			return;
		}
	
		// Bar size is customers times weeks times 2, e.g. 10 customers over 4 weeks gives 80
		// units.
		proxyPL.setNoOfUnitsBar(customers.size() * forecasts.size() * 2); // Number of units * 2 because of the calculation of forecast for every Customer
		for (Iterator it = customers.iterator(); it.hasNext();) {
			Customer customer = (Customer)it.next();
			// actionsAfterSwitchingCustomer runs first, then the garment rent specification and
			// the direct-invoice flags are overridden on the loaded customer object before its
			// weeks are calculated.
			actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);
			customer.setGarmentRentSpecification(4);
 			customer.setDirectInvCleanWeights(false);
			customer.setDirectInvSoilWeights(false);
 			customer.setDirectInvDeliveries(false);
 			customer.setDirectInvSalesNotes(false);
 			
 			// The first week's log line starts with the customer number; later weeks of the same
 			// customer are tab-indented under it.
 			boolean firstWeek = true;
 			for (Iterator itf = forecasts.iterator(); itf.hasNext();) {
 				TurnoverForecastHeader tfh = (TurnoverForecastHeader)itf.next();
 				generateTurnoverForecast(proxyPL, businessUnit, customer, tfh, logProcessing, logMissingPrices, logNotProcessedNotes, skip, firstWeek);
 				firstWeek = false;
 				// Commits after every customer-week pair, so finished weeks stay stored if a later
 				// one throws.
 				Transaction.commit();
 			}
 			// Notes and batches are checked once per customer, up to the last day of the final
 			// week.
 			checkNotProcessedNotes(logNotProcessedNotes, logNotClosedBatches, customer, businessUnit, endDateCheckNotes, false);
		}
		
		showMessage(proxyPL, logProcessing, SPACE);
		// The same header objects are shared by all customers, so each one now holds the total
		// across customers in plant currency.
		for (Iterator itf = forecasts.iterator(); itf.hasNext();) {
			TurnoverForecastHeader tfh = (TurnoverForecastHeader)itf.next();
	    	showMessage(proxyPL, logProcessing, res.getString("Turnover_forecast1") + SPACE + tfh.getWeek() + COMMA + SPACE + res.getString("total_amount_") + SPACE + tfh.getTotalAmount());
		}
	}
	
	/**
	 * Calculates one customer for one week and adds its turnover-group amounts to the week's
	 * header as details.
	 */
	private void generateTurnoverForecast(ProxyCallbackProgressListener proxyPL, BusinessUnit businessUnit, Customer customer, 
			TurnoverForecastHeader tfh, ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logMissingPrices, 
			ScheduledProcessLogFile logNotProcessedNotes, boolean skip, boolean firstWeek) throws Exception 
	{
		PROCESSING_FILE_NAME = "GenerateTurnoverForecast";
		String msg, msgPerWeekCust;
		
		msgPerWeekCust = res.getString("Week") + SPACE + tfh.getWeek() + POINTS + SPACE;
		if (firstWeek) {
			msgPerWeekCust = res.getString("Customer") + SPACE + customer.getNumber() + COMMA + SPACE + msgPerWeekCust;
		} else {
			msgPerWeekCust = TAB + msgPerWeekCust;
		}
		msg = msgPerWeekCust;
		 
		// Week bounds: the first day of the header's week through six days later.
		Date startDate = ABSUtil.getDateFromYearWeekDayClear(tfh.getYear(), tfh.getWeek(), Calendar.getInstance().getFirstDayOfWeek());
		Date endDate = ABSUtil.getDatePlusDays(startDate, 6);
		ArrayList helperDates = ABSUtil.calculateAllEndOfWeekDates(startDate, endDate);
		ArrayList custActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(customer.getID(), businessUnit.getID());	
		ArrayList visitDates = calculateDeliveries(proxyPL, logProcessing, customer, startDate, endDate);

		// Zero deliveries when no visit dates are returned.
		int noOfDeliveries = visitDates == null ? 0 : visitDates.size();
		HashMap amountPerTG = new HashMap();

		// invoices are calculated for the week only, they are not stored
		ArrayList invoices = 
		processCustomer(proxyPL, customer, businessUnit, tfh.getDate(), null, null, null,
				false, startDate, endDate, 1, helperDates, visitDates, noOfDeliveries, custActivities, 
				logProcessing, logMissingPrices, logNotProcessedNotes,
				true, false, 0, 0,
				0, 0, 
				null, null,
				true, 2,
				true, 0L, 0L,
				true, false,
				null, null,
				false, true, false,
				null, false,
 				null, null, null, null, null, null
 				);
		if (invoices != null && invoices.size() > 0) {
			InvoiceHeader ih = null;
			// ih is kept after the loop: the last invoice's debtor and currency are used for every
			// detail and for the amount log line.
			for(Iterator itH = invoices.iterator(); itH.hasNext();) {
				ih = (InvoiceHeader)itH.next();						
				proxyPL.incrementBar();
				// With a client on the invoice, the message carries the client number; otherwise
				// msg keeps its previous value.
				if (ih.getInvoiceHeaderClient() != null) {
					msg = msgPerWeekCust + SPACE + res.getString("msgClient") + SPACE + ih.getInvoiceHeaderClient().getClient().getClientNumber();
				}
				
				// An invoice without lines is logged and skipped.
				if (ih.getInvoiceLines() == null) {
					showMessage(proxyPL, logProcessing, msg + SPACE + res.getString("No_data_found_"));
					proxyPL.incrementBar();
					continue;
				}

				for (Iterator it = ih.getInvoiceLines().iterator(); it.hasNext();) {
					InvoiceLine il = (InvoiceLine)it.next();	

					// Missing prices are logged before zero lines are dropped; it.remove() deletes
					// from the header's own line list, which the size check below relies on.
					writeLogMissingPrices(logMissingPrices, ih, il);
					if (il.getAmount() == 0) {
						it.remove();
						continue;
					}
					// Assigns the turnover group and its amount to the line, using the tax groups
					// of the customer's country; the boolean tells whether taxDefinition equals
					// "US".
					pdInvoiceLine.updateTurnoverGroupForInvoiceLine(il, pdTaxGroup.loadTaxGroupsForCountry(ih.getCustomer().getCountry().getID()), "US".equals(taxDefinition), turnoverGroups, ih.getCustomer(), ih.getCurrency(), false, true, false);

					// Lines without a turnover group only raise a warning and stay in the list.
					if (il.getAmountPerCustomerTurnoverGroupAndBU() == null) {
						showWarningMessage(proxyPL, logProcessing, msg + res.getString("No_Turnovergroup") + SPACE + res.getString("Type") + SPACE + il.getInvoiceLineType().getFactoryDescription() + COMMA + SPACE + res.getString("Code") + SPACE + il.getCode());
						proxyPL.incrementBar();
					}
				}

				// If every line was removed, the invoice counts as empty; otherwise its amounts
				// are added per turnover group into amountPerTG.
				if (ih.getInvoiceLines().size() == 0) {
					showMessage(proxyPL, logProcessing, msg + SPACE + res.getString("No_data_found_"));
					proxyPL.incrementBar();
		        } else {
		        	updateHashMapTurnoverGroups(amountPerTG, ih);
		        }					
			}
			
			msg = msgPerWeekCust;			
			
			Iterator itt = amountPerTG.keySet().iterator();
			// -1L marks a header not yet created; a duplicate key is only reported and processing
			// continues with the same header object.
			if (tfh.getID() == -1L) {
				try {
					pdTurnoverForecastHeader.create(tfh);
				} catch (UniqueConstrainedException uce) {
					showMessage(proxyPL, logProcessing, msg + SPACE + res.getString("Turnover_forecast2"));
				}
			}
			
			double totalAmount = 0;
			while(itt.hasNext()) {
				String tg = (String) itt.next();
				// key starts with the turnover group id, followed by "||"
				long id = Long.parseLong(tg.substring(0, tg.indexOf("||")));
				double amount = ((Double) amountPerTG.get(tg)).doubleValue();
				TurnoverForecastDetail tfd = new TurnoverForecastDetail(); 
				tfd.setTurnoverForecastHeaderID(tfh.getID());
				tfd.setCustomer(customer);
				tfd.setDebtor(ih.getDebtor());
				tfd.setTurnoverGroup(new TurnoverGroup(id));
				// Amount rounds to the currency's invoice decimals; the plant amount is amount
				// times exchange rate, e.g. 100.0 × 1.1 = 110.0, rounded the same way.
				tfd.setAmount(ABSUtil.round(amount, ih.getCurrency().getInvoiceAmountDecimals()));
				tfd.setAmountInPlantCurrency(ABSUtil.round(amount * ih.getCurrency().getExchangeRate(), ih.getCurrency().getInvoiceAmountDecimals()));
				
				// A detail that already exists is neither created nor added to any total.
				if (!pdTurnoverForecastHeader.alreadyExists(tfd)) {					
					pdTurnoverForecastHeader.createTurnoverForecastDetail(tfd);
					totalAmount += tfd.getAmount();
					// The header total adds plant-currency amounts rounded to 6 decimals, while
					// totalAmount sums invoice-currency amounts for the log line only.
					tfh.setTotalAmount(ABSUtil.round(tfd.getAmountInPlantCurrency() + tfh.getTotalAmount(), 6));
				}
			}
			
			// The header is stored after each customer-week so its running total is persisted with
			// that week's commit.
			pdTurnoverForecastHeader.storeInfo(tfh);
			
			showMessage(proxyPL, logProcessing, msg + SPACE + res.getString("amount_") + SPACE + ABSUtil.round(totalAmount, 6) + SPACE + ih.getCurrency().getCode());
			proxyPL.incrementBar(); // for the counted of the invoices
		} else {
			showMessage(proxyPL, logProcessing, msg + SPACE + res.getString("no_invoice_created"));
			proxyPL.incrementBar(); // for the counted of the invoices
		}
	}
	
	/**
	 * Besides the inherited check, only line types 1 to 5 count for a turnover forecast.
	 */
	@Override
	protected boolean isInvoiceLineTypeDefined(int invoiceLineType) {
		// valid for Turnover_forecast
		if (!super.isInvoiceLineTypeDefined(invoiceLineType)) return false;
		if (invoiceLineType != 1 && invoiceLineType != 2 
				&& invoiceLineType != 3 && invoiceLineType != 4 
				&& invoiceLineType != 5) {
			return false;
		}
		return true;
	} 
	
	/**
	 * Returns false, after logging why, when turnover groups are off, when the credit squeeze
	 * group is required but missing, or when the plant's line types cannot be read.
	 */
	private boolean checkSettings(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
		if (!useTurnoverGroup) {
			showWarningMessage(proxyPL, logProcessing, res.getString("Turnover_groups_are") + SPACE + res.getString("No_turnover_forecast"));
			return false;
		}
		
		// check if credit squeeze exists, else error
		if (useTurnoverGroup && creditSqueezeToAR) {
			// With credit squeeze booked to accounts receivable, the business unit must have a
			// credit squeeze turnover group; it is kept in tgCreditSqueeze for the calculation.
			tgCreditSqueeze = (TurnoverGroup)pdPlant.creditSqueezeTGOfBU(session.getCurrentBusinessUnit().getID());
			if (tgCreditSqueeze == null) {
				showErrorMessage(proxyPL, logProcessing, res.getString("Credit_squeeze"));
				return false;
			}
		}
		
		// read invoice line types
 		if (!retrievePlantInvoiceLineTypes(proxyPL)) return false;
 		retrieveStatuses();
		
		return true;
	}
	
	/**
	 * Builds one new header per week still to compute; with skip, weeks that already have a header
	 * are left out, without skip the range is deleted and rebuilt.
	 */
	private ArrayList buildForecastsList(ProxyCallbackProgressListener proxyPL, BusinessUnit businessUnit, Date forecastDate, int year, int fromWeekNo, int toWeekNo, boolean skip, ScheduledProcessLogFile logProcessing) throws IOException, ServerArchipelException {
		ArrayList forecasts = new ArrayList();
	 	if (skip) {
	 		ArrayList records = pdTurnoverForecastHeader.getCollection(businessUnit, year, fromWeekNo, toWeekNo);
	 		if (records != null && records.size() > 0) {
	 			// Equal counts mean every week already exists, e.g. weeks 5 to 8 with 4 records.
	 			if (records.size() == (toWeekNo - fromWeekNo + 1)) {
	 				// all done before
					showWarningMessage(proxyPL, logProcessing, res.getString("All_turnover"));
					return null;
	 			} else {
	 				StringBuilder weeksStr = new StringBuilder("");
	 				// Fills the gaps before each existing week and then after the last one, e.g.
	 				// range 5 to 9 with existing weeks 6 and 8 yields new headers 5, 7 and 9, and
	 				// weeksStr ", 6, 8" is shown as " 6, 8".
	 				int lastWeek = fromWeekNo - 1;
	 				for (Iterator it = records.iterator(); it.hasNext();) {
	 					TurnoverForecastHeader tfh = (TurnoverForecastHeader)it.next();
	 					for (int i = lastWeek + 1; i < tfh.getWeek(); i++) {
	 						TurnoverForecastHeader tfh1 = new TurnoverForecastHeader();
	 						tfh1.setInvoiceBU(businessUnit);
	 						tfh1.setDate(forecastDate);
	 						tfh1.setYear(year);
	 						tfh1.setWeek(i);
	 						tfh1.setTotalAmount(0d);
	 						forecasts.add(tfh1);
						}
	 					lastWeek = tfh.getWeek();
	 					weeksStr.append(COMMA + SPACE + tfh.getWeek());
					}
	 				
	 				for (int i = lastWeek + 1; i <= toWeekNo; i++) {
 						TurnoverForecastHeader tfh1 = new TurnoverForecastHeader();
 						tfh1.setInvoiceBU(businessUnit);
 						tfh1.setDate(forecastDate);
 						tfh1.setYear(year);
 						tfh1.setWeek(i);
 						tfh1.setTotalAmount(0d);
 						forecasts.add(tfh1);
					}
	 				if (!"".equals(weeksStr.toString())) {
		 				showWarningMessage(proxyPL, logProcessing, res.getString("For_week_s_") + weeksStr.toString().substring(1) + SPACE + res.getString("no_turnover_forecast"));
	 				}
	 				return forecasts;
	 			}
	 		} else {
	 			for (int i = fromWeekNo; i <= toWeekNo; i++) {
	 				TurnoverForecastHeader tfh1 = new TurnoverForecastHeader();
	 				tfh1.setInvoiceBU(businessUnit);
	 				tfh1.setDate(forecastDate);
	 				tfh1.setYear(year);
	 				tfh1.setWeek(i);
	 				tfh1.setTotalAmount(0d);
	 				forecasts.add(tfh1);
				}
	 			return forecasts;
	 		}
		} else {
			// remove all turnover_forecast_header
			pdTurnoverForecastHeader.removeAllTurnoverForecastHeaders(businessUnit, year, fromWeekNo, toWeekNo);
			Transaction.commit();
			
			for (int i = fromWeekNo; i <=  toWeekNo; i++) {
				TurnoverForecastHeader tfh1 = new TurnoverForecastHeader();
				tfh1.setInvoiceBU(businessUnit);
				tfh1.setDate(forecastDate);
				tfh1.setYear(year);
				tfh1.setWeek(i);
				tfh1.setTotalAmount(0d);
				forecasts.add(tfh1);
			}
			return forecasts;
		}
	}
}
